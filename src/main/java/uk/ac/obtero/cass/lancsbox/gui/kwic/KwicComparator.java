/*
 * Orders KWIC cell texts when one table column is sorted. The column and node indexes given at
 * construction choose the mode. Columns left of the node compare word by word from the last word
 * backwards. Two all-digit words compare by numeric value, and other words are lowercased and
 * cleaned of punctuation using the corpus's punctuation and word-split characters. Node and right
 * columns compare their whole text, lowercased and cleaned, from the start.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import java.math.BigInteger;
import java.util.Comparator;

import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;

public class KwicComparator implements Comparator<String> {

	int column = -1;
	int nodeColumn = -1;
	TableModel active = null;
	Corpus corpus = null;
	
	public KwicComparator(Corpus corpus, TableModel active, int nodeColumn, int column) {
		this.nodeColumn = nodeColumn;
		this.column = column;
		this.active = active;
		this.corpus = corpus;
	}
	
	@Override
	public int compare(String o1, String o2) {
		
		// Splits on single whitespace characters, so two spaces in a row produce an empty word
		// between them.
		String[] colsOne = o1.split("\\s");
		String[] colsTwo = o2.split("\\s");
		
		int biggestColumn = colsOne.length > colsTwo.length ? colsOne.length : colsTwo.length;
		// Any column index below the node column counts as left context.
		boolean left = column < nodeColumn;
		
		int comparison = 0;
		boolean done = false;
		
		if (left) {
			// Compares from the last word backwards: "the big" and "a big" tie on "big", then "a"
			// sorts first. When one side runs out of words the shorter text sorts first.
			for (int i = 0; !done && i <= biggestColumn; i++) {
				int indexOne = colsOne.length - i - 1;
				int indexTwo = colsTwo.length - i - 1;
				
				boolean goneTooFar = indexOne < 0 || indexTwo < 0;
				// For "big" against "a big", at i = 1 the indexes are -1 and 0, so the result is
				// negative and "big" sorts first.
				if (goneTooFar) return Integer.compare(indexOne, indexTwo);
				
				String valOne = colsOne[indexOne];
				String valTwo = colsTwo[indexTwo];
				
				String numberRegex = "[\\d]+";
				
				// Numbers compare by value, so 9 sorts before 10, whatever their length.
				boolean bothNumeric = valOne.matches(numberRegex) && valTwo.matches(numberRegex);
				if (bothNumeric) {
					// BigInteger lets digit runs of any length compare by value without overflow.
					BigInteger one = new BigInteger(valOne);
					BigInteger two = new BigInteger(valTwo);
					
					comparison = one.compareTo(two);
				} else {
					String cleanValOne = GUIUtils.removePunctuation(valOne.toLowerCase(), corpus.getPunctuationChars(), corpus.getWordSplitChars());
					String cleanValTwo = GUIUtils.removePunctuation(valTwo.toLowerCase(), corpus.getPunctuationChars(), corpus.getWordSplitChars());
					
					comparison = cleanValOne.compareTo(cleanValTwo);
				}
				
				if (comparison != 0) done = true;
				
			}
			
			return comparison;
			
		} else {
			
			// The whole string is compared in Java code-point order after lowercasing, so the
			// first differing character decides.
			String cleanValOne = GUIUtils.removePunctuation(o1.toLowerCase(), corpus.getPunctuationChars(), corpus.getWordSplitChars());
			String cleanValTwo = GUIUtils.removePunctuation(o2.toLowerCase(), corpus.getPunctuationChars(), corpus.getWordSplitChars());
			
			return cleanValOne.compareTo(cleanValTwo);
		}
	}

}
