package uk.ac.obtero.cass.lancsbox.model.keywords;

import com.esotericsoftware.minlog.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.keywords.KeywordSort.Direction;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyScriptException;

/**
 *
 * The purpose of this class is to implement keywords functionality. This class
 * will allow keywords to be calculated for Corpus and WordList objects.
 *
 */
public class Keywords {

    private BagOfWords corpus = null;
    private ProgressListener listener = null;

    /**
     * These lists are replaced on every calculateComparisonStat run and are filled by the
     * comparison script through the "positive", "negative" and "lock" bindings, not by this class.
     */
    private ArrayList<String> positive = new ArrayList<>();
    private ArrayList<String> negative = new ArrayList<>();
    private ArrayList<String> lock = new ArrayList<>();

    /**
     * These hold whatever the script left in the matching "...Sort" bindings, which default to
     * TOP; applySort does not use them.
     */
    private Direction positiveSort = Direction.TOP;
    private Direction negativeSort = Direction.TOP;
    private Direction lockSort = Direction.TOP;

    /**
     * lastFrequencies is replaced before the script runs, so it changes even if the script then
     * fails; lastStats changes only after a successful run.
     */
    private StatList<String> lastStats = null;
    private FrequencyList lastFrequencies = null;

    /**
     * progressDialog holds a reference to an optional ProgressDialog. This will
     * be used directly, to display info about the running stat and to take
     * cancel requests from the UI. If null, ignore.
     */
    private ProgressDialog progressDialog;

    /**
     * Construct a new instance which can be used to calculate keywords.
     */
    public Keywords(BagOfWords c, ProgressListener listener) {
        this.corpus = c;
        this.listener = listener;
    }

    /**
     * Passing null returns every stored word without filtering.
     */
    public ArrayList<String> getPositive() {
        return getPositive(null);
    }

    public ArrayList<String> getNegative() {
        return getNegative(null);
    }

    public ArrayList<String> getLockwords() {
        return getLockwords(null);
    }

    public ArrayList<String> getPositive(Set<String> extant) {
        return applySort(positive, positiveSort, extant);
    }

    public ArrayList<String> getNegative(Set<String> extant) {
        return applySort(negative, negativeSort, extant);
    }

    public ArrayList<String> getLockwords(Set<String> extant) {
        return applySort(lock, lockSort, extant);
    }

    /**
     * Filter for only words in the passed lists
     */
    private ArrayList<String> applySort(ArrayList<String> keywords, Direction dir, Set<String> extant) {
        
        // If 0 or 1 keywords
        // skip further processing
        if (keywords.size() <= 1) {
            // With 0 or 1 entries the stored list itself is returned, so extant is not applied and
            // callers get the live field.
            return keywords;
        }
        
        // Assemble list based on extant words only
        ArrayList<String> extracted = new ArrayList<>();
        
        int numberNeeded = keywords.size();
        // The direction argument is always overridden, so the BOTTOM branches below never run and
        // the stored order is kept.
        dir = Direction.TOP; //  always force top sort
        
        int start = (dir == Direction.BOTTOM ? keywords.size()-1 : 0);
        int shift = (dir == Direction.BOTTOM ? -1 : 1);
        
        // Each skipped word raises numberNeeded, so the loop runs to the end of the list. With 5
        // keywords where 2 are not in extant, numberNeeded reaches 7, but the bounds check stops
        // the loop at n = 5 and 3 words are returned.
        for (int n = start; Math.abs(start - n) < numberNeeded; n+=shift) {
            
            if (n < 0 || keywords.size() <= n) {
                // No longer inside keyword list
                return extracted;
            }
             
            String type = keywords.get(n);
            
            if (extant == null || extant.contains(type)) {
                // This type is required, keep it
                extracted.add(type);
            } else {
                // This type is not required, delete it
                if (extant != null && ! extant.contains(type)) {
                    numberNeeded ++; // keep processing
                }
            }
        }
        return extracted;
    }
    
    public KeywordStats calculateKeywords(GroovyComparisonShim freq, GroovyComparisonShim disp, FL frequencyList, int grams) {
        return calculateKeywords(freq, null, disp, frequencyList, grams);
    }
    
