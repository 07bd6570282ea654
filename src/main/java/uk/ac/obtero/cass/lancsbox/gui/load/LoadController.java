package uk.ac.obtero.cass.lancsbox.gui.load;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.database.WLDatabase;
import uk.ac.obtero.cass.lancsbox.model.load.CorpusFactory;
import uk.ac.obtero.cass.lancsbox.model.load.LoadCallback;

/**
 * Loads all corpora included in a single 'new corpus' form.
 */
public class LoadController {
	private static final String ALREADY_RUNNING_MESSAGE = 
			"A corpus / wordlist is already being loaded.\n Please wait until loading is complete then try again.";
	private Vector<File> filenames = new Vector<File>();
	/**
	 * Used to concurrently run the corpus loading process.
	 */
	private SwingWorker worker = null;
	/**
	 * Gets a vector of files. Guaranteed to be in alphabetical order. 
	 * @return A vector of all input corpus files (ie. those pre-populated).
	 */
	public Vector<File> getNewCorpusList() {
		// Sorts the internal vector in place by File's natural path order and returns that same
		// vector, so callers share the live list.
		Collections.sort(this.filenames);
		return this.filenames;
	}

	/**
	 * Add an array of files to the list of new corpora to be loaded.
	 * @param files Files to add.
	 */
	public void addFiles(File[] files) {
		for (int i = 0; i < files.length; i++) {
			this.filenames.add(files[i]);
		}
	}
	
	/**
	 * Clears the list of new corpora to be loaded.
	 */
	public void clearFiles() {
		this.filenames.clear();
	}
	
	/**
	 * Removes a single file from the list.
	 * @param f File to remove.
	 */
	public void deleteFile(File f) { 
		this.filenames.remove(f);
	}
	
	/**
	 * Starts loading the corpus in the background. callback.loadComplete() is called here if the
	 * load request is rejected or fails to start; otherwise the background task calls it.
	 * @param name The desired name of the corpus.
	 * @param wordSplitChars Characters by which each word is split.
	 * @param punctuationChars Characters which indicate punctuation.
	 * @param stopPunc Characters which indicate the end of a sentence.
	 */
	public void loadFiles(
			final String name, 
			String wordSplitChars, 
			String punctuationChars, 
			String stopPunc, 
			boolean lemmaHasHeadword, 
			boolean lemmaHasPos, 
			boolean useTreeTagger, 
			String taggerLanguage, 
			LinkedHashMap<String, String> posCategories, 
			boolean isSegment, 
			boolean rightToLeft,
			boolean isRestrictedAccess, 
			LoadCallback callback) throws IOException, FileNotFoundException, IllegalArgumentException {
		
		try {
			// callback.loadComplete() must run exactly once per request: here on rejection or
			// exception, otherwise from the worker's done().
			if (!_loadFiles(
					name, 
					wordSplitChars, 
					punctuationChars, 
					stopPunc, 
					lemmaHasHeadword, 
					lemmaHasPos, 
					useTreeTagger, 
					taggerLanguage, 
					posCategories,
					isSegment, 
					rightToLeft,
					isRestrictedAccess, 
					callback)) 
			{
				// reached if the load request was rejected (already loading or name in use).
				callback.loadComplete();
			}
		} catch(Exception e) {
			// tell the calling class that we stopped loading, otherwise it
			// would still consider the corpus to be loading
			callback.loadComplete();
			// Rethrown after the callback so the caller still sees the failure.
			throw(e);
		}
	}
	
