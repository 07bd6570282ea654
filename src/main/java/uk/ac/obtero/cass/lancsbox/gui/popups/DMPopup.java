package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Token;

@SuppressWarnings("serial")
/**
 * Popup for selecting the display mode of the corpus
 * 
 *
 */
public class DMPopup extends javax.swing.JPanel implements ActionListener {

	/**
	 * Parallel to UNITS: entry i names display mode i. getDisplayMode relies on this order.
	 */
	private static final String[] UNIT_STRINGS = new String[]{"Plain text","Text with POS","Lemmatized text","All annotation"};
	private static final Token.DM[] UNITS = new Token.DM[]{Token.DM.TOKEN,Token.DM.POS,Token.DM.LEMMA,Token.DM.ALL};

	/**
	 * Creates a plain DMPopup panel bound to no listeners or corpora
	 */
	public DMPopup() {
		this(null,null);
	}

	/**
	 * Creates a DMPopup panel bound to a specific corpus and action listener
	 * @param target the target corpus
	 * @param listener the action listener
	 */
	public DMPopup(Corpus target, ActionListener listener) {
		initComponents();

		// With no target, all four modes are listed, so the combo index maps straight onto UNITS.
		if(target == null)
			for(String u : UNIT_STRINGS)
				unit.addItem(u);
		else {
			// POS and lemma modes are only offered for tagged corpora
			for(int i=0;i<UNITS.length;i++){
				Token.DM u = UNITS[i];
				// Untagged corpora get only Plain text and All annotation, giving a two-item list.
				if(!(u == Token.DM.TOKEN || u == Token.DM.ALL) && target.isTreeTagged())
					unit.addItem(UNIT_STRINGS[i]);
				if(u == Token.DM.TOKEN || u == Token.DM.ALL)
					unit.addItem(UNIT_STRINGS[i]);
			}
		}

		if(listener == null)
			apply.addActionListener(this);
		else
			apply.addActionListener(listener);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		apply = new javax.swing.JButton();
		unit = new javax.swing.JComboBox<>();

		apply.setText(GUISettingsManager.getString("buttons.popup.close"));
		// This command must match the case in actionPerformed.
		apply.setActionCommand("change-dm");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(apply, javax.swing.GroupLayout.DEFAULT_SIZE, 235, Short.MAX_VALUE)
			.addComponent(unit, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(unit, javax.swing.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
				.addGap(0, 0, 0)
				.addComponent(apply))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Returns the selected display mode from the combo box
	 * 
	 * @return the selected display mode
	 */
	public Token.DM getDisplayMode(){
		// Two or fewer entries means the untagged list. Index 0 gives TOKEN, and any other index,
		// including -1 for no selection, gives ALL.
		if(unit.getModel().getSize() <= 2){
			int index = unit.getSelectedIndex();
			if(index == 0)
				return Token.DM.TOKEN;
			else
				return Token.DM.ALL;
		} else {
			int index = unit.getSelectedIndex();
			// The full list follows UNITS order. A selection is required, since index -1 is out of
			// range.
			return UNITS[index];
		}

	}

	/**
	 * Closes the containing popup
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		switch(e.getActionCommand()){
			case "change-dm":
			// Disposes whatever window holds the panel, whether dialog or frame.
			SwingUtilities.getWindowAncestor(this).dispose();
			break;
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton apply;
	private javax.swing.JComboBox<String> unit;
	// End of variables declaration//GEN-END:variables

}
