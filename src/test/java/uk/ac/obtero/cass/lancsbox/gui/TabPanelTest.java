/*
 * Checks SplitTab inside a JTabbedPane, all on the event thread. One test clicks the close button
 * inside a tab's header and expects the tab to be removed and its dispose to run. The other
 * renames a panel after the tab is built and expects the tab title to be refreshed. The tooltip
 * holds the full title and the title passes through GraphCollUI.maxLenghtString. findButton walks
 * the header component tree to reach the close button.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.gui.text.TextPanel;

/**
 * Tabs as GraphCollUI opens them: a Text split tab beside a fixed first tab.
 */
class TabPanelTest {

	@Test
	void headerCloseControlRemovesAndDisposesTheTab() throws Exception {
		// Swing components are built and driven on the event dispatch thread, and an assertion
		// failing inside the lambda comes back out of invokeAndWait, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane pane = new JTabbedPane();
			new SplitTab(pane, "KWIC", new TextPanel(), new TextPanel());
			// A one-element array lets the anonymous subclass record the dispose call, since a
			// captured local must stay effectively final.
			boolean[] disposed = { false };
			SplitTab text = new SplitTab(pane, "Text", new TextPanel(), new TextPanel()) {
				@Override
				public void dispose() {
					super.dispose();
					disposed[0] = true;
				}
			};
			// The SplitTab constructor adds the tab to the pane and selects it, so the second tab
			// built sits at index 1 and is the one shown.
			assertEquals(1, pane.indexOfComponent(text));
			assertEquals(text, pane.getSelectedComponent());

			findButton(pane.getTabComponentAt(1)).doClick();

			assertEquals(1, pane.getTabCount());
			assertEquals(-1, pane.indexOfComponent(text));
			assertTrue(disposed[0]);
		});
	}

	@Test
	void renamingAPanelRetitlesItsTab() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane pane = new JTabbedPane();
			TextPanel top = new TextPanel(), bottom = new TextPanel();
			// Panels carry their names before the tab is built, as the KWIC and Graph panels do.
			top.setName("Text:first");
			bottom.setName("Text:second");
			new SplitTab(pane, "Text", top, bottom);

			top.setName("Text:a corpus with a long name");

			// The expected tooltip joins the part of each panel name after "Text:" in top, bottom
			// order; the title is the same string shortened by maxLenghtString.
			String full = "Text: a corpus with a long name, second";
			assertEquals(GraphCollUI.maxLenghtString(full), pane.getTitleAt(0));
			assertEquals(full, pane.getToolTipTextAt(0));
		});
	}

	/**
	 * Depth-first search that returns the argument itself if it is a button; a non-button argument
	 * must be a Container or the cast throws, and null comes back when no button is found.
	 */
	private static JButton findButton(Component c) {
		if (c instanceof JButton)
			return (JButton) c;
		for (Component child : ((Container) c).getComponents()) {
			if (child instanceof Container) {
				JButton b = findButton(child);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
