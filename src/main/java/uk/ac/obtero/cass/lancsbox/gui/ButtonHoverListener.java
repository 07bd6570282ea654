/*
 * Gives a component a hover highlight: its background switches to a brighter shade of the shared
 * button colour when the mouse enters, and back to that colour when it leaves.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ButtonHoverListener extends MouseAdapter {
    
    /**
     * Computed once per listener from the shared button background.
     */
    private final Color hover = GraphCollUI.BUTTON_BACKGROUD.brighter();
    private Component target = null;
    
    public ButtonHoverListener(Component target) {
        this.target = target;
    }
    
    @Override
    public void mouseEntered(MouseEvent e) {
        target.setBackground(hover);
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
        target.setBackground(GraphCollUI.BUTTON_BACKGROUD);
    }

}
