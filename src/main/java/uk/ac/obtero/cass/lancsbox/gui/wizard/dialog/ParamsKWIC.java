/*
 * Modal dialog for KWIC settings: the context size, from 0 to 10, and a display mode picked by
 * label and mapped to Token.DM. OK stores the spinner values in context and displayText, which
 * getContext and getDisplayText return. Reset writes the defaults into the fields and the spinners
 * together. Cancel only hides the dialog and does not put the confirmed values back into the
 * spinners.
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
import org.apache.log4j.Logger;

import uk.ac.obtero.cass.lancsbox.model.Token;

@SuppressWarnings("serial")
public class ParamsKWIC extends DialogBase
{
	private static final Logger log = Logger.getLogger(ParamsKWIC.class);
	/**
	 * Confirmed context size; only OK sets it from the spinner, and Reset sets it to 5.
	 */
	private int context = 5;
	private Token.DM displayText = Token.DM.TOKEN;
	/**
	 * Maps display labels to Token.DM both ways, so the spinner shows labels while the field holds
	 * the enum value.
	 */
	private BidiMap<String,Token.DM> map = new DualHashBidiMap<String,Token.DM>();
	private JSpinner spinnerContext;
	private JSpinner spinnerDisplay;
	private String filter;

	public ParamsKWIC()
	{
		initComponents();
		
	}

	private void initComponents()
	{
		this.setTitle("KWIC Parameters");

		JPanel p = new JPanel(new MigLayout("fillx", "[grow][grow][grow][grow][grow]", "[grow][grow][grow][shrink 0][shrink 0]"));
		JLabel label = new JLabel("Context");
	
		p.add(label, "right");

		SpinnerNumberModel spinnerContextModel = new SpinnerNumberModel(this.context, 0, 10, 1);
		this.spinnerContext = new JSpinner(spinnerContextModel);
		p.add(this.spinnerContext, "width 200:200:600, wrap, growx");
		this.setSpinnerNoEdit(spinnerContext);
		
		label = new JLabel("Display");
		p.add(label, "right");

		map.put("Plain text", Token.DM.TOKEN);
		map.put("Text with POS", Token.DM.POS);
		map.put("Lemmatized text", Token.DM.LEMMA);
		map.put("All annotation", Token.DM.ALL);
		// The spinner follows the hash-based key order of the map, not the order the labels were
		// put in; setValue below then selects the label for the current mode.
		SpinnerListModel spinnerDisplayModel = new SpinnerListModel(map.keySet().toArray());
		this.spinnerDisplay = new JSpinner(spinnerDisplayModel);
		p.add(this.spinnerDisplay, "width 200:200:600, wrap, growx");
		this.spinnerDisplay.setValue(map.getKey(displayText));
		this.setSpinnerNoEdit(this.spinnerDisplay);
		
		
		// filter
		List<String> filterHeads = new ArrayList<String>();
		filterHeads.add("Index");
		filterHeads.add("File");
		filterHeads.add("Left");
		filterHeads.add("Node");
		filterHeads.add("Right");
		this.createFilter(p, filterHeads);
		
		p.add(new JSeparator(), "span, grow, split 2, center, wrap, bottom");
		
		this.createButtons(p);

		// final
		this.add(p);
		this.pack();
		this.setResizable(false);
	}

	private void createButtons(JPanel p)
	{
		JButton button = new JButton("OK");
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The number model holds Integer values, so the cast unboxes them; map.get turns
				// the chosen label back into its Token.DM.
				ParamsKWIC.this.context = (int) spinnerContext.getValue();
				ParamsKWIC.this.displayText = (Token.DM) map.get(spinnerDisplay.getValue());
				log.info("### filter: " + ParamsKWIC.this.filter);
				ParamsKWIC.this.setVisible(false);
			}
		});
		p.add(button, "width 100:100:100, span, split 3, center");

		button = new JButton("Reset");
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent paramActionEvent)
			{
				// Reset stores the defaults in the confirmed fields at once, so they stay at 5 and
				// TOKEN even if Cancel follows.
				ParamsKWIC.this.context = 5;
				ParamsKWIC.this.displayText = Token.DM.TOKEN;
				spinnerContext.setValue(ParamsKWIC.this.context);
				spinnerDisplay.setValue(map.getKey(ParamsKWIC.this.displayText));
				filterReset();
			}
		});

		p.add(button, "width 100:100:100");
		button = new JButton("Cancel");
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent paramActionEvent)
			{
				// Copies nothing, so context and displayText keep the values from the last OK or
				// Reset.
				ParamsKWIC.this.setVisible(false);
			}
		});

		p.add(button, "width 100:100:100");
	}

	public int getContext()
	{
		return this.context;
	}

	public Token.DM getDisplayText()
	{
		return this.displayText;
	}
}
