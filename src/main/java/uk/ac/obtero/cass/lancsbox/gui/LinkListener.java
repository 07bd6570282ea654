/*
 * Opens activated hyperlinks in the desktop browser and ignores hover events.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import com.esotericsoftware.minlog.Log;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated hyperlink in the desktop browser.
 */
public class LinkListener implements HyperlinkListener {

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (!HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()))
			return;
		try {
			Desktop.getDesktop().browse(e.getURL().toURI());
		}
		catch (Exception ex) {
			// Any failure, such as a URL that cannot be converted or no browse support, is only
			// logged.
			Log.error("Could not open link " + e.getDescription(), ex);
		}
	}
}
