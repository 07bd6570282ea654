package uk.ac.obtero.cass.lancsbox.common;

import javax.swing.SwingUtilities;

/**
 * A class to handle assertions
 *
 */
public class AssertManager {
	/**
	 * Enabled by default; the flag is static, so one call to enable() affects every caller.
	 */
	private static boolean enabled = true;
	
    /**
     * Enable or disable assertions
     *
     * @param enabled true to enable assertions, false to disable
     */
	public static void enable(boolean enabled) {
		AssertManager.enabled = enabled;
	}
	
	/**
	 * Assert that a condition is true, and fail if otherwise (with a user defined error message)
	 * 
	 * @param condition	should be true
	 * @param conditionFailureMessage	error message if not
	 */
	public static void assertion(boolean condition, String conditionFailureMessage) {
        // When disabled, a false condition is ignored entirely: nothing is printed and nothing is
        // thrown.
        if (!enabled) return;

        if(!condition) {
        	// Printed before throwing so the message still shows if a caller catches the
        	// AssertionError.
        	System.err.println("### ERROR: " + conditionFailureMessage); 
            throw new AssertionError(conditionFailureMessage);
        }
	}
	
	/**
	 * Assert the current thread is the Event Dispatch Thread
	 */
	public static void assertionEDT() {
		assertion(SwingUtilities.isEventDispatchThread(), "Not EDT!");	
    }
}
