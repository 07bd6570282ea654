/*
 * Offers a single checkbox for whether results should be randomised, preset by the caller. The
 * button, labelled from the settings string for closing popups, sends "set-random" to the caller's
 * listener. That listener reads the choice through getRandomised, and the panel keeps no other
 * state.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

public class RandomisePopup extends JPanel{
	
	public RandomisePopup(boolean currentlyRandomised,ActionListener listener){
		initComponents();
		
		this.apply.addActionListener(listener);
		
		// Set after initComponents because the checkbox does not exist before it. No listener is
		// registered on the box, so setting it triggers nothing.
		this.random.setSelected(currentlyRandomised);
		
	}

	private void initComponents() {
		apply = new JButton();
		random = new JCheckBox();
		randomLabel = new JLabel();
		
		apply.setText(GUISettingsManager.getString("buttons.popup.close"));
		// The caller's listener recognises this button by this command.
		apply.setActionCommand("set-random");
		
		random.setHorizontalAlignment(SwingConstants.CENTER);
		random.setHorizontalTextPosition(SwingConstants.CENTER);
		
		randomLabel.setHorizontalAlignment(SwingConstants.CENTER);
		randomLabel.setText("Randomise");
		randomLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		
		GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            	.addComponent(apply, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(random, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(randomLabel,GroupLayout.DEFAULT_SIZE,207,Short.MAX_VALUE)
                );
        // Label, checkbox and button are stacked top to bottom, each stretched to the full width.
        // Only the label grows when the panel is taller, and the button stays 29 pixels high.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                		.addComponent(randomLabel,GroupLayout.DEFAULT_SIZE,28,Short.MAX_VALUE)
                		.addGap(0, 0, 0)
                        .addComponent(random)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(apply, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                	)
        );
		
		
	}
	
	/**
	 * Reads the checkbox at call time, so the result reflects every click made before the caller
	 * asks.
	 */
	public boolean getRandomised(){
		return this.random.isSelected();
	}

	private JLabel randomLabel;
	private JButton apply;
	private JCheckBox random;
	
}
