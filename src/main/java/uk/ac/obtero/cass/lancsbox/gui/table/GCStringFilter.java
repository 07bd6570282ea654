package uk.ac.obtero.cass.lancsbox.gui.table;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

/**
 * RowFilter for use when filtering rows based on string content
 * 
 *
 */
public class GCStringFilter extends RowFilter<Object, Object> {
	
	/**
	 * These are positions in the keep and pass arrays; INDEX_COUNT is the array length.
	 */
	public static int INDEX_AND = 0;
	public static int INDEX_OR = 1;
	public static int INDEX_NEGATION_USED = 2;
	public static int INDEX_COUNT = 3;
	
	/**
	 * This counts rows examined. It is only reset in the constructor, so running the same filter
	 * again keeps counting up.
	 */
	private int progress = 0;

	private HashMap<String, ArrayList<FilterType>> criteriaOR = null;
	/**
	 * Only one AND filter is kept per column; a later AND filter for the same column replaces the
	 * earlier one.
	 */
	private HashMap<String, FilterType> criteriaAND = null;
	/**
	 * Negated filters are also stored in the AND or OR maps. This map is only read by isEmpty.
	 */
	private HashMap<String,ArrayList<FilterType>> negations = null;

	private String wordSplitChars = null;
	private String punctuationChars = null;
	
	private ProgressListener progressListener = null;
	
