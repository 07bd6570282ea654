package uk.ac.obtero.cass.lancsbox.model.kwic;

import java.util.ArrayList;
import java.util.Vector;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 * Defines a view of keywords-in-context for a given {@link SearchTerm}
 * with a given left and right context.
 */
public class KWIC {

    /** Default size of context window, which is {@value #DEFAULT_WINDOW} */
    public static final int DEFAULT_WINDOW = 7;

    /*
     * The search term
     */
    private SearchTerm type = null;

    /*
     * The corpus
     */
    private Corpus corpus = null;

    /**
     * Size of context to the left of the node term.
     */
    private int left = 0;

    /**
     * Size of context to the right of the node term.
     */
    private int right = 0;

    /**
     * The display mode of the tokens, which is token by default.
     */
    private Token.DM displayMode = Token.DM.TOKEN;

    /**
     * List of occurrences of the search term.
     */
    private Vector<Vector<String>> occurrences = new Vector<Vector<String>>();

    /** The token (or node term) index of the current concordance line. */
    private ArrayList<Integer> occurrenceTokenIndexs = new ArrayList<Integer>();

    /** The file index of the current concordance line. */
    private ArrayList<Integer> occurrenceFileIndexs = new ArrayList<Integer>();

    /** The count of files with matching results. */
    private int filesWithResults = 0;

    private ProgressDialog progressDialog;

    /**
     * Constructor.
     */
    public KWIC(SearchTerm search, Corpus corpus, int left, int right) {
        /* search details */
        this.type = search;
        this.corpus = corpus;

        /* distances of context */
        this.left = left;
        this.right = right;
    }

    /**
     * Computes the KWIC for the search term and display mode.
     */
    public void computeKWIC(ProgressListener pl, Token.DM displayMode) {
        // Only the per-file scan runs from here; computeKWICNew is never called by this method.
        computeKWICOld(pl, displayMode);
    }

