package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JDialog;

import uk.ac.obtero.cass.lancsbox.gui.CorpusListCellRenderer;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ModelUpdateListener;
import uk.ac.obtero.cass.lancsbox.model.WordList;

/** 
 * Popup for selecting a corpus for analysis.
 * 
 * Displays a combo box of all the loaded corpora to choose from.
 * 
 * 
 */
public class CorpusSelectPopup extends javax.swing.JPanel implements ActionListener, ModelUpdateListener {

    /**
     * Read by refreshCorpora, so it must be set before the first refresh.
     */
    protected boolean includeWordlists = false;

    /**
     * Builds a corpus popup panel with a null listener
     */
    public CorpusSelectPopup() {
        this(null);
    }

    /**
     * Builds a corpus popup panel
     * @param listener the action listener for the corpus selector
     */
    public CorpusSelectPopup(ActionListener listener) {
        this(listener, false);
    }

    /**
     * Builds a corpus popup panel with specified parameters
     * @param listener the action listener for the corpus selector
     * @param includeWordlists whether to show loaded wordlists in the combo box
     */
    public CorpusSelectPopup(ActionListener listener, boolean includeWordlists) {
        // Must be assigned before refreshCorpora below, since it decides whether wordlists are
        // listed.
        this.includeWordlists = includeWordlists;
        initComponents();
        corpora.setRenderer(new CorpusListCellRenderer());
        // Registering with the shared model keeps the combo box in step with loaded corpora
        // through modelUpdated.
        GUISettingsManager.model.addUpdateListener(this);
        refreshCorpora();
        if (listener != null)
            select.addActionListener(listener);
        else
            select.addActionListener(this);
    }

    /**
     * Updates the list of loaded corpora. Ordering is alphabetical by name
     */
    private void refreshCorpora() {
        // A new Vector copies the model's list, so sorting below leaves the model's own order
        // untouched.
        Vector<BagOfWords> items = new Vector<BagOfWords>(GUISettingsManager.model.getCorpora());
        if (includeWordlists)
            items.addAll(GUISettingsManager.model.getWordLists());

        // Sorting is case-sensitive because it uses String.compareTo. For example, "Zeta" sorts
        // before "alpha".
        items.sort(new CorpusComparator());
        // A fresh DefaultComboBoxModel selects its first item. Every model update therefore resets
        // the user's choice.
        corpora.setModel(new DefaultComboBoxModel<BagOfWords>(items));
    }

    /**
     * Returns the selected corpus from the combo box
     * 
     * @return the corpus represented by the object currently selected in the corpus selector
     */
    public Corpus getCorpus() {
        // Returns null both when nothing is selected and when a wordlist is selected.
        BagOfWords selected = (BagOfWords) corpora.getSelectedItem();
        if(selected instanceof Corpus)
            return (Corpus) selected;
        return null;
    }

    /**
     * Returns the selected wordlist from the combo box
     * 
     * @return the wordlist represented by the object currently selected in the corpus selector
     */
    public WordList getWordList() {
        BagOfWords selected = (BagOfWords) corpora.getSelectedItem();
        if(selected instanceof WordList)
            return (WordList) selected;
        return null;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        corpora = new javax.swing.JComboBox<>();
        select = new javax.swing.JButton();

        corpora.setModel(new javax.swing.DefaultComboBoxModel<>());
        corpora.setRenderer(new CorpusListCellRenderer());

        select.setText(GUISettingsManager.getString("buttons.popup.close"));
        // This command must match the case in actionPerformed.
        select.setActionCommand("change-corpus");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(select, javax.swing.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
            .addComponent(corpora, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(corpora, javax.swing.GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(select)
            )
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Makes the selected corpus active and closes the dialog
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        switch(e.getActionCommand()){
            case "change-corpus":
            // A selected wordlist is passed as null, as is an empty selection.
            GUISettingsManager.model.setActiveCorpus(getCorpus());
            // Four levels up assumes the panel sits directly in the dialog's content pane. The
            // chain is content pane, layered pane, root pane, then dialog.
            JDialog parent = (JDialog)this.getParent().getParent().getParent().getParent();
            parent.setVisible(false);
            parent.dispose();
        }
    }

    /**
     * Updates the corpus list in response to a change in the model's corpora lists
     */
    public void modelUpdated() {
        refreshCorpora();
    }

    /**
     * No action is needed here, because the listed items do not depend on which corpus is active.
     */
    public void activeCorpusChanged(Corpus selected) {

    }

    /**
     * Comparator used to sort the loaded corpora and wordlists internally by name
     */
    public static class CorpusComparator implements Comparator<BagOfWords> {
        @Override
        public int compare(BagOfWords o1, BagOfWords o2) {
            // An item whose name is null makes this comparison throw.
            return o1.getName().compareTo(o2.getName());
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<BagOfWords> corpora;
    private javax.swing.JButton select;
    // End of variables declaration//GEN-END:variables
}
