/*
 * Shows status text and a progress bar for the main window, fed by ProgressListener calls from any
 * thread. Setters write volatile or atomic fields, then call queueRefresh. queueRefresh posts
 * refresh() to the EDT only when none is already queued, and refresh copies whatever values are
 * current when it runs. _setProgress is the EDT path and refreshes directly.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.model.ProgressListener;

/**
 * The main window's status line: a message on the left and a progress bar on the right.
 * 
 * Every setter may be called from any thread, as often as once per token. The values are kept
 * here and the components are refreshed on the EDT by at most one queued task at a time, so a
 * burst of calls costs one repaint.
 */
public class StatusBar extends JPanel implements ProgressListener {

	private final JLabel message = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);

	private volatile String text = " ";
	private volatile boolean messageEnabled = true;
	private volatile boolean progressShown = false;
	/**
	 * Atomic so that incrementProgress from several threads loses no counts.
	 */
	private final AtomicInteger value = new AtomicInteger(0);
	/**
	 * The bar's maximum; it is never below 1.
	 */
	private volatile int scale = 100;

	/**
	 * Set while a refresh is queued on the EDT; further calls only change the values it will read.
	 */
	private final AtomicBoolean refreshQueued = new AtomicBoolean(false);

	public StatusBar() {
		setLayout(new BorderLayout(10, 0));
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		progressBar.setVisible(false);
		progressBar.setPreferredSize(new Dimension(200, progressBar.getPreferredSize().height));
		add(message, BorderLayout.CENTER);
		add(progressBar, BorderLayout.EAST);
	}

	/**
	 * While disabled, messages are ignored.
	 */
	public void setMessageEnabled(boolean enabled) {
		messageEnabled = enabled;
	}

	@Override
	public void setMessage(String message) {
		if (!messageEnabled)
			return;
		// A null or empty message becomes a space, so the label keeps its height.
		text = (message == null || message.isEmpty()) ? " " : message;
		queueRefresh();
	}

	@Override
	public void setProgress(int value) {
		this.value.set(value);
		queueRefresh();
	}

	@Override
	public void setProgress(String message, int value) {
		setMessage(message);
		setProgress(value);
	}

	@Override
	public void setProgressScale(int max) {
		// Zero or negative maxima become 1.
		scale = Math.max(max, 1);
		queueRefresh();
	}

	@Override
	public void incrementProgress() {
		value.incrementAndGet();
		queueRefresh();
	}

	@Override
	public void showProgress(boolean show) {
		progressShown = show;
		queueRefresh();
	}

	/**
	 * Sets the bar itself; to be called on the EDT (a SwingWorker's progress, 0 to 100).
	 */
	public void _setProgress(int value) {
		// Resets the scale so a value from 0 to 100 maps directly onto the bar.
		scale = 100;
		this.value.set(value);
		progressShown = true;
		// Calls refresh directly, which is why it must run on the EDT; a refresh already queued
		// still runs and redraws the same values.
		refresh();
	}

	private void queueRefresh() {
		// Only the first call of a burst posts a task: 1000 increments made before the EDT gets to
		// it produce a single refresh that shows the total.
		if (refreshQueued.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	}

	/**
	 * Copies the latest values into the components. Runs on the EDT.
	 */
	private void refresh() {
		// Cleared first, so a change made while this runs queues another refresh.
		refreshQueued.set(false);
		if (!text.equals(message.getText()))
			message.setText(text);
		// The tooltip carries the full text for messages too long for the label; blank text gets
		// no tooltip.
		message.setToolTipText(text.trim().isEmpty() ? null : text);
		progressBar.setMaximum(scale);
		// A value above the scale is shown as a full bar.
		progressBar.setValue(Math.min(value.get(), scale));
		if (progressBar.isVisible() != progressShown)
			progressBar.setVisible(progressShown);
	}
}
