/*
 * Merges two keyword tables into one composite table with a row per distinct word, then adds a
 * comparison statistic for each word. getResults relabels the column headers with the corpus names
 * and copies the first table's frequency and dispersion into columns 1–2. It copies the second
 * table's into columns 3–4, and both tables share one word-to-row index. getStats then computes
 * the statistic between target and reference and adds it as column 5. setCorpora must come before
 * getResults, because the header labels read both corpus names and getStats reads the composite
 * built there.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.panel;

import java.util.HashMap;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.ParentActionListener;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class KeywordsCombinedPanelExt {

	/**
	 * Settings key for the directory whose statistics feed the constructor, which takes the first
	 * one found.
	 */
	protected static final String STAT_SET = GUISettingsManager
			.getString("stats.dir.keyword.statistic");

	protected static final int KEYWORD_WORD_COLUMN = 0;
	protected static final int KEYWORD_FREQ_COLUMN = 1;
	protected static final int KEYWORD_DISP_COLUMN = 2;
	protected static final int KEYWORD_FREQ2_COLUMN = 3;
	protected static final int KEYWORD_DISP2_COLUMN = 4;
	protected static final int STAT_COLUMN = 5;

	protected static final Object[] COLUMNS_DEFAULT = new Object[] { "Word",
			"Frequency 1", "Dispersion 1", "Frequency 2", "Dispersion 2",
			"Statistic" };

	/**
	 * Per-instance copy, so getResults can relabel headers without touching the shared defaults.
	 */
	protected Object[] columns = COLUMNS_DEFAULT.clone();

	protected static final String COL_START = "<html>";

	protected static final String COL_END = ")</html>";

	protected static final String COL_MIDDLE = "</br> (";

	protected GroovyComparisonShim stat = null;

	protected String threshold = null;

	protected BagOfWords target = null;

	protected BagOfWords reference = null;

	protected ParentActionListener parent = null;

	private Corpus.FL frequencyList = Corpus.FL.TOKEN;

	private DefaultTableModel composite;

	private Keywords kw;

	public KeywordsCombinedPanelExt(Corpus.FL frequencyList) {
		super();
		// Takes the first statistic in the configured set; an empty set makes next() throw
		// NoSuchElementException.
		this.setStat((GroovyComparisonShim) GUISettingsManager.model
				.getStats(STAT_SET).iterator().next());
		this.setFrequencyList(frequencyList);
	}

	public void setCorpora(BagOfWords target, BagOfWords reference) {
		this.target = target;
		this.reference = reference;
	}

	public void setFrequencyList(Corpus.FL frequencyList) {
		this.frequencyList = frequencyList;
	}

	protected void setStat(GroovyComparisonShim gStat) {
		// Compares references, so the threshold is looked up again only when a different statistic
		// object is set, not when the same one is set again.
		boolean changing = this.stat != gStat;
		this.stat = gStat;
		if (changing) {
			this.threshold = GUISettingsManager.getThresholdCode(gStat);
		}
	}

	/**
	 * The index maps each word to its composite row and must be shared across calls, so a word
	 * found in both tables lands on one row. Offset 0 writes into columns 1–2, and offset 2 writes
	 * into columns 3–4.
	 */
	protected void addToComposite(TableModel keywordsModel, DefaultTableModel composite, HashMap<Object, Integer> index, int offset) {
		for (int row=0;row<keywordsModel.getRowCount();row++) {
			//Find out which row to copy into in the composite table
			Object word = keywordsModel.getValueAt(row, KEYWORD_WORD_COLUMN);
			Object frequency = keywordsModel.getValueAt(row, KEYWORD_FREQ_COLUMN);
			Object dispersion = keywordsModel.getValueAt(row, KEYWORD_DISP_COLUMN);
			int insertAt = -1;
			//If the word has been seen before, we replace it
			if (index.containsKey(word)) {
				insertAt = index.get(word);
			}
			else {
				// The composite starts empty and gains one row per new word, so the index size
				// equals the next free row number.
				int nextIndex = index.size();
				index.put(word, nextIndex);
				insertAt = nextIndex;
				// The string "0" fills the side a word is missing from. For example, a word found
				// only in the second table shows "0" in columns 1–2 and its real values in columns
				// 3–4.
				composite.addRow(new Object[] { word, "0", "0", "0", "0", "0" });
			}
			// If a word repeats within one table, its later row overwrites the earlier values.
			composite.setValueAt(frequency, insertAt, KEYWORD_FREQ_COLUMN+offset);
			composite.setValueAt(dispersion, insertAt, KEYWORD_DISP_COLUMN+offset);
		}
	}
	
	/**
	 * Merges the two keywords tables.
	 * 
	 * @param keywordsA the results of the first keywords search
	 * @param keywordsB the results of the second keywords search
	 * @return the stats for the combined results of the two keywords tables.
	 */
	public DefaultTableModel getResults(TableModel keywordsA, TableModel keywordsB) {
		composite = new DefaultTableModel();
		HashMap<Object, Integer> index = new HashMap<Object, Integer>();
		// Builds a two-line HTML header; a target named X gives "<html>Frequency 1</br>
		// (X)</html>".
		columns[KEYWORD_FREQ_COLUMN] = COL_START+COLUMNS_DEFAULT[KEYWORD_FREQ_COLUMN]+COL_MIDDLE+target.getName()+COL_END;
		columns[KEYWORD_FREQ2_COLUMN] = COL_START+COLUMNS_DEFAULT[KEYWORD_FREQ2_COLUMN]+COL_MIDDLE+reference.getName()+COL_END;
		columns[KEYWORD_DISP_COLUMN] = COL_START+COLUMNS_DEFAULT[KEYWORD_DISP_COLUMN]+COL_MIDDLE+target.getName()+COL_END;
		columns[KEYWORD_DISP2_COLUMN] = COL_START+COLUMNS_DEFAULT[KEYWORD_DISP2_COLUMN]+COL_MIDDLE+reference.getName()+COL_END;
		composite.setColumnIdentifiers(columns);
		
		int offset = 0;
		addToComposite(keywordsA, composite, index, offset);
		offset = 2;
		addToComposite(keywordsB, composite, index, offset);
		
		DefaultTableModel newModel = getStats();
		return newModel;
	}
	
	/**
	 * Get combined stats for the two already generated keywords tables.
	 * 
	 * @return stats for the already generated keywords tables.
	 */
	public DefaultTableModel getStats() {
		// Returns null when either corpus or the statistic is unset, and it requires a composite
		// from getResults.
		DefaultTableModel newModel = null;
		if (target != null && reference != null) {
			if (this.stat == null) {
				return null;
			}
			ProgressListener listener = GUIUtils.status;
			this.stat.setProgressListener(listener);
			// Kept in a field so getKeywords can hand back the search used for the last result.
			kw = new Keywords(target, listener);
			StatList results = kw.calculateComparisonStat(target, reference, this.stat, this.threshold, this.frequencyList);
			newModel = new DefaultTableModel(columns, 0);
			String key = null;
			for (int row = 0; row < composite.getRowCount(); row++) {
				// The statistic is looked up by the word's string form, and the composite's
				// placeholder in column 5 is not copied.
				key = composite.getValueAt(row, 0).toString();
				newModel.addRow(new Object[] { composite.getValueAt(row, 0),
							 composite.getValueAt(row, 1),
							 composite.getValueAt(row, 2),
							 composite.getValueAt(row, 3),
							 composite.getValueAt(row, 4),
								       results.get(key) });
			}
		}
		return newModel;
	}
	
	public Keywords getKeywords() {
		return this.kw;
	}
};
