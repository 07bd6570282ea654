/*
 * Test helper that writes small UTF-8 text files into a directory, loads them as a corpus through
 * the same controllers the Corpora tab uses, and waits for the background load to finish. reopen
 * unloads a corpus and loads it again from the store, and snapshot collects enough of a corpus
 * into a list that two loads can be compared with equals. init must run before any load, because
 * the loaders report to the static status bar and frame.
 */
package uk.ac.obtero.cass.lancsbox;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JFrame;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.StatusBar;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.load.CorpusLoader;
import uk.ac.obtero.cass.lancsbox.gui.load.LoadController;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

/**
 * Builds and reopens corpora the way the Corpora tab does: LoadController for "Load", CorpusLoader
 * for a double-click on a saved corpus. The store is the one the settings choose (RAM).
 */
public class CorpusFixture {

	public static final String ENGLISH = "english-utf8.par";
	public static final String SPLIT = " \t\n\r";
	public static final String PUNCTUATION = CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS;

	public static void init() {
		// The null check makes repeated calls cheap, so every test class can call init without
		// building a second status bar or frame or reloading the languages.
		if (GUIUtils.status == null) {
			GUIUtils.status = new StatusBar();
			GUIUtils.frame = new JFrame();
			Languages.loadLanguages();
		}
	}

	public static File write(Path dir, String name, String text) throws Exception {
		// Files.write with no options creates or truncates the file, so writing the same name
		// twice in one directory overwrites it.
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	public static ArrayList<File> texts(Path dir) throws Exception {
		return new ArrayList<>(Arrays.asList(
				write(dir, "a.txt", "The cats sat on the mat.\nThe dog ran home!\n"),
				write(dir, "b.txt", "Dogs and cats are friends, they said.\n"),
				write(dir, "c.txt", "A dog sat.\n")));
	}

	/** The tagged "animals" corpus of the tool tabs' tests: two texts of two lines about cats and dogs, and one without them. */
	public static Corpus animals(Path dir, String prefix) throws Exception {
		// The nanoTime suffix gives every call a new corpus name, so tests never reopen or clash
		// with a corpus left over from an earlier test.
		return load(prefix + System.nanoTime(), List.of(
				write(dir, "a.txt", "The cat sat on the mat.\nThe dog saw the cat."),
				write(dir, "b.txt", "A cat and a dog ran home.\nDogs like cats."),
				write(dir, "c.txt", "Nothing here.")), true, ENGLISH, false, false);
	}

	/** "Load" in the Corpora tab with the given pending files; waits for the worker to finish. */
	public static Corpus load(String name, List<File> files, boolean tag, String model, boolean segment, boolean restricted) throws Exception {
		LoadController controller = new LoadController();
		// The files become the pending list first, as loadFiles loads the pending files.
		controller.addFiles(files.toArray(new File[0]));
		CountDownLatch done = new CountDownLatch(1);
		controller.loadFiles(name, SPLIT, PUNCTUATION, GUISettingsManager.getString("defaults.sentence_boundary"), true, true, tag, model,
				Languages.getLanguage("English").getPosCategories(), segment, false, restricted, done::countDown);
		// The worker counts the latch down when it is done; waiting longer than 120 seconds fails
		// the test instead of hanging it.
		assertTrue(done.await(120, TimeUnit.SECONDS));
		// The corpus is read back from the shared model by name, so load relies on the name being
		// unique.
		return GUISettingsManager.model.getCorpus(name);
	}

	/** Double-click on a saved corpus or word list after the program was restarted. */
	public static void reopen(String name) throws Exception {
		// Unloading first means the corpus must come back from the store and not from memory.
		GUISettingsManager.model.unloadCorpus(name);
		new CorpusLoader().loadCorpus(name);
		// The load runs in the background, so the test polls until the model reports the corpus as
		// loaded.
		waitFor(() -> GUISettingsManager.model.isLoaded(name));
	}

	public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		// Polls at most 600 times at 100 ms, which allows about 60 seconds, then asserts once more
		// so that a late or missing result fails the test.
		for (int i = 0; i < 600 && !condition.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.get());
	}

	/** Everything a reopened corpus must give back: settings, POS groups, files, frequency lists and tokens. */
	public static List<Object> snapshot(Corpus c) {
		// Two snapshots are equal only when the settings, every frequency list with its total,
		// each file's name, token range and lemma list, and every tagged token are all equal and
		// in the same order.
		List<Object> s = new ArrayList<>(Arrays.asList(c.getLanguage(), c.isRestrictedAccess(), c.isTreeTagged(), c.getPosCategories()));
		for (Corpus.FL fl : Corpus.FL.values()) {
			s.add(c.getFrequencyList(fl).getFrequencies());
			s.add(c.getFrequencyList(fl).n());
		}
		for (CorpusFile f : c.getFiles()) {
			s.addAll(Arrays.asList(f.getName(), f.getFirstIndex(), f.getLastIndex(), f.getFrequencyList(Corpus.FL.LEMMA).getFrequencies()));
			for (Token t : c.getTokens(f.getFirstIndex(), f.getLastIndex())) {
				s.add(t.toTaggedString());
			}
		}
		return s;
	}
}