    /**
     * Scans the corpus one file at a time and records, for each token that matches the search
     * term, a concordance line plus its in-file token index and its file index. The three lists
     * are parallel by position.
     */
    public void computeKWICOld(ProgressListener pl, Token.DM displayMode) {
        /* clear current occurrences */
        occurrences.clear();
        occurrenceTokenIndexs.clear();
        occurrenceFileIndexs.clear();
        filesWithResults = 0;

        /* update display mode */
        this.displayMode = displayMode;

        /* show to user */
        if (pl != null) {
            pl.setProgress(0);
            // The scale is the corpus token total, and count rises once per token across all
            // files, so progress ends at the scale.
            pl.setProgressScale(corpus.getFrequencyList(Corpus.FL.TOKEN).n());
            pl.showProgress(true);
            pl.setMessage("Computing KWIC for type '" + type + "'...");
        }
        if (progressDialog != null) {
            progressDialog.setProgressValue(0.0);
        }

        // process each file in the corpus in turn
        CorpusFile[] files = corpus.getFiles();
        int count = 0;
        int fileCount = 0;
        int fileTokenCount = 0;
        int lineCount = 1;
        // Each file gets an equal share of 100, for example 25 with 4 files. It is later divided
        // by 100 to give a 0 to 1 dialog value. With no files this is Infinity rather than an
        // error, and the loop never runs.
        double step = ((double) 100) / files.length;
        for (CorpusFile f : files) {
            // fileTokenCount indexes into this per-file array, so it is reset to 0 after each
            // file.
            Token[] tokens = corpus.getTokens(f.getFirstIndex(), f.getLastIndex());

            // keep a flag to store whether this file yields any results
            boolean thisFileYieldedResults = false;
            double tokenStep = tokens.length / (double) 100;
            int tokenCount = 0;
            // Tokens too near the file end for the term's minimum size are never matched. With 10
            // tokens and a minimum of 3, indices 8 and 9 are skipped.
            for (Token t : tokens) {
                tokenCount++;

                // can't find the rest of the search term? then just skip ahead
                if (fileTokenCount + type.minSizeOfTerms() > tokens.length) {
                    // can't be a token in the corpus
                }
                // can match this token to the search term?
                else if (type.matches(t, corpus)) {
                    // build 1-line concordance
                    Vector<String> concLine = buildConcLine(type, tokens, fileTokenCount, displayMode);

                    // insert number
                    concLine.insertElementAt(GCPanel.INTEGER_FORMAT.format(lineCount), 0);
                    // Line numbers run from 1 across all files, not per file. Inserting at 0 puts
                    // the number before the file name.
                    lineCount++;

                    // and add to corpus hits
                    occurrences.add(concLine);
                    // The token index is relative to its file, and the file index is the position
                    // in getFiles() order.
                    occurrenceTokenIndexs.add(fileTokenCount);
                    occurrenceFileIndexs.add(fileCount);

                    // found one? indicate in this file
                    if (!thisFileYieldedResults) {
                        // Each file adds at most one to the count, however many hits it has.
                        filesWithResults++;
                        thisFileYieldedResults = true;
                    }
                }

                // incrememnt counters
                count++;
                fileTokenCount++;

                // update tallies
                if (pl != null) {
                    pl.setProgress(count);
                }

                // On cancel, the results found so far stay, and neither the finish message nor the
                // final 1.0 progress is set.
                if (progressDialog != null && progressDialog.isCanceled()) {
                    return;
                }

                // check for modulo - update progress dialog more frequently than files
                int chunk = 100;
                // Every 100 tokens, this adds this file's share divided by its number of chunks.
                // With 4 files and 1000 tokens, the span is 0.25 over 10 chunks, so 0.025 per
                // chunk.
                if (progressDialog != null && tokenCount % chunk == 0) {
                    double min = ((double) fileCount) * step / 100.0;
                    double max = ((double) fileCount + 1) * step / 100.0;
                    double chunkCounter = ((double) tokens.length) / ((double) chunk);
                    double stepValue = (max - min) / chunkCounter;
                    progressDialog.addToProgressValue(stepValue);
                }

            }

            fileTokenCount = 0;
            fileCount++;
            if (progressDialog != null) {
                // Setting an absolute value snaps progress to the file boundary, which absorbs the
                // leftover of files whose size is not a multiple of 100.
                double value = ((double) fileCount) * step / 100.0;
                progressDialog.setProgressValue(value);
            }
        }

        // finish
        if (pl != null) {
            pl.showProgress(false);
            pl.setMessage("KWIC complete for type '" + type + "'.  Found " + occurrences.size() + " occurrences.");
        }

        if (progressDialog != null) {
            progressDialog.setProgressValue(1.0);
        }

    }

    /**
     * Fetches the whole corpus in one call and treats it as one file. fileCount stays 0, so every
     * recorded file index is 0 and filesWithResults reaches at most 1.
     */
    public void computeKWICNew(ProgressListener pl, Token.DM displayMode) {

        // clear current occurrences
        occurrences.clear();

        // update display mode
        this.displayMode = displayMode;

        // show to user
        if (pl != null) {
            pl.setProgress(0);
            pl.setProgressScale(corpus.getFrequencyList(Corpus.FL.TOKEN).n());
            pl.showProgress(true);
            pl.setMessage("Computing KWIC for type '" + type + "'...");
        }

        if (progressDialog != null) {
            progressDialog.setProgressValue(0.0);
        }

        int count = 0;
        int fileCount = 0;
        int fileTokenCount = 0;
        int lineCount = 1;
        // fetch the tokens of the whole corpus in one go
        Token[] tokens = corpus.getTokens(0, -1, type.getTerm(), left, right);

        // keep a flag to store whether this file yields any results
        boolean thisFileYieldedResults = false;
        for (Token t : tokens) {

            // can't find the rest of the search term? then just skip ahead
            if (fileTokenCount + type.minSizeOfTerms() > tokens.length) {
                // can't be a token in the corpus
            }
            // can match this token to the search term?
            else if (type.matches(t, corpus)) {
                // build 1-line concordance
                Vector<String> concLine = buildConcLine(type, tokens, fileTokenCount, displayMode);
                concLine.insertElementAt(GCPanel.INTEGER_FORMAT.format(lineCount), 0);

                lineCount++;

                // and add to corpus hits
                occurrences.add(concLine);
                occurrenceTokenIndexs.add(fileTokenCount);
                occurrenceFileIndexs.add(fileCount);

                // found one? indicate in this file
                if (!thisFileYieldedResults) {
                    filesWithResults++;
                    thisFileYieldedResults = true;
                }
            }

            // incrememnt counters
            count++;
            fileTokenCount++;

            // update tallies
            if (pl != null) {
                pl.setProgress(count);
            }

            // check for modulo - update progress dialog every chunk of tokens
            int chunk = 100;
            if (progressDialog != null && count % chunk == 0) {
                // Every 100 tokens this adds 100 / tokens.length. For 10,000 tokens that is 0.01
                // per chunk, 1.0 over all of them.
                double value = ((double) 100) / tokens.length;
                progressDialog.addToProgressValue(value);
            }

            if (progressDialog != null && progressDialog.isCanceled()) {
                return;
            }

        }

        // finish file
        fileTokenCount = 0;
        fileCount++;

        // finish
        if (pl != null) {
            pl.showProgress(false);
            pl.setMessage("KWIC complete for type '" + type + "'.  Found " + occurrences.size() + " occurrences.");
        }

    }

