/*
 * Renders a java.io.File list entry as a panel with the file name in bold 18-point type above
 * either "Directory" or a whole-number size in binary units. A single opaque panel is rebuilt for
 * each cell, with a light-grey background when the cell is selected.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class FileListCellRenderer extends JPanel implements ListCellRenderer {
    
    public FileListCellRenderer() {
        this.setOpaque(true);
    }
    
    private static final Font LABEL_FONT = new Font("Sans-Serif", Font.BOLD, 18);
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        
        // Values are cast to File, so the list model must contain only File objects or null.
        configureLayout((File)value);
        
        if (isSelected) {
            this.setBackground(Color.LIGHT_GRAY);
        } else {
            this.setBackground(null);
        }

        return this;
        
    }
    
    private void configureLayout(File file) {
        
        removeAll();
        
        // A null entry renders as an empty panel.
        if (file == null) return;
        
        JLabel fileName = new JLabel(file.getName());
        fileName.setFont(LABEL_FONT);
        
        String about = null;
        if (file.isDirectory()) {
            about = "Directory";
        } else {
            about = humanReadableFilesize(file.length());
        }
        JLabel aboutFile = new JLabel(about);
        
        this.setLayout(new BorderLayout());

        this.add(fileName, BorderLayout.PAGE_START);
        this.add(aboutFile, BorderLayout.CENTER);
        
    }
    
    /**
     * Divides by 1024 with integer truncation until the value drops below 1024; for example 1536
     * gives "1 KiB" and 5,000,000 gives 4882 and then 4, so "4 MiB".
     */
    private String humanReadableFilesize(long bytes) {
        String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};
        int unit = 0;
        
        while (bytes >= 1024 && unit < UNITS.length) {
            bytes /= 1024;
            unit++;
        }
        
        return bytes + " " + UNITS[unit];
        
    }
        
    @Override
    public Insets getInsets() {
       return new Insets(5, 5, 5, 5);
    }
}
