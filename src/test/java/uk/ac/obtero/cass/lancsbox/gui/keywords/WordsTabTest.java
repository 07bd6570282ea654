/*
 * Drives the running application's top bar and popups through SwingDriver helpers, using two small
 * two-file corpora, cats and dogs, built once in a temporary directory. open makes cats active,
 * clicks a top-bar command, and waits until the tab's top list has rows and no search thread. pick
 * chooses a popup combo item by name and confirms it, and recomputed waits for the list's search
 * thread to clear. The comparison tests load dogs into the bottom list and press Space in the GL
 * scene to build keywords. Table reads run on the event thread while holding the table's row
 * sorter.
 */
package uk.ac.obtero.cass.lancsbox.gui.keywords;

import static org.junit.jupiter.api.Assertions.*;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.jogamp.opengl.awt.GLJPanel;
import com.sun.javafx.geom.Vec3f;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;

/**
 * The Words and Ngrams tabs as the top bar opens them: frequency lists, the 3D scene, keywords
 * of two lists, the collocation popup of a keyword list, saving.
 */
@Timeout(120)
class WordsTabTest {

	static GraphCollUI ui;
	static Corpus cats;
	static Corpus dogs;
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		dir = Files.createTempDirectory("test-words");
		// Each file repeats one sentence six times, so "black" and "cat" fall evenly across both
		// files while "The" occurs only in a.txt.
		cats = CorpusFixture.load("test-cats-" + System.nanoTime(), List.of(
				CorpusFixture.write(dir, "a.txt", "The black cat sat. ".repeat(6)),
				CorpusFixture.write(dir, "b.txt", "A black cat ran. ".repeat(6))), true, CorpusFixture.ENGLISH, false, false);
		dogs = CorpusFixture.load("test-dogs-" + System.nanoTime(), List.of(
				CorpusFixture.write(dir, "c.txt", "The dog sat. ".repeat(6)),
				CorpusFixture.write(dir, "d.txt", "A dog ran. ".repeat(6))), true, CorpusFixture.ENGLISH, false, false);
	}

	@AfterAll
	static void stop() throws Exception {
		cats.delete();
		dogs.delete();
		ui.dispose();
	}

	static KeywordsOuterPanel open(String command) throws Exception {
		// The top-bar commands open their tab on the active corpus, so cats is made active before
		// every click.
		GUISettingsManager.model.setActiveCorpus(cats);
		click(ui.getContentPane(), command);
		KeywordsOuterPanel tab = edt(() -> (KeywordsOuterPanel) GUIUtils.tabPane.getSelectedComponent());
		// Rows alone are not enough: the list is final only once its search thread has cleared to
		// null.
		until(() -> tab.topKeywords.getModel().getRowCount() > 0 && tab.topKeywords.searchThread == null);
		return tab;
	}

	/**
	 * The row of the word as the table shows it: word, frequency, dispersion (on the event thread).
	 * Read between two sorts of its rows, which the sorter runs one at a time off the event thread,
	 * holding itself.
	 */
	static List<Object> row(KeywordsPanel panel, String word) {
		JTable table = find(panel, JTable.class);
		synchronized (table.getRowSorter()) {
			// A word missing from the table gives null, which the unit test uses to see that the
			// old list has gone.
			for (int r = 0; r < table.getRowCount(); r++)
				if (word.equals(table.getValueAt(r, 0)))
					return List.of(table.getValueAt(r, 0), table.getValueAt(r, 1), table.getValueAt(r, 2));
		}
		return null;
	}

	/**
	 * Every item whose name matches is selected in turn, so the last match wins; if none matches,
	 * the confirm click keeps the combo's current item.
	 */
	static void pick(String title, String command, String name) throws Exception {
		JDialog popup = dialog(title);
		edt(() -> {
			JComboBox<?> combo = find(popup, JComboBox.class);
			for (int i = 0; i < combo.getItemCount(); i++) {
				Object item = combo.getItemAt(i);
				if (name.equals(item instanceof BagOfWords ? ((BagOfWords) item).getName() : item.toString()))
					combo.setSelectedIndex(i);
			}
		});
		click(popup, command);
	}

	static void recomputed(KeywordsPanel panel) throws Exception {
		until(() -> panel.searchThread == null);
	}

	@Test
	void frequencyListFollowsTheChosenStatisticDispersionAndUnitAndIsSaved() throws Exception {
		KeywordsOuterPanel tab = open("keywords");
		KeywordsPanel top = tab.topKeywords;
		// Under the default statistic, "black" shows its raw count of 12, and it is spread evenly
		// over both files.
		assertEquals(List.of("black", "12.00", "0.00"), edt(() -> row(top, "black")));

		click(top, "show-change-freq");
		pick("Frequency", "change-selected-stat", "02 - Relative_freq");
		recomputed(top);
		click(top, "show-change-disp");
		pick("Distribution", "change-selected-stat", "06_DP");
		recomputed(top);
		// 12 of 48 tokens per 10,000; "the" only in the first of two equal files: DP 0.5
		assertEquals(List.of("black", "2,500.00", "0.00"), edt(() -> row(top, "black")));
		assertEquals(List.of("the", "1,250.00", "0.50"), edt(() -> row(top, "the")));

		click(top, "show-unit");
		JDialog unit = dialog("Select Unit");
		// Index 1 of the unit combo gives the lemma list, as the assertion after the wait
		// confirms.
		edt(() -> find(unit, JComboBox.class).setSelectedIndex(1));
		click(unit, "change-unit");
		// The wait first checks that the word-form rows are gone, so it cannot pass on the old
		// table before the new search starts.
		until(() -> row(top, "black") == null);
		recomputed(top);
		assertEquals(Corpus.FL.LEMMA, top.getFrequencyList());
		// In the lemma list, forms appear with their word class, such as "cat_noun", at the same
		// relative frequency as "black" had.
		assertEquals(List.of("cat_noun", "2,500.00", "0.00"), edt(() -> row(top, "cat_noun")));

		File folder = dir.resolve("words").toFile();
		// The click runs later on the event thread because it opens a blocking file chooser that
		// choose then answers with the folder.
		later(() -> button(tab, "save").doClick());
		choose(folder);
		File png = new File(folder, "words.png");
		untilImage(png);
		// The saved list is named after the corpus with ".csv.txt", and its first line starts with
		// the corpus name.
		List<String> lines = Files.readAllLines(folder.toPath().resolve(cats.getName() + ".csv.txt"));
		assertTrue(lines.get(0).startsWith("Corpus: " + cats.getName()), lines.get(0));
	}

	/** Space in the 3D scene brings the two corpus spheres together (a user clicks into it first). */
	static void pressSpaceInScene(KeywordsOuterPanel tab) throws Exception {
		GLJPanel gl = edt(() -> find(tab, GLJPanel.class));
		Point at = edt(() -> gl.getLocationOnScreen());
		// The robot clicks 5 pixels inside the GL panel and waits until that panel owns the focus,
		// so the Space key reaches the scene's key handling.
		Robot robot = new Robot();
		robot.mouseMove(at.x + 5, at.y + 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		until(() -> gl.isFocusOwner());
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
	}

	/** Shows the second list, of the dog corpus, and brings the two spheres together. */
	static KeywordsOuterPanel compare() throws Exception {
		KeywordsOuterPanel tab = open("keywords");
		// show-hide reveals the bottom list, whose corpus is switched to dogs through the corpus
		// popup before the comparison starts.
		click(tab, "show-hide");
		click(tab.bottomKeywords, "show-change-corpus");
		pick("Corpus", "change-corpus", dogs.getName());
		until(() -> tab.bottomKeywords.getModel().getRowCount() > 0 && tab.bottomKeywords.searchThread == null);
		pressSpaceInScene(tab);
		// The comparison is done once the positive list exists and the combined panel's statistic
		// thread has ended.
		until(() -> tab.keywords3d.positive != null && tab.both.statThread == null);
		return tab;
	}

	@Test
	void spaceInTheSceneComparesTheTwoListsIntoKeywordsWithTheChosenStatistic() throws Exception {
		KeywordsOuterPanel tab = compare();
		// Words found only in cats form the positive list and "dog" the negative one, while four
		// words fall into the lock list.
		assertEquals(List.of("black", "cat"), tab.keywords3d.positive.getStrings());
		assertEquals(List.of("dog"), tab.keywords3d.negative.getStrings());
		assertEquals(4, tab.keywords3d.lock.getStrings().size());

		click(tab.both, "show-change-stat");
		pick("Comparison Statistics", "change-selected-stat", "02 - LogRatio");
		until(() -> tab.both.statThread == null);
		JTable table = edt(() -> find(tab.both, JTable.class));
		// black: 12 of 48 tokens against 0.5 of 36
		assertEquals(Math.log((12 / 48.0) / (0.5 / 36)) / Math.log(2), (Double) edt(() -> {
			synchronized (table.getRowSorter()) {
				return table.getValueAt(0, 5);
			}
		}), 1e-9);

		File folder = dir.resolve("keywords").toFile();
		later(() -> button(tab, "save").doClick());
		choose(folder);
		File png = new File(folder, "words.png");
		until(() -> png.length() > 0);
		// The keyword comparison is saved as a text file named after both corpora joined by a
		// hyphen.
		assertTrue(new File(folder, cats.getName() + "-" + dogs.getName() + ".txt").length() > 0);
	}

	@Test
	void rightClickOnAKeywordListShowsTheCollocatesOfEveryWordInIt() throws Exception {
		KeywordsOuterPanel tab = compare();
		GLJPanel gl = edt(() -> find(tab, GLJPanel.class));
		// The scene places the new list on screen when it next draws: wait until that place holds still.
		AtomicReference<Vec3f> seen = new AtomicReference<>(new Vec3f());
		// The loop only passes once x is non-zero and two polls in a row give equal centres, so
		// the click lands where the list is finally drawn.
		until(() -> {
			Vec3f now = tab.keywords3d.positive.getScreenCenter();
			return now.x != 0 && now.equals(seen.getAndSet(now));
		});
		Vec3f list = seen.get();
		// A right click (BUTTON3) on the list opens a dialog titled with the cats corpus name,
		// holding a GraphPanel.
		mouse(gl, new Point((int) list.x, (int) list.y), MouseEvent.BUTTON3, 1);
		JDialog popup = dialog(cats.getName());
		GraphPanel graph = edt(() -> find(popup, GraphPanel.class));
		// both words of the list become nodes: the words around them are shared
		until(() -> graph.isInitialised() && graph.getSharedCollocatesData().size() == 4);
		Vector<Vector<Object>> shared = edt(() -> graph.getSharedCollocatesData());
		assertEquals("black, cat", shared.get(0).get(4));
	}

	/**
	 * Sets the ngram size on the popup slider, confirms it, and waits for the list to be rebuilt.
	 */
	static void gramSize(KeywordsPanel panel, int size) throws Exception {
		click(panel, "show-gram");
		JDialog grams = dialog("Size of ngrams");
		edt(() -> find(grams, JSlider.class).setValue(size));
		click(grams, "change-window-size");
		recomputed(panel);
	}

	@Test
	void gramSizeChosenInThePopupSetsTheNgramList() throws Exception {
		KeywordsOuterPanel tab = open("ngrams");
		KeywordsPanel top = tab.topKeywords;
		assertEquals(List.of("black cat", "12.00", "0.00"), edt(() -> row(top, "black cat")));
		gramSize(top, 3);
		// "black cat sat" occurs only in a.txt, six times, so it has half the bigram's count and a
		// dispersion of 1.00.
		assertEquals(List.of("black cat sat", "6.00", "1.00"), edt(() -> row(top, "black cat sat")));
		gramSize(top, 1);
		assertEquals(List.of("black", "12.00", "0.00"), edt(() -> row(top, "black")));
	}
}
