package uk.ac.obtero.cass.lancsbox.model.whelk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

/**
 * 
 * Generate corpus and subcorpus breakdowns based on statistics of sentence
 * length, word length and position.
 *
 */
public class Whelk
{
	private String stopPunc = GUISettingsManager
			.getString("defaults.sentence_boundary");
	private static final String[] TEXT_COLUMNS =
			{"File", "Tokens", "Frequency", "Relative frequency per 10k"};

	public static final int REL_FREQ_COLUMN = 3;
	public static final int FILENAME_COLUMN = 0;
	public static final int TOKENS_COLUMN = 1;
	public static final int FREQ_COLUMN = 2;

	// Columns for per-file statistics in corpusBreakdown
	private static final String[] SENTENCE_COLUMNS =
			{"File", "Sentence Length (mean)", "Sentence Length (SD)",
					"Word Length (mean)", "Word Length (SD)"};

	private static final String[] WORDLIST_COLUMNS =
			{"Position", "Values"};

	private ProgressListener listener = null;
	private DefaultTableModel sentences = null;
	private DefaultTableModel wordSentencePosition = null;
	private float characterCount = 0;
	private float sentenceLength = 0;
	private float tokenCount = 0;

	public Whelk(ProgressListener listener)
	{
		this.listener = listener;
	}

	public ProgressListener getProgressListener()
	{
		return listener;
	}

	public DefaultTableModel getSentences()
	{
		return sentences;
	}

	public DefaultTableModel getWordSentencePosition()
	{
		return wordSentencePosition;
	}

	/**
	 * Generate a sentence-like breakdown of a corpus, categorised by word and
	 * position.
	 * 
	 * @param corpus
	 *          Corpus
	 */
	public void corpusBreakdown(Corpus corpus)
	{

		// Keeps track of position frequencies across all files
		ArrayList<HashMap<String, Integer>> positionValues =
				new ArrayList<HashMap<String, Integer>>();

		// The corpus's own boundary pattern replaces the settings default set at construction.
		stopPunc = corpus.getStopPunc();
		sentences = new DefaultTableModel();
		wordSentencePosition = new DefaultTableModel();

		for (String col : SENTENCE_COLUMNS)
		{
			sentences.addColumn(col);
		}

		for (String col : WORDLIST_COLUMNS)
		{
			wordSentencePosition.addColumn(col);
		}

		// Used in per-file stats
		ArrayList<Float> freq = new ArrayList<Float>();
		ArrayList<Float> freqWords = new ArrayList<Float>();

		if (progressDialog != null)
		{
			progressDialog.setCurrentSize(corpus.getFiles().length);
		}

		for (CorpusFile file : corpus.getFiles())
		{
			if (progressDialog != null)
			{
				progressDialog.increment();
			}

			// These fields are shared with processToken and must be reset per file. Otherwise
			// counts leak from one file into the next.
			characterCount = 0;
			tokenCount = 0;
			sentenceLength = 0;
			Token finalToken = corpus.getTokens(file.getLastIndex(),
					file.getLastIndex())[0];
			int fileTokenCount = file.getLastIndex() - file.getFirstIndex();

			for (Token token : corpus.getTokens(file.getFirstIndex(),
					file.getLastIndex()))
			{

				// The listener is used without a null check, so corpusBreakdown needs a non-null
				// listener.
				listener.incrementProgress();
				tokenCount++;
				sentenceLength++;
				processToken(token, finalToken, fileTokenCount, freq, freqWords,
						positionValues);

				if (progressDialog != null)
				{
					if (progressDialog.isCanceled())
					{
						// Cancelling returns before any position rows are built, leaving only the
						// per-file rows already added.
						return;
					}
				}

			}

			// Finish getting data on word lengths
			float meanWord = characterCount / tokenCount;

			float variance = 0;
			for (Float x : freqWords)
			{
				variance += Math.pow(x - meanWord, 2);
			}

			// Divides by the token count, a population SD, unlike the sentence SD below which uses
			// n - 1.
			variance /= tokenCount;

			float sdWord = (float) Math.sqrt(variance);

			// Finish getting data on sentence lengths
			float nSent = freq.size();
			// The mean is computed from the token total, which equals the sum of the recorded
			// sentence lengths because the last token always closes a sentence.
			float mean = tokenCount / nSent;
			float sdSentence = 0;

			for (Float x : freq)
			{
				sdSentence += Math.pow(x - mean, 2);
			}

			// A single sentence gets SD 0 rather than dividing by n - 1 = 0. For lengths 4 and 6,
			// the mean is 5 and the SD is sqrt(2 / 1), about 1.41.
			if (nSent == 1)
			{
				sdSentence = 0F;
			}
			else
			{
				sdSentence = (float) Math.sqrt(sdSentence / (nSent - 1));
			}

			float averageWordLength = characterCount / tokenCount;
			sentences.addRow(new Object[]
			{file.getName(), mean, sdSentence, averageWordLength, sdWord});

			freq.clear();
			freqWords.clear();
		}

		int index = 0;

		// positionValues is aggregated over all files, so each row gives corpus-wide counts for
		// one sentence position, e.g. "the(12),a(5)".
		for (HashMap<String, Integer> position : positionValues)
		{
			String pos = "" + (index + 1);
			String value = null;

			MapValueSorter comp = new MapValueSorter(position);

			// The sorter needs the original map for look-ups, so sorted holds the same keys
			// ordered by descending count.
			TreeMap<String, Integer> sorted = new TreeMap<String, Integer>(comp);

			sorted.putAll(position);

			for (Object key : sorted.keySet())
			{
				if (value == null)
				{
					value = key.toString() + "(" + position.get(key) + ")";
				}
				else
				{
					value += "," + key.toString() + "(" + position.get(key) + ")";
				}
			}

			wordSentencePosition.addRow(new Object[]
			{pos, value});

			index++;
		}
	}

