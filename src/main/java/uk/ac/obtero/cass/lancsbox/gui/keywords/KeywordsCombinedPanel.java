package uk.ac.obtero.cass.lancsbox.gui.keywords;

import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.ParentActionListener;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.popups.CodePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.KeywordsCodePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.StatSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.DisplayedRowsChangeListener;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * This class shows two KeywordLists compared statistically.
 */
public class KeywordsCombinedPanel extends JPanel implements GCPanel, ActionListener {

	protected static final String STAT_SET = GUISettingsManager.getString("stats.dir.keyword.statistic");

	// Column IDs:
	protected static final int KEYWORD_WORD_COLUMN = 0;
	protected static final int KEYWORD_FREQ_COLUMN = 1;
	protected static final int KEYWORD_DISP_COLUMN = 2;
	protected static final int KEYWORD_FREQ2_COLUMN = 3;
	protected static final int KEYWORD_DISP2_COLUMN = 4;
	protected static final int STAT_COLUMN = 5;

	protected static final Object[] COLUMNS_DEFAULT = { "Word", "Frequency 1", "Dispersion 1", "Frequency 2", "Dispersion 2", "Statistic" };
	/**
	 * Per-instance copy, so header edits in display, getResults and setFrequencyList never alter
	 * COLUMNS_DEFAULT.
	 */
	protected Object[] columns = COLUMNS_DEFAULT.clone();

	// content wrapping for headers
	protected static final String COL_START = "<html>";
	/**
	 * Holds the closing bracket that COL_MIDDLE opens.
	 */
	protected static final String COL_END = ")</html>";
	protected static final String COL_MIDDLE = "</br> (";
	
	// stat selector
	protected JDialog statPopup = null;
	
	// threshold
	protected JDialog thresholdPopup = null;
	// current stat
	protected GroovyComparisonShim stat = null;
	// current threshold
	protected String threshold = null;
	
	// Current models
	protected BagOfWords target = null;
	protected BagOfWords reference = null;
	
	// swing worker to calculate stats
	protected SwingWorker statThread = null;
	
	protected ParentActionListener parent = null;

	// The saved frequency list
	// initialise with defaults
	private Corpus.FL frequencyList = Corpus.FL.TOKEN;

	private Keywords kw;

	/**
	 * Creates the panel for the given frequency list
	 */
	public KeywordsCombinedPanel(Corpus.FL frequencyList) {
		// Components must exist before the statistic label and the table's frequency list are set
		// below.
		initComponents();
		
		// column rendering setup
		comparison.setTypeColumnIndex(KEYWORD_WORD_COLUMN);
		
		// setup default stat
		setStat((GroovyComparisonShim) GUISettingsManager.model.getStats(STAT_SET).iterator().next());
		setFrequencyList(frequencyList);
	}
	
	public void setCorpora(BagOfWords target, BagOfWords reference) {
		this.target = target;
		this.reference = reference;
		// Cleared first so corpora from a previous comparison do not linger; only Corpus instances
		// are registered with the table.
		this.comparison.clearCorpora();
		if (target instanceof Corpus) {
			comparison.addCorpus((Corpus)target);
		}
		if (reference instanceof Corpus) {
			comparison.addCorpus((Corpus)reference);
		}
	}
	
	public void setFrequencyList(Corpus.FL frequencyList) {
		this.comparison.setFrequencyList(frequencyList);
		this.frequencyList = frequencyList;
		// The word column header shows the frequency list type instead of "Word".
		this.columns[KEYWORD_WORD_COLUMN] = frequencyList.toString();
	}
	
	public void setParent(ParentActionListener parent) {
		this.parent = parent;
	}

	public void addDataChangeListener(DisplayedRowsChangeListener listener) {
		comparison.addDataChangeListener(listener);
	}

	public GCTable getTable() {
		return comparison;
	}

	protected void setStat(GroovyComparisonShim stat) {
		// Compared by reference: reselecting the same statistic keeps any edited threshold, while
		// a different one resets it to that statistic's default code.
		boolean changing = this.stat != stat;
		this.stat = stat;
		statName.setText(this.stat.getName());
		if (changing) {
			threshold = GUISettingsManager.getThresholdCode(stat);
		}
	}
	
