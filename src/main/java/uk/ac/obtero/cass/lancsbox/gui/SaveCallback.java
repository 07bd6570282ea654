/*
 * Callback through which a finished save is reported to the caller.
 */
package uk.ac.obtero.cass.lancsbox.gui;

public interface SaveCallback {
	public void saveComplete();
}
