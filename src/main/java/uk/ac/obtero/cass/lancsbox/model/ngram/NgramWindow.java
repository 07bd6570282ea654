/*
 * Slides a fixed-width window over the tokens of one file and counts the contents of each window
 * as an n-gram string. Each step fetches the tokens under the window and renders them as word
 * types, lemmas or POS tags depending on units. It joins them with single spaces and increments
 * the count of that string in typeGrams.
 */
package uk.ac.obtero.cass.lancsbox.model.ngram;

import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.whelk.Window;

/**
 * Window class for searching for n-grams
 */
public class NgramWindow extends Window {

    protected Corpus.FL units = Corpus.FL.TOKEN;
    protected FrequencyList<String> typeGrams;

    public NgramWindow(Corpus tokenSource, CorpusFile file, int windowSize, Corpus.FL units, ProgressListener progress) {
        super(tokenSource, file, windowSize, progress);
        this.units = units;
    }

    @Override
    public void initialiseWindow() {
        // Recreated on each initialisation so counts never carry over, and set before the
        // superclass call so it exists for anything that call does.
        this.typeGrams = new FrequencyList<>();
        super.initialiseWindow();
    }

    @Override
    protected void fillWithTokens(Token[] tokens) {
        String typeGram = null;

        // startFrom the first token
        switch (this.units) {
            case TOKEN:
                typeGram = tokens[0].getType();
                break;
            case LEMMA:
                typeGram = tokens[0].toLemmaString(this.source);
                break;
            case POS:
                typeGram = tokens[0].getPos();
                break;
        }


        // With units TOKEN and the tokens the, cat, sat, the loop extends "the" to "the cat sat".
        for (int i = 1; i < tokens.length; i++) {
            switch (this.units) {
                case TOKEN:
                    typeGram += " " + tokens[i].getType();
                    break;
                case LEMMA:
                    typeGram += " " + tokens[i].toLemmaString(this.source);
                    break;
                case POS:
                    typeGram += " " + tokens[i].getPos();
                    break;
            }
        }

        typeGrams.increment(typeGram);
    }

    @Override
    public boolean increment() {
        // The bound check uses the position before it is advanced: with file start 100, end 110
        // and width 3, pos 7 gives 110, which is not past the end, so stepping continues, while
        // pos 8 gives 111 and stops.
        if (this.pos + this.width + this.fileRange.getStart() > this.fileRange.getEnd()) {
            return false;
        }

        // Only need one token and add on to a set of tokens to retrieve to span the window
        this.incrementPosition();
        // The start of the window is the current position and window size - 1 (because we want to include starting index)
        int start = this.fileRange.getStart() + this.pos;
        // A window of width 3 starting at 105 asks for tokens 105 to 107.
        int end = start + (this.width - 1);

        Token[] incomingTokens = this.source.getTokens(start, end);
        this.fillWithTokens(incomingTokens);

        if (this.progress != null) {
            this.progress.incrementProgress();
        }
        return true;
    }

    public FrequencyList<String> getTypeGrams() {
        return typeGrams;
    }

}
