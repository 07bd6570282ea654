package uk.ac.obtero.cass.lancsbox.model.database;

import com.esotericsoftware.minlog.Log;
import com.questdb.ex.JournalDoesNotExistException;
import com.questdb.std.ex.JournalException;
import com.questdb.store.Journal;
import com.questdb.store.JournalWriter;
import com.questdb.store.factory.configuration.JournalConfiguration;
import com.questdb.store.factory.configuration.JournalConfigurationBuilder;
import com.questdb.store.query.api.QueryAll;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.CSVManager;
import uk.ac.obtero.cass.lancsbox.common.FileHelper;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 *
 * Stores a corpus in QuestDB journals, with frequency lists kept as files on disk.
 */
public class QuestDatabase extends Database {
    protected int cacheSize = GUISettingsManager.getInt("database.cache.size");
    protected String databasePath = null;
    protected String frequencyListPath = null;
    protected com.questdb.store.factory.Factory database = null;
    protected JournalWriter<Token> tokenTableOut = null;
    protected Journal<Token> tokenTableIn = null;
    protected JournalWriter<CorpusRow> settingsTableOut = null;
    protected Journal<CorpusRow> settingsTableIn = null;
    protected JournalWriter<CorpusFilesRow> filesTableOut = null;
    protected Journal<CorpusFilesRow> filesTableIn = null;
    protected int startId = 0;
    private ProgressDialog progressDialog;
    
    
    /**
    * @param name   The name of the corpus, to identify the corpus
    * 
    */
    public QuestDatabase(String name) {
        super(name);
        try {
            // The corpus folder is relative to the working directory, under the configured
            // database folder.
            String databaseFolder = System.getProperty("user.dir")+ObteroBox.SEP+GUISettingsManager.getPath("database.dir");
            databasePath = databaseFolder + ObteroBox.SEP + name;
            frequencyListPath = databasePath + ObteroBox.SEP + "Frequencies";
            File databaseFile = new File(databasePath);

            // Create the databaseFile folder if it does not already exist
            if (!databaseFile.exists()) {
                // mkdir creates only the last folder, so the configured database folder must
                // already exist. This must also run before the Frequencies folder below, which
                // lives inside it.
                databaseFile.mkdir();
            }
            
            File folder = new File(frequencyListPath);

            // Create the frequencyListPath folder if it does not already exist
            if (!folder.exists()) {
                folder.mkdir();
            }

            // Configure QuestDB with the token journal
            JournalConfiguration config = new JournalConfigurationBuilder() {{
                // Only the Token class is registered with this configuration.
                $(Token.class, "token");
            }}.build(databaseFile);

            database = new com.questdb.store.factory.Factory(config, 1000, 1, 0L);
        } catch (Exception ex) {
            // On failure, database stays null and every later reader or writer call will fail.
            Log.error("Error connecting to database tables ", ex);
        }
    }


