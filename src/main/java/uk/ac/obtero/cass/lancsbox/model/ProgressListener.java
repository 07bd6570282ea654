/*
 * Callbacks for reporting a task's message and its progress against a settable maximum, and for
 * showing or hiding that progress.
 */
package uk.ac.obtero.cass.lancsbox.model;

public interface ProgressListener {
	
	public void setMessage(String message);
	public void setProgress(int value);
	public void setProgress(String message, int value);
	public void setProgressScale(int max);
	public void incrementProgress();
	public void showProgress(boolean show);
	
}
