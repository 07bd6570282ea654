/*
 * Holds the source of one Groovy script and runs a named function from it inside a shell whose
 * Binding persists for this instance. The source comes from a file or is set directly. execute
 * copies the caller's parameters into the binding, appends a call to the function to the source,
 * and evaluates it. It then copies each parameter back from the binding, so the caller's map holds
 * whatever the script left there.
 */
package uk.ac.obtero.cass.lancsbox.model.scripts;

import com.esotericsoftware.minlog.Log;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.util.Map;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyScriptException;

/**
 * Simple encapsulation class for managing Groovy scripts
 *
 */
public class GroovyScript {

	public static final String SCRIPT_EXTENSION = ".groovy";
	public static final String HEADER = "import uk.ac.obtero.cass.lancsbox.model.Token\n\n";

	protected String name = null;
	protected String code = null;
	protected Binding binding = null;
	protected GroovyShell shell = null;
	protected File file = null;

	public GroovyScript() {
		this.binding = new Binding();
		this.shell = new GroovyShell(binding);
	}

	public String getName() {
		return this.name;
	}

	public File getFile() {
		return this.file;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void load(String name) {
		this.name = name;
		// A bare name is resolved in the scripts directory, so "tidy" and "tidy.groovy" load the
		// same file.
		String scriptPath = GUISettingsManager.getPath("scripts.dir") + ObteroBox.SEP + name;
		if (!scriptPath.endsWith(SCRIPT_EXTENSION)) {
			scriptPath += SCRIPT_EXTENSION;
		}

		this.file = new File(scriptPath);

		readFromFile();
	}

	public void load(File scriptFile) {
		this.file = scriptFile;
		// Every occurrence of the extension is removed from the file name, not only a trailing
		// one.
		this.name = this.file.getName().replace(SCRIPT_EXTENSION, "");
		readFromFile();
	}

	public void load(File scriptFile, String code) {
		this.file = scriptFile;
		this.name = this.file.getName().replace(SCRIPT_EXTENSION, "");
		this.code = code;
	}

	protected void readFromFile() {
		this.code = FileIO.read(this.file.getAbsolutePath());
	}

	public void execute(Map<String, Object> parameters, String function) throws GroovyScriptException {
		setVariables(parameters);
		String scriptError = "";
		// The script signals failure by assigning a non-empty string to _error, which is checked
		// after evaluation.
		this.binding.setVariable("_error", scriptError);
		this.binding.setVariable("progress", GUIUtils.status);

		try {
			String runCode;
			if (function.equals("runAfter")) {
				// runAfter is called once for each element of a bound tokens variable, so the
				// parameters must supply tokens; any other function is called once with no
				// arguments.
				runCode = "\n\nfor(Token t: tokens){\n\t" + function + "(t)\n\tprogress.incrementProgress()\n}\n";
			} else {
				runCode = "\n\n" + function + "()";
			}
			String script = HEADER + this.code + runCode;
			if(canExecute(function)){
				this.shell.evaluate(script);
			}else{
				Log.error("The script cannot be executed in this way because it doesn't have the " + function + " method.");
			}

		} catch (Exception ex) {
			Log.error("Error executing groovy script " + this.name, ex);
			throw new GroovyScriptException("Error executing groovy script " + this.name + ": " + ex.getMessage());
		}
		scriptError = (String) this.binding.getVariable("_error");
		if (!scriptError.equals("")) {
			throw new GroovyScriptException(scriptError);
		}
		getVariables(parameters);
	}

	public boolean canExecute(String function) {
		// A plain text match: it is true when the source contains "public void " followed by the
		// function name anywhere, and the code is not parsed.
		return this.code.matches("(?s).*?public void " + function + "(.*?).*");
	}

	public void getVariables(Map<String, Object> parameters) {
		for (String arg : parameters.keySet()) {
			parameters.put(arg, this.binding.getVariable(arg));
		}
	}

	public void setVariables(Map<String, Object> parameters) {
		for (String arg : parameters.keySet()) {
			this.binding.setVariable(arg, parameters.get(arg));
		}
	}

	@Override
	public String toString() {
		return this.name;
	}
}
