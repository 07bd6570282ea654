/*
 * Checks the delayed show and the cancel flag of ProgressDialogExt, the way a search panel uses
 * them from a background task.
 */
package uk.ac.obtero.cass.lancsbox.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.StatusBar;

/**
 * The dialog as the search panels use it: made, shown after a delay, then disposed when the
 * worker is done.
 */
class ProgressDialogTest {

	@BeforeAll
	static void statusBar() {
		GUIUtils.status = new StatusBar();
	}

	@Test
	void workDoneBeforeTheDelayNeverShowsTheDialog() throws Exception {
		ProgressDialog quick = new ProgressDialogExt(null, "Working...");
		quick.setVisibleDelayed("Searching corpus...", 300);
		// Disposed before the 300 ms delay runs out, so the timer must not show this dialog later.
		quick.dispose();

		ProgressDialog slow = new ProgressDialogExt(null, "Working...");
		// The newest dialog becomes the current one held by ObteroBox.
		assertSame(slow, ObteroBox.getCurrentProgressDlg());
		slow.setVisibleDelayed("Searching corpus...", 300);
		Thread.sleep(800);
		// An empty invokeAndWait lets every event queued during the wait run before isShowing is
		// checked.
		SwingUtilities.invokeAndWait(() -> {});

		assertFalse(quick.isShowing());
		assertTrue(slow.isShowing());
		slow.dispose();
	}

	@Test
	void cancelIsSeenByTheWorkerAndOutlivesDispose() throws Exception {
		ProgressDialog dialog = new ProgressDialogExt(null, "Working...");
		assertFalse(dialog.isCanceled());

		// The first button found in the content pane is clicked on the event thread, as a user
		// would click it.
		SwingUtilities.invokeAndWait(() -> findButton(dialog.getContentPane()).doClick());
		dialog.dispose();

		// The flag stays readable after dispose, so a worker that checks it late still sees the
		// cancel.
		assertTrue(dialog.isCanceled());
	}

	private static JButton findButton(Component c) {
		if (c instanceof JButton)
			return (JButton) c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JButton b = findButton(child);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