	public void display(TableModel keywordsA, TableModel keywordsB) {
		DefaultTableModel composite = new DefaultTableModel();
		// keeps track of which item is in which row
		HashMap<Object, Integer> index = new HashMap<Object, Integer>();
		// set column headers from columns

		columns[KEYWORD_FREQ_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_FREQ_COLUMN] + COL_MIDDLE + target.getName() + COL_END;
		// Headers wrap the default name and corpus name, e.g. target "A" gives "<html>Frequency
		// 1</br> (A)</html>". Target and reference must be set first, since getName is called on
		// them.
		columns[KEYWORD_FREQ2_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_FREQ2_COLUMN] + COL_MIDDLE + reference.getName() + COL_END;
		columns[KEYWORD_DISP_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_DISP_COLUMN] + COL_MIDDLE + target.getName() + COL_END;
		columns[KEYWORD_DISP2_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_DISP2_COLUMN] + COL_MIDDLE + reference.getName() + COL_END;

		composite.setColumnIdentifiers(columns);

		// copy page one into composite
		int offset = 0;
		addToComposite(keywordsA, composite, index, offset);

		offset = 2;
		addToComposite(keywordsB, composite, index, offset);

		comparison.setModel(composite);
		// update the stats
		refreshStats();
	}

	public void clearFilters() {
		// Removes any sort, including the statistic sort applied after calculation.
		comparison.getRowSorter().setSortKeys(new ArrayList<>());
		comparison.clearFilters();
	}
	
	/**
	 * Add contents of a KeywordsList to the composite JTable and update statistic values.
	 * @param keywordsModel KeywordsModel representing one page of a Keywords result.
	 * @param composite A wide DefaultTableModel representing two ketwords-per-row for comparison
	 * @param index A map of all words added to the composite table and their rows
	 * @param offset the column to add page data into
	 */
	protected void addToComposite(TableModel keywordsModel, DefaultTableModel composite, HashMap<Object, Integer> index, int offset) {
		// for each row in keywordsPage
		for (int row = 0; row < keywordsModel.getRowCount(); row++) {
			// each row consists of three columns
			Object word = keywordsModel.getValueAt(row, KEYWORD_WORD_COLUMN);
			// Each keyword model must hold word, frequency and dispersion in columns 0, 1 and 2.
			Object frequency = keywordsModel.getValueAt(row, KEYWORD_FREQ_COLUMN);
			Object dispersion = keywordsModel.getValueAt(row, KEYWORD_DISP_COLUMN);
			int insertAt = -1;
			// is this word already present in the composite table?
			if (index.containsKey(word)) {
				// yes, reuse its row
				insertAt = index.get(word);
			} else {
				// no, and we need to add in a new line with the word in column 0 and zeroed values
				int nextIndex = index.size();
				index.put(word, nextIndex);
				insertAt = nextIndex;
				// Words present in only one list keep the string "0" in the other list's frequency
				// and dispersion cells.
				composite.addRow(new Object[] { word, "0", "0", "0", "0", "0" });
			}
			// Offset 0 fills columns 1 and 2 from the first list; offset 2 fills columns 3 and 4
			// from the second. A word repeated within one list overwrites its earlier values.
			composite.setValueAt(frequency, insertAt, KEYWORD_FREQ_COLUMN + offset);
			composite.setValueAt(dispersion, insertAt, KEYWORD_DISP_COLUMN + offset);
		}
	}

