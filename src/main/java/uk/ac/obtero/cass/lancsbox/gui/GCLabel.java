/*
 * Opaque JLabel whose tooltips are drawn by GCTooltip using the label's own tooltip text.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import javax.swing.JLabel;
import javax.swing.JToolTip;

public class GCLabel extends JLabel {

    public GCLabel() {

        this.setOpaque(true);
    }

    @Override
    public JToolTip createToolTip() {
        JToolTip tip = new GCTooltip();
        tip.setTipText(this.getToolTipText());
        return tip;

    }
}
