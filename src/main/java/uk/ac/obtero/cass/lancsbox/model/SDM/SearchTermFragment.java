package uk.ac.obtero.cass.lancsbox.model.SDM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;

/**
 * SearchTermFragment holds information about a single search term, and
 * provides logic for doing matches against that term. A single SearchTerm
 * contains up to 4 SearchTermFragments, 1 each for text, headword, POS and custom tag.
 * 
 *
 */
public class SearchTermFragment {
	/**
	 * True when the term contains a "(words){n}" or "(words){min,max}" group.
	 */
	private static final String MULTI_PART_REGEX = ".*?\\(.*?\\)\\{.*?\\}.*";
	private static final String MULTI_SPLIT_REGEX = "(\\s|\\\\s)";// for splitting on space/s or escaped space/s
	/**
	 * Captures each repeat group so that countParts can replace it with a placeholder word.
	 */
	private static final String MULTI_PART = "(\\(.*?\\)\\{.*?\\})";
	private static final String OPEN = "{";
	private static final String CLOSE = "}";
	private static final String MIDDLE = ",";
	private String term = null;
	private ArrayList<String> parts = null;
	private int numParts = 0;
	private int lastNodeSize = 0;

	private int minNumParts = 0;
	private Pattern pattern = null;

	private boolean isCaseSensitive = false;

	private boolean isNumeric = false;
	private boolean isMultiPart = false;
	private boolean isPunctuationSearch = false;
	
