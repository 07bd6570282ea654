/*
 * Holds one KWIC filter: a column name, a value text, case-sensitivity and whole-word flags, and
 * mutable and/or and negation flags. It also builds a SearchTerm from the value once, when
 * constructed. toString produces the label shown in the filter list, which is also the key that
 * list is sorted by.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class FilterType {

	/**
	 * True means the filter joins with "and"; false means "or".
	 */
	public boolean isAndOr = true;
	public boolean isNegation = false;
	
	private SearchTerm term = null;
	private String column = null;
	private String value = null;
	private boolean caseSensitive = false;
	private boolean wholeWords = false;
	
	public FilterType(String column, String value, boolean caseSensitive, boolean wholeWords){
		this.column = column;
		this.value = value;
		this.caseSensitive = caseSensitive;
		this.wholeWords = wholeWords;
		// Built once from the value. No setter exists for the value, so the term stays in step
		// with it.
		this.term = new SearchTerm(value);
	}
	
	public String getColumn(){
		return this.column;
	}
	
	public String getValue(){
		return this.value;
	}
	
	public boolean isCaseSensitive(){
		return this.caseSensitive;
	}
	
	public boolean isWholeWords(){
		return this.wholeWords;
	}
	
	public boolean isAndOr() {
		return isAndOr;
	}

	public void isAndOr(boolean isAndOr) {
		this.isAndOr = isAndOr;
	}

	public boolean isNegation() {
		return isNegation;
	}

	public void isNegation(boolean isNegation) {
		this.isNegation = isNegation;
	}

	public SearchTerm getTerm() {
		return this.term;
	}
	
	public String toString(){
		String andOr = this.isAndOr ? "(and)" : "(or)";
		String not = this.isNegation ? "not - " : "";
		
		// For example, column "Node", value "dog", negated, with "and" gives "Node: not - dog
		// (and)".
		return this.column + ": " + not + this.value + " " + andOr;
	}
	
}
