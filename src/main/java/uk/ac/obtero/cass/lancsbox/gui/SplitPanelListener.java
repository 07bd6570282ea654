/*
 * SplitPanel calls these when its bottom area is toggled and when a top or bottom panel is set.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import javax.swing.JPanel;

public interface SplitPanelListener {
    public void splitToggled(boolean toggledTo);

    public void addedPanel(JPanel panel);
}
