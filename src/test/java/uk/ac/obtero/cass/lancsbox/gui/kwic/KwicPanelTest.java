/*
 * Tests the KWIC tab on the shared animals corpus from CorpusFixture, loaded once into a JUnit
 * temp directory. kwicTab makes animals active on the event thread and opens a new tab, and catsIn
 * runs an advanced search for "cat" and waits for its four hits, the starting point of most tests.
 * Helpers click table cells and headers 5 pixels inside their rectangles, fill the per-column
 * filter popup, and wait for the private updater to clear after a context or display change. Other
 * tests build KWIC, FilterType and KwicComparator objects directly, and two tests load and delete
 * extra corpora of their own.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.gui.text.TextPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

/**
 * The KWIC tab as the top bar opens it, searched through the advanced search fields.
 */
@Timeout(120)
class KwicPanelTest {

	@TempDir
	static Path dir;
	static GraphCollUI ui;
	static Corpus animals;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		animals = CorpusFixture.animals(dir, "test-kwic-");
	}

	@AfterAll
	static void stop() throws Exception {
		animals.delete();
		ui.dispose();
	}

	/** A KWIC tab on the animals corpus with the concordance of the headword "cat". */
	static KwicPanel catsIn(SplitTab tab) throws Exception {
		KwicPanel top = (KwicPanel) tab.getSplitPanel().getTop();
		// The word goes in the middle search field; the last field takes a tag, as the later "NN"
		// search and its saved "_NN" search term show.
		advancedSearch(tab, "", "cat", "");
		// The wait covers both the finished KWIC and the table filled with all four hits.
		until(() -> top.getKwic() != null && top.getTable().getRowCount() == 4);
		return top;
	}

	static SplitTab kwicTab() throws Exception {
		edt(() -> GUISettingsManager.model.setActiveCorpus(animals));
		return openTab(ui, "kwic");
	}

	static void popupClick(JTable table, int row, int col, int button, int clicks) throws Exception {
		// The offset of 5 pixels keeps the click inside the cell, away from its borders.
		Rectangle cell = edt(() -> table.getCellRect(row, col, true));
		mouse(table, new Point(cell.x + 5, cell.y + 5), button, clicks);
	}

	static void headerClick(JTable table, int col, int button, int clicks) throws Exception {
		Rectangle cell = edt(() -> table.getTableHeader().getHeaderRect(col));
		mouse(table.getTableHeader(), new Point(cell.x + 5, cell.y + 5), button, clicks);
	}

	static void filterPopup(JTable table, int col, String value, boolean not) throws Exception {
		// A right click on the first row of a column opens that column's filter popup, whose text,
		// "not" box and button are all set in one event-thread step.
		popupClick(table, 0, col, MouseEvent.BUTTON3, 1);
		JDialog popup = dialog("Filter: " + table.getColumnName(col));
		edt(() -> {
			find(popup, JTextField.class).setText(value);
			find(popup, javax.swing.JCheckBox.class).setSelected(not);
			find(popup, javax.swing.JButton.class).doClick();
		});
	}

	/**
	 * Waits for the panel's job for a new context or display, which builds a new table off the event
	 * thread and ignores another such change until it ends, to end with these cells in column 2.
	 */
	static void rebuilt(KwicPanel kwic, JTable before, List<String> cells) throws Exception {
		Field updater = KwicPanel.class.getDeclaredField("updater");
		updater.setAccessible(true);
		// All three checks are needed: the updater must have ended, the table object must have
		// been replaced, and column 2 must show the expected cells, so the old table cannot
		// satisfy the wait.
		until(() -> updater.get(kwic) == null && kwic.getTable() != before && column(kwic.getTable(), 2).equals(cells));
	}

	/** Picks a display in the panel's display popup and waits for the table it builds. */
	static void display(KwicPanel kwic, String item, List<String> cells) throws Exception {
		click(kwic, "show-change-dm");
		JDialog popup = dialog("Change display");
		edt(() -> find(popup, JComboBox.class).setSelectedItem(item));
		// The current table is captured before confirming so rebuilt can tell when a new one has
		// replaced it.
		JTable before = kwic.getTable();
		click(popup, "change-dm");
		rebuilt(kwic, before, cells);
	}

	@Test
	void concordanceFollowsContextAndDisplayAndOpensTheTextOfAHit() throws Exception {
		KwicPanel kwic = catsIn(kwicTab());
		JTable table = kwic.getTable();
		// Column 2 is the left context and column 3 the node; the default window shows long left
		// contexts.
		assertEquals(List.of("The", "on the mat. The dog saw the", "A", "and a dog ran home. Dogs like"), column(table, 2));
		assertEquals(List.of("cat", "cat.", "cat", "cats."), column(table, 3));

		click(kwic, "edit-window");
		JDialog context = dialog("Context");
		// A window of 2 keeps two words each side; hits 2 and 4 end their files, so their right
		// contexts become empty.
		edt(() -> find(context, JSlider.class).setValue(2));
		JTable wideLines = kwic.getTable();
		click(context, "change-window-size");
		rebuilt(kwic, wideLines, List.of("The", "saw the", "A", "Dogs like"));
		assertEquals(List.of("sat on", "", "and a", ""), column(kwic.getTable(), 4));
		Field texts = KwicPanel.class.getDeclaredField("texts");
		texts.setAccessible(true);
		// the filter refresh that the new context starts sets the texts found out of all texts
		until(() -> "<html>2/3</html>".equals(((JLabel) texts.get(kwic)).getText()));

		// The POS display appends each word's tag after an underscore, in the context cells as
		// well as the node.
		display(kwic, "Text with POS", List.of("The_DT", "saw_VVD the_DT", "A_DT", "Dogs_NP like_VVP"));
		assertEquals("cat_NN", column(kwic.getTable(), 3).get(2));
		display(kwic, "Plain text", List.of("The", "saw the", "A", "Dogs like"));

		// The 4th hit is the second in b.txt, on its second line.
		popupClick(kwic.getTable(), 3, 3, MouseEvent.BUTTON1, 2);
		TextPanel text = find(dialog("Text view"), TextPanel.class);
		GCTable lines = edt(() -> find(text, GCTable.class));
		until(() -> lines.getSelectedRow() == 1);
		assertEquals(List.of("a_DT cat_NN and_CC a_DT dog_NN run_VVD home_NN", "dogs_NP like_VVP cat_NNS"), column(lines, 1));
	}

	@Test
	void linesAreFilteredSortedAndRandomised() throws Exception {
		KwicPanel kwic = catsIn(kwicTab());
		JTable table = kwic.getTable();

		// Column 4 is the right context: only hit 3 has "and" there, and negating the filter keeps
		// the other three hits.
		filterPopup(table, 4, "and", false);
		until(() -> column(table, 0).equals(List.of("3")));
		// The popup comes back with the column's filter, here turned into "not".
		filterPopup(table, 4, "and", true);
		until(() -> column(table, 0).equals(List.of("1", "2", "4")));

		headerClick(table, 3, MouseEvent.BUTTON3, 1);
		FilterPanel panel = edt(() -> find(kwic, FilterPanel.class));
		edt(() -> {
			// The list with more than five entries is the position list, where R1 with "sat" keeps
			// only hit 1, "cat sat".
			find(panel, JList.class, l -> l.getModel().getSize() > 5).setSelectedValue("R1", false);
			find(panel, JTextField.class).setText("sat");
		});
		click(panel, "add-filter");
		click(panel, "hide-filter");
		until(() -> column(table, 0).equals(List.of("1")));

		headerClick(table, 3, MouseEvent.BUTTON3, 1);
		FilterPanel again = edt(() -> find(kwic, FilterPanel.class));
		edt(() -> {
			// The list of size 2 holds the two filters now set; removing both brings all four hits
			// back.
			JList<?> current = find(again, JList.class, l -> l.getModel().getSize() == 2);
			current.setSelectionInterval(0, 1);
		});
		click(again, "remove-filter");
		click(again, "hide-filter");
		until(() -> column(table, 0).equals(List.of("1", "2", "3", "4")));

		// Two single clicks on the index header leave the lines in descending order, and a double
		// click switches to random order, which keeps the same four indexes.
		headerClick(table, 0, MouseEvent.BUTTON1, 1);
		headerClick(table, 0, MouseEvent.BUTTON1, 1);
		until(() -> column(table, 0).equals(List.of("4", "3", "2", "1")));
		headerClick(table, 0, MouseEvent.BUTTON1, 2);
		until(() -> ((KwicTable) table).isRandom() && ((KwicTableSorter) table.getRowSorter()).getSortThread() == null);
		assertEquals(new HashSet<>(List.of("1", "2", "3", "4")), new HashSet<>(column(table, 0)));
	}

	@Test
	void twoPanelsSideBySideSearchTheirOwnCorporaAndTheActiveOneIsSaved() throws Exception {
		Corpus other = CorpusFixture.load("test-kwic-other-" + System.nanoTime(), List.of(CorpusFixture.write(dir, "d.txt", "My cat is black.")),
				true, CorpusFixture.ENGLISH, false, false);
		try {
			SplitTab tab = kwicTab();
			KwicPanel top = catsIn(tab);
			KwicPanel bottom = (KwicPanel) tab.getSplitPanel().getBottom();
			click(tab, "show-hide");
			assertTrue(tab.getSplitPanel().isShowBoth());
			// Clicking the bottom panel makes it the active one, which decides which panel the
			// save writes.
			mouse(bottom, new Point(5, 5), MouseEvent.BUTTON1, 1);
			assertEquals(bottom, tab.getSplitPanel().getActive());

			click(bottom, "edit-corpus");
			JDialog corpora = dialog("Corpus");
			edt(() -> find(corpora, JComboBox.class).setSelectedItem(other));
			click(corpora, "change-corpus");
			// A tag-only search for NN matches just "cat" in the one-sentence corpus, leaving the
			// top panel's four hits untouched.
			advancedSearch(tab, "", "", "NN");
			until(() -> bottom.getKwic() != null && bottom.getTable().getRowCount() == 1);
			assertEquals(List.of("d.txt"), column(bottom.getTable(), 1));
			assertEquals(4, top.getTable().getRowCount());

			File saved = dir.resolve("kwic.txt").toFile();
			later(() -> button(tab, "save").doClick());
			choose(saved);
			until(() -> saved.length() > 0);
			// The occurrence figure in brackets is per 10,000 tokens: 1 hit in 4 tokens gives
			// 2500.0.
			assertEquals(List.of("Corpus: " + other.getName() + "| Search Term: _NN| Occurrences: 1 (2500.0)| Texts: 1| ",
					"Index\tFile\tLeft\tNode\tRight", "1\td.txt\tMy\tcat\tis black."), Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8));

			click(tab, "show-hide");
			assertTrue(!tab.getSplitPanel().isShowBoth());
		} finally {
			other.delete();
		}
	}

	@Test
	void contextStopsAtTheEdgesOfItsFileAndAMultiWordNodeIsOneCell() {
		// The window is 2 on each side, and computeKWIC runs on this thread. Each row reads index,
		// file, L2, L1, node, R1, R2, and the two-word node fills one cell.
		KWIC kwic = new KWIC(new SearchTerm("", "the cat", "", ""), animals, 2, 2);
		kwic.computeKWIC(null, Token.DM.TOKEN);
		assertEquals(List.of(new Vector<>(List.of("1", "a.txt", "", "", "The cat", "sat", "on")),
				new Vector<>(List.of("2", "a.txt", "dog", "saw", "the cat.", "", ""))), kwic.getKWIC());
		// Both hits are in file 0, starting at token indexes 0 and 9.
		assertEquals(List.of(0, 0), kwic.getOccurrenceFileIndexs());
		assertEquals(List.of(0, 9), kwic.getOccurrenceTokenIndexs());
	}

	@Test
	void filtersOnWholeContextsPositionsAndAlternatives() throws Exception {
		KwicPanel kwic = catsIn(kwicTab());
		JTable table = kwic.getTable();
		// A "not" filter on a whole context must hold for each of its words.
		FilterType notThe = new FilterType("Left", "the", false, false);
		notThe.isNegation(true);
		edt(() -> kwic.setFilterList(new ArrayList<>(List.of(notThe))));
		until(() -> column(table, 0).equals(List.of("3", "4")));
		// A "not" filter on a position beyond a line's context passes that line.
		FilterType notDogAtL3 = new FilterType("L3", "dog", false, false);
		notDogAtL3.isNegation(true);
		edt(() -> kwic.setFilterList(new ArrayList<>(List.of(notDogAtL3))));
		until(() -> column(table, 0).equals(List.of("1", "3", "4")));
		// "or" filters pass a line when any of them matches, whatever their columns.
		FilterType cats = new FilterType("Node", "cats", false, false);
		FilterType andAtR1 = new FilterType("R1", "and", false, false);
		cats.isAndOr(false);
		andAtR1.isAndOr(false);
		edt(() -> kwic.setFilterList(new ArrayList<>(List.of(cats, andAtR1))));
		until(() -> column(table, 0).equals(List.of("3", "4")));
	}

	@Test
	void leftContextSortsFromTheNodeOutwardsAndIndexesSortAsNumbersOrAtRandom() throws Exception {
		KwicPanel kwic = catsIn(kwicTab());
		// Last words of Left: "The", "the", "A", "like"; the tie keeps its order.
		headerClick(kwic.getTable(), 2, MouseEvent.BUTTON1, 1);
		until(() -> column(kwic.getTable(), 0).equals(List.of("3", "4", "1", "2")));
		// Digit runs of any length compare by value, and a context sorts before a longer one that
		// ends with it.
		KwicComparator left = new KwicComparator(animals, null, 3, 2);
		// The two numbers are ten and eleven digits long: comparing by value puts the shorter one
		// first, where a comparison by characters would put it last.
		assertTrue(left.compare("9999999999 x", "10000000000 x") < 0);
		assertTrue(left.compare("b", "x a b") < 0 && left.compare("x a b", "b") > 0);

		// With 300 hits, a random order is unlikely to repeat the previous order or to start with
		// 1, 2, 3.
		Corpus many = CorpusFixture.load("test-kwic-many-" + System.nanoTime(), List.of(CorpusFixture.write(dir, "e.txt", "the cat ".repeat(300))),
				true, CorpusFixture.ENGLISH, false, false);
		try {
			edt(() -> GUISettingsManager.model.setActiveCorpus(many));
			SplitTab tab = openTab(ui, "kwic");
			KwicPanel big = (KwicPanel) tab.getSplitPanel().getTop();
			advancedSearch(tab, "", "cat", "");
			until(() -> big.getKwic() != null && big.getTable().getRowCount() == 300);
			JTable table = big.getTable();
			headerClick(table, 0, MouseEvent.BUTTON1, 1);
			headerClick(table, 0, MouseEvent.BUTTON1, 1);
			// Two single clicks give descending order, so the first three indexes are 300, 299,
			// 298 before the shuffles.
			until(() -> column(table, 0).subList(0, 3).equals(List.of("300", "299", "298")));
			for (int i = 0; i < 3; i++) {
				List<String> before = column(table, 0);
				headerClick(table, 0, MouseEvent.BUTTON1, 2);
				// Each double click gives a new order of all the lines.
				until(() -> {
					List<String> order = column(table, 0);
					// Each wait needs the sort thread ended, all 300 indexes still distinct, an
					// order unlike the previous one, and a start other than 1, 2, 3.
					return ((KwicTableSorter) table.getRowSorter()).getSortThread() == null && new HashSet<>(order).size() == 300
							&& !order.equals(before) && !order.subList(0, 3).equals(List.of("1", "2", "3"));
				});
			}
		} finally {
			many.delete();
		}
	}
}
