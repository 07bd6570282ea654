package uk.ac.obtero.cass.lancsbox.gui.corpora;

import java.awt.event.ItemEvent;
import java.io.File;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;

import uk.ac.obtero.cass.lancsbox.model.lang.Languages;
import uk.ac.obtero.cass.lancsbox.model.load.TreeTagger;

/**
 * The Corpora tab's language box. It lists the installed languages: the folders under the
 * language folder and the languages of the tagger models ("*-utf8.par") in the tagger's model
 * folder, followed by "Other" for languages that have neither. English is selected when present.
 */
public class TaggerComboBox extends JComboBox<String> {

    /**
     * Always listed last and never taken from the folders, even when a folder carries this name.
     */
    public static final String OTHER = "Other";
    /**
     * Derived from the default model by the same rule as the list entries, so the lookup in the
     * constructor can match.
     */
    private static final String DEFAULT_LANGUAGE = TreeTagger.getLanguageFromModel(TreeTagger.DEFAULT_MODEL);
    /**
     * Only files whose names end with this suffix count as models.
     */
    private static final String MODEL_ENDING = "-utf8" + TreeTagger.MODEL_EXTENSION;
    // languages written without spaces between words, which need the segmenter
    private static final String SEGMENTED_LANGUAGE = "Chinese";

    private JButton importButton = null;

    public TaggerComboBox() {
        super();
        TreeSet<String> languages = new TreeSet<String>();
        // listFiles gives null for a missing or unreadable folder; the list then holds only model
        // languages.
        File[] folders = new File(Languages.LANGUAGE_FOLDER).listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    languages.add(folder.getName());
                }
            }
        }
        for (File model : getModels()) {
            languages.add(TreeTagger.getLanguageFromModel(model.getName()));
        }
        // Removed so it appears only once, as the final entry.
        languages.remove(OTHER);
        for (String language : languages) {
            addItem(language);
        }
        addItem(OTHER);
        // Falls back to the first sorted entry; with no languages at all that is OTHER.
        setSelectedItem(languages.contains(DEFAULT_LANGUAGE) ? DEFAULT_LANGUAGE : getItemAt(0));
        // A selection change also fires a DESELECTED event for the old item; only SELECTED updates
        // the button.
        addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateImportButton();
            }
        });
    }

    /**
     * The tagger models, "*-utf8.par" in the models folder of the tagger.
     */
    private static File[] getModels() {
        File[] models = new File(TreeTagger.TAGGER_PATH, TreeTagger.LANGUAGE_FOLDER)
                .listFiles((dir, name) -> name.endsWith(MODEL_ENDING));
        // A missing model folder yields no models rather than null.
        return models == null ? new File[0] : models;
    }

    /**
     * The import button can only be used while a language is selected.
     */
    public void setImportButton(JButton importButton) {
        this.importButton = importButton;
        updateImportButton();
    }

    private void updateImportButton() {
        if (importButton != null) {
            // Disabled only while nothing is selected.
            importButton.setEnabled(getLanguage() != null);
        }
    }

    /**
     * @return the selected language, or null when nothing is selected
     */
    public String getLanguage() {
        Object selected = getSelectedItem();
        return selected == null ? null : selected.toString();
    }

    /**
     * The tagger model file of a language, e.g. "english-utf8.par" for "English" (the model whose
     * TreeTagger.getLanguageFromModel gives the language).
     *
     * @return the model file name, or null when the language has no model
     */
    public String getModel(String language) {
        // No selection means no model.
        if (language == null) {
            return null;
        }
        for (File model : getModels()) {
            // The folder is scanned again on every call; if two files give the same language, the
            // first one listFiles returns wins.
            if (TreeTagger.getLanguageFromModel(model.getName()).equals(language)) {
                return model.getName();
            }
        }
        return null;
    }

    /**
     * @return true when the selected language has no tagger model
     */
    public boolean isUnknown() {
        // Also true when nothing is selected, since getModel returns null then.
        return getModel(getLanguage()) == null;
    }

    /**
     * @return true when the selected language is written without spaces between words and so
     *         needs word segmentation
     */
    public boolean shouldSegment() {
        // Compares the exact selected text.
        return SEGMENTED_LANGUAGE.equals(getLanguage());
    }
}
