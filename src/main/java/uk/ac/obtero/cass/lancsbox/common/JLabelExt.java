package uk.ac.obtero.cass.lancsbox.common;

import javax.swing.JLabel;

/**
 * This class ensures that all JLabels have setText performed on the EDT.
 * 
 * Overridden versions:
 * 
 * 	public void setText(String text)
 *  public void setToolTipText(String text)
 * 
 *
 */
public class JLabelExt extends JLabel {
	
	@Override
	public void setText(final String s) {
		final JLabelExt This = this;
		// Routed through SwingHelper so the label changes on the EDT; when called off the EDT,
		// getText() straight afterwards may still return the old value.
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				This._setText(s);
			}
		});	
	}

	@Override
	public void setToolTipText(final String s) {
		final JLabelExt This = this;
		SwingHelper.maybeInvokeLater(new Runnable() {
			public void run() {
				This._setToolTipText(s);
			}
		});	
	}
	
	/**
	 * Calls super directly. Calling setText() from run() would re-enter the override and
	 * reschedule endlessly.
	 */
	private void _setText(final String s)
	{
		super.setText(s);
	}
	
	private void _setToolTipText(final String s)
	{
		super.setToolTipText(s);
	}
}
