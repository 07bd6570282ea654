/*
 * Tests the Corpora tab's jobs against the in-memory store: word lists from frequency files,
 * pending files and import options, warnings on failed loads, export and the Text view, zipped and
 * XML input, encrypted input, Chinese segmentation and script hooks. A corpus built once in setUp
 * from the fixture's texts serves the export test. Each corpus loaded through load has its name
 * recorded in names, so tearDown can remove it from the model. Panel steps run on the event thread
 * through invokeAndWait or SwingDriver.edt, and field reaches the panel's private fields by
 * reflection. closeWarnings runs an action while a second thread dismisses the option-pane dialogs
 * it raises and keeps their messages.
 */
package uk.ac.obtero.cass.lancsbox.gui.corpora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.gui.CorpusFileListCellRenderer;
import uk.ac.obtero.cass.lancsbox.gui.CorpusListCellRenderer;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.SwingDriver;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.load.CorpusLoader;
import uk.ac.obtero.cass.lancsbox.gui.load.LoadController;
import uk.ac.obtero.cass.lancsbox.gui.popups.CorpusSavePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.ScriptActivationPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.TextPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.WindowPopup;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.WLDatabase;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;
import uk.ac.obtero.cass.lancsbox.model.load.GCTokenizerXML;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;

/**
 * The Corpora tab's jobs on the default (in-memory) store, through the classes the tab hands them
 * to.
 */
class CorporaTabJobsTest {

