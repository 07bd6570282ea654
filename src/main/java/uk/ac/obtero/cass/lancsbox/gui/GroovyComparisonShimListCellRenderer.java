/*
 * Draws each list entry, a GroovyComparisonShim, as a bold name above a line with its file name.
 * One panel instance is refilled for every cell.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class GroovyComparisonShimListCellRenderer extends JPanel implements ListCellRenderer {
    public GroovyComparisonShimListCellRenderer() {
        setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The value is cast without a check, so a non-shim value throws ClassCastException; a null
        // value gives an empty panel.
        configureLayout((GroovyComparisonShim) value);
        if (isSelected) {
            setBackground(Color.LIGHT_GRAY);
        } else {
            // A null background makes the panel use its parent's background.
            setBackground(null);
        }
        return this;
    }

    private void configureLayout(GroovyComparisonShim shim) {
        // Drops the previous cell's labels, since this same panel draws every row.
        removeAll();
        if (shim == null) {
            return;
        }

        JLabel name = new JLabel(shim.getName());
        name.setFont(new Font("Sans-Serif", Font.BOLD, 18));

        String file;
        if (shim.getFile() != null) {
            file = "file: " + shim.getFile().getName();
        } else {
            file = "No file!";
        }
        JLabel fileLabel = new JLabel(file);


        setLayout(new BorderLayout());
        add(name, BorderLayout.PAGE_START);
        add(fileLabel, BorderLayout.CENTER);
    }

    @Override
    public Insets getInsets() {
        // Keeps 5 px of padding on every side of the cell.
        return new Insets(5, 5, 5, 5);
    }
}
