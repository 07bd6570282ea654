/*
 * Base for the wizard's modal, always-on-top parameter dialogs: it sets the window icon, hides the
 * dialog on Escape, and can add a filter row. The filter controls are found again later by their
 * component names, not kept in fields. createFilter must run while the subclass builds its panel,
 * before getFilter or filterReset can find anything, and it adds the row only when enableFilter is
 * set.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.dialog;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;

@SuppressWarnings("serial")
public class DialogBase extends JDialog
{
	/**
	 * While this is false, createFilter adds no controls, so getFilter returns null and
	 * filterReset has nothing to click.
	 */
	private boolean enableFilter = false;
	public DialogBase()
	{
		Toolkit kit = Toolkit.getDefaultToolkit();
		Image img = kit.getImage("resources/images/icon.png");
		this.setIconImage(img);
		this.setAlwaysOnTop(true);
		this.setModal(true);
	}
	
	/**
	 * Overridden so the Escape binding exists on the root pane from construction, and
	 * WHEN_IN_FOCUSED_WINDOW fires it whichever child has focus. Escape only hides the dialog, so
	 * a subclass's Cancel handler does not run.
	 */
	@Override
	protected JRootPane createRootPane() 
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        // hide the dialog when Escape is pressed
        rootPane.registerKeyboardAction(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
	}
	/**
	 * Stops typing in the spinner's text field, so the arrows are the only way to change the
	 * value; the white background keeps the field from looking disabled. The editor must be a
	 * JSpinner.DefaultEditor, or the cast throws.
	 */
	protected void setSpinnerNoEdit(JSpinner spinner)
	{
		JFormattedTextField tf = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
		tf.setEditable(false);
		tf.setBackground(Color.white);
	}
	
	/**
	 * The spinner, the "not" box and the text field start disabled, and the Enable box's listener
	 * switches all three together. The wizard.enable_filter property, default true, decides
	 * whether the Enable box can be used at all.
	 */
	protected void createFilter(JPanel p, List<String> filterHeads)
	{
		if (!enableFilter)
			return;
		// filter
		JLabel label = new JLabel("Filter");
		p.add(label, "right");

		SpinnerListModel spinnerQuantityModel = new SpinnerListModel(filterHeads.toArray());
		JSpinner spinner = new JSpinner(spinnerQuantityModel);
		spinner.setName("filter_spinner");
		p.add(spinner, "width 200:200:600, growx");
		this.setSpinnerNoEdit(spinner);
		
		JCheckBox checkbox = new JCheckBox("not");
		checkbox.setName("filter_not_checkbox");
		p.add(checkbox, "grow");
		
		// filter text field
		JTextField textFieldFilter = new JTextField();
		textFieldFilter.setName("filter_textfield");
		p.add(textFieldFilter, "width 200:200:600, grow");
		// filter checkbox: enabled
		final JCheckBox checkbox2 = new JCheckBox("Enable");
		checkbox2.setName("filter_enable_checkbox");
		p.add(checkbox2, "grow, wrap");
		
		spinner.setEnabled(false);
		checkbox.setEnabled(false);
		textFieldFilter.setEnabled(false);
		checkbox2.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				spinner.setEnabled(checkbox2.isSelected());
				checkbox.setEnabled(checkbox2.isSelected());
				textFieldFilter.setEnabled(checkbox2.isSelected());
			}
		});
		checkbox2.setEnabled( WizardProperties.getProperty("wizard.enable_filter", true));
	}
	
	/**
	 * Builds "column:not:text" or "column::text"; for example column Node, "not" unticked and text
	 * "the" give "Node::the". Returns null when the Enable box is absent or unticked, or when the
	 * text is blank.
	 */
	protected String getFilter()
	{
		JCheckBox checkbox = (JCheckBox) GUIUtils.getComponentByName(this.getComponents(), "filter_enable_checkbox");
		if (checkbox == null || !checkbox.isSelected())
			return null;
		JSpinner spinner = (JSpinner) GUIUtils.getComponentByName(this.getComponents(), "filter_spinner");
		JCheckBox checkbox2 = (JCheckBox) GUIUtils.getComponentByName(this.getComponents(), "filter_not_checkbox");
		JTextField textfield = (JTextField) GUIUtils.getComponentByName(this.getComponents(), "filter_textfield");
		String rv = "";
		if (spinner != null)
			rv = (String)spinner.getValue();
		if (checkbox2 != null)
			rv += ":" + (checkbox2.isSelected() ? ("not") : ("") );
		if (textfield != null)
		{
			String text = textfield.getText();
			if (text.trim().isEmpty())
				return null;
			rv += ":" + textfield.getText();
		}
		
		return rv;
	}
	

	/**
	 * doClick toggles the Enable box and fires its listener, so the other filter controls follow
	 * the box's new state.
	 */
	protected void filterReset()
	{
		JCheckBox checkbox = (JCheckBox) GUIUtils.getComponentByName(this.getComponents(), "filter_enable_checkbox");
		if (checkbox != null)
			checkbox.doClick();
	}
}
