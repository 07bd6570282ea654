/*
 * Edits an ordered mapping from word-class names to regular expressions in a two-column table,
 * seeded from the map passed to the constructor. The Apply button sends "save-categories" to the
 * caller's listener, which then reads the edited mapping through getCategories. The Default button
 * reloads the seed map. The Other checkbox, through itemStateChanged, keeps a catch-all row named
 * "other" with regex ".*" at the bottom of the table. The + button, Enter, and Delete or Backspace
 * add and remove rows. Several methods detach the item listener around setSelected calls, so that
 * ticking the box in code does not add or remove rows.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class PosCategoriesPopup extends javax.swing.JPanel implements KeyListener, ItemListener {

    private final static int TYPE_COLUMN = 0;
    private final static int REGEX_COLUMN = 1;
    private final static String OTHER_CAT = "other";
    private final static String OTHER_REGEX = ".*";

    /**
     * Holds the caller's map itself, not a copy. The Default button therefore shows whatever that
     * map contains at the moment it is pressed.
     */
    private Map<String, String> defaultValues = null;

    /**
     * Creates new form PosCategoriesPopup
     */
    public PosCategoriesPopup(LinkedHashMap<String, String> existing, ActionListener listener) {
        initComponents();
        this.apply.addActionListener(listener);
        this.defaultValues = existing;
        // Runs before the key and item listeners are attached. Ticking Other here, when the seed
        // has an "other" row, therefore adds no second row.
        this.defaultValues();

        this.categories.addKeyListener(this);

        this.other.addItemListener(this);
    }

    public void defaultValues() {

        DefaultTableModel table = (DefaultTableModel) categories.getModel();
        // Clearing first makes a reset replace the user's rows instead of appending to them.
        table.setRowCount(0);

        // Rows follow the seed map's iteration order, which for the LinkedHashMap the constructor
        // takes is insertion order.
        if (defaultValues != null) {
            for (String type : this.defaultValues.keySet()) {
                String regex = this.defaultValues.get(type);
                table.addRow(new String[]{type, regex});
            }
        } else {
            // The blank row gives the user a cell to start typing in. getCategories later drops it
            // because its type is blank.
            table.addRow(new String[]{"", ""});
        }

        // This can fire itemStateChanged if the box was unticked and the item listener is
        // attached. In that case the seeded "other" row is removed and a fresh "other"/".*" row is
        // appended, so it moves to the bottom with its regex reset. If the box was already ticked,
        // no event fires.
        if (this.posOtherInTable() >= 0) this.other.setSelected(true);
    }

    /**
     * Builds a new map in table row order, or returns null when the table has no rows. Rows with a
     * null cell, or with a type that is blank after trimming, are skipped. The type is stored
     * untrimmed, and an empty regex is kept. For duplicate types the later regex wins while the
     * key keeps its first position, so rows noun/N.* and noun/NN give {noun=NN}.
     */
    public LinkedHashMap<String, String> getCategories() {

        LinkedHashMap<String, String> existing = new LinkedHashMap<String, String>();
        DefaultTableModel table = (DefaultTableModel) categories.getModel();

        if (table.getRowCount() == 0) {

            return null;
        }

        // Detached so that the setSelected call below cannot fire itemStateChanged. That handler
        // would remove and append rows while this loop is indexing them.
        this.other.removeItemListener(this);

        for (int row = 0; row < table.getRowCount(); row++) {

            if (table.getValueAt(row, TYPE_COLUMN) != null &&
                    table.getValueAt(row, REGEX_COLUMN) != null) {
                String type = table.getValueAt(row, TYPE_COLUMN).toString();
                String regex = table.getValueAt(row, REGEX_COLUMN).toString();

                // Ticks Other if any row is named exactly "other", keeping the box in step with
                // rows the user typed by hand.
                if (type.equals(OTHER_CAT)) this.other.setSelected(true);

                if (type.trim().length() > 0) {

                    existing.put(type, regex);
                }
            }
        }

        this.other.addItemListener(this);

        return existing;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        categoriesSP = new javax.swing.JScrollPane();
        categories = new javax.swing.JTable();
        apply = new javax.swing.JButton();
        newline = new javax.swing.JButton();
        other = new javax.swing.JCheckBox();
        defaultButton = new javax.swing.JButton();

        // Both columns hold strings, and with no isCellEditable override every cell is editable.
        categories.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                },
                new String[]{
                        "Word Class", "Regex"
                }
        ) {
            Class[] types = new Class[]{
                    java.lang.String.class, java.lang.String.class
            };


            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }
        });
        categories.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        categoriesSP.setViewportView(categories);

        apply.setText("Apply");
        // The caller's listener tells the Apply click apart by this command.
        apply.setActionCommand("save-categories");


        newline.setText("+");
        newline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newlineActionPerformed(evt);
            }
        });

        other.setText("Other");

        defaultButton.setText("Default");
        defaultButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                defaultButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(categoriesSP, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                                        .addComponent(apply, javax.swing.GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE))
                                                .addGap(1, 1, 1))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(other)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(defaultButton)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(newline, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(categoriesSP, javax.swing.GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE)
                                .addGap(0, 0, 0)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(newline)
                                        .addComponent(other)
                                        .addComponent(defaultButton))
                                .addGap(0, 0, 0)
                                .addComponent(apply)
                                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void newlineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newlineActionPerformed
        this.addNewLine();
    }//GEN-LAST:event_newlineActionPerformed

    private void defaultButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_defaultButtonActionPerformed
        this.defaultValues();
    }//GEN-LAST:event_defaultButtonActionPerformed


    /**
     * With Other ticked, the blank row goes just above the last row so the catch-all stays at the
     * bottom. For example, rows noun, verb, other get the new row at index 2, giving noun, verb,
     * blank, other.
     */
    private void addNewLine() {

        DefaultTableModel table = (DefaultTableModel) categories.getModel();
        String[] newRow = new String[]{"", ""};

        if (other.isSelected()) {

            table.insertRow(table.getRowCount() - 1, newRow);
        } else {

            table.addRow(newRow);
        }
    }


    @Override
    public void keyTyped(KeyEvent e) {

    }


    @Override
    public void keyPressed(KeyEvent e) {
        boolean deleteKey = e.getKeyCode() == KeyEvent.VK_BACK_SPACE ||
                e.getKeyCode() == KeyEvent.VK_DELETE;

        int key = e.getKeyCode();
        if (key == KeyEvent.VK_ENTER) {

            // Enter adds a row only when the selected row is the last one. Through addNewLine,
            // that row lands above the catch-all when Other is ticked.
            if (categories.getSelectedRow() == (categories.getRowCount() - 1)) {
                this.addNewLine();
            }
        } else if (deleteKey && !categories.isEditing()) {
            DefaultTableModel table = (DefaultTableModel) categories.getModel();

            // remove from the bottom up so the remaining indices stay valid
            int[] selectedRows = categories.getSelectedRows();
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                int row = selectedRows[i];
                String selectedValue = table.getValueAt(row, TYPE_COLUMN).toString();
                // Removing the "other" row unticks the box with the item listener detached.
                // Otherwise itemStateChanged would also remove that row, and the removeRow below
                // would then delete a different row.
                if (selectedValue.equals(OTHER_CAT)) {
                    this.other.removeItemListener(this);
                    this.other.setSelected(false);
                    this.other.addItemListener(this);
                }
                table.removeRow(row);
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {

    }

    /**
     * Runs on both ticking and unticking. It removes the first row named "other", then appends
     * "other" with ".*" only when the box is ticked. Ticking therefore moves an existing catch-all
     * to the bottom with its regex reset: noun, other/X, verb becomes noun, verb, other/.*.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        boolean isOther = this.other.isSelected();
        DefaultTableModel table = (DefaultTableModel) categories.getModel();
        int posOtherInTable = this.posOtherInTable();

        if (this.posOtherInTable() >= 0) {

            table.removeRow(posOtherInTable);
        }

        if (isOther) {

            table.addRow(new String[]{OTHER_CAT, OTHER_REGEX});
        }
    }


    /**
     * Returns the index of the first row whose type is exactly "other", case and spaces included,
     * or -1 when none matches. Rows with both cells empty are passed over.
     */
    private int posOtherInTable() {

        DefaultTableModel table = (DefaultTableModel) categories.getModel();

        for (int row = 0; row < table.getRowCount(); row++) {

            String cat = table.getValueAt(row, TYPE_COLUMN).toString();
            String regex = table.getValueAt(row, REGEX_COLUMN).toString();

            if (cat.isEmpty() && regex.isEmpty()) {

                // empty rows are skipped

            } else if (cat.equals(OTHER_CAT)) {

                return row;
            }
        }

        return -1;
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton apply;
    private javax.swing.JTable categories;
    private javax.swing.JScrollPane categoriesSP;
    private javax.swing.JButton defaultButton;
    private javax.swing.JButton newline;
    private javax.swing.JCheckBox other;
    // End of variables declaration//GEN-END:variables
}