    /**
    * Load the corpus from an existing database.
    * @param listener       You can track the progress of the loading using this listener.
    * @return               The data loaded from the database in a corpus object.
    * 
    */
    @Override
    public Corpus loadExistingCorpus(ProgressListener listener) {
        try {
            // Get connections to read from the 3 tables
            tokenTableIn = database.reader(Token.class);
            filesTableIn = database.reader(CorpusFilesRow.class);
            settingsTableIn = database.reader(CorpusRow.class);

            // Load the settings for the corpus from the database
            CorpusRow settings = settingsTableIn.query().all().asResultSet().readFirst();
            Map<String,String> categories = loadCategories(name);
           
            if (listener != null) {
                // The scale is taken from the highest row id plus one, not from the row count used
                // for the dialog below.
                listener.setProgressScale((int) filesTableIn.getMaxRowID() + 1);
                listener.setProgress(0);
                listener.setMessage("Loading files");
            }
            
            if (progressDialog != null) {
                progressDialog.setProgressValue(0.0);
            }
             
            boolean taggerUsed = settings.getIsTreeTagged();
            
            // Create the list of corpus files
            ArrayList<CorpusFile> files = new ArrayList<>();
            
            // Load each file, with its particular settings
            QueryAll<CorpusFilesRow> rows = filesTableIn.query().all();   

            // The dialog gets a value from 0 to 1. Example: with 4 files the step is 25, and after
            // the third file (i = 2) the value is 0.5. With no files no step is ever applied, and
            // the value jumps straight to 1.0 below.
            double step = 100.0 / (double) rows.size();
            int i = 0;
            
            // For each file in the corpus, their frequncy lists have to be loaded from disk in order to add them to the frequency list stored in the corpus object. 
            for (CorpusFilesRow row : rows) {
                String filename = row.getName();
                Range range = new Range(row.getFirstIndex(),row.getLastIndex());
                boolean isXml = row.getIsXml();

                // The three lists are found by file name plus a suffix. This must match the names
                // written in saveCorpusFile.
                FrequencyList<String> fl = loadFrequencyList(filename);
                FrequencyList<String> lemmaFl = loadFrequencyList(filename + "_lemma");
                FrequencyList<String> posFl = loadFrequencyList(filename + "_POS");
                CorpusFile file = new CorpusFile(filename, fl, lemmaFl, posFl, range, taggerUsed);
                file.setIsXml(isXml);
                file.setIsUserTagged(row.getIsUserTagged());

                files.add(file);
                
                if (listener != null) {
                    listener.incrementProgress();
                }

                if (progressDialog != null) {
                    double value = (i * step)/100;
                    progressDialog.setProgressValue(value);
                    
                    if (progressDialog.isCanceled()) {
                        // Cancelling returns null, and the readers opened above stay assigned to
                        // the fields.
                        return null;
                    }
                }
                    
                i++;
            }
            
            if (listener != null) {
                listener.setMessage("Finalising corpus");
            }
           
            if (progressDialog != null) {
                progressDialog.setProgressValue(1.0);
            }
            
            Corpus corpus = new Corpus(name, files, progressDialog);

            corpus.setIsLemmaHasHeadword(settings.getIsLemmaHasHeadword());
            corpus.setIsLemmaHasPos(settings.getIsLemmaHasPos());
            corpus.setDatabase(this);
            corpus.setPunctuationChars(settings.getPunctuationChars());
            corpus.setStopPunc(settings.getStopPunc());
            corpus.setWordSplitChars(settings.getWordSplitChars());
            corpus.setIsTreeTagged(taggerUsed);
            corpus.setIsUserTagged(settings.getIsUserTagged());
            corpus.setLanguage(settings.getLanguage());
            corpus.setPosCategories(categories);
            corpus.setIsRestrictedAccess(settings.getIsRestrictedAccess());
            // tokenCount is reset to the size of the stored token table, so later additions
            // continue numbering after the existing tokens.
            tokenCount = (int) tokenTableIn.query().all().size();
            
            if (listener != null) {
                listener.setMessage("Corpus loaded");
            }
            // The token reader is kept open for getTokens. Only the settings and files readers are
            // closed.
            settingsTableIn.close();
            filesTableIn.close();
            return corpus;
        } catch (Exception ex) {
            Log.error("Error when loading a previosly saved corpus " + name, ex);
            // A missing journal is reported to the user as a corrupt corpus. Every failure returns
            // null.
            if (ex instanceof JournalDoesNotExistException) {
                GUIUtils.showBooleanConfirm("The corpus (" + this.name
                        + ") has become corrupt. Please delete and reload the corpus.");
            }
            return null;
        }
        
    }

    /**
    * Load a frequency list from disk.
    * @param filename       File name of file to load.
    * @return               The file loaded as a frequency list object.
    * 
    */
    public FrequencyList<String> loadFrequencyList(String filename) {
        String path = frequencyListPath + ObteroBox.SEP + filename;

        return (FrequencyList<String>) FileIO.deserialize(path);
    }

     /**
    * Save a frequency list to disk.
    * @param filename       File name of file to save.
    * @param freqList       The freqency list itself.
    * 
    */
     public void saveFrequencyList(String filename, FrequencyList<String> freqList) {
        String path = frequencyListPath + ObteroBox.SEP + filename;

        FileIO.serialize(path, freqList);
     }

    /**
    * Writes out the global settings for the corpus to the database.
    * @param corpus    The corpus object, containing the settings.
    * 
    */
    @Override
    public void saveSettings(Corpus corpus) {
        
        CorpusRow settings = new CorpusRow(this.name, corpus.getWordSplitChars(),
                corpus.getPunctuationChars(),
                corpus.getStopPunc(),
                corpus.isLemmaHasHeadword(),
                corpus.isLemmaHasPos(),
                corpus.isTreeTagged(),
                corpus.isUserTagged(),
                corpus.getLanguage(),
                corpus.getFormat(),
		corpus.isRestrictedAccess());

        try {
            // Save the data to the database
            settingsTableOut.append(settings);
            settingsTableOut.commit();
        } catch (Exception e) {
            Log.error("Error saving the corpus settings to the database. ", e);
        }
        
        // Categories are saved even if the settings row could not be written.
        saveCategories(name, corpus.getPosCategories());
        
    }

