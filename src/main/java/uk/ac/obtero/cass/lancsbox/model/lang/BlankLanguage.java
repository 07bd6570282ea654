/*
 * Supplies a Language with no data: loading does nothing, the clitic accessors return empty
 * strings, and the abbreviation set and POS category map come back new and empty on each call, so
 * callers never get null from them.
 */
package uk.ac.obtero.cass.lancsbox.model.lang;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class BlankLanguage extends Language {

    public BlankLanguage() {
        super(null);
    }

    @Override
    public void load() {
    }

    @Override
    public String getCliticIdentifier() {
        return "";
    }

    @Override
    public final String getCliticPartIdentifier() {
        return "";
    }

    @Override
    public final String getCliticSplitter() {
        return "";
    }

    @Override
    public Set<String> getAbbreviations() {
        return new HashSet<>();
    }

    @Override
    public LinkedHashMap<String, String> getPosCategories() {
        return new LinkedHashMap<>();
    }

}
