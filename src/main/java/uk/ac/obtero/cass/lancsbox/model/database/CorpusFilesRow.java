/*
 * Holds one record describing a file in a corpus: a name, a first and last index, and XML and
 * user-tagged flags. getHeader and getRow return arrays of the same length, column names and the
 * matching values, so a caller can write the record as a header line plus a data line. The
 * no-argument constructor leaves the name null, both indices 0 and both flags false.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CorpusFilesRow implements Serializable {

    private String name;
    private int firstIndex;
    private int lastIndex;
    private boolean isXml;
    private boolean isUserTagged;

    public CorpusFilesRow() {
        name = null;
        firstIndex = 0;
        lastIndex = 0;
        isXml = false;
        isUserTagged = false;
    }

    public CorpusFilesRow(String name, int firstIndex, int lastIndex, boolean isXml, boolean isUserTagged) {
        this.name = name;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
        this.isXml = isXml;
        this.isUserTagged = isUserTagged;
    }


    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public boolean getIsXml() {
        return isXml;
    }

    public void setIsXml(boolean isXml) {
        this.isXml = isXml;
    }

    public boolean getIsUserTagged() {
        return isUserTagged;
    }

    public void setIsUserTagged(boolean isUserTagged) {
        this.isUserTagged = isUserTagged;
    }


    /**
     * Each name here labels the value at the same position in getRow's array, so a new field has
     * to be added to both methods at the same index.
     */
    public String[] getHeader() {
        // Do not change the order of elements in the List
        List<String> row = new ArrayList<String>();
        row.add("name");
        row.add("firstIndex");
        row.add("lastIndex");
        row.add("isXml");
        row.add("isUserTagged");
        return row.toArray(new String[row.size()]);

    }

    /**
     * Indices become decimal text and flags become "true" or "false"; the name is added as it is,
     * so a row with a null name yields a null first element rather than the text "null".
     */
    public String[] getRow() {
        List<String> row = new ArrayList<String>();
        row.add(name);
        row.add(Integer.toString(firstIndex));
        row.add(Integer.toString(lastIndex));
        row.add(Boolean.toString(isXml));
        row.add(Boolean.toString(isUserTagged));
        return row.toArray(new String[row.size()]);

    }
}
