/*
 * Downloads a set of files from the website on a Swing background thread and tells a listener when
 * it is finished. The constructor picks the target settings directory by download type and asks
 * the HTMLReader for the file URLs first, so the list is fixed before execute starts.
 * doInBackground then fetches each URL into a folder and records the files that arrived. It
 * advances both the status listener and the optional progress dialog, and posts a
 * "download-complete" action event to the listener on the Swing event thread.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.SwingHelper;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;

/**
 * Class for handling the downloading of corpora from the #lancsbox website
 *
 */
public class WebfileDownloader extends SwingWorker<Object, Object> {

	/**
	 * Type of download
	 */
	public enum DOWNLOAD_TYPE {
		CORPUS, // download to corpora dir
		WORDLIST, // download to wordlists dir
		SCRIPT // download to scripts dir
	};

	// download path includes the language/corpus name added later
	protected String downloadPath = GUISettingsManager.getString("downloads.corpora");
	protected HTMLReader website = new HTMLReader();
	protected ArrayList<String> urls;
	protected String language = "";
	protected String name = "";
	/**
	 * One slot per URL, filled in download order; a slot stays null when the download of that file
	 * reports failure.
	 */
	protected File[] downloaded = null;
	protected ActionListener ui = null;
	protected DOWNLOAD_TYPE type = null;
    private ProgressDialog progressDialog;

	public WebfileDownloader(ActionListener ui, String language, String name, DOWNLOAD_TYPE type, boolean isRestricted, ProgressDialog progressDialog) {
		this.type = type;
		this.progressDialog = progressDialog;
		this.website.setProgressDialog(progressDialog);

		try {
			if (type == DOWNLOAD_TYPE.CORPUS) {
				this.downloadPath = GUISettingsManager.getString("downloads.corpora");
				urls = this.website.getCorpusFiles(language, name, isRestricted);
			} else if (type == DOWNLOAD_TYPE.WORDLIST) {
				this.downloadPath = GUISettingsManager.getString("downloads.wordlists");
				urls = this.website.getWordlistFiles(language, name);
			} else {
				this.downloadPath = GUISettingsManager.getString("downloads.scripts");
				urls = this.website.getScriptFiles(language, name);
			}
		} catch (FileNotFoundException e) {
			Log.error("A file seems to be missing from the #ObteroBox website.");
		}
		// The base directory is created here, before any download starts, whatever the type.
		FileIO.ensureDirectoryExists(downloadPath);

		this.language = language;
		this.name = name;
		this.ui = ui;
	}

	public File[] getDownloaded() {
		return this.downloaded;
	}

	public String getLanguage() {
		return this.language;
	}

	public String getName() {
		return this.name;
	}

	public DOWNLOAD_TYPE getType() {
		return this.type;
	}

	@Override
	protected Object doInBackground() throws Exception {
		// Download files to location
		this.downloaded = new File[this.urls.size()];

		ProgressListener listener = GUIUtils.status;
		listener.setMessage("Downloading from website.");
		listener.setProgressScale(urls.size());

		WebfileDownloader downloader = this;

		String outBase = null;
		// Scripts go straight into the scripts directory, while corpora and wordlists each get a
		// subfolder named after the download.
		if (this.type == DOWNLOAD_TYPE.SCRIPT) {
			outBase = this.downloadPath;
		} else {
			outBase = this.downloadPath + ObteroBox.SEP + this.name;
		}
		File outFile = new File(outBase);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}

		if (progressDialog != null) {
			progressDialog.setCurrentSize(urls.size());
		}

		int count = 1;
		for (String url : this.urls) {
			// The local file name is the last path segment of the URL, so a URL ending in
			// /data/b.txt is saved as b.txt, and two URLs with the same last segment write to the
			// same path.
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			String outPath = outFile.getAbsolutePath() + ObteroBox.SEP + fileName;
			boolean success = this.website.downloadFile(url, outPath);
			if (success) {
				// count starts at 1 so it can feed setProgress directly, and the array index is
				// count - 1.
				this.downloaded[count - 1] = new File(outPath);
			}
			listener.setProgress(count);

			if (progressDialog != null) {
				progressDialog.increment();
			}

			count++;
		}
		listener.setMessage("Download complete");
		// The listener runs on the event thread, and the event source is this downloader, so the
		// receiver can read getDownloaded, getName and getType.
		SwingHelper.maybeInvokeLater(new Runnable() {
			@Override
			public void run() {
				WebfileDownloader.this.ui.actionPerformed(new ActionEvent(downloader, 1, "download-complete"));
			}
		});
		return null;
	}

	@Override
	protected void done() {
		super.done();

		try {
			// Calling get brings out any exception thrown by doInBackground, which would otherwise
			// not be seen; here it is only printed.
			this.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}
}
