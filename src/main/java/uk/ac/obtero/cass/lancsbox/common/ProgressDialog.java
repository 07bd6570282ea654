/*
 * Shows a progress window for long-running work and lets that work learn that the user wants it to
 * stop. Worker threads call the setters, which store the fraction, prefix and message under the
 * dialog's monitor. Each setter then queues refresh() through SwingHelper.maybeInvokeLater, so
 * components are only written on the EDT, from one consistent snapshot. Both Cancel and closing
 * the window go through cancel(), which sets a volatile flag the work polls. setVisibleDelayed
 * starts a one-shot Swing timer that shows the window only if dispose() has not run first;
 * dispose() stops that timer on the EDT.
 */
package uk.ac.obtero.cass.lancsbox.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import uk.ac.obtero.cass.lancsbox.ObteroBox;

/**
 * A small window showing the progress of long-running work, with a Cancel button the work polls
 * through isCanceled().
 * 
 * Progress is a fraction from 0 to 1, set directly, added to, or counted with setCurrentSize(n)
 * and increment(). The text shown is a prefix (the stage, e.g. "KWIC: ") followed by a message.
 * 
 * The work usually runs on a worker thread: every setter may be called from any thread. The
 * values are kept here and the components are updated on the EDT. A newly made dialog becomes
 * the current one (ObteroBox.getCurrentProgressDlg()).
 */
public class ProgressDialog extends JDialog implements ProgressMonitor {

	/**
	 * The bar runs from 0 to BAR_MAX, so a fraction maps to thousandths: refresh rounds value *
	 * BAR_MAX, and 0.4567 becomes 457.
	 */
	private static final int BAR_MAX = 1000;

