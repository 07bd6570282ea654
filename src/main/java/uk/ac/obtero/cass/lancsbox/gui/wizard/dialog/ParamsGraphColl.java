/*
 * Modal dialog that collects GraphColl settings: the left and right spans, a collocation
 * statistic, its threshold, an optional collocation-frequency threshold, and the unit (type, lemma
 * or part of speech). The fields left, right, stats, sVal, oVal and units hold the last confirmed
 * values, and the getters return them. The widgets hold edits still in progress. OK checks the
 * inputs and copies the widgets into the fields through backupChanges, and Cancel copies the
 * fields back into the widgets through cancelChanges. Because the dialog is modal, callers read
 * the getters after setVisible(true) returns.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.popups.CodePopup;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

@SuppressWarnings("serial")
public class ParamsGraphColl extends DialogBase
{

	/**
	 * Confirmed span on each side of the node; after construction only backupChanges changes these
	 * values.
	 */
	private int left = 5;
	private int right = 5;
	private GroovyComparisonShim stats;
	/**
	 * Confirmed statistic threshold, first taken from the "s" term of the default statistic's
	 * threshold code.
	 */
	private double sVal;
	/**
	 * Confirmed frequency threshold; it keeps its earlier value when the frequency field is empty
	 * at OK.
	 */
	private double oVal;
	private Corpus.FL units = Corpus.FL.TOKEN;
	private JSpinner spinnerStats;
	private Vector<GroovyComparisonShim> statsVector;
	private JTextField sfield;
	private JTextField ofield;
	private JSpinner spinnerLeft;
	private JSpinner spinnerRight;
	/**
	 * Two-way map between unit labels and Corpus.FL, so a spinner label and a stored unit can be
	 * converted either way.
	 */
	private BidiMap<String,Corpus.FL> map = new DualHashBidiMap<String,Corpus.FL>();
	private JSpinner spinnerUnits;

	public ParamsGraphColl()
	{
		initComponents();
	}

	private void initComponents()
	{
		this.setTitle("GraphColl Parameters");

		JPanel p = new JPanel(new MigLayout("fillx", "[right][grow][grow]", "[grow][grow][grow][grow][grow][grow][grow][grow]"));
		JLabel label = new JLabel("Left");
		p.add(label, "right");

		SpinnerNumberModel spanModelLeft = new SpinnerNumberModel(this.left, 0, 25, 1);
		this.spinnerLeft = new JSpinner(spanModelLeft);
		p.add(this.spinnerLeft, "width 200:200:200, wrap, growx");

		label = new JLabel("Right");
		p.add(label, "right");

		SpinnerNumberModel spanModelRight = new SpinnerNumberModel(this.left, 0, 25, 1);
		this.spinnerRight = new JSpinner(spanModelRight);
		p.add(this.spinnerRight, "width 200:200:200, wrap, growx");
		
		// The statistics come from the model for the configured collocate directory. The first one
		// is the default and the Reset target, so an empty list throws here.
		String STATS = GUISettingsManager.getString("stats.dir.collocate");
		this.statsVector = new Vector<GroovyComparisonShim>(GUISettingsManager.model.getStats(STATS));
		this.stats = statsVector.get(0);	
		SpinnerListModel statsModel = new SpinnerListModel(statsVector);
		this.spinnerStats = new JSpinner(statsModel);
		// Choosing another statistic reloads both threshold fields from that statistic's code. The
		// frequency field is enabled only if the code has an o11 term.
		this.spinnerStats.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				HashMap<String, String> list = getCodeValues();
				sfield.setText(list.get("s"));
				ofield.setText(list.get("o11"));
				updateControls();
			}
		});
		label = new JLabel("Statistics");
		p.add(label, "right");
		p.add(this.spinnerStats, "width 200:200:200, wrap, growx");
		label = new JLabel("Statistic Value");
		p.add(label, "right");
		this.sfield = new JTextField();
		this.sfield.setEnabled(true);
		p.add(sfield, "width 200:200:200, wrap, growx");
		
		label = new JLabel("Collocation Frequency");
		p.add(label, "right");
		this.ofield = new JTextField();
		p.add(ofield, "width 200:200:200, wrap, growx");
		HashMap<String, String> list = getCodeValues();
		list.containsKey("ab");
		sfield.setText(list.get("s"));
		ofield.setText(list.get("o11"));
		// The default statistic's code must contain an "s" threshold, or parseDouble(null) throws
		// NullPointerException during construction.
		this.sVal = Double.parseDouble(list.get("s"));
		if (list.get("o11") != null)
			this.oVal = Double.parseDouble(list.get("o11"));
		updateControls();
		
		
		label = new JLabel("Unit");
		p.add(label, "right");
		map.put("Type", Corpus.FL.TOKEN);
		map.put("Lemma", Corpus.FL.LEMMA);
		map.put("Part of speech", Corpus.FL.POS);
		// The labels appear in the order of the hash-based key set, not in the order they were put
		// in.
		SpinnerListModel unitsModel = new SpinnerListModel(map.keySet().toArray());
		spinnerUnits = new JSpinner(unitsModel);
		p.add(spinnerUnits, "width 200:200:200, wrap, growx");
		spinnerUnits.setValue(map.getKey(units));
		
		
		// filter
		List<String> filterHeads = new ArrayList<String>();
		filterHeads.add("Index");
		filterHeads.add("Status");
		filterHeads.add("Stat 1");
		filterHeads.add("Collocate");
		filterHeads.add("Stat");
		filterHeads.add("Freq (coll)");
		filterHeads.add("Freq (orpus)");
		this.createFilter(p, filterHeads);
		
		
		p.add(new JSeparator(), "span, grow, split 2, center, wrap, bottom");
		
		this.createButtons(p);

		
		
		// final
		this.add(p);
		this.pack();
		this.setResizable(false);
	}
	
	/**
	 * The frequency field can be edited only when the current code has an o11 term. Otherwise it
	 * is cleared, and backupChanges then keeps the earlier oVal.
	 */
	private void updateControls()
	{
		this.ofield.setEnabled( getCodeValues().get("o11") != null);
		if (getCodeValues().get("o11") == null)
			this.ofield.setText("");
	}
	
	// extracts the numeric thresholds (s, o11, c1) from the statistic's threshold code
	private HashMap<String, String> getCodeValues()
	{
		GroovyComparisonShim shim = (GroovyComparisonShim)spinnerStats.getValue();
		String code = GUISettingsManager.getThresholdCode(shim);
		
		  // Captures name, operator run and number; "s >= 3.0 && o11 >= 5" gives {s=3.0, o11=5}. A
		  // repeated name keeps its last value.
		  Matcher regex = Pattern.compile(CodePopup.CODE_REGEX).matcher(code);
		  // A LinkedHashMap keeps the thresholds in the order they appear in the code.
		  HashMap<String, String> vals = new LinkedHashMap<>();
		  while(regex.find()) {
			    String name = regex.group(1);
			    String valString = regex.group(3);
			    vals.put(name, valString);
			}
		return vals;
	}

	public Corpus.FL getUnits()
	{
		return this.units;
	}

	public GroovyComparisonShim getStats()
	{
		return this.stats;
	}

	public double getSVal()
	{
		return this.sVal;
	}

	public double getOVal()
	{
		return this.oVal;
	}

	public int getLeft()
	{
		return this.left;
	}

	public int getRight()
	{
		return this.right;
	}
	
	private void createButtons(JPanel p)
	{
		JButton button = new JButton("OK");
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Both values stay null if parsing fails, and a failed s parse skips the o parse.
				// The check below uses whether the frequency field is enabled to decide if a null
				// oval is an error.
				Double sval = null;
				Double oval = null;
				try {
					sval = Double.parseDouble(sfield.getText());
					oval = ofield.isEnabled() ?  Double.parseDouble(ofield.getText()) : null;
				} catch (NumberFormatException ex) {}			
				
				// A new always-on-top frame is the parent of the error dialogs, so they appear
				// above this always-on-top dialog.
				JFrame baseContainer = new JFrame();
				baseContainer.setAlwaysOnTop(true);
				
				if (sval == null || (ofield.isEnabled() && oval == null) ) {
					JOptionPane.showMessageDialog(baseContainer, "Insert numerical values.", "Field error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					baseContainer = null;
					return;
				}
			
				int left = (int)spinnerLeft.getValue();
				int right = (int)spinnerRight.getValue();
				 // One side may be zero, as with Left 0 and Right 5, but not both.
				 if (left == 0 && right == 0) {
					JOptionPane.showMessageDialog(baseContainer, "Only one of the fields \"Left\" or \"Right\" can be set to 0.", "Field error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					baseContainer = null;
					return;
			     }
				
				baseContainer = null;
				// Runs only after both checks pass, so the parseDouble calls in backupChanges get
				// numeric text.
				backupChanges();
				ParamsGraphColl.this.setVisible(false);
			}
		});
		p.add(button, "width 100:100:100, span, split 3, center");
		
		// Reset changes only the widgets, and the confirmed fields keep their values until OK.
		// Setting the statistic may fire its change listener, and the "5" written afterwards
		// replaces the threshold that the listener loaded.
		button = new JButton("Reset");
		button.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				spinnerLeft.setValue(5);
				spinnerRight.setValue(5);
				spinnerStats.setValue(statsVector.get(0));
				sfield.setText("5");
				spinnerUnits.setValue(map.getKey(Corpus.FL.TOKEN));
				updateControls();
				filterReset();
			}
		});
		p.add(button, "width 100:100:100");
		button = new JButton("Cancel");
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				cancelChanges();
				ParamsGraphColl.this.setVisible(false);
			}
		});
		p.add(button, "width 100:100:100");
	}

	/**
	 * Restores the widgets from the confirmed fields, so an sVal of 3 shows as "3.0". The
	 * statistic change listener may run first, and the setText calls that follow overwrite what it
	 * loaded.
	 */
	private void cancelChanges()
	{
		spinnerLeft.setValue(this.left);
		spinnerRight.setValue(this.right);
		spinnerStats.setValue(this.stats);
		sfield.setText(Double.toString(this.sVal));
		ofield.setText(Double.toString(this.oVal));
		spinnerUnits.setValue(map.getKey(this.units));
		updateControls();
	}
	
	/**
	 * Copies the widgets into the confirmed fields and converts the unit label back to Corpus.FL
	 * through the two-way map. An empty frequency field leaves oVal unchanged.
	 */
	private void backupChanges()
	{
		this.stats = (GroovyComparisonShim)spinnerStats.getValue();
		this.left = (int)spinnerLeft.getValue();
		this.right = (int)spinnerRight.getValue();
		this.sVal = Double.parseDouble(sfield.getText());
		if (ofield.getText().length() > 0)
			this.oVal = Double.parseDouble(ofield.getText());
		this.units = map.get(spinnerUnits.getValue());
	}
}
