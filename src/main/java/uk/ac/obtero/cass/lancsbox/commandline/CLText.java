/*
 * Copies each input file's lines, read through FileIO.openTika, into a file of the same name in
 * the output folder.
 */
package uk.ac.obtero.cass.lancsbox.commandline;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;

public class CLText extends CLTool {
    
    public CLText(String[] args) {
        super(args);
    }

    @Override
    public void process(File input) {
        ArrayList<String> lines = new ArrayList<>();
        Scanner sin = FileIO.openTika(input, false);
        while (sin.hasNextLine()) {
            lines.add(sin.nextLine());
        }
        FileIO.close(sin);
        // Lines are collected in memory and written together only after the scanner is closed.
        FileIO.writeLines(outputPath + ObteroBox.SEP + input.getName(), lines);
    }

}
