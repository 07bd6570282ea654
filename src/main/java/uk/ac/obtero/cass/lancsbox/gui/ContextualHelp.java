/*
 * Finds the help page address for the active tab panel. A static table, built once when the class
 * loads, links short type keys to page addresses. getHelpPage picks a key from the panel's class,
 * or for a split tab from the class of its bottom tool panel. It then looks the key up and builds
 * a URL, logging a parse failure instead of throwing it.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import com.esotericsoftware.minlog.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JPanel;

import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;
import uk.ac.obtero.cass.lancsbox.gui.keywords.KeywordsOuterPanel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.ngram.NgramsOuterPanel;
import uk.ac.obtero.cass.lancsbox.gui.stats.StatsTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.text.TextPanel;
import uk.ac.obtero.cass.lancsbox.gui.whelk.WhelkPanel;

public class ContextualHelp { 
    
    /**
     * Filled only by the static initialiser below and read by getHelpPage; its keys must match the
     * strings chosen there.
     */
    private static HashMap<String, String> lookup = null;
    
    
    static {
        lookup = new HashMap<>();
        lookup.put("stats", "http://corpus-tools.example/help.php#tabs8");
        lookup.put("ngrams", "http://corpus-tools.example/help.php#tabs7");
        lookup.put("keywords", "http://corpus-tools.example/help.php#tabs4");
        lookup.put("corpora", "http://corpus-tools.example/help.php#tabs1");
        lookup.put("kwic", "http://corpus-tools.example/help.php#tabs2");
        lookup.put("graph", "http://corpus-tools.example/help.php#tabs5");
        lookup.put("whelk", "http://corpus-tools.example/help.php#tabs3");
        lookup.put("text", "http://corpus-tools.example/help.php#tabs6");
    }
    
    /**
     * Gets the URL of the help page for the currently active tab
     * @param panel TabPanel to get help page for
     * @return URL of help page
     */
    public static URL getHelpPage(TabPanel panel) {
        // Stays empty when no branch matches. The empty key is never put into the table, so the
        // lookup yields null for such a panel.
        String type = "";
        if (panel instanceof StatsTabPanel) {
            type = "stats";
        } else if (panel instanceof NgramsOuterPanel) {
            type = "ngrams";
        } else if (panel instanceof KeywordsOuterPanel) {
            type = "keywords";
        } else if (panel instanceof CorporaTabPanel) {
            type =  "corpora";
        } else if (panel instanceof SplitTab) {
            // For a split tab the key comes from the tool in its bottom half, not from the tab
            // itself.
            SplitTab split = (SplitTab) panel;
            JPanel tool = split.getSplitPanel().getBottom();
            if (tool instanceof KwicPanel) {
                type =  "kwic";
            } else if (tool instanceof GraphPanel) {
                type =  "graph";
            } else if (tool instanceof WhelkPanel) {
                type =  "whelk";
            } else if (tool instanceof TextPanel) {
                type =  "text";
            }
        }
        
        String path = lookup.get(type);
        URL helpPage = null;
        // A parse failure is logged and null is returned, so callers must handle a null URL.
        try {
            helpPage = new URL(path);
        } catch (MalformedURLException e) {
            Log.error("Error connecting to the help website.", e);
        }
        return helpPage;
    }

}
