/*
 * Contract for tracking a numeric progress value and reporting whether the work was canceled.
 */
package uk.ac.obtero.cass.lancsbox.common;

public interface ProgressMonitor {
	public double getProgressValue();
	public void setProgressValue(double progressValue);
	public void addToProgressValue(double size);
	public boolean isCanceled();
}