	/**
	 * Starts a background SwingWorker to load the desired corpus.
	 * @return True if load request was accepted. False if load request was rejected - calling function should
	 * clean up in this case.
	 */
	public boolean _loadFiles(
			final String name, 
			String wordSplitChars, 
			String punctuationChars, 
			String stopPunc, 
			boolean lemmaHasHeadword, 
			boolean lemmaHasPos, 
			boolean useTreeTagger, 
			String taggerLanguage, 
			LinkedHashMap<String, String> posCategories, 
			boolean isSegment, 
			boolean rightToLeft,
			boolean isRestrictedAccess, 
			final LoadCallback callback) throws IOException, FileNotFoundException, IllegalArgumentException {

		// Only one load runs per controller. The worker stays non-null from here until done()
		// resets it, so a second corpus or wordlist request is refused with a warning.
		if (worker != null) {
			GUIUtils.showWarning(ALREADY_RUNNING_MESSAGE);
			return false;
		}
		// A null name fails here with NullPointerException, and an empty name is an error rather
		// than a warning. This is checked after the busy check, so a running load takes
		// precedence.
		if (name.length() == 0) {
			throw new IllegalArgumentException("Missing corpus name");
		}
		if (this.filenames.isEmpty()) {
			throw new IllegalStateException("No files loaded");
		}
		// The name must not clash with any existing corpus or wordlist.
		if (GUISettingsManager.model.getAllUsedNames().contains(name)) {
			GUIUtils.showWarning("A corpus or wordlist already exists with that name.");
			return false;
		}
		
		final ProgressDialog progressDialog = new ProgressDialogExt(ObteroBox.getGlobalUI(), "Working...");
		progressDialog.setProgressValue(0.0);
		progressDialog.setVisibleDelayed("Loading corpus...", 3000);
		
		// The dialog is handed to CorpusFactory through a static setter before the worker starts.
		CorpusFactory.setProgressDialog(progressDialog);
		worker = new SwingWorker<Corpus, Void>() {
			@Override
			public Corpus doInBackground() throws IOException, FileNotFoundException, IllegalArgumentException {
				GUIUtils.status.setMessage("Collecting Files");
				ArrayList<File> allFiles = new ArrayList<File>();
				for (File file : LoadController.this.filenames) {
					// Zip archives are replaced by their extracted files, and the archive itself
					// is not passed on. The suffix match ignores case.
					if (file.getName().toLowerCase().endsWith(".zip")) {
						GUIUtils.status.setMessage("Unzipping " + file.getName());
						allFiles.addAll(FileIO.unzip(file));
						GUIUtils.status.setMessage("Collecting Files");
					} else {
						allFiles.add(file);
					}
				}
				Corpus newCorpus = CorpusFactory.getCorpus(
						name, 
						allFiles,
						wordSplitChars,
						punctuationChars,
						stopPunc,
						lemmaHasHeadword,
						lemmaHasPos,
						useTreeTagger,
						taggerLanguage,
						posCategories,
						isSegment,
						rightToLeft,
						isRestrictedAccess);
				return newCorpus;
			}
			public void done() { 
				// Cleared before the callback runs, so the callback may start another load.
				LoadController.this.worker = null;
				if(!progressDialog.isCanceled()) {
					// don't clear files if loading was cancelled,
					// so that user can adjust settings and try again.
					LoadController.this.filenames.clear();
				}
				GUIUtils.frame.repaint();
				progressDialog.dispose();
				try {
					// get() rethrows a doInBackground failure wrapped in an exception. It is printed
					// and shown, and the callback below still runs.
					final Corpus newCorpus = (Corpus) get();
					// no corpus was produced - bail out
					if (newCorpus == null) { 
						callback.loadComplete();
						return;
					}
			        GUISettingsManager.model.addCorpus(newCorpus);
				} catch (Exception ex) {
					System.out.println("An error occurred: " + ex.getLocalizedMessage());
					ex.printStackTrace();
					GUIUtils.showWarning("An error occurred: " + ex.getLocalizedMessage());
				}
				callback.loadComplete();
			}
		};
		worker.execute();
		return true;
	}
	
	/**
	 * Load a single wordlist. Caller must implement callback.loadComplete().
	 * @param name The desired name of the wordlist.
	 * @param callback Notified once loading has finished.
	 */
	public void loadWordList(final String name, final LoadCallback callback) throws IOException, FileNotFoundException, IllegalArgumentException {

		if (worker != null) {
			GUIUtils.showWarning(ALREADY_RUNNING_MESSAGE);
			return;
		}
		if (name.length() == 0) {
			throw new IllegalArgumentException("Missing corpus name");
		}
		if (this.filenames.isEmpty()) {
			throw new IllegalStateException("No files loaded");
		}
		// Only existing wordlists are checked here, not corpora.
		if (GUISettingsManager.model.getWordList(name) != null) {
			GUIUtils.showWarning("A model already exists with that name.");
			return;
		}
	
		// Wordlist loading shows no progress dialog and always clears the file list when done.
		worker = new SwingWorker<Void, Void>() {
			Corpus newCorpus = null;

			@Override
			public Void doInBackground() throws IOException, FileNotFoundException, IllegalStateException {
				File[] files = new File[LoadController.this.filenames.size()];
				files = LoadController.this.filenames.toArray(files);
				WordList wordList = CorpusFactory.getWordList(name, files);
		        GUISettingsManager.model.addWordList(name, wordList);
		        WLDatabase database = new WLDatabase(name);
		        database.saveWordList(wordList);
				return null;
			}
			
			@Override
			public void done() { 
				LoadController.this.worker = null;
				LoadController.this.filenames.clear();
				GUIUtils.frame.repaint();
				try {
					get();
				} catch (Exception ex) {
					System.out.println("An error occurred: " + ex.getLocalizedMessage());
					ex.printStackTrace();
					GUIUtils.showWarning("An error occurred: " + ex.getLocalizedMessage());
				}
				callback.loadComplete();
			}
		};
		worker.execute();
	}
}
