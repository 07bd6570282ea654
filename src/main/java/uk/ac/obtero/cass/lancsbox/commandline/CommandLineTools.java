/*
 * Runs command-line mode: run requires at least three arguments and exactly one starting with a
 * dash, builds the CLTool named by the first argument and hands it to processFiles, which walks
 * the input path and passes every path found to the tool.
 */
package uk.ac.obtero.cass.lancsbox.commandline;

import com.esotericsoftware.minlog.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Utilities for processing corpora with the command line.
 *
 */
public class CommandLineTools {

    public static void run(String[] args) {
        // count the command line tools called (arguments starting with -)
        int commands = 0;
        // Every dash-prefixed argument counts, so a negative number among the other parameters
        // makes the count 2 and the run is refused.
        for (String arg : args) {
            if (arg.startsWith("-")) {
                commands++;
            }
        }

        // check that the command has an input and an output
        if (args.length < 3) {
            Log.info("Please call a command line tool using the following "
                    + "format: -tool /path/to/input /path/to/output other-parameters");
            // Cancel the command if not
            System.exit(1);
        }

        String toolName = args[0];
        if (commands == 1) {
            CLTool tool = null;
            switch (toolName) {
                case "-encrypt":
                    tool = new CLEncrypt(args);
                    break;
                case "-text":
                    tool = new CLText(args);
                    break;
                case "-tag":
                    tool = new CLTag(args);
                    break;
                default:
                    tool = new CLScript(args);
                    break;
            }
            processFiles(tool);
        } else {
            Log.info("Please only call one command line tool at once (starting with -).");
        }
        Log.info("The tool has finished execution.");
    }
    
    public static void processFiles(CLTool tool) {
        Path root = Paths.get(tool.getInputPath());

        // The walk yields the root and everything below it, and CLTool.accept skips directories;
        // any exception from the walk or the tool ends the walk and is logged, and the stream is
        // closed either way.
        try (Stream<Path> files = Files.walk(root)) {
            files.forEach(tool);
        } catch (Exception ex) {
            Log.error("Error when walking file tree.", ex);
        }
    }

}
