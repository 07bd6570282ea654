/*
 * Checks the Text tab: which text it shows, how each display mode rewrites a line, and saving the
 * text to a folder. It also checks that a concordance hit opened by double-click lands on the
 * right line, highlighted, and that the right-to-left key mirrors it. One GUI and the fixture
 * corpus serve both tests. highlightAt paints a cell off screen to find where the highlight colour
 * falls.
 */
package uk.ac.obtero.cass.lancsbox.gui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;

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
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.gui.table.WrappedRenderer;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;

/**
 * The Text tab, opened from the top bar or from a concordance line.
 */
@Timeout(120)
class TextPanelTest {

	@TempDir
	static Path dir;
	static GraphCollUI ui;
	static Corpus animals;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		animals = CorpusFixture.animals(dir, "test-text-");
	}

	@AfterAll
	static void stop() throws Exception {
		animals.delete();
		ui.dispose();
	}

	/**
	 * Clicks the named button to open a popup, selects the combo entry equal to item and presses
	 * the apply button. CorpusFile entries are compared by name and other entries as they are. If
	 * no entry matches, the selection is left unchanged; if several match, the last one is kept.
	 */
	static void choosePopup(TextPanel panel, String open, String title, String item, String apply) throws Exception {
		click(panel, open);
		JDialog popup = dialog(title);
		edt(() -> {
			JComboBox<?> combo = find(popup, JComboBox.class);
			for (int i = 0; i < combo.getItemCount(); i++)
				if (item.equals(combo.getItemAt(i) instanceof CorpusFile ? ((CorpusFile) combo.getItemAt(i)).getName() : combo.getItemAt(i)))
					combo.setSelectedIndex(i);
		});
		click(popup, apply);
	}

	/** Leftmost x of the highlight colour in the painted text cell, or -1. */
	static int highlightAt(GCTable table, int row) throws Exception {
		// Renders column 1 of the row with the table's own renderer into an image the size of the
		// cell. The image is scanned column by column from x = 0, so the first match is the
		// leftmost x.
		return edt(() -> {
			Rectangle cell = table.getCellRect(row, 1, false);
			Component c = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
			// The renderer component is sized to the cell, since it is painted outside the table
			// and would otherwise keep whatever bounds it had.
			c.setBounds(0, 0, cell.width, cell.height);
			BufferedImage image = new BufferedImage(cell.width, cell.height, BufferedImage.TYPE_INT_RGB);
			c.paint(image.getGraphics());
			// Alpha is masked off on both sides so only the RGB parts are compared.
			int wanted = WrappedRenderer.HIGHLIGHT.getRGB() & 0xFFFFFF;
			for (int x = 0; x < cell.width; x++)
				for (int y = 0; y < cell.height; y++)
					if ((image.getRGB(x, y) & 0xFFFFFF) == wanted)
						return x;
			// No pixel in the cell has the highlight colour.
			return -1;
		});
	}

	@Test
	void textTabShowsTheChosenTextInTheChosenDisplayAndSavesIt() throws Exception {
		edt(() -> GUISettingsManager.model.setActiveCorpus(animals));
		SplitTab tab = openTab(ui, "text");
		TextPanel text = (TextPanel) tab.getSplitPanel().getTop();
		GCTable lines = edt(() -> find(text, GCTable.class));
		// Loading runs in the background, so the test waits for it to end and for all five lines.
		// The lines are compared trimmed.
		until(() -> !text.isLoading() && lines.getRowCount() == 5);
		assertEquals(List.of("The cat sat on the mat.", "The dog saw the cat.", "A cat and a dog ran home.", "Dogs like cats.", "Nothing here."),
				column(lines, 1).stream().map(String::trim).toList());

		// Switching the shown text to b.txt leaves two lines.
		choosePopup(text, "show-change-file", "Select File", "b.txt", "change-file");
		until(() -> !text.isLoading() && lines.getRowCount() == 2);
		// a line's last token keeps its tag on its own line
		choosePopup(text, "show-change-dm", "Change Display", "Text with POS", "change-dm");
		until(() -> !text.isLoading() && column(lines, 1).get(0).startsWith("A_DT cat_NN"));
		// Every token, the final "home." included, is followed by _ and its tag.
		assertEquals("A_DT cat_NN and_CC a_DT dog_NN ran_VVD home._NN", column(lines, 1).get(0).trim());
		choosePopup(text, "show-change-dm", "Change Display", "All annotation", "change-dm");
		until(() -> !text.isLoading() && column(lines, 1).get(0).startsWith("[A{a}_DT] [cat{cat}_NN]"));
		// All annotation brackets each token as form{lemma}_tag, so ran becomes [ran{run}_VVD].
		assertEquals("[A{a}_DT] [cat{cat}_NN] [and{and}_CC] [a{a}_DT] [dog{dog}_NN] [ran{run}_VVD] [home.{home}_NN]", column(lines, 1).get(0).trim());

		File folder = dir.resolve("texts").toFile();
		// Save opens a folder chooser, so it is clicked with later and answered by choose. The
		// saved name joins the corpus name, the text name and Full.
		later(() -> button(tab, "save").doClick());
		choose(folder);
		File saved = new File(folder, animals.getName() + "_b.txt_Full.txt");
		until(() -> saved.length() > 0);
		// The file starts with the shown lines joined by the application's newline.
		assertTrue(Files.readString(saved.toPath(), StandardCharsets.UTF_8).startsWith(String.join(ObteroBox.NEWLINE, column(lines, 1))));
	}

	@Test
	void hitOfAConcordanceShownInATextTabIsHighlightedAndTurnsRightToLeft() throws Exception {
		edt(() -> GUISettingsManager.model.setActiveCorpus(animals));
		SplitTab kwicTab = openTab(ui, "kwic");
		KwicPanel kwic = (KwicPanel) kwicTab.getSplitPanel().getTop();
		advancedSearch(kwicTab, "", "cat", "");
		// The search finds four hits of "cat" in the corpus.
		until(() -> kwic.getKwic() != null && kwic.getTable().getRowCount() == 4);
		// The 4th line is the second hit in b.txt, on its second line: "Dogs like cats."
		Rectangle cell = edt(() -> kwic.getTable().getCellRect(3, 3, true));
		mouse(kwic.getTable(), new Point(cell.x + 5, cell.y + 5), MouseEvent.BUTTON1, 2);
		JDialog popup = dialog("Text view");
		TextPanel shown = edt(() -> find(popup, TextPanel.class));
		until(() -> find(shown, GCTable.class).getSelectedRow() == 1);

		click(popup, "full-view");
		SplitTab textTab = edt(() -> (SplitTab) GUIUtils.tabPane.getSelectedComponent());
		GCTable lines = edt(() -> find(textTab.getSplitPanel().getTop(), GCTable.class));
		// The full-view tab is ready once it selects the same line and draws it with the wrapping
		// renderer and a visible highlight.
		until(() -> lines.getSelectedRow() == 1 && lines.getCellRenderer(1, 1) instanceof WrappedRenderer && highlightAt(lines, 1) >= 0);
		// Lines show lemma_tag forms, so ran is shown as run_VVD and cats as cat_NNS.
		assertEquals(List.of("a_DT cat_NN and_CC a_DT dog_NN run_VVD home_NN", "dogs_NP like_VVP cat_NNS"), column(lines, 1));
		// The hit is the last word of its line, so its highlight starts more than 50 pixels from
		// the left edge.
		assertTrue(highlightAt(lines, 1) > 50);

		// Right to left, the last word comes first.
		key(lines, KeyEvent.VK_8, InputEvent.CTRL_DOWN_MASK);
		// Ctrl+8 toggles direction, which puts the hit first, within 10 pixels of the left edge; a
		// second press restores left to right.
		assertTrue(highlightAt(lines, 1) < 10);
		key(lines, KeyEvent.VK_8, InputEvent.CTRL_DOWN_MASK);
		assertTrue(highlightAt(lines, 1) > 50);
	}
}