	/**
	 * JUnit makes one temporary folder for the whole class; it is static so setUp can already
	 * write into it.
	 */
	@TempDir
	static Path dir;
	/**
	 * Built once in setUp and shared by the tests that read it, so no test should change it.
	 */
	static Corpus corpus;
	/**
	 * Names of the corpora to remove after all tests; the Chinese test adds its name here by hand
	 * because it loads without the load helper.
	 */
	static final List<String> names = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		CorpusFixture.init();
		// Loaded untagged from the fixture's texts, which the export test then expects as a.txt,
		// b.txt and c.txt.
		corpus = load("test jobs", CorpusFixture.texts(dir), false);
	}

	@AfterAll
	static void tearDown() {
		// The word list test removes its own list, so it is not in this list.
		for (String name : names) {
			GUISettingsManager.model.removeCorpus(name);
		}
	}

	private static Corpus load(String name, List<File> files, boolean tag) throws Exception {
		// The name is recorded before loading, so a load that throws still leaves it for tearDown
		// to remove.
		names.add(name);
		return CorpusFixture.load(name, files, tag, CorpusFixture.ENGLISH, false, false);
	}

	@Test
	void wordListFromFrequencyFilesIsSavedReopenedAndDeleted() throws Exception {
		LoadController controller = new LoadController();
		// Three inputs: a TSV with a header and a "--" line, whose dog row has a third column; a
		// CSV with a blank line and a third column on cat; and a two-column CSV with cow.
		controller.addFiles(new File[] {
				CorpusFixture.write(dir, "freq.tsv", "Type\tFreq\n--\t--\ncat\t3\ndog\t2\t0.5\n"),
				CorpusFixture.write(dir, "freq.csv", "\"Type\",\"Freq\"\n\n\"cat\",\"4\",\"0.25\"\n"),
				CorpusFixture.write(dir, "types.csv", "\"Type\",\"Freq\"\n\n\"cow\",\"5\"\n") });
		// The callback given to loadWordList counts the latch down; if it is never called, await
		// gives false after 60 seconds and the test fails.
		CountDownLatch done = new CountDownLatch(1);
		controller.loadWordList("test wordlist", done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertTrue(new File(WLDatabase.getWordListPath("test wordlist")).isFile());

		CorpusFixture.reopen("test wordlist");
		WordList wl = GUISettingsManager.model.getWordList("test wordlist");
		// Counts add up across files: cat is 3 in freq.tsv plus 4 in freq.csv, giving 7.
		assertEquals(7, wl.getFrequencyList(Corpus.FL.TOKEN).get("cat"));
		assertEquals(2, wl.getFrequencyList(Corpus.FL.TOKEN).get("dog"));
		assertEquals(5, wl.getFrequencyList(Corpus.FL.TOKEN).get("cow"));
		// The 0.25 comes from freq.csv's third column, because the cat row in freq.tsv has none.
		assertEquals(0.25, wl.getDispersions().get("cat"));

		// removeCorpus also takes a word list, and removing it deletes its database folder.
		assertTrue(GUISettingsManager.model.removeCorpus("test wordlist"));
		assertFalse(new File(Database.getDatabasePath("test wordlist")).exists());
	}

	/** "Delete" under the pending list, then the import options drawer: language, Reset. */
	@Test
	void pendingFilesAndImportOptions() throws Exception {
		// Assertion failures inside the runnable reach the test wrapped in the
		// InvocationTargetException that invokeAndWait throws.
		SwingUtilities.invokeAndWait(() -> {
			CorporaTabPanel panel = new CorporaTabPanel(new JTabbedPane());
			LoadController controller = field(panel, "controller");
			JList<File> pending = field(panel, "filenameList");
			// The files are added as b then a. Deleting the entry at index 0 must leave b.txt, so
			// the assertion expects a.txt first in the controller's list.
			controller.addFiles(new File[] { new File("b.txt"), new File("a.txt") });
			// The JList is filled from the controller's list by hand, so the index selected here
			// points at the same file the controller holds.
			pending.setListData(controller.getNewCorpusList());
			pending.setSelectedIndex(0);
			panel.actionPerformed(new ActionEvent(panel, 0, "delete"));
			assertEquals(Arrays.asList(new File("b.txt")), controller.getNewCorpusList());

			TaggerComboBox language = field(panel, "tagger");
			JCheckBox tag = field(panel, "taggerCheckbox");
			// With OTHER chosen the tag checkbox is hidden; choosing English shows it again.
			language.setSelectedItem(TaggerComboBox.OTHER);
			assertFalse(tag.isVisible());
			language.setSelectedItem("English");
			assertTrue(tag.isVisible());

			JTextField split = field(panel, "wordSplitCharsField");
			JCheckBox pos = field(panel, "pos");
			// Three options are moved off their defaults, so that Reset has something to restore.
			split.setText("x");
			pos.setSelected(false);
			tag.setSelected(false);
			panel.actionPerformed(new ActionEvent(panel, 0, "reset"));
			assertEquals(CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS, split.getText());
			assertEquals(CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS, ((JTextField) field(panel, "punctuationCharsField")).getText());
			assertTrue(pos.isSelected() && tag.isSelected());
			// Reset also brings back English's POS category mappings.
			assertEquals(Languages.getLanguage("English").getPosCategories(), field(panel, "catMappings"));
		});
	}

	/** "Load" after Browse > Word List with no files pending warns, as it does for a corpus. */
	@Test
	void loadOfAWordListWithNoFilesWarns() throws Exception {
		// The action runs on the test thread, so a modal warning it shows blocks there until the
		// closer thread disposes of it.
		List<String> warnings = closeWarnings(() -> {
			CorporaTabPanel panel = new CorporaTabPanel(new JTabbedPane());
			((JTextField) field(panel, "nameField")).setText("test no files");
			try {
				// With isCorpus false, "load" is handled as a word-list load rather than a corpus
				// load.
				Field isCorpus = CorporaTabPanel.class.getDeclaredField("isCorpus");
				isCorpus.setAccessible(true);
				isCorpus.setBoolean(panel, false);
			} catch (ReflectiveOperationException e) {
				// A Runnable can't throw checked exceptions, so a reflection failure is rethrown
				// as an AssertionError.
				throw new AssertionError(e);
			}
			panel.actionPerformed(new ActionEvent(panel, 0, "load"));
		});
		assertEquals(Arrays.asList("Illegal state detected: No files loaded"), warnings);
	}

	/** A word list with a word for a frequency, and a saved corpus whose settings were lost, fail with a warning. */
	@Test
	void failedLoadsWarn() throws Exception {
		LoadController controller = new LoadController();
		// "many" in the Freq column can't be parsed as a number, and the warning is expected to
		// name NumberFormatException.
		controller.addFiles(new File[] { CorpusFixture.write(dir, "words.tsv", "Type\tFreq\n--\t--\ncat\tmany\n") });
		List<String> warnings = closeWarnings(() -> {
			CountDownLatch done = new CountDownLatch(1);
			try {
				// The callback has to be called even when the load fails; otherwise await gives
				// false.
				controller.loadWordList("test bad wordlist", done::countDown);
				assertTrue(done.await(60, TimeUnit.SECONDS));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).contains("NumberFormatException"), warnings.get(0));

		// A corpus folder with empty files.txt and settings.txt is made directly on disk, and is
		// never added to names.
		File damaged = new File(Database.getDatabasePath("test damaged"));
		damaged.mkdirs();
		new File(damaged, "files.txt").createNewFile();
		new File(damaged, "settings.txt").createNewFile();
		// Loading reports its outcome on the status bar, so the label is found there before the
		// load starts.
		JLabel status = find(GUIUtils.status, JLabel.class);
		warnings = closeWarnings(() -> {
			try {
				new CorpusLoader().loadCorpus("test damaged");
				// Polls until the status reads "Load failed", so the load has ended before
				// closeWarnings stops closing dialogs.
				CorpusFixture.waitFor(() -> "Load failed".equals(status.getText()));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			} finally {
				// The damaged folder is deleted even when the wait is interrupted.
				Database.deleteGeneric("test damaged");
			}
		});
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).startsWith("Some error occurred when loading the corpus"), warnings.get(0));
	}

	@Test
	void exportAsPlainTextViewOneTextAndCopySummaries() throws Exception {
		File out = dir.resolve("export").toFile();
		CorpusSavePopup save = new CorpusSavePopup(corpus, null);
		FileIO.writeCorpus(corpus, save.getSaveConfig(), out);
		// a.txt is exported as its two sentences, each followed by a newline and a space.
		assertEquals("The cats sat on the mat.\n The dog ran home!\n ", FileUtils.readFileToString(new File(out, "a.txt"), "UTF-8"));
		assertTrue(new File(out, "c.txt").isFile());

		// a right click on a text in the Files list shows that text, not the one selected before
		CorpusFile b = corpus.getFiles()[1];
		// edt runs the constructor on the event thread and returns the panel.
		CorporaTabPanel panel = SwingDriver.edt(() -> new CorporaTabPanel(new JTabbedPane()));
		JList<CorpusFile> texts = field(panel, "files");
		SwingDriver.edt(() -> {
			JList<String> corporaList = field(panel, "corpora");
			// The corpora list is filled by hand. Selecting its only entry is expected to fill the
			// Files list, so that index 0 can be selected there.
			corporaList.setListData(new String[] { corpus.getName() });
			corporaList.setSelectedIndex(0);
			texts.setSelectedIndex(0);
		});
		// BUTTON3 is pressed at index 1 while index 0 stays selected.
		SwingDriver.mouse(texts, SwingDriver.edt(() -> texts.indexToLocation(1)), MouseEvent.BUTTON3, 1);
		JDialog shown = SwingDriver.dialog("Text");
		// TextPopup fills its table while isLoading is true, so the table is read only once it is
		// false.
		TextPopup text = SwingDriver.edt(() -> find(shown, TextPopup.class));
		CorpusFixture.waitFor(() -> !text.isLoading());
		JTable table = find(text, JTable.class);
		assertEquals("Dogs and cats are friends, they said.", table.getValueAt(0, 1).toString().trim());
		SwingDriver.edt(() -> shown.dispose());

		JList<String> corpora = new JList<>(new String[] { corpus.getName() });
		corpora.setSelectedIndex(0);
		new CorpusListCellRenderer().getListCellRendererComponent(corpora, corpus.getName(), 0, true, false);
		// Summary of the three fixture texts: 20 tokens, 15 types, no lemmas or POS, tab-separated
		// on one line.
		assertEquals("Name: test jobs\tLanguage: English\tPOS: None\tFormat: Text\tFiles: 3\tTokens: 20\tTypes: 15\tLemmas: NA\n", copy(corpora));

		JList<File> files = new JList<>(new File[] { b });
		files.setSelectedIndex(0);
		new CorpusFileListCellRenderer().getListCellRendererComponent(files, b, 0, true, false);
		// b.txt's sentence gives 7 tokens, all different, so types equal tokens.
		assertEquals("File: b.txt\tFormat: Text\tTokens: 7\tTypes: 7\tLemmas: NA\t\n", copy(files));
	}

	@Test
	void zippedTextsAreExtractedBesideTheArchive() throws Exception {
		File zip = dir.resolve("texts.zip").toFile();
		// One entry at the top of the archive and one in a sub folder.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "one.txt", "sub/two.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("Text " + name + "\n").getBytes("UTF-8"));
			}
		}
		Corpus zipped = load("test zipped", Arrays.asList(zip), false);
		assertEquals(2, zipped.getFiles().length);
		// The texts are extracted into a texts folder beside texts.zip, with sub/two.txt flattened
		// to sub_two.txt.
		assertTrue(new File(dir.toFile(), "texts/sub_two.txt").isFile());
	}

	@Test
	void xmlElementsGiveTokensAndAttributesGiveTags() throws Exception {
		File xml = CorpusFixture.write(dir, "t.xml", "<?xml version=\"1.0\"?>\n<text><s><w type=\"noun\">Cats</w> sat on mats.</s></text>\n");
		// The tokenizer is used on its own, without loading a corpus, with the fixture's split and
		// punctuation characters.
		GCTokenizerXML tokenizer = new GCTokenizerXML(xml, "English", CorpusFixture.SPLIT, CorpusFixture.PUNCTUATION, false, false);
		List<String> tokens = new ArrayList<>();
		// readToken returns null at the end of the input, which ends the loop.
		for (Token t; (t = tokenizer.readToken()) != null;) {
			tokens.add(t.toTaggedString());
		}
		tokenizer.close();
		// The type attribute of w becomes the tag of Cats; the plain text after the element gives
		// untagged tokens, with the full stop kept on "mats.".
		assertEquals(Arrays.asList("[Cats::noun]", "[sat]", "[on]", "[mats.]"), tokens);
	}

	/** A .enc input makes the corpus restricted: no Text view, no export, KWIC context up to 25. */
	@Test
	void encryptedInputGivesARestrictedCorpus() throws Exception {
		File plain = CorpusFixture.write(dir, "secret.txt", "The cats sat.\n");
		// Writes secret.txt.enc into the enc folder, which the next line loads.
		FileIO.encryptFile(plain, dir.resolve("enc").toString());
		Corpus restricted = load("test restricted", Arrays.asList(new File(dir.toFile(), "enc/secret.txt.enc")), false);
		assertTrue(restricted.isRestrictedAccess());
		// Snapshot taken before reopening, so that the reopened corpus can be compared with it at
		// the end.
		List<Object> before = CorpusFixture.snapshot(restricted);
		assertTrue(before.contains("[cats]"));

		// Building a TextPopup for a restricted corpus shows this warning instead of the text.
		List<String> warnings = closeWarnings(() -> new TextPopup(restricted, restricted.getFiles()[0]));
		assertEquals(Arrays.asList("The Text tool is not available for corpora with restricted access."), warnings);
		File out = dir.resolve("refused").toFile();
		FileIO.writeCorpus(restricted, new CorpusSavePopup(restricted, null).getSaveConfig(), out);
		// Nothing is written for a restricted corpus, not even the target folder.
		assertFalse(out.exists());

		// Made active before the KwicPanel is created, so the panel works on the restricted
		// corpus.
		GUISettingsManager.model.setActiveCorpus(restricted);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			KwicPanel kwic = new KwicPanel();
			frame.add(kwic);
			frame.pack();
			frame.setVisible(true);
			// "edit-window" opens a WindowPopup; it is found among the windows that are showing.
			kwic.actionPerformed(new ActionEvent(kwic, 0, "edit-window"));
			Window popup = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && find(w, WindowPopup.class) != null).findFirst().get();
			// The span slider's maximum is capped at RESTRICTED_MAX_CONTEXT for this corpus.
			assertEquals(KwicPanel.RESTRICTED_MAX_CONTEXT, find(popup, JSlider.class).getMaximum());
			popup.dispose();
			frame.dispose();
		});

		CorpusFixture.reopen("test restricted");
		// Reopening must give back the same tokens as before, so restricted access survives the
		// saved form.
		assertEquals(before, CorpusFixture.snapshot(GUISettingsManager.model.getCorpus("test restricted")));
	}

	@Test
	void chineseIsSegmentedIntoWords() throws Exception {
		File zh = CorpusFixture.write(dir, "zh.txt", "我们喜欢学习中文。\n");
		names.add("test chinese");
		// Loaded directly with a Chinese parameter file instead of the helper, whose language is
		// fixed to English.
		Corpus chinese = CorpusFixture.load("test chinese", Arrays.asList(zh), false, "chinese-utf8.par", true, false);
		List<String> words = new ArrayList<>();
		for (Token t : chinese.getTokens(1, chinese.getFiles()[0].getLastIndex())) {
			words.add(t.toPunctuatedString());
		}
		// The sentence has no spaces, yet it gives four words, and the last word carries the full
		// stop and the newlines in its punctuated form.
		assertEquals(Arrays.asList("我们", "喜欢", "学习", "中文。\n\n"), words);
	}

	/**
	 * A script ticked in the script activation popup runs before tokenising (runBefore) and after
	 * tagging (runAfter); reopening the popup without applying leaves the choice as it was.
	 */
	@Test
	void scriptsChosenInThePopupRunBeforeAndAfterTagging() throws Exception {
		// runBefore puts "Pre " in front of the text, and runAfter tags each token with "seen".
		File file = CorpusFixture.write(dir, "mark.groovy",
				"public void runBefore() {\n\ttext = \"Pre \" + text\n}\n\npublic void runAfter(Token t) {\n\tt.setCustomTags(\"seen\")\n}\n");
		GroovyScript script = new GroovyScript();
		script.load(file);
		// The script is registered so the popup lists it; finally deregisters it whatever happens.
		Scripts.registerScript(script);
		try {
			ScriptActivationPopup popup = new ScriptActivationPopup(null);
			// Ticks the Use column of row 0, where this script is expected to be the only row.
			find(popup, JTable.class).setValueAt(true, 0, 1);
			Scripts.setActiveScripts(popup.getActiveScripts());
			// A second popup built without applying must leave the active scripts as they were,
			// which the tokens below show.
			new ScriptActivationPopup(null);

			// Tagging is on, so runAfter runs on the tagged tokens.
			Corpus scripted = load("test scripts", Arrays.asList(CorpusFixture.write(dir, "s.txt", "Cats sat.\n")), true);
			List<String> tokens = new ArrayList<>();
			for (Token t : scripted.getTokens(1, scripted.getFiles()[0].getLastIndex())) {
				tokens.add(t.getString() + "::" + t.getCustomTags());
			}
			// "Pre" is a token added by runBefore, and every token, that one included, is tagged
			// "seen" by runAfter.
			assertEquals(Arrays.asList("Pre::seen", "Cats::seen", "sat::seen"), tokens);
			// The scripted text is written under scripts.outdir, in a folder named after the
			// corpus.
			assertTrue(new File(GUISettingsManager.getPath("scripts.outdir"), "test scripts/s.txt").isFile());
		} finally {
			// No scripts are left active, so later loads in the run are not scripted.
			Scripts.setActiveScripts(new ArrayList<>());
			Scripts.deregisterScript(script);
			FileUtils.deleteDirectory(new File(GUISettingsManager.getPath("scripts.outdir"), "test scripts"));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first over child components in their order: returns the first match or null, and a
	 * container that matches is returned without looking inside it.
	 */
	private static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Ctrl+C in a list: its copy action, which hands the list to its transfer handler. */
	private static String copy(JList<?> list) throws Exception {
		// Needs a system clipboard, which AWT does not give in headless mode.
		TransferHandler.getCopyAction().actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "copy"));
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/** Runs the action, closing the warning dialogs it shows; returns their messages. */
	private static List<String> closeWarnings(Runnable action) throws Exception {
		// A Vector, because the closer thread adds messages while the action runs.
		List<String> messages = new Vector<>();
		// Every 50 ms, any showing JDialog that holds a JOptionPane has its message kept as text
		// and is then disposed of.
		Thread closer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : null;
					if (pane != null) {
						messages.add(pane.getMessage().toString());
						w.dispose();
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the thread; one between sleeps ends it at
					// the loop check.
					return;
				}
			}
		});
		closer.start();
		action.run();
		// The interrupt and join come before returning, so the closer has stopped and every
		// message it kept is in the list.
		closer.interrupt();
		closer.join();
		return messages;
	}
}
