/*
 * Displays a caller-built table model of collocates in a scrollable table that fills this panel
 * through a single-cell GridLayout. The table is sorted on the collocate column from the start.
 * The index constants and COLUMNS give the column positions and headers in the same order.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;

public class SharedCollsPopup extends JPanel{
	
	public final static int ID_COLUMN = 0;
	public final static int TYPE_COLUMN = 1;
	public final static int F_CORPUS_COLUMN = 2;
	public final static int NBER_ORIGIN_NODES_COLUMN = 3;
	public final static int ORIGIN_NODES_COLUMN = 4;

	public final static String[] COLUMNS = {"ID","Collocate","Freq (corpus)","No of nodes","Nodes"};
	
	private GCTable table = null;

	public SharedCollsPopup(DefaultTableModel tableModel){
		super(new GridLayout());
		
		this.configureLayout(tableModel);
		
	}

	private void configureLayout(DefaultTableModel tableModel) {
		
		this.setMinimumSize(new Dimension(800, 350));
		this.setPreferredSize(new Dimension(800, 350));
		
		this.table = new GCTable(tableModel, TYPE_COLUMN){    	    
			@Override
    	    public boolean getScrollableTracksViewportWidth(){
    	        return getPreferredSize().width < getParent().getWidth();
    	    }    	    
    	};
		this.table.setAutoCreateRowSorter(false);
        // Relies on the GCTable already having a row sorter. A first toggle on a DefaultRowSorter
        // sorts that column ascending.
        this.table.getRowSorter().toggleSortOrder(TYPE_COLUMN); 

		JScrollPane tableSP = new JScrollPane(this.table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.add(tableSP);	

	}

}
