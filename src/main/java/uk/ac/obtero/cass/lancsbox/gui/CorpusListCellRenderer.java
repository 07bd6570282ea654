/*
 * Renders each corpus or word-list entry of a JList as a panel and handles double-clicks and
 * copying for that list. For each cell, the renderer looks up the entry's name in the shared
 * GUISettingsManager model and rebuilds one reused panel. That panel holds a bold name label and,
 * unless compact, a statistics line plus access and default-corpus markers. Registered as the
 * list's mouse listener, it turns a left double-click into a "corpus-load" ActionEvent for the
 * listener given to setCorpusActionListener. Each render also installs CorpusCopyHandler, which
 * copies tab-separated summaries of the selected entries to the system clipboard.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.WordList;

public class CorpusListCellRenderer extends JPanel implements ListCellRenderer, MouseListener {
    
    /**
     * Placeholder shown in place of the lemma count when a corpus is not TreeTagger-tagged, both
     * in the cell and in copied text.
     */
    private static final String ZERO_STRING = "NA";
    /**
     * Read once at class load from "colours.bar", falling back to orange if the key is missing or
     * unparseable; it paints the marker of the model's current corpus.
     */
    private static final Color DEFAULT_CORPUS_COLOUR = GUISettingsManager.getColor("colours.bar", Color.orange);
    private boolean compact = false;
    /**
     * Name-label font sizes derived from the application font size; for a base size of 12 they
     * give 16 in compact mode and 20 otherwise.
     */
    private static final int COMPACT_SIZE_PX = (int)ObteroBox.FONT_SIZE + 4;
    private static final int NORMAL_SIZE_PX = (int)ObteroBox.FONT_SIZE + 8;
    
    /**
     * The panel is opaque so that the selection background set in getListCellRendererComponent is
     * actually painted.
     */
    public CorpusListCellRenderer(boolean compact) {
        
        this.setOpaque(true);
        
        this.compact = compact;
        
    }
    
    public CorpusListCellRenderer() {
       this(false);
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        
        // Entries are identified by name only: BagOfWords values use getName, anything else uses
        // toString, and configureLayout resolves that name against the model.
        if (value instanceof BagOfWords) {
            BagOfWords corpus = (BagOfWords) value;
            configureLayout(corpus.getName());
        } else {
            configureLayout(value.toString());
        }
        
        // Replaces the list's transfer handler on every render, so the list's copy action goes
        // through CorpusCopyHandler rather than the default list export.
        list.setTransferHandler(new CorpusCopyHandler());
        
        if (isSelected) {
            this.setBackground(Color.LIGHT_GRAY);
        } else {
            // A null background makes the panel inherit its parent's background for unselected
            // cells.
            this.setBackground(null);
        }

        // The same panel instance serves every cell, which is why configureLayout clears and
        // rebuilds its children on each call.
        return this;
        
    }
    
    private void configureLayout(String name) {
        
        // Clears the previous cell's labels, since this one panel is reused for every row.
        removeAll();
        
        Corpus corpus = GUISettingsManager.model.getCorpus(name);
        WordList wordlist = GUISettingsManager.model.getWordList(name); 
        // A name is treated as a word list only when no corpus has that name, so a corpus always
        // wins a name clash.
        boolean isWordList = corpus == null && wordlist != null; 
        
        Icon image = null;
        if (corpus != null) {
            image = GUISettingsManager.getIcon("icons.load.corpus");
        } else if (isWordList){
            image = GUISettingsManager.getIcon("icons.load.wordlist");
        }
        
        JLabel corpusName = new JLabel(name);
        corpusName.setIcon(image);
        
        int fontSize = compact ? COMPACT_SIZE_PX : NORMAL_SIZE_PX;
        corpusName.setFont(ObteroBox.FONT.deriveFont(Font.BOLD, fontSize));
        
        JLabel aboutCorpus = null;
        if (corpus != null) {
            String lang = corpus.getLanguageString();
            int lemmas = corpus.getFrequencyList(Corpus.FL.LEMMA).types();
            // The lemma type count is computed either way but shown only for tagged corpora;
            // untagged ones display "NA".
            String lemString = corpus.isTreeTagged() ? lemmas + "" : ZERO_STRING;
            aboutCorpus = new JLabel(
                "Language: " + lang + ", " + corpus.getFiles().length + " files, "
                        + corpus.getFrequencyList(Corpus.FL.TOKEN).n() + " tokens, "
                        + corpus.getFrequencyList(Corpus.FL.TOKEN).types() + " types, " + lemString +
                        " lemmas");
        } else if (isWordList) {
            aboutCorpus = new JLabel(wordlist.getFrequencyList(Corpus.FL.TOKEN).types() + " units, "
                        + wordlist.getFrequencyList(Corpus.FL.TOKEN).n() + " tokens.");
        }

        this.setLayout(new BorderLayout());
        
        this.add(corpusName, BorderLayout.PAGE_START);
        
        // Only showing extra tags in normal view not compact
        if (!compact) {
            if (aboutCorpus != null) {
                this.add(aboutCorpus, BorderLayout.CENTER);
            } else {
                // Names the model cannot resolve to a corpus or word list show this text instead
                // of statistics.
                this.add(new JLabel("--unloaded--"), BorderLayout.CENTER);
            }

            JPanel markers = new JPanel();
            markers.setOpaque(false);
            markers.setLayout(new BoxLayout(markers, BoxLayout.X_AXIS));
            
            JLabel access = new JLabel(" ");
            access.setOpaque(false);
            if (corpus != null) {
                if (corpus.isRestrictedAccess()) {
                    access.setIcon(GUISettingsManager.getIcon("icons.access.restricted"));
                } else {
                    access.setIcon(GUISettingsManager.getIcon("icons.access.open"));
                }
            }
            markers.add(access);

            JPanel def = new JPanel();
            if (corpus != null) {
                // Compares by identity with the model's current corpus, so only that exact
                // instance gets the coloured marker; other cells leave the marker panel at its
                // default background.
                if (corpus == GUISettingsManager.model.getCorpus()) {
                    def.setBackground(DEFAULT_CORPUS_COLOUR);
                }
            }
            markers.add(def);

            this.add(markers, BorderLayout.EAST);
        }
    }
        
    private ActionListener listener;
    /**
     * The listener receives the corpus-load events fired by mouseClicked; while it is null,
     * double-clicks do nothing.
     */
    public void setCorpusActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Insets getInsets() {
       // Fixed 5-pixel padding on every side of the cell.
       return new Insets(5, 5, 5, 5);
    }
    
    // Mouse Listener
    @Override
    public void mouseClicked(MouseEvent e) {
        // The cast assumes this renderer was added as a mouse listener to a JList.
        JList list = (JList) e.getSource();
        if (list.getModel().getSize() <= 0) return;
        
        Object selectedValue = list.getSelectedValue();
        String corpusName = selectedValue == null ? null : selectedValue.toString();
        
        // Only a left-button click with a count above one loads anything, and it acts on the
        // current selection rather than on the row under the pointer.
        if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e)) {
            if (listener != null && corpusName != null && !corpusName.isEmpty()) {
                // The event's source is the entry's name string, with id 11 and command
                // "corpus-load", which the listener must use to identify the request.
                ActionEvent evt = new ActionEvent(corpusName, 11, "corpus-load");
                listener.actionPerformed(evt);
            }
        }
    }
    @Override
    public void mousePressed(MouseEvent e) {}
    @Override
    public void mouseReleased(MouseEvent e) {}
    @Override
    public void mouseEntered(MouseEvent e) {}
    @Override
    public void mouseExited(MouseEvent e) {}

    /**
     * Clipboard-only transfer handler that turns the list selection into one summary line per
     * selected entry.
     */
    private class CorpusCopyHandler extends TransferHandler {

        private static final String DELIMITER = "\t";
        
        public CorpusCopyHandler() {
            // Passing no property name means the handler exports nothing by drag, so only copying
            // works.
            super(null); //null => can't drag and drop
        }
        
        @Override
        public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
            
            // Only COPY builds a summary; other actions fall through to the default
            // TransferHandler behaviour.
            if (action == COPY) {
                String fileSynopsis = "";
                JList list = (JList) comp;
                for (Object each : list.getSelectedValuesList()) {
                    String corpusName = each.toString();
                    Corpus selected = GUISettingsManager.model.getCorpus(corpusName);
                    WordList selectedWordlist = GUISettingsManager.model.getWordList(corpusName);
                    if (selected != null) {
                        int lemmas = selected.getFrequencyList(Corpus.FL.LEMMA).types();
                        String lemString = selected.isTreeTagged() ? lemmas + "" : ZERO_STRING;
                        // A corpus yields a line such as "Name: A\tLanguage: English\tPOS:
                        // None\t…\tLemmas: NA", with fields separated by tabs.
                        fileSynopsis += "Name: " + selected.getName() + DELIMITER
                                + "Language: " + selected.getLanguageString() + DELIMITER
                                + "POS: " + (selected.isTreeTagged() ? "TreeTagger" : "None") + DELIMITER
                                + "Format: " + selected.getFormat() + DELIMITER
                                + "Files: " + selected.getFiles().length + DELIMITER
                                + "Tokens: " + selected.getFrequencyList(Corpus.FL.TOKEN).n() + DELIMITER
                                + "Types: " + selected.getFrequencyList(Corpus.FL.TOKEN).types() + DELIMITER
                                + "Lemmas: " + lemString;
                    } else if (selectedWordlist != null) {
                        fileSynopsis += "Name: " + selectedWordlist.getName() + DELIMITER
                                + "Units: " + selectedWordlist.getFrequencyList(Corpus.FL.TOKEN).types() + DELIMITER
                                + "Tokens: " + selectedWordlist.getFrequencyList(Corpus.FL.TOKEN).n();
                    } else {
                        // Names with neither a corpus nor a word list give a line such as "X:
                        // Unloaded".
                        fileSynopsis += corpusName + ": Unloaded";
                    }
                    fileSynopsis += ObteroBox.NEWLINE;
                }
                // Writes to the system clipboard regardless of the clip argument, and passes no
                // clipboard owner.
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection strsel = new StringSelection(fileSynopsis);
                cb.setContents(strsel, null);
            } else {
                super.exportToClipboard(comp, clip, action);
            }
        }
    }
    
}
