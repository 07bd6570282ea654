/*
 * Counts the collocates of a search term: for every matching token in each corpus file, the tokens
 * within a left/right window around the node are tallied as types, lemmas or POS tags. search()
 * scans the files and calls searchHit for each match. searchHit sets the window, can trim it at
 * sentence boundaries, and feeds the total, per-file, left and right lists plus distance-weighted
 * scores. Results are read through the getters after search() returns; the weighted values are
 * attached to the main frequency list only when the scan finishes without being cancelled.
 */
package uk.ac.obtero.cass.lancsbox.model;

import com.esotericsoftware.minlog.Log;

import java.util.HashMap;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class CollocationSearch {

	/**
	 * Regex tested against a token's trailing special characters to mark a sentence break.
	 */
	private static final String WINDOW_BREAK = GUISettingsManager
	.getString("defaults.sentence_boundary");

	private boolean useSentenceBoundaries = true;

	// The total node token count
	private int nodeCounts = 0;
	/**
	 * Unit counted for collocates; defaults to TOKEN when null is given.
	 */
	private Corpus.FL units = null;

	private FrequencyList<String> totals = new FrequencyList<String>();
	private FrequencyList<String> totalsLeft = new FrequencyList<String>();
	private FrequencyList<String> totalsRight = new FrequencyList<String>();
	private HashMap<CorpusFile, FrequencyList<String>> totalsByFile = new HashMap<CorpusFile, FrequencyList<String>>();
	/**
	 * Per collocate, the sum of 1/distance over all its occurrences; weightedStat also divides
	 * each such term by the collocate's corpus frequency.
	 */
	private HashMap<String, Float> weightedFrequency = new HashMap<String, Float>();
	private HashMap<String, Float> weightedStat = new HashMap<String, Float>();

	private SearchTerm searchTerm;
	private Corpus corpus;

	private int left = 0;
	private int right = 0;

	private int matches = 0;

	private ProgressListener progressListener = null;
	private ProgressDialog progressDialog;

	public CollocationSearch(SearchTerm st, Corpus c, int l, int r,
			Corpus.FL units, ProgressListener p) {
		corpus = c;
		searchTerm = st;
		// Negative spans are clamped to 0.
		left = Math.max(0, l);
		right = Math.max(0, r);
		progressListener = p;

		if (units == null) {
			this.units = Corpus.FL.TOKEN;
		} else {
			this.units = units;
		}

	}

	public CollocationSearch(String term, Corpus cfs, int l, int r,
			Corpus.FL units, ProgressListener p) {
		this(new SearchTerm(term), cfs, l, r, units, p);
	}

	public CollocationSearch(SearchTerm st, Corpus c, int w, Corpus.FL units,
			ProgressListener p) {
		// Splits a total window between the two sides, with any extra slot on the right: w = 5
		// gives left 2, right 3.
		this(st, c, (int) Math.floor(w / 2.0), (int) Math.ceil(w / 2.0), units,
				p);
	}

	public CollocationSearch(String term, Corpus c, int w, Corpus.FL units,
			ProgressListener p) {
		this(new SearchTerm(term), c, w, units, p);

	}

	public void setUseSentenceBoundaries(boolean useSentenceBoundaries) {
		this.useSentenceBoundaries = useSentenceBoundaries;
	}

	public FrequencyList<String> getFrequencyList() {
		return totals;
	}

	public FrequencyList<String> getFrequencyListLeft() {
		return totalsLeft;
	}

	public FrequencyList<String> getFrequencyListRight() {
		return totalsRight;
	}

	public HashMap<CorpusFile, FrequencyList<String>> getTotalsByFile() {
		return totalsByFile;
	}

	public int getMatches() {
		return matches;
	}

	public SearchTerm getSearchTerm() {
		return searchTerm;
	}

	public int getNodeTokenTotal() {
		return nodeCounts;
	}

	public Corpus.FL getUnits() {
		return units;
	}

	public void search() {

		try {

			// The progress scale is the corpus-wide count in the chosen unit, advanced once per
			// token scanned below.
			if (progressListener != null) {
				int tokens = 0;
				for (CorpusFile cf : corpus.getFiles()) {
					tokens += cf.getFrequencyList(units).n();
				}
				progressListener.showProgress(true);
				progressListener.setProgressScale(tokens);
				progressListener.setProgress("Finding collocates" + " (L:"
						+ left + ", R: " + right + ") of " + searchTerm
						+ "...", 0);
			}

			if (progressDialog != null) {
				progressDialog.setCurrentSize(corpus.getFiles().length);
				progressDialog.setProgressValue(0.0, "Finding collocates...");
			}

			int iterationCount = 0;
			for (CorpusFile cf : corpus.getFiles()) {
				int fileIterationCount = 0;
				totalsByFile.put(cf, new FrequencyList<String>());

				Token[] tokens = corpus.getTokens(cf.getFirstIndex(),
						cf.getLastIndex());
				for (int t = 0; t < tokens.length; t++) {
					Token target = tokens[t];
					if (target != null && searchTerm.matches(target, corpus)) {
						// fileIterationCount equals t here, so the hit position is an index into
						// this file's token array.
						searchHit(cf, tokens, fileIterationCount);
					}
					iterationCount++;
					fileIterationCount++;

					if (progressListener != null) {
						progressListener.setProgress(iterationCount);
					}

					// Cancelling returns at once, leaving partial counts and no weighted values on
					// the frequency list.
					if (progressDialog != null && progressDialog.isCanceled()) {
						return;
					}
				}
				if (progressDialog != null) {
					progressDialog.increment();
				}
			}

			getFrequencyList().setWeightedFrequencies(weightedFrequency);
			getFrequencyList().setWeightedStats(weightedStat);

			if (progressListener != null) {
				progressListener.showProgress(false);
			}
			Log.info("Left: " + left + ", right: " + right);
			Log.info("Matched " + matches + " times, " + "N = " + (matches * (left + right + 1)) + " actual = " + totals.n() + " across " + totals.types());
			
			
		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}

	}

	private void searchHit(CorpusFile file, Token[] tokens, int foundAt) {
		matches++;

		int windowPos = 0;

		// Nominal window: foundAt 10, left 2, right 3 and a one-token last node give tokens 8 to
		// 13.
		int start = foundAt - left;
		int end = foundAt + right + searchTerm.sizeOfLastNode() - 1;

		if (useSentenceBoundaries) {

			start = findStartingPoint(tokens, start, foundAt);
			end = findStoppingPoint(tokens, end, foundAt);

		}

		// Clamped after the boundary trim, so windows near the edges of the file stay inside the
		// array.
		if (start < 0) {
			start = 0;
		}

		if (end >= tokens.length) {
			end = tokens.length - 1;

		}

		for (int i = start; i <= end; i++) {

			// Tokens covered by the last node of the term are counted as node tokens, not as
			// collocates.
			boolean isNode = i >= foundAt
			&& i < foundAt + searchTerm.sizeOfLastNode();
			boolean notNode = !isNode;
			boolean isLeft = i < foundAt;

			Token termInWindow = tokens[i];

			if (termInWindow != null && notNode) {

				String token = termInWindow.getType().toLowerCase();

				if (units == Corpus.FL.LEMMA) {
					token = termInWindow.getLemma();
					if (corpus.isLemmaHasPos()) {
						token = termInWindow.getLemma() + "_"
								+ termInWindow.getPos();
						// POS
						String pos = termInWindow.getPos();

						token = termInWindow.getLemma() + "_"
								+ corpus.getGroupedPOS(pos);
					}
				} else if (units == Corpus.FL.POS) {
					token = termInWindow.getPos();
				}

				totals.increment(token);
				// Passes the offset from the nominal window start, so position left is the node
				// itself.
				weightedFrequency(token.toLowerCase(), i - foundAt + left);
				totalsByFile.get(file).increment(token);

				// Node tokens were skipped above, so any token that is not left of foundAt here
				// lies right of the node.
				if (isLeft) {
					totalsLeft.increment(token);
				} else {
					totalsRight.increment(token);
				}
			} else if (termInWindow != null && isNode) {
				nodeCounts++;
			}

			windowPos++;
		}
	}

	/**
	 * Adds 1/d for the collocate, where d is its distance from the nearest node edge: with left 3
	 * and a one-token node, windowPos 1 gives d 2 and windowPos 4 gives d 1. The stat term then
	 * divides by the collocate's corpus token frequency, e.g. 0.5/50 = 0.01.
	 */
	private void weightedFrequency(String key, int windowPos) {
		float d;

		if (windowPos <= left) {
			d = (left - windowPos);
		} else if (windowPos < left + searchTerm.sizeOfLastNode()) {
			// Positions inside the node get no weight.
			return;
		} else {
			d = (windowPos - (left + searchTerm.sizeOfLastNode() - 1));
		}

		float freq = 1 / d;

		float total = corpus.totals.get(key);

		float wf = 1 / total;

		float stat = freq * wf;

		if (weightedFrequency.containsKey(key)) {
			float newFreq = weightedFrequency.get(key) + freq;
			weightedFrequency.put(key, newFreq);

			float newStat = weightedStat.get(key) + stat;
			weightedStat.put(key, newStat);
		} else {
			weightedFrequency.put(key, freq);
			weightedStat.put(key, stat);
		}

	}

	/**
	 * Scans right of the node up to end; the first token whose trailing characters match
	 * WINDOW_BREAK becomes the inclusive end, otherwise end is kept.
	 */
	private int findStoppingPoint(Token[] tokens, int end, int foundAt) {
		int newEnd = end;
		boolean foundEnd = false;
		for (int i = foundAt + searchTerm.sizeOfLastNode(); !foundEnd
		&& i <= end && i < tokens.length; i++) {
			Token target = tokens[i];
			if (target.hasSpecialChars()) {
				if (target.getPostSpecialChars().matches(WINDOW_BREAK)) {
					foundEnd = true;
					newEnd = i;
				}
			}
		}
		return newEnd;
	}

	/**
	 * Scans from start up to the node; the last matching break before the node wins, so the window
	 * begins just after it. Negative indices are skipped, and the later clamp fixes start.
	 */
	private int findStartingPoint(Token[] tokens, int start, int foundAt) {
		int newStart = start;
		for (int i = start; i < foundAt; i++) {
			if (i >= 0) {
				Token target = tokens[i];
				if (target.hasSpecialChars()) {
					if (target.getPostSpecialChars().matches(WINDOW_BREAK)) {
						newStart = i + 1;
					}
				}
			}
		}
		return newStart;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

}
