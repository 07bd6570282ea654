/*
 * Drives the Scripts tab and the Corpora tab's script activation popup through the whole
 * application, started once per class; corpora holds the first tab. scriptsTab opens the Scripts
 * tab with the Corpora tab's edit-script button. newScript puts code in the editor, clicks
 * "new-script", picks a file in the temporary folder and waits for the script list to grow by one.
 * One test takes a script through save, revert and delete; the other ticks scripts in the popup
 * and checks which hook lists they join.
 */
package uk.ac.obtero.cass.lancsbox.gui.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.obtero.cass.lancsbox.gui.SwingDriver.*;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;

/**
 * The Scripts tab and the script activation popup of the Corpora tab.
 */
@Timeout(120)
class ScriptsTabPanelTest {

	@TempDir
	static Path dir;
	static GraphCollUI ui;
	static Container corpora;

	@BeforeAll
	static void start() throws Exception {
		ui = ObteroBox.startObteroBoxTest(false);
		// Tab index 0 is the Corpora tab, whose buttons open the Scripts tab and the popup.
		corpora = edt(() -> (Container) GUIUtils.tabPane.getComponentAt(0));
	}

	@AfterAll
	static void stop() throws Exception {
		Scripts.setActiveScripts(new ArrayList<>());
		ui.dispose();
	}

	/** "New" in the Scripts tab: the editor's code is saved as a new script where the user picks. */
	static GroovyScript newScript(ScriptsTabPanel tab, String name, String code) throws Exception {
		JList<?> list = edt(() -> find(tab, JList.class));
		// The size is read before "new-script", so the wait is for exactly one more script.
		int before = list.getModel().getSize();
		edt(() -> find(tab, RSyntaxTextArea.class).setText(code));
		// later posts the click, so the test thread can answer the file chooser through choose.
		later(() -> button(tab, "new-script").doClick());
		choose(dir.resolve(name).toFile());
		until(() -> list.getModel().getSize() == before + 1);
		// The new script is expected to be the list's selected value.
		return (GroovyScript) list.getSelectedValue();
	}

	static ScriptsTabPanel scriptsTab() throws Exception {
		click(corpora, "edit-script");
		return edt(() -> (ScriptsTabPanel) GUIUtils.tabPane.getSelectedComponent());
	}

	@Test
	void scriptIsCreatedEditedSavedRevertedAndDeleted() throws Exception {
		ScriptsTabPanel tab = scriptsTab();
		RSyntaxTextArea editor = edt(() -> find(tab, RSyntaxTextArea.class));
		String upper = "public void runBefore() {\n\ttext = text.toUpperCase()\n}\n";
		GroovyScript script = newScript(tab, "upper", upper);
		// The file chosen as "upper" is saved as upper.groovy.
		File file = dir.resolve("upper.groovy").toFile();
		assertEquals(upper, Files.readString(file.toPath()));
		assertEquals(true, Scripts.getScripts().contains(script));

		String lower = upper.replace("toUpperCase", "toLowerCase");
		edt(() -> editor.setText(lower));
		click(tab, "save-script");
		assertEquals(lower, Files.readString(file.toPath()));
		edt(() -> editor.setText("unsaved"));
		// Revert gives the editor back the saved file, dropping the unsaved text.
		click(tab, "revert-script");
		assertEquals(lower, edt(() -> editor.getText()));

		click(tab, "delete-script");
		assertFalse(file.exists());
		assertFalse(Scripts.getScripts().contains(script));
		// Deleting removes the file and the registration, and empties the editor.
		assertEquals("", edt(() -> editor.getText()));
	}

	@Test
	void activationPopupActivatesTheTickedScriptsByTheirHooks() throws Exception {
		ScriptsTabPanel tab = scriptsTab();
		GroovyScript before = newScript(tab, "before", "public void runBefore() {\n}\n");
		GroovyScript after = newScript(tab, "after", "public void runAfter(Token t) {\n}\n");
		GroovyScript none = newScript(tab, "none", "println 'no hook'\n");

		click(corpora, "use-script");
		JDialog popup = dialog("Use scripts");
		JTable table = edt(() -> find(popup, JTable.class));
		edt(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				Object script = table.getValueAt(row, 0);
				// A script without a hook is shown greyed out and never activated.
				assertEquals(script != none, table.getModel().isCellEditable(row, 1));
				// All three scripts are ticked, including none, whose cell isn't editable.
				table.setValueAt(script == before || script == after || script == none, row, 1);
			}
			// the Use column dragged in front of the scripts keeps its ticks editable
			table.moveColumn(1, 0);
			assertTrue(table.isCellEditable(0, 0));
			table.moveColumn(0, 1);
		});
		click(popup, "use-script-apply");
		assertFalse(popup.isDisplayable());
		// Each script joins only the list for its hook: before the after-text list, after the
		// after-tagger list, and none neither list.
		assertEquals(List.of(before), Scripts.getAfterText());
		assertEquals(List.of(after), Scripts.getAfterTagger());
	}
}
