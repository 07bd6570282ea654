/*
 * Tests the Whelk distribution of a search over the fixture corpus's three texts and saving it to
 * a text file. It also tests the corpus profile popup, with its sentence, word and lexical
 * statistics, and the STTR and MATTR figures that TTR computes on a five-token corpus of its own.
 * The GUI and fixture corpus are created once for all tests and removed after them.
 */
package uk.ac.obtero.cass.lancsbox.gui.whelk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.popups.WhelkPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.whelk.TTR;

/**
 * The Whelk tab as the top bar opens it, and the corpus profile popup.
 */
@Timeout(120)
class WhelkPanelTest {

	@TempDir
	static Path dir;
	static GraphCollUI ui;
	static Corpus animals;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		animals = CorpusFixture.animals(dir, "test-whelk-");
	}

	@AfterAll
	static void stop() throws Exception {
		animals.delete();
		ui.dispose();
	}

	/**
	 * Reads the first columns cells of every row on the event thread, so comparisons see the
	 * model's typed values (Integer, Float) rather than rendered text.
	 */
	static List<List<Object>> rows(JTable table, int columns) throws Exception {
		return edt(() -> {
			List<List<Object>> rows = new ArrayList<>();
			for (int r = 0; r < table.getRowCount(); r++) {
				List<Object> row = new ArrayList<>();
				for (int c = 0; c < columns; c++)
					row.add(table.getValueAt(r, c));
				rows.add(row);
			}
			return rows;
		});
	}

	@Test
	void distributionOfASearchAcrossTheTextsIsSortedAndSaved() throws Exception {
		SplitTab tab = openTab(ui, "whelk");
		KwicPanel kwic = (KwicPanel) tab.getSplitPanel().getTop();
		WhelkPanel whelk = (WhelkPanel) tab.getSplitPanel().getBottom();
		advancedSearch(tab, "", "cat", "");
		GCTable table = edt(() -> find(whelk, GCTable.class));
		until(() -> table.getRowCount() == 3);
		assertEquals(4, kwic.getTable().getRowCount());
		// Rows run from highest to lowest relative frequency per 10,000 tokens: b.txt 2 / 10 ×
		// 10000 = 2000, a.txt 2 / 11 × 10000 ≈ 1818.18, c.txt 0.
		assertEquals(List.of(List.of("b.txt", 10, 2, 2000f), List.of("a.txt", 11, 2, 2f / 11 * 10000), List.of("c.txt", 2, 0, 0f)), rows(table, 4));

		mouse(whelk, new Point(5, 5), MouseEvent.BUTTON1, 1);
		// a folder whose name holds a dot is kept as it is
		File txt = Files.createDirectories(dir.resolve("out.d")).resolve("whelk.txt").toFile();
		// Save opens a file chooser, so it is clicked with later and answered by choose.
		later(() -> button(tab, "save").doClick());
		choose(txt);
		until(() -> txt.length() > 0);
		// The file holds a header with corpus and term, the column names, then one tab-separated
		// line per row. The float for 2 / 11 × 10000 is written as 1818.1819.
		assertEquals(List.of("Corpus: " + animals.getName() + "| Search term: cat| ", "File\tTokens\tFrequency\tRelative frequency per 10k",
				"b.txt\t10\t2\t2000.0", "a.txt\t11\t2\t1818.1819", "c.txt\t2\t0\t0.0"), Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	void corpusProfileGivesSentenceAndWordLengthsAndLexicalStatistics() throws Exception {
		later(() -> GUIUtils.showCustomPopup(animals.getName(), new WhelkPopup(animals), null));
		JDialog profile = dialog(animals.getName());
		GCTable table = edt(() -> find(profile, GCTable.class));
		until(() -> table.getRowCount() == 3);
		// a.txt: sentences of 6 and 5 tokens, the first ending a line, 32 letters in 11 words.
		assertEquals(List.of("a.txt", 5.5f, (float) Math.sqrt(0.5), 32f / 11), rows(table, 4).get(0));
		// c.txt has a single sentence of 2 tokens, so its sentence-length deviation is 0.
		assertEquals(List.of("c.txt", 2f, 0f, 5.5f, 1.5f), rows(table, 5).get(2));

		// mattr-mode replaces the columns with lexical ones. a.txt has 7 types in 11 tokens, so
		// its TTR is 7 / 11.
		click(profile, "mattr-mode");
		assertEquals(Arrays.asList("File", "Types", "Tokens", "TTR", "STTR", "MATTR"), edt(() -> {
			List<String> names = new ArrayList<>();
			for (int c = 0; c < table.getColumnCount(); c++)
				names.add(table.getColumnName(c));
			return names;
		}));
		assertEquals(List.of("a.txt", 7, 11, 7f / 11), rows(table, 4).get(0));
		// text-mode brings back the sentence-length columns.
		click(profile, "text-mode");
		assertEquals("Sentence Length (mean)", edt(() -> table.getColumnName(1)));
	}

	@Test
	void sttrAveragesWholeWindowsSideBySideAndMattrEverySlidingWindow() throws Exception {
		// Five tokens, a a b c a, of three types.
		Corpus letters = CorpusFixture.load("test-whelk-ttr-" + System.nanoTime(), List.of(CorpusFixture.write(dir, "d.txt", "a a b c a")),
				false, CorpusFixture.ENGLISH, false, false);
		try {
			// A window of 2 tokens, as the figures below assume.
			TTR ttr = new TTR(null, 2);
			ttr.search(letters);
			DefaultTableModel results = ttr.getResults();
			// STTR: [a a] 0.5 and [b c] 1, the last "a" fills no window; MATTR: 0.5, 1, 1, 1.
			assertEquals(List.of("d.txt", 3, 5, 0.6f, 0.75f, 0.875f), new ArrayList<>(results.getDataVector().get(0)));
		} finally {
			// Deleted in finally, so a failed assertion does not leave the corpus behind.
			letters.delete();
		}
	}
}
