/*
 * Gives the main window's tabs a common base. Each constructor inserts the panel into the tabbed
 * pane at a clamped index and selects it; the closable form also replaces the tab header with a
 * title label and a close button. The title is the name shortened by GraphCollUI.maxLenghtString,
 * with the full name as tooltip. It is refreshed by updateName whenever a "name" property change
 * arrives. Closing removes the panel from its pane and then calls the dispose hook.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A panel that lives in a tab of the main tabbed pane. It adds itself to the given pane, as the
 * last tab, and selects itself. A closable tab gets a close button in its header, which removes
 * the tab and calls dispose().
 * 
 * The tab listens for "name" changes of the panels it holds and then refreshes its title.
 */
public class TabPanel extends JPanel implements PropertyChangeListener {

	/**
	 * The full name of the tab; the title shows it shortened, the tooltip in full.
	 */
	protected String name;

	/**
	 * The window holding the tabbed pane, if there is one yet.
	 */
	protected JFrame frame;

	private final JTabbedPane container;

	public TabPanel(JTabbedPane container, String name) {
		this(container, name, false);
	}

	/**
	 * Inserts the (not closable) tab at the given index, or last if the pane holds fewer tabs.
	 */
	public TabPanel(JTabbedPane container, String name, int index) {
		this.container = container;
		this.name = name;
		// Here the component name is the full name; updateName later replaces it with the
		// shortened one.
		setName(name);
		// Null when the pane is not yet inside a JFrame.
		frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, container);
		// With 3 tabs, an index of 10 becomes 3 (appended) and -2 becomes 0; the Integer.MAX_VALUE
		// passed by the other constructors always appends.
		index = Math.max(0, Math.min(index, container.getTabCount()));
		// Title and tooltip both start as the full name; only updateName shortens the title.
		container.insertTab(name, null, this, name, index);
		container.setSelectedComponent(this);
	}

	public TabPanel(JTabbedPane container, String name, boolean closable) {
		this(container, name, Integer.MAX_VALUE);
		if (closable) {
			// The index is looked up again because the clamped index may differ from the one
			// requested.
			container.setTabComponentAt(container.indexOfComponent(this), new CloseHeader());
		}
	}

	/**
	 * Shows the name, shortened, as the tab title and in full as its tooltip.
	 */
	public void updateName() {
		// The name field keeps the full text, so the tooltip can still show it.
		String n = GraphCollUI.maxLenghtString(name);
		setName(n);

		// Before the panel sits in a tabbed pane there is no title to change.
		if (!(getParent() instanceof JTabbedPane))
			return;
		JTabbedPane parent = (JTabbedPane) getParent();
		int index = parent.indexOfComponent(this);
		if (index == -1)
			return;
		parent.setTitleAt(index, n);
		parent.setToolTipTextAt(index, name);
		parent.revalidate();
		parent.repaint();
	}

	/**
	 * Hook for tabs that show model data and need refreshing.
	 */
	public void update() {
	}

	/**
	 * Called once the tab has been closed. Subclasses release their resources here.
	 */
	public void dispose() {
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("name".equals(evt.getPropertyName())) {
			updateName();
		}
	}

	/**
	 * Removes the tab from its pane and disposes it.
	 */
	private void close() {
		// A panel already removed from its pane is still disposed.
		if (getParent() instanceof JTabbedPane) {
			((JTabbedPane) getParent()).remove(this);
		}
		dispose();
	}

	/**
	 * The header of a closable tab: its title (read from the pane, so setTitleAt shows here too)
	 * and a close button.
	 */
	private class CloseHeader extends JPanel implements ActionListener {

		CloseHeader() {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			setOpaque(false);

			// The title is read from the pane each time, so setTitleAt shows here with no extra
			// update; it is null until the header is installed.
			JLabel title = new JLabel() {
				@Override
				public String getText() {
					int i = container.indexOfTabComponent(CloseHeader.this);
					return i == -1 ? null : container.getTitleAt(i);
				}
			};
			title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			add(title);

			JButton close = new JButton("\u00D7");
			close.setToolTipText("Close tab");
			close.setActionCommand("close-tab");
			// Borderless, unfilled and unfocusable, so it draws as a bare glyph and a click does
			// not move focus.
			close.setMargin(new Insets(0, 2, 0, 2));
			close.setBorderPainted(false);
			close.setContentAreaFilled(false);
			close.setFocusable(false);
			close.addActionListener(this);
			add(close);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			close();
		}
	}
}