    public KeywordStats calculateKeywords(GroovyComparisonShim freqMain, GroovyComparisonShim freqSecond, GroovyComparisonShim disp, FL frequencyList, int grams) {
        Keywords.KeywordStats results;
        FrequencyList keywords = corpus.getFrequencyList(frequencyList);
        
        if (listener != null) {
            listener.setMessage("Calculating keyword frequencies");
        }
        StatList f = calculateKeywordStats(keywords, freqMain, frequencyList);
        // fSecond stays null when no second frequency stat is given.
        StatList fSecond = freqSecond != null ? calculateKeywordStats(keywords, freqSecond, frequencyList) : null;
        
        // Check for user cancel request
        if (progressDialog != null && progressDialog.isCanceled()) {
            // A cancel request makes this method return null, so callers must handle a null
            // result.
            return null; // terminate instantly
        }
        
        if (listener != null) {
            listener.setMessage("Calculating keyword dispersions");
        }
        StatList d = null;
        // When the dispersion stat has the same name as the main frequency stat, its results are
        // reused instead of being computed twice.
        if (freqMain.getName().equals(disp.getName())) {
            d = f;
        } else if (corpus instanceof WordList) {
            
            // Check for existing dispersions
            StatList wlDisp = ((WordList) corpus).getDispersions();
            // An empty cached dispersion list on the WordList means it was never computed, so it
            // is calculated here.
            if (wlDisp.getSize() == 0) {
                // List will be empty, autocalculation required
                d = calculateKeywordStats(keywords, disp, frequencyList);
            } else {
                // Use cached dispersion
                d = wlDisp;
            }
        } else {
            d = calculateKeywordStats(keywords, disp, frequencyList);
        }
        // Check for user cancel request
        if (progressDialog != null && progressDialog.isCanceled()) {
            return null; // terminate instantly
        }
        // The comparison stat slot is always null in the results built here.
        results = new KeywordStats(keywords, f, fSecond, d, null);
        return results;
    }

    public StatList calculateComparisonStat(BagOfWords target, BagOfWords reference, GroovyComparisonShim stat, String threshold,
        FL units) {
        StatList<String> stats = new StatList<>();
        try {
            // The totals always come from the TOKEN list, whatever units is.
            final FrequencyList<String> totals = target.getFrequencyList(FL.TOKEN);

            // Add in keyness stuff from script
            final String noThreshold = "threshold = {return (true);}";

            stat.setProgressListener(listener);
       
            // If reporting progress, start it up
            if (listener != null) {
                // The progress scale is the larger word count of the two lists.
                int max = Math.max(target.getFrequencyList(units).n(), reference.getFrequencyList(units).n());
                listener.showProgress(true);
                listener.setProgressScale(max);
                listener.setProgress(0);
            }
            if (progressDialog != null) {
                int max = Math.max(target.getFrequencyList(units).n(), reference.getFrequencyList(units).n());
                progressDialog.setCurrentSize(max);
                progressDialog.setProgressValue(0.0d);
            }
            
            // Compile the stat
            if (threshold == null || threshold.isEmpty()) {
               // A null or empty threshold is replaced by a script that accepts every word.
               threshold = noThreshold;
            }
            Map<String, Object> binding = stat.getDefaultVariableBindings(stats, target,
                    0, 0, totals.n(),
                    totals.types(), new SearchTerm("*"),
                    target.getFrequencyList(units), reference.getFrequencyList(units),
                    null, units);
            
            // Create the combined frequency list
            FrequencyList<String> all = new FrequencyList<>();
            all.add(target.getFrequencyList(units));
            all.add(reference.getFrequencyList(units));
            lastFrequencies = all;
            
            // Create the word lists for export to the bindings and populate
            positive = new ArrayList<>();
            negative = new ArrayList<>();
            lock = new ArrayList<>();
            
            // Default binding variables

            String defaultSort = Direction.TOP.toString();
            // The lists must be bound before compareFrequencies, because the script adds words to
            // these exact instances.
            binding.put("positive", positive);
            binding.put("negative", negative);
            binding.put("lock", lock);
            binding.put("top", Direction.TOP.toString());
            binding.put("bottom", Direction.BOTTOM.toString());
            binding.put("middle", Direction.MIDDLE.toString());
            // The script may overwrite these values; they are read back after it runs.
            binding.put("positiveSort", defaultSort);
            binding.put("negativeSort", defaultSort);
            binding.put("lockSort", defaultSort);
            binding.put("all", all);
        
            // Add files for each corpus
            FrequencyList[] filesA = getFilesFromCorpus(target, units);
            binding.put("filesA", filesA);
            FrequencyList[]filesB = getFilesFromCorpus(reference, units);
            binding.put("filesB", filesB);
            
            stats = stat.compareFrequencies(target, threshold, binding, units);

            // Sort keywords based on result data
            final Comparator<String> topSorter = new keylistComparitor(target.getFrequencyList(units),
                    reference.getFrequencyList(units), stats, true);
            final Comparator<String> bottomSorter = new keylistComparitor(target.getFrequencyList(units),
                    reference.getFrequencyList(units), stats, false);
        
            // Positive words are ordered by highest stat first. Negative words are ordered by
            // lowest stat first, with ties going to the lower combined frequency.
            positive.sort(topSorter);
            negative.sort(bottomSorter);
            lock.sort(topSorter);

            // Special considerations required for the lock word list
            // which is the word list which appears half way between the two other groups
            // get the absolute value stat for the mid point word
            if (!lock.isEmpty()) {
                // The index is the upper middle: size 5 gives 2, and size 4 also gives 2.
                int middleIndex = (int) (((double) lock.size()) / 2d);
                String middleString = lock.get(middleIndex);
                double middleStat = stats.get(middleString);
                // The lock list is sorted by how far each stat is from the middle word's stat,
                // nearest first. For example, with a middle stat of 3.0, the value 2.5 (distance
                // 0.5) comes before 4.0 (distance 1.0).
                Comparator<String> middleSorter = new keylistComparitor(target.getFrequencyList(units),
                        reference.getFrequencyList(units), stats, middleStat);
                // Now sort words
                lock.sort(middleSorter);
            }
            this.lastStats = stats;
            // The script may have changed these strings; Direction.get maps them back to a
            // Direction.
            positiveSort = Direction.get(binding.get("positiveSort").toString());
            negativeSort = Direction.get(binding.get("negativeSort").toString());
            lockSort = Direction.get(binding.get("lockSort").toString());
            if (listener != null) {
                listener.showProgress(false);
            }
        } catch (GroovyScriptException ex) {
            Log.error("Error calculating keyword statistic.", ex);
        }

        // If the script throws, this is the empty StatList created at the start, and the progress
        // display is left shown.
        return stats;
    }

