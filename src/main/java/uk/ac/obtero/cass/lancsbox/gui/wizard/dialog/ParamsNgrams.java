/*
 * Collects the settings for an n-gram listing: a main frequency statistic, a dispersion statistic,
 * a unit and an n-gram size from 1 to 10, next to the base dialog's filter over File, Tokens,
 * Frequency and Relative Freq. rows. The constructor fills the statistic choices from two
 * directories named in the GUI settings and builds every control before packing. The fields hold
 * the committed settings. OK copies the spinners into them, Reset puts the defaults back into both
 * fields and spinners, and Cancel only hides the dialog, so the getters return the defaults until
 * OK or Reset runs.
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
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class ParamsNgrams extends DialogBase {

	private Corpus.FL unit = Corpus.FL.TOKEN;
	private int ngrams = 2;
	/**
	 * freqSecond is one of the first two frequency statistics, whichever freqMain is not; it is
	 * set at construction, on OK and on Reset.
	 */
	private GroovyComparisonShim freqMain, freqSecond, disp;
	private JSpinner spinnerFreq;
	/**
	 * Maps each unit label both ways, so the shown label can be turned into a Corpus.FL and the
	 * current value back into its label.
	 */
	private BidiMap<String, Corpus.FL> unitMap = new DualHashBidiMap<>();
	private JSpinner spinnerUnits;
	private JSpinner spinnerDisp;
	private JSpinner spinnerNgrams;
	private Vector<GroovyComparisonShim> freqVector;
	private Vector<GroovyComparisonShim> dispVector;
	
	public ParamsNgrams() {
		initComponents();
	}

	private void initComponents() {
	    this.setTitle("Ngrams Parameters");
	    JPanel panel = new JPanel(new MigLayout("fill","[right][grow][grow][grow][grow]","[grow][grow][grow][grow][grow 0, shrink 0][grow 0, shrink 0]"));
	    //raw frequency compar
	    JLabel label = new JLabel("Frequency");
	  	panel.add(label, "right");
	  	String FREQ_SCRIPT_DIR = GUISettingsManager.getString("stats.dir.keyword.frequency");
	  	// The model must return at least two frequency statistics, because the first two become
	  	// the defaults for freqMain and freqSecond; with fewer, get(1) throws.
	  	freqVector = new Vector<>(GUISettingsManager.model.getStats(FREQ_SCRIPT_DIR));
	  	freqMain = freqVector.get(0);
	  	freqSecond = freqVector.get(1);
	    SpinnerListModel spinnerModel = new SpinnerListModel (freqVector);
	    spinnerFreq = new JSpinner(spinnerModel);
		setSpinnerNoEdit(spinnerFreq);
	    panel.add(spinnerFreq, "width 200:200:600, wrap, growx");
	    //dispersion
		label = new JLabel("Dispersion");
      	panel.add(label, "right");
	  	String DISP_SCRIPT_DIR = GUISettingsManager.getString("stats.dir.keyword.dispersion");
	  	// The dispersion list needs at least one entry to supply the default.
	  	dispVector = new Vector<>(GUISettingsManager.model.getStats(DISP_SCRIPT_DIR));
	  	disp = dispVector.get(0);
	  	SpinnerListModel spinnerDispModel = new SpinnerListModel(dispVector);
	  	spinnerDisp = new JSpinner(spinnerDispModel);
		setSpinnerNoEdit(spinnerDisp);
	  	panel.add(spinnerDisp, "width 200:200:600, wrap, growx");
	  	//type/unit
	  	unitMap.put("Type", Corpus.FL.TOKEN);
	  	unitMap.put("Lemma", Corpus.FL.LEMMA);
	  	unitMap.put("Part of speech", Corpus.FL.POS);
	  	label = new JLabel("Unit");
	  	panel.add(label, "right");
	  	// The labels come from a DualHashBidiMap key set, so the spinner lists them in hash order
	  	// rather than in the order they were put in.
	  	SpinnerListModel unitsModel = new SpinnerListModel(unitMap.keySet().toArray());
	  	spinnerUnits = new JSpinner(unitsModel);
		setSpinnerNoEdit(spinnerUnits);
	  	panel.add(spinnerUnits, "width 200:200:600, wrap, growx");
	  	// Shows the label of the default unit, "Type"; the value must be one of the model's
	  	// entries or the spinner rejects it.
	  	spinnerUnits.setValue(unitMap.getKey(unit));
	  	//ngrams
	    label = new JLabel("Size of Ngrams");
	  	panel.add(label, "right");
	    // Starts at the default size 2 and steps by 1 between 1 and 10.
	    SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel(ngrams, 1, 10, 1);
	    spinnerNgrams = new JSpinner(spinnerNumberModel);
		setSpinnerNoEdit(spinnerNgrams);
	    panel.add(spinnerNgrams, "width 200:200:600, wrap, growx");
	    List<String> rows = new ArrayList<>();
	    rows.add("File");
	    rows.add("Tokens");
	    rows.add("Frequency");
	    rows.add("Relative Freq. per 10k");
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
	    	  // The fields change only here and in Reset, never while the user turns the spinners.
	    	  freqMain = (GroovyComparisonShim) spinnerFreq.getValue();
	    	  // With statistics [A, B, C], choosing A pairs it with B, and choosing B or C pairs
	    	  // it with A.
	    	  freqSecond = freqVector.get(freqMain.equals(freqVector.get(0)) ? 1 : 0);
	    	  disp = (GroovyComparisonShim) spinnerDisp.getValue();
	    	  // Looks the shown label up in the map to recover the unit.
	    	  unit = unitMap.get(spinnerUnits.getValue());
	    	  // The number model holds Integer values, which this cast unboxes.
	    	  ngrams = (int)spinnerNgrams.getValue();
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100, span, split 3, center");

	    button = new JButton("Reset");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // Reset commits the defaults to the fields at once, without hiding the dialog, and
	    	  // then moves each spinner to match.
	    	  freqMain = freqVector.get(0);
	    	  freqSecond = freqVector.get(1);
	    	  disp = dispVector.get(0);
	    	  unit = Corpus.FL.TOKEN;
	    	  ngrams = 2;
	    	  spinnerFreq.setValue(freqMain);
	    	  spinnerDisp.setValue(disp);
	    	  spinnerUnits.setValue(unitMap.getKey(unit));
	    	  spinnerNgrams.setValue(ngrams);
	    	  filterReset();
	      }
	    });
	    panel.add(button, "width 100:100:100");
	    
	    button = new JButton("Cancel");
	    button.addActionListener(new ActionListener() {
	      @Override
	      public void actionPerformed(ActionEvent arg0) {
	    	  // The fields keep their last committed values, so the getters still return the
	    	  // previous settings.
	    	  setVisible(false);
	      }
	    });
	    panel.add(button, "width 100:100:100");
	}

	public GroovyComparisonShim getDisp() {

		return disp;
	}

	public GroovyComparisonShim getFreqMain() {

		return freqMain;
	}
	
	/**
	 * Returns the partner chosen on the last OK or Reset, or the second loaded statistic if
	 * neither has run.
	 */
	public GroovyComparisonShim getFreqSecond() {

		return freqSecond;
	}	

	public Corpus.FL getUnit() {

		return unit;
	}

	public int getNgrams() {

		return ngrams;
	}
}
