/*
 * Exercises what the tools' result tables share, against one GUI and the small three-text corpus
 * from CorpusFixture. It covers header filters, font-size keys, quick Whelk and KWIC popups opened
 * by right-clicking a row and then promoted to tabs, and a batch of searches read from a file. The
 * window and corpus are created once before all tests and removed after them. Every Swing read or
 * write goes through the SwingDriver helpers: edt runs on the event thread, later posts without
 * waiting, and until polls for results that arrive asynchronously.
 */
package uk.ac.obtero.cass.lancsbox.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.keywords.KeywordsPanel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.popups.AdvancedSearchPopup;
import uk.ac.obtero.cass.lancsbox.gui.whelk.WhelkPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;

/**
 * What every tool's tables and search bar offer: column filters, font size, quick popups of a
 * row, and batch searches from a file.
 */
@Timeout(120)
class SharedTableActionsTest {

	@TempDir
	static Path dir;
	static GraphCollUI ui;
	static Corpus animals;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		animals = CorpusFixture.animals(dir, "test-table-");
	}

	@AfterAll
	static void stop() throws Exception {
		animals.delete();
		ui.dispose();
	}

	/**
	 * Makes the fixture corpus active before opening the tab, so searches typed into the tab run
	 * against it.
	 */
	static SplitTab whelkTab() throws Exception {
		edt(() -> GUISettingsManager.model.setActiveCorpus(animals));
		return openTab(ui, "whelk");
	}

	static void rightClick(JTable table, int row, int col) throws Exception {
		// The point 5 pixels inside the cell's top-left corner lies within the rectangle returned
		// by getCellRect.
		Rectangle cell = edt(() -> table.getCellRect(row, col, true));
		mouse(table, new Point(cell.x + 5, cell.y + 5), MouseEvent.BUTTON3, 1);
	}

	/**
	 * Right-clicks the column's header to open the filter popup titled after the column name. It
	 * then sets the pattern and the negate box and presses the popup's button, using the first
	 * text field, checkbox and button that find returns.
	 */
	static void filterHeader(JTable table, int col, String value, boolean not) throws Exception {
		Rectangle cell = edt(() -> table.getTableHeader().getHeaderRect(col));
		mouse(table.getTableHeader(), new Point(cell.x + 5, cell.y + 5), MouseEvent.BUTTON3, 1);
		JDialog popup = dialog("Filter: " + table.getColumnName(col));
		edt(() -> {
			find(popup, JTextField.class).setText(value);
			find(popup, JCheckBox.class).setSelected(not);
			find(popup, JButton.class).doClick();
		});
	}

	@Test
	void columnFiltersAndFontSizeOfATable() throws Exception {
		SplitTab tab = whelkTab();
		advancedSearch(tab, "", "cat", "");
		GCTable table = edt(() -> find(tab.getSplitPanel().getBottom(), GCTable.class));
		// Before any filter, the search fills the table with the three texts in this order.
		until(() -> column(table, 0).equals(List.of("b.txt", "a.txt", "c.txt")));

		// A value matches a whole cell, with * for any letters.
		filterHeader(table, 0, "b*", false);
		until(() -> column(table, 0).equals(List.of("b.txt")));
		filterHeader(table, 0, "b*", true);
		// The ticked box negates the same pattern, so every file but b.txt stays.
		until(() -> column(table, 0).equals(List.of("a.txt", "c.txt")));
		// Filters on two columns must both pass.
		filterHeader(table, 2, "2", false);
		// Column 2 must equal "2" as well as passing the negated b* filter: a.txt and b.txt have 2
		// hits and c.txt has 0, so only a.txt is left.
		until(() -> column(table, 0).equals(List.of("a.txt")));
		// An empty pattern clears column 0's filter, so only the column-2 filter remains, and
		// b.txt and a.txt come back in their earlier order.
		filterHeader(table, 0, "", false);
		until(() -> column(table, 0).equals(List.of("b.txt", "a.txt")));

		float size = table.getFont().getSize2D();
		// Ctrl+= raises the font by one point and Ctrl+- lowers it by one, back to the starting
		// size.
		key(table, KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK);
		assertEquals(size + 1, table.getFont().getSize2D());
		key(table, KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK);
		assertEquals(size, table.getFont().getSize2D());
	}

	@Test
	void rowsOpenQuickWhelkAndKwicPopupsThatOpenAsTabs() throws Exception {
		edt(() -> GUISettingsManager.model.setActiveCorpus(animals));
		click(ui.getContentPane(), "keywords");
		JPanel words = edt(() -> (JPanel) GUIUtils.tabPane.getSelectedComponent());
		KeywordsPanel list = edt(() -> find(words, KeywordsPanel.class));
		GCTable table = edt(() -> find(list, GCTable.class));
		// Waits until the keywords table has rows and its first row's type cell, at the index the
		// table reports, holds "the".
		until(() -> table.getRowCount() > 0 && "the".equals(table.getValueAt(0, table.getTypeColumnIndex())));
		// Right-clicking the row opens a popup titled with the corpus name and the row's type.
		rightClick(table, 0, 1);
		JDialog whelkPopup = dialog(animals.getName() + ": the");
		WhelkPanel whelk = edt(() -> find(whelkPopup, WhelkPanel.class));
		// The distribution of "the" over the three texts has 4, 0 and 0 in column 2.
		until(() -> column(find(whelk, GCTable.class), 2).equals(List.of("4", "0", "0")));
		click(whelkPopup, "full-view");
		SplitTab whelkTab = edt(() -> (SplitTab) GUIUtils.tabPane.getSelectedComponent());
		// Full view moves the popup's own WhelkPanel object into the bottom of a new tab, and both
		// halves of the split are shown.
		assertEquals(whelk, whelkTab.getSplitPanel().getBottom());
		assertTrue(whelkTab.getSplitPanel().isShowBoth());

		// A table with a type column and its corpus, as the keyword comparison has.
		GCTable types = edt(() -> {
			// Type column index 1 makes the right-click read "cat". With a corpus added, the test
			// expects a KWIC popup for the row rather than a Whelk one.
			GCTable t = new GCTable(new DefaultTableModel(new Object[][] { { "1", "cat", 3 } }, new Object[] { "ID", "Type", "Freq" }), 1);
			t.addCorpus(animals);
			JPanel holder = new JPanel(new BorderLayout());
			holder.add(new JScrollPane(t));
			GUIUtils.showCustomPopup("Types", holder);
			return t;
		});
		// A right-click needs the table on screen, so the test waits until the popup shows it.
		until(() -> types.isShowing());
		rightClick(types, 0, 1);
		JDialog kwicPopup = dialog(animals.getName() + ": cat");
		KwicPanel kwic = edt(() -> find(kwicPopup, KwicPanel.class));
		// Column 3 of the concordance holds the hit; "cat." keeps its trailing full stop.
		assertEquals(List.of("cat", "cat.", "cat"), column(kwic.getTable(), 3));
		click(kwicPopup, "full-view");
		// Waits for the popup to go and for a tab other than the Whelk tab to be selected, so the
		// next read gets the new KWIC tab.
		until(() -> !kwicPopup.isDisplayable() && GUIUtils.tabPane.getSelectedComponent() != whelkTab);
		SplitTab kwicTab = edt(() -> (SplitTab) GUIUtils.tabPane.getSelectedComponent());
		until(() -> column(((KwicPanel) kwicTab.getSplitPanel().getTop()).getTable(), 3).equals(List.of("cat", "cat.", "cat")));
	}

	@Test
	void batchSearchFromAFileSavesEveryConcordanceDistributionAndTheirSummaries() throws Exception {
		SplitTab tab = whelkTab();
		// Two tab-separated searches named cats and nouns, each term preceded by a different
		// number of empty fields.
		File searches = CorpusFixture.write(dir, "searches.txt", "cats\t\tcat\nnouns\t\t\tNN*\n");
		AdvancedSearchPopup fields = searchFields(tab);
		JButton select = edt(() -> find(fields, JButton.class, b -> b.getText().equals("<Select file>")));
		// A mouse press is dispatched to the Select file button. later posts it without waiting,
		// so the test thread can go on to choose() while the chooser is open.
		later(() -> select.dispatchEvent(new MouseEvent(select, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
		choose(searches);
		// The file chooser answers asynchronously, so the test waits until the popup holds the
		// file.
		until(() -> fields.getSearchFile() != null);
		// With the box and the fields empty the search term cannot be read, so a field is filled.
		edt(() -> fields.setHeadword("cat"));
		File out = dir.resolve("batch").toFile();
		// Search opens a chooser for the output folder that choose answers. The run ends with an
		// Information dialog, which is closed.
		later(() -> button(tab, "search").doClick());
		choose(out);
		JDialog done = dialog("Information");
		edt(done::dispose);

		Path results = out.toPath();
		// One row per text: its token count, then the hit count of each named search in header
		// order. For example, c.txt has 2 tokens, no cat and 1 noun.
		assertEquals(List.of("File\tTokens\tcats\tnouns", "a.txt\t11\t2\t4", "b.txt\t10\t2\t4", "c.txt\t2\t0\t1"),
				Files.readAllLines(results.resolve("absolute.txt"), StandardCharsets.UTF_8));
		// Relative frequency per 10,000 tokens: c.txt's 1 noun in 2 tokens gives 1 / 2 × 10000 =
		// 5000.0.
		assertEquals("c.txt\t2\t0.0\t5000.0", Files.readAllLines(results.resolve("relative.txt"), StandardCharsets.UTF_8).get(3));
		// The cats concordance is written to a file of six lines.
		assertEquals(6, Files.readAllLines(results.resolve("Concordances/cats.txt"), StandardCharsets.UTF_8).size());
		// In the nouns distribution, b.txt has 4 nouns in 10 tokens, so 4 / 10 × 10000 = 4000.0.
		assertEquals("b.txt\t10\t4\t4000.0", Files.readAllLines(results.resolve("Distributions/nouns.txt"), StandardCharsets.UTF_8).get(3));
	}
}
