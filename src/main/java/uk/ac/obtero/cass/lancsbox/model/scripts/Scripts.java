/*
 * Keeps static lists of Groovy scripts: every loaded script, and the active ones sorted by which
 * hook method they define. loadScripts fills the full list from a folder. setActiveScripts sorts a
 * chosen subset into afterText for runBefore and afterTagger for runAfter, so the rest of the
 * program reads those lists to know what to run at each point.
 */
package uk.ac.obtero.cass.lancsbox.model.scripts;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * Static class for managing the active Groovy scripts. Currently set to have 3
 * positions in the pipeline where scripts can alter the results
 *
 */
public class Scripts {

	public static final String EXECUTE_CL = "runCL";
	public static final String EXECUTE_PP = "runBefore";
	public static final String EXECUTE_TT = "runAfter";
	protected static ArrayList<GroovyScript> scripts = new ArrayList<GroovyScript>();
	protected static ArrayList<GroovyScript> afterTagger = new ArrayList<GroovyScript>();
	protected static ArrayList<GroovyScript> afterText = new ArrayList<GroovyScript>();

	public static ArrayList<GroovyScript> loadScripts(String folderPath) {
		Path root = Paths.get(folderPath);
		// The list is replaced, not cleared, so a list returned earlier keeps its old contents;
		// files are found recursively under the folder.
		scripts = new ArrayList<GroovyScript>();
		try (Stream<Path> files = Files.walk(root)) {
			files.forEach(path -> {
				File file = path.toFile();
				if (!file.isDirectory() && file.getAbsolutePath().endsWith(GroovyScript.SCRIPT_EXTENSION)) {
					GroovyScript script = new GroovyScript();
					script.load(file);
					scripts.add(script);
				}
			});
		} catch (Exception ex) {
			// On a walk error the scripts found so far are kept and returned.
			Log.error("Error when walking file tree.", ex);
		}
		return scripts;
	}

	public static int activeScriptCount() {
		// A script that defines both hooks is counted twice.
		return afterTagger.size() + afterText.size();
	}

	public static void registerScript(GroovyScript script) {
		scripts.add(script);
	}

	public static void deregisterScript(GroovyScript script) {
		scripts.remove(script);
	}

	public static ArrayList<GroovyScript> getScripts() {
		return scripts;
	}

	public static ArrayList<GroovyScript> getAfterText() {
		return afterText;
	}

	public static void setAfterText(ArrayList<GroovyScript> afterText) {
		Scripts.afterText = afterText;
	}

	public static ArrayList<GroovyScript> getAfterTagger() {
		return afterTagger;
	}

	public static void setAfterTagger(ArrayList<GroovyScript> afterTagger) {
		Scripts.afterTagger = afterTagger;
	}

	/**
	 * Given a list of all active scripts, sort these into separate lists that
	 * define which functionality (insertion point) they operate on. A script
	 * can operate on multiple functionality.
	 *
	 * @param active
	 */
	public static void setActiveScripts(ArrayList<GroovyScript> active) {
		// These clear the current lists in place, so a list passed earlier to setAfterText or
		// setAfterTagger is emptied too.
		afterText.clear();
		afterTagger.clear();
		for (GroovyScript script : active) {
			if (script.canExecute(Scripts.EXECUTE_PP)) {
				afterText.add(script);
			}
			if (script.canExecute(Scripts.EXECUTE_TT)) {
				afterTagger.add(script);
			}
		}
	}
}
