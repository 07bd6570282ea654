/*
 * Holds the resources for one language, read from a folder named after it under the languages
 * directory: abbreviations, a clitic regex, POS category pairs, tagset HTML and saved searches.
 * The constructor only builds the folder path, and nothing is read until load() runs its five
 * loaders. Each loader reads one file into one field. The getters return those fields directly,
 * and the three clitic getters wrap the single loaded pattern in different regex forms.
 */
package uk.ac.obtero.cass.lancsbox.model.lang;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class Language {

    private static final String TT_INFO_FILE = "TT_info.html";
    private static final String ABBREVIATION_FILE = "Abbreviations.txt";
    private static final String POS_CATEGORIES_FILE = "POS_categories.txt";
    private static final String CLITIC_FILE = "Clitics.txt";
    private static final String SEARCHES_FILE = "Searches.txt";
    private static final String POS_CATEGORIES_SEP = "\t";

    private String ttInfo = "";
    private String lang = null;
    private Set<String> abbreviations = null;
    private LinkedHashMap<String, String> posCategories = null;
    private String clitic = null;

    private String folderPath = null;

    private HashMap<String, SearchTerm> searches = new HashMap<>();

    public Language(String lang) {
        this.lang = lang;
        // The path ends with the separator so file names can be appended directly; for a language
        // "en" it is the languages folder, a separator, "en" and another separator.
        folderPath = Languages.LANGUAGE_FOLDER + ObteroBox.SEP + lang + ObteroBox.SEP;
    }

    /**
     * The loaders do not depend on one another. Before load runs, searches is an empty map, the
     * tagset text is empty, abbreviations and categories are null, and the clitic pattern falls
     * back to one that never matches.
     */
    public void load() {
        loadAbbreviations();
        loadClitic();
        loadPosCategories();
        loadTagsetInfo();
        loadSearches();
    }

    private void loadSearches() {
        String searchPath = folderPath + SEARCHES_FILE;
        File file = new File(searchPath);
        // With no Searches.txt, the empty map from the field initialiser is kept.
        if (!file.exists()) {
            languageFileMissing();
            return;
        }
        searches = FileIO.readSearches(file);
    }

    private void loadTagsetInfo() {
        String infoPath = folderPath + TT_INFO_FILE;
        File file = new File(infoPath);
        if (!file.exists()) {
            languageFileMissing();
            return;
        }
        // Lines are split on LF or CRLF and rejoined with LF, so the text ends with a trailing
        // newline.
        ArrayList<String> lines = FileIO.readLines(infoPath, "[\\r]{0,1}\\n");
        for (String line : lines) {
            ttInfo += line + "\n";
        }
    }

    private void loadAbbreviations() {
        String abbreviationPath = folderPath + ABBREVIATION_FILE;
        File file = new File(abbreviationPath);
        if (!file.exists()) {
            abbreviations = null;
        }
        // The set keeps the file's line order and drops repeated lines; if the read throws, the
        // empty set is kept.
        abbreviations = new LinkedHashSet<>();
        try {
            abbreviations.addAll(FileIO.readLines(abbreviationPath, "[\\r]{0,1}\\n"));
        } catch (Exception e) {
            languageFileMissing();
        }
    }

    private void loadPosCategories() {
        String posCategoriesPath = folderPath + POS_CATEGORIES_FILE;
        File file = new File(posCategoriesPath);
        if (!file.exists()) {
            posCategories = null;
        }
        LinkedHashMap<String, String> categories = new LinkedHashMap<>();
        try {
            for (String line : FileIO.readLines(posCategoriesPath, "[\\r]{0,1}\\n")) {
                if (!line.isEmpty()) {
                    // Text before the first tab becomes the key and the text after it becomes the
                    // value, and any further fields are ignored. A repeated key takes the later
                    // value but keeps its first position. A line with no tab throws, and the catch
                    // leaves the map with the lines before it.
                    String[] halves = line.split(POS_CATEGORIES_SEP);
                    categories.put(halves[0], halves[1]);
                }
            }
        } catch (Exception e) {
            languageFileMissing();
        }
        posCategories = categories;
    }

    private void loadClitic() {
        String cliticPath = folderPath + CLITIC_FILE;
        File file = new File(cliticPath);
        if (!file.exists()) {
            clitic = null;
        }
        try {
            ArrayList<String> lines = FileIO.readLines(cliticPath, "[\\r]{0,1}\\n");
            // the first non-blank line holds the clitic pattern
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // The line is stored untrimmed, and setting i to the size ends the loop after the
                // first match; if there is no non-blank line, clitic keeps its earlier value.
                if (!line.trim().isEmpty()) {
                    clitic = line;
                    i = lines.size();
                }
            }
        } catch (Exception e) {
            clitic = null;
            languageFileMissing();
        }
    }

    public void languageFileMissing() {
    }

    public String getTTInfo() {
        if (ttInfo == null) {
            return "";
        }
        return ttInfo;
    }

    public String getCliticIdentifier() {
        // The (?s) flag lets the dots cross newlines, so the whole text matches when the clitic
        // appears anywhere in it.
        return "(?s).*(" + cliticPattern() + ").*";
    }

    public String getCliticPartIdentifier() {
        return "(" + cliticPattern() + ")";
    }

    // With no clitic loaded, use a pattern that never matches.
    private String cliticPattern() {
        return clitic == null ? "(?!)" : clitic;
    }

    public String getCliticSplitter() {
        // The lookahead has zero width, so a split keeps the clitic at the start of the next
        // piece; with the pattern 's, "John's" splits into "John" and "'s".
        return "(?=" + cliticPattern() + ")";
    }

    public Set<String> getAbbreviations() {
        return abbreviations;
    }

    public LinkedHashMap<String, String> getPosCategories() {
        return posCategories;
    }

    public HashMap<String, SearchTerm> getSearches() {
        return searches;
    }

}
