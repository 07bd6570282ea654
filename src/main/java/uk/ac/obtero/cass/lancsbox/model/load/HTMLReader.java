/*
 * Scrapes directory listings from the site at LANCSBOX_URL, posts collocate tables for statistical
 * tests, and downloads model and language files. The listing methods form one chain. openRawStream
 * opens a URLConnection with the two timeouts, and openStream wraps it in a reader.
 * getWebsiteSource joins the lines into one string, and getLinks pulls the anchor text out of
 * table cells, dropping the first match. getList walks two levels of listings (language, then
 * item) and fetches each item's info page; getFiles either builds a single URL or lists a folder.
 * Downloads run inside SwingWorkers that report through GUIUtils.status, and the two post methods
 * return the server's reply or an error text rather than throwing.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.LinkListener;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

/**
 * This class deals with reading files from the #ObteroBox website.
 *
 */
public class HTMLReader {

	/**
	 * Both timeouts are in milliseconds and are applied in openRawStream to every request. A
	 * server slower than this causes an exception, which callers turn into a logged error, a false
	 * result or a partial result.
	 */
	public static final int TIMEOUT_CONNECT = 2000; // 2 seconds -- milliseconds
	public static final int TIMEOUT_READ = 4000; // 4 seconds

	/**
	 * Read once from the "website.url" setting, with a fallback. Every other URL constant is built
	 * from it at class load, so changing the setting later does not change them.
	 */
	protected static final String LANCSBOX_URL 				= GUISettingsManager.getString("website.url", "http://corpus-tools.example/box");
	/**
	 * Only used as the link target in the partial-language dialog.
	 */
	protected static final String LANCSBOX_CONTRIBUTE_URL 	= LANCSBOX_URL + "/localise.php";
	/**
	 * Endpoint for postTtestData. WEBSTAT_URL below is the endpoint for postSingleStat.
	 */
	protected static final String TTEST_URL 				= LANCSBOX_URL + "/stats.php";
	protected static final String WEBSTAT_URL 				= LANCSBOX_URL + "/stats1.php";
    /**
     * Folders whose listing pages are scraped. getList and getFiles append "/" plus path parts to
     * these.
     */
    protected static final String PARAMETER_URL             = LANCSBOX_URL + "/data/parameter/";
    protected static final String CORPORA_URL                 = LANCSBOX_URL + "/data/corpora/";
    protected static final String CORPORA_RESTRICTED_URL    = LANCSBOX_URL + "/data/corporadb/";
	protected static final String WORDLIST_URL              = LANCSBOX_URL + "/data/wordlists/";
	protected static final String SCRIPTS_URL               = LANCSBOX_URL + "/data/scripts/";
    protected static final String LANGUAGE_URL              = LANCSBOX_URL + "/data/languages/";
	
	protected static final String MAPTO 					= "=>";
	/**
	 * In getParameters these two strings bracket the model link on a line: the text after href="
	 * up to and including ".par".
	 */
	protected static final String PARAMETER_START 			= "href=\"";
	protected static final String PARAMETER_END 			= ".par";

    /**
     * Appended to an item name to fetch its description page. Listing entries that already end
     * with it are skipped in getList so they are not offered as items.
     */
    private static final String INFO_ENDING = "_info.html"; // used for getting information files from the website
    // used to deal with no corpus list files being available
    private static final HashMap<String, LinkedHashMap<String,String>> CONNECTION_ISSUES = new LinkedHashMap<>();
    static {
        LinkedHashMap<String, String> error = new LinkedHashMap<String, String>();
        error.put("Description", "There seems to have been a problem connecting to the #ObteroBox website.\n"
                + "Please check your internet connection is functioning properly and you have signed in, if necessary.");
        CONNECTION_ISSUES.put("ERROR", error);
    }
    
	/**
	 * Captures the visible text of an anchor placed directly after "<td>". For example, <td><a
	 * href="en/">en/</a></td> captures "en/". The dot does not cross line ends, so each match
	 * stays within one line of the page.
	 */
	protected Pattern regex = Pattern.compile("<td><a href=\".*?\">(.*)<\\/a>"); // used to parse website for links

    // progress dialog set by the caller
    private ProgressDialog progressDialog;


