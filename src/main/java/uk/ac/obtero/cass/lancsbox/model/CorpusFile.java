/*
 * Holds the token, lemma and part-of-speech frequency lists for one file of a corpus, along with
 * the token range that the file occupies. The lists are either counted here from a token array or
 * adopted ready-made from a caller. When counting, optional category regexes coarsen tags inside
 * lemma keys. Flags record how the file was imported and tagged, and the index getters read
 * straight from the range.
 */
package uk.ac.obtero.cass.lancsbox.model;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import uk.ac.obtero.cass.lancsbox.model.database.Range;

/** Source is a description of a source file for a {@code Corpus}.
 * 
 * @see Corpus
 * 
 *
 */
public class CorpusFile extends File implements BagOfWords {
       /**
        * Counts of lower-cased token types; this is the TOKEN list returned by getFrequencyList.
        */
       private FrequencyList<String> totals = new FrequencyList<String>();
       private FrequencyList<String> lemmas = new FrequencyList<String>();
       private FrequencyList<String> pos = new FrequencyList<String>();

	/**
	 * Associate a range of tokens with a named file
	 */
	private Range range = null;
	
	/**
	 * Set if this source was loaded from an XML file.
	 */
	private boolean isXml = false;
	
	/**
	 * Set if this source was loaded with user-generated POS tags
	 */
	private boolean isUserTagged = false;
	
	/**
	 * Set to true if the tagging for this file was done via the desktop tagging suite 
	 */
	private boolean isTreeTagged = false;

	/**
	 * Reads every token once. When isRestricted is set, each token is decrypted before it is read
	 * and encrypted again afterwards, so the array is left in the encrypted form it arrived in.
	 */
	public CorpusFile(String filename, Token [] tokens, Range range, boolean isTreeTagged, boolean lemmaUseHeadword, boolean lemmaUsePos, LinkedHashMap<String, String> categories, boolean isRestricted) {	
		super(filename);
		
		this.range = range;
		this.isTreeTagged = isTreeTagged;
		
		for (int i = 0; i < tokens.length; i++){
			Token t = tokens[i];
			
			if (isRestricted) {
				t.decrypt();
			}
			
			// Case is folded, so "The" and "the" share one count.
			this.totals.increment(t.getType().toLowerCase());
			
		    // Tokens that lack either a tag or a lemma add nothing to the POS or lemma lists, so
		    // those lists can total fewer than the token list.
		    if (!t.getPos().isEmpty() && !t.getLemma().isEmpty()) {
		    	// The POS list counts the raw tag, not the categorised form used in lemma keys.
		    	pos.increment(t.getPos());
		    	
		    	// The key is built from the headword, then "_" when both options are on, then the
		    	// categorised tag. For example, lemma "run" with tag "VVD" and category V mapped
		    	// to "VV.*" gives "run_V". With both options off the key stays empty and nothing
		    	// is counted.
		    	String lemma = "";
	            if (lemmaUseHeadword) {
	            	lemma += t.getLemma();
	            }
	            
	            if (lemmaUseHeadword && lemmaUsePos) {
	                lemma += "_";
	            }
	            
	            if (lemmaUsePos) {
	                // This local name hides the pos field for the rest of the block.
	                String pos = getCategorisedPos(t.getPos(), categories);
	                lemma += pos;
	            }
	            
	            if (!lemma.isEmpty()) {
	            	lemmas.increment(lemma);
	            }
	        }
		    
		    // Restores the encrypted form so the caller's token ends as it was passed in.
		    if (isRestricted) {
		    	t.encrypt();
		    }
		}
	}
	
	/** Constructs a new CorpusFile.
	 * 
	 * @param filename the filename of the source of this corpus
	 * @param totals the token frequency list of this file
	 * @param lemmas the lemma frequency list of this file
	 * @param pos the part-of-speech frequency list of this file
	 * @param range the actual position of this file in the corpus section
	 * @param isTreeTagged should be set to true if the underlying file is from ObteroTag.
	 */
	public CorpusFile(String filename, FrequencyList<String> totals, FrequencyList<String> lemmas,
			FrequencyList<String> pos, Range range, boolean isTreeTagged) {
		super(filename);
		
		this.range = range;
		this.isTreeTagged = isTreeTagged;
		// The given lists are stored by reference, so later changes made through the caller's
		// references show up here.
		this.totals = totals;
		this.lemmas = lemmas;
		this.pos = pos;
	}

	/**
	 * Get the frequency list for a given parameter
	 */
	@Override
	public FrequencyList<String> getFrequencyList(Corpus.FL list) {
		// Any constant not listed returns null rather than throwing.
		switch (list) {
		case TOKEN:
			return totals;
		case LEMMA:
			return lemmas;
		case POS:
			return pos;
		default:
			return null;
		}
	}
	
	/**
	 * Returns whether or not the corpus section was tagged through the desktop tagging suite
	 */
	public boolean isTreeTagged() {
		return isTreeTagged;
	}
	
	/**
	 * Returns the first index of the corpus file
	 */
	public int getFirstIndex() {
		return range.getStart();
	}
	
	/**
	 * Returns the last index of the corpus file
	 */
	public int getLastIndex() {
		return range.getEnd();
	}
	
	/**
	 * Set whether or not this source was imported as an XML file
	 * 
	 * @param isXml should be set to {@code true} if the original source was an XML file.
	 */
	public void setIsXml(boolean isXml) {
		this.isXml = isXml;
	}
	
	/**
	 * Whether or not this source was imported from an XML file
	 * 
	 * @return {@code true} if this source was imported from an XML file
	 */
	public boolean isXml() {
		return isXml;
	}
	
	/**
	 * Set whether or not this source was imported with user-tagged POS tags
	 * 
	 * @param isUserTagged should be set to {@code true} if this source was loaded with user-generated POS tags.
	 */
	public void setIsUserTagged(boolean isUserTagged) {
		this.isUserTagged = isUserTagged;
	}
	
	/**
	 * Whether or not this source was imported with user-generated POS tags
	 * 
	 * @return {@code true} if this source was imported with user-generated POS tags
	 */
	public boolean isUserTagged() {
		return isUserTagged;
	}
	
	/**
	 * Maps each "|"-separated part of a tag to the first category whose regex matches the whole
	 * part, taking categories in the map's insertion order, and joins the matched names with "|".
	 * Parts that match nothing are dropped. If no part matches, or the map is null or empty, the
	 * tag is returned unchanged. For example, "NN1|VVB" with N mapped to "NN.*" and V mapped to
	 * "VV.*" yields "N|V".
	 */
	private String getCategorisedPos(String pos, LinkedHashMap<String, String> categories) {
        // The bar is quoted because split takes a regex, and a bare "|" is an empty alternation
        // that would split between every character.
        String[] posParts = pos.split(Pattern.quote("|"));
        String newPos = null;
        if (categories != null && categories.size() > 0) {
            for (int p = 0; p < posParts.length; p++) {
                boolean process = true;
                String part = posParts[p];
                Iterator<String> keys = categories.keySet().iterator();
                while (process && keys.hasNext()) {
                    String cat = keys.next();
                    String regex = categories.get(cat);
                    if (part.matches(regex)) {
                        if (newPos == null) {
                            newPos = cat;
                        } else {
                            newPos = newPos + "|" + cat;
                        }
                        // Stops at the first matching category, so each part contributes at most
                        // one name.
                        process = false;
                    }
                }
            }

            if (newPos != null) {
                pos = newPos;
            }
        }

        return pos;
    }
}
