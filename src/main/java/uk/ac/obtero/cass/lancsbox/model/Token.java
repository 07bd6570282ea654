package uk.ac.obtero.cass.lancsbox.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

/**
 * Stores information about a single token in a corpus.
 */
public class Token implements Serializable {
	/**
	 * Display modes for showing a token: plain text, lemma, POS tag, or the full tagged form.
	 */
	public enum DM {
		TOKEN, LEMMA, POS, ALL;
		
		/**
		 * Every frequency list type other than LEMMA and POS maps to TOKEN.
		 */
		public static DM getFromFrequencyList(Corpus.FL fl) {
			switch(fl) {
			case LEMMA:
				return DM.LEMMA;
			case POS:
				return DM.POS;
			}
			return DM.TOKEN;
		}
		
		public static DM getFromSearchTerm(SearchTerm search) {
			boolean text = search.isText();
			boolean head = search.isHeadword();
			boolean pos = search.isPos();
			boolean custom = search.isCustom();
			
			boolean isText = text && !pos && !head && !custom;
			// This reduces to "POS set, no headword, no custom"; text may also be set, so text
			// plus POS gives POS.
			boolean isPOS = (pos || (text && pos)) && !head && !custom;
			// This reduces to "headword set, no text, no custom"; POS may also be set, so headword
			// plus POS gives LEMMA.
			boolean isLemma = (head || (head && pos)) && !text && !custom;
			
			if(isText) {
				return TOKEN;
			}
			else if(isPOS) {
				return POS;
			}
			else if(isLemma){
				return LEMMA;
			}
			// Reached when a custom fragment is set, when text and headword are both set, or when
			// no fragment is set.
			return DM.ALL;
		}
		
		/**
		 * This method takes a String Match term specifically wrapped to work with a single display mode (keeps quotes/wildcards etc.)
		 * and converts the term to work in this display mode, e.g. converting the 
		 * provided term for a TOKEN search to generate alternate matches in the other display modes. 
		 * @param term the term to convert for other display modes
		 * @return a new search term looking for the same term but in the current display mode - this term can be added as part of 
		 * a subquery for a concordance
		 */
		public SearchTerm convertSearchTerm(SearchTerm term) {
			switch(this) {
			case TOKEN:
				return new SearchTerm(term.getTerm());
			case LEMMA:
				// LEMMA and POS build the same pattern: the term, an underscore, then any tag,
				// case-insensitive. For example, "run" becomes "/run_.*?/i".
				return new SearchTerm("/" + term.getTerm() + "_.*?/i");				
			case POS:
				return new SearchTerm("/" + term.getTerm() + "_.*?/i");				
			case ALL:
				// Matches the term inside braces anywhere in the full tagged form that
				// toTaggedString produces.
				return new SearchTerm("/.*\\{"+term.getTerm()+"}.*/i");				
			}
			return null;
		}
	
		@Override
		public String toString() {
			switch(this) {
			case TOKEN:
				return "Text";
			case LEMMA:
				return "Lemma";
			case POS:
				return "POS";
			case ALL:
				return "Full";
			}			
			return "";
		}
	}

	public static final String POS_SEP = "|";

	private String file;
	private long position;
	private String str;
	private String type;
	private String pos = "";
	private String lemma = "";
	/**
	 * getFulltext in SearchTerm treats getNext() - 1 as this token's own index.
	 */
	private int prev = -1;
	private int next = -1;
	private String postSpecialChars = "";
	private String preSpecialChars = "";
	private String customTags = "";

	public Token() {

	}

	public Token(File file, String str, String type, long position, int prev, int next) {
		this.file = file.getName();
		this.str = str;
		this.type = type;
		this.position = position;
		this.next = next;
		this.prev = prev;
	}

	/**
	 * Appends the other token's string and type with no separator. POS and lemma are joined with
	 * "|" only when the other value is non-empty. For example, "do"/"VB" plus "n't"/"XX" gives
	 * "don't" and "VB|XX". If this token's POS was empty, the result is "|XX". Position, prev and
	 * next stay this token's.
	 */
	public void combine(Token other) {
		this.str = this.str + other.str;
		this.type = this.type + other.type;
		if (!other.pos.isEmpty()) {
			this.pos = this.pos + POS_SEP + other.pos;
		}

		if (!other.lemma.isEmpty()) {
			this.lemma = this.lemma + POS_SEP + other.lemma;
		}

		// The absorbed token no longer belongs to a file.
		other.file = null;
	}

	public String getString() {
		return str;
	}

	public String getLemma() {
		return lemma;
	}