    /**
     * Calculate the given stat for every type in keywords.
     */
    public StatList calculateKeywordStats(FrequencyList keywords, GroovyComparisonShim stat, FL frequencyList) {
        StatList stats = new StatList<>();
        try {

            // Add in keyness stuff from script
            final String noThreshold = "threshold = {return (true);}";
       
            stat.setProgressListener(listener);
            stat.setProgressDialog(progressDialog);
            
            // If reporting progress, start up progress dialog
            if (listener != null) {
                listener.showProgress(true);
                listener.setProgressScale(keywords.n());
                listener.setProgress(0);
            }
            if (progressDialog != null) {
                progressDialog.setCurrentSize(keywords.n());
                progressDialog.setProgressValue(0.0d);
            }
            
            // Compile the stat
            Map<String, Object> bindings = stat.getDefaultVariableBindings(stats, corpus,
                    0, 0, keywords.n(),
                    keywords.types(), new SearchTerm("*"),
                    keywords, new FrequencyList<>(),
                    null, frequencyList);
            
            // Only for LEMMA is "all" replaced by the corpus lemma list.
            if (frequencyList == FL.LEMMA) {
                // Bind the lemma frequency list as "all"
                bindings.put("all", corpus.getFrequencyList(frequencyList));
            }
            
            // Add files for each corpus
            FrequencyList[]files = getFilesFromCorpus(corpus, frequencyList);
            bindings.put("files", files);
            
            // The threshold is always the accept-all script, so every type gets a value.
            stats = stat.compareFrequencies(corpus, noThreshold, bindings, frequencyList);
        } catch (GroovyScriptException ex) {
            Log.error("Error calculating keyword statistic.", ex);
        }
        return stats;
    }