    /**
    * Writes out a file's settings, token index range and frequency lists. The tokens for the file have already been stored.
    * @param file    The corpus file object, containing the settings.
    * 
    */
    @Override
    public void saveCorpusFile(CorpusFile file) {
        CorpusFilesRow corpusFile = new CorpusFilesRow(file.getName(),
                file.getFirstIndex(),
                file.getLastIndex(),
                file.isXml(),
                file.isUserTagged());

        try {
            // Save the data to the database
            filesTableOut.append(corpusFile);
            filesTableOut.commit();
        } catch (Exception e) {
            Log.error("Error saving a corpus file to the database. ", e);
        }

        // Save the frequency lists to disk
        this.saveFrequencyList(file.getName(), file.getFrequencyList(Corpus.FL.TOKEN));
        this.saveFrequencyList(file.getName() + "_lemma", file.getFrequencyList(Corpus.FL.LEMMA));
        this.saveFrequencyList(file.getName() + "_POS", file.getFrequencyList(Corpus.FL.POS));
    }

    /**
     * Prepares the database for writing 
     */
    @Override
    public void initialise() {
        try {
            // Get connections to write to the 3 tables
            settingsTableOut = database.writer(CorpusRow.class);
            filesTableOut = database.writer(CorpusFilesRow.class);
            tokenTableOut = database.writer(Token.class);
        } catch (Exception ex) {
            Log.error("Problem with preparing to write to the database.", ex);
        }
    }

    /**
     * Closes the database for writing
     */
    @Override
    public void finalise() {
        try {
            // Commit and close the writers of the 3 tables
            settingsTableOut.commit();
            settingsTableOut.close();
            filesTableOut.commit();
            filesTableOut.close();
            // Each writer is committed before it is closed, so pending rows reach disk.
            tokenTableOut.commit();
            tokenTableOut.close();
            // Get a connection to read from the token table
            tokenTableIn = database.reader(Token.class);
        } catch (Exception ex) {
            Log.error("Problem with finalising the database.", ex);
        }
    }

    @Override
    public void delete() {
        if (tokenTableOut != null && tokenTableOut.isOpen()) {
            tokenTableOut.close();
        }
        if (filesTableOut != null && filesTableOut.isOpen()) {
            filesTableOut.close();
        }
        if (settingsTableOut != null && settingsTableOut.isOpen()) {
            settingsTableOut.close();
        }
        if (tokenTableIn != null && tokenTableIn.isOpen()) {
            tokenTableIn.close();
        }
        if (filesTableIn != null && filesTableIn.isOpen()) {
            filesTableIn.close();
        }
        if (settingsTableIn != null && settingsTableIn.isOpen()) {
            settingsTableIn.close();
        }
        // Unlike close(), this leaves the database field set after closing it.
        if (database != null) {
            database.close();
        }
        Database.deleteGeneric(this.name);
    }

    /*
     * adding corpus data to the tables
     */
    @Override
    public Range addTokens(ArrayList<Token> tokens){
        // Record the current row id because it is required to return a Range 
        // object containing the start index (stored here) and end index 
        // (int postCount) after storing all of the tokens for the current 
        // corpus file. 
        startFile();
	// Records which ids this file's tokens get. Example: with tokenCount 10 and 3 tokens, they get
	// ids 10, 11 and 12, and tokenCount becomes 13.
	int start = tokenCount;

	int postCount = tokenCount + tokens.size();
        
        // Link each token to the indices of its previous and next tokens
        Token each =  null;
        // Each token links to its neighbours by id, without checking whether they exist. The first
        // token ever stored gets prev -1. The last token of a batch gets next equal to postCount,
        // which is the id the next batch's first token will take.
        for (int id = tokenCount; id < postCount; id++) {
            each = tokens.get(id-tokenCount);
            each.setPrev(id-1);
            each.setNext(id+1);
        }
	
        // Overwrite the previous value previously assigned
        tokenCount = postCount;
        try {
            Token[] arr = new Token[0];
            arr = tokens.toArray(arr);

            // Save all the tokens into the database at once
		    tokenTableOut.append(arr);
        } catch (Exception ex) {
            Log.error("Problem saving tokens ", ex);
        }
        
	// Only commit turns the appended tokens into a persisted batch. Its range runs from startId,
	// set by startFile above, to tokenCount - 1 (10..12 in the example).
	Range persisted = commit();
        return persisted;
    }


