/*
 * A Swing panel for building and removing KWIC table filters: a column list, a value field, an
 * and/or choice with a "not" box, and a list of current filters. It does not apply filters itself.
 * The Apply, Add, Delete and Cancel buttons pass their action commands ("hide-filter",
 * "add-filter", "remove-filter", "cancel-filter") to the listener given to the constructor. That
 * listener reads getNewFilterValues or getRemoveFilterValues and can push the updated filter list
 * back through refreshFilterList. The column list is built from the table model's column names.
 * Separator rows divide it into groups, and the renderer keeps those rows out of the selection.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class FilterPanel extends javax.swing.JPanel implements ActionListener {

	KwicTable table = null;
	
    /**
     * The components must exist before listeners are attached and the lists are filled, so
     * initComponents runs first.
     */
    public FilterPanel(KwicTable table, ArrayList<FilterType> filters, ActionListener listener) {
    	this.table = table;
    	
        initComponents();
        
        // The panel also listens to Add itself, which sends "add-filter" to its own
        // actionPerformed as well as to the outside listener.
        this.addFilterButton.addActionListener(this);
        
        this.backButton.addActionListener(listener);
        this.addFilterButton.addActionListener(listener);
        this.deleteButton.addActionListener(listener);
        this.Cancel.addActionListener(listener);
        
        refreshColumnList(table.getTableModel());
        refreshFilterList(filters);
        
    }
	
    /**
     * Creates every component before any layout refers to it. The action commands set here are the
     * strings the outside listener switches on.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        filterTypeGroup = new javax.swing.ButtonGroup();
        buttonGroup1 = new javax.swing.ButtonGroup();
        backButton = new javax.swing.JButton();
        columnSelectPanel = new javax.swing.JPanel();
        columnSelectSP = new javax.swing.JScrollPane();
        columnSelect = new javax.swing.JList<Object>();
        columnLabel = new javax.swing.JLabel();
        newFilterPanel = new javax.swing.JPanel();
        addFilterButton = new javax.swing.JButton();
        valueField = new javax.swing.JTextField();
        valueLabel = new javax.swing.JLabel();
        newFilterLabel = new javax.swing.JLabel();
        andType = new javax.swing.JRadioButton();
        orType = new javax.swing.JRadioButton();
        notType = new javax.swing.JCheckBox();
        currentFiltersPanel = new javax.swing.JPanel();
        deleteButton = new javax.swing.JButton();
        filterListSP = new javax.swing.JScrollPane();
        filterList = new javax.swing.JList<FilterType>();
        currentFiltersLabel = new javax.swing.JLabel();
        Cancel = new javax.swing.JButton();

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        backButton.setText("Apply");
        // The button labelled "Apply" sends "hide-filter".
        backButton.setActionCommand("hide-filter");

        {
            columnSelectPanel.setPreferredSize(new java.awt.Dimension(240, 159));
        }
        {
            columnSelectSP.setViewportView(columnSelect);
            
            // The custom renderer draws separator rows and removes them from the selection.
            columnSelect.setCellRenderer(new ColumnSelectRenderer());
            columnSelect.addListSelectionListener(new ColumnSelectListener());
        }
        {
            columnLabel.setHorizontalAlignment(SwingConstants.CENTER);
            columnLabel.setText("Column");
        }
        javax.swing.GroupLayout columnSelectPanelLayout = new javax.swing.GroupLayout(columnSelectPanel);
        columnSelectPanel.setLayout(columnSelectPanelLayout);
        columnSelectPanelLayout.setHorizontalGroup(columnSelectPanelLayout.createParallelGroup()
            .addComponent(columnSelectSP, javax.swing.GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .addComponent(columnLabel, javax.swing.GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
        );
        columnSelectPanelLayout.setVerticalGroup(columnSelectPanelLayout.createParallelGroup()
            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, columnSelectPanelLayout.createSequentialGroup()
                .addComponent(columnLabel, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(columnSelectSP))
        );

        addFilterButton.setText("Add");
        addFilterButton.setActionCommand("add-filter");

        {
            valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
            valueLabel.setText("Value");
        }
        {
            newFilterLabel.setHorizontalAlignment(SwingConstants.CENTER);
            newFilterLabel.setText("Add New Filter");
        }
        // And and or share one button group, so exactly one of them is selected. "Or" starts
        // selected, so new filters default to or. The "not" box sits outside the group and is
        // independent of them.
        filterTypeGroup.add(andType);
        andType.setText("and");
        filterTypeGroup.add(orType);
        orType.setSelected(true);
        orType.setText("or");
        notType.setText("not");
        javax.swing.GroupLayout newFilterPanelLayout = new javax.swing.GroupLayout(newFilterPanel);
        newFilterPanel.setLayout(newFilterPanelLayout);
        newFilterPanelLayout.setHorizontalGroup(newFilterPanelLayout.createParallelGroup()
            .addComponent(newFilterLabel, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
            .addGroup(newFilterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(newFilterPanelLayout.createParallelGroup()
                    .addComponent(valueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(addFilterButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(valueField, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(andType)
                    .addGroup(newFilterPanelLayout.createSequentialGroup()
                        .addComponent(orType)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(notType, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        newFilterPanelLayout.setVerticalGroup(newFilterPanelLayout.createParallelGroup()
            .addGroup(newFilterPanelLayout.createSequentialGroup()
                .addComponent(newFilterLabel, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(andType)
                .addGroup(newFilterPanelLayout.createParallelGroup()
                    .addComponent(notType)
                    .addGroup(newFilterPanelLayout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(orType)))
                .addGap(24)
                .addComponent(valueLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(valueField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(addFilterButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        deleteButton.setText("Delete");
        deleteButton.setActionCommand("remove-filter");

        {
            filterListSP.setViewportView(filterList);
            
            // Delete and Backspace in the filter list act like the Delete button.
            filterList.addKeyListener(
            		new KeyAdapter() {
            			public void keyPressed(KeyEvent evt) {
            				filterListKeyPressed(evt);
            			}
            		});
        }
        {
            currentFiltersLabel.setHorizontalAlignment(SwingConstants.CENTER);
            currentFiltersLabel.setText("Current Filters");
        }
        javax.swing.GroupLayout currentFiltersPanelLayout = new javax.swing.GroupLayout(currentFiltersPanel);
        currentFiltersPanel.setLayout(currentFiltersPanelLayout);
        currentFiltersPanelLayout.setHorizontalGroup(currentFiltersPanelLayout.createParallelGroup()
            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, currentFiltersPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(currentFiltersPanelLayout.createParallelGroup()
                    .addGroup(currentFiltersPanelLayout.createSequentialGroup()
                        .addComponent(currentFiltersLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(1))
                    .addComponent(deleteButton, GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
                    .addComponent(filterListSP, GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        currentFiltersPanelLayout.setVerticalGroup(currentFiltersPanelLayout.createParallelGroup()
            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, currentFiltersPanelLayout.createSequentialGroup()
                .addComponent(currentFiltersLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(filterListSP, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        Cancel.setText("Cancel");
        Cancel.setActionCommand("cancel-filter");

        // The top row places the three sub-panels side by side, with the new-filter panel held at
        // its preferred width. The bottom row splits the width between Cancel and Apply.
        javax.swing.GroupLayout thisLayout = new javax.swing.GroupLayout(this);
        this.setLayout(thisLayout);
        thisLayout.setHorizontalGroup(thisLayout.createParallelGroup()
            .addGroup(thisLayout.createSequentialGroup()
                .addComponent(columnSelectPanel, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
                .addGap(0)
                .addComponent(newFilterPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0)
                .addComponent(currentFiltersPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(thisLayout.createSequentialGroup()
                .addComponent(Cancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(backButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        thisLayout.setVerticalGroup(thisLayout.createParallelGroup()
            .addGroup(thisLayout.createSequentialGroup()
                .addGroup(thisLayout.createParallelGroup()
                    .addComponent(columnSelectPanel, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                    .addComponent(currentFiltersPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(newFilterPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(thisLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                    .addComponent(Cancel, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)))
        );
    }

    /**
     * Builds an event that comes from deleteButton and carries its "remove-filter" command, then
     * hands it to each of the button's listeners. Any other key does nothing.
     */
    private void filterListKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_DELETE || evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)
			for(ActionListener listener : deleteButton.getActionListeners()) {
				listener.actionPerformed(new ActionEvent(deleteButton, 1, deleteButton.getActionCommand()));
			}
	}
    
	/**
	 * Sorts the caller's list in place by its display text, then shows it through a new list
	 * model. For example, "File: x (or)" sorts before "Node: y (and)". Replacing the model clears
	 * the current selection.
	 */
	public void refreshFilterList(ArrayList<FilterType> filters){
		DefaultListModel newListModel = new DefaultListModel();
		
		filters.sort(new Comparator<FilterType>(){
			@Override
			public int compare(FilterType o1, FilterType o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
		
		for(FilterType filter : filters){
			newListModel.addElement(filter);
		}
		
		this.filterList.setModel(newListModel);
	}
	
	/**
	 * Names that are "L" followed by digits go to the left group, "R" followed by digits to the
	 * right group, and all others to the general group, which also gets the "Left" and "Right"
	 * entries. For model columns Index, File, L1, L2, Node, R1, R2, the list becomes Index, File,
	 * Node, Left, Right, ---, L2, L1, ---, R1, R2, which is 11 entries.
	 */
	public void refreshColumnList(DefaultTableModel model){
		ArrayList<String> other = new ArrayList<String>();
		ArrayList<String> left = new ArrayList<String>();
		ArrayList<String> right = new ArrayList<String>();
		for(int i = 0; i < model.getColumnCount(); i++){
			String col = model.getColumnName(i);
			if (col.matches("L[0-9]*"))
				left.add(col);
			else if (col.matches("R[0-9]*"))
				right.add(col);
			else
				other.add(col);
		}
		
		other.add("Left");
		other.add("Right");
		
		// The extra 2 leaves room for the two separator rows.
		int size = left.size() + right.size() + other.size() + 2;
		String[] listData = new String[size];
		int count = 0;
		for(String each: other){
			listData[count] = each;
			count++;
		}
		
		listData[count] = ColumnSelectRenderer.SEPERATOR;
		count++;

		// Left columns appear in reverse of their model order.
		for(int i = left.size()-1; i >= 0; i--){
			String each = left.get(i);
			listData[count] = each;
			count++;
		}
		
		listData[count] = ColumnSelectRenderer.SEPERATOR;
		count++;
		
		for(String each: right){
			listData[count] = each;
			count++;
		}
		
		this.columnSelect.setListData(listData);
	}
	
	/**
	 * Makes one filter for each selected column entry. Every filter shares the same value text and
	 * and/not flags, and case sensitivity and whole-word matching are always off. The entry's text
	 * becomes the column name, so "Left" and "Right" are used as names as they stand. With no
	 * selection the result is empty.
	 */
	public ArrayList<FilterType> getNewFilterValues(){
		ArrayList<FilterType> newFilters = new ArrayList<FilterType>();
		for(Object columnObject : this.columnSelect.getSelectedValuesList()){
			String column = columnObject.toString();
			String type = this.valueField.getText();
			boolean caseSensitive = false;
			boolean useWholeWords = false;
			// True when "and" is chosen. Because "or" starts selected, this is false until the
			// user changes it.
			boolean isAndOr = this.andType.isSelected();
			boolean isNegation = this.notType.isSelected();
			
			FilterType filter = new FilterType(column, type, caseSensitive, useWholeWords);
			filter.isAndOr(isAndOr);
			filter.isNegation(isNegation);
			
			newFilters.add(filter);
		}
		return newFilters;
	}
	
	/**
	 * Returns the FilterType objects currently selected in the filter list, which are the same
	 * objects placed there by refreshFilterList. The result is empty when nothing is selected.
	 */
	public List<FilterType> getRemoveFilterValues(){
		List<FilterType> rawSelection = this.filterList.getSelectedValuesList();
		return rawSelection;
	}
	
	/**
	 * Forwards each change of the column selection to updateRadioButtons.
	 */
	public class ColumnSelectListener implements ListSelectionListener{
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateRadioButtons();
		}
		
	}
	
	private void updateRadioButtons(){
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only "add-filter" leads to any action. Every other command is ignored here.
		switch(e.getActionCommand()){
		default:
			break;
		case "add-filter":
			updateRadioButtons();
		}
	}
	
	/**
	 * Draws separator rows as a JSeparator and all other entries as centred labels.
	 */
	private class ColumnSelectRenderer implements ListCellRenderer<Object> {
		
		/**
		 * refreshColumnList puts this same marker into the column list. A column whose name equals
		 * it would also be drawn and treated as a separator.
		 */
		public static final String SEPERATOR = "---";
		
		@Override
		public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String valString = value.toString();
			if(valString.equals(SEPERATOR)) {
				// A separator row cannot stay selected; move a lone selection to the next row,
				// otherwise drop only the separator from the selection
				if(isSelected){
					// Equal minimum and maximum selection indexes mean exactly one row is
					// selected.
					if(columnSelect.getMinSelectionIndex() == columnSelect.getMaxSelectionIndex())
						columnSelect.setSelectedIndex(columnSelect.getSelectedIndex()+1);
					else
						columnSelect.removeSelectionInterval(index, index);
				}
				return new JSeparator();
			} else {
				JLabel output = new JLabel(valString);
				output.setHorizontalAlignment(SwingConstants.CENTER);
				// Only selected rows paint a background. They copy the list's selection colours,
				// because a plain JLabel does not show selection by itself.
				output.setOpaque(isSelected);
				if(isSelected) {
					output.setBackground(columnSelect.getSelectionBackground());
					output.setForeground(columnSelect.getSelectionForeground());
				}
				return output;
			}
		}
	}
	
    // Variables declaration
    private javax.swing.JButton Cancel;
    private javax.swing.JButton addFilterButton;
    private javax.swing.JRadioButton andType;
    private javax.swing.JButton backButton;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JLabel columnLabel;
    /**
     * Holds the column names and separator markers built by refreshColumnList.
     */
    private javax.swing.JList<Object> columnSelect;
    private javax.swing.JPanel columnSelectPanel;
    private javax.swing.JScrollPane columnSelectSP;
    private javax.swing.JLabel currentFiltersLabel;
    private javax.swing.JPanel currentFiltersPanel;
    private javax.swing.JButton deleteButton;
    /**
     * Shows FilterType objects through their toString text.
     */
    private javax.swing.JList<FilterType> filterList;
    private javax.swing.JScrollPane filterListSP;
    private javax.swing.ButtonGroup filterTypeGroup;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel newFilterLabel;
    private javax.swing.JPanel newFilterPanel;
    private javax.swing.JCheckBox notType;
    private javax.swing.JRadioButton orType;
    private javax.swing.JTextField valueField;
    private javax.swing.JLabel valueLabel;
    // End of variables declaration

}
