package uk.ac.obtero.cass.lancsbox.gui.table;

/**
 * GCRowSorter calls displayChanged from its worker's done(), once per finished sort.
 */
public interface DisplayedRowsChangeListener {
	
	/* Need to know when the number of elements displayed changes */
	public void displayChanged();
	
}
