/*
 * Shows a small form for choosing how a corpus is saved: a horizontal or vertical layout and
 * whether POS, headword and other annotation are written out. The constructor builds the widgets
 * and then connects the Save button either to the caller's listener or to this panel. When the
 * panel handles the click itself, it closes the enclosing dialog. The caller then reads the
 * choices through getSaveConfig and the corpus through getCorpus. Those calls only reflect the
 * widgets once the constructor has run.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.load.SaveConfig;

/**
 * GUI component for saving corpus to file
 * 
 */
public class CorpusSavePopup extends javax.swing.JPanel implements ActionListener {

    /**
     * Corpus to be saved
     */
    protected Corpus corpus = null;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel annotationLabel;
    /**
     * Groups the two format radio buttons so that selecting one clears the other.
     */
    private javax.swing.ButtonGroup formatButtonGroup;
    private javax.swing.JLabel formatLabel;
    private javax.swing.JRadioButton horizontalFormat;
    private javax.swing.JCheckBox includeHeadword;
    private javax.swing.JCheckBox includeOther;
    private javax.swing.JCheckBox includePOS;
    private javax.swing.JButton saveButton;
    private javax.swing.JRadioButton verticalFormat;
    // End of variables declaration//GEN-END:variables

    /**
     * Creates new form CorpusSavePopup
     *
     * @param corpus the corpus to be saved
     * @param listener action listener for saving the corpus
     */
    public CorpusSavePopup(Corpus corpus, ActionListener listener) {
        // Stored without any check, so it may be null. The panel never reads it; getCorpus just
        // hands it back.
        this.corpus = corpus;
        // Must run before the listener is attached, because saveButton is only created inside
        // initComponents.
        initComponents();
        // Only one listener is attached. A caller-supplied listener replaces the built-in close
        // behaviour, so that listener gets the "save-corpus" event and must close the dialog
        // itself, for example by calling close().
        if (listener == null)
            saveButton.addActionListener(this);
        else
            saveButton.addActionListener(listener);
    }

    /**
     * Returns the saved corpus
     * 
     * @return saved corpus
     */
    public Corpus getCorpus() {
        // Returns the same reference passed to the constructor, including null.
        return corpus;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    //GEN-BEGIN:initComponents
    private void initComponents() {
        formatButtonGroup = new javax.swing.ButtonGroup();
        formatLabel = new javax.swing.JLabel();
        annotationLabel = new javax.swing.JLabel();
        horizontalFormat = new javax.swing.JRadioButton();
        verticalFormat = new javax.swing.JRadioButton();
        includePOS = new javax.swing.JCheckBox();
        includeHeadword = new javax.swing.JCheckBox();
        includeOther = new javax.swing.JCheckBox();
        saveButton = new javax.swing.JButton();

        formatLabel.setText("Format:");

        annotationLabel.setText("Annotation:");

        formatButtonGroup.add(horizontalFormat);
        // Horizontal starts selected and the group keeps one button chosen, so getSaveConfig
        // returns HORIZONTAL unless the user picks Vertical.
        horizontalFormat.setSelected(true);
        horizontalFormat.setText("Horizontal");

        formatButtonGroup.add(verticalFormat);
        verticalFormat.setText("Vertical");

        // The three annotation boxes start unchecked, so by default the config includes no
        // annotation.
        includePOS.setText("POS");

        includeHeadword.setText("Headword");

        includeOther.setText("Other");

        saveButton.setText("Save");
        // This command string is what actionPerformed tests for, and an external listener can use
        // it to tell this button's events apart.
        saveButton.setActionCommand("save-corpus");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally, the labels form one column and the options a second column 48 pixels to
        // the right. The Save button spans the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(annotationLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(formatLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(48, 48, 48)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(horizontalFormat, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(verticalFormat, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(includePOS, javax.swing.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(includeHeadword, javax.swing.GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(includeOther, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
            .addComponent(saveButton, GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertically, the format row sits above the annotation row, and the Save button is pinned
        // to the bottom edge with no gap under it.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(formatLabel)
                    .addComponent(horizontalFormat)
                    .addComponent(verticalFormat))
                .addGap(18, 18, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(annotationLabel)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(includePOS)
                        .addComponent(includeHeadword)
                        .addComponent(includeOther)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(saveButton)
                .addGap(0, 0, 0))
        );
    }//GEN-END:initComponents

    /**
     * Closes the popup in response to the save button
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any other action command is ignored, so the dialog stays open.
        if (e.getActionCommand().equals("save-corpus")) {
            close();
        }
    }

    /**
     * Close the popup window
     */
    public void close() {
        // Walks up the parent chain to the nearest JDialog. This returns null when the panel is
        // not inside a dialog, and in that case close does nothing.
        JDialog window = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (window != null)
            window.dispose();
    }

    /**
     * Gets the save config object from the options specified in the panel
     * 
     * @return the appropriately formatted save config
     */
    public SaveConfig getSaveConfig() {
        SaveConfig.DIRECTION dir;
        // The button group keeps exactly one format selected, so anything other than Horizontal
        // means Vertical.
        if (horizontalFormat.isSelected())
            dir = SaveConfig.DIRECTION.HORIZONTAL;
        else
            dir = SaveConfig.DIRECTION.VERTICAL;
        // Arguments are, in order, direction, POS, headword and other. For example, with Vertical
        // selected and only POS and Other checked, this builds SaveConfig(VERTICAL, true, false,
        // true).
        return new SaveConfig(dir, includePOS.isSelected(), includeHeadword.isSelected(), includeOther.isSelected());
    }

}
