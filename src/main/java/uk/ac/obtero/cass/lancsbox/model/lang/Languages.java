/*
 * Keeps a static registry of languages keyed by folder name. loadLanguages builds and loads a
 * Language for each subfolder of the configured languages directory, and getLanguage looks one up
 * by name.
 */
package uk.ac.obtero.cass.lancsbox.model.lang;

import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

public class Languages {

    public static final String LANGUAGE_FOLDER = GUISettingsManager.getString("langs.dir");

    private static final Language DEFAULT = new BlankLanguage();
    private static final Map<String, Language> languages = new HashMap<>();

    /**
     * Load Settings
     */
    public static final void loadLanguages() {
        Log.info("Loading Language Settings");

        File folder = new File(LANGUAGE_FOLDER);
        if (folder.exists() && folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                if (file.isDirectory()) {
                    String lang = file.getName();
                    Language language = new Language(lang);
                    language.load();
                    languages.put(lang, language);
                }
            }
        }

        Log.info("Finished Loading Language Settings");
    }

    /**
     * For a name that has no folder, or before loadLanguages has filled the map, this returns one
     * shared BlankLanguage instance rather than null.
     */
    public static final Language getLanguage(String lang) {
        Language language = languages.get(lang);
        if (language == null) {
            return DEFAULT;
        }
        return language;
    }

}
