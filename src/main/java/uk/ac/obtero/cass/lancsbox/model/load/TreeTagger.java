/*
 * Runs the tt4j TreeTaggerWrapper to give Token lists part-of-speech tags and lemmas. The
 * constructor points the "treetagger.home" property at TAGGER_PATH, adds ".par" to the model name
 * when needed and loads the model, falling back to DEFAULT_MODEL when none is given. It also
 * derives a display language from the model name. tag installs a TagHandler for that language,
 * runs the tagger over the list and destroys the wrapper afterwards, whether or not the run
 * succeeded. The handler fills in each token's lemma and POS and merges clitic tokens into the
 * token before them, removing them from the list.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import com.esotericsoftware.minlog.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.annolab.tt4j.TokenHandler;
import org.annolab.tt4j.TreeTaggerException;
import org.annolab.tt4j.TreeTaggerWrapper;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.lang.Language;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

/*
 * Class for setting up a connection to Treetagger
 * 
 */
public class TreeTagger {

    public static final String MODEL_EXTENSION = ".par";
    /**
     * Read from the "tagger.dir" setting. The constructor and HTMLReader.downloadParameter both
     * build paths from it.
     */
    public static final String TAGGER_PATH = GUISettingsManager.getString("tagger.dir");
    public static final String LANGUAGE_FOLDER = "models";
    public static final String DEFAULT_MODEL = "english-utf8"+MODEL_EXTENSION;
    private TreeTaggerWrapper tagger = null;
    private String language = "English";

    
    /**
     * Trace for "english-utf8.par": removing "-utf8" and ".par" gives "english", and upper-casing
     * the first character gives "English". A null or empty model is first replaced by
     * DEFAULT_MODEL.
     */
    public static String getLanguageFromModel(String model) {
        if (model == null || model.isEmpty()) model = DEFAULT_MODEL;
        String lang = model.replace("-utf8", "");
        lang = lang.replace(MODEL_EXTENSION, "");
        String first = lang.charAt(0)+"";
        lang = first.toUpperCase()+lang.substring(1);
        return lang;
    }

	/**
	 * Constructor
	 * @param model model file name
	 * @param executeScripts whether scripts should be executed
	 */
	public TreeTagger(String model, boolean executeScripts) {

		// look for the model, check the model directory first
		// also assumes that the executable and the models are all 
		// within the same TAGGER_PATH
		// So all TAGGER_PATH subfolders are combined with the model.
		// These may need to be updated if renamed from treetagger
		// standard
		System.setProperty("treetagger.home", TAGGER_PATH);

		tagger = new TreeTaggerWrapper<>();

        // The check for ".par" ignores case. "french-utf8" becomes "french-utf8.par", while
        // "x.PAR" is left as it is.
        if (model != null && !model.isEmpty() && !model.toLowerCase().endsWith(MODEL_EXTENSION)) model+=MODEL_EXTENSION;
        
		try {
            if (model == null || model.isEmpty()) {
                model = DEFAULT_MODEL;
                tagger.setModel(model);
                Log.info("Problem detected with selected language. Using default: "+DEFAULT_MODEL);
            } else {
                tagger.setModel(model);
            }
            // language is only updated after the model loads. If setModel fails, it keeps its
            // initial value of "English".
            language = getLanguageFromModel(model);
		} catch (IOException e) {
			// The load error is printed and logged but not thrown, so the object is still
			// constructed.
			System.err.println("### Tree tagger error: " + e.getLocalizedMessage());
            Log.error("Tree tagger error: ", e.getLocalizedMessage());
		}
	}

	/**
	 * Tags a list of tokens
	 * @param tokens tokens to tag
	 */
	public void tag(ArrayList<Token> tokens) {

		try {
            // The handler is built around the same list so it can remove merged clitic tokens from
            // it. The handler's language is looked up by the display name derived in the
            // constructor.
            tagger.setHandler(new TagHandler(tokens, language));
            tagger.process(tokens);
        } catch (IOException | TreeTaggerException | NullPointerException e) {
            System.err.println("### Tree tagger error: " + e.getLocalizedMessage());
            Log.error("Tree tagger error: ", e.getLocalizedMessage());
        } finally {
            // destroy runs in finally, so the tagger is shut down after every call, even a failed
            // one.
            tagger.destroy();
        }
	}

    public class TagHandler implements TokenHandler<Object> {

        /**
         * Holds the most recent token that was not merged; the next clitic is combined into it.
         */
        Token lastToken = null;
        ArrayList<Token> tokens = null;
        Language lang = null;

        public TagHandler(ArrayList<Token> tokens, String lang) {
            this.tokens = tokens;
            this.lang = Languages.getLanguage(lang);
        }
    
        @Override
        public void token(Object o, String pos, String lemma)  {
            Token t = (Token)o;
            // This code treats a lemma of "_" as missing and uses the lower-cased word form
            // instead. All other lemmas are lower-cased.
            if (lemma.equals("_")) {
                t.setLemma(t.getType().toLowerCase());
            } else {
                t.setLemma(lemma.toLowerCase());
            }

            // A POS already set on the token is kept. The tagger's tag is used only when the POS
            // is null or empty.
            if (t.getPos() == null || t.getPos().isEmpty()) {
                t.setPos(pos);
            }
           
            if (lastToken != null) {
                // attach any clitics to the previous
                String token = t.toPunctuatedString().replaceAll("\n", "");
                if (token.matches(lang.getCliticPartIdentifier())) {
                    // lastToken is not moved on after a merge, so several clitics in a row all
                    // attach to the same earlier token.
                    lastToken.combine(t); // combine clitics (usually brackets but not necessarily)
                    tokens.remove(t);
                } else {
                    lastToken = t;
                }
            } else {
                lastToken = t;
            }
        }
    }
}
