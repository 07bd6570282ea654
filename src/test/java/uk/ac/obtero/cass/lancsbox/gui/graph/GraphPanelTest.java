/*
 * Drives the GraphColl tab through the whole application, started once per class, with two tagged
 * corpora: pets with two texts and birds with one. Before each test, pets is made the active
 * corpus and the graph button is clicked; the tab then selected, its top GraphPanel and that
 * panel's collocate table are kept in instance fields. search fills the advanced search fields and
 * waits for results. collocates and rowClick work on the table on the event thread, holding the
 * row sorter's lock. pick, yes and showing handle popups.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import static org.junit.jupiter.api.Assertions.*;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.AdvancedSearchBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Input;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Model;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Scene;
import uk.ac.obtero.cass.lancsbox.gui.popups.AdvancedSearchPopup;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;

/**
 * The GraphColl tab as the top bar opens it: settings popups, search through the advanced
 * fields, extending the graph, its popups, clear and save.
 */
@Timeout(120)
class GraphPanelTest {

	/**
	 * The running application and the two corpora, shared by all tests.
	 */
	static GraphCollUI ui;
	static Corpus pets;
	static Corpus birds;
	static Path dir;

	/**
	 * Set again by openTab before each test.
	 */
	SplitTab tab;
	GraphPanel top;
	JTable table;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		dir = Files.createTempDirectory("test-graph");
		// System.nanoTime makes the names unique, so corpora from earlier runs don't clash;
		// tagging is on, which the unit test needs for collocates such as run_verb.
		pets = CorpusFixture.load("test-pets-" + System.nanoTime(), List.of(
				CorpusFixture.write(dir, "a.txt", "The cat sat on the mat. The dog saw the cat. The cat ran."),
				CorpusFixture.write(dir, "b.txt", "A cat and a dog ran home. The dog likes the cat.")), true, CorpusFixture.ENGLISH, false, false);
		birds = CorpusFixture.load("test-birds-" + System.nanoTime(), List.of(
				CorpusFixture.write(dir, "c.txt", "The bird saw a cat. The bird sang. A cat saw the bird fly.")), true, CorpusFixture.ENGLISH, false, false);
	}

	@AfterAll
	static void stop() throws Exception {
		pets.delete();
		birds.delete();
		ui.dispose();
	}

	@BeforeEach
	void openTab() throws Exception {
		GUISettingsManager.model.setActiveCorpus(pets);
		click(ui.getContentPane(), "graph");
		// The tab opened by the click is read as the selected component of the main tab pane.
		tab = edt(() -> (SplitTab) GUIUtils.tabPane.getSelectedComponent());
		top = (GraphPanel) tab.getSplitPanel().getTop();
		table = edt(() -> find(top, JTable.class));
	}

	/** Types the headword in the advanced search fields and runs the search. */
	void search(String headword) throws Exception {
		AdvancedSearchBox box = edt(() -> find(tab, AdvancedSearchBox.class));
		// the fields of an earlier tab's box may still be open
		edt(() -> {
			if (showing(AdvancedSearchPopup.class) != null)
				SwingUtilities.getWindowAncestor(showing(AdvancedSearchPopup.class)).setVisible(false);
		});
		// Clicks 16 px from the right end of the box, halfway down, and waits for its fields popup
		// to show.
		mouse(box, new Point(box.getWidth() - 16, box.getHeight() / 2), MouseEvent.BUTTON1, 1);
		until(() -> showing(AdvancedSearchPopup.class) != null);
		edt(() -> showing(AdvancedSearchPopup.class).setHeadword(headword));
		click(tab, "search");
		// Waits for the search to end with at least one row; a search with no collocates waits
		// until the class timeout of 120 s.
		until(() -> !top.isSearching() && table.getRowCount() > 0);
	}

	/**
	 * Returns the first component of the type in the first showing window that holds one, or null.
	 */
	static <T extends java.awt.Component> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && find(w, type) != null)
				return find(w, type);
		return null;
	}

	/**
	 * Collocate to statistic value, in the table's order: read between two sorts of its rows, which
	 * the sorter runs one at a time off the event thread, holding itself.
	 */
	Map<String, Double> collocates() throws Exception {
		return edt(() -> {
			// A LinkedHashMap keeps the keys in row order.
			Map<String, Double> rows = new LinkedHashMap<>();
			synchronized (table.getRowSorter()) {
				for (int r = 0; r < table.getRowCount(); r++)
					rows.put((String) table.getValueAt(r, TablePanel.TYPE_COLUMN), (Double) table.getValueAt(r, TablePanel.STAT_COLUMN));
			}
			return rows;
		});
	}

	static void pick(JDialog popup, String name) throws Exception {
		edt(() -> {
			JComboBox<?> combo = find(popup, JComboBox.class);
			for (int i = 0; i < combo.getItemCount(); i++) {
				Object item = combo.getItemAt(i);
				// BagOfWords items are matched by getName and all other items by toString; if
				// several match, the last one stays selected.
				if (name.equals(item instanceof BagOfWords ? ((BagOfWords) item).getName() : item.toString()))
					combo.setSelectedIndex(i);
			}
		});
	}

	static void yes() throws Exception {
		JDialog confirm = dialog("Confirmation");
		// Clicks Yes on the dialog titled "Confirmation".
		edt(() -> find(confirm, JButton.class, b -> "Yes".equals(b.getText())).doClick());
	}

	void rowClick(String collocate, int button, int clicks) throws Exception {
		// A collocate missing from the table leaves p null, and the test then fails with a
		// NullPointerException.
		Point p = edt(() -> {
			synchronized (table.getRowSorter()) {
				for (int r = 0; r < table.getRowCount(); r++)
					if (collocate.equals(table.getValueAt(r, TablePanel.TYPE_COLUMN))) {
						// a right click acts on the row under the pointer, not on the selected row
						if (button == MouseEvent.BUTTON1)
							table.setRowSelectionInterval(r, r);
						return table.getCellRect(r, TablePanel.TYPE_COLUMN, true).getLocation();
					}
			}
			return null;
		});
		// Clicks 2 px inside the top-left corner of the collocate's cell.
		mouse(table, new Point(p.x + 2, p.y + 2), button, clicks);
	}

	@Test
	void statisticSpanAndThresholdChosenInThePopupsDecideTheCollocates() throws Exception {
		// Default statistic, before any popup changes it.
		assertEquals("Stat (01 - Freq)", edt(() -> table.getColumnModel().getColumn(TablePanel.STAT_COLUMN).getHeaderValue()));
		click(top, "show-stat");
		JDialog stat = dialog("Statistic");
		pick(stat, "03 - MI");
		click(stat, "change-selected-stat");
		click(top, "show-window");
		JDialog span = dialog("Span");
		edt(() -> {
			// left and right are the first two fields of the popup
			List<JTextField> fields = new ArrayList<>();
			// ArrayList.add always returns true, so the predicate is always false; find then
			// visits every field, and fields holds them in order.
			find(span, JTextField.class, f -> !fields.add(f));
			fields.get(0).setText("3");
			fields.get(1).setText("4");
		});
		click(span, "change-window-size");
		click(top, "show-thresholds");
		JDialog threshold = dialog("Threshold");
		// The threshold field is the one that still shows 0.0.
		edt(() -> find(threshold, JTextField.class, f -> f.getText().equals("0.0")).setText("2.0"));
		click(threshold, "save-code");

		search("cat");
		assertEquals("Stat (03 - MI)", edt(() -> table.getColumnModel().getColumn(TablePanel.STAT_COLUMN).getHeaderValue()));

		// N = 26 tokens - 5 nodes, R = 5 nodes; within 3 <> 4: ran 3 times (2 in the corpus),
		// the 7 (7), dog 3 (3), a 2 (2); cat (MI 0.75) falls below the threshold of 2
		Map<String, Double> mi = collocates();
		assertEquals(Set.of("ran", "the", "dog", "a"), mi.keySet());
		// Worked case: for ran the expected count is 5 × 2 / 21 ≈ 0.476, so MI = log2(3 / 0.476) =
		// log2(6.3) ≈ 2.66; for the it is log2(7 / 1.667) = log2(4.2) ≈ 2.07, just above 2.
		assertEquals(Math.log(3 / (5 * 2 / 21.0)) / Math.log(2), mi.get("ran"), 1e-9);
		assertEquals(Math.log(7 / (5 * 7 / 21.0)) / Math.log(2), mi.get("the"), 1e-9);
	}

	@Test
	void changingUnitOrCorpusAsksBeforeClearingTheGraph() throws Exception {
		search("cat");
		click(top, "show-unit");
		JDialog unit = dialog("Unit");
		// With the unit at index 1, collocates come out as lemma_tag pairs such as run_verb.
		edt(() -> find(unit, JComboBox.class).setSelectedIndex(1));
		// later posts the click, so the test thread is free to answer the confirmation through
		// yes.
		later(() -> button(unit, "change-unit").doClick());
		yes();
		// Clearing after Yes empties the table before the next search.
		until(() -> table.getRowCount() == 0);
		search("cat");
		assertTrue(collocates().keySet().containsAll(List.of("run_verb", "dog_noun", "the_determiner")), collocates().toString());

		click(top, "show-corpus");
		JDialog corpus = dialog("Corpus");
		pick(corpus, birds.getName());
		later(() -> button(corpus, "change-corpus").doClick());
		yes();
		until(() -> table.getRowCount() == 0);
		search("cat");
		// After Yes, the panel works on birds.
		assertEquals(birds, top.getCorpus());
		assertTrue(collocates().containsKey("bird_noun"), collocates().toString());
	}

	@Test
	void doubleClickOnACollocateExtendsTheGraphWhoseSharedCollocatesTheLinkListsAndClearEmpties() throws Exception {
		search("cat");
		// A double click on dog extends the graph; cat and dog are expected to share four
		// collocates.
		rowClick("dog", MouseEvent.BUTTON1, 2);
		until(() -> !top.isSearching() && top.getSharedCollocatesData().size() == 4);
		// The label whose text contains "Shared collocates" acts as a link to the popup.
		JLabel link = edt(() -> find(top, JLabel.class, l -> l.getText().contains("Shared collocates")));
		mouse(link, new Point(2, 2), MouseEvent.BUTTON1, 1);
		JDialog popup = dialog("Shared Collocates");
		JTable shared = edt(() -> find(popup, JTable.class));
		List<String> rows = edt(() -> {
			List<String> r = new ArrayList<>();
			for (int i = 0; i < shared.getRowCount(); i++)
				r.add(shared.getValueAt(i, 1) + " " + shared.getValueAt(i, 3) + " " + shared.getValueAt(i, 4));
			return r;
		});
		// Columns 1, 3 and 4 hold the collocate, its number of nodes and the nodes.
		assertEquals(List.of("a 2 dog, {cat}", "cat 2 dog, {cat}", "ran 2 dog, {cat}", "the 2 dog, {cat}"), rows);

		click(top, "clear");
		until(() -> table.getRowCount() == 0);
		assertTrue(top.getSharedCollocatesData().isEmpty());
		// Clear also gives the tab back its default name.
		assertEquals("Graph", top.getName());
	}

	@Test
	void altKeepsTheSelectedNode() throws Exception {
		search("cat");
		rowClick("dog", MouseEvent.BUTTON1, 2);
		until(() -> !top.isSearching() && top.getSharedCollocatesData().size() == 4);
		// The scene and its input are private, so they are read by reflection; input is declared
		// on Scene, so its field is looked up there.
		Field field = GraphPanel.class.getDeclaredField("renderer");
		field.setAccessible(true);
		GraphScene scene = (GraphScene) field.get(top);
		field = Scene.class.getDeclaredField("input");
		field.setAccessible(true);
		Input input = (Input) field.get(scene);
		JComponent canvas = edt(() -> find(top, com.jogamp.opengl.awt.GLJPanel.class));
		// Selects the dog node on the event thread before Alt is pressed.
		edt(() -> scene.setSelectedNode("dog", null, false));
		Model dog = scene.getSelectedNode().getSphere();

		// Alt pressed on the canvas, which hands its keys on to the scene's input
		edt(() -> input.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED)));
		// Checks the selection only once the input's key set is empty.
		until(() -> input.keys.isEmpty());
		assertEquals(dog, scene.getSelectedNode().getSphere());
	}

	@Test
	void rightClickOnACollocateShowsTheNodeLinesWithIt() throws Exception {
		search("cat");
		// "the" is selected first, so the popup title naming dog shows that the right click used
		// the row under the pointer.
		rowClick("the", MouseEvent.BUTTON1, 1);
		rowClick("dog", MouseEvent.BUTTON3, 1);
		JDialog popup = dialog("KWIC: {cat} > dog");
		KwicPanel kwic = edt(() -> find(popup, KwicPanel.class));
		// cat with dog 1 to 5 tokens away: twice in each file, once the popup's filter, applied off
		// the event thread, has left out the other line
		until(() -> kwic.getKwic() != null && kwic.getTable().getRowCount() == 4);
	}

	@Test
	void saveWritesTheCollocatesTheSharedCollocatesAndThePicture() throws Exception {
		search("cat");
		File folder = dir.resolve("saved").toFile();
		// an earlier save's file is written over
		Files.createDirectories(folder.toPath());
		// A file left by an earlier save; its first line is checked below for the header of the
		// new save.
		Files.writeString(folder.toPath().resolve("sharedCollocates.txt"), "an earlier save\r\n");
		later(() -> button(tab, "save").doClick());
		// choose picks the folder in the file chooser that "save" opened.
		choose(folder);
		File png = new File(folder, "graph.png");
		// untilImage waits until the picture has been written.
		untilImage(png);

		List<String> lines = Files.readAllLines(folder.toPath().resolve("collocates.txt"), StandardCharsets.UTF_8);
		assertTrue(lines.get(0).contains("Search Term: {cat}") && lines.get(0).contains("Span: 5-5"), lines.get(0));
		// Tab-separated dog row: ID 2, a symbol, side L, stat 4.0, then 0.0, 4 and 3.
		assertTrue(lines.contains("2\t○\tL\tdog\t4.0\t0.0\t4\t3"), lines.toString());
		assertEquals("ID\tCollocate\tFreq (Corpus)\tNo of nodes\tNodes",
				Files.readAllLines(folder.toPath().resolve("sharedCollocates.txt")).get(0));
		BufferedImage image = ImageIO.read(png);
		// The picture's width comes from the renderer.screenshot.width setting.
		assertEquals(GUISettingsManager.getInt("renderer.screenshot.width"), image.getWidth());
	}
}
