package uk.ac.obtero.cass.lancsbox.gui.opengl;

/**
 * This class is used to specify an action that becomes ready after a given
 * number of calls to isReady().  When this number is reached, the action can
 * be run.
 *
 */
public class DelayedAction {
	Runnable action = null;
	int delays = 1;
	
	public DelayedAction(Runnable action, int delays) {
		this.action = action;
		this.delays = delays;
	}
	
	/**
	 * Counts down on every call: with delays 3 the third call returns true, and with 0 or less the
	 * first call does. It stays true after that.
	 */
	public boolean isReady() {
		delays --;
		return (delays <= 0);
	}
	
	public void run() {
		this.action.run();
	}
}
