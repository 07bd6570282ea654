/*
 * Contract for panels that run searches, save their results, report their corpus and declare
 * whether they support advanced searches. It also shares three number formats, whose patterns are
 * read from the settings keys under "numbers.format".
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public interface GCPanel {
    
    /**
     * Uses English symbols, so numbers are formatted with a point as the decimal separator
     * whatever the default locale is.
     */
    public static final DecimalFormat INTEGER_FORMAT = new DecimalFormat(GUISettingsManager.getString("numbers.format.integer"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final DecimalFormat REAL_FORMAT = new DecimalFormat(GUISettingsManager.getString("numbers.format.real"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final DecimalFormat REAL_FORMAT_SHORT = new DecimalFormat(GUISettingsManager.getString("numbers.format.real_short"), DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    void search(SearchTerm term, SearchCallback callback);
    void save();
    /**
     * Unlike the no-argument save, this variant takes a target file and a callback to notify.
     */
    void save(File file, SaveCallback callback);
    Corpus getCorpus();
    boolean supportsAdvancedSearches();

}
