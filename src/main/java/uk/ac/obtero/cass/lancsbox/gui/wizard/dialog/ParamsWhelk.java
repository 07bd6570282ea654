/*
 * Asks for two settings, a context size from 0 to 10 with default 5 and a display type chosen from
 * four Token.DM values, next to the base dialog's Line and Text filter rows. The constructor
 * builds all the controls. After that, the context and unit fields change only when OK copies the
 * spinners into them or Reset puts back the defaults. Cancel hides the dialog and leaves both
 * fields untouched.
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
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import uk.ac.obtero.cass.lancsbox.model.Token;

public class ParamsWhelk extends DialogBase {

	private int context = 5;
	private Token.DM unit = Token.DM.TOKEN;
	private JSpinner spinnerContext;
	/**
	 * Holds the type labels both ways, so OK can turn a label into a Token.DM and Reset can turn
	 * the default back into its label.
	 */
	private BidiMap<String, Token.DM> unitsMap = new DualHashBidiMap<>();
	private JSpinner spinnerUnits;

	public ParamsWhelk() {
		initComponents();
	}
	
	private void initComponents() {
	    this.setTitle("Whelk Parameters");
		JPanel panel = new JPanel(new MigLayout("fill","[grow][grow][grow][grow][grow]","[grow][grow][grow][grow]"));
	    JLabel label = new JLabel("Context");
	  	panel.add(label, "right");		
	    // Starts at the current context, 5, and allows 0 through 10 in steps of 1.
	    SpinnerNumberModel spinnerModel = new SpinnerNumberModel(context, 0, 10, 1);
	    spinnerContext = new JSpinner(spinnerModel);
        setSpinnerNoEdit(spinnerContext);
	    panel.add(spinnerContext, "width 200:200:200, wrap, growx");
		//type/unit
	    label = new JLabel("Type");
	  	panel.add(label, "right");	
	  	unitsMap.put("Plain text", Token.DM.TOKEN);
	  	unitsMap.put("Text with POS", Token.DM.POS);
	  	unitsMap.put("Lemmatized text", Token.DM.LEMMA);
	  	unitsMap.put("All annotation", Token.DM.ALL);
	    // The labels appear in the hash order of the map's key set, not in the order they were put
	    // in.
	    SpinnerListModel unitsModel = new SpinnerListModel(unitsMap.keySet().toArray());
	    spinnerUnits = new JSpinner(unitsModel);
	  	panel.add(spinnerUnits, "width 200:200:200, wrap, growx");
	  	// Selects "Plain text" for the default unit; the label must be in the spinner's list, or
	  	// setValue throws.
	  	spinnerUnits.setValue(unitsMap.getKey(unit));
        setSpinnerNoEdit(spinnerUnits);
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

	    	  // The number model yields an Integer, which this cast unboxes.
	    	  context = (int)spinnerContext.getValue();
	    	  // Recovers the Token.DM from the label the spinner shows.
	    	  unit = unitsMap.get(spinnerUnits.getValue());
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100, span, split 3, center");

	    button = new JButton("Reset");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {

	    	  // Reset commits the defaults to the fields at once and then syncs the spinners, so
	    	  // the getters return the defaults even if the dialog is later cancelled.
	    	  context = 5;
	    	  unit = Token.DM.TOKEN;
	    	  spinnerContext.setValue(context);
	    	  spinnerUnits.setValue(unitsMap.getKey(unit));
	    	  filterReset();
	      }
	    });
	    panel.add(button, "width 100:100:100, center");
	    
	    button = new JButton("Cancel");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // Cancel keeps context and unit at their last committed values.
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100");
	}
	
	public Token.DM getUnit() {

		return unit;
	}

	public int getContext() {

		return context;
	}
}
