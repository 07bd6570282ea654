/*
 * Shows model log output in a read-only, word-wrapped text area, with buttons to save the text as
 * a .txt file or clear it. writeln appends each message with the platform line separator, counts
 * the lines that adds into newlines, and drops the oldest lines once that count passes MAX_LINES.
 * removeLines and clear keep the counter in step with the displayed text.
 */
package uk.ac.obtero.cass.lancsbox.gui.log;

import com.esotericsoftware.minlog.Log;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.TabPanel;
import uk.ac.obtero.cass.lancsbox.model.log.ModelLogListener;

@SuppressWarnings("serial")
public class LogTabPanel extends TabPanel  implements ActionListener, ModelLogListener {
	private JTextArea log;
	private JScrollPane logScrollPane;
	private JButton deleteButton = new JButton(GUISettingsManager.getString("buttons.generic.clear"));
	private JButton saveButton = new JButton(GUISettingsManager.getString("buttons.generic.save"));
	private long newlines = 0L; // Number of lines currently in the text area 
	/**
	 * Parsed once when the panel is built, so a setting that is not a whole number makes
	 * Long.parseLong throw NumberFormatException from the constructor.
	 */
	private long MAX_LINES = Long.parseLong(GUISettingsManager.getString("settings.log.scrollback_limit"));
	
	public LogTabPanel(JTabbedPane parent, String name) {
		super(parent, name, true);
		configureLayout();
	}
	
	public LogTabPanel(JTabbedPane parent) {
		this(parent, GUISettingsManager.getString("tabs.name.log"));
	}
	
	/**
	 * Configure the layout of the Log tab.
	 */
	private void configureLayout() {
		log = new JTextArea();
		
		Font font = new Font("Courier", Font.PLAIN, 11);
		log.setFont(font);
		log.setLineWrap(true);
		log.setWrapStyleWord(true);
		log.setEditable(false);
		
		DefaultCaret caret = (DefaultCaret)log.getCaret();
		// ALWAYS_UPDATE moves the caret on every document change, so the scroll pane keeps
		// following the newest appended text.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		logScrollPane = new JScrollPane(log);
		
		deleteButton.setActionCommand("clear-log");
		saveButton.setActionCommand("save-log");
		deleteButton.addActionListener(this);
		saveButton.addActionListener(this);
		
		this.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.ipady = 10;
		gbc.ipadx = 10;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// The log spans all three grid columns; the buttons sit in columns 0 and 2, leaving column
		// 1 empty between them.
		gbc.gridwidth = 3;
		gbc.insets = new Insets(10, 10, 0, 10);
		add(logScrollPane, gbc); 


		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		// The same constraints object is reused, so this padding and the zero weights also apply
		// to the clear button below.
		gbc.ipadx = 100;
		gbc.ipady = 20;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 10, 10, 0);
		add(saveButton, gbc);
		
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		add(deleteButton, gbc);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Log.debug("log", "Action performed: " + e);
		// These command strings are the ones assigned to the buttons in configureLayout.
		switch(e.getActionCommand()) {
		case "save-log":
			Log.info("SAVE");
			try {
				GUIUtils.showSaveStringToDisk(log.getText(), "txt", new FileNameExtensionFilter("Text files", "txt"));
			} catch(IOException ioe) { 
				GUIUtils.showWarning("Failed to save log: " + ioe.getMessage());
			}
			break;
		case "clear-log":
			Log.info("CLEAR");
			clear();
			break;
		default:
			Log.error("Log panel", "Unrecognised action command");
		}
	}
	
	/**
	 * Removes linesToRemove lines from the text area. Also updates the 'newlines' variable. 
	 * JTextArea offers no direct truncation, so setText is used.
	 * 
	 * @param linesToRemove Number of lines to remove (ie. starting from the beginning). 
	 */
	private void removeLines(long linesToRemove) {
		String textareaString = log.getText();
		String newline = System.getProperty("line.separator");
		int offset = 0; 
		for (int i = 0; i < linesToRemove; i++) {
			// Each pass finds the next separator after the previous match, and the text from that
			// separator onward is kept; with "\n", text "a\nb\nc\n" and two lines to remove, the
			// matches are at 1 then 3, leaving "\nc\n".
			offset = textareaString.indexOf(newline, offset + newline.length());
			if(offset == -1) {
				// fewer lines than requested - clear everything
				this.clear();
				return;
			}
		}
	 	log.setText(textareaString.substring(offset));
		// The counter drops by the requested amount, not by a recount of the remaining text.
		newlines -= linesToRemove;
	}
	
	/**
	 * Clears all content from the log. Resets newlines to 0.
	 */
	private void clear() {
		this.log.setText("");
		newlines = 0L;
	}
	
	@Override
	public void writeln(String s) {
		String separator = System.getProperty("line.separator");
		// separators inside s, plus the one appended below
		long newNewlines = (s.length() - s.replace(separator, "").length()) / separator.length() + 1;
		newlines += newNewlines;
		log.append(s + separator);
		// trim the oldest lines once the scrollback limit is exceeded
	    if (newlines > MAX_LINES) {
	    	// For example, with MAX_LINES 1000 and newlines at 1002, two lines are removed.
	    	removeLines(newlines - MAX_LINES);
	    }
	}
}
