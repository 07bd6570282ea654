/*
 * Holds a named set of corpus files and the corpus-wide frequency lists built from them, and
 * fetches tokens by index range from an attached Database. Construction merges each file's type,
 * lemma and POS lists into totals, lemmas and pos and derives the overall format. setDatabase must
 * be called before any token lookup or delete. POS category maps turn raw tags into grouped names,
 * regexes and colours, and close releases the database and the file array.
 */
package uk.ac.obtero.cass.lancsbox.model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.Range;
import uk.ac.obtero.cass.lancsbox.model.load.TreeTagger;

public class Corpus implements Comparable, BagOfWords {


	private ProgressDialog progressDialog;


	/**
	 * Orders corpora by comparing their toString text.
	 */
	@Override
	public int compareTo(Object c) {
		return toString().compareTo(c.toString());
	}

	private static final String NONE = "none";
	private static final String XML = "XML";
	private static final String TEXT = "Text";
	private static final String BOTH = "Text&XML";
	private String name;
	private CorpusFile[] files;

	public Corpus(String name, ArrayList<CorpusFile> files) {

		initialize(name, files);

	}

	public Corpus(String name, ArrayList<CorpusFile> files, ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		initialize(name, files);
	}

	/**
	 * Unit of a frequency list; toString gives the display label.
	 */
	public enum FL {
		TOKEN, LEMMA, POS;

		@Override
		public String toString() {

			switch (this) {

			case TOKEN:
				return "Type";
			case LEMMA:
				return "Lemma";
			case POS:
				return "POS";
			default:
				return super.toString();

			}

		}
	};

	private Database db = null;

	/**
	 * Public corpus-wide counts merged from every file; CollocationSearch reads totals directly to
	 * weight collocates.
	 */
	public FrequencyList<String> totals = new FrequencyList<String>();
	public FrequencyList<String> lemmas = new FrequencyList<String>();
	public FrequencyList<String> pos = new FrequencyList<String>();

	public Map<String, String> posCategories = null;
	public Map<String, Color> posCategoriesColours = null;

	private String wordSplitChars = null;
	private String punctuationChars = null;
	private String stopPunc = null;

	private boolean lemmaHasHeadword = false;
	private boolean lemmaHasPos = false;
	private boolean isTreeTagged = false;
	private boolean isUserTagged = false;

	/**
	 * Defaults to true, so fetched tokens are decrypted unless this is cleared.
	 */
	private boolean isRestrictedAccess = true;

	private String language = NONE;
	private String format = null;

	/**
	 * With a null list, files stays null and the lists stay empty. The format comes from the first
	 * file as XML or Text and switches to Text&XML as soon as a file of the other kind appears.
	 * isUserTagged is set if any file is user-tagged.
	 */
	private void initialize(String name, ArrayList<CorpusFile> files) {

		this.name = name;

		if (files != null) {

			this.files = new CorpusFile[files.size()];

			this.files = files.toArray(this.files);

			ProgressListener listener = GUIUtils.status;

			if (listener != null) {

				listener.setProgress(0);
				listener.setProgressScale(this.files.length);

			}

			if (progressDialog != null) {
				progressDialog.setProgressValue(0.0);
			}

			for (CorpusFile cf : files) {

				totals.add(cf.getFrequencyList(FL.TOKEN));
				lemmas.add(cf.getFrequencyList(FL.LEMMA));
				pos.add(cf.getFrequencyList(FL.POS));

				String type = (cf.isXml()) ? XML : TEXT;
				if (format == null) {
					format = type;
				} else {
					if (!format.equals(type)) {
						format = BOTH;
					}

				}

				if (cf.isUserTagged()) {
					isUserTagged = true;
				}

				if (listener != null) {

					listener.incrementProgress();

				}

				if (progressDialog != null) {
					// Each file adds an equal share of 100, e.g. 25 per file for four files.
					double step = 100.0/files.size();
					progressDialog.addToProgressValue(step);
				}

			}

		}
	}


	/**
	 * Searches for a given CorpusFile, using the String filename
	 * @param filename
	 * @return the matching CorpusFile object
	 */
	public CorpusFile findFile(String filename) {

		// Linear scan; the first file with an exactly equal name wins, and null is returned if
		// none matches.
		for(CorpusFile file : getFiles()) {

			if(file.getName().equals(filename)) {

				return file;

			}

		}

		return null;
	}

	public void setDatabase(Database db) {

		this.db = db;

	}

	public void delete() {

		db.delete();

	}

	@Override
	public FrequencyList<String> getFrequencyList(FL ft) {

		switch (ft) {

		case TOKEN:
			return totals;

		case LEMMA:
			return lemmas;

		case POS:
			return pos;

		default:
			return null;

		}

	}

	public CollocationSearch getCollocationSearch(SearchTerm st, int left,
			int right, FL unit, ProgressListener pl) {

		CollocationSearch cs = new CollocationSearch(st, this, left, right,
				unit, pl);

		return cs;

	}

	@Override
	public String getName() {
		return name;
	}

	public String getPunctuationChars() {
		return punctuationChars;
	}

	public void setPunctuationChars(String punctuationChars) {
		this.punctuationChars = punctuationChars;
	}

	public String getStopPunc() {
		return stopPunc;
	}

	public void setStopPunc(String stopPunc) {
		this.stopPunc = stopPunc;
	}

	public void setWordSplitChars(String wordSplitChars) {
		this.wordSplitChars = wordSplitChars;
	}

	public String getWordSplitChars() {
		return wordSplitChars;
	}

	public CorpusFile[] getFiles() {

		return files;
	}

