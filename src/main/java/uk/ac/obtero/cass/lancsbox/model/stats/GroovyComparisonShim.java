package uk.ac.obtero.cass.lancsbox.model.stats;

import com.esotericsoftware.minlog.Log;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.log.ModelLogListener;
import uk.ac.obtero.cass.lancsbox.model.log.OutputStreamLoggerAdaptor;
import uk.ac.obtero.cass.lancsbox.model.log.StdoutModelLogger;

/**
 * 
 * Collect settings for a script that compares query results to the rest of the
 * corpus. Usually this script is used to compute a statistic from these
 * frequency lists, and return the results. Each script may contain multiple
 * measures, which can be processed collectively.
 * 
 *
 */
public class GroovyComparisonShim implements Comparable {

	/**
	 * Raw header code. Loaded from file.
	 */
	private String header = null;

	/**
	 * Raw loop code, loaded from file. Contains the guts of the script, that is
	 * run once for each unique item frequency listed in the corpus. Note that
	 * the final result is not computed by this class, only turned into
	 * {@link StatList} values via a {@link GroovyComparisonShim#compareFrequencies}
	 * call
	 */
	private String loop = null;
	/** Short name describing results */
	private String name;
	/**
	 * Groovy code contain the guts of the script that is shared between all
	 * queries.
	 */
	private String sourceCode;
	/**
	 * File from which this script was loaded.
	 */
	private File file = null;
	/**
	 * Flag indicating whether the adjusted R measure is used.
	 */
	private boolean useAdjustedR = false;
	/**
	 * Any ProgressListener that should be notified of running progress.
	 */
	private ProgressListener progressListener = null;
	/**
	 * {@link ModelLogListener} which is passed as an output to the running
	 * script, to relay informational messages.
	 */
	private ModelLogListener outputLogger = new StdoutModelLogger();

	private ProgressDialog progressDialog;

	/**
	 * Create a new comparison tool
	 * 
	 * @param name Name of this tool.
	 * @param code Loaded Groovy source code for the main measure.
	 * @param header Header file used by the measure.
	 * @param loop Loop file used by the measure.
	 * @throws IOException
	 */
	public GroovyComparisonShim(String name, String code, File header, File loop) throws IOException {
		// The header and loop files are read here, so an unreadable file fails construction with
		// IOException and no shim is created.
		setName(name);
		setSource(code);
		this.header = readFile(header);
		this.loop = readFile(loop);
	}

	/**
	 * Create a comparison tool from source code loaded from a file
	 * 
	 * @param name Name of the tool.
	 * @param file File from which the main measure should be loaded.
	 * @param header File from which the common header to the measure should be
	 *               loaded.
	 * @param loop   File containing the common loop code for computing all
	 *               measures.
	 * @throws IOException Unable to read one of the files.
	 */
	public GroovyComparisonShim(String name, File file, File header, File loop) throws IOException {
		// The main file is read before delegating, and the file field is set afterwards because
		// the delegated constructor leaves it null.
		this(name, readFile(file), header, loop);
		this.file = file;
	}

	/**
	 * Configure whether this tool uses the adjusted R measure.
	 * 
	 * @param useAdjustedR <code>true</code> to enable the adjustment.
	 */
	public void setUseAdjustedR(boolean useAdjustedR) {
		this.useAdjustedR = useAdjustedR;
	}

	/**
	 * Assign a new File to this comparison tool
	 * 
	 * @param file
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Get the {@link File} this measure was loaded from
	 * 
	 * @return
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Change the name of this tool
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the name of this measure
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the main source code for this measure, as Groovy source code.
	 * 
	 * @return
	 */
	public String getSource() {
		return sourceCode;
	}

	/**
	 * Set the main source code for this measure.
	 * 
	 * @param code
	 */
	public void setSource(String code) {
		this.sourceCode = code;
	}

	/**
	 * Change the {@link ProgressListener} used to get notified of progress in
	 * running the script.
	 * 
	 * @param pl
	 */
	public void setProgressListener(ProgressListener pl) {
		progressListener = pl;
	}

	/**
	 * Get the current {@link ProgressListener} for this measure.
	 * 
	 * @return
	 */
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * Set the {@link ModelLogListener} used to relay output messages.
	 * 
	 * @param ol
	 */
	public void setOutputLogger(ModelLogListener ol) {
		this.outputLogger = ol;
	}

