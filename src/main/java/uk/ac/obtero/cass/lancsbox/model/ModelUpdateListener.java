/*
 * Callback interface through which the model tells listeners of any change and, separately, of a
 * new active corpus.
 */
package uk.ac.obtero.cass.lancsbox.model;

public interface ModelUpdateListener {

	/**
	 * A notification that the model has been changed in some way
	 */
	public void modelUpdated();
	
	/**
	 * A notification that the active corpus has changed
	 * 
	 * @param corpus the new active corpus, or null if none
	 */
	public void activeCorpusChanged(Corpus corpus);
	
}
