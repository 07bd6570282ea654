package uk.ac.obtero.cass.lancsbox.gui.load;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.common.SwingHelper;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.database.Database;
import uk.ac.obtero.cass.lancsbox.model.database.Factory;
import uk.ac.obtero.cass.lancsbox.model.database.WLDatabase;

/**
 * Sub-Controller which loads an existing corpus, giving feedback to the user.
 */
public class CorpusLoader {

	private ProgressDialog progressDialog;

	/**
	 * Load an existing corpus from the database.
	 * @param corpusName Name of the corpus in the database.
	 */
	public void loadCorpus(final String corpusName) {
		// A name that is already loaded is ignored without any status message.
		if (!GUISettingsManager.model.isLoaded(corpusName)) {
			boolean background = true;
			GUIUtils.status.setMessage("Loading...");
			if (background) {
				//load one corpus in background
				ProgressDialog progressDialog = new ProgressDialogExt(ObteroBox.getGlobalUI(), "Working...");
				// The field must be set before the worker starts, because load() reads it on the
				// background thread for the cancel check and hands it to the database loader.
				setProgressDialog(progressDialog);
				SwingWorker loader = new SwingWorker() {
					protected Object doInBackground() throws Exception {
						Thread.sleep(500);
						load(corpusName);
						return null;
					}
					protected void done() { 
						if (progressDialog.isCanceled()) {
							GUIUtils.status.showProgress(false);
							GUIUtils.status.setMessage("Load cancelled");
						}
						progressDialog.dispose();
						try {
							get();
						} catch (Exception ex) {
							GUIUtils.status.showProgress(false);
							GUIUtils.showWarning("Some error occurred when loading the corpus: " + ex.getMessage());
							GUIUtils.status.setMessage("Load failed");
						}
					}
				};
				loader.execute();
				progressDialog.setProgressValue(0.0);
				progressDialog.setVisibleDelayed("Loading corpus...", 2000);
			} else { 
				GUIUtils.status.setMessage("Loading corpora.");
				load(corpusName);
				GUIUtils.status.setMessage("Corpora loaded.");
			}
		}
	}

	/**
	 * Asynchronous method, executed by the SwingWorker which loads a corpus (or wordlist) from the
	 * database, and adds it to GUISettingsManager.model.
	 * @param corpusName Name of the corpus in the database.
	 */
	private void load(final String corpusName) {
		File databaseFolder = new File(Factory.getDatabaseDir());
		// With no database folder nothing is loaded, but done() still disposes the dialog.
		if (databaseFolder.exists()) {
			// Checked once before any disk access; a cancel here returns without adding anything
			// to the model.
			if (progressDialog != null && progressDialog.isCanceled()) {
				return;
			}

			// If a wordlist file exists under this name, it is loaded instead of a corpus
			// database.
			boolean isWordListDB = new File(WLDatabase.getWordListPath(corpusName)).exists();
			if (isWordListDB) {
				// just load the wordlist
				WordList wl = (new WLDatabase(corpusName)).loadWordList();
				SwingHelper.maybeInvokeLater(new Runnable() {
					@Override
					public void run() {
						GUISettingsManager.model.addWordList(corpusName, wl);
					}
				});
			} else {
				// load the corpus
				Database db = Factory.getDatabase(corpusName);
				db.setProgressDialog(progressDialog);
				final Corpus c = db.loadExistingCorpus(GUIUtils.status);
				// The model is updated through SwingHelper.maybeInvokeLater rather than directly
				// on the worker thread.
				SwingHelper.maybeInvokeLater(new Runnable() {
					@Override
					public void run() {
						GUISettingsManager.model.addCorpus(c);
						GUISettingsManager.model.setActiveCorpus(c);
					}
				});
			}
		}
	}

	/**
	 * Gets a vector containing the names of all corpora currently in the database (ie. saved on disk).
	 * @return Vector of corpora names that have already been serialized to disk.
	 */
	public static Vector<String> getPersistedCorporaNames() {
		Vector<String> result = new Vector<String>();
		File databaseFolder = new File(Factory.getDatabaseDir());
		// A missing folder is created here as a side effect of listing names.
		if (!databaseFolder.exists()) {
			databaseFolder.mkdir();
		}
		List<String> databaseFiles = Factory.getDatabaseNames();
		for (String each: databaseFiles) {
			result.add(each);
		}
		return result;
	}
	
	private void setProgressDialog(ProgressDialog pd) { 
		this.progressDialog = pd; 
	}
}