    /**
     * Records the index of the first token of the current file.
     */
    public void startFile() {
        startId = tokenCount;
    }

    /**
     * Add a single token to the database.
     * @param token     The token to add to the database.
     * @return int      The index of the token.
     */
    @Override
    public int addToken(Token token) {
        try {
            // Links the token the same way as addTokens. Its own id is tokenCount, which only
            // moves on after a successful append.
            token.setPrev(tokenCount-1);
            token.setNext(tokenCount+1);
            tokenTableOut.append(token);
            tokenCount++;
        } catch (Exception ex) {
                Log.error("Problem saving token " + token.getType(), ex);        
        }

        // If the append failed, this is the id of the last token that was stored, not this one.
        // The token is not written to disk until commit() is called.
        return tokenCount-1;
    }

    /**
     * Writes the tokens (added to the database tokens table) to disk and returns a Range object initialised to the
     * start (startId) and end (tokenCount - 1) of the tokens for the current corpus file.
     * @return A Range object.
     */
    public Range commit() {
        try {
            tokenTableOut.commit();
            // The range is inclusive at both ends. If startFile was not called, startId still
            // holds the start of an earlier file.
            Range range = new Range(startId, tokenCount - 1);
            return range;
        } catch (Exception ex) {
            Log.error("Problem saving tokens to disk", ex);
            
            // Callers get null rather than a range when the commit fails.
            return null;
        }
    }

    @Override
    public Token[] getTokens(Range range) {
        // Valid ranges are checked against 1..tokenCount, matching the one-based indexing used in
        // fetchFromDatabase.
        Range tRange = new Range(1, tokenCount);

        if (!tRange.isEntirelyIn(range)) {
            return new Token[0];
        }

    	Token[] tokens = null;

    	int end = range.getStart() + cacheSize;

        if (end > tokenCount) {
            end = tokenCount;
        }

        tokens = fetchFromDatabase( range);
        
        return tokens;
    }

    private Token[] fetchFromDatabase(Range range) {
        Token[] tokens = null;
        
        try {
            // The range is inclusive, so a range of 5..7 gives 3 tokens.
            int size = range.getEnd() - range.getStart();
            size += 1;
            tokens = new Token[size];
            
            int offset = range.start;

            for (int i=0; i<size; i+=1) {
                // Shifts each range index down by one to get the journal row. Range 1..3 reads
                // rows 0, 1 and 2.
                tokens[i] = tokenTableIn.read(i+offset-1);
            }
        } catch (Exception ex) {
            // On failure the array may be partly filled with nulls, or null if it was never
            // allocated.
            Log.error("Error fetching tokens from the database ", ex);
        }
        
        return tokens;
    }


    /**
     * Closes all the database connections for the corpus.
     */
    @Override
    public void close() {
        if (tokenTableOut != null && tokenTableOut.isOpen()) {
            tokenTableOut.close();
        }
        if (filesTableOut != null && filesTableOut.isOpen()) {
            filesTableOut.close();
        }
        if (settingsTableOut != null && settingsTableOut.isOpen()) {
            settingsTableOut.close();
        }
        if (tokenTableIn != null && tokenTableIn.isOpen()) {
            tokenTableIn.close();
        }
        if (filesTableIn != null && filesTableIn.isOpen()) {
            filesTableIn.close();
        }
        if (settingsTableIn != null && settingsTableIn.isOpen()) {
            settingsTableIn.close();
        }
        if (database != null) {
            database.close();
        }
        // After this, any call that opens a reader or writer fails until a new QuestDatabase is
        // made.
        database = null;
    }

