/*
 * Builds a Corpus from a list of text files. Optional after-text scripts first rewrite each text
 * into a per-corpus output folder. Each resulting file is then tokenized, optionally tagged and
 * passed through after-tagger scripts, optionally encrypted, and its tokens are added to a
 * Database; the files are wrapped in a Corpus that carries the load settings. Progress and
 * cancellation go through static fields (a listener, a dialog and a Future) that every load reads,
 * so they are shared by all callers and should be set before a load starts. getWordList separately
 * merges frequency and dispersion rows from word-list files.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.Factory;
import uk.ac.obtero.cass.lancsbox.model.database.Range;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyScriptException;

/**
 * Loads files into a Database and creates a new Corpus object.
 * 
 */
public class CorpusFactory {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private CorpusFactory() {
	}

	/**
	 * Receives per-file progress and step messages; null turns reporting off.
	 */
	private static ProgressListener progressListener = null;

	/**
	 * When set and cancelled, loading stops at the next check and returns null or the files read
	 * so far.
	 */
	private static Future<?> future = null;

	/**
	 * Its cancel flag stops the load before the next file; a new database is then deleted.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * @param lpl the progressListener to set
	 */
	public static void setProgressListener(ProgressListener lpl) {
		progressListener = lpl;
	}

	/**
	 * Create a new corpus in a new database named after the corpus.
	 *
	 */
	public static Corpus getCorpus(String corpusName, ArrayList<File> files, String wordSplitChars, String punctuationChars, String stopPunc,
			boolean lemmaHasHeadword, boolean lemmaHasPos, boolean useTreeTagger, String taggerLanguage, LinkedHashMap<String, String> posCategories,
			boolean isSegment, boolean rightToLeft, boolean isRestrictedAccess) throws IOException, FileNotFoundException {
		// The database is named after the corpus and must be initialised before any tokens are
		// added.
		Database db = Factory.getDatabase(corpusName);
		db.initialise();
		Corpus newCorpus = createOrLoadCorpus(true, db, corpusName, files, wordSplitChars, punctuationChars, stopPunc, lemmaHasHeadword, lemmaHasPos,
				useTreeTagger, taggerLanguage, posCategories, isSegment, rightToLeft, isRestrictedAccess);
		// A cancelled load returns before finalise, so only a finished load gets its database
		// finalised.
		if (progressDialog != null && progressDialog.isCanceled()) {
			return null;
		}
		if (future != null && future.isCancelled()) {
			return null;
		}
		db.finalise();
		return newCorpus;
	}

	/**
	 * Given an open Database, create a new corpus.
	 *
	 */
	public static Corpus getCorpus(Database db, String name, ArrayList<File> files, String wordSplitChars, String punctuationChars, String stopPunc,
			boolean lemmaHasHeadword, boolean lemmaHasPos, boolean useTreeTagger, String taggerLanguage, LinkedHashMap<String, String> posCategories,
			boolean isSegment, boolean rightToLeft, boolean isRestrictedAccess) throws IOException, FileNotFoundException {
		// Passing false means the CorpusFile records and corpus settings are not saved to the
		// database, although each file's tokens are still added by loadFile.
		return createOrLoadCorpus(false, db, name, files, wordSplitChars, punctuationChars, stopPunc, lemmaHasHeadword, lemmaHasPos, useTreeTagger,
				taggerLanguage, posCategories, isSegment, rightToLeft, isRestrictedAccess);
	}

