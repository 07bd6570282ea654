package uk.ac.obtero.cass.lancsbox.gui.table;

import java.util.ArrayList;

import javax.swing.RowFilter;

import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;

/**
 * RowFilter for use when filtering table rows. It delegates the decision to a
 * GCStringFilter built from the given filters.
 * 
 *
 */
public class GCRowFilter extends RowFilter<Object, Object> {

	/**
	 * Each row is kept only when every AND criterion and at least one OR criterion match somewhere
	 * in it.
	 */
	GCStringFilter stringFilter = null; //filters rows based on what is in a particular column
	
	//---------------------------------------------------------------------------------------------------------------------------------
	/* constructor */
	public GCRowFilter( ArrayList<FilterType> filters, String punctuationChars, String wordSplitChars){
		// Punctuation and word-split characters are removed from the cell text and from non-regex
		// filter values before they are compared.
		stringFilter = new GCStringFilter( filters, punctuationChars, wordSplitChars);
		
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	/* This method picks good rows by checking them against the string filter */
	@Override
	public boolean include(Entry<? extends Object, ? extends Object> entry) {
				
		//ok now filter by context strings
		boolean include = stringFilter.include(entry);
		
		return include;
		
	}
	
}
