/*
 * Computes a keyword list for one corpus, or for its n-grams when grams is above 1, using default
 * frequency and dispersion statistics loaded at construction. recalculate runs only from
 * setFrequencyList, so getModel returns null until that is called. The result is a three-column
 * table sorted by descending frequency, with the numbers formatted as text. A progress dialog, if
 * set, is polled so a cancel stops the work early.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.panel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class KeywordsPanelExt {

	private static final String FREQ_SCRIPT_DIR = GUISettingsManager
	.getString("stats.dir.keyword.frequency");

	private static final String DISP_SCRIPT_DIR = GUISettingsManager
	.getString("stats.dir.keyword.dispersion");

	protected BagOfWords corpus = null;

	protected Ngram ngrams = null;

	protected GroovyComparisonShim disp = null;

	protected GroovyComparisonShim freq = null;

	protected static final String dispHeader = "Dispersion";

	protected static final String freqHeader = "Frequency";

	protected static final String[] HEADERS = { "Word", "Frequency", "Dispersion" };

	protected static final int FREQ_COLUMN_INDEX = 1;

	protected int grams = 1;

	protected Corpus.FL frequencyList = Corpus.FL.TOKEN;

	private boolean synchronous = false;
	
	public KeywordsPanelExt(BagOfWords initialCorpus, int grams) {
		corpus = initialCorpus;
		disp = GUISettingsManager.model.getDefaultStat(DISP_SCRIPT_DIR);
		freq = GUISettingsManager.model.getDefaultStat(FREQ_SCRIPT_DIR);
		this.grams = grams;
	}

	public void setFrequencyList(Corpus.FL frequencyList, boolean synchronous) {
		this.synchronous = synchronous;
		this.frequencyList = frequencyList;
		recalculate();
	}

	public Corpus.FL getFrequencyList() {
		return frequencyList;
	}

	public Corpus getCorpus() {
		// Returns null when the bag of words is not a Corpus.
		if (corpus instanceof Corpus) {
			return (Corpus) corpus;
		}

		return null;
	}

	private DefaultTableModelExt model;
	public TableModel getModel() {
		return model;
	}

	private void recalculate() {

		if (corpus == null) {
			return;
		}

		// Returns silently, leaving the previous model in place, when either default statistic
		// could not be loaded.
		if (disp == null || freq == null) {
			return;
		}

		ProgressListener listener = GUIUtils.status;

		// The cast requires the corpus to be a Corpus whenever grams is above 1. Once created,
		// ngrams replaces the corpus as the search target.
		if (grams > 1) {
			ngrams = new Ngram(grams, frequencyList);
			ngrams.search((Corpus)corpus);
		}

		BagOfWords target = corpus;

		if (ngrams != null) {
			target = ngrams;
		}

		Keywords search = new Keywords(target, listener);
		search.setProgressDialog(progressDialog);
		Keywords.KeywordStats results = search.calculateKeywords(freq, disp, frequencyList, grams);

		if (progressDialog != null && progressDialog.isCanceled()) {
			return;
		}

		// The model is replaced before the rows are filled, so a cancel inside the loop leaves
		// getModel returning the partly filled table.
		model = new DefaultTableModelExt();
		model.setColumnIdentifiers(HEADERS);

		for (Object key : results.getKeywords().getFrequencies().keySet()) {
			String type = key.toString();
			// Unboxing means every keyword must have both a frequency and a dispersion entry, or a
			// NullPointerException follows.
			double frequency = results.getFreq().get(key);
			double dispersion = results.getDisp().get(key);
			model.addRow(new Object[] {type
					, Double.valueOf(frequency)
					, GCPanel.REAL_FORMAT.format(dispersion)
			});

			if (progressDialog != null && progressDialog.isCanceled()) {
				return;
			}


		}
		if (progressDialog != null && progressDialog.isCanceled()) {
			return;
		}

		if (progressDialog != null && progressDialog.isCanceled()) {
			GUIUtils.status.setMessage("Words cancelled");
			GUIUtils.status.showProgress(false);
			return;
		}

		model.sortColumn(FREQ_COLUMN_INDEX, true);

		// Replaces each sorted Double with its formatted string, so the column holds text from
		// here on.
		for (int i = 0; i < model.getRowCount(); i++) {
			double value = ((Double) model.getValueAt(i, FREQ_COLUMN_INDEX)).doubleValue();
			model.setValueAt(GCPanel.REAL_FORMAT.format(value), i, FREQ_COLUMN_INDEX);
		}
	}
	
	private ProgressDialog progressDialog;

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	/**
	 * Sorts the rows of its own data vector with itself as the comparator. No table-changed event
	 * is fired here, so views must be refreshed separately.
	 */
	class DefaultTableModelExt extends DefaultTableModel implements Comparator {

		int sortColumn;

		/**
		 * Keeps whatever reverse flag an earlier two-argument call set.
		 */
		public void sortColumn(int sortColumn) {
			this.sortColumn = sortColumn;
			Collections.sort(this.dataVector, this);
		}

		private boolean reverse = false;

		public void sortColumn(int sortColumn, boolean reverse) {
			this.sortColumn = sortColumn;
			this.reverse = reverse;
			Collections.sort(this.dataVector, this);
		}


		public int compare(Object o1, Object o2) {
			// Null rows sort first. The cells in the sort column must be Comparable to each other,
			// or the casts and compareTo throw.
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}

			Vector vect1 = (Vector) o1;
			Vector vect2 = (Vector) o2;

			Comparable col1 = (Comparable)vect1.get(sortColumn);
			Comparable col2 = (Comparable)vect2.get(sortColumn);

			if (reverse) {
				return col2.compareTo(col1);
			}

			return col1.compareTo(col2);
		}
	}
}
