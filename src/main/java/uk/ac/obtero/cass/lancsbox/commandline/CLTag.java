/*
 * Tags each input file's tokens with part of speech and lemma using TreeTagger and writes one line
 * per token, holding token, tag and lemma separated by tabs, to a file of the same name in the
 * output folder. The model comes from the fourth argument or falls back to the English model;
 * languages are loaded once in the constructor, while a new tagger is created for each file.
 */
package uk.ac.obtero.cass.lancsbox.commandline;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;
import uk.ac.obtero.cass.lancsbox.model.load.GCTokenizer;
import uk.ac.obtero.cass.lancsbox.model.load.TreeTagger;

/**
 * Command line tool for tagging the part of speech and lemma of a text file.
 *
 */
public class CLTag extends CLTool {
    
    protected String model = null;
    protected TreeTagger tt = null;
    
    public CLTag(String[] args) {
        super(args);
        // The fourth argument is optional; an absent or empty value falls back to
        // english-utf8.par.
        if (args.length > 3) {
            model = args[3];
        }
        if (model == null || model.isEmpty()) {
            Log.info("A language model should be provided for tagging."
                    + " English is assumed as a default.");
            model = "english-utf8.par";
        }
        Languages.loadLanguages();
    }
    
    @Override
    public void process(File input) {
        tt = new TreeTagger(model, false);
        GCTokenizer tokenizer = new GCTokenizer(
                input,
                TreeTagger.getLanguageFromModel(model),
                CorporaTabPanel.DEFAULT_WORDSPLIT_CHARS,
                CorporaTabPanel.DEFAULT_PUNCTUATION_CHARS,
                true, false, false);
        ArrayList<Token> tokens = new ArrayList<>();
        Token t = null;
        try {
            // All tokens are read before tagging, so the whole file is held in memory; on a read
            // error nothing is written for this file.
            while ((t = tokenizer.readToken()) != null) {
                tokens.add(t);
            }
            tokenizer.close();
        } catch (IOException ex) {
            Log.error("Couldn't read the tokens from " + input.getName(), ex);
            return;
        }
        tt.tag(tokens);
        String sep = "\t";
        ArrayList<String> lines = new ArrayList<>();
        for (Token each : tokens) {
            String line = each.toPunctuatedString() + sep + each.getPos() + sep + each.getLemma();
            // Strips line breaks from any field so each token keeps to one line; dogs, NNS and dog
            // become dogs, NNS and dog joined by tabs.
            line = line.replaceAll(ObteroBox.NEWLINE_REGEX, "");
            lines.add(line);
        }
        FileIO.writeLines(outputPath + ObteroBox.SEP + input.getName(), lines);
        Log.info("finished tagging " + input.getName());
    }

}
