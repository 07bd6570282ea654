package uk.ac.obtero.cass.lancsbox.commandline;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Base class for a command line tool to act on a single file.
 *
 */
public class CLTool implements Consumer<Path> {
    
    protected String
            inputPath = null,
            outputPath = null;
    
    /**
     * args[1] is the input path and args[2] the output path. CommandLineTools.run exits before any
     * tool is built if there are fewer than three arguments.
     */
    public CLTool(String[] args) {
        inputPath = args[1];
        outputPath = args[2];
    }
    
    public String getInputPath() {
        return inputPath;
    }
    
    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public void accept(Path path) {
        // Files.walk passes every path, folders included; checkFile makes sure only regular files
        // reach process.
        File file = path.toFile();
        if (checkFile(file)) {
            process(file);
        }
    }
    
    /**
     * Processes a single input file; does nothing by default.
     * @param input the file to process
     */
    public void process(File input) {
    }
    
    /**
     * A missing file is logged as an error, while a directory is skipped silently.
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.error("The file " + file.getName() + " does not exist.");
            return false;
        }
        if (file.isDirectory()) {
            return false;
        }
        return true;
    }

}