	private final JLabel messageLabel = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, BAR_MAX);
	private final JButton cancelButton;

	private final DecimalFormat progressFormat;
	private final boolean showText;

	/**
	 * These four fields are guarded by the dialog's monitor: setters write them in synchronized
	 * blocks, and refresh reads them all in one block, so the label and bar always come from the
	 * same update.
	 */
	private double progressValue = 0.0;
	private int currentSize = 0;
	private String prefix = "";
	private String message = "";

	/**
	 * Volatile because cancel() runs on the EDT while the work reads isCanceled() on its own
	 * thread; once set, it is never cleared.
	 */
	private volatile boolean canceled = false;
	/**
	 * Written by dispose() on the calling thread and read by the timer tasks on the EDT;
	 * setVisible(true) clears it.
	 */
	private volatile boolean disposed = false;

	/**
	 * The pending delayed show, if any.
	 */
	private Timer showTimer = null;

	public ProgressDialog(Window owner, String title) {
		// Shows the fraction as a whole percentage, so 0.456 appears as 46%.
		this(owner, title, new DecimalFormat("0%"));
	}

	public ProgressDialog(Window owner, String title, DecimalFormat progressFormat) {
		this(owner, title, progressFormat, true);
	}

	public ProgressDialog(Window owner, String title, DecimalFormat progressFormat, boolean showText) {
		this(owner, title, progressFormat, showText, "Cancel");
	}

	public ProgressDialog(Window owner, String title, DecimalFormat progressFormat, boolean showText, String buttonText) {
		super(owner, title);
		this.progressFormat = progressFormat;
		this.showText = showText;

		cancelButton = new JButton(buttonText);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		// When showText is false the bar paints no string and refresh skips formatting.
		progressBar.setStringPainted(showText);
		// Fixes the width at 300 pixels while keeping the look-and-feel's height.
		progressBar.setPreferredSize(new Dimension(300, progressBar.getPreferredSize().height));

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(messageLabel, BorderLayout.NORTH);
		content.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);

		// Closing the window asks the work to stop, as Cancel does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		// Fills the label and bar before pack(), so the first size is computed from real content.
		refresh();
		pack();
		setLocationRelativeTo(owner);

		// Registration comes last, so it only ever sees a fully built dialog.
		ObteroBox.registerProgressDlg(this);
	}

	/**
	 * Shows the dialog with the given message once the delay has passed, unless it has been
	 * disposed by then (the work finished quickly).
	 */
	public void setVisibleDelayed(String message, int delayMilliseconds) {
		// The message is stored before the overload queues its refresh, so that refresh already
		// shows it.
		synchronized (this) {
			this.message = message;
		}
		setVisibleDelayed(delayMilliseconds);
	}

	public void setVisibleDelayed(final int delayMilliseconds) {
		updateLater();
		// All timer handling runs on the EDT, which is why showTimer needs no lock: every read and
		// write of it happens there.
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				// A dispose() whose flag is already set means the work finished before the show
				// was even scheduled.
				if (disposed)
					return;
				// A second call restarts the delay instead of showing the window twice.
				if (showTimer != null)
					showTimer.stop();
				// A negative delay is treated as zero.
				showTimer = new Timer(Math.max(delayMilliseconds, 0), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						showTimer = null;
						// Checked again because dispose() sets the flag at once but stops the
						// timer only when its own queued task runs, which may come after this
						// timer fires.
						if (!disposed)
							setVisible(true);
					}
				});
				showTimer.setRepeats(false);
				showTimer.start();
			}
		});
	}

	@Override
	public synchronized double getProgressValue() {
		return progressValue;
	}

	/**
	 * Sets the fraction done, kept within 0 and 1.
	 */
	@Override
	public void setProgressValue(double progressValue) {
		synchronized (this) {
			// Clamped to the range, so 1.2 is stored as 1.0 and -0.1 as 0.0.
			this.progressValue = Math.max(0.0, Math.min(1.0, progressValue));
		}
		updateLater();
	}

	public void setProgressValue(double progressValue, String message) {
		synchronized (this) {
			this.message = message;
		}
		setProgressValue(progressValue);
	}

	@Override
	public void addToProgressValue(double size) {
		synchronized (this) {
			// The read-modify-write happens under the monitor, so concurrent additions from
			// several threads are not lost; overshoot stays at 1, so 0.95 + 0.1 gives 1.0.
			this.progressValue = Math.max(0.0, Math.min(1.0, this.progressValue + size));
		}
		updateLater();
	}

	/**
	 * Sets the number of steps the work is counted in: each increment() adds 1/n.
	 */
	public synchronized void setCurrentSize(int n) {
		// A count of zero or less makes increment() do nothing.
		currentSize = n;
	}

	public void increment() {
		int n;
		synchronized (this) {
			// Only the count is read under the lock; addToProgressValue takes the lock again for
			// the update.
			n = currentSize;
		}
		// With n = 4, four calls move the value from 0 to 1.0; an unset count of 0 leaves it
		// unchanged.
		if (n > 0)
			addToProgressValue(1.0 / n);
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Asks the work to stop; the work sees it through isCanceled().
	 */
	private void cancel() {
		// The flag is set at once on the calling thread, so the work can see it before the EDT
		// updates the button.
		canceled = true;
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				cancelButton.setEnabled(false);
				// This text stays, because refresh stops writing the label once canceled is set.
				messageLabel.setText("Cancelling...");
			}
		});
	}

	public void setCancelButtonEnabled(final boolean enabled) {
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				// A cancelled dialog keeps its button disabled whatever enabled asks for.
				cancelButton.setEnabled(enabled && !canceled);
			}
		});
	}

	public void setIndeterminate(final boolean indeterminate) {
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(indeterminate);
			}
		});
	}

	/**
	 * Shows prefix + message, e.g. "KWIC: " and "Searching corpus...".
	 */
	public void setPrefixAndMessage(String prefix, String message) {
		synchronized (this) {
			// A null prefix becomes empty; a null message is handled in refresh.
			this.prefix = prefix == null ? "" : prefix;
			this.message = message;
		}
		updateLater();
	}

	/**
	 * Cancels a pending delayed show and closes the window. isCanceled() keeps its value.
	 */
	@Override
	public void dispose() {
		// Set immediately, so a timer firing before the task below runs still finds the flag and
		// does not show the window.
		disposed = true;
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				if (showTimer != null) {
					showTimer.stop();
					showTimer = null;
				}
				// ProgressDialog.super names JDialog's dispose; calling this.dispose here would
				// queue the same task again.
				ProgressDialog.super.dispose();
			}
		});
	}

	/**
	 * A dialog shown again after dispose() (as the current dialog may be) counts as live again.
	 */
	@Override
	public void setVisible(boolean visible) {
		// Clearing the flag lets a later setVisibleDelayed on a reused dialog show it again.
		if (visible)
			disposed = false;
		super.setVisible(visible);
	}

	/**
	 * On the EDT this refreshes at once; on other threads it queues one refresh per call.
	 */
	private void updateLater() {
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Copies the current values into the components. Runs on the EDT.
	 */
	private void refresh() {
		double value;
		String text;
		synchronized (this) {
			value = progressValue;
			// A null message shows as nothing after the prefix.
			text = prefix + (message == null ? "" : message);
		}
		// After cancel the label keeps its cancelling text while the bar still follows progress.
		if (!canceled)
			messageLabel.setText(text.isEmpty() ? " " : text);
		progressBar.setValue((int) Math.round(value * BAR_MAX));
		// A null format leaves the bar's string as last set.
		if (showText && progressFormat != null)
			progressBar.setString(progressFormat.format(value));
	}
}