	public void setLemma(String lemma) {
		this.lemma = lemma;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getFile() {
		return file;
	}

	public long getPosition() {
		return position;
	}

	public String getType() {
		return type;
	}

	public int getNext() {
		return next;
	}

	public int getPrev() {
		return prev;
	}

	public String getPreSpecialChars() {
		return preSpecialChars;
	}

	public void setPreSpecialChars(String preSpecialChars) {
		this.preSpecialChars = preSpecialChars;
	}

	public String getPostSpecialChars() {
		return postSpecialChars;
	}

	public void setPostSpecialChars(String postSpecialChars) {
		this.postSpecialChars = postSpecialChars;
	}

	public boolean hasSpecialChars() {
		// Both Java null and the literal text "null" count as absent. The default empty string
		// counts as present, so a fresh token returns true.
		boolean hasPrePunc = getPreSpecialChars() != null && !getPreSpecialChars().equals("null");
		boolean hasPostPunc = getPostSpecialChars() != null && !getPostSpecialChars().equals("null");
		return hasPrePunc || hasPostPunc;
	}

	public String getCustomTags() {
		return customTags;
	}

	public void setCustomTags(String customTags) {
		this.customTags = customTags;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public void setPrev(int prev) {
		this.prev = prev;
	}

	public String toPunctuatedString() {
		String tokenString = getString();
		String pre = getPreSpecialChars();
		if (pre != null && !pre.equals("null")) {
			tokenString = pre + tokenString;
		}
		String post = getPostSpecialChars();
		if (post != null && !post.equals("null")) {
			tokenString = tokenString + post;
		}
		return tokenString;
	}

	/**
	 * Builds "[" + punctuated text + "{lemma}" + "_pos" + "::custom" + "]", skipping empty parts.
	 * For example, "cat"/"cat"/"NN" gives "[cat{cat}_NN]". Trailing line breaks follow the "]".
	 */
	public String toTaggedString() {
		String punctuated = toPunctuatedString();
		String text = punctuated.stripTrailing();
		String tokenString = "[" + text;
		if (lemma != null && !lemma.isEmpty()) {
			tokenString += "{" + lemma + "}";
		}
		if (pos != null && !pos.isEmpty()) {
			tokenString += "_" + pos;
		}
		if (customTags != null && !customTags.isEmpty()) {
			tokenString += "::" + customTags;
		}
		tokenString += "]" + punctuated.substring(text.length());
		return tokenString;
	}

	public String toLemmaString(boolean includePOS) {
		String tokenString = lemma;
		// An empty POS still adds the underscore, so "cat" with POS "" gives "cat_".
		if (pos != null && includePOS) {
			tokenString += "_" + pos;
		}
		return tokenString;
	}

	public String toLemmaString(Corpus corpus) {
		String tokenString = lemma;
		// Appends the corpus's grouped form of the tag, not the raw tag.
		if (pos != null && corpus.isLemmaHasPos()) {
			tokenString = tokenString + "_" + corpus.getGroupedPOS(pos);
		}
		return tokenString;
	}

	public String toPOSString() {
		String tokenString = toPunctuatedString();
		if (pos != null) {
			// The tag goes before the trailing line breaks, on the token's own line.
			String text = tokenString.stripTrailing();
			tokenString = text + "_" + pos + tokenString.substring(text.length());
		}
		return tokenString;
	}

	public String toDisplayString(DM displayMode, boolean isLemmaHasPos) {
		switch (displayMode) {
		case TOKEN:
			return toPunctuatedString();
		case LEMMA:
			return toLemmaString(isLemmaHasPos);
		case POS:
			return toPOSString();
		case ALL:
			return toTaggedString();
		}
		return null;
	}

	@Override
	public String toString() {
		return str;
	}

	public String toDebugString() {
		return "[" + str + " (" + type + ") " + file + ":" + position + "]";
	}

	/**
	 * Convert this Token's type, string and lemma into the encrypted format.
	 */
	public void encrypt() {
		// Only type, string and lemma change; file, POS, custom tags and special characters are
		// left as they are.
		this.type = Encryption.encrypt(type);
		this.str = Encryption.encrypt(str);
		this.lemma = Encryption.encrypt(lemma);
	}

	/**
	 * Restore this Token's type, string and lemma as readable (decrypted) String data.
	 */
	public void decrypt() {
		this.type = Encryption.decrypt(type);
		this.str = Encryption.decrypt(str);
		this.lemma = Encryption.decrypt(lemma);
	}
	
	/**
	 * The column order must stay aligned with getRow.
	 */
	public String[] getHeader() {
		List<String> row = new ArrayList<>();
		row.add("File");
		row.add("Type");
		row.add("Pos");
		row.add("Lemma");
		row.add("PreSpecialChars");
		row.add("PostSpecialChars");
		row.add("CustomTags");
		row.add("Prev");
		row.add("Next");
		row.add("Position");
		row.add("Str");
		
		return row.toArray(new String[row.size()]);
	}
	
	/**
	 * The values follow the same order as getHeader.
	 */
	public String[] getRow() {
		List<String> row = new ArrayList<>();
		row.add(getFile());
		row.add(getType());
		row.add(getPos());
		row.add(getLemma());
		row.add(getPreSpecialChars());
		row.add(getPostSpecialChars());
		row.add(getCustomTags());
		row.add(Integer.toString(prev));
		row.add(Integer.toString(next));
		row.add(Long.toString(position));
		row.add(str);
		
		return row.toArray(new String[row.size()]);
	}
}