    private FrequencyList[] getFilesFromCorpus(BagOfWords corpus, FL frequencyList) {
        // Generate listings of constituent files, so they can be passed through
        // to the groovy scripts for calculations based on single files
        
        if (corpus instanceof WordList) {
            // wordlist is a single file
            WordList wl = ((WordList) corpus);
            // A WordList always gives exactly one entry, taken from its TOKEN list whatever
            // frequencyList is.
            return new FrequencyList[] {wl.getFrequencyList(FL.TOKEN)};
        }
        
        // get files
        FrequencyList[]files;
        if (corpus instanceof Ngram) {
            // N-gram objects encapsulate other corpora
            Ngram c = ((Ngram) corpus);
            files = new FrequencyList[c.getResultsAsFiles().length];
            int i = 0;
            // Array positions follow the order of getResultsAsFiles.
            for (BagOfWords f : c.getResultsAsFiles()) {
                files[i] = f.getFrequencyList(frequencyList);
                i++;
            }         
        } else {
            // Corpus type
            Corpus c = ((Corpus) corpus);
            files = new FrequencyList[c.getFiles().length];
            int i = 0;
            for (CorpusFile f : c.getFiles()) {
                files[i] = f.getFrequencyList(frequencyList);
                i++;
            }
        }            
        return files;
    }

    /**
     * Set the optional progress dialog
     */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Class to hold results data. The keywords are contained in field keywords.
     * All data series are contained within individual StatList objects.
     */
    public class KeywordStats {

        private FrequencyList keywords = null;
        private StatList freq = null;
        private StatList freqSecond = null;
        private StatList disp = null;
        private StatList stat = null;

        /**
         * Construct a list of keywords and their stat lists freq, freqSecond, disp and stat
         */
        public KeywordStats(FrequencyList keywords, StatList freq, StatList freqSecond, StatList disp, StatList stat) {
            this.keywords = keywords;
            this.freq = freq;
            this.freqSecond = freqSecond;
            this.disp = disp;
            this.stat = stat;
        }

        public FrequencyList getKeywords() {
            return keywords;
        }

        public StatList getFreq() {
            return freq;
        }

        public StatList getFreqSecond() {
            return freqSecond;
        }

        public StatList getDisp() {
            return disp;
        }

        public StatList getStat() {
            return stat;
        }

    }

    /**
     * This comparator orders keywords by stat, then by combined target plus reference frequency,
     * then alphabetically ignoring case.
     */
    private class keylistComparitor implements Comparator<String> {

        StatList<String> stats = null;
        FrequencyList<String> target = null;
        FrequencyList<String> reference = null;
        boolean isTop = true;

        boolean isMiddle = false;
        double middleStat = 0;

        public keylistComparitor(FrequencyList<String> target, FrequencyList<String> reference, StatList<String> stats, final boolean isTop) {
            this.stats = stats;
            this.target = target;
            this.reference = reference;
            this.isTop = isTop;
            this.isMiddle = false;
        }

        public keylistComparitor(FrequencyList<String> target, FrequencyList<String> reference, StatList<String> stats, final double midpointStat) {
            // Middle mode inherits isTop = true, so words at equal distance put the higher
            // combined frequency first.
            this(target, reference, stats, true);
            this.isMiddle = true;
            this.middleStat = midpointStat;
        }

        @Override
        public int compare(String a, String b) {
            double aStat = stats.get(a);
            double bStat = stats.get(b);

            if (isMiddle) {
                double aDiff = Math.abs(middleStat - stats.get(a));
                double bDiff = Math.abs(middleStat - stats.get(b));
                aStat = aDiff;
                bStat = bDiff;
            }

            // Top mode sorts stats descending. Bottom mode and middle mode sort ascending, where
            // middle mode compares distances.
            int statComp = ((isTop && !isMiddle) ? Double.compare(bStat, aStat) : Double.compare(aStat, bStat));
            if (statComp == 0) {
                int aFreq = target.get(a) + reference.get(a);
                int bFreq = target.get(b) + reference.get(b);
                int freqComp = (isTop ? Integer.compare(bFreq, aFreq) : Integer.compare(aFreq, bFreq));
                if (freqComp == 0) {
                    // Words differing only in case compare equal here, so List.sort's stable
                    // ordering keeps their existing order.
                    return a.compareToIgnoreCase(b);
                } else {
                    return freqComp;
                }
            } else {
                return statComp;
            }
        }
    }
}
