/*
 * Keeps corpus tokens in an in-memory list. Each token's 1-based position in that list is its id,
 * and the token is linked to the ids just before and after it. Ranges returned by addTokens are
 * used later by getTokens to fetch those tokens back. When the database.use setting is zero or
 * more, saveSettings writes corpus settings to settings.txt, file paths to files.txt and the POS
 * categories to disk, and loadExistingCorpus reads them back to rebuild the corpus through
 * CorpusFactory. Both methods must therefore keep the settings fields in the same order.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.load.CorpusFactory;

public class RAMDatabase extends Database {

	private static final String TRUE = "true";
	private ArrayList<Token> database = null;
	private String dbPath = null;
	private String settingsPath = null;
	private String filesPath = null;
	/**
	 * True when the database.use setting is zero or above; it gates loading, saving and deletion,
	 * while tokens are always held in memory.
	 */
	private final boolean isPersistant;

	public RAMDatabase(String name) {
		super(name);
		isPersistant = GUISettingsManager.getInt("database.use") >= 0;
		database = new ArrayList<>();
		// Only the folder path is built here; saveSettings creates the folder when it first
		// writes.
		File dbFolder = new File(GUISettingsManager.getPath("database.dir") + ObteroBox.SEP + name);
		dbPath = dbFolder.getAbsolutePath();
		settingsPath = dbPath + ObteroBox.SEP + "settings.txt";
		filesPath = dbPath + ObteroBox.SEP + "files.txt";
	}

	@Override
	public Corpus loadExistingCorpus(ProgressListener listener) {
		if (isPersistant) {
			// files.txt holds one absolute corpus file path per line, as saveSettings writes it.
			ArrayList<String> filePaths = FileIO.readLines(filesPath, ObteroBox.NEWLINE);
			ArrayList<File> corpusFiles = new ArrayList<>();
			if (listener != null) {
				listener.setMessage("Loading corpus");
				listener.setProgressScale(filePaths.size());
				listener.setProgress(0);
				listener.showProgress(true);
			}

			int i = 0;
			for (String each : filePaths) {
				corpusFiles.add(new File(each));
				i++;
			}

			LinkedHashMap<String, String> categories = Database.loadCategories(name);
			// Fields are split on a double NEWLINE, matching how saveSettings joins them; index 0
			// holds the corpus name, which is not read back because the constructor's name is
			// used.
			ArrayList<String> settings = FileIO.readLines(settingsPath, ObteroBox.NEWLINE + ObteroBox.NEWLINE);
			boolean lemmaHasHeadword = settings.get(1).equals(TRUE);
			boolean lemmaHasPos = settings.get(2).equals(TRUE);
			String punctuationChars = settings.get(3);
			String stopPunc = settings.get(4);
			String wordSplitChars = settings.get(5);
			boolean isTreeTagged = settings.get(6).equals(TRUE);
			// Only the last field, restricted access, ends in the NEWLINE writeLines adds.
			String language = settings.get(7);
			boolean isRestrictedAccess = settings.get(8).trim().equals(TRUE);

			// Any exception while building the corpus makes this return null, the same result as a
			// non-persistent database.
			try {
				CorpusFactory.setProgressListener(listener);
				Corpus corpus = CorpusFactory.getCorpus(this, name, corpusFiles, wordSplitChars, punctuationChars, stopPunc, lemmaHasHeadword, lemmaHasPos, isTreeTagged, language, categories, false, false, isRestrictedAccess);
				return corpus;
			} catch (Exception ex) {
				return null;
			}
		} else {

			return null;
		}
	}

	@Override
	public void saveSettings(Corpus corpus) {
		if (isPersistant) {
			FileIO.ensureDirectoryExists(dbPath);

			// Fields are joined with a double NEWLINE in a fixed order: name, headword flag, POS
			// flag, punctuation, stop punctuation, split characters, tagged flag, language,
			// restricted flag. A value containing a double NEWLINE would shift every later index
			// in loadExistingCorpus.
			String settings = corpus.getName()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.isLemmaHasHeadword()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.isLemmaHasPos()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.getPunctuationChars()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.getStopPunc()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.getWordSplitChars()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.isTreeTagged()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.getLanguage()
					+ ObteroBox.NEWLINE
					+ ObteroBox.NEWLINE
					+ corpus.isRestrictedAccess();
			ArrayList<String> slines = new ArrayList<>();
			// The whole settings string goes in as a single element, so the file holds just one
			// entry.
			slines.add(settings);
			FileIO.writeLines(settingsPath, slines);

			ArrayList<String> corpusFiles = new ArrayList<>();
			for (CorpusFile file : corpus.getFiles()) {
				corpusFiles.add(file.getAbsolutePath());
			}
			FileIO.writeLines(filesPath, corpusFiles);

			Database.saveCategories(name, corpus.getPosCategories());
		}
	}

	@Override
	public void saveCorpusFile(CorpusFile file) {
	}

	@Override
	public int addToken(Token token) {
		// After the add, the list size equals the token's 1-based id. For an empty list the first
		// token gets id 1, prev 0 and next 2, and 1 is returned.
		database.add(token);
		int pos = database.size(); //	reasoning for this better than size-1: tokenID starts at 1, not 0
		int last = pos - 1;
		int next = pos + 1;
		token.setNext(next);
		token.setPrev(last);
		return database.size();
	}

	@Override
	public Range addTokens(ArrayList<Token> tokens) {
		Range r = null;
		// This is the id the first new token will receive. With 10 tokens stored, adding 3 gives
		// Range(11, 13); an empty list of tokens gives Range(11, 10).
		int start = database.size() + 1;

		for (Token each : tokens) {
			addToken(each);
		}

		int end = database.size();
		r = new Range(start, end);
		return r;
	}

	@Override
	public Token[] getTokens(Range range) {
		Token[] db = new Token[0];
		Token[] result = null;
		// Ids are 1-based, so the start index is shifted down by one. copyOfRange excludes its end
		// index, so passing getEnd() unchanged still includes the last id; for example, Range(2,
		// 4) copies list indices 1 to 3.
		if (range.getStart() == range.getEnd()) {
			result = new Token[]{database.get(range.getEnd() - 1)};
		} else {
			result = Arrays.copyOfRange(database.toArray(db), range.getStart() - 1, range.getEnd());
		}

		return result;
	}

	@Override
	public void close() {
	}

	@Override
	public void delete() {
		// Only a persistent database clears its list and removes its stored folder through
		// deleteGeneric.
		if (isPersistant) {
			database = null;
			deleteGeneric(name);
		}
	}
}
