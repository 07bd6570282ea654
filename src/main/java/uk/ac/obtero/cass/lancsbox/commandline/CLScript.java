/*
 * Runs a named Groovy script on each input file: for each file the script is loaded, checked for a
 * runCL method and run with a map of input path, output path, file text and an autoOutput flag.
 * The script shares that map, so it can replace text and set autoOutput to have this class write
 * the result.
 */
package uk.ac.obtero.cass.lancsbox.commandline;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.util.HashMap;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyScriptException;

/**
 * Command line tool for running a groovy script.  This script must have a
 * runCL method for the command-line tool to call.
 *
 */
public class CLScript extends CLTool {
    
    protected String scriptName = null;
    
    public CLScript(String[] args) {
        super(args);
        // The name is the first argument without its dash: '-clean' gives clean.
        scriptName = args[0].substring(1);
    }
    
    @Override
    public void process(File input) {
        String
                filePath = input.getAbsolutePath(),
                outFilePath = outputPath + ObteroBox.SEP + input.getName();
        
        HashMap<String, Object> args = new HashMap<>();
        args.put("inPath", filePath);
        args.put("outPath", outFilePath);
        args.put("text", FileIO.read(filePath));
        args.put("autoOutput", false);
        GroovyScript script = new GroovyScript();
        script.load(scriptName);
        if (!script.canExecute("runCL")) {
            Log.error("This script cannot be executed on the command line because it lacks the runCL method.");
            return;
        }
        try {
            script.execute(args, "runCL");
            // Written only when the script set autoOutput; text goes through toString, so the
            // script may store any object there.
            if ((Boolean) args.get("autoOutput")) {
                FileIO.write(outFilePath, args.get("text").toString());
            }
        } catch (GroovyScriptException e) {
            Log.error("Error executing a script " + scriptName + ".", e);
        }
    }

}