	public void refreshStats() {
		// make sure values have been set before attempting to do stats
		if (target == null || reference == null) {
			return;
		}
		// make sure we have a stat to run!
		if (stat == null) {
			return;
		}
		ProgressListener listener = GUIUtils.status;
		stat.setProgressListener(listener);
		ObteroBox.getCurrentProgressDlg().setIndeterminate(true);
		ObteroBox.getCurrentProgressDlg().setProgressValue(0, 
				(target instanceof Ngram ? "Calculating key ngrams..." : "Calculating keywords..."));
		// Only one worker runs at a time; a refresh requested while one is running is dropped, not
		// queued. done() clears statThread so later refreshes can start.
		if (statThread == null) {
			statThread = new SwingWorker() {
				Keywords search = null;
				@Override
				protected Object doInBackground() throws Exception {					
					// first order of business is to run the keyword calculations
					search = new Keywords(target, listener);
					// Uses the threshold and frequency list current when the worker runs.
					return search.calculateComparisonStat(target, reference, stat, threshold, frequencyList);
				}
				
				@Override protected void done() {
					statThread = null;
					StatList results;
					try {
						results = (StatList) get();
					} catch (Exception e) {
						e.printStackTrace();
						ObteroBox.getCurrentProgressDlg().dispose();
						return;
					}

					// then update the table
					DefaultTableModel newModel = new DefaultTableModel(columns, 0);
					String key = null;
					for (int row = 0; row < comparison.getRowCount(); row++) {
						// Statistic results are looked up by the string form of the word, so keys
						// must match toString of column 0.
						key = comparison.getValueAt(row, KEYWORD_WORD_COLUMN).toString();

						newModel.addRow(new Object[] {
							comparison.getValueAt(row, 0),
							comparison.getValueAt(row, 1),
							comparison.getValueAt(row, 2),
							comparison.getValueAt(row, 3),
							comparison.getValueAt(row, 4),
							results.get(key) });
					}
					comparison.setModel(newModel);
					// after done sort by new stat
					ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>();
					// Column 5 is STAT_COLUMN; highest statistic values come first.
					sortKeys.add(new RowSorter.SortKey(STAT_COLUMN, SortOrder.DESCENDING));
					comparison.getRowSorter().setSortKeys(sortKeys);
					if (parent != null) {
						// Passes the Keywords result to the parent for display.
						parent.childAction(new ActionEvent(search, hashCode(), "show-keywords"), (GCPanel)KeywordsCombinedPanel.this);
					}
					// Closes the progress dialog opened in refreshStats.
					ObteroBox.getCurrentProgressDlg().dispose();
				}
			};
			statThread.execute();
			// Shown after execute so the worker is already running behind the progress dialog.
			ObteroBox.getCurrentProgressDlg().setVisible(true);
		}
	}

	public void killThreads() {
		if (statThread != null) {
			// Interrupts the running calculation if it can.
			statThread.cancel(true);
		}
	}
	
	@Override
	public void search(SearchTerm searchTerm, SearchCallback listener) {
		comparison.search(searchTerm, 0, -1, listener);
	}

	@Override
	public void save() {
		File folder = GUIUtils.showFolderSelect(false, true);
		if (folder == null) {
			return;
		}
		if (!folder.exists()) {
			// Creates the chosen folder when it does not exist yet.
			folder.mkdir();
		}
		save(folder, null);
	}
	
	@Override
	public void save(File folder, SaveCallback callback) {
		// Save Settings / Metadata
		ArrayList<String> settings = new ArrayList<>();
		// Settings for both corpora go into the export, target first.
		KeywordsPanel.addSettings(target, settings);
		KeywordsPanel.addSettings(reference, settings);
		// Save CSV
		String corpusName = target.getName() + "-" + reference.getName();
		File csv = new File(folder.getAbsolutePath() + "/" + corpusName + "." + "txt");
		GUIUtils.exportTableAsCSV(csv, comparison, settings);
		// hand the folder to the parent so it can save its own output
		File png = new File(folder.getAbsolutePath());
		// Requires a parent; it receives the folder path to write its own output.
		parent.childAction(new ActionEvent(png, this.hashCode(), "save"), this);
		// let parent know we've saved (for multi-panels)
		if (callback != null) callback.saveComplete();
	}
	
