/*
 * Decides which rows of a KWIC table stay visible by testing each cell against user filter
 * criteria grouped by column name. include walks every column of a row, calls checkColumn, and
 * sums the AND and OR hits across all columns; isKeep then compares those sums with thresholds
 * taken from the criteria maps. The Left and Right context cells are split into words so that
 * filters can target a position such as L2 or R1 as well as the whole side. check does the
 * per-value matching, using lemma and POS fragments when the display shows lemmas with POS tags.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.POSSearchTermFragment;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTermFragment;
import uk.ac.obtero.cass.lancsbox.model.Token;

public class KwicRowFilter extends RowFilter<Object, Object> {

    /**
     * Slots in the int and boolean arrays passed between include, checkColumn, check and isKeep;
     * INDEX_COUNT is the array length.
     */
    public static int INDEX_AND = 0;
    public static int INDEX_OR = 1;
    public static int INDEX_NEGATION_USED = 2;
    public static int INDEX_COUNT = 3;
    private int progress = 0;
    /**
     * OR filters keep a list per column, while AND filters keep one per column, so a second AND
     * filter for the same column replaces the first.
     */
    private HashMap<String, ArrayList<FilterType>> criteriaOR = null;
    private HashMap<String, FilterType> criteriaAND = null;
    private HashMap<String, ArrayList<FilterType>> criteriaORNegationWholeCol = null;
    private HashMap<String, FilterType> criteriaANDNegationWholeCol = null;
    /**
     * Negated filters are also stored here, in addition to the AND or OR map, so checkColumn can
     * credit positions that lie beyond the available context.
     */
    private HashMap<String, ArrayList<FilterType>> negations = null;
    private String wordSplitChars = null;
    private String punctuationChars = null;
    private ProgressListener progressListener = null;
    private KwicTable table = null;
    private boolean toggle = false;
    
    /**
     * addFilters does not use the punctuation settings, so calling it before they are assigned is
     * harmless.
     */
    public KwicRowFilter(ArrayList<FilterType> filter, boolean toggle, String punctuationChars, String wordSplitChars, KwicTable table){
        this.table = table;
        this.toggle = toggle;
        criteriaAND = new HashMap<String, FilterType>();
        criteriaOR = new HashMap<String, ArrayList<FilterType>>();
        negations = new HashMap<String, ArrayList<FilterType>>();
        addFilters(filter);
        this.wordSplitChars = wordSplitChars;
        this.punctuationChars = punctuationChars;
        progress = 0;
    }
    
        public void setProgressListener(ProgressListener listener){
        this.progressListener = listener;
    }
    
    public void addFilters(ArrayList<FilterType> filter){
        for (FilterType f : filter){
            if(f.isAndOr()){
                criteriaAND.put(f.getColumn(), f);
            }
            else{
                if(criteriaOR.keySet().contains(f.getColumn())){
                    criteriaOR.get(f.getColumn()).add(f);
                }
                else{
                    ArrayList filterList = new ArrayList();
                    filterList.add(f);
                    criteriaOR.put(f.getColumn(),filterList);
                }
            }
            // The negation check is independent of the AND/OR branch above, so a negated filter
            // lands in two maps.
            if(f.isNegation){
                if(negations.containsKey(f.getColumn())){
                    negations.get(f.getColumn()).add(f);
                }
                else{
                    ArrayList<FilterType> negFilters = new ArrayList<FilterType>();
                    negFilters.add(f);
                    negations.put(f.getColumn(), negFilters);
                }
            }
        }
    }
    
    public void setToggle(boolean toggle){
        this.toggle = toggle;
    }
    
    public void addIndexFilter(ArrayList<FilterType> filter){
        addFilters(filter);
    }
    
    /**
     * Only the AND and OR entries for "Index" are dropped; any negations entry for that column
     * stays in place.
     */
    public void removeIndexFilter(){
        criteriaOR.remove("Index");
        criteriaAND.remove("Index");
    }

    public boolean hasCriteria(String colName) {
        return criteriaAND.containsKey(colName) || criteriaOR.containsKey(colName);
    }

    /**
     * True only when all five maps are null or empty.
     */
    public boolean isEmpty(){
        boolean andEmpty = criteriaAND == null || criteriaAND.isEmpty();
        boolean andNotEmpty = criteriaANDNegationWholeCol == null || criteriaANDNegationWholeCol.isEmpty();
        boolean orEmpty = criteriaOR == null || criteriaOR.isEmpty();
        boolean orNotEmpty = criteriaORNegationWholeCol == null || criteriaORNegationWholeCol.isEmpty();
        boolean notEmpty = negations == null || negations.isEmpty();
        boolean empty = andEmpty && andNotEmpty && orEmpty && orNotEmpty && notEmpty;
        return empty;
    }

    @Override
    public boolean include(Entry<? extends Object, ? extends Object> entry) {
        // With no AND or OR criteria, every row passes without being inspected.
        if(criteriaAND.isEmpty() && criteriaOR.isEmpty()){
            return true;
        }
        TableModel model = (TableModel)entry.getModel();
        // The third slot is left at zero; only the AND and OR sums decide the row.
        int[] keep = new int[KwicRowFilter.INDEX_COUNT];
        for(int col = 0; col < entry.getValueCount(); col++){
            String colName = model.getColumnName(col);
            String value = entry.getStringValue(col);
            int[] passes = checkColumn(colName, value);
            keep[INDEX_AND] += passes[INDEX_AND];
            keep[INDEX_OR] += passes[INDEX_OR];
        }
        // The counter grows by one per evaluated row and is reset only in the constructor.
        progress++;
        if(progressListener != null){
            progressListener.setProgress(progress);
        }
        return isKeep(keep);
    }

    /**
     * The AND threshold is the number of columns with an AND filter, and the OR threshold is 1
     * when any OR filter exists. Hits are summed across columns, so with AND filters on two
     * columns a row needs keepAND of at least 2.
     */
    public boolean isKeep(int keepAND, int keepOR) {
        int thresholdAND = criteriaAND.size();
        int thresholdOR = 0;
        if(!criteriaOR.isEmpty()){
            thresholdOR ++;
        }
        boolean passAnd = keepAND >= thresholdAND;
        boolean passOR = keepOR >= thresholdOR;
        return (passAnd && passOR);
    }

    public boolean isKeep(int[] keep) {
        int keepAND = keep[INDEX_AND];
        int keepOR = keep[INDEX_OR];
        return isKeep(keepAND, keepOR);
    }

    /**
     * Returns hit counts for one cell. Ordinary columns contribute at most one AND and one OR hit,
     * while Left/Right can contribute per-word hits, per-position negation credits and one
     * whole-side hit.
     */
    public int[] checkColumn(String colName, String value) {
        String noPunc = GUIUtils.removePunctuation(value, punctuationChars, wordSplitChars);
        int keepAND = 0;
        int keepOR = 0;
        boolean wholeColAND = false;
        boolean wholeColOR = false;
        boolean firstNegationFound = false;
        if(!colName.equals("Left") && !colName.equals("Right")){
            boolean[] passes = check(colName, noPunc);
            if(passes[INDEX_AND]){
                keepAND++;
            }
            if(passes[INDEX_OR]){
                keepOR++;
            }
        }
        else{
            // Splitting an empty context yields one empty element, which the next check turns into
            // a count of zero.
            String[] colVals = GUIUtils.removePunctuationAndSplit(noPunc, punctuationChars, wordSplitChars);
            int colNum = 0;
            int colCount = colVals.length;

            int normalisedCount = colVals.length;
            if(normalisedCount == 1 && value.trim().isEmpty()){
                normalisedCount = 0;
            }

            // negated filters on positions beyond the available context of this side count as passed
            for(String negationCol: negations.keySet()){
                String notFirst = negationCol.substring(1);
                // This matches positional names such as L3 on the Left side or R2 on the Right
                // side, and excludes the side name itself before parsing the number after the
                // first letter.
                if(negationCol.charAt(0) == colName.charAt(0) && ((negationCol.startsWith("L") && !negationCol.equals("Left")) || (negationCol.startsWith("R") && !negationCol.equals("Right")))){
                    int negationColNumber = Integer.parseInt(notFirst);
                    // Example: the Left context holds 2 words and a negated filter targets L3.
                    // Since 3 > 2, each negated filter there adds one hit, because a missing word
                    // cannot equal the excluded value.
                    if(negationColNumber > normalisedCount){
                        for(FilterType criteria : negations.get(negationCol)){
                            boolean isAnd = criteria.isAndOr();
                            if(isAnd){
                                keepAND ++;
                            }
                            else{
                                keepOR ++;
                            }
                        }
                    }
                }
            }

            for(String colVal:colVals){
                // Left words are numbered from the node outward, so for the words [a, b, c], a is
                // L3 and c is L1. Right words run R1, R2, and so on in reading order.
                String specificCol = getSpecificColName(colName, colVals.length, colNum);
                boolean passesSpecific[] = check(specificCol, colVal);
                boolean[] passesGeneral = check(colName,colVal);
                // Per-position hits are ignored when the side is empty, so the single empty
                // element never counts.
                if(normalisedCount > 0 && (passesSpecific[INDEX_AND] || passesSpecific[INDEX_OR])){
                    if(passesSpecific[INDEX_AND]){
                        keepAND ++;
                    }
                    if(passesSpecific[INDEX_OR]){
                        keepOR ++;
                    }
                }
                // With a negated filter on the whole side, every word must pass, so "not X" means
                // that no word is X. Without negation, one passing word is enough.
                if(passesGeneral[INDEX_NEGATION_USED]){
                    if(!firstNegationFound){
                        firstNegationFound = true;
                        wholeColAND = true;
                        wholeColOR = true;
                    }
                    wholeColAND = wholeColAND && passesGeneral[INDEX_AND];
                    wholeColOR = wholeColOR && passesGeneral[INDEX_OR];
                }
                else{
                    wholeColAND = wholeColAND || passesGeneral[INDEX_AND];
                    wholeColOR = wholeColOR || passesGeneral[INDEX_OR];
                }
                colNum++;
            }
        }
        // The whole-side result adds at most one hit per type on top of any per-position hits.
        if(wholeColAND){
            keepAND++;
        }
        if(wholeColOR){
            keepOR++;
        }
        
        int keep[] = new int[KwicRowFilter.INDEX_COUNT];
        keep[INDEX_AND] = keepAND;
        keep[INDEX_OR] = keepOR;
        // Reports whether a whole-side negated filter was seen; include does not read this slot.
        keep[INDEX_NEGATION_USED] = (firstNegationFound) ? 1 : 0;
        return keep;
    }

    /**
     * Other column names come back unchanged.
     */
    public String getSpecificColName(String colName, int numOfColumns, int colNum) {
        String specificName = colName;
        if(colName.equals("Left")){
            specificName = "L" + (numOfColumns - colNum);
        }
        else if(colName.equals("Right")){
            specificName = "R" + (colNum+1);
        }
        return specificName;
    }

    /**
     * Returns, for one value, whether any AND filter matched, whether any OR filter matched, and
     * whether a negated filter was applied, each flag taken after negation.
     */
    protected boolean[] check(String colName, String value) {
        ArrayList<FilterType> allowedValues = criteriaOR.get(colName);
        FilterType allowedValue = criteriaAND.get(colName);
        if(allowedValues == null && allowedValue == null){
            boolean output[] = new boolean[INDEX_COUNT];
            output[INDEX_AND] = false;
            output[INDEX_OR] = false;
            output[INDEX_NEGATION_USED] = false;
            return output;
        }
        // The AND filter is appended to a copy of the stored OR list, because adding it to the
        // map's own list would make it grow on every call.
        if(allowedValue != null){
            if(allowedValues == null){
                allowedValues = new ArrayList<FilterType>();
            }
            else{
                allowedValues = new ArrayList<FilterType>(allowedValues);
            }
            allowedValues.add(allowedValue);
        }
        boolean matchAND = false;
        boolean matchOR = false;
        boolean negUsed = false;
        for(FilterType filter : allowedValues){
            String filterValue = filter.getValue();
            String noPuncFilter = filterValue;
            // Regex filters keep their punctuation, since removing it could change the pattern.
            if(!SearchTerm.isRegex(filterValue)){
                noPuncFilter = GUIUtils.removePunctuation(filterValue, punctuationChars, wordSplitChars);
            }
            boolean match = false;
            final Corpus corpus = table.getKwic().getCorpus();
            final boolean lemmaDisplay = (corpus.isLemmaHasPos() && (table.getKwic().getDisplayMode() == Token.DM.LEMMA));
            // Slashes are removed and the text is split on underscores, so that a lemma_POS value
            // yields the lemma at [0] and the tag at [1].
            final String[] val = value.replaceAll("\\/","").split("_");
            final String[] fil = noPuncFilter.replaceAll("\\/","").split("_");
            // The split matching is used only in lemma display on a corpus whose lemmas carry POS,
            // and only when both the value and the filter contain an underscore. The lemma part
            // and the POS part must then both match.
            if (lemmaDisplay && fil.length > 1 && val.length > 1) {
                SearchTermFragment item;
                POSSearchTermFragment pos;
                item = new SearchTermFragment();
                item.compile("/"+fil[0]+"/");
                item.setIsCaseSensitive(filter.isCaseSensitive());
                pos = new POSSearchTermFragment();
                pos.compile("/"+fil[1]+"/");
                pos.setIsCaseSensitive(filter.isCaseSensitive());
                match = item.matches(val[0]) && pos.matches(val[1],corpus,corpus.isLemmaHasPos());
            } else {
                // Otherwise the whole filter is matched against the whole value.
                SearchTerm term = new SearchTerm(noPuncFilter);
                term.setIsCaseSensitive(filter.isCaseSensitive());
                match = term.matches(value);
            }
            // Negation inverts the result before it is classified, so a negated AND filter counts
            // as an AND hit when the value does not match.
            if(filter.isNegation()){
                match = !match;
                negUsed = true;
            }
            if(match){
                if(filter.isAndOr()){
                    matchAND = true;  
                }
                else{
                    matchOR = true;
                }
            }
        }

        boolean[] output = new boolean[INDEX_COUNT];
        output[INDEX_AND] = matchAND;
        output[INDEX_OR] = matchOR;
        output[INDEX_NEGATION_USED] = negUsed;
        return output;
    }

    /**
     * Total of AND and OR hits, ignoring the negation slot.
     */
    public int sumKeep(int[] keep){
        int sum = keep[INDEX_AND] + keep[INDEX_OR];
        return sum;
    }
    
}
