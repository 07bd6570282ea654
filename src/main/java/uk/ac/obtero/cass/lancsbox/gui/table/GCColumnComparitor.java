/*
 * Sorts table cells so that numeric values go first in numeric order, with text cells after them
 * in locale collation order. compare converts both cells through toNumber and falls back to the
 * collator only when neither side is numeric, or when number mode is switched off.
 */
package uk.ac.obtero.cass.lancsbox.gui.table;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares table cells. With numbers on, cells holding numbers (Numbers, or Strings such as
 * "1,234.5" or "<1.0E-8") are compared by value and come before all other cells; everything else
 * is compared as text.
 */
public class GCColumnComparitor implements Comparator<Object> {

	private boolean isUseNumbers = true;

	/**
	 * Uses the default locale, so the order of text cells depends on the machine's locale.
	 */
	private final Collator collator = Collator.getInstance();

	public void isUseNumbers(boolean isUseNumbers) {
		this.isUseNumbers = isUseNumbers;
	}

	@Override
	public int compare(Object o1, Object o2) {
		if (isUseNumbers) {
			Double one = toNumber(o1), two = toNumber(o2);
			if (one != null && two != null) {
				return Double.compare(one, two);
			} else if (one != null) {
				// A number always sorts before a non-number, whatever the text of the other cell.
				return -1;
			} else if (two != null) {
				return 1;
			}
		}
		return collator.compare(String.valueOf(o1), String.valueOf(o2));
	}

	/**
	 * The value of a cell, or null if it holds no number. Grouping commas are dropped; a leading
	 * "<" (as GUIUtils.formatDouble writes values too small to show) gives a value just below the
	 * bound.
	 */
	private static Double toNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		boolean below = text.startsWith("<");
		if (below) {
			text = text.substring(1).trim();
		}
		text = text.replace(",", "");
		// Only plain decimal or exponent forms pass this check, so strings such as "NaN",
		// "Infinity" or "1.2.3" are compared as text.
		if (!text.matches("[+\\-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+\\-]?[0-9]+)?")) {
			return null;
		}
		double number = Double.parseDouble(text);
		// For example, "<1.0E-8" becomes the largest double below 1e-8, so it sorts just ahead of
		// a cell holding exactly 1.0E-8.
		return below ? Math.nextDown(number) : number;
	}
}
