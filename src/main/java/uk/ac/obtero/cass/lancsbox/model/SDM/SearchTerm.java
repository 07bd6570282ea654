package uk.ac.obtero.cass.lancsbox.model.SDM;

import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 * A SearchTerm is a representation of the user's SDM search request. SearchTerm
 * stores each element of that search (text, lemma, pos and custom) as an individual
 * SearchTermFragment. This class acts as mediator between those fragments and enables
 * them to be safely used for matching.
 * 
 *
 */
public class SearchTerm {
	public static final int TERM_INDEX = 0;
	public static final int HEADWORD_INDEX = 1;
	public static final int POS_INDEX = 2;
	public static final int CUSTOMTAG_INDEX = 3;
	private SearchTermFragment text = null;
	private SearchTermFragment headword = null;
	private POSSearchTermFragment pos = null;
	private SearchTermFragment custom = null;

	private boolean isSearchingPOSGroups = false;
	
	/**
	 * Sets only the text fragment; headword, POS and custom stay unset.
	 */
	public SearchTerm(String term) {
		text = new SearchTermFragment();
		text.compile(term);

	}
	
	public void isSearchingPOSGroups(boolean isSearchingPOSGroups) {
		this.isSearchingPOSGroups = isSearchingPOSGroups;
	}
	
	/**
	 * All four arguments must be non-null. A blank string leaves its fragment unset, meaning "no
	 * constraint". If all four are blank, every method that goes through getFirstFragment throws
	 * NullPointerException.
	 */
	public SearchTerm(String term, String headword, String pos, String custom) {
		if (!term.trim().isEmpty()) {
			text = new SearchTermFragment();
			text.compile(term);
		}

		if (!headword.trim().isEmpty()) {
			this.headword = new SearchTermFragment();
			this.headword.compile(headword);
		}
		
		if (!pos.trim().isEmpty()) {
			this.pos = new POSSearchTermFragment();
			this.pos.compile(pos);
		}
		
		if (!custom.trim().isEmpty()) {
			this.custom = new SearchTermFragment();
			this.custom.compile(custom);
		}	
	}

	public static boolean isRegex(String term) {
		return term.matches("(?s)[/].*[/].*");
	}

	public boolean isText() {
		return text != null;
	}
	
	public boolean isHeadword() {
		return headword != null;
	}
	
	public boolean isPos() {
		return pos != null;
	}
	
	public boolean isCustom() {
		return custom != null;
	}

	/**
	 * Overrides the number of words the first active fragment is treated as spanning.
	 * @param newMax the new number of words
	 */
	public void overrideMax(int newMax) {
		// Only the first active fragment changes; the other fragments keep their own counts.
		getFirstFragment().setSizeOfTerms(newMax);
	}
	
	public String getTerm() {
		return getFirstFragment().getTerm();
	}
	
	public String[] getTerms() {	
		String[] terms = new String[4];
		
		terms[TERM_INDEX] = text == null ? "" : text.getTerm();
		terms[HEADWORD_INDEX] = headword == null ? "" : headword.getTerm();
		terms[POS_INDEX] = pos == null ? "" : pos.getTerm();
		terms[CUSTOMTAG_INDEX] = custom == null ? "" : custom.getTerm();
		
		return terms;
	}
	
	public SearchTermFragment[] getSearchTermFragments() {
		SearchTermFragment[] searchTermFragments = {text, headword, pos, custom};
		return searchTermFragments;
	}
	
	public boolean isCaseSensitive() {
		return getFirstFragment().isCaseSensitive();
	}

	public void setIsCaseSensitive(boolean isCaseSensitive) {
		getFirstFragment().setIsCaseSensitive(isCaseSensitive);
	}
	
	public int sizeOfTerms() {
		return getFirstFragment().sizeOfTerms();
	}
	
	public int minSizeOfTerms() {
		return getFirstFragment().minSizeOfTerms();
	}
	
	public int sizeOfLastNode() {
		return getFirstFragment().getLastNodeSize();
	}
	
	public boolean matches(String data) {
		return getFirstFragment().matches(data);
	}
	
	public boolean matches(Token startPoint, Corpus c) {
		// Punctuation is included only when the text fragment was compiled with the "p" option.
		boolean needPunctuation = text != null && text.isPunctuationSearch();
		String[] parts = getFulltext(startPoint, c, needPunctuation);
		
		boolean textMatch = false;
		boolean lemmaMatch = false;
		boolean posMatch = false;
		boolean customMatch = false;
		
		// An unset fragment counts as a match; the result is the AND of all four.
		if(text == null) {
			textMatch = true;
		}
		else {
			textMatch = text.matches(parts[TERM_INDEX]);
		}
		
		if(headword == null) {
			lemmaMatch = true;
		}
		else {
			lemmaMatch = headword.matches(parts[HEADWORD_INDEX]);
		}
		
		if(pos == null) {
			posMatch = true;
		}
		else {
			posMatch = pos.matches(parts[POS_INDEX], c, isSearchingPOSGroups);
		}
		
		if(custom == null) {
			customMatch = true;
		}
		else {
			customMatch = custom.matches(parts[CUSTOMTAG_INDEX]);
		}
		
		return textMatch && lemmaMatch && posMatch && customMatch;
	}