	/**
	 * Create a set of variable bindings.
	 * 
	 * @param result                  Object to gather corpus result lists
	 *                                generated by the script.
	 * @param corpus                  Corpus being operated on.
	 * @param left                    Left boundary of the collocation matching
	 *                                the search item
	 * @param right                   Right boundary of the collocation matching
	 *                                the search item
	 * @param N                       Count of all unique item frequencies in the
	 *                                corpus
	 * @param R                       Count of all unique item frequencies in the
	 *                                collocation match
	 * @param searchTerm              Search condition used to generate the
	 *                                subcorpus to be compared against.
	 * @param in                      Frequency list of all items matched by the
	 *                                search.
	 * @param out                     Frequency list of all items outside the
	 *                                subcorpus
	 * @param byFile                  Frequency list of items in the subcorpus,
	 *                                broken down by file.
	 * @param unit                    {@link FL} unit to be used in the comparison.
	 * @return
	 */
	public Map<String, Object> getDefaultVariableBindings(StatList result, BagOfWords corpus, int left,
			int right, int N, int R, SearchTerm searchTerm, FrequencyList in, FrequencyList out,
			HashMap<CorpusFile, FrequencyList<String>> byFile, Corpus.FL unit) {
		// These keys are the names the Groovy script sees, so renaming a key breaks any script
		// that reads it.
		Map<String, Object> variables = new HashMap<String, Object>();
		// The script fills this StatList; the caller gets its results back through it.
		variables.put("stats", result);
		variables.put("freqByFile", byFile);
		variables.put("inner", in);
		variables.put("outer", out);
		// "all" is always the whole-corpus list for the chosen unit, independent of the in and out
		// lists passed in.
		variables.put("all", corpus.getFrequencyList(unit));
		variables.put("corpus", corpus);
		variables.put("left", left);
		variables.put("right", right);
		variables.put("use_adjusted_r", useAdjustedR);
		variables.put("N", N);
		variables.put("R", R);
		variables.put("searchTerm", searchTerm);
		return variables;
	}

	/**
	 * Compute comparison measures based on the provided frequency lists.
	 * 
	 * @param corpus                  Corpus being operated on.
	 * @param left                    Left boundary of the collocation matching
	 *                                the search item
	 * @param right                   Right boundary of the collocation matching
	 *                                the search item
	 * @param N                       Count of all unique item frequencies in the
	 *                                corpus
	 * @param R                       Count of all unique item frequencies in the
	 *                                collocation match
	 * @param searchTerm              Search condition used to generate the
	 *                                subcorpus
	 * @param in                      Frequency list of all items matched by the
	 *                                search.
	 * @param out                     Frequency list of all items outside the
	 *                                subcorpus
	 * @param byFile                  Frequency list of items in the subcorpus,
	 *                                broken down by file.
	 * @param thresholdCode           String describing a threshold that is used
	 *                                to control which items are compared.
	 * @param units                   {@link FL} unit to be used in the comparison.
	 * @return A {@link StatList} of results collated by the script.
	 * @throws GroovyScriptException if the script failed to execute correctly.
	 */
	public StatList<String> compareFrequencies(Corpus corpus, int left, int right, int N, int R, SearchTerm searchTerm,
			FrequencyList in, FrequencyList out, HashMap<CorpusFile, FrequencyList<String>> byFile,
			String thresholdCode, Corpus.FL units) throws GroovyScriptException {
		/* Create a place to store results */
		StatList<String> stats = new StatList<String>();

		/* Create a set of default scriptVariables */
		Map<String, Object> variables = getDefaultVariableBindings(stats, corpus, left, right, N, R, searchTerm, in, out,
				byFile, units);
		/* Run the comparison */
		compareFrequencies(corpus, thresholdCode, variables, units);
		// This returns the StatList created here. A script that assigns a new object to "stats"
		// has it returned by the inner call, not by this one.
		return stats;
	}

	/**
	 * Compute comparison measures based on the provided variables.
	 * @param corpus Corpus being processed.
	 * @param thresholdCode String describing the threshold to process.
	 * @param variables Set of variables made visible to the script.
	 * @param units {@link FL} unit to be processed
	 * @return A {@link StatList} of results collated by the script.
	 * @throws GroovyScriptException if the script failed to execute correctly.
	 */
	public StatList<String> compareFrequencies(BagOfWords corpus, String thresholdCode, Map<String, Object> variables,
			Corpus.FL units) throws GroovyScriptException {
		/* Run the comparison */
		FrequencyList<String> all = corpus.getFrequencyList(units);
		// The progress total is the number of distinct types in the corpus list, matching a loop
		// that runs once per unique item.
		return compareFrequencies(corpus, thresholdCode, variables, all.types(), units);
	}

