/*
 * Drives the status-bar controls of the main window started once for the whole class: the credits
 * dialog, the statistics editor tab and the log tab. The statistics test saves a new statistic
 * through the editor and runs it on a one-word list; the log test runs a built-in statistic and
 * then saves and clears the log that it writes. Every UI step goes through SwingDriver, so it runs
 * on the event thread.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * The main window's status bar controls: credits, the statistics tab and the log tab.
 */
class GraphCollUITest {

	private static GraphCollUI ui;

	@BeforeAll
	static void start() {
		ui = ObteroBox.startObteroBoxTest(false);
	}

	@AfterAll
	static void stop() {
		ui.dispose();
	}

	private static TabPanel toggle(String name) throws Exception {
		// The toggle is found by its visible text and clicked on the event thread; the tab it
		// opens is then the selected tab.
		edt(() -> find(ui, JToggleButton.class, b -> name.equals(b.getText())).doClick());
		return edt(() -> (TabPanel) GUIUtils.tabPane.getSelectedComponent());
	}

	/** Runs a collocation statistic on a window holding "a" three times, with no threshold. */
	private static StatList<String> run(GroovyComparisonShim stat) throws Exception {
		FrequencyList<String> fl = new FrequencyList<>();
		fl.increment("a", 3);
		WordList corpus = new WordList("w", fl, new StatList<>());
		Map<String, Object> vars = stat.getDefaultVariableBindings(new StatList<>(), corpus, 1, 1, 10, 1, new SearchTerm("x"), fl,
				new FrequencyList<String>(), null, FL.TOKEN);
		// A threshold that is always true lets every item through, so with the single word "a" at
		// frequency 3 the result holds one item.
		return stat.compareFrequencies(corpus, "threshold = { true }\n", vars, FL.TOKEN);
	}

	@Test
	void creditsControlOpensAndClosesTheCreditsDialog() throws Exception {
		String title = GUISettingsManager.getString("buttons.tooltip.about");
		// Run with later because the dialog is modal; invokeAndWait would block until it closed.
		later(() -> button(ui, "show-credits").doClick());
		JDialog credits = dialog(title);

		// The second click reaches the button while the modal dialog is open, and the dialog must
		// then close.
		click(ui, "show-credits");

		until(() -> !credits.isDisplayable());
	}

	@Test
	void statisticsToggleShowsAnEditorWhoseStatisticIsSavedAndRunThenHidesIt() throws Exception {
		String name = GUISettingsManager.getString("tabs.name.stats");
		TabPanel tab = toggle(name);
		assertEquals(name, tab.getName());

		@SuppressWarnings("unchecked")
		JList<GroovyComparisonShim> list = find(tab, JList.class);
		// The second entry is selected before the new statistic is created, while the saved
		// statistic is looked up under the name of the first entry.
		edt(() -> list.setSelectedValue(list.getModel().getElementAt(1), true));
		String collocation = edt(() -> list.getModel().getElementAt(0).getName());
		click(tab, "create-stat");
		edt(() -> {
			find(tab, JTextField.class).setText("Twice");
			find(tab, RSyntaxTextArea.class).setText("measure = { w -> 2.0d * inner.get(w) }\n");
		});
		click(tab, "save-stat");

		GroovyComparisonShim twice = GUISettingsManager.model.getStats(collocation).stream()
				.filter(s -> s.getName().equals("Twice")).findFirst().get();
		try {
			// The new measure doubles the frequency from inner, so "a" at 3 must give 6.0.
			assertEquals(6.0, run(twice).get("a"), 1e-9);
		} finally {
			// Removed in finally so the saved statistic does not stay in the shared model for
			// later tests.
			GUISettingsManager.model.removeStatistic(collocation, twice);
		}

		toggle(name);
		// Toggling again removes the tab from the tab pane, so its index is -1.
		assertEquals(-1, edt(() -> GUIUtils.tabPane.indexOfComponent(tab)));
	}

	@Test
	void logToggleShowsTheModelLogWhichSavesAndClears(@TempDir Path dir) throws Exception {
		TabPanel tab = toggle(GUISettingsManager.getString("tabs.name.log"));
		JTextArea log = find(tab, JTextArea.class);

		run(GUISettingsManager.model.getStats(GUISettingsManager.getString("stats.dir.collocate")).iterator().next());
		// The run logs its threshold result, and with one item that passes the log must read "1 of
		// 1 items passed the threshold".
		until(() -> log.getText().contains("1 of 1 items passed the threshold"));

		File saved = dir.resolve("log.txt").toFile();
		// The save button opens a modal file chooser, so it is clicked with later and choose then
		// picks the file.
		later(() -> button(tab, "save-log").doClick());
		choose(saved);
		until(() -> saved.exists());
		assertTrue(Files.readString(saved.toPath()).contains("passed the threshold"));

		click(tab, "clear-log");
		assertEquals("", edt(() -> log.getText()));
	}
}
