package uk.ac.obtero.cass.lancsbox.gui.table;

/**
 * Implemented by whatever must act after a search; the searcher invokes searchComplete.
 */
public interface SearchCallback{
	/**
	 * Must be called when the search is complete.
	 */
	public void searchComplete();
}
