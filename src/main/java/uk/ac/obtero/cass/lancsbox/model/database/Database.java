/*
 * Base class for the storage backends that hold one named corpus database. Static helpers locate a
 * database folder under the working directory, delete it, and read or write a tab-separated file
 * of part-of-speech category names and regular expressions. Subclasses supply loading, saving
 * settings, adding and fetching tokens and closing; the remaining hooks default to doing nothing
 * or returning -1 or null. finalize calls close after the superclass finalizer.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

public abstract class Database {
    public static final String LEMMA_LIST_FILE = "_lemma";
    public static final String POS_LIST_FILE = "_POS";
    public static final String POS_CATS_FILE = "_POS_Categories";
    public static final String POS_FILE_SEP = "\t";

    /**
     * Starts at 1; nothing in this class changes it, but being package-private it can be updated
     * by classes in this package, and getTokenCount reports it.
     */
    int tokenCount = 1;

    protected String name;

    public Database(String name) {
        this.name = name;
    }

    public abstract Corpus loadExistingCorpus(ProgressListener listener);

    public abstract void saveSettings(Corpus c);

    public abstract void delete();

    /**
     * Deletes any ".lock" files in the folder before removing the whole directory. If the folder
     * is missing, listFiles returns null and the loop is skipped; an IOException from the
     * directory delete is printed, not thrown, so the caller gets no signal.
     */
    public static void deleteGeneric(String name) {

        String databaseName = getDatabasePath(name);
        databaseName = Paths.get(databaseName).toFile().getAbsolutePath();
        File dbFolder = new File(databaseName);
        File[] files = dbFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getPath().endsWith(".lock")) {
                    f.delete();
                }
            }
        }

        try {
            FileUtils.deleteDirectory(dbFolder.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param name  - The name of the database
     * @return - LinkedHashMap of categories, or null if there are none
     */
    public static LinkedHashMap<String, String> loadCategories(String name) {
        LinkedHashMap<String, String> categories = new LinkedHashMap<>();
        String fileLoc = getDatabasePath(name) + ObteroBox.SEP + POS_CATS_FILE;
        File f = new File(fileLoc);
        if (!f.exists()) {
            return null;
        }
        Scanner in = FileIO.open(f);
        in.useDelimiter(ObteroBox.NEWLINE);
        while (in.hasNext()) {
            // The -1 limit keeps trailing empty fields, so "NOUN\t" gives ["NOUN", ""] and maps
            // NOUN to an empty regex, while a line with no tab gives one element and is skipped;
            // fields after the second are ignored.
            String[] bits = in.next().split(POS_FILE_SEP, -1);
            if (bits.length < 2) {
                continue;
            }

            String category = bits[0];
            String regex = bits[1];
            // A repeated category overwrites the earlier regex, but LinkedHashMap keeps it at the
            // position of its first appearance.
            categories.put(category, regex);
        }
        FileIO.close(in);

        // A file with no usable lines is reported as null, the same as a missing file, so callers
        // need only test for null.
        if (categories.isEmpty()) {
            return null;
        }
        return categories;
    }

    /**
     * Saves the given categories into the given database
     *
     * @param database   - Database to insert categories into
     * @param categories - Mapping of names to regex
     */
    public static void saveCategories(String database, Map<String, String> categories) {
        // A null map returns without touching the file, so any categories already saved stay in
        // place.
        if (categories == null) {
            return;
        }
        String fileLoc = getDatabasePath(database) + ObteroBox.SEP + POS_CATS_FILE;

        ArrayList<String> lines = new ArrayList<>();

        for (String category : categories.keySet()) {
            // Each line is category, tab, regex, the form loadCategories splits on; a regex
            // containing a tab would be cut at that tab when read back.
            lines.add(category + POS_FILE_SEP + categories.get(category));
        }

        FileIO.writeLines(fileLoc, lines);
    }

    /**
     * Joins the working directory, the "database.dir" setting and the name with ObteroBox.SEP. For
     * example, working directory /home/u, setting "corpora" and name "bnc" give
     * /home/u/corpora/bnc when SEP is "/". Unlike Factory.getDatabaseDir, no fallback is applied
     * when the setting is absent.
     */
    public static String getDatabasePath(String name) {
        return System.getProperty("user.dir")
                + ObteroBox.SEP
                + GUISettingsManager.getPath("database.dir")
                + ObteroBox.SEP
                + name;
    }

    public abstract void saveCorpusFile(CorpusFile corpusFile);

    public abstract int addToken(Token t);

    public abstract Range addTokens(ArrayList<Token> tokens);

    public int getTokenCount() {
        return tokenCount;
    }

    public abstract Token[] getTokens(Range r);


    public abstract void close();

    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Optional hooks: this and the methods below do nothing by default, and backends override the
     * ones they need.
     */
    public void initialise() {
        return;
    }

    public void finalise() {
        return;
    }

    public void dumpFiles() {
        return;
    }

    /**
     * Returns -1 for any table name unless a backend overrides it; dbSize below does the same.
     */
    public int tableSize(String table) {
        return -1;
    }

    public long dbSize() {
        return -1;
    }

    /**
     * getTokens variant that also accepts a target word; returns null by default.
     */
    public Token[] getTokens(Range r, String target, int left, int right) {
        return null;
    }

    public void setProgressDialog(ProgressDialog pd) {
        return;
    }
}