    @Override
    public void dumpFiles() {
        // Errors are printed and not passed on, so a failed dump may leave only some CSV files
        // written.
        try {
            this._dumpFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dump all the data from the tokens, files and settings tables, the frequency lists and the POS categories into CSV files.
     */
    private void _dumpFiles() throws Exception {
        // Get connections to read from the 3 tables
        tokenTableIn = database.reader(Token.class);
        filesTableIn = database.reader(CorpusFilesRow.class);
        settingsTableIn = database.reader(CorpusRow.class);

        long size = tokenTableIn.size();
        // The dump folder is relative to the working directory, one folder per corpus name.
        File folder = Paths.get("resources/dumps/csv/quest/", this.name).toFile();

        folder.mkdirs();

        // Dump the tokens table
        String filename = Paths.get(folder.getAbsolutePath(), "tokens.csv").toFile().getAbsolutePath();
        String source = null;

        try (CSVManager tokensCsv = new CSVManager(filename);) {
            for (int i=0; i<size; i++) {
                Token token = tokenTableIn.read(i);

                // The header comes from the first row, so an empty table gives an empty CSV with
                // no header.
                if (i == 0) {
                    // Add header for first line
                    String[] header = token.getHeader();
                    List<String> al = new ArrayList<>(Arrays.asList(header));
                    al.add(0, "id");
                    if (source != null) {
                        al.add(1, "source");
                    }

                    tokensCsv.addLine(al.toArray(new String[al.size()]));
                }

                String[] data = token.getRow();

                List<String> al = new ArrayList<>(Arrays.asList(data));
                al.add(0, Integer.toString(i));
                if (source != null) {
                    al.add(1, source);
                }

                tokensCsv.addLine(al.toArray(new String[al.size()]));
            }
        }

        // Dump the files table
        size = filesTableIn.size();
        filename = Paths.get(folder.getAbsolutePath(), "files.csv").toFile().getAbsolutePath();

        try (CSVManager filesCsv = new CSVManager(filename);) {
            for (int i=0; i<size; i++) {
                CorpusFilesRow f = filesTableIn.read(i);

                if (i == 0) {
                    // Add header for first line
                    filesCsv.addLine(f.getHeader());
                }

                filesCsv.addLine(f.getRow());
            }
        }

        // Dump the settings table
        size = settingsTableIn.size();
        filename = Paths.get(folder.getAbsolutePath(), "settings.csv").toFile().getAbsolutePath();

        try (CSVManager settingsCsv = new CSVManager(filename);) {
            for (int i=0; i<size; i++) {
                CorpusRow s = settingsTableIn.read(i);

                if (i == 0) {
                    // Add header for first line
                    settingsCsv.addLine(s.getHeader());
                }

                settingsCsv.addLine(s.getRow());
            }
        }
        
        // Dump the frequency lists
        List<List<String>> lines = new ArrayList<>();
        // Reads every file's three frequency lists from disk. A missing list file will end the
        // dump here.
        size = filesTableIn.size();

        for (int i=0; i<size; i++) {
            CorpusFilesRow f = filesTableIn.read(i);
            String fn = f.getName();
            FrequencyList<String> fl = loadFrequencyList(fn);
            FrequencyList<String> lemmaFl = loadFrequencyList(fn + "_lemma");
            FrequencyList<String> posFl = loadFrequencyList(fn + "_POS");

            lines.addAll(getFrequencyDetails(fn, "frequency", fl.getFrequencies()));
            lines.addAll(getFrequencyDetails(fn, "lemma", lemmaFl.getFrequencies()));
            lines.addAll(getFrequencyDetails(fn, "pos", posFl.getFrequencies()));
        }

        
        // Sort the lines by the filename, then the type (frequency, lemma or pos), then the key and then the numeric value
        Comparator<List<String>> comparator = Comparator.comparing(item -> item.get(0));
        comparator = comparator.thenComparing(Comparator.comparing(item -> item.get(1)));
        comparator = comparator.thenComparing(Comparator.comparing(item -> item.get(2)));
        // Values are compared as numbers, so 9 sorts before 10.
        comparator = comparator.thenComparing(Comparator.comparing(item -> Integer.valueOf(item.get(3))));

        Stream<List<String>> linesStream = lines.stream().sorted(comparator);
        // distinct runs after sorting and keeps the sorted order. It drops identical lines, such
        // as those from two file rows with the same name.
        lines = linesStream.distinct().collect(Collectors.toList()); 

        // save out to CSV
        List<String> header = new ArrayList<>();
        header.add("Filename");
        header.add("Type");
        header.add("Key");
        header.add("Value");
        String[] header_array = header.toArray(new String[header.size()]);
        size = lines.size();
        filename = Paths.get(folder.getAbsolutePath(), "frequencies.csv").toFile().getAbsolutePath();

        try (CSVManager frequenciesCsv = new CSVManager(filename);) {
            for (int i=0; i<size; i++) {
                // No lines at all means no header is written either.
                if (i == 0) {
                    // Add header for first line
                    frequenciesCsv.addLine(header_array);
                }

                frequenciesCsv.addLine(lines.get(i).toArray(new String[lines.get(i).size()]));
            }
        }

        // Dump the POS categories
        LinkedHashMap<String, String> categories = loadCategories(this.name);           

        // The categories CSV is only written when at least one category exists.
        if (categories != null && !categories.isEmpty()) {
            filename = Paths.get(folder.getAbsolutePath(), "categories.csv").toFile().getAbsolutePath();
            try (CSVManager categoriesCsv = new CSVManager(filename);) {
                categoriesCsv.addLine(new String[] {"key", "value"});

                for (String key : categories.keySet()) {
                    categoriesCsv.addLine(new String[] {key, categories.get(key)});
                }
            }
        }
    }

    /**
     * Produces one line per key, in the form filename, type, key, count. This matches the four
     * header columns in _dumpFiles.
     */
    private List<List<String>> getFrequencyDetails(String filename, String type, HashMap<String, Integer> freqs) {
        List<List<String>> lines = new ArrayList<>();
        for (String key : freqs.keySet()) {
            List<String> line = new ArrayList<>();
            line.add(filename);
            line.add(type);
            line.add(key);
            line.add(Integer.toString(freqs.get(key)));
            lines.add(line);
        }

        return lines;
    }


    /**
     * Get the number of items within a table.
     * @param tableName     The name of the table to get the size of (e.g. "Tokens", "Files", "Frequencies", "Categories" etc.).
     * @return int          The number of items in the table.
     */
    @Override
    public int tableSize(String tableName) {
        try {
            return this._tableSize(tableName);
        } catch (JournalException e) {
            e.printStackTrace();
            // -1 is returned for a journal error as well as for an unknown table name.
            return -1;
        }
    }

    public int _tableSize(String tableName) throws JournalException {
        // Get connections to get the size of each of the 3 tables
        tokenTableIn = database.reader(Token.class);
        filesTableIn = database.reader(CorpusFilesRow.class);
        settingsTableIn = database.reader(CorpusRow.class);


        // Table names are matched regardless of case.
        if (tableName.equalsIgnoreCase("tokens")) {
            return (int) tokenTableIn.size();
        } else if (tableName.equalsIgnoreCase("settings")) {
            return (int) settingsTableIn.size();
        } else if (tableName.equalsIgnoreCase("frequencies")) {
            int count = 0;

            // Need to load every frequency list
            QueryAll<CorpusFilesRow> rows = filesTableIn.query().all();

            for (CorpusFilesRow row : rows) {
                String fn = row.getName();
                FrequencyList<String> fl = loadFrequencyList(fn);
                FrequencyList<String> lemmaFl = loadFrequencyList(fn + "_lemma");
                FrequencyList<String> posFl = loadFrequencyList(fn + "_POS");

                // Counts every key from all three lists of every file, so the same key in two
                // lists or two files is counted twice.
                count += fl.getFrequencies().size() + lemmaFl.getFrequencies().size() + posFl.getFrequencies().size();
            }

            return count;
        } else if (tableName.equalsIgnoreCase("categories")) {
            Map<String, String> categories = Database.loadCategories(this.name);
            return categories != null ? categories.size() : 0;
        } else if (tableName.equalsIgnoreCase("files")) {
            return (int) filesTableIn.query().all().size();
        }

        // Table name not found
        return -1;
    }


    /**
     * Get the folder size that contains the corpus (files, frequency lists and Quest databases).
     * @return long     The size of the folder in bytes.
     */
    @Override
    public long dbSize() {
        // Measures the corpus folder under database.dir.
        return FileHelper.getFolderSize(databasePath);
    }

    @Override
    public Token[] getTokens(Range range, String target, int left, int right) {
        // An end of -1 means up to the last token, tokenCount - 1.
        if (range.getEnd() == -1) {
            range = new Range(range.getStart(), tokenCount-1);
        }

        // A start below 1 is raised to 1, so the read in fetchFromDatabase never asks for a row
        // below 0.
        if (range.getStart() < 1) {
            range = new Range(1, range.getEnd());
        }

        return getTokens(range);
    }

    @Override
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }
}
