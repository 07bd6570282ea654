/*
 * Subclasses ProgressDialog and passes each constructor straight to it. After either delayed-show
 * call, it switches on messages in the shared GUIUtils.status object.
 */
package uk.ac.obtero.cass.lancsbox.common;

import java.awt.Window;
import java.text.DecimalFormat;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;

public class ProgressDialogExt extends ProgressDialog {
	
	public ProgressDialogExt(Window owner, String title) {
		super(owner, title);
	}
	
	public ProgressDialogExt(Window owner, String title, DecimalFormat progressFormat) {
		super(owner, title, progressFormat);
	}
	
	public ProgressDialogExt(Window owner, String title, DecimalFormat progressFormat, boolean showText) {
		super(owner, title, progressFormat, showText);
	}
	
	public ProgressDialogExt(Window owner, String title, DecimalFormat progressFormat, boolean showText, String buttonText) {
		super(owner, title, progressFormat, showText, buttonText);
	}

	@Override
	public void setVisibleDelayed(String message, int delayMilliseconds) 
	{
		super.setVisibleDelayed(message, delayMilliseconds);
		
		// Messages are enabled only after the parent call returns, in both overloads; if that call
		// throws, they stay as they were.
		GUIUtils.status.setMessageEnabled(true);
	}
 	
	@Override
	public void setVisibleDelayed(final int delayMilliseconds) {
		super.setVisibleDelayed(delayMilliseconds);
		
		GUIUtils.status.setMessageEnabled(true);
	}
}