	/**
	 * Takes the KWIC and uses it to calculate the frequency of the search term
	 * for each file.
	 * 
	 * @param corpus
	 *          Corpus.
	 * @param kwic
	 *          KWIC data
	 * @return Table model with results.
	 */
	public DefaultTableModel fileFrequencies(Corpus corpus, GCTable kwic)
	{
		// Keeps track of the frequencies of the search term for each file
		DefaultTableModel data = new DefaultTableModel();

		for (String col : TEXT_COLUMNS)
		{
			data.addColumn(col);
		}

		if (kwic.getRowCount() == 0)
		{
			// No KWIC rows
			return data;
		}

		HashMap<String, Integer> counts = new HashMap<String, Integer>();

		for (int row = 0; row < kwic.getRowCount(); row++)
		{
			// Column 1 of the KWIC table holds the file name, and counts are keyed by that name.
			String file = kwic.getValueAt(row, 1).toString();
			Integer current;

			if (counts.containsKey(file))
			{
				current = counts.get(file);
			}
			else
			{
				current = 0;
			}

			counts.put(file, current + 1);
		}

		// Add each entry
		for (CorpusFile file : corpus.getFiles())
		{
			int count = 0;
			String filename = file.getName();
			if (counts.containsKey(filename))
			{
				count = counts.get(filename);
			}
			registerRow(data, file, count);
		}

		return data;
	}

	/**
	 * Takes the KWIC and uses it to calculate the frequency of the search term
	 * for each file.
	 * 
	 * @param corpus
	 *          Corpus.
	 * @param kwic
	 *          KWIC data
	 * @return Table model with results.
	 */
	public DefaultTableModel fileFrequencies(Corpus corpus, KWIC kwic)
	{
		// Keeps track of the frequencies of the search term for each file
		DefaultTableModel data = new DefaultTableModel();

		for (String col : TEXT_COLUMNS)
		{
			data.addColumn(col);
		}

		if (kwic.getKWIC() == null)
		{
			// KWIC not searched yet
			return data;
		}

		HashMap<String, Integer> counts = new HashMap<String, Integer>();

		for (int row = 0; row < kwic.getKWIC()
				.size(); row++)
		{
			String file = kwic.getKWIC()
					.get(row).get(1)
							.toString();
			Integer current;

			if (counts.containsKey(file))
			{
				current = counts.get(file);
			}
			else
			{
				current = 0;
			}

			counts.put(file, current + 1);
		}

		// Add each entry
		for (CorpusFile file : corpus.getFiles())
		{
			int count = 0;
			String filename = file.getName();
			if (counts.containsKey(filename))
			{
				count = counts.get(filename);
			}
			registerRow(data, file, count);
		}

		return data;
	}