    /**
    *
    *
    * Check internet connection to the #Lancsbox website.
    * @param showError TRUE if the error should be logged
    * @return TRUE if there's a connection, FALSE if not
    * 
    */
	public boolean testConnection(boolean showError) {
		// Reading a single line is enough to prove the server answered. Any exception, including a
		// timeout or an HTTP error surfaced by getInputStream, gives false.
		try {
			BufferedReader in = openStream(LANCSBOX_URL);
			in.readLine();
			in.close();
			return true;
		} catch (Exception ex) {
			if (showError) Log.error("Error connecting to the #ObteroBox website", ex);
			return false;
		}
	}


	/**
	 * Used to send data to the ObteroBox website to run a collocate significance test.
     * 
	 * @param whelkA The first search term results
	 * @param whelkB The second search term results
	 * @param sameCorpus True if whelkA and whelkB are results from the same corpus, false if different
     * @param corpusNameA name of corpus A
     * @param corpusNameB name of corpus B
     * @param searchA search term used to generate the first set
     * @param searchB second search terms
	 *
	 * @return string with the response from the server
	 *
	 */
	public String postTtestData(DefaultTableModel whelkA, DefaultTableModel whelkB, boolean sameCorpus,
	                            String corpusNameA, String corpusNameB, SearchTerm searchA, SearchTerm searchB) {

		// A new default client is created per call. The form fields are a and b (column-3 lists
		// from whelkToString), c ("same" or "diff"), d and e (corpus names) and f and g (search
		// term text).
		try { 
			HttpClient client = HttpClients.createDefault();
			HttpPost post = new HttpPost(TTEST_URL);
			String same = "same";
			if (!sameCorpus) {
				same = "diff";
			}

			List<NameValuePair> params= new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("a", whelkToString(whelkA)));
			params.add(new BasicNameValuePair("b", whelkToString(whelkB)));
			params.add(new BasicNameValuePair("c", same));
			params.add(new BasicNameValuePair("d", corpusNameA));
			params.add(new BasicNameValuePair("e", corpusNameB));
            params.add(new BasicNameValuePair("f", searchA.getTerm()));
            params.add(new BasicNameValuePair("g", searchB.getTerm()));
			// Encoding the form as UTF-8 keeps non-ASCII search terms and corpus names intact in
			// the request body.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse response = client.execute(post);

			HttpEntity entity = response.getEntity();
			// A reply without a body gives the literal text "No response" rather than an
			// exception.
			if (entity == null) {
				return "No response";
			}
			Scanner sc = new Scanner(entity.getContent());

			// The body is split on "\n" and the parts are appended with no separator, so the
			// reply's newlines are dropped. For example, "a\nb" becomes "ab".
			sc.useDelimiter("\n");
          		StringBuilder html = new StringBuilder();
			while (sc.hasNext()) {
				html.append(sc.next());
			}
			sc.close();
			return html.toString();
		} catch (Exception ex) {
			// Any failure, including a null search term, ends here. The message is returned as the
			// result, so callers receive it in the same way as a real server reply.
			String errorMessage = "Error connectiong to the #ObteroBox website. It wasn't possible to "
			                      + "carry out the statistical analysis.\n Check your internet connection and try again.";
			Log.error(errorMessage, ex);
			return errorMessage;
		}
	}


	/**
	 * Used to send data to the ObteroBox website to run a collocate significance test.
     * 
	 * @param whelk The first search term results
	 * @param searchTerm search term linked to the whelk
     * @param corpusName name of corpus
	 *
	 * @return string with the response from the server
	 *
	 */
	public String postSingleStat(DefaultTableModel whelk, String corpusName, SearchTerm searchTerm) {
		// Same request pattern as postTtestData, but with only three fields: a is the column-3
		// list, b the search term and c the corpus name. Note that b and c are in the opposite
		// order to the name and term fields there.
		try { 
			HttpClient client = HttpClients.createDefault();
			HttpPost post = new HttpPost(WEBSTAT_URL);

			List<NameValuePair> params= new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("a", whelkToString(whelk)));
			params.add(new BasicNameValuePair("b", searchTerm.getTerm()));
			params.add(new BasicNameValuePair("c", corpusName));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return "No response";
			}

			// As in postTtestData, the newlines of the reply are dropped when the lines are
			// joined.
			Scanner sc = new Scanner(entity.getContent());
			sc.useDelimiter("\n");
			StringBuilder html = new StringBuilder();

			while (sc.hasNext()) {
				html.append(sc.next());
			}
			sc.close();
			return html.toString();
		} catch (Exception ex) {
			// Errors are returned as text, not thrown, in the same way as postTtestData.
			String errorMessage = "Error connectiong to the #ObteroBox website. It wasn't possible to "
			                      + "carry out the statistical analysis.\n Check your internet connection and try again.";
			Log.error(errorMessage, ex);
			return errorMessage;
		}
	}



	/**
	 * turns a whelk into a comma separated list
	 */
	private String whelkToString(DefaultTableModel whelk) {
		// Joins column 3 of every row with commas. For rows whose column 3 holds 5 and 2, the
		// result is "5,2". An empty model gives "", and every row must have a non-null value in
		// column 3.
		int rows = whelk.getRowCount();
		if (rows < 1) return "";

		String result = whelk.getValueAt(0, 3).toString();
		for (int row = 1; row < rows; row++) {
			result += "," + whelk.getValueAt(row, 3).toString();
		}
		return result;
	}

	/**
	 * turns a whelk into a comma separated list
	 */
	private String whelkToStringVector(DefaultTableModel whelk) {
		// Pairs column 0 with column 3 as name=>value. For example, rows (dog, …, …, 5) and (cat,
		// …, …, 2) give "dog=>5,cat=>2".
		int rows = whelk.getRowCount();
		if (rows < 1) return "";

		// The format is collocate=>frequency
		String result = whelk.getValueAt(0, 0).toString() + "=>" + whelk.getValueAt(0, 3).toString();
		for (int row = 1; row < rows; row++) {
			result += "," + whelk.getValueAt(row,0).toString() + "=>" + whelk.getValueAt(row,3).toString();
		}
		return result;
	}
        
        /*
	 * Used to parse the ObteroBox website for a list of available POS files
	 *
	 * @return A map, the filename of each model mapped to the URL for that model.
	 */
	public Map<String, String> getParameters() {

		// Keys are the linked file names (for example "x.par") and values are PARAMETER_URL plus
		// that name. Because this is a HashMap, listing order is lost and repeated names keep the
		// last URL.
		Map<String, String> parameters = new HashMap<String, String>();
        String paramurl;
        BufferedReader in = null;

        try {
            in = openStream(PARAMETER_URL);
            String line = "";
            
            while ((line = in.readLine()) != null) {
                // Find the line which contains the link and ends .par
                int start = line.indexOf(PARAMETER_START);
                int end = line.indexOf(PARAMETER_END);
                // Requiring end > start rejects lines where ".par" appears before the link, which
                // would otherwise give a negative-length substring.
                if (start != -1 && end != -1 && end > start) {

                    // Trace for the line <a href="x.par">: the substring starts just after the
                    // quote and runs through the end of ".par", giving "x.par".
                    String parameter = line.substring(start + PARAMETER_START.length(), end + PARAMETER_END.length());
                    paramurl = PARAMETER_URL + parameter;

                    parameters.put(parameter, paramurl);
                }
            }
        } catch (Exception ex) {
            // On failure, the models collected so far are returned. The finally block still closes
            // the reader before this return completes.
            Log.error("Error looking for parameter files online: ", ex);
            return parameters;
        } finally {
            close(in);
        }

		return parameters;
	}


    /**
     * Used to get a list of the corpora available from the Lancsbox website.
     *
     * @return hashmap where the key is the language and the value is another hashmap. In this hashmap the key is the corpus name
     *          and the value is the description.
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public HashMap<String, LinkedHashMap<String,String>> getCorpora() throws java.io.FileNotFoundException {
        // The result may be the CONNECTION_ISSUES placeholder. A missing listing page or info page
        // raises FileNotFoundException instead.
        return getList(CORPORA_URL);
    }

    /**
     * Used to get a list of the restricted corpora available from the Lancsbox website.
     *
     * @return hashmap where the key is the language and the value is another hashmap. In this hashmap the key is the corpus name
     *          and the value is the description.
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public HashMap<String, LinkedHashMap<String,String>> getRestrictedCorpora() throws java.io.FileNotFoundException {
        return getList(CORPORA_RESTRICTED_URL);
    }

    /**
    *
    * Used to get a list of the filenames for a particular corpus or restricted corpus.
    *
    * @param language language to parse
    * @param corpusName name of corpus to get files for
    * @param isRestricted TRUE if restricted corpus, FALSE if normal
    *
    * @return URLs of the corpus files
    *
    * @throws FileNotFoundException If there's a problem finding the file online
    */
    public ArrayList<String> getCorpusFiles(String language, String corpusName, boolean isRestricted) throws java.io.FileNotFoundException {
        // Only the base folder differs. isCorpus is true, so the corpus folder's listing page is
        // scraped for its files.
        String url;
        if (isRestricted) {
            url = CORPORA_RESTRICTED_URL;
        } else {
            url = CORPORA_URL;
        }
        return getFiles(url, language, corpusName, true);
    }


    /**
     * Used to get a list of the wordlists available from the Lancsbox website.
     *
     * @return hashmap where the key is the language and the value is another hashmap. In this hashmap the key is the filename
     *          and the value is the description.
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public HashMap<String, LinkedHashMap<String, String>> getWordLists() throws java.io.FileNotFoundException {
        // Same two-level structure as getCorpora; the second-level keys are file names.
        return getList(WORDLIST_URL);
    }

    /**
     * Used to get a list of the Groovy scripts available from the Lancsbox website.
     *
     * @return hashmap where the key is the language and the value is another hashmap. In this hashmap the key is the script name
     *          and the value is the description.
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public HashMap<String, LinkedHashMap<String, String>> getScripts() throws java.io.FileNotFoundException {
        return getList(SCRIPTS_URL);
    }

    /**
     *
     * Used to get a list of the filenames for a particular word list.
     *
     * @param language language to parse
     * @param corpusName name of wordlist to get files for
     *
     * @return URL of the word list file
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public ArrayList<String> getWordlistFiles(String language, String corpusName) throws java.io.FileNotFoundException {
        // isCorpus is false, so no request is made. The single URL is just the folder, language
        // and name joined with "/".
        return getFiles(WORDLIST_URL, language, corpusName, false);
    }

    /**
     *
     * Used to get a list of the filenames for a particular script.
     *
     * @param folder folder to parse
     * @param scriptName name of Groovy script name to get files for
     *
     * @return URLs for the script files
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public ArrayList<String> getScriptFiles(String folder, String scriptName) throws java.io.FileNotFoundException {
        // Also builds one URL without a request, using folder in place of a language.
        return getFiles(SCRIPTS_URL, folder, scriptName, false);
    }

        /**
         * General method to get the files from the #ObteroBox website.
         *
         * @param baseUrl website location where the files are located
         *
         * @return hashmap where the key is the language and the value is another hashmap. In this hashmap the key is the file name
         *          and the value is the description.
         *
         * @throws FileNotFoundException If there's a problem finding the file online
         */
	public HashMap<String, LinkedHashMap<String, String>> getList(String baseUrl) throws java.io.FileNotFoundException {

		// LinkedHashMap keeps languages and items in the order the server lists them.
		HashMap<String, LinkedHashMap<String, String>> corpora = new LinkedHashMap<>();
		ArrayList<String> names;

		String info;

		// get all the languages at the top level
		ArrayList<String> langs = getLinks(baseUrl);
        
		// Costs one request per language listing plus one per item info page, all made one after
		// another on the calling thread.
		for (String lang : langs) {

			names = getCorporaOrWordlist(baseUrl + "/" + lang + "/");

			// The guard lets a repeated language link add to the existing inner map instead of
			// replacing it. It also ensures every language gets a key even when it has no items.
			if (!corpora.containsKey(lang)) corpora.put(lang, new LinkedHashMap<String, String>());

			for (String name : names) {
                if (name.endsWith(INFO_ENDING)) continue; // this is an info file, ignore

                // For "bnc_audio", the underscore rule gives "bnc_info.html". For "count.groovy",
                // the script rule gives "count_info.html". For "word_count.groovy", the underscore
                // rule first gives "word_info.html", and the script rule then overwrites it with
                // "word_count_info.html".
                String infoName = name + INFO_ENDING;
                // If the file exists as a corpus and a corpus also exists with
				// some _audio etc. at the end
				// it will not have a corpus info, so trim the extension off the
				// in-case version.
				if (name.lastIndexOf("_") >= 0) {
					infoName = name.substring(0, name.lastIndexOf("_")) + INFO_ENDING;
				}
				// same for scripts
				if (name.lastIndexOf(".groovy") >= 0) {
					infoName = name.substring(0, name.lastIndexOf(".groovy")) + INFO_ENDING;
				}
                // The item's value is the full source of its info page. If that page is missing,
                // FileNotFoundException leaves getList, and the whole list is lost.
                info = getWebsiteSource(baseUrl + "/" + lang + "/" + infoName);
				corpora.get(lang).put(name, info);
			}
		}

        // No connection or nothing available.
        if (corpora.isEmpty()) {
            // This triggers only when the top-level listing gave no language links, because each
            // language adds a key even when empty.
            corpora = CONNECTION_ISSUES;
        }
		return corpora;
	}

    /**
     * General method to get the files from the #ObteroBox website.
     *
     * @param baseUrl website location where the files are located
     * @param language language to parse
     * @param name name of corpus or corpus file
     * @param isCorpus true if corpus which might have multiple files
     * @return URLs of the files
     *
     * @throws FileNotFoundException If there's a problem finding the file online
     */
    public ArrayList<String> getFiles(String baseUrl, String language, String name, boolean isCorpus) throws java.io.FileNotFoundException {

        // Files that are not corpora need no lookup, so the URL is returned as a one-element list.
        if (isCorpus == false) {
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(baseUrl + "/" + language + "/" + name);
            return urls;
        }

        // For CORPORA_URL, "en" and "bnc", this folder URL is CORPORA_URL + "/en/bnc/". Each
        // listed file is then appended after one more "/".
        String url = baseUrl + "/" + language + "/" + name + "/";
        ArrayList<String> urls = new ArrayList<String>();

        for (String file : getLinks(url)) {
            urls.add(url + "/" + file);
        }
        return urls;
    }

	/**
         * Used to scrape the ObteroBox website for a table of
         * contents.
         *
         * @return an array of the contents of the ObteroBox website
         * wordlist page
         *
         * @throws FileNotFoundException
         */
	public ArrayList<String> getWordlist() throws java.io.FileNotFoundException {
		// Returns the top-level entries of the word-list folder, without the first (parent) link.
		return getCorporaOrWordlist(WORDLIST_URL);
	}

    /**
     * Used to scrape the ObteroBox website for a table of
     * contents.
     *
     * @return an array of the contents of the ObteroBox website
     * corpora or wordlist page
     *
     * @throws FileNotFoundException
     */
    private ArrayList<String> getCorporaOrWordlist(String url) throws java.io.FileNotFoundException {

		// Only delegates to getLinks; the name says nothing extra about the parsing.
		ArrayList<String> corpora = getLinks(url);

		return corpora;
	}


	/** 
	 * Downloads a parameter file from the ObteroBox website
	 */
	public SwingWorker downloadParameter(final String language, final String url) {

        // The worker is only created here. Nothing runs until the caller calls execute on it.
        SwingWorker downloadThread = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
				// Progress text goes through the shared GUIUtils.status listener from the
				// background thread.
				ProgressListener listener = GUIUtils.status;
				listener.setMessage("Downloading language");
				boolean wasError = false;

				try {
					// The file is saved under TAGGER_PATH/models with the language argument
					// exactly as passed as its name.
					String output = TreeTagger.TAGGER_PATH + ObteroBox.SEP + "models" + ObteroBox.SEP + language;
					Path outPath = new File(output).toPath();              

					InputStream stream = openRawStream(url);
					// REPLACE_EXISTING lets a re-download overwrite an older copy instead of
					// failing because the file exists.
					Files.copy(stream, outPath, StandardCopyOption.REPLACE_EXISTING);
					stream.close();

				} catch (Exception ex) {
					// Only the language is logged, not the exception. The status message below is
					// what tells the user something failed.
					Log.error("Problem downloading language file " + language);
					wasError = true;	
				}

				if (!wasError) listener.setMessage("Language downloaded.");
				else listener.setMessage("Problem downloading language file " + language);
				return null;
            }
        };
		return downloadThread;
	}


    /** 
     * Downloads a language from the ObteroBox website
     * @param language language name
     * @return the swingworker thread downloading the file
     */
    public SwingWorker downloadLanguage(final String language) {

        // Like downloadParameter, this returns an unstarted worker that the caller must execute.
        SwingWorker downloadThread = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
		        ProgressListener listener = GUIUtils.status;
                listener.setMessage("Downloading language");
                boolean wasError = false;
                Path outPath;
                ArrayList<String> urls = null;
                try {
                    // An empty name with isCorpus true makes getFiles scrape the language's own
                    // folder listing. A missing folder raises FileNotFoundException.
                    urls = getFiles(LANGUAGE_URL, language, "", true);
                } catch (FileNotFoundException e) {
                    // The partial-support dialog replaces a download when the language folder
                    // cannot be found.
                    incompleteLanguageWarning(language);
                    listener.setMessage("Problem downloading language file " + language);
                    return null;
                }
                String output = Languages.LANGUAGE_FOLDER + ObteroBox.SEP + language;
                String urlRoot = LANGUAGE_URL + "/" + language + "/";
                String filename;
                File folder = new File(output);
                // mkdir creates only the last folder, so Languages.LANGUAGE_FOLDER must already
                // exist for the copies below to succeed.
                if (!folder.exists()) folder.mkdir();

                for (String url : urls) {
                    try {

                        // getFiles produced URLs of the form LANGUAGE_URL + "/fr///lexicon".
                        // Removing urlRoot (LANGUAGE_URL + "/fr/") leaves "//lexicon", and
                        // stripping the slashes gives "lexicon".
                        filename = url.replace(urlRoot, "");
                        filename = filename.replaceAll("/", "");
                        // Entries that reduce to nothing after slash removal are skipped, so no
                        // file is written under an empty name.
                        if (filename.trim().isEmpty()) continue;

                        outPath = new File(output + ObteroBox.SEP + filename).toPath();
                        
                        InputStream stream = openRawStream(url);
                        long size = Files.copy(stream, outPath, StandardCopyOption.REPLACE_EXISTING);
                        Log.info("DOWNLOAD: " + filename + " (" + size + " bytes) from the #ObteroBox website.");

                        stream.close();
                    } catch (Exception ex) {
                        // A failed file is logged and the loop carries on, so the remaining files
                        // still download. The final status then reports a problem.
                        Log.error("Problem downloading language file " + language);
                        wasError = true;
                    }
                }
                if (!wasError) listener.setMessage("Language downloaded.");
                else listener.setMessage("Problem downloading language file " + language);
                return null;
            }
        };
		return downloadThread;
    }

    /**
     * Downloads a file via a URL to a particular local file
     *
     * @param url URL to download from
     * @param path filename to save it to
     * @return boolean true if successful
     */
    public boolean downloadFile(String url, String path) {

		// Returns false on any failure. Note that the log line names the local target path, not
		// the URL.
		boolean wasError = false;
        try {
			Path outPath = new File(path).toPath();              

            Files.copy(openRawStream(url), outPath, StandardCopyOption.REPLACE_EXISTING);

		} catch (Exception ex) {
			Log.error("Problem downloading a file from:" + path);
			wasError = true;
		}

        return !wasError;
    }


    /**
     * Separate out the links into separate strings
     *
     * @param url URL we are going to connect to read out the links
     *
     * @return the URLs of the corpora or wordlists links
     */
    public ArrayList<String> getLinks(String url) throws java.io.FileNotFoundException {

		// Returns the text of each matched link in page order, relative to url, not full URLs.
		ArrayList<String> links = new ArrayList<String>();
		String website = getWebsiteSource(url);
		String link;

		Matcher linkMatcher = regex.matcher(website);
		// The first match on a listing page is taken to be the parent-directory link and is
		// skipped.
		boolean firstDone = false;

		while (linkMatcher.find()) {
			// Don't use the first link as thats the
			// link to the parent directory. 
			if (firstDone) {
				link = linkMatcher.group(1);
				// The trailing slash of folder entries is removed, so "en/" becomes "en" and
				// callers can add their own "/".
				if (link.endsWith("/")) {
					link = link.substring(0, link.length() - 1);
				}
				links.add(link);
			} else {
				firstDone = true;
			}
		}
        return links;
    }


	/**
	 * Returns the source of a website as a string
	 *
	 * @throws FileNotFoundException if the URL is no more
	 */
	public static String getWebsiteSource(String url) throws java.io.FileNotFoundException {

        // Starts as "". If opening the page fails for a reason other than a missing page, "" is
        // what gets returned.
        BufferedReader in = null;
        String out = "";

        try {
            in = openStream(url);
            String line = in.readLine();
            // Lines are joined with "\n" and no newline is added at the end. For example, lines
            // "a" and "b" give "a\nb".
            out = line;
            while (line != null) {
                line = in.readLine();
                if (line != null) out += "\n" + line;
            }
        } catch (Exception ex) {
            // A missing page is rethrown, so callers can tell it apart from other failures. Other
            // failures are only logged, and the text read so far is returned.
            if (ex instanceof FileNotFoundException) {
                throw (FileNotFoundException) ex;
            } else {
                Log.error("Error connecting to the #ObteroBox website", ex);
            }
        }
		
		return out;
	}


	/**
         * Returns a buffered reader after handling connection set up
	 * and the instantiation code for some error handling and timeouts.
	 *
         * @param url URL to connect to
         *
         * @return buffered reader with the file contents for reading
         *
	 * @throws FileNotFoundException if no URL
	 * @throws IOException exception
         */
	public static BufferedReader openStream(String url) throws java.io.FileNotFoundException, IOException {

        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader in = new BufferedReader(new InputStreamReader(openRawStream(url)));

		return in;
	}

	/**
	 * Returns an input stream after handling connection set up
	 * and the instantiation code for some error handling and timeouts.
	 *
     * @param url URL to connect to
     * @return input stream with the file contents for reading
	 *
	 * @throws FileNotFoundException if no URL
	 * @throws MalformedURLException exception
	 * @throws IOException exception
	 */
	public static InputStream openRawStream(String url) throws java.io.FileNotFoundException, MalformedURLException, IOException {

		// openConnection does not contact the server. The request is made in getInputStream, which
		// for HTTP reports a missing page as FileNotFoundException.
		URL site = new URL(url);
		URLConnection con = site.openConnection();
		con.setConnectTimeout(TIMEOUT_CONNECT);
		con.setReadTimeout(TIMEOUT_READ);

		return con.getInputStream();
	}

	/**
	 * Closes a buffered reader 
         *
         * @param in open buffered reader to close
         *
	 */
	public static void close(BufferedReader in) {
		// Accepts null and logs instead of throwing, so it can be called from a finally block
		// after a failed open.
		try {
			if (in != null) in.close();
		} catch (Exception e) {
			Log.error("Error closing website connection.", e);
		}
	}


    /**
     * Used when only certain components are available for connecting to treetagger.
     *
     * @param language name
     */
    private void incompleteLanguageWarning(String language) {

        Log.info("Couldn't find all of the language files for " +language);

        String html = language + " is only partially supported. Some functionality will be unavailable.</br>\n Find out "
                + "how to add <a href=\"" + LANCSBOX_CONTRIBUTE_URL+ "\">full language support</a>.";

        // A JEditorPane is used instead of a label so the HTML link is clickable; LinkListener
        // handles the clicks.
        JEditorPane label = new JEditorPane("text/html", html);
        label.addHyperlinkListener(new LinkListener());
        label.setEditable(false);
        // The pane borrows the background, foreground and border of a plain JLabel so it looks
        // like ordinary dialog text.
        JLabel style = new JLabel();
        label.setBackground(style.getBackground());
        label.setForeground(style.getForeground());
        label.setBorder(style.getBorder());
        // The dialog is modal, with no parent window, and blocks the calling thread until the user
        // dismisses it.
        JOptionPane.showMessageDialog(null, label, "Partially supported language", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Only stored; the methods shown here never read it.
     */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }
}
