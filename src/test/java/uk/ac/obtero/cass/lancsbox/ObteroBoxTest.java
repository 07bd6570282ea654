/*
 * Starts the application and checks that the main window becomes the global UI with exactly one
 * tab, the Corpora panel.
 */
package uk.ac.obtero.cass.lancsbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.GraphCollUI;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;

/**
 * Start-up from the shipped resources/ (needs a display, e.g. Xvfb).
 */
class ObteroBoxTest {

	@Test
	void startBuildsTheMainWindowWithTheCorporaTab() {
		GraphCollUI ui = ObteroBox.startObteroBoxTest(false);
		try {
			assertSame(ui, ObteroBox.getGlobalUI());
			assertEquals(1, GUIUtils.tabPane.getTabCount());
			assertEquals("Corpora", GUIUtils.tabPane.getTitleAt(0));
			assertEquals(CorporaTabPanel.class, GUIUtils.tabPane.getComponentAt(0).getClass());
		} finally {
			// Disposed in finally so a failed assertion does not leave the window open for later
			// tests.
			ui.dispose();
		}
	}
}
