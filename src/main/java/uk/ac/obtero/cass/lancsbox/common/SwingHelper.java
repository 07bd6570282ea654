/*
 * Runs Swing work on the EDT from any thread, running it inline when already there.
 */
package uk.ac.obtero.cass.lancsbox.common;

import javax.swing.SwingUtilities;

/**
 * Helpers for touching Swing components from any thread.
 */
public class SwingHelper {

	/**
	 * Runs the task at once when called on the EDT, otherwise queues it on the EDT.
	 */
	public static void maybeInvokeLater(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}
}