	/**
	 * Regardless of which search elements are active, this method returns the full extracted
	 * details of the term being searched
	 * @param startPoint the first token in the search pattern
	 * @param c the current corpus being searched
	 * @param needPunc true if punctuation is required
	 * @return a 4-element String array representing the 4 SearchTermFragments
	 */
	public String[] getFulltext(Token startPoint, Corpus c, boolean needPunc) {
		Token term = startPoint;
		int size = sizeOfTerms();
		// The start token's index is taken to be getNext() - 1.
		int startId = term.getNext() - 1;		
		
		String fullTerm;
		String fullLemma;
		String fullPos;
		String fullCustom;
		
		// A size of 0, reachable through overrideMax(0), reads only the start token.
		if (size > 0) {
			
			fullTerm = "";
			fullLemma = "";
			fullPos = "";
			fullCustom = "";
			
			// The last index is start + size - 1. For example, next 11 and size 3 give start 10
			// and end 12.
			Token[] tokenRange = c.getTokens(startId, startId + size - 1);

			// A null range leaves all four strings empty.
			if (tokenRange != null) {
				for (Token each : tokenRange) {
					fullTerm += getText(each, needPunc) + " ";
					fullLemma += each.getLemma() + " ";
					fullPos += each.getPos() + " ";
					// Custom tags are joined with a space, like the other three parts.
					fullCustom += each.getCustomTags() + " ";
				}
			}
			fullTerm = fullTerm.trim();
			fullLemma = fullLemma.trim();
			fullPos = fullPos.trim();
			fullCustom = fullCustom.trim();
		} else {
			fullTerm = getText(term, needPunc);
			fullLemma = (term.getLemma() == null ? "" : term.getLemma());
			fullPos = (term.getPos() == null ? "" : term.getPos());
			fullCustom = (term.getCustomTags() == null ? "" : term.getCustomTags());
		}
		
		return new String[] { fullTerm, fullLemma, fullPos, fullCustom };
	}

	private String getText(Token t, boolean needPunc) {
		String value = null;
		if(needPunc){
			value = t.toPunctuatedString();
		}
		else{
			value = t.getString();
		}
		if(value == null) {
			return "";
		}
		return value;
	}
	
	/**
	 * As this class mediates between SearchTermFragments, this method returns the first one it finds
	 * so that shared data (such as the number of words) is taken from a common fragment.
	 * @return the first currently active SearchTermFragment or null if none found
	 */
	private SearchTermFragment getFirstFragment() {
		if(text != null) {
			return text;
		}
		if(headword != null) {
			return headword;
		}
		if(pos != null) {
			return pos;
		}
		if(custom != null) {
			return custom;
		}
		return null;
	}
	
	@Override
	public String toString() {
		String t = text != null ? text.toString() : null;
		String l = headword != null ? headword.toString() : null;
		String p = pos != null ? pos.toString() : null;
		String c = custom != null ? custom.toString() : null;
		
		
		String thisString = "";
		
		if(t != null) {
			thisString += t;
		}
		if(l != null) {
			thisString += "{"+l+"}";
		}
		if(p != null) {
			thisString += "_"+p;
		}
		if(c != null) {
			thisString += "::"+c;
		}
		
		return thisString;
	}
	
	public SearchTerm toStringSearchTerm(Token.DM display) {
		String t = text != null ? text.getTerm() : null;
		String l = headword != null ? headword.getTerm() : null;
		String p = pos != null ? pos.getTerm() : null;
		String c = custom != null ? custom.getTerm() : null;
		
		String thisString = "";
		
		if(t != null) {
			thisString += stripRegexMarkers(t);
		}
		else {
			if(display == Token.DM.POS || display == Token.DM.ALL) {
				thisString += ".*?";
			}
		}
		if(l != null) {			
			if(display == Token.DM.ALL) {
				thisString += "\\{" + stripRegexMarkers(l) + "\\}";
			}
			else {
				thisString += stripRegexMarkers(l);
			}			
		}
		else {
			if(display == Token.DM.ALL) {
				thisString += "\\{.*\\}";
			}
		}
		if(p != null) {
			thisString += "_"+stripRegexMarkers(p);
		}
		else {
			if(display == Token.DM.ALL || display == Token.DM.LEMMA) {
				thisString += "_.*";
			}
		}
		
		/**
		 * We always search the custom tags when looking at all tag types so we will
		 * always include custom data
		 */
		if(c != null) {
			thisString += "::"+stripRegexMarkers(c);
		}
		else {
			if(display == Token.DM.ALL) {
				thisString += "::.*";
			}
		}
		
		String regexString = "/"+thisString+"/";
		
		/**
		 * Reuse the regex options of the current term, otherwise default to case-insensitive.
		 */
		if (getFirstFragment().isRegex()) {
			regexString += getFirstFragment().getRegexOptions();
		} else {
			regexString += "i";
		}
		
		return new SearchTerm(regexString);
	}
	
	/**
	 * This is a very basic method which checks the String is marked as regex and removes
	 * the markers (and associated punctuation settings) if true.
	 * @param regex a potential regex string
	 * @return a regex String with these initial and trailing markers removed or the original String if not valid regex
	 */
	private String stripRegexMarkers(String regex) {
		if(isRegex(regex)) {
			String clean = regex.replaceFirst("/", "");
			clean = clean.replaceFirst("(?<=[^\\/])\\/[ip]*", "");
			return clean;
		}		
		return regex;
	}
}
