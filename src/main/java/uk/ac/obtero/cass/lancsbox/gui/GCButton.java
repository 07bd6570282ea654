/*
 * JButton whose tooltips are drawn by GCTooltip using the button's own tooltip text.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import javax.swing.JButton;
import javax.swing.JToolTip;

public class GCButton extends JButton {
    
    public GCButton() {
        super();
    }
    
    @Override
    public JToolTip createToolTip() {
        // Replaces Swing's default tooltip with the application-styled one.
        JToolTip tip = new GCTooltip();
        tip.setTipText(this.getToolTipText());
        return tip;
    }
}
