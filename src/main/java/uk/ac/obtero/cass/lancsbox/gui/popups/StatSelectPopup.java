/*
 * Lets the user pick a statistic from those GUISettingsManager.model holds for one directory,
 * shown in a combo box sorted by name. The panel registers for model updates, so the list is
 * rebuilt whenever the model changes. Its button goes to the caller's listener, or, when none is
 * given, closes the enclosing dialog through actionPerformed. Both routes carry
 * "change-selected-stat", and the chosen item is read with getSelectedStat.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ModelUpdateListener;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class StatSelectPopup extends JPanel implements ActionListener,ModelUpdateListener{

    String statDir = "";

    public StatSelectPopup(String statDir) {
        this(statDir,null);
    }

    public StatSelectPopup(String statDir, ActionListener listener) {
        this.initComponents();

        GUISettingsManager.model.addUpdateListener(this);

        if (listener == null)
           this.save.addActionListener(this);
        else this.save.addActionListener(listener);

        this.statDir = statDir;

        // Must follow the statDir assignment because the list is fetched for that directory.
        this.updateList();
    }

    private void updateList(){
        // Copied into a Vector so that sorting leaves the model's own collection in its order.
        Vector<GroovyComparisonShim> statsVector = new Vector<>(GUISettingsManager.model.getStats(this.statDir));
        statsVector.sort(new StatComparator());
        // A DefaultComboBoxModel built from a non-empty Vector selects its first element. Each
        // rebuild, including one triggered by modelUpdated, therefore resets the choice to the
        // first statistic by name. An empty list leaves nothing selected, and getSelectedStat then
        // returns null.
        DefaultComboBoxModel<GroovyComparisonShim> statsList = new DefaultComboBoxModel<GroovyComparisonShim>(statsVector);
        stats.setModel(statsList);
    }

    public GroovyComparisonShim getSelectedStat(){
        return (GroovyComparisonShim) stats.getSelectedItem();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        stats = new JComboBox<GroovyComparisonShim>();
        save = new JButton();

        // The combo box shares the button's command, but no listener is added to it here, so
        // changing the selection closes nothing.
        stats.setActionCommand("change-selected-stat");

        save.setText(GUISettingsManager.getString("buttons.popup.close"));
        save.setActionCommand("change-selected-stat");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(save, javax.swing.GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
            .addComponent(stats, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addComponent(stats, javax.swing.GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
                    .addGap(0, 0, 0)
            .addComponent(save)
            )
        );
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void actionPerformed(ActionEvent e) {
        switch(e.getActionCommand()){
            case "change-selected-stat":{
                // Four hops reach the dialog when this panel sits directly in a JDialog's content
                // pane: content pane, layered pane, root pane, then dialog. Any other nesting
                // makes the cast fail.
                JDialog parent = (JDialog) this.getParent().getParent().getParent().getParent();
                parent.setVisible(false);
                parent.dispose();
                break;
            }
        }

    }


    @Override
    public void modelUpdated() {
        //update stat list
        this.updateList();
    }

    /**
     * Nothing to do here, because the list depends only on the statistic directory and the model,
     * not on the selected corpus.
     */
    @Override
    public void activeCorpusChanged(Corpus selected) {

    }

    public static class StatComparator implements Comparator<GroovyComparisonShim> {

        @Override
        public int compare(GroovyComparisonShim o1, GroovyComparisonShim o2) {
            // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones:
            // "Zeta" comes before "alpha".
            return o1.getName().compareTo(o2.getName());
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton save;
    private JComboBox<GroovyComparisonShim> stats;
    // End of variables declaration//GEN-END:variables
}
