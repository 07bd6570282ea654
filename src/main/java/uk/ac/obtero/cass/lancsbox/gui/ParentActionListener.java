/*
 * Callback through which a child component passes an action and an object to its parent.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.event.ActionEvent;

public interface ParentActionListener {
	public void childAction(ActionEvent e, Object o);
}