	//---------------------------------------------------------------------------------------------------------------------------------
	public GCStringFilter( ArrayList<FilterType> filter, String punctuationChars, String wordSplitChars){
		this.criteriaAND = new HashMap<String, FilterType>();
		this.criteriaOR = new HashMap<String, ArrayList<FilterType>>();
		this.negations = new HashMap<String,ArrayList<FilterType>>();
		
		addFilters( filter);
		
		this.wordSplitChars = wordSplitChars;
		this.punctuationChars = punctuationChars;
		
		this.progress = 0;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	public void setProgressListener( ProgressListener listener){
		this.progressListener = listener;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	public void addFilters(ArrayList<FilterType> filter) {

		for (FilterType f : filter) {
						
			// isAndOr() being true marks an AND filter; anything else is grouped as OR under its
			// column name.
			if (f.isAndOr()) {
				criteriaAND.put(f.getColumn(), f);
			}
			else {
				if (criteriaOR.keySet().contains(f.getColumn())) {
					criteriaOR.get(f.getColumn()).add(f);
				}
				else {
					ArrayList<FilterType> filterList = new ArrayList<FilterType>();
					filterList.add(f);
					criteriaOR.put(f.getColumn(), filterList);
				}
			}
			
			if (f.isNegation) {
				
				if (negations.containsKey(f.getColumn())) {
					negations.get(f.getColumn()).add(f);
				}
				else {
					ArrayList<FilterType> negFilters = new ArrayList<FilterType>();
					negFilters.add(f);
					negations.put(f.getColumn(), negFilters);
				}
				
			}
			
		}


	}

	//---------------------------------------------------------------------------------------------------------------------------------
	public boolean hasCriteria(String colName) {
		return criteriaAND.containsKey(colName) || criteriaOR.containsKey(colName);
		
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	public boolean isEmpty() {
		boolean andEmpty = criteriaAND == null || criteriaAND.isEmpty();
		boolean orEmpty = criteriaOR == null || criteriaOR.isEmpty();
		boolean notEmpty = negations == null || negations.isEmpty();

		boolean empty = andEmpty && orEmpty && notEmpty;

		return empty;
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean include(Entry<? extends Object, ? extends Object> entry) {
		// With no AND or OR criteria, every row passes.
		if (criteriaAND.isEmpty() && criteriaOR.isEmpty()) {
			return true;
		}

		TableModel model = (TableModel) entry.getModel();

		int[] keep = new int[INDEX_COUNT];

		// Column names from the model are the map keys, so entry value index col must match model
		// column col.
		for (int col = 0; col < entry.getValueCount(); col++) {
			String colName = model.getColumnName(col);
			String value = entry.getStringValue(col);

			// count the filters that pass in a given column
			int[] passes = checkColumn(colName, value);

			// Each column adds at most 1 to each count, so keepAND is the number of columns whose
			// AND filter matched.
			keep[INDEX_AND] += passes[INDEX_AND];
			keep[INDEX_OR] += passes[INDEX_OR];

		}
		progress++;
		if( progressListener != null){
			progressListener.setProgress(progress);
		}
		return isKeep(keep);

	}

	public boolean isKeep( int keepAND, int keepOR) {

		// For example, with AND filters on two columns and any OR filter, a row needs keepAND >= 2
		// and keepOR >= 1. With no OR filters the OR threshold is 0.
		int thresholdAND = criteriaAND.size();
		int thresholdOR = 0;

		if (!criteriaOR.isEmpty()) {
			thresholdOR += 1;
		}

		boolean passAnd = keepAND >= thresholdAND;
		boolean passOR = keepOR >= thresholdOR;
		
		return passAnd && passOR;
	}
	
	public boolean isKeep( int[] keep){
		int keepAND = keep[INDEX_AND];
		int keepOR = keep[INDEX_OR];
		
		return isKeep(keepAND,keepOR);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	/**
	 * we want to allow for multiple criteria for the same column, for that we need
	 * an array of ints to allow for each filter and keep cumulative data
	 */

	public int[] checkColumn(String colName, String value) {
		// The cell value is stripped of punctuation before any filter sees it.
		value = GUIUtils.removePunctuation(value, punctuationChars, wordSplitChars);
		// this is the amount that we should keep for this column
		int keepAND = 0;
		int keepOR = 0;

		boolean firstNegationFound = false;

		// we need to return how many filters we pass so that we don't have to check
		// again, and that in theory could prevent the KWIC table from having to
		// highlight twice (at least for this column)

		// and here we need to check if any of the cells pass at least one criteria in
		// the OR list and pass all of them in the AND list

		boolean[] passes = check( colName, value);

		if (passes[INDEX_AND]) {
			keepAND++;
		}
		if (passes[INDEX_OR]) {
			keepOR++;
		}

		int[] keep = new int[INDEX_COUNT];
		keep[INDEX_AND] = keepAND;
		keep[INDEX_OR] = keepOR;
		keep[INDEX_NEGATION_USED] = (firstNegationFound ? 1 : 0);

		return keep;
	}
	// ---------------------------------------------------------------------------------------------------------------------------------

	protected boolean[] check(String colName, String value) {
		ArrayList<FilterType> allowedValues = criteriaOR.get(colName);
		FilterType allowedValue = criteriaAND.get(colName);

		// 0=AND
		// 1=OR
		// 2 = NOT used
		if (allowedValues == null && allowedValue == null) {
			boolean output[] = new boolean[INDEX_COUNT]; 
			output[INDEX_AND] = false;
			output[INDEX_OR] = false;
			output[INDEX_NEGATION_USED] = false;
			
			return output;
		}

		// The column's single AND filter is checked in the same loop as its OR filters.
		if (allowedValue != null) {
			if (allowedValues == null) {
				allowedValues = new ArrayList<FilterType>();
			} else {
				// work on a copy so the stored OR list is not changed
				allowedValues = new ArrayList<FilterType>(allowedValues);
			}
			allowedValues.add(allowedValue);
		}

		boolean matchAND = false;
		boolean matchOR = false;
		boolean negUsed = false;

		for (FilterType filter : allowedValues) {
			String filterValue = filter.getValue();
			String noPuncFilter = filterValue;
			// Regex filter values are used unchanged, because stripping punctuation would change
			// the pattern.
			if( ! SearchTerm.isRegex( noPuncFilter))
				noPuncFilter = GUIUtils.removePunctuation( filterValue, punctuationChars, wordSplitChars);
			
			SearchTerm term = new SearchTerm(noPuncFilter);
			term.setIsCaseSensitive(filter.isCaseSensitive());

			// we can have a value that matches the filter or that doesn't match if it's a
			// not search.
			boolean match = term.matches(value);

			// A negated filter passes when its term is absent from the value.
			if (filter.isNegation()) {
				match = !match;
				negUsed = true;
			}

			if (match) {
				// The match is counted under the filter's own kind. An AND flag therefore means
				// the column's AND filter matched.
				if (filter.isAndOr()) {
					matchAND = true;
				} else {
					matchOR = true;
				}
			}
		}

		boolean[] output = new boolean[INDEX_COUNT];
		output[ INDEX_AND] = matchAND;
		output[ INDEX_OR] = matchOR;
		output[ INDEX_NEGATION_USED] = negUsed;

		return output;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	public int sumKeep( int[] keep){
		// The renderer treats a sum above 0 as "at least one filter on this column matched".
		int sum = keep[ GCStringFilter.INDEX_AND] + keep[ GCStringFilter.INDEX_OR];
		return sum;
	}

}
