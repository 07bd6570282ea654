/*
 * Collects the settings for a word list: a main frequency statistic, a dispersion statistic and a
 * unit, next to the base dialog's filter over Type, Frequency and Dispersion rows. The constructor
 * loads the statistic lists and the unit map before building the controls, because every spinner
 * model is made from them. OK copies the spinner choices into the fields and derives the second
 * frequency statistic from the main one. Reset puts the defaults back into the fields and
 * spinners, and Cancel only hides the dialog.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class ParamsWords extends DialogBase {

	private GroovyComparisonShim frequencyMain;
	/**
	 * Always the first or second frequency statistic, whichever frequencyMain is not after OK; it
	 * starts as the second.
	 */
	private GroovyComparisonShim frequencySecond;
	private GroovyComparisonShim dispersion;
	/**
	 * Defaults to Corpus.FL.TOKEN, whose label in unitsMap is "Type".
	 */
	private Corpus.FL frequencyList = Corpus.FL.TOKEN;
	private Vector<GroovyComparisonShim> dispVector;
	private Vector<GroovyComparisonShim> freqVector;
	private JSpinner spinnerFreqs;
	private JSpinner spinnerDisps;
	private JSpinner spinnerUnits;
	private BidiMap<String, Corpus.FL> unitsMap = new DualHashBidiMap<>();

	public ParamsWords() {
	  	// Loading happens here, before initComponents, because the spinner models are built from
	  	// these vectors and the map; if the order were reversed, the models would receive null
	  	// lists and fail.
	  	String DISP_SCRIPT_DIR = GUISettingsManager.getString("stats.dir.keyword.dispersion");
	  	dispVector = new Vector<>(GUISettingsManager.model.getStats(DISP_SCRIPT_DIR));
	  	dispersion = dispVector.get(0);
	  	String FREQ_SCRIPT_DIR = GUISettingsManager.getString("stats.dir.keyword.frequency");
	  	// Needs at least two entries, since get(1) seeds frequencySecond; the dispersion list
	  	// above needs at least one.
	  	freqVector = new Vector<>(GUISettingsManager.model.getStats(FREQ_SCRIPT_DIR));
	  	frequencyMain = freqVector.get(0);
	  	frequencySecond = freqVector.get(1);
	  	unitsMap.put("Type", Corpus.FL.TOKEN);
	  	unitsMap.put("Lemma", Corpus.FL.LEMMA);
	  	unitsMap.put("Part of speech", Corpus.FL.POS);		
	   	initComponents();
	}
        
	private void initComponents() {
	    this.setTitle("Word Parameters");
		JPanel panel = new JPanel(new MigLayout("fill","[grow][grow][grow][grow][grow]","[grow][grow][grow][grow]"));
	    JLabel label = new JLabel("Frequency");
	  	panel.add(label, "right");		

	    SpinnerListModel freqsModel = new SpinnerListModel(freqVector);
        spinnerFreqs = new JSpinner(freqsModel);
        setSpinnerNoEdit(spinnerFreqs);
        panel.add(spinnerFreqs, "width 200:200:200, wrap, growx");
	    label = new JLabel("Dispersion");
      	panel.add(label, "right");        
        SpinnerListModel dispsModel = new SpinnerListModel(dispVector);
        spinnerDisps = new JSpinner(dispsModel);
        setSpinnerNoEdit(spinnerDisps);
        panel.add(spinnerDisps, "width 200:200:200, wrap, growx");
	  	label = new JLabel("Unit");
	  	panel.add(label, "right");
	    // The labels follow the hash order of the map's key set, not the order of the put calls.
	    SpinnerListModel unitsModel = new SpinnerListModel(unitsMap.keySet().toArray());
	  	spinnerUnits = new JSpinner(unitsModel);
        setSpinnerNoEdit(spinnerUnits);
	  	panel.add(spinnerUnits, "width 200:200:200, wrap, growx");	    
		List<String> rows = new ArrayList<>();
		rows.add("Type");
		rows.add("Frequency");
		rows.add("Dispersion");
		createFilter(panel, rows);		
		
	    panel.add(new JSeparator(), "span, grow, split 3, center, wrap, bottom");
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

	    	  frequencyMain = (GroovyComparisonShim) spinnerFreqs.getValue();
	    	  // With frequency statistics [A, B, C], choosing A pairs it with B, and choosing B or
	    	  // C pairs it with A.
	    	  frequencySecond = freqVector.get(frequencyMain.equals(freqVector.get(0)) ? 1 : 0);
	    	  dispersion = (GroovyComparisonShim) spinnerDisps.getValue();
	    	  // Turns the shown label back into a Corpus.FL through the map.
	    	  frequencyList = unitsMap.get(spinnerUnits.getValue());
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100, span, split 3, center");

	    button = new JButton("Reset");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {

	    	  // Reset commits the defaults at once, without hiding the dialog, and then moves each
	    	  // spinner to show them.
	    	  frequencyMain = freqVector.get(0);
	    	  frequencySecond = freqVector.get(1);
	    	  dispersion = dispVector.get(0);
	    	  frequencyList = Corpus.FL.TOKEN;
	    	  spinnerFreqs.setValue(frequencyMain);
	    	  spinnerDisps.setValue(dispersion);
	    	  spinnerUnits.setValue(unitsMap.getKey(frequencyList));
	    	  filterReset();
	      }
	    });
	    panel.add(button, "width 100:100:100");
	    
	    button = new JButton("Cancel");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // Cancel keeps every field at its last committed value.
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100");		
	}

	public Corpus.FL getFrequencyList() {

		return frequencyList;
	}
	
	public GroovyComparisonShim getFrequencyMain(){

		return frequencyMain;
	}

	/**
	 * Returns the partner chosen on the last OK or Reset, or the second loaded statistic if
	 * neither has run.
	 */
	public GroovyComparisonShim getFrequencySecond() {

		return frequencySecond;
	}	
	
	public GroovyComparisonShim getDispersion(){

		return dispersion;
	}	
}
