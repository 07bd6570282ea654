/*
 * Picks how text is displayed: one of four Token.DM values, each chosen through a labelled spinner
 * entry, next to the base dialog's filter over Line and Text rows. The display field holds the
 * committed choice. OK reads that choice from the spinner, Reset restores the plain-text default
 * in both the field and the spinner, and Cancel only hides the dialog.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import uk.ac.obtero.cass.lancsbox.model.Token;

public class ParamsText extends DialogBase {
	
	private Token.DM display = Token.DM.TOKEN;
	private String codeRegex = "File:\\s*(.+?)\\s*\\-\\s+Format";
	/**
	 * A two-way label map: get turns the shown label into a Token.DM on OK, and getKey turns a
	 * value into its label when the spinner is set.
	 */
	private BidiMap<String, Token.DM> displayMap = new DualHashBidiMap<>();
	private JSpinner spinnerDisplay;
	
	public ParamsText() {
		initComponents();
	}
	
	private void initComponents() {
		this.setTitle("Text Parameters");
		JPanel panel = new JPanel(new MigLayout("fill","[grow][grow][grow][grow][grow]","[grow][grow][grow][grow]"));

		displayMap.put("Plain text", Token.DM.TOKEN);
		displayMap.put("Text with POS", Token.DM.POS);
		displayMap.put("Lemmatized text", Token.DM.LEMMA);
		displayMap.put("All annotation", Token.DM.ALL);

		JLabel label = new JLabel("Display");
		panel.add(label, "right");
		// The choices follow the hash order of the map's key set, not the order of the put calls
		// above.
		SpinnerListModel displayModel = new SpinnerListModel(displayMap.keySet().toArray());
		spinnerDisplay = new JSpinner(displayModel);
		setSpinnerNoEdit(spinnerDisplay);
		panel.add(spinnerDisplay, "width 200:200:600, wrap, growx");
		// Selects "Plain text" for the default display; this needs the model built from the same
		// map first, or setValue rejects the label.
		spinnerDisplay.setValue(displayMap.getKey(display));
		
	    List<String> rows = new ArrayList<>();
	    rows.add("Line");
	    rows.add("Text");
	    createFilter(panel, rows);	    
		
	    panel.add(new JSeparator(), "span, grow, split 2, center, wrap, bottom");
	    createButtons(panel);
	    add(panel);	    
	    pack();
	    setResizable(false);				
	}
	
	private void createButtons(JPanel panel) {
	    JButton button = new JButton("OK");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // Only OK and Reset change display, so getDisplay returns the default until one of
	    	  // them runs.
	    	  display = displayMap.get(spinnerDisplay.getValue());
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100, span, split 3, center");

	    button = new JButton("Reset");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // Reset writes the default to the field at once, without waiting for OK, and then
	    	  // moves the spinner to match.
	    	  display = Token.DM.TOKEN;
	    	  spinnerDisplay.setValue(displayMap.getKey(display));
	    	  filterReset();
	      }
	    });
	    panel.add(button, "width 100:100:100");
	    
	    button = new JButton("Cancel");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // Cancel leaves display at its last committed value.
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100");		
	}

	public Token.DM getDisplay() {

		return display;
	}
}