	/**
	 * Creates or loads a Corpus in the given Database.
	 *
	 */
	public static Corpus createOrLoadCorpus(boolean databaseIsNew, Database db, String name, ArrayList<File> files, String wordSplitChars,
			String punctuationChars, String stopPunc, boolean lemmaHasHeadword, boolean lemmaHasPos, boolean useTreeTagger, String taggerLanguage,
			LinkedHashMap<String, String> posCategories, boolean isSegment, boolean rightToLeft, boolean isRestrictedAccess) throws IOException {
		// Pre-processing may replace the input files with script output and may switch on
		// restricted access when an .enc file is found, so the returned flag is used from here on
		// rather than the parameter.
		ProcessedFiles processed = preProcess(name, files, isRestrictedAccess);
		ArrayList<File> processedFiles = processed.getFiles();
		if (progressListener != null) {
			// The scale is the file count, matching the per-file index that loadCorpusFiles
			// reports.
			progressListener.setProgressScale(processedFiles.size());
			progressListener.showProgress(true);
		}
		if (progressDialog != null) {
			progressDialog.setProgressValue(0.0);
		}
		ArrayList<CorpusFile> corpusFiles = loadCorpusFiles(databaseIsNew, db, processedFiles, wordSplitChars, punctuationChars, useTreeTagger,
				taggerLanguage, lemmaHasHeadword, lemmaHasPos, isSegment, rightToLeft, posCategories, processed.isRestrictedAccess());
		// Only a new database is deleted on a dialog cancel; an existing one supplied by the
		// caller is left in place.
		if (databaseIsNew) { // Only returns null if the user has canceled.
			if (corpusFiles == null && (progressDialog != null) && progressDialog.isCanceled()) {
				db.delete();
				return null;
			}
		}
		// loadCorpusFiles returns null only on a dialog cancel; a Future cancel returns a partial
		// list, which the next check catches.
		if (corpusFiles == null) {
			return null;
		}
		if (future != null && future.isCancelled()) {
			return null;
		}
		Corpus newCorpus = constructCorpus(databaseIsNew, name, db, corpusFiles, wordSplitChars, punctuationChars, stopPunc, lemmaHasHeadword,
				lemmaHasPos, useTreeTagger, taggerLanguage, posCategories, processed.isRestrictedAccess());
		if (future != null && future.isCancelled()) {
			return null;
		}
		if (progressListener != null) {
			progressListener.setMessage("Loaded corpus: " + newCorpus.getName());
			progressListener.showProgress(false);
		}
		if (progressDialog != null) {
		}
		return newCorpus;
	}