	/**
	 * Compute comparison measures based on the provided variables.
	 * @param thresholdCode String describing the threshold to process.
	 * @param variables Set of variables made visible to the script.
	 * @param progressTotal Number of items that will be processed.
	 * @param units {@link FL} unit to be processed
	 * @return A {@link StatList} of results collated by the script.
	 * @throws GroovyScriptException if the script failed to execute correctly.
	 */
	public StatList<String> compareFrequencies(BagOfWords corpus, String thresholdCode, Map<String, Object> variables,
			int progressTotal, Corpus.FL units) throws GroovyScriptException {
		/* Create binding for Groovy script */
		Binding binding = new Binding();
		/* Create shell to process script */
		GroovyShell shell = new GroovyShell(binding);
		/* Bind variables for running script */
		for (String key : variables.keySet()) {
			// Every caller variable is copied into the binding, so any name may also shadow the
			// fixed names bound below.
			binding.setVariable(key, variables.get(key));
		}
		/* Clear script error */
		String scriptError = "";
		// Scripts report failure by setting _error to a non-empty string. It starts empty so that
		// anything else after the run means failure.
		binding.setVariable("_error", scriptError);

		try {
			/* Attach the output logger to the groovy shell as "out" */
			binding.setProperty("out", new PrintStream(new OutputStreamLoggerAdaptor(outputLogger), true, "UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			Log.error("Unable to set Groovy output to UTF8, using default encoding instead.");
			// Fallback stream with the platform default encoding; output still reaches the same
			// logger.
			binding.setProperty("out", new PrintStream(new OutputStreamLoggerAdaptor(outputLogger)));
		}
		// Exposed so the script itself can advance progress against the scale set below.
		binding.setVariable("_progressListener", progressListener);
		binding.setVariable("_progressDialog", progressDialog);
		/* Combine script parts */
		StringBuilder source = new StringBuilder();
		// Order matters: header, main measure, threshold code, then the per-item loop. Only a
		// blank line separates the measure from the threshold code. The other parts are joined
		// directly, so a part that does not end with a line break runs into the next.
		source.append(header);
		source.append(sourceCode);
		source.append("\n\n");
		source.append(thresholdCode);
		source.append(loop);

		/* Notify progress listener */
		if (progressListener != null) {
			progressListener.showProgress(true);
			// The scale is set before the script runs, so increments made by the script count
			// towards progressTotal.
			progressListener.setProgressScale(progressTotal);
			progressListener.setProgress("Starting stats calculations...", 0);
		}

		/* Run script */
		try {
			// Exceptions from the script are logged and, if _error is still empty, recorded in
			// _error so that the run is treated as failed.
			shell.evaluate(source.toString());
		} catch (Exception ex) {
			Log.error("Error computing stats.", ex);
			if ("".equals(binding.getVariable("_error"))) {
				binding.setVariable("_error", ex.toString());
			}
		}

		/* Retrieve any error message */
		scriptError = (String) binding.getVariable("_error");
		if (!scriptError.equals("")) {
			if (progressListener != null) {
				// The progress display is hidden before throwing, so it does not stay open after a
				// failed run.
				progressListener.setProgress("Script failed: " + scriptError, 0);
				progressListener.showProgress(false);
			}
			throw new GroovyScriptException(scriptError);
		}

		/* Retrieve variable bindings */
		for (String key : variables.keySet()) {
			// Copied back so the caller's map reflects any variable the script reassigned,
			// including "stats".
			variables.put(key, binding.getVariable(key));
		}

		/* Return measures */
		@SuppressWarnings("unchecked")
		StatList<String> statsResult = (StatList<String>) variables.get("stats");
		if (progressListener != null) {
			progressListener.showProgress(false);
			// The range is read from the returned StatList, so an empty result still goes through
			// getMin and getMax.
			progressListener.setMessage(
					"Stats calculations complete.  Range: " +
							statsResult.getMin() + "-" + statsResult.getMax());
		}
		return statsResult;
	}

	/**
	 * Get the name of this measure.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Read the contents of a file to a String
	 */
	public static String readFile(File path) throws IOException {
		Charset encoding = StandardCharsets.UTF_8;
		byte[] encoded = java.nio.file.Files.readAllBytes(Paths.get(path.toString()));
		// The whole file is decoded as UTF-8. Charset.decode replaces malformed bytes instead of
		// throwing.
		return encoding.decode(ByteBuffer.wrap(encoded)).toString();
	}

	/**
	 * Compare the name of this measure to that of the provided measure.
	 */
	@Override
	public int compareTo(Object c) {
		// Ordering is by name via toString and is case-sensitive, as String.compareTo is.
		return toString().compareTo(c.toString());
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}
}