	public int fileCount() {

		return files.length;

	}

	public Map<String, String> getPosCategories() {
		return posCategories;
	}

	/**
	 * Stores a copy in the given map's iteration order with carriage returns stripped from each
	 * regex; a null map leaves the existing categories untouched.
	 */
	public void setPosCategories(Map<String, String> posCategories) {

		if(posCategories == null) return;

		this.posCategories = new LinkedHashMap<String, String>();

		for(String key : posCategories.keySet()) {

			String value = posCategories.get(key);

			value = value.replace("\r", "");

			this.posCategories.put(key, value);

		}

		Iterator<String> it = posCategories.keySet().iterator();

		posCategoriesColours = new LinkedHashMap<String, Color>();

		boolean done = false;

		int index = 1;

		// Only the first ten categories get a group colour
		while(it.hasNext() && !done) {

			if(index <= 10) {

				String colourKey = "colours.group." + index;

				posCategoriesColours.put(it.next(), GUISettingsManager.getColor(colourKey, Color.BLACK));

			}
			else {

				// Keys after the tenth get no colour entry, so getGroupedPOSColour returns null
				// for them.
				done = true;

			}

			index++;

		}

	}

	/**
	 * Turns a category name into its regex: a name joined with | becomes the part regexes joined
	 * by | in parentheses, e.g. A|B gives (regexA|regexB). An unknown single name, or no
	 * categories at all, returns the input unchanged.
	 */
	public String getRawPOS(String pos) {

		if(posCategories == null) return pos;

		String regex = posCategories.get(pos);

		if(pos.contains("|")) {

			String posParts [] = pos.split(Pattern.quote("|"));

			regex = null;

			for(String posPart : posParts) {

				if(regex == null) {

					regex = posCategories.get(posPart);

				}
				else {

					regex += "|" + posCategories.get(posPart);

				}

			}

			regex = "(" + regex + ")";

		}

		if(regex == null) return pos;

		return regex;

	}

	/**
	 * Returns the first category, in stored order, whose regex matches the whole tag;
	 * posCategories must be set first.
	 */
	public String getGroupedPOS(String pos) {

		Map<String, String> cats = getPosCategories();

		for(String key : cats.keySet()) {

			String regex = cats.get(key);

			if(pos.matches(regex)) {

				return key;

			}

		}

		// Return unchanged string if value not found
		return pos;

	}

	/**
	 * Exact-key lookup of a category colour; returns null when the key is unknown.
	 */
	public Color getGroupedPOSColour(String pos) {

		Map<String, String> cats = getPosCategories();

		for(String key : cats.keySet()) {

			if(pos.equals(key)) {

				return posCategoriesColours.get(key);

			}

		}

		return null;

	}


	public boolean isLemmaHasHeadword() {
		return lemmaHasHeadword;
	}

	public void setIsLemmaHasHeadword(boolean lemmaHasHeadword) {
		this.lemmaHasHeadword = lemmaHasHeadword;
	}

	public boolean isLemmaHasPos() {
		return lemmaHasPos;
	}

	public void setIsLemmaHasPos(boolean lemmaHasPos) {
		this.lemmaHasPos = lemmaHasPos;
	}

	public void setIsTreeTagged(boolean isTreeTagged) {
		this.isTreeTagged = isTreeTagged;
	}

	public boolean isTreeTagged() {
		return isTreeTagged;
	}

	public boolean isUserTagged() {
		return isUserTagged;
	}

	public void setIsUserTagged(boolean isUserTagged) {
		this.isUserTagged = isUserTagged;
	}

	public boolean isRestrictedAccess () {

		return isRestrictedAccess;
		
	}
	
	public void setIsRestrictedAccess (boolean isRestrictedAccess) {

		this.isRestrictedAccess = isRestrictedAccess;
		
	}
	
	
	public String getLanguage() {

		return language;

	}

	public String getLanguageString() {

		// Maps the stored model value to a language name through TreeTagger.
		return TreeTagger.getLanguageFromModel(language);

	}


	public void setLanguage(String language) {

		this.language = language;

	}

	public String getFormat() {
		return format;
	}

	public Iterator<CorpusFile> fileIterator() {

		Iterator<CorpusFile> fileIterator = Arrays.asList(files).iterator();

		return fileIterator;

	}


	/**
	 * Needs a database set first. Tokens are decrypted in place when access is restricted, and an
	 * empty result comes back as null rather than an empty array.
	 */
	public Token[] getTokens(int start, int end) {

		Token[] t = db.getTokens(new Range(start, end));

		// For closed access Corpora, decrypt Token strings here

		if(isRestrictedAccess) {

			for(Token encrypted : t) {

				encrypted.decrypt();

			}

		}

		return (t.length > 0) ? t : null;

	}

	public Token getToken(int index) {

		// Fetches a one-index range and takes its first token.
		return getTokens(index, index)[0];

	}

	/**
	 * Follows the same decrypt and empty-to-null rules as the range lookup, with the target and
	 * spans passed through to the database.
	 */
	public Token[] getTokens(int start, int end, String target, int left,
			int right) {

		Token[] t = db.getTokens(new Range(start, end), target, left, right);

		// For closed access Corpora, decrypt Token strings here

		if(isRestrictedAccess) {

			for(Token encrypted : t) {

				encrypted.decrypt();

			}

		}

		return (t.length > 0) ? t : null;

	}

	/**
	 * After closing, files is null, so getFiles returns null and fileCount and findFile cannot be
	 * used.
	 */
	public void close() {

		if (db != null) {
			db.close();
		}

		db = null;
		files = null;

	}

}
