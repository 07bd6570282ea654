package uk.ac.obtero.cass.lancsbox.model.database;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.ac.obtero.cass.lancsbox.common.CSVManager;
import uk.ac.obtero.cass.lancsbox.common.FileHelper;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.PropertyManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 * JDBC database implementation.
 */
public class JDBCDatabase extends Database {
    private final String type;
    private final PropertyManager propertyManager;
    private Connection conn;
    boolean useOldStopPunc = true; // when false, stopPunc is stored and read as bytes instead of a string
    private ProgressDialog progressDialog;

    public JDBCDatabase(String type, String name) {
        super(name);
        this.type = type;
        propertyManager = new PropertyManager("resources/JDBC.properties");
        final String pckg = _getJDBCPackageName();
        String connection_string = null;
        try {
            connection_string = _getJDBCConnString();
            conn = _getConnection(pckg, connection_string);
        }
        catch(Exception e) {
            // Failure is only printed. conn stays null until _initialise opens it.
            e.printStackTrace();
        }
    }

    @Override
    public Corpus loadExistingCorpus(ProgressListener listener) {
        try {
            return _loadExistingCorpus(listener);
        }
        catch(SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void saveSettings(Corpus corpus) {
        try {
            _saveSettings(corpus);
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delete() {
        try {
            _delete();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialise() {
        try {
            _initialise();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveCorpusFile(CorpusFile file) {
        try {
            _saveCorpusFile(file);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int addToken(Token token) {
        try {
            return _addToken(token);
        }
        catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public Range addTokens(ArrayList<Token> tokens) {
        try {
            return _addTokens(tokens);
        }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Token[] getTokens(Range range) {
        try {
            return _getTokens(range);
        }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Token[] getTokens(Range range, String target, int left, int right) {
        try {
            return _getTokens(range, target, left, right);
        }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void close() {
        try {
            _close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dumpFiles() {
        try {
            _dumpFiles();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int tableSize(String tableName) {
        try {
            return _tableSize(tableName);
        }
        catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public long dbSize() {
        // This is the same file as _getJDBCFile, and both paths are relative to the working
        // directory.
        return FileHelper.getFileSize("resources/corpora/jdbc/" + type + "/" + name + ".db");
    }

    @Override
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Get the SQL statements from the properties file to create the tables.
     * @return A list of SQL statements for table creation.
     */
    private List<String> _getBuildSql() {
        List<String> list = new ArrayList<>();
        boolean drop = propertyManager.getProperty("jdbc." + type + ".drop", false);
        boolean delete = propertyManager.getProperty("jdbc." + type + ".delete", false);
        String table_p = propertyManager.getProperty("jdbc." + type + ".tables", "");
        // Whitespace is stripped so "tokens, files" splits into clean names. An empty property
        // still yields a single empty name.
        table_p = table_p.replaceAll("\\s+","");
        String[] tables = table_p.split(",");

        // Drops must come before the creates, so each create starts from a missing table.
        if (drop) {
            for(String table : tables) {
                list.add("DROP TABLE IF EXISTS "+table);
            }
        }

        for(String table : tables) {
            // Each listed table needs a create property, or null is added to the list that
            // _initialise executes.
            list.add(propertyManager.getProperty("jdbc." + type + ".sql.create." + table, null));
        }

        // Indexes are added only after every create, so the tables they refer to already exist.
        for(String table : tables) {
            String index = propertyManager.getProperty("jdbc." + type + ".sql.index." + table, null);
            if (index != null) {
                list.add(index);
            }
        }

        // Row deletion comes last and runs against the tables just created or kept.
        if (delete) {
            for(String table : tables) {
                list.add("delete from " + table);
            }
        }

        return list;
    }

    /**
     * Initialise a database by providing the table create statements.
     * @throws Exception
     */
    private void _initialise() throws Exception {
        // See if the corpora subdirectory exists.
        File dbFolder = Paths.get("./resources/corpora").toFile();
        // Only the corpora folder has to exist already. The per-type folder below is created when
        // needed.
        if (!dbFolder.exists()) {
            throw new Exception("### cannot find folder!");
        }
        
        // Ensure the folder to hold the database files exists
        dbFolder = Paths.get(_getJDBCFolder()).toFile();
        dbFolder.mkdirs();

        // Create / open a connection to the database
        final String pckg = _getJDBCPackageName();
        final String connection_string = _getJDBCConnString();

        // reuse the existing connection if there is one
        if (conn == null) {
            conn = _getConnection(pckg, connection_string);
        }

        // With auto-commit off, every write method here commits for itself. The build statements
        // below are committed together at the end.
        conn.setAutoCommit(false); // manually commit queries

        // Creates new statement and execute the SQL queries from the list
        Statement stmt = null;
        List<String> list = _getBuildSql();

        stmt = conn.createStatement();
        for (String sql : list) {
            stmt.execute(sql);
        }

        conn.commit(); // commit queries
    }

    /**
     * A convenience function to get the connection for initialise to remove the need for try / catch statements
     * to get a connection.
     * @param pckg Package JDBC package to use
     * @param connection_string JDBC connection string to use
     * @return The opened connection.
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws SQLException
     */
    private Connection _getConnection(String pckg, String connection_string) throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException {
        // Loading the class registers the driver with DriverManager before the connection string
        // is used.
        Class.forName(pckg).newInstance();
        final Connection conn = DriverManager.getConnection(connection_string);
        return conn;
    }

    /**
     * Get the data type of this JDBC instance.
     * @return The JDBC database method type.
     */
    protected String _getJDBCTypeName() {
        return type;
    }

    /**
     * Get the JDBC driver class name for the data type of this instance.
     * @return The JDBC driver class name.
     */
    protected String _getJDBCPackageName() {
        return propertyManager.getProperty("jdbc." + type + ".package", null);
    }

    /**
     * Get the JDBC connection string for the corresponding database type, with the database file path filled in.
     * @return The JDBC connection string to access the database
     * @throws Exception The exception is caused if the database name has not been set.
     */
    protected String _getJDBCConnString() throws Exception {
        if (name != null && !name.isEmpty()) {
            String cs = propertyManager.getProperty("jdbc." + type + ".connection_string", null);
            // replaceAll reads '$' and '\' in the replacement as group references and escapes. The
            // database path must not contain them.
            cs = cs.replaceAll("FILENAME", _getJDBCFileRaw());
            return cs;
        } else {
            throw new Exception("### failed to get name!");
        }
    }

    /**
     * Convenience method to return a File instance for the database file, with the ".db" extension.
     * @return A reference to the File instance for the database.
     */
    protected File _getJDBCFile() {
        return Paths.get(_getJDBCFolder(), name + ".db").toFile();
    }

    /**
     * Convenience method to get the path for the database, with the ".db" extension.
     * This is not a File object, but rather a string representing the raw unprocessed path.
     * @return A string representing the path to the database.
     */
    protected String _getJDBCFileRaw() {
        // This works only because the folder ends in '/'. Type "sqlite" and name "demo" give
        // "./resources/corpora/jdbc/sqlite/demo.db".
        return _getJDBCFolder() + name + ".db";
    }

    /**
     * Get the folder for the database files of this JDBC type.
     * @return The base folder for corpora with JDBC database usage.
     */
    protected String _getJDBCFolder() {
        return "./resources/corpora/jdbc/" + _getJDBCTypeName() + "/";
    }

    /**
     * Close the connection to the database.
     * @throws SQLException
     */
    public void _close() throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Close the connection and delete the database.
     */
    public void _delete() {
        // The connection is closed before the file is deleted. A missing file is not an error.
        close();
        File file = _getJDBCFile();
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Dump database tables to CSV.
     * @throws Exception
     */
    private void _dumpFiles() throws Exception {
        File folder = Paths.get("resources/dumps/csv/jdbc/" + type + "/", name).toFile();
        folder.mkdirs();

        // Tokens
        String filename = Paths.get(folder.getAbsolutePath(), "tokens.csv").toFile().getAbsolutePath();

        int count = _getCount("tokens");
        // The end is padded past the row count before the one-off shift in _getTokens. With 100
        // rows this asks for stored ids -1 through 109.
        Token[] tokens = _getTokens(new Range(0, count+10));
        long size = tokens.length;
        int size_tokens_written = 0;
        try (CSVManager tokensManager = new CSVManager(filename)) {
            // Write tokens table contents
            for (int i = 0; i < size; i++) {
                Token token = tokens[i];
                // The header comes from the first token. An empty tokens table gives a file with
                // no header and no rows.
                if (i == 0) {
                    String[] header = token.getHeader();
                    List<String> al = new ArrayList<>(Arrays.asList(header));
                    al.add(0, "id");
                    tokensManager.addLine(al.toArray(new String[al.size()]));
                }
                String[] data = token.getRow();
                List<String> al = new ArrayList<>(Arrays.asList(data));
                // The CSV "id" column is the position in the fetched array, not the id stored in
                // the table.
                al.add(0, Integer.toString(i));
                tokensManager.addLine(al.toArray(new String[al.size()]));


                size_tokens_written++;
            }
        }

        // Files
        List<CorpusFilesRow> files = _getFiles();
        size = files.size();
        filename = Paths.get(folder.getAbsolutePath(), "files.csv").toFile().getAbsolutePath();
        try (CSVManager filesManager = new CSVManager(filename)) {
            for (int i = 0; i < size; i++) {
                CorpusFilesRow f = files.get(i);
                if (i == 0) {
                    filesManager.addLine(f.getHeader());
                }
                filesManager.addLine(f.getRow());
            }
        }

        // Settings
        CorpusRow settings = _getSettings();
        filename = Paths.get(folder.getAbsolutePath(), "settings.csv").toFile().getAbsolutePath();
        try (CSVManager settingsManager = new CSVManager(filename)) {
            settingsManager.addLine(settings.getHeader());
            settingsManager.addLine(settings.getRow());
        }

        // Frequencies
        List<List<String>> lines = new ArrayList<>();

        // Each file adds its three lists in turn. The later sort, not this loop, fixes their order
        // in the CSV.
        for (CorpusFilesRow row : files) {
            String fn = row.getName();

            // LOAD FOR THE THREE FREQUENCY LISTS
            FrequencyList<String> fl = _getFrequencyList(fn, "frequency");
            FrequencyList<String> lemmaFl = _getFrequencyList(fn, "lemma");
            FrequencyList<String> posFl = _getFrequencyList(fn, "pos");

            // CONVERT EACH KEY IN A FREQUENCY LIST TO A STRING TO WRITE TO CSV
            lines.addAll(_getFrequencyDetails(fn, "frequency", fl.getFrequencies()));
            lines.addAll(_getFrequencyDetails(fn, "lemma", lemmaFl.getFrequencies()));
            lines.addAll(_getFrequencyDetails(fn, "pos", posFl.getFrequencies()));
        }

        // Sort all lines by filename, type, key, value
        Comparator<List<String>> comparator = Comparator.<List<String>, String>comparing(item->item.get(0));
        comparator = comparator.thenComparing(Comparator.comparing(item->item.get(1)));
        comparator = comparator.thenComparing(Comparator.comparing(item->item.get(2)));
        // Value is compared as a number, so "10" sorts after "9". The parse cannot fail, because
        // every value came from Integer.toString.
        comparator = comparator.thenComparing(Comparator.comparing(item->Integer.valueOf(item.get(3))));
        Stream<List<String>> linesStream = lines.stream().sorted(comparator);

        // Distinct runs after sorting and compares whole lines element by element. It drops
        // repeated filename, type, key and value rows.
        lines = linesStream.distinct().collect(Collectors.toList());

        List<String> header = new ArrayList<>();
        header.add("Filename");
        header.add("Type");
        header.add("Key");
        header.add("Value");
        String[] header_array = header.toArray(new String[header.size()]);

        size = lines.size();
        filename = Paths.get(folder.getAbsolutePath(), "frequencies.csv").toFile().getAbsolutePath();
        try (CSVManager frequenciesManager = new CSVManager(filename)) {
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    frequenciesManager.addLine(header_array);
                }
                frequenciesManager.addLine(lines.get(i).toArray(new String[lines.get(i).size()]));
            }
        }

        // Categories
        Map<String, String> categories = _getCategories(name);
        // categories.csv is written only when at least one category exists. The other dump files
        // are always created, even when empty.
        if (categories != null && !categories.isEmpty()) {
            filename = Paths.get(folder.getAbsolutePath(), "categories.csv").toFile().getAbsolutePath();
            try (CSVManager categoriesManager = new CSVManager(filename)) {
                categoriesManager.addLine(new String[]{"key", "value"});
                for (String key : categories.keySet()) {
                    categoriesManager.addLine(new String[]{key, categories.get(key)});
                }
            }
        }
    }

    /**
     * Helper method to convert a frequency list to a list of string arrays, for writing to CSV.
     * @param filename Filename of the file being converted
     * @param type Type of frequency list (frequency, lemma, POS)
     * @param freqs Values in the frequency list
     * @return A collection of string arrays with a format which can be written to CSV.
     */
    private List<List<String>> _getFrequencyDetails(String filename, String type, HashMap<String, Integer> freqs) {
        List<List<String>> lines = new ArrayList<>();
        // Each line is filename, type, key, value. The comparator in _dumpFiles indexes these same
        // four positions.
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
     * Load in all tables in the corpus, as well as loading in the frequency info.
     * @param listener Optional listener notified of loading progress
     * @return The corpus if no errors occur, or null if loading was cancelled.
     * @throws SQLException
     */
    private Corpus _loadExistingCorpus(ProgressListener listener) throws SQLException {
        // SETTINGS
        CorpusRow settings = _getSettings();

        // CATEGORIES
        Map<String, String> categories = _getCategories(name);

        // FILES
        if (listener != null) {
            // The progress scale is the file count, so incrementProgress is called once per loaded
            // file.
            listener.setProgressScale(_getCount("files"));
            listener.setProgress(0);
            listener.setMessage("Loading files");
        }

        if (progressDialog != null) {
            progressDialog.setProgressValue(0);
        }

        // This needs a settings row. _getSettings returns null when the table is empty, and the
        // row is dereferenced here.
        boolean taggerUsed = settings.getIsTreeTagged();
        ArrayList<CorpusFile> files = new ArrayList<>();
        List<CorpusFilesRow> rows = _getFiles();
        // With 4 files, step is 25. The dialog shows 0, 0.25, 0.5 and 0.75, because it is set
        // before i advances, and it reaches 1.0 only after the loop. With no files step is
        // infinite, but the loop body never runs.
        final double step = 100.0 / (double)rows.size();
        int i = 0;
        for (CorpusFilesRow row : rows) {
            String filename = row.getName();
            Range range = new Range(row.getFirstIndex(), row.getLastIndex());
            boolean isXml = row.getIsXml();

            // LOAD FOR THE THREE FREQUENCY LISTS
            FrequencyList<String> fl = _getFrequencyList(filename, "frequency");
            FrequencyList<String> lemmaFl = _getFrequencyList(filename, "lemma");
            FrequencyList<String> posFl = _getFrequencyList(filename, "pos");
            CorpusFile file = new CorpusFile(filename, fl, lemmaFl, posFl, range, taggerUsed);
            file.setIsXml(isXml);
            file.setIsUserTagged(row.getIsUserTagged());

            files.add(file);

            if (listener != null) {
                listener.incrementProgress();
            }

            if (progressDialog != null) {
                // i * step / 100 maps the file index onto 0..1 for the dialog.
                double value = (((double)i * step) / 100.0);
                progressDialog.setProgressValue(value);
                // Cancelling returns null partway through. Files built so far are dropped, and
                // tokenCount is left unchanged.
                if (progressDialog.isCanceled()) {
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

        // Create final corpus object
        Corpus corpus = new Corpus(name, files);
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
        // The counter is reset from the stored row count, so later _addTokens calls go on
        // numbering from there.
        tokenCount = _getCount("tokens");

        if (listener != null) {
            listener.setMessage("Corpus loaded");
        }

        return corpus;
    }

    /**
     * Get the number of rows in the given table.
     * @param table The table to get the count from
     * @return The number of rows in the table.
     * @throws SQLException
     */
    public int _getCount(String table) throws SQLException {
        Statement stmt = conn.createStatement();

        try (stmt) {
            // The table name is spliced into the SQL, not bound. _tableSize only ever passes its
            // five fixed names.
            ResultSet rs = stmt.executeQuery("select count(*) from " + table);
            // count(*) always yields exactly one row, so next() is not checked.
            rs.next();
            int count = rs.getInt(1);
            return count;
        }
    }

    /**
     * Retrieve the corpus settings from the database.
     * @return An instance of CorpusRow populated by the data in the corpus settings table, or null if there is none.
     * @throws SQLException
     */
    private CorpusRow _getSettings() throws SQLException {
        PreparedStatement getSettingsPS = conn.prepareStatement("select id, name, format, isRestrictedAccess, isTreeTagged, isUserTagged, language, lemmaHasHeadword, lemmaHasPos, punctuationChars, stopPunc, wordSplitChars from settings");
        try (getSettingsPS) {
            ResultSet results = getSettingsPS.executeQuery(); // return a list of rows

            // Only the first row is used
            if (!results.next()) {
                return null;
            }

            int i = 1;

            int id = results.getInt(i++);
            String name = results.getString(i++);
            String format = results.getString(i++);
            boolean isRestrictedAccess = (results.getInt(i++) == 1);
            boolean isTreeTagged = (results.getInt(i++) == 1);
            boolean isUserTagged = (results.getInt(i++) == 1);
            String language = results.getString(i++);
            boolean lemmaHasHeadword = (results.getInt(i++) == 1);
            boolean lemmaHasPos = (results.getInt(i++) == 1);
            String punctuationChars = results.getString(i++);
            String stopPunc = null;
            // The flag must match the one used when the row was written by _saveSettings. The byte
            // form is decoded with the platform default charset, as getBytes() encoded it.
            if (useOldStopPunc) {
                stopPunc = results.getString(i++);
            }
            else {
                stopPunc = new String(results.getBytes(i++));
            }
            String wordSplitChars = results.getString(i++);

            return new CorpusRow(name, wordSplitChars, punctuationChars, stopPunc, lemmaHasHeadword, lemmaHasPos, isTreeTagged, isUserTagged, language, format, isRestrictedAccess);
        }
    }

    /**
    * Get the frequency list of a given type for a particular file.
    * @param filename The name of the file to retrieve the frequency list for
    * @param type The type of frequency list to retrieve: frequency, lemma, pos
    * @return The requested frequency list.
    * @throws SQLException
    */
    private FrequencyList<String> _getFrequencyList(String filename, String type) throws SQLException {
        PreparedStatement getFrequencyListPS = conn.prepareStatement("select id, filename, type, key, value from frequencies where type = ? and filename = ?");
        try (getFrequencyListPS) {
            getFrequencyListPS.setString(1, type);
            getFrequencyListPS.setString(2, filename);
            ResultSet results = getFrequencyListPS.executeQuery(); // return a list of rows

            HashMap<String, Integer> map = new HashMap<>();
            while (results.next()) {
                int i = 1;
                int id = results.getInt(i++);
                String fn = results.getString(i++);
                String t = results.getString(i++);
                String key = results.getString(i++);
                int value = results.getInt(i++);
                // If a key appears twice for one file and type, the later row replaces the earlier
                // one.
                map.put(key, value);
            }

            // The whole stats table is read again on every call. Loading N files reads it 3N
            // times.
            Map<String, FreqStatInternal> statsByFileAndType = _getFrequencyStatsList();

            FrequencyList<String> freq = new FrequencyList<String>();
            freq.setFrequencies(map);
            // Stats are looked up by filename and type joined with no separator: "a.txt" and "pos"
            // give "a.txtpos". A file with no stats row for this type makes get return null, and
            // reading n then throws.
            freq.setN(statsByFileAndType.get(filename + type).n);
            freq.recomputeMax();
            return freq;
        }
    }

    /**
     * Holds one frequencies_stats row. Only n is read by _getFrequencyList.
     */
    class FreqStatInternal {
        private int id;
        final private String fn;
        private String type;
        final private int n;
        final private int max;

        public FreqStatInternal(int id, String fn, String type, int n, int max) {
            this.id = id;
            this.fn = fn;
            this.type = type;
            this.n = n;
            this.max = max;
        }
    }

    private Map<String, FreqStatInternal> _getFrequencyStatsList() throws SQLException {
        PreparedStatement getFrequencyStatsListPS = conn.prepareStatement("select id, filename, type, n, max from frequencies_stats");
        try (getFrequencyStatsListPS) {
            ResultSet results = getFrequencyStatsListPS.executeQuery(); // return a list of rows

            HashMap<String, FreqStatInternal> map = new HashMap<>();
            while (results.next()) {
                int i = 1;
                int id = results.getInt(i++);
                String fn = results.getString(i++);
                String t = results.getString(i++);
                int n = results.getInt(i++);
                int max = results.getInt(i++);
                // The key uses the same filename-plus-type join as the lookup in
                // _getFrequencyList.
                map.put(fn + t, new FreqStatInternal(id, fn, t, n, max));
            }
            return map;
        }
    }

    /**
     * Get a list of FilesRow instances, one for each file in the corpus files table.
     * @return List of FilesRow instances, one for each row in the table.
     * @throws SQLException
     */
    private List<CorpusFilesRow> _getFiles() throws SQLException {
        PreparedStatement getFilesPS = conn.prepareStatement("select id, name, firstIndex, lastIndex, isXml, isUserTagged from files");
        try (getFilesPS) {
            List<CorpusFilesRow> list = new ArrayList<>();
            ResultSet results = getFilesPS.executeQuery(); // return a list of rows

            while (results.next()) {
                int i = 1;
                int id = results.getInt(i++);
                String name = results.getString(i++);
                int firstIndex = results.getInt(i++);
                int lastIndex = results.getInt(i++);
                boolean isXml = (results.getInt(i++) == 1);
                boolean isUserTagged = (results.getInt(i++) == 1);

                // The database id is read but not kept in the row object.
                list.add(new CorpusFilesRow(name, firstIndex, lastIndex, isXml, isUserTagged));
            }
            return list;
        }
    }

    /**
     * Get the categories stored in the database.
     * @param name Name of the corpus (not used in the query)
     * @return The categories in the corpus
     */
    private Map<String, String> _getCategories(String name) throws SQLException {
        // Categories are not filtered by corpus name. Every row in the table is returned.
        PreparedStatement getCategoriesPS = conn.prepareStatement("select id, key, value from categories");
        try (getCategoriesPS) {
            Map<String, String> map = new HashMap<>();
            ResultSet results = getCategoriesPS.executeQuery();
            while (results.next()) {
                int id = results.getInt(1);
                String key = results.getString(2);
                String value = results.getString(3);
                map.put(key, value);
            }
            return map;
        }
    }

    /**
     * Store the corpus settings in the database then inserted as a corpus settings row.
     * @param corpus Data to be stored
     */
    public void _saveSettings(Corpus corpus) throws SQLException {
        // Every call writes id 1, and _getSettings reads only the first row returned.
        final int id = 1;
        PreparedStatement pstmt = conn.prepareStatement("insert into settings (id, name, format, isRestrictedAccess, isTreeTagged, isUserTagged, language, lemmaHasHeadword, lemmaHasPos, punctuationChars, stopPunc, wordSplitChars) values(?,?,?,?,?,?,?,?,?,?,?,?)");
        try (pstmt) {
            int i = 1;
            pstmt.setInt(i++, id);
            pstmt.setString(i++, name);
            pstmt.setString(i++, corpus.getFormat());
            pstmt.setInt(i++, corpus.isRestrictedAccess() ? 1 : 0);
            pstmt.setInt(i++, corpus.isTreeTagged() ? 1 : 0);
            pstmt.setInt(i++, corpus.isUserTagged() ? 1 : 0);
            pstmt.setString(i++, corpus.getLanguage());
            pstmt.setInt(i++, corpus.isLemmaHasHeadword() ? 1 : 0);
            pstmt.setInt(i++, corpus.isLemmaHasPos() ? 1 : 0);
            pstmt.setString(i++, corpus.getPunctuationChars());
            if(useOldStopPunc) {
                pstmt.setString(i++, corpus.getStopPunc());
            }
            else {
                // getBytes() uses the platform default charset. In this mode getStopPunc() must
                // not be null.
                pstmt.setBytes(i++, corpus.getStopPunc().getBytes());
            }
            pstmt.setString(i++, corpus.getWordSplitChars());
            pstmt.executeUpdate();
            _saveCategories(corpus.getPosCategories());
            conn.commit();
        }
    }

    /**
     * Store the corpus's POS categories in the categories table that _getCategories reads.
     * @param categories POS tag to category; null stores nothing
     */
    private void _saveCategories(Map<String, String> categories) throws SQLException {
        if (categories == null) {
            return;
        }
        PreparedStatement pstmt = conn.prepareStatement("insert into categories (key, value) values(?,?)");
        try (pstmt) {
            for (String key : categories.keySet()) {
                pstmt.setString(1, key);
                pstmt.setString(2, categories.get(key));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        }
    }

    /**
     * Store the details of a corpus file in the database. Related instances of FrequencyList are also stored.
     * @param file Details of the corpus file to be stored.
     */
    private void _saveCorpusFile(CorpusFile file) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement("insert into files (name, firstIndex, lastIndex, isXml, isUserTagged) values(?,?,?,?,?)");
        try (pstmt) {
            int i = 1;
            pstmt.setString(i++, file.getName());
            pstmt.setInt(i++, file.getFirstIndex());
            pstmt.setInt(i++, file.getLastIndex());
            pstmt.setInt(i++, file.isXml() ? 1 : 0);
            pstmt.setInt(i++, file.isUserTagged() ? 1 : 0);
            pstmt.executeUpdate();
            // The file row is committed before its frequency lists are saved. If a list then
            // fails, the file row stays in the table.
            conn.commit();

            // Frequency list(s)
            _saveFrequencyList("frequency", file.getName(), file.getFrequencyList(Corpus.FL.TOKEN));
            _saveFrequencyList("lemma", file.getName(), file.getFrequencyList(Corpus.FL.LEMMA));
            _saveFrequencyList("pos", file.getName(), file.getFrequencyList(Corpus.FL.POS));
        }
    }

    /**
     * Store the data in a frequency list in the database.
     * @param type The type of frequency list stored: frequency, lemma, pos
     * @param name Name of the corpus file the frequency list belongs to
     * @param frequencyList The frequency list to be stored.
     * @throws SQLException
     */
    private void _saveFrequencyList(String type, String name, FrequencyList<String> frequencyList) throws SQLException {
        // 1. STORE THE FREQUENCY DETAILS
        PreparedStatement pstmt = conn.prepareStatement("insert into frequencies (filename, type, key, value) values(?,?,?,?)");
        try (pstmt) {
            for (String key : frequencyList.getFrequencies().keySet()) {
                int i = 1;
                pstmt.setString(i++, name);
                pstmt.setString(i++, type);
                pstmt.setString(i++, key);
                // Integer counts are bound as floats and read back with getInt in
                // _getFrequencyList. A float holds every integer exactly only up to 16,777,216.
                pstmt.setFloat(i++, frequencyList.getFrequencies().get(key));
                pstmt.addBatch();
            }

            for (String key : frequencyList.getWeightedFrequencies().keySet()) {
                int i = 1;
                pstmt.setString(i++, name);
                // The suffixed type keeps weighted rows apart. _getFrequencyList matches type
                // exactly, so it loads none of them.
                pstmt.setString(i++, type + "_weighted_freqs");
                pstmt.setString(i++, key);
                pstmt.setFloat(i++, frequencyList.getWeightedFrequencies().get(key));
                pstmt.addBatch();
            }

            for (String key : frequencyList.getWeightedStats().keySet()) {
                int i = 1;
                pstmt.setString(i++, name);
                pstmt.setString(i++, type + "_weighted_stats");
                pstmt.setString(i++, key);
                pstmt.setFloat(i++, frequencyList.getWeightedStats().get(key));
                pstmt.addBatch();
            }

            // Frequency rows are committed in one batch before the stats row is inserted. A
            // failure on the stats insert leaves them committed without stats.
            pstmt.executeBatch();
            conn.commit();

            // 2. STORE THE FREQUENCY STATS
            PreparedStatement pstmt2 = conn.prepareStatement("insert into frequencies_stats (filename, type, n, max) values(?,?,?,?)");
            try (pstmt2) {
                int i = 1;
                pstmt2.setString(i++, name);
                pstmt2.setString(i++, type);
                // n and max stored here are what _getFrequencyList reads back, through the
                // filename-plus-type key.
                pstmt2.setInt(i++, frequencyList.n());
                pstmt2.setInt(i++, frequencyList.getMax());
                pstmt2.addBatch();
                pstmt2.executeBatch();
                conn.commit();
            }
        }
    }


    /**
     * Add a token to the database.
     * @param token Token to add to the database
     * @return The ID of the added token.
     */
    public int _addToken(Token token) throws SQLException {
        // Numbering follows the same one-below scheme as _addTokens. The return value is the
        // counter before the increment.
        token.setPrev(tokenCount - 1);
        token.setNext(tokenCount + 1);
        PreparedStatement pstmt = conn.prepareStatement("insert into tokens (id, file, type, pos, lemma, prespecialchars, postspecialchars, customtags, prev, next, position, str) values(?,?,?,?,?,?,?,?,?,?,?,?)");

        try (pstmt) {
            int i = 1;
            // The id is tokenCount - 1, the same value as the prev set above.
            pstmt.setInt(i++, tokenCount - 1);
            pstmt.setString(i++, token.getFile());
            pstmt.setString(i++, token.getType());
            pstmt.setString(i++, token.getPos());
            pstmt.setString(i++, token.getLemma());
            pstmt.setString(i++, token.getPreSpecialChars());
            pstmt.setString(i++, token.getPostSpecialChars());
            pstmt.setString(i++, token.getCustomTags());
            pstmt.setInt(i++, token.getPrev());
            pstmt.setInt(i++, token.getNext());
            pstmt.setLong(i++, token.getPosition());
            pstmt.setString(i++, token.getString());
            pstmt.executeUpdate();
            conn.commit();
            tokenCount++;
            return tokenCount - 1;
        }
    }

    /**
     * Insert a collection of tokens into the database. Use database batch processing to speed up the process.
     * The IDs of the tokens are assigned from the current token count.
     * @param tokens Collection of tokens to be inserted into the database.
     * @return The IDs of the range of tokens inserted into the database.
     * @throws SQLException
     */
    public Range _addTokens(ArrayList<Token> tokens) throws SQLException {
        // start is captured before the counter moves; it becomes the lower end of the returned
        // range.
        int start = tokenCount;
        int postCount = tokenCount + tokens.size();

        PreparedStatement addTokensPS = conn.prepareStatement("insert into tokens (id, file, type, pos, lemma, prespecialchars, postspecialchars, customtags, prev, next, position, str) values(?,?,?,?,?,?,?,?,?,?,?,?)");
        try (addTokensPS) {
            Token token = null;
            for (int id = tokenCount; id < postCount; id++) {
                // The offset into the list stays valid because tokenCount is not changed until
                // after the batch.
                token = tokens.get(id - tokenCount);
                token.setPrev(id - 1);
                token.setNext(id + 1);
                int i = 1;
                // The stored id is one below the loop id, and prev equals that stored id. With
                // tokenCount 5 and two tokens, the rows get ids 4 and 5, prev 4 and 5, next 6 and
                // 7, and the method returns Range(5, 6).
                addTokensPS.setInt(i++, id - 1);
                addTokensPS.setString(i++, token.getFile());
                addTokensPS.setString(i++, token.getType());
                addTokensPS.setString(i++, token.getPos());
                addTokensPS.setString(i++, token.getLemma());
                addTokensPS.setString(i++, token.getPreSpecialChars());
                addTokensPS.setString(i++, token.getPostSpecialChars());
                addTokensPS.setString(i++, token.getCustomTags());
                addTokensPS.setInt(i++, token.getPrev());
                addTokensPS.setInt(i++, token.getNext());
                addTokensPS.setLong(i++, token.getPosition());
                addTokensPS.setString(i++, token.getString());
                addTokensPS.addBatch();
            }
            addTokensPS.executeBatch();
            conn.commit();
            // The counter advances only after the commit. If the batch throws, tokenCount keeps
            // its old value and the next call reuses the same ids.
            tokenCount = postCount; // update count
            // Both ends of the range are inclusive and counted like the loop ids, not the stored
            // ids.
            return new Range(start, tokenCount - 1);
        }
    }

    /**
     * Get the tokens from the provided range of data in the database.
     * @param range The range of tokens to retrieve (inclusive).
     * @return Array of tokens retrieved from the database.
     * @throws SQLException
     */
    public Token[] _getTokens(Range range) throws SQLException {
        String sql = "select id, file, type, pos, lemma, prespecialchars, postspecialchars, customtags, prev, next, position, str from tokens where id >= ? and id <= ? order by id asc";
        PreparedStatement getTokensPS = conn.prepareStatement(sql);
        try (getTokensPS) {
            // Both bounds are shifted down by one to match the ids written by _addTokens. Range(5,
            // 6) selects stored ids 4 to 5, both inclusive.
            getTokensPS.setInt(1, range.getStart()-1);
            getTokensPS.setInt(2, range.getEnd()-1);

            List<Token> list = new ArrayList<>();
            ResultSet results = null;
            try {
                results = getTokensPS.executeQuery(); // return a list of rows
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            while (results.next()) {
                int i = 1;
                int id = results.getInt(i++);
                String file = results.getString(i++);
                String type = results.getString(i++);
                String pos = results.getString(i++);
                String lemma = results.getString(i++);
                String prespecialchars = results.getString(i++);
                String postspecialchars = results.getString(i++);
                String customtags = results.getString(i++);
                int prev = results.getInt(i++);
                int next = results.getInt(i++);
                int position = results.getInt(i++);
                String str = results.getString(i++);

                Token t = new Token(new File(file), str, type, position, prev, next);
                t.setPos(pos);
                t.setLemma(lemma);
                t.setPreSpecialChars(prespecialchars );
                t.setPostSpecialChars(postspecialchars);
                t.setCustomTags(customtags);
                list.add(t);
            }

            return list.toArray(new Token[list.size()]);
        }
    }

    /**
     * Get a list of tokens from the database.
     * @param range Only used for diagnostic output if the query fails.
     * @param target Text to search for in the token type
     * @param left Left context to retrieve for query match
     * @param right Right context to retrieve for query match
     * @return Return a list of tokens, for any query which matches the first subquery.
     * @throws SQLException
     */
    public Token[] _getTokens(Range range, String target, int left, int right) throws SQLException {
        // Tokens whose id lies within [match id - left, match id + right] of any match
        String sql = "select distinct y.id, y.file, y.type, y.pos, y.lemma, y.prespecialchars, y.postspecialchars, y.customtags, y.prev, y.next, y.position, y.str from (select * from tokens where type like ? order by id asc) AS x, tokens y where y.id >= x.id-" + left + " and y.id <= x.id+" + right;
        // left and right are ints spliced into the SQL, while target is bound. With left 2, right
        // 3 and a match at id 10, ids 8 to 13 are returned.
        PreparedStatement getTokensPS = conn.prepareStatement(sql);
        try (getTokensPS) {
            // The target is wrapped in '%', so it matches anywhere in the type. A '%' or '_'
            // inside target also acts as a LIKE wildcard.
            getTokensPS.setString(1, "%"+target+"%");

            List<Token> list = new ArrayList<>();
            ResultSet results = null;
            try {
                results = getTokensPS.executeQuery(); // return a list of rows
            }
            catch(Exception ex) {
                System.out.println("## range.getStart() - 1: " + (range.getStart() - 1));
                System.out.println("### range.getEnd() - 1: " + (range.getEnd() - 1));
                ex.printStackTrace();
            }
            while (results.next()) {
                int i = 1;
                int id = results.getInt(i++);
                String file = results.getString(i++);
                String type = results.getString(i++);
                String pos = results.getString(i++);
                String lemma = results.getString(i++);
                String prespecialchars = results.getString(i++);
                String postspecialchars = results.getString(i++);
                String customtags = results.getString(i++);
                int prev = results.getInt(i++);
                int next = results.getInt(i++);
                int position = results.getInt(i++);
                String str = results.getString(i++);

                Token t = new Token(new File(file), str, type, position, prev, next);
                t.setPos(pos);
                t.setLemma(lemma);
                t.setPreSpecialChars(prespecialchars);
                t.setPostSpecialChars(postspecialchars);
                t.setCustomTags(customtags);
                list.add(t);
            }
            // DISTINCT merges overlapping windows into one row each. There is no outer ORDER BY,
            // so the row order is left to the database.
            return list.toArray(new Token[list.size()]);
        }
    }

    /**
     * Return the size of a table in the database.
     * @param tableName The name of the table to check
     * @return The size of the table.
     * @throws SQLException
     */
    public int _tableSize(String tableName) throws SQLException {
        // Names are matched ignoring case. The query always uses the lower-case table name.
        if (tableName.equalsIgnoreCase("tokens")) {
            return _getCount("tokens");
        }
        else if (tableName.equalsIgnoreCase("settings")) {
            return _getCount("settings");
        }
        else if (tableName.equalsIgnoreCase("frequencies")) {
            return _getCount("frequencies");
        }
        else if (tableName.equalsIgnoreCase("categories")) {
            return _getCount("categories");
        }
        else if (tableName.equalsIgnoreCase("files")) {
            return _getCount("files");
        }
        // An unknown name returns -1, the same value tableSize returns when the query fails.
        return -1;
    }
}
