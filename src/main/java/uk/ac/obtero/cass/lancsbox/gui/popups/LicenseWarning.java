/*
 * A padded panel with a single label that shows the standard warning icon beside the license
 * message.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Warning shown when a download is asked for before the corpus license has been agreed to.
 */
public class LicenseWarning extends javax.swing.JPanel {

	public LicenseWarning() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The HTML form lets the message break across two lines inside a JLabel.
		JLabel text = new JLabel("<html>You need to agree with the corpus license<br/>before downloading the corpus.</html>");
		text.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
		text.setIconTextGap(10);
		add(text, BorderLayout.CENTER);
	}
}
