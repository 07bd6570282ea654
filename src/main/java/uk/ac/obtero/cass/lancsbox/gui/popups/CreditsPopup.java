/*
 * Builds a read-only about panel with two HTML text panes. The top pane sits beside a logo label,
 * and the bottom pane holds acknowledgement, licence and link text. Hyperlink events from the
 * bottom pane go to a LinkListener. The panel listens to its own component events and sets the
 * 128x128 logo icon only when it is resized, so the logo stays empty until the first resize. The
 * title label is built but then hidden.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.LinkListener;

/**
 * Suppresses the serialization warning that a JPanel subclass without a serialVersionUID would
 * otherwise produce.
 */
@SuppressWarnings("serial")
/**
 * GUI box displaying the credits for the software
 * 
 * Includes a link to the about page displaying all of the software
 * dependencies and their licenses.
 *
 * 
 */
public class CreditsPopup extends javax.swing.JPanel implements ComponentListener {

	/**
	 * Creates the new "about" popup
	 */
	public CreditsPopup() {
		initComponents();
		// GroupLayout by default reserves no space for invisible components, so the hidden title
		// takes up no height.
		title.setVisible(false);
		// Registering for its own events is what makes componentResized run and load the logo.
		addComponentListener(this);

		top.setEditable(false);
		bottom.setEditable(false);
		// An HTML JEditorPane only fires hyperlink events while it is not editable, which is why
		// the pane is made read-only first.
		bottom.addHyperlinkListener(new LinkListener());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		title = new javax.swing.JLabel();
		logo = new javax.swing.JLabel();
		bottomSP = new javax.swing.JScrollPane();
		bottom = new javax.swing.JTextPane();
		topSP = new javax.swing.JScrollPane();
		top = new javax.swing.JTextPane();

		title.setFont(new java.awt.Font("Ubuntu", 1, 24)); // NOI18N
		title.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		title.setText("About");

		bottom.setEditable(false);
		// The content type has to be set before setText, or the markup would appear as literal
		// text instead of being rendered.
		bottom.setContentType("text/html");
		bottom.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <p style=\"margin-top: 0\">\n\nAcknowledgement: The development of #ObteroBox was supported by the ESRC Centre for Corpus Approaches to Social Science, ESRC grant reference ES/K002155/1 and ESRC grant no. EP/P001559/1. <br/>\n<br/>\nCitation article: Doe, A., Roe, S., & Poe, C. (2020). #ObteroBox 5.x and 6.x. [software package]<br/>\n<br/>\nLicense: #ObteroBox is free for non-commercial use and is distributed under CC <a href=\"https://creativecommons.org/licenses/by-nc-nd/4.0/\">BY-NC-ND</a> Creative Commons license.<br/>\n<br/>\nFor more information, see <a href=\"http://project.example/tool\">http://project.example/tool</a>\n<br/>\n<br/>\nThe tool uses the following third-party libraries: <a href=\"http://project.example/tool/credits.php\">credits</a>\n    </p>\n  </body>\n</html>\n");
		// Wrapping the pane in a scroll pane lets long text scroll instead of being cut off.
		bottomSP.setViewportView(bottom);

		top.setEditable(false);
		top.setContentType("text/html");
		top.setText("<html>\n<body>\n#ObteroBox 6.0<br/>\n<br/>\nDevelopment team: <br/>\nAlex Doe, Chris Poe, <br/>\nSam Roe<br/>\n<br/>\nGraphic design: <br/>\nJo Moe\n</body>\n</html>");
		topSP.setViewportView(top);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the title and bottom pane span the full width, and the top pane shares a
		// row with the logo, which is fixed at 137 pixels.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(title, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(bottomSP, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(topSP, javax.swing.GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
				.addGap(0, 0, 0)
				.addComponent(logo, javax.swing.GroupLayout.PREFERRED_SIZE, 137, javax.swing.GroupLayout.PREFERRED_SIZE))
		);
		// Vertically, the 38-pixel title comes first, then the logo and top pane side by side (the
		// logo prefers 128 pixels), then the bottom pane, which takes any extra height.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(title, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addComponent(logo, javax.swing.GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
					.addComponent(topSP, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
				.addGap(0, 0, 0)
				.addComponent(bottomSP, javax.swing.GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
				.addGap(0, 0, 0))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Noop
	 */
	@Override
	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Noop
	 */
	@Override
	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * Sets the 128x128 logo icon and centres it
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		// The icon is fetched and set again on every resize and stays at 128x128 whatever the
		// panel size. Centring keeps it in the middle of the label as the label grows.
		Icon icon = GUISettingsManager.getIcon("icons.logo",128,128);
		logo.setIcon(icon);
		logo.setHorizontalAlignment(JLabel.CENTER);
		logo.setVerticalAlignment(JLabel.CENTER);
		this.repaint();
	}

	/**
	 * Noop
	 */
	@Override
	public void componentShown(ComponentEvent e) {
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JTextPane bottom;
	private javax.swing.JScrollPane bottomSP;
	/**
	 * Starts with no icon; componentResized fills it in.
	 */
	private javax.swing.JLabel logo;
	private javax.swing.JLabel title;
	private javax.swing.JTextPane top;
	private javax.swing.JScrollPane topSP;
	// End of variables declaration//GEN-END:variables

}
