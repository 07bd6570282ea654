/*
 * Encrypts each input file with FileIO.encryptFile, passing the output folder given as the third
 * command-line argument.
 */
package uk.ac.obtero.cass.lancsbox.commandline;

import java.io.File;

import uk.ac.obtero.cass.lancsbox.FileIO;

/**
 * Command line tool for encrypting files.
 *
 */
public class CLEncrypt extends CLTool {
    
    public CLEncrypt(String[] args) {
        super(args);
    }
    
    @Override
    public void process(File input) {
        FileIO.encryptFile(input, outputPath);
    }

}
