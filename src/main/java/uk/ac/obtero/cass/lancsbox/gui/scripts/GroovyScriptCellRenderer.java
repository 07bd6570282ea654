/*
 * Renders each script in a Swing list as one reused panel: a bold name label above a label showing
 * the script's file path, with light gray shading when the script is selected.
 */
package uk.ac.obtero.cass.lancsbox.gui.scripts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;

public class GroovyScriptCellRenderer extends JPanel implements ListCellRenderer<GroovyScript> {

    private JLabel nameLabel = null;
    private JLabel details = null;

    public GroovyScriptCellRenderer() {
        this.setLayout(new BorderLayout());
        {
            nameLabel = new JLabel();
            // The name font is the base font made bold and four points larger than the base size.
            nameLabel.setFont(ObteroBox.FONT.deriveFont(Font.BOLD).deriveFont(ObteroBox.FONT_SIZE + 4.0f));
            this.add(nameLabel, BorderLayout.NORTH);
        }
        {
            details = new JLabel();
            details.setFont(ObteroBox.FONT);
            this.add(details, BorderLayout.CENTER);
        }
        // The panel must be opaque, or the selection background set during rendering would not be
        // painted.
        this.setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends GroovyScript> list, GroovyScript value, int index, boolean isSelected, boolean cellHasFocus) {
        nameLabel.setText(value.getName());
        details.setText("file: " + value.getFile().getPath());
        if (isSelected) {
            setBackground(Color.LIGHT_GRAY);
        } else {
            // Clearing the background makes the panel take its parent's color, removing shading
            // left from an earlier selected cell.
            setBackground(null);
        }
        return this;
    }

    @Override
    public Insets getInsets() {
        // Gives a fixed 5-pixel padding on every side, whatever border is set.
        return new Insets(5, 5, 5, 5);
    }
}