	/**
	 * Loads files in order, skipping any that give no tokens, and saves each CorpusFile record
	 * only when saveFiles is true. It returns null on a dialog cancel and the files loaded so far
	 * on a Future cancel; an empty file list gives an empty result.
	 */
	private static ArrayList<CorpusFile> loadCorpusFiles(boolean saveFiles, Database corpusDb, ArrayList<File> files, String wordSplitChars,
			String punctuationChars, boolean useTreeTagger, String taggerLanguage, boolean lemmaHasHeadword, boolean lemmaHasPos, boolean isSegment,
			boolean rightToLeft, LinkedHashMap<String, String> categories, boolean isRestrictedAccess) throws IOException {
		if (progressDialog != null) {
			progressDialog.setProgressValue(0.0);
		}
		ArrayList<CorpusFile> corpusFiles = new ArrayList<CorpusFile>();
		// step is 10/n, so value below works out to i/n, a fraction of files done; with 4 files,
		// file index 2 shows 0.5.
		double step = (100 / (double) files.size()) / 10;
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			if (progressListener != null) {
				progressListener.setProgress("Loading " + file.getName(), i);
			}
			if (progressDialog != null) {
				double value = (i * step) / 10;
				progressDialog.setProgressValue(value);
				// The cancel is checked before each file starts, so a file already being loaded
				// always finishes first.
				if (progressDialog.isCanceled()) {
					return null;
				}
			}
			CorpusFile corpusFile = loadFile(corpusDb, files.get(i), wordSplitChars, punctuationChars, useTreeTagger, taggerLanguage, lemmaHasHeadword,
					lemmaHasPos, isSegment, rightToLeft, categories, isRestrictedAccess);

			if (future != null && future.isCancelled()) {
				return corpusFiles;
			}
			// loadFile returns null for a file with no tokens or after a Future cancel; such files
			// are not added to the corpus.
			if (corpusFile != null) {
				corpusFiles.add(corpusFile);
				if (saveFiles) {
					corpusDb.saveCorpusFile(corpusFile);
				}
			}

			if (future != null && future.isCancelled()) {
				return corpusFiles;
			}
		}
		return corpusFiles;
	}

	/**
	 * Copies every load setting onto a new Corpus; saveDb controls whether the settings are
	 * written to the database.
	 */
	private static Corpus constructCorpus(boolean saveDb, String name, Database db, ArrayList<CorpusFile> corpusFiles, String wordSplitChars,
			String punctuationChars, String stopPunc, boolean lemmaHasHeadword, boolean lemmaHasPos, boolean useTreeTagger, String taggerLanguage,
			LinkedHashMap<String, String> posCategories, boolean isRestrictedAccess) {
		Corpus newCorpus = new Corpus(name, corpusFiles);
		newCorpus.setDatabase(db);
		newCorpus.setPunctuationChars(punctuationChars);
		newCorpus.setStopPunc(stopPunc);
		newCorpus.setWordSplitChars(wordSplitChars);
		newCorpus.setIsTreeTagged(useTreeTagger);
		newCorpus.setLanguage(taggerLanguage);
		newCorpus.setIsLemmaHasHeadword(lemmaHasHeadword);
		newCorpus.setIsLemmaHasPos(lemmaHasPos);
		newCorpus.setPosCategories(posCategories);
		newCorpus.setIsRestrictedAccess(isRestrictedAccess);
		if (saveDb) {
			db.saveSettings(newCorpus);
		}
		return newCorpus;
	}

	/**
	 * Loads a single file, adds its tokens to the database and turns it into
	 * a CorpusFile.
	 *
	 */
	private static CorpusFile loadFile(Database db, File f, String wordSplitChars, String punctuationChars, boolean useTreeTagger, String taggerLanguage,
			boolean lemmaHasHeadword, boolean lemmaHasPos, boolean isSegment, boolean rightToLeft, LinkedHashMap<String, String> categories,
			boolean isRestrictedAccess) throws IOException, FileNotFoundException {
		ArrayList<Token> tokens = null;
		tokens = new ArrayList<Token>();
		TokenSource ts = null;
		// The match is on the whole name and is case-sensitive, so "a.xml" counts as XML but
		// "a.XML" does not.
		boolean isXml = f.getName().matches(".*\\.xml");
		// The tokenizer language is derived from the tagger model name, not taken as given.
		String lang = TreeTagger.getLanguageFromModel(taggerLanguage);
		// The legacy XML tokenizer is used only when the setting is positive and the file is XML;
		// it takes no right-to-left flag.
		if (GUISettingsManager.getInt("tokenizer.legacyXML") > 0 && isXml) {
			ts = new GCTokenizerXML(f, lang, wordSplitChars, punctuationChars, useTreeTagger, isSegment);
		} else {
			ts = new GCTokenizer(f, lang, wordSplitChars, punctuationChars, useTreeTagger, isSegment, rightToLeft);
		}
		Token t;
		boolean isUserTagged = false;
		while ((t = ts.readToken()) != null) {
			tokens.add(t);
			// The flag becomes true once any token carries non-empty custom tags, and later tokens
			// are not checked.
			if (!isUserTagged) {
				if (t.getCustomTags() != null && !t.getCustomTags().isEmpty()) {
					isUserTagged = true;
				}
			}
		}

		// Closed only after every token has been read into memory, because tagging and saving need
		// the full list.
		ts.close();

		if (future != null && future.isCancelled()) {
			return null;
		}
		// A file with no tokens yields null, so it never reaches the database.
		if (tokens.isEmpty()) {
			return null;
		}

		if (useTreeTagger) {

			if (progressListener != null) {
				progressListener.setMessage("Tagging.");
			}
			// A new tagger is created for each file and tags the token list in place.
			TreeTagger tagger = new TreeTagger(taggerLanguage, true);
			tagger.tag(tokens);
			tagger = null;

			// After-tagger scripts run only when tagging is on, and they may replace the contents
			// of the token list.
			if (!Scripts.getAfterTagger().isEmpty()) {
				executeScripts(tokens);
			}
		}

		if (isRestrictedAccess) {

			if (progressListener != null) {
				progressListener.setMessage("Encrypting data.");
			}

			// Encryption runs before addTokens, so the database receives the encrypted tokens.
			for (Token raw : tokens) {
				raw.encrypt();
			}

		}

		if (progressListener != null) {
			progressListener.setMessage("Saving to the database.");
		}
		// The returned Range marks where this file's tokens sit in the database and is stored in
		// the CorpusFile.
		Range range = db.addTokens(tokens);
		Token[] tokenArray = new Token[tokens.size()];
		tokenArray = tokens.toArray(tokenArray);
		Log.info("Read " + tokens.size() + " tokens into new CorpusFile object.");

		// The CorpusFile is named by the file's path string.
		CorpusFile newCorpusFile = new CorpusFile(f.toString(), tokenArray, range, useTreeTagger, lemmaHasHeadword, lemmaHasPos, categories,
				isRestrictedAccess);
		newCorpusFile.setIsXml(isXml);
		newCorpusFile.setIsUserTagged(isUserTagged);
		return newCorpusFile;
	}

	/**
	 * Sums frequencies per type across all files, so a type listed in two files with 3 and 5 gets
	 * 8, while a later dispersion for the same type overwrites an earlier one. Progress reporting
	 * reuses the file index.
	 */
	public static WordList getWordList(String name, File[] files) {
		FrequencyList<String> list = new FrequencyList<String>();
		GCWordListReader in = new GCWordListReader();
		StatList dispersions = new StatList<>();
		for (int i = 0; i < files.length; i++) {
			if (progressListener != null) {
				progressListener.setProgress("Loading " + files[i].getName(), i);
			}
			if (progressDialog != null) {
			}
			in.setFile(files[i]);
			while (in.hasNext()) {
				in.next();
				String type = in.getType();
				// Rows with no type add no frequency; the dispersion check below does not depend
				// on the type.
				if (type != null) {
					list.increment(type, in.getFrequency());
				}
				if (in.hasDisp()) {
					dispersions.put(type, in.getDisp());
				}
			}
		}
		if (progressListener != null) {
			progressListener.setMessage("Loaded word list: " + name);
			progressListener.showProgress(false);
		}
		if (progressDialog != null) {
		}
		// Run once after all increments so the stored maximum reflects the final counts.
		list.recomputeMax();
		WordList newList = new WordList(name, list, dispersions);
		return newList;
	}

	/**
	 * Runs each after-tagger script on a shared parameter map, so every script sees the tokens and
	 * variables left by the previous one. Progress goes to the global status bar rather than the
	 * factory's listener. A script error is logged and stops the remaining scripts, but changes
	 * already made to the list are kept.
	 */
	public static void executeScripts(ArrayList<Token> tokens) {
		ProgressListener progress = GUIUtils.status;
		progress.setMessage("Executing scripts.");
		progress.setProgressScale(tokens.size());
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("tokens", tokens);
			params.put("progress", progress);
			for (GroovyScript script : Scripts.getAfterTagger()) {
				script.execute(params, "runAfter");
				script.getVariables(params);
				ArrayList<Token> result = (ArrayList<Token>) params.get("tokens");
				if (result != null && result != tokens) {
					// The result is copied before the caller's list is cleared, so a result that
					// shares data with that list is not emptied; the caller's list object stays
					// the same.
					ArrayList<Token> copy = new ArrayList<Token>(result);
					tokens.clear();
					tokens.addAll(copy);
					params.put("tokens", tokens);
				}
			}
		} catch (GroovyScriptException ex) {
			Log.error("Error executing script.", ex);
		}
		// Progress advances once per call, whether or not a script failed.
		progress.incrementProgress();
	}

	/**
	 * When after-text scripts exist, each input is run through every script in turn and written to
	 * an output folder named after the corpus, and that folder's files become the load list.
	 * Without scripts the inputs pass through unchanged. It also reports whether access must be
	 * restricted.
	 */
	public static ProcessedFiles preProcess(String corpusName, ArrayList<File> files, boolean isRestrictedAccess) {
		boolean isRestricted = isRestrictedAccess;
		ArrayList<File> processedFiles = new ArrayList<File>();
		ArrayList<GroovyScript> scripts = Scripts.getAfterText();
		boolean executeScripts = !scripts.isEmpty();
		String outDir = GUISettingsManager.getPath("scripts.outdir") + ObteroBox.SEP + corpusName; // The folder which contains processed files
		if (executeScripts) {
			FileIO.ensureDirectoryExists(outDir);
			// The output folder is emptied first so files from an earlier run are not loaded
			// again.
			FileIO.deleteFiles(new File(outDir), false);
			if (progressListener != null) {
				progressListener.setMessage("Pre-processing texts.");
				progressListener.setProgressScale(files.size());
				progressListener.setProgress(0);
			}
			if (progressDialog != null) {
			}
		}
		for (File file : files) {
			// The check ignores case, and one .enc file is enough to restrict the whole corpus.
			if (!isRestricted && file.getName().toLowerCase().endsWith(".enc")) {
				Log.info("An encrypted file was found as part of the import. The database will be encrypted.");
				isRestricted = true;
			}

			if (!executeScripts) {
				processedFiles.add(file); // If there aren't any scripts to
											// execute, just finish it
											// here.
			} else {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("text", FileIO.read(file.getAbsolutePath()));
					params.put("inPath", file.getAbsolutePath());
					params.put("outPath", outDir);
					params.put("autoOutput", true);
					String outFilePath = outDir + ObteroBox.SEP + file.getName();
					boolean outputOriginalFile = true;
					String text = "";
					for (GroovyScript script : scripts) {
						script.execute(params, "runBefore");
						script.getVariables(params);
						text = (String) params.get("text");
						// A single script setting autoOutput to false stops the factory writing
						// the processed text; the script can still write its own files to outPath.
						outputOriginalFile = outputOriginalFile && (Boolean) params.get("autoOutput");
						if (progressListener != null) {
							progressListener.incrementProgress();
						}
					}
					if (outputOriginalFile) {
						FileIO.write(outFilePath, text);
					}
				} catch (GroovyScriptException ex) {
					Log.error("Error executing pre-process script.", ex);
				}
			}
		}
		if (executeScripts) {
			// We now have a bunch of files in the out dir. that we need to read
			// in:
			File processed = new File(outDir);
			// Every plain file in the folder is loaded, including any extra files the scripts
			// wrote, while subdirectories are skipped.
			for (File each : processed.listFiles()) {
				if (!each.isDirectory()) {
					processedFiles.add(each);
				}
			}
		}
		return new ProcessedFiles(processedFiles, isRestricted);
	}

	/**
	 * Pairs the files to load with the possibly upgraded restricted-access flag from preProcess.
	 */
	private static class ProcessedFiles {
		ArrayList<File> files = null;
		boolean isRestrictedAccess = false;

		public ProcessedFiles(ArrayList<File> files, boolean isRestrictedAccess) {
			this.files = files;
			this.isRestrictedAccess = isRestrictedAccess;
		}

		public ArrayList<File> getFiles() {
			return files;
		}

		public boolean isRestrictedAccess() {
			return isRestrictedAccess;
		}
	}

	/**
	 * @param pd the progressDialog to set
	 */
	public static void setProgressDialog(ProgressDialog pd) {
		// Static, so the dialog is shared by every load until it is replaced.
		CorpusFactory.progressDialog = pd;
	}
}
