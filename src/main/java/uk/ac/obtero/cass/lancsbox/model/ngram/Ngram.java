/*
 * Counts n-grams across every file of a corpus. search walks each file with a window made by
 * makeWindow and steps it to the end while reporting progress. It then takes the per-file n-gram
 * counts from the window, adds them into one corpus-wide list, and wraps them in an NgramShard so
 * the counts of each file can be used as a BagOfWords of their own. All results are only available
 * after search has run.
 */
package uk.ac.obtero.cass.lancsbox.model.ngram;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.whelk.Window;

/**
 * Class for finding n-grams in a corpus.
 */
public class Ngram implements BagOfWords {

    protected FrequencyList resultsTypes = null;
    protected BagOfWords[] files = null;

    protected Window window = null;
    protected ProgressListener progress;
    protected int grams = 1;
    protected Corpus.FL fl = null;
    protected String name = null;
    protected Corpus corpus = null;

    public Ngram(int grams, Corpus.FL fl) {
        this.grams = grams;
        this.fl = fl;
        this.progress = GUIUtils.status;
    }

    public Ngram(int grams, Corpus.FL fl, ProgressListener progress) {
        this.grams = grams;
        this.fl = fl;
        this.progress = progress;
    }

    public void search(Corpus corpus) {
        this.corpus = corpus;
        this.name = corpus.getName();

        CorpusFile[] corpusFiles = corpus.getFiles();
        this.files = new BagOfWords[corpusFiles.length];

        // Some classes use the type frequency list, so we create it so they do
        this.resultsTypes = new FrequencyList<>();

        if (this.progress != null) {
            this.progress.setProgress("Computing ngrams", 0);
            // Progress is scaled to the total token count of the corpus, and count runs on across
            // files instead of restarting at zero for each file.
            this.progress.setProgressScale(corpus.totals.n());
        }

        int fileNo = 0;

        int count = 0;
        for (CorpusFile file : corpusFiles) {
            // A fresh window for each file, so counts never mix between files.
            this.window = makeWindow(corpus, file, this.grams);
            if (this.window.isValidInitialisation()) {
                // The do-while reports once for the initial window before the first increment,
                // then once for each further step.
                do {
                    if (progress != null) {
                        progress.setProgress(count);
                    }
                    count++;
                } while (this.window.increment());
            }
            // This cast requires any override of makeWindow to return an NgramWindow.
            FrequencyList types = ((NgramWindow) this.window).getTypeGrams();

            this.resultsTypes.add(types);

            // Create a new Ngram shard pretending to be a file
            files[fileNo] = new NgramShard(file.getName(), types);
            fileNo++;
        }

    }

    protected Window makeWindow(Corpus corpus, CorpusFile file, int span) {
        NgramWindow w = new NgramWindow(corpus, file, span, this.fl, this.progress);
        w.initialiseWindow();
        return w;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Corpus getCorpus() {
        return this.corpus;
    }

    public int getGrams() {
        return this.grams;
    }

    @Override
    public FrequencyList<String> getFrequencyList(Corpus.FL listType) {
        // listType is ignored; the type n-gram list is always returned
        return this.resultsTypes;
    }

    public BagOfWords[] getResultsAsFiles() {
        return this.files;
    }
}