    /**
     * Returns list of per-occurrence token-grouped file indexes.
     */
    public ArrayList<Integer> getOccurrenceFileIndexs() {
        return occurrenceFileIndexs;
    }

    /**
     * Returns list of per-occurrence token-grouped token indexes within their
     * file.
     */
    public ArrayList<Integer> getOccurrenceTokenIndexs() {
        return occurrenceTokenIndexs;
    }

    /**
     * Gets the count of files with KWIC results.
     * 
     * @return the file count.
     */
    public int getFileCountWithResults() {
        return filesWithResults;
    }

    public Token.DM getDisplayMode() {
        return displayMode;
    }

    public Vector<Vector<String>> getKWIC() {
        return occurrences;
    }

    /**
     * Constructs a 1-line concordance from the tokens, using the search term.
     */
    private Vector<String> buildConcLine(SearchTerm search, Token[] tokens, int nodeAt, Token.DM displayMode) {

        // The node token supplies the file name, which is the first cell before the line number is
        // inserted.
        Token t = tokens[nodeAt];

        // and extract context
        Vector<String> line = new Vector<String>(left + right + 1 + search.sizeOfTerms());
        // configured size or more for diff search sizes

        int length = left + right + search.sizeOfLastNode();

        // add the file
        line.add(t.getFile());

        // work out the node
        int nodeStart = nodeAt;
        // A multi-token node spans sizeOfLastNode tokens and is clipped at the array end, so the
        // node cell may hold fewer parts.
        int nodeEnd = nodeAt + (search.sizeOfLastNode()) - 1;

        // boundary of corpus to the right?
        if (nodeEnd >= tokens.length) {
            nodeEnd = tokens.length - 1;
        }

        // construct line
        int pos = 0;
        // first can be negative near the start. With left 7 and nodeAt 3 it is -4, giving four
        // empty cells.
        int first = nodeAt - left;
        // The result is file, then left cells, one node cell and right cells. With left and right
        // of 7 that is always 15 cells after the file, whatever the node size.
        for (int i = 0; i < length; i++) {
            pos = first + i;
            // boundary of corpus to the left or right
            if (pos < 0 || pos >= tokens.length) {
                // Out-of-range positions become empty strings so every line keeps the same column
                // count.
                line.add("");

            }
            else if (pos == nodeAt) {
                // have we got a multipart node component?
                String nodeText = "";

                // The node's tokens are joined with spaces into a single cell, and the trailing
                // space is trimmed below.
                for (int nodePos = nodeStart; nodePos <= nodeEnd; nodePos++) {
                    nodeText += tokens[pos].toDisplayString(displayMode, corpus.isLemmaHasPos()) + " ";
                    pos++;
                }

                // add node term
                line.add(nodeText.trim());

                // and skip i to beyond node on the right
                i += search.sizeOfLastNode() - 1;
            }
            else {

                // build up token string
                String tokenString = tokens[pos].toDisplayString(displayMode, corpus.isLemmaHasPos());

                // add
                line.add(tokenString);
                pos++;
            }

        }

        return line;
    }

    public String getType() {
        return this.type.toString();
    }

    public SearchTerm getTerm() {
        return this.type;
    }

    public int getLeft() {
        return this.left;
    }

    public int getRight() {
        return this.right;
    }

    public Corpus getCorpus() {
        return this.corpus;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

}
