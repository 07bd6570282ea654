package uk.ac.obtero.cass.lancsbox.gui.table;

/**
 * Implemented by views that need rows in sorted order before acting; sortComplete signals this.
 */
public interface Sortable {

	// ---------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Should be called once sorting is complete to indicate that operations
	 * requiring access to correctly sorted rows can be carried out.
	 */
	public void sortComplete();

}
