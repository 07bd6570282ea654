/*
 * Holds one record of settings for a whole corpus: its name, the characters used to split words,
 * punctuation and stop punctuation, lemma and tagging flags, language, format and a
 * restricted-access flag. Like the per-file row, getHeader and getRow return parallel arrays of
 * column names and values for writing the record out. Neither method reads anything else, so the
 * arrays reflect the fields as last set through the constructor or setters.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import java.util.ArrayList;
import java.util.List;

public class CorpusRow {

    private String name;
    private String wordSplitChars;
    private String punctuationChars;
    private String stopPunc;
    private boolean lemmaHasHeadword;
    private boolean lemmaHasPos;
    private boolean isTreeTagged;
    private boolean isUserTagged;
    private String language;
    private String format;
    private boolean isRestrictedAccess;


    public CorpusRow() {
        name = null;
        wordSplitChars = null;
        punctuationChars = null;
        stopPunc = null;
        lemmaHasHeadword = false;
        lemmaHasPos = false;
        isTreeTagged = false;
        isUserTagged = false;
        // Language defaults to "none" rather than null, so a freshly built row puts "none" in its
        // language column while every other text column is null.
        language = "none";
        format = null;
        isRestrictedAccess = false;
    }

    /**
     * The parameter order here differs from the column order of getHeader and getRow; for example
     * wordSplitChars is the second argument but the last column, so arguments cannot be matched to
     * columns by position.
     */
    public CorpusRow(String name, String wordSplitChars, String punctuationChars, String stopPunc, boolean lemmaHasHeadword, boolean lemmaHasPos, boolean isTreeTagged, boolean isUserTagged, String language, String format, boolean isRestrictedAccess) {
        this.name = name;
        this.lemmaHasHeadword = lemmaHasHeadword;
        this.lemmaHasPos = lemmaHasPos;
        this.wordSplitChars = wordSplitChars;
        this.punctuationChars = punctuationChars;
        this.stopPunc = stopPunc;
        this.isTreeTagged = isTreeTagged;
        this.isUserTagged = isUserTagged;
        this.language = language;
        this.format = format;
        this.isRestrictedAccess = isRestrictedAccess;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public boolean getIsLemmaHasHeadword() {
        return lemmaHasHeadword;
    }

    public void setLemmaHasHeadword(boolean lemmaHasHeadword) {
        this.lemmaHasHeadword = lemmaHasHeadword;
    }

    public boolean getIsLemmaHasPos() {
        return lemmaHasPos;
    }

    public void setLemmaHasPos(boolean lemmaHasPos) {
        this.lemmaHasPos = lemmaHasPos;
    }

    public String getPunctuationChars() {
        return punctuationChars;
    }

    public void setPunctuationChars(String punctuationChars) {
        this.punctuationChars = punctuationChars;
    }

    public String getStopPunc() {
        return stopPunc;
    }

    public void setStopPunc(String stopPunc) {
        this.stopPunc = stopPunc;
    }

    public String getWordSplitChars() {
        return wordSplitChars;
    }

    public void setWordSplitChars(String wordSplitChars) {
        this.wordSplitChars = wordSplitChars;
    }

    public boolean getIsTreeTagged() {
        return isTreeTagged;
    }

    public void setIsTreeTagged(boolean isTreeTagged) {
        this.isTreeTagged = isTreeTagged;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean getIsUserTagged() {
        return isUserTagged;
    }

    public void setIsUserTagged(boolean isUserTagged) {
        this.isUserTagged = isUserTagged;
    }

    public boolean getIsRestrictedAccess() {
        return isRestrictedAccess;
    }

    public void setIsRestrictedAccess(boolean isRestrictedAccess) {
        this.isRestrictedAccess = isRestrictedAccess;
    }


    /**
     * After "name", the columns run in alphabetical order, and getRow must add its values in
     * exactly this sequence.
     */
    public String[] getHeader() {
        // Do not change the order of elements in the List
        List<String> row = new ArrayList<String>();
        row.add("name");
        row.add("format");
        row.add("isRestrictedAccess");
        row.add("isTreeTagged");
        row.add("isUserTagged");
        row.add("language");
        row.add("lemmaHasHeadword");
        row.add("lemmaHasPos");
        row.add("punctuationChars");
        row.add("stopPunc");
        row.add("wordSplitChars");

        return row.toArray(new String[row.size()]);

    }

    /**
     * Text fields are added as they are, so null fields stay null in the array. A row from the
     * no-argument constructor gives [null, null, "false", "false", "false", "none", "false",
     * "false", null, null, null].
     */
    public String[] getRow() {
        List<String> row = new ArrayList<String>();
        row.add(name);
        row.add(format);
        row.add(Boolean.toString(isRestrictedAccess));
        row.add(Boolean.toString(isTreeTagged));
        row.add(Boolean.toString(isUserTagged));
        row.add(language);
        row.add(Boolean.toString(lemmaHasHeadword));
        row.add(Boolean.toString(lemmaHasPos));
        row.add(punctuationChars);
        row.add(stopPunc);
        row.add(wordSplitChars);
        return row.toArray(new String[row.size()]);
    }
}