	@Override
	public Corpus getCorpus() {
		// combined keyword panels are collections of corpora
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
			case "show-change-stat":
				// close popups
				if (statPopup != null && statPopup.isDisplayable()) {
					statPopup.dispose();
				} else {
					// find location to display stat selector
					Point loc = GUIUtils.getLocationRelativeTo(selectStat);
					// show stat selector
					statPopup = GUIUtils.showCustomPopup("Comparison Statistics", 
							new StatSelectPopup(STAT_SET, this), loc);
				}
				// close other popups
				if (thresholdPopup != null && thresholdPopup.isDisplayable()) {
					thresholdPopup.dispose();
					thresholdPopup = null;
				}
				break;
			case "change-selected-stat":
				// new stat has been selected
				// get stat selector panel to pull out selected stat
				StatSelectPopup statSelect = (StatSelectPopup)statPopup.getContentPane().getComponent(0);
				// set new stat
				setStat(statSelect.getSelectedStat());
				// close stat selector
				statPopup.dispose();
				// close other popups
				if (thresholdPopup != null && thresholdPopup.isDisplayable()) {
					thresholdPopup.dispose();
					thresholdPopup = null;
				}
				// recalculate stats
				refreshStats();
				break;
			case "show-threshold":
				if (thresholdPopup != null && thresholdPopup.isDisplayable()) {
					thresholdPopup.dispose();
				} else {
					// An empty or cleared threshold falls back to the current statistic's default
					// code.
					if (threshold == null || threshold.isEmpty()) {
						threshold = GUISettingsManager.getThresholdCode(stat);
					}
					CodePopup popup = new KeywordsCodePopup(threshold, stat, this);
					popup.unlock();
					popup.toggle(true);
					// find location to display threshold box
					Point loc = GUIUtils.getLocationRelativeTo(thresholdEdit);
					// display popup
					thresholdPopup = GUIUtils.showCustomPopup("Threshold", popup, loc);
				}
				break;
			case "save-code":
				// get code popup window
				CodePopup popup = (CodePopup)thresholdPopup.getContentPane().getComponent(0);
				// The edited code replaces the threshold and the statistics are recalculated with
				// it.
				threshold = popup.getCode();
				// dispose popup window
				thresholdPopup.dispose();
				// add stats
				refreshStats();
				break;
		}
	}
	
	@Override
	public boolean supportsAdvancedSearches() {
		return false;
	}

	/**
	 * Used for fetching the DefaultTableModel representing keywords for the 
	 * given comparison.
	 * @param keywordsA The top Keywords list.
	 * @param keywordsB The bottom Keywords list. 
	 * @return The composite listing of comparisoned words.
	 */
	public DefaultTableModel getResults(TableModel keywordsA, TableModel keywordsB) {
		// Same merge as display, but the statistics run synchronously on the calling thread, with
		// no progress dialog.
		DefaultTableModel composite = new DefaultTableModel();
		// keeps track of which item is in which row
		HashMap<Object, Integer> index = new HashMap<Object, Integer>();
		// set column headers from columns

		columns[KEYWORD_FREQ_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_FREQ_COLUMN] + COL_MIDDLE + target.getName() + COL_END;
		columns[KEYWORD_FREQ2_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_FREQ2_COLUMN] + COL_MIDDLE + reference.getName() + COL_END;
		columns[KEYWORD_DISP_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_DISP_COLUMN] + COL_MIDDLE + target.getName() + COL_END;
		columns[KEYWORD_DISP2_COLUMN] = COL_START + COLUMNS_DEFAULT[KEYWORD_DISP2_COLUMN] + COL_MIDDLE + reference.getName() + COL_END;

		composite.setColumnIdentifiers(columns);

		// copy page one into composite
		int offset = 0;
		addToComposite(keywordsA, composite, index, offset);

		offset = 2;
		addToComposite(keywordsB, composite, index, offset);

		comparison.setModel(composite);
		// May return null when corpora or statistic are unset.
		DefaultTableModel newModel = getStats();
		return newModel;
	}

	/**
	 * Update the table to include the new statistic
	 * @return the updated table model, or null if no corpora or stat are set
	 */
	public DefaultTableModel getStats() {
		// make sure values have been set before attempting to do stats
		if (target == null || reference == null) {
			return null;
		}
		// make sure we have a stat to run!
		if (stat == null) {
			return null;
		}
		ProgressListener listener = GUIUtils.status;
		stat.setProgressListener(listener);
		// first order of business is to run the keyword calculations
		kw = new Keywords(target, listener);
		StatList results = kw.calculateComparisonStat(target, reference, stat, threshold, frequencyList);
		// then update the table
		DefaultTableModel newModel = new DefaultTableModel(columns, 0);
		String key = null;
		for (int row = 0; row < comparison.getRowCount(); row++) {
			key = comparison.getValueAt(row, KEYWORD_WORD_COLUMN).toString();

			newModel.addRow(new Object[] {
				comparison.getValueAt(row, 0),
				comparison.getValueAt(row, 1),
				comparison.getValueAt(row, 2),
				comparison.getValueAt(row, 3),
				comparison.getValueAt(row, 4),
				results.get(key) });
		}
		comparison.setModel(newModel);
		// after done sort by new stat
		ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(STAT_COLUMN, SortOrder.DESCENDING));
		comparison.getRowSorter().setSortKeys(sortKeys);
		if (parent != null) {
			parent.childAction(new ActionEvent(kw, this.hashCode(), "show-keywords"), this);
		}
		return newModel; 
	}

	/**
	 * Returns the keywords representing the calculations on the lists.
	 * @return the last calculated keywords
	 */
	public Keywords getKeywords() {
		// Null until getStats has run.
		return kw;
	}


	private void initComponents() {
		buttons = new JPanel();
		selectStat = new JToggleButton();
		statName = new JLabel();
		thresholdEdit = new JToggleButton();
		comparisonSP = new JScrollPane();
		comparison = new GCTable();

		//======== this ========

		//======== buttons ========
		{

			//---- selectStat ----
			selectStat.setFont(selectStat.getFont().deriveFont(selectStat.getFont().getStyle() | Font.BOLD, selectStat.getFont().getSize() + 2f));
			selectStat.setText("\u25bc Statistic");
			selectStat.setActionCommand("show-change-stat");
			selectStat.setBorderPainted(false);
			selectStat.setContentAreaFilled(false);
			selectStat.addActionListener(this);

			//---- statName ----
			statName.setFont(statName.getFont().deriveFont(statName.getFont().getSize() + 2f));
			statName.setText("stat name");

			//---- thresholdEdit ----
			thresholdEdit.setFont(thresholdEdit.getFont().deriveFont(thresholdEdit.getFont().getStyle() | Font.BOLD, thresholdEdit.getFont().getSize() + 2f));
			thresholdEdit.setText("\u25bc Threshold");
			thresholdEdit.setActionCommand("show-threshold");
			thresholdEdit.setBorderPainted(false);
			thresholdEdit.setContentAreaFilled(false);
			thresholdEdit.addActionListener(this);

			GroupLayout buttonsLayout = new GroupLayout(buttons);
			buttons.setLayout(buttonsLayout);
			buttonsLayout.setHorizontalGroup(
				buttonsLayout.createParallelGroup()
					.addGroup(buttonsLayout.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(selectStat)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(statName)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 187, Short.MAX_VALUE)
						.addComponent(thresholdEdit)
						.addGap(0, 0, 0))
			);
			buttonsLayout.setVerticalGroup(
				buttonsLayout.createParallelGroup()
					.addGroup(buttonsLayout.createSequentialGroup()
						.addGap(1, 1, 1)
						.addGroup(buttonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(statName, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(selectStat, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(thresholdEdit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGap(0, 0, 0))
			);
		}

		//======== comparisonSP ========
		{
			comparisonSP.setViewportView(comparison);
		}

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup()
				.addComponent(buttons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(comparisonSP, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
					.addComponent(buttons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(0, 0, 0)
					.addComponent(comparisonSP, GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)
					.addGap(0, 0, 0))
		);
	}

	private JPanel buttons;
	private GCTable comparison;
	private JScrollPane comparisonSP;
	private JToggleButton selectStat;
	private JLabel statName;
	private JToggleButton thresholdEdit;
}