	public void compile(String searchTerm) {
		
		/**
		 * The line below normalises multiple spaces.
		 */
		String search = searchTerm.replaceAll("[\\s]+" , " ");
		
		int[] counts = countParts(search);
		numParts = counts[1];
		minNumParts = counts[0];
		// Starts at the maximum count; a successful multi-part match overwrites it.
		lastNodeSize = numParts;
				
		if (SearchTerm.isRegex(search)) {
			String regex = getRegex(search);
			String args = getRegexOptions(search);

			// Only the "i" and "p" option letters have any effect.
			if (args.contains("i")) {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} else {
				pattern = Pattern.compile(regex, Pattern.UNICODE_CASE);
			}
			
			if(args.contains("p")) {
				isPunctuationSearch = true;
			}
		} else {
			
			/**
			 * 	If we have a regular plain-text search, do the following:
			 * 
			 * 	1) First we automatically convert simple wildcards like co* into regex
			 * 		like co.* (note: always case in-sensitive)
			 *  2) If the term already contains .*, it is used as a case in-sensitive regex.
			 *  3) Otherwise we escape any regular expressions and match the term literally.
			 */
			
			// Insert "." before each "*" that is not already preceded by one
			Pattern wildcardPatter = Pattern.compile("(^\\*|[^\\.]\\*)");
			Matcher matcher = wildcardPatter.matcher(search);
			if (matcher.find()) {
				StringBuilder newTerm = new StringBuilder(search);
				int offset = 0;
				do {
					// Each insert shifts later positions by one, and the matcher still runs over
					// the unmodified search string, hence the offset.
					newTerm.insert(matcher.end()-1+offset, ".");
					offset++;
				} while (matcher.find());
				// The stored term is rewritten into slash form, so isRegex() is later true and
				// setIsCaseSensitive has no effect on it.
				search = "/"+newTerm.toString()+"/i";
				pattern = Pattern.compile(newTerm.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} else if(search.contains(".*")) {
				pattern = Pattern.compile(search, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				search = "/"+search+"/i";
			} else {
				String quoted = Pattern.quote(search);
				// A quoted literal that must match the whole data, case-insensitively.
				pattern = Pattern.compile(quoted, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			}
		}
		
		term = search;
		this.isNumeric = isNumericSearch(term);
	}
	
	public String getTerm() {
		return term;
	}
	
	public Pattern getPattern() {
		return pattern;
	}
	
	public int getLastNodeSize() {
		return lastNodeSize;
	}
	
	public boolean isPunctuationSearch() {
		return isPunctuationSearch;
	}
	
	/**
	 * 	Safely counts the terms in a multi-part String search (even if single part)
	 * 	@param term the search term displayed in the user interface
	 * 	@return the minimum and maximum number of words for the term
	 **/
	private int[] countParts(String term) {
		int count = 0;
		int minCount = 0;

		/**
		 * 	First replace any sub-clause elements with a placeholder word so that
		 * 	subclauses separated by punctuation do not get merged as a word
		 * 	on their boundaries
		 */
		String noMulti = term.replaceAll(MULTI_PART, "a ");
		/**
		 * 	remove any duplicated spaces that still exist
		 */
		noMulti = noMulti.replaceAll("[ ]+", " ");
		parts = new ArrayList<String>(Arrays.asList(noMulti.split(MULTI_SPLIT_REGEX)));
		 
		if (term.matches(MULTI_PART_REGEX)) {
			isMultiPart = true;
			int numTotal = 0;
			int minNumTotal = 0;
			int multiPartCount = 0;
			String copy = term;						
			// Each "{" is assumed to close a preceding "(...)" group. A non-numeric bound throws
			// NumberFormatException out of compile.
			while(copy.contains("{")) {
				multiPartCount++;
				String start = copy.substring(copy.indexOf("(")+1, copy.indexOf(")"));
				String[] bits = start.split(MULTI_SPLIT_REGEX);
				int multiple = bits.length;											
				copy = copy.substring(copy.indexOf("{"));
				int min = 0;
				int max = 0;
				
				if(copy.substring(0, copy.indexOf(CLOSE)).contains(MIDDLE)) {
					String b = copy.substring(copy.indexOf(MIDDLE)+1,copy.indexOf(CLOSE));
					String a = copy.substring(copy.indexOf(OPEN)+1,copy.indexOf(MIDDLE));
					min = Integer.parseInt(a);
					max = Integer.parseInt(b);						
				}
				else {
					String num = copy.substring(copy.indexOf(OPEN)+1,copy.indexOf(CLOSE));
					max = Integer.parseInt(num);
					min = max;
				}
										
				numTotal += (max * multiple);
				minNumTotal += (min * multiple);
				
				copy = copy.substring(copy.indexOf(CLOSE)+1);
			}
			
			/**
			 * 	As characters in the the multi-parts are no longer part of the general term
			 * 	storage array we need to merge them back into the counts to get an accurate
			 * 	calculation.
			 */
			int plainPartsSize = parts.size() - multiPartCount;
			count = numTotal + plainPartsSize;
			minCount = minNumTotal + plainPartsSize;			
		} else {	
			count = parts.size();	
			minCount = count;
		}

		return new int[] { minCount, count };
	}
	
	/**
	 * Any "<", ">" or "=" in a non-slash term makes it numeric. Wildcard terms are rewritten to
	 * slash form first, so they are never numeric.
	 */
	protected boolean isNumericSearch(String searchTerm) {
		boolean hasLessOperator = searchTerm.contains("<");
		boolean hasGreaterOperator = searchTerm.contains(">");
		boolean hasEqualsOperator = searchTerm.contains("=");
		boolean isNumber = hasLessOperator || hasGreaterOperator || hasEqualsOperator;
		return !SearchTerm.isRegex(searchTerm) && isNumber;
	}

	public String getRegex(String term) {
		// Returns the text between the first and last slash, so inner slashes are kept. For
		// example, "/a/b/i" gives "a/b".
		int first = term.indexOf("/");
		int last = term.lastIndexOf("/");
		return term.substring(first+1, last);
	}
	
	public String getRegexOptions(String term) {
		int last = term.lastIndexOf("/");
		return term.substring(last+1);
	}
	
	public String getRegexOptions() {
		int last = term.lastIndexOf("/");
		return term.substring(last+1);
	}
	
	public boolean isRegex() {
		return SearchTerm.isRegex(term);
	}
	
	public void setIsCaseSensitive(boolean isCaseSensitive) {
		// Regex terms, including rewritten wildcard terms, keep their pattern, and the flag is not
		// recorded.
		if(SearchTerm.isRegex(this.term)) {
			return;	// TODO Case sensitivity not yet supported for regex strings
		}
		else {
			if(!isCaseSensitive) {
				// The term is re-quoted, so it is matched literally again.
				pattern = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			}
			else {			
				pattern = Pattern.compile(Pattern.quote(term), Pattern.UNICODE_CASE);
			}
		}
		
		this.isCaseSensitive = isCaseSensitive;
	}
	
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	public boolean matches(String data) {
		// first check if numeric
		try {
			// Numeric comparison applies only when the data itself is numeric; otherwise the
			// pattern is used.
			if (isNumeric && GUIUtils.isNumeric(data)) {
				String[] clauses = term.split("&"); // allows combined
													// searches ie., x < 11 &
													// x > 7

				boolean passed = true;

				for (String clause : clauses) {
					passed = satisfies(clause, data);
					if (!passed) {
						return false;
					}
				} // true only when every clause passes

				return passed;
				
			}
		} catch (NumberFormatException e) {
			// Unparseable numbers count as no match.
			return false;
		}

		if (isMultiPart) {
			Matcher regex = pattern.matcher(data);
			// find() is used rather than matches(), so text may follow the matched group.
			boolean found = regex.find();
			if (found) {
				// only success when match occurs at start of string
				
				if (regex.start() >= 0 && regex.start() <= 1) {
				
					// Records the word count of the matched text; sizeOfLastNode reads this
					// mutable value.
					lastNodeSize = countParts(regex.group().trim())[1];
					
					return true;
				}
			}
		
			return false;
		}
		else {
			return pattern.matcher(data).matches();
		}
	}

	// helper method for matches
	public boolean satisfies(String clause, String target) {
		
		boolean passed = true;
		
		// Accepts an optional sign, digits and an optional decimal after "<" or ">" with an
		// optional "=", or after a lone "=". For example, "<= 7.5". A clause of any other form leaves passed true and
		// does not restrict the match.
		if (clause.matches("[\\s]*([<|>][\\s]*[=]{0,1}|[=])[\\s]*[-]{0,1}[0-9]+[\\.]{0,1}[0-9]*[\\s]*")) {
			// For example, " >= -3 " gives the operator ">=" and the value "-3".
			String operator = clause.replaceAll("[\\s|0-9|\\.\\-]", ""); // replaces white spaces, numbers, - and . with empty
			String valueString = clause.replaceAll("[\\s]", ""); // removes white spaces
			valueString = valueString.replace(operator, ""); // replace the > with empty i.e., > 11 -> 11

			double value = Double.parseDouble(valueString); // converts to double
			double number = Double.parseDouble(target);

			// checks operand and compares accordingly
			switch (operator) {
			case "<":
				passed = number < value;
				break;
			case ">":
				passed = number > value;
				break;
			case "<=":
				passed = number <= value;
				break;
			case ">=":
				passed = number >= value;
				break;
			case "=":
				passed = number == value;
				break;
			}
		}

		return passed;
	}
	
	public int sizeOfTerms() {
		return numParts;
	}
	
	public void setSizeOfTerms(int size) {
		// Only the maximum changes; the minimum and lastNodeSize are left as they are.
		numParts = size;
	}
	
	public int minSizeOfTerms() {
		return minNumParts;
	}
	
	
	@Override
	public String toString() {
		return term;
	}
}
