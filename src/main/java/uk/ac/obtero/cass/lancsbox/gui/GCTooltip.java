/*
 * Tooltip that paints its text as plain lines, white on the "colours.bar" colour, or on black if
 * that setting cannot be read.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JToolTip;

/**
 * A class which represents a tooltip within the GraphColl application
 */
public class GCTooltip extends JToolTip {
    
    public GCTooltip() {
        this.setOpaque(true);
        this.setBackground(GUISettingsManager.getColor("colours.bar", Color.BLACK));
        this.setForeground(Color.WHITE);
    }
    
    @Override
    public void paint(Graphics g) {
        
        FontMetrics metrics = g.getFontMetrics();
        int lineHeight = metrics.getHeight();
        
        // Splits on any tag, matched non-greedily, so "<html>Line A<br>Line B</html>" becomes "",
        // "Line A" and "Line B", because split drops trailing empty strings; each tag therefore
        // acts as a line break.
        String[] text = this.getTipText().split("<.*?>");

        int height = lineHeight;
        
        Rectangle clip = g.getClipBounds();
        g.setColor(this.getBackground());
        // Fills the whole clip area first, because this override does not call the superclass
        // paint.
        g.fillRect((int)clip.getX(), (int)clip.getY(), (int)clip.getWidth(), (int)clip.getHeight());
        
        g.setColor(this.getForeground());
        for (String t : text) {
            // Only print out if it's not just white space.
            if (!t.trim().isEmpty())  {
                // Draws at x = 1 with baselines one line height apart, starting at one line height
                // so the first line is not clipped at the top.
                g.drawString(t, 1, height);
                height += lineHeight;
            }
        }
    }
}