	/**
	 * Add breakdown of current file to corpus statistics.
	 * 
	 * @param model
	 *          Table model.
	 * @param currentFile
	 *          File
	 * @param currentTotal
	 *          Frequency of current search term in file.
	 */
	private void registerRow(DefaultTableModel model, CorpusFile currentFile,
			int currentTotal)
	{
		String fileName = currentFile.getName();
		int total = currentFile.getFrequencyList(Corpus.FL.TOKEN)
				.n();
		float relFreq = 0;

		// Files without hits keep 0 and never call normalize.
		if (currentTotal > 0)
		{
			relFreq = GCTable.normalize(currentTotal, total);
		}
		model.addRow(new Object[]
		{fileName, total, currentTotal, relFreq});
	}

	/**
	 * Process an individual token, and update sentence length, word length, and
	 * positional statistics.
	 * 
	 * @param token
	 *          Current token being processed.
	 * @param finalToken
	 *          Final token in the file/corpus being processed.
	 * @param tokenCount
	 *          Total number of tokens in file/corpus.
	 * @param freq
	 *          ArrayList of sentence lengths (used to compute averages and
	 *          standard deviations later.)
	 * @param freqWords
	 *          ArrayList of word lengths
	 * @param positionValues
	 *          Position and occurrence values.
	 */
	private void processToken(Token token, Token finalToken, int tokenCount,
			ArrayList<Float> freq, ArrayList<Float> freqWords,
			ArrayList<HashMap<String, Integer>> positionValues)
	{

		// Word stats
		float tokenLength = token.getType()
				.length();
		characterCount += tokenLength;

		// Sentence stats
		String post = token.getPostSpecialChars();
		boolean isEndSentence = false;
		try
		{
			// If the corpus pattern cannot be matched, the settings default is restored and
			// retried. A second failure propagates.
			isEndSentence = post.matches(stopPunc);
		}
		catch (Exception ex)
		{
			stopPunc = GUISettingsManager
					.getString("defaults.sentence_boundary");
			isEndSentence = post.matches(stopPunc);
		}

		freqWords.add(tokenLength);

		// sentenceLength grows by one per token and resets to 0, so it exceeds the list size by at
		// most one and a single add is enough.
		if (positionValues.size() < sentenceLength)
		{
			positionValues.add(new HashMap<String, Integer>());
		}

		// The 0.1f guards the float-to-int cast against rounding below a whole number. A length of
		// 3.0 gives index 2, the third position.
		int index = (int) (sentenceLength
				+ 0.1f) - 1;
		HashMap<String, Integer> positionTable = positionValues.get(index);
		String type = token.getType();

		if (positionTable.containsKey(type))
		{
			positionTable.put(type, positionTable.get(type) + 1);
		}
		else
		{
			positionTable.put(type, 1);
		}

		// The file's last token closes any open sentence, so text without final stop punctuation
		// still records its length.
		boolean isLast = token.getPrev() == finalToken.getPrev();

		if (isEndSentence || isLast)
		{
			freq.add(sentenceLength);
			sentenceLength = 0;
		}
	}

	/**
	 * Sort map entries by value
	 */
	protected class MapValueSorter implements Comparator<String>
	{

		HashMap<String, Integer> reference = new HashMap<String, Integer>();

		public MapValueSorter(HashMap<String, Integer> reference)
		{
			this.reference = reference;
		}

		@Override
		public int compare(String keyA, String keyB)
		{
			int a = reference.get(keyA);
			int b = reference.get(keyB);

			// b before a sorts by descending count.
			int comp = Integer.compare(b, a);

			if (comp == 0)
			{
				/*
				 * Keys only considered equal if the frequency and key match
				 */
				comp = keyA.compareTo(keyB);
			}

			return comp;
		}

	}

	private ProgressDialog progressDialog;
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
}
