package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.TransferHandler;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;

/**
 * One panel is reused for every row, so each call rebuilds its labels for the file given.
 */
public class CorpusFileListCellRenderer extends JPanel implements ListCellRenderer  {
    
    private static final String ZERO_STRING = "NA";

    /**
     * Creates a new instance of CorpusFileListCellRenderer
     */
    public CorpusFileListCellRenderer() {
        setOpaque(true);
    }
    
    /**
     * Bold and three points larger than the application font, computed once at class load.
     */
    private static final Font LABEL_FONT = ObteroBox.FONT.deriveFont(Font.BOLD, ObteroBox.FONT_SIZE + 3f);

    /**
     * Returns a cell renderer for the list
     * @param list JList to render for
     * @param value Object to display
     * @param index int position of the object in the list
     * @param isSelected boolean whether or not the cell is selected
     * @param cellHasFocus boolean whether or not the cell has focus
     * @return Component to use as the cell renderer
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        CorpusFile file = (CorpusFile) value;
        configureLayout(file);
        // Copying from the list goes through FileCopyHandler.
        list.setTransferHandler(new FileCopyHandler());
        
        // Selected rows get light grey; null lets unselected rows take the background of the
        // component the renderer sits in.
        if (isSelected)
            setBackground(Color.LIGHT_GRAY);
        else
            setBackground(null);
        
        return this;
    }
    
    /**
     * Sets up the layout of the renderer
     * @param file CorpusFile to render
     */
    private void configureLayout(CorpusFile file) {
        // Labels from the previous row are removed first; a null file, which appears once the file
        // is removed, leaves the panel empty.
        removeAll();
        //checks if file was removed (invalid)
        if (file==null) {
        	return;
        }
        JLabel fileName = new JLabel(file.getName());
        fileName.setFont(LABEL_FONT);
        
        String format = file.isXml() ? "XML" : "Text";
        // Lemma counts are shown only for tree-tagged files; others show "NA".
        int lemmas = file.getFrequencyList(Corpus.FL.LEMMA).types();
        String lemString = file.isTreeTagged() ? "" + lemmas : ZERO_STRING;
        // Example text: "Format: Text, 1200 tokens, 350 types, NA lemmas".
        JLabel aboutFile = new JLabel("Format: " + format + ", " + 
                file.getFrequencyList(Corpus.FL.TOKEN).n() + " tokens, " + 
                file.getFrequencyList(Corpus.FL.TOKEN).types() + " types, " +
                lemString + " lemmas");
               
        setLayout(new BorderLayout());
        add(fileName, BorderLayout.PAGE_START);
        add(aboutFile, BorderLayout.CENTER);
        
        revalidate();
        repaint();
    }
    
    /**
     * Adds some padding to the panels
     * @return Insets to add padding around the panel
     */
    @Override
    public Insets getInsets() {
        return new Insets(5, 5, 5, 5);
    }
    
    /**
     * Replaces the list's copy action so the clipboard receives a text summary of the selected
     * files.
     */
    private class FileCopyHandler extends TransferHandler {

        private static final String DELIMITER = "\t";

        /**
         * Creates a new instance of FileCopyHandler
         */
        public FileCopyHandler() {
            // A null property name means no bean property is transferred by default.
            super(null);
        }

        /**
         * Handles listing files on the clipboard
         * @param comp JComponent source
         * @param clip Clipboard
         * @param action int action
         * @throws IllegalStateException on exception
         */
        @Override
        public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
            // Each selected file becomes one line of fields, each followed by a tab, then the
            // newline. An empty selection puts an empty string on the clipboard.
            if (action == COPY) {
                JList list = (JList) comp;
                String fileSynopsis = "";
                for (final Object each : list.getSelectedValuesList()  ) {
                    CorpusFile selected = (CorpusFile) each;
                    int lemmas = selected.getFrequencyList(Corpus.FL.LEMMA).types();
                    String lemString = selected.isTreeTagged() ? "" + lemmas : ZERO_STRING;
                    fileSynopsis += "File: " + selected.getName() + DELIMITER +
                                "Format: " + (selected.isXml() ? "XML" : "Text") + DELIMITER +
                                "Tokens: " + selected.getFrequencyList(Corpus.FL.TOKEN).n() + DELIMITER + 
                                "Types: " + selected.getFrequencyList(Corpus.FL.TOKEN).types() +DELIMITER + 
                                "Lemmas: " + lemString + DELIMITER;
                    fileSynopsis += ObteroBox.NEWLINE;
                }
                // Always the system clipboard, whatever clip was passed in.
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                cb.setContents(new StringSelection(fileSynopsis), null);
            } else {
                // Other actions, such as move, fall back to the default handling.
                super.exportToClipboard(comp, clip, action);
            }
        }
    }
    
}
