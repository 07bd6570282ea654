/*
 * Callback for code that reacts to the key and mouse state gathered in an Input.
 */
package uk.ac.obtero.cass.lancsbox.gui.opengl;

public interface InputListener {
	public void handleInput(Input input);
}
