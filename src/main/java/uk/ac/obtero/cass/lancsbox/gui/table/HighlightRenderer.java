package uk.ac.obtero.cass.lancsbox.gui.table;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicRowFilter;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicTable;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicTableSorter;

/* the renderer is a bit fancier (currently).
* We need to apply different coloured highlights for different kinds of filter in different columns.
* So we paint the cell ourselves...
* And we do that by drawing each portion of the string, one word at a time
*/
public class HighlightRenderer extends DefaultTableCellRenderer {

	private Color highlight;
	private Color highlightNot;
	private JTable table;
	private boolean rightToLeft;

	public HighlightRenderer(JTable table, Color highlight, Color highlightNot, boolean rightToLeft) {
		super();
		this.table = table;
		this.highlight = highlight;
		this.highlightNot = highlightNot;
		this.rightToLeft = rightToLeft;
	}

	public void isRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	@Override
	// ---------------------------------------------------------------------------------------------------------------------------------
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		String text = this.getText();

		// get the bounding box of the area that we're painting...
		// we need to set up some heuristics to get x and y...

		Rectangle2D box = SwingUtilities.getLocalBounds(this);
		FontMetrics fontMetrics = g.getFontMetrics();
		Rectangle2D textBounds = fontMetrics.getStringBounds(text, g);

		int boxX = (int) box.getX();
		int boxY = (int) box.getY();
		int width = (int) box.getWidth();
		int height = (int) box.getHeight();

		int x = boxX;

		int align = this.getHorizontalAlignment();
		if (align == SwingConstants.RIGHT) {
			// For example, a 200 px box with 80 px of text starts the text at x = 120.
			x = (int) (x + box.getWidth() - textBounds.getWidth());
		} else if (align == SwingConstants.CENTER) {
			x = (int) (x + (box.getWidth() / 2) - (textBounds.getWidth() / 2));
		}

		float textHeight = fontMetrics.getAscent() + fontMetrics.getLeading() + fontMetrics.getDescent();
		float boxHeight = (float) box.getHeight();
		int halfBoxHeight = (int) Math.ceil(boxHeight / 2);
		int halfTextHeight = (int) Math.ceil(textHeight / 2);

		// This gives a baseline of half the box height plus a quarter of the text height. For
		// example, a 20 px box and 16 px text give y = ceil(10 + 4) = 14.
		int y = (int) Math.ceil((halfBoxHeight) + (halfTextHeight / 2.0f));
		Color temp = g.getColor();

		// now draw the thing
		Color back = this.getBackground();
		g.setColor(back);
		// The whole cell is painted here without super.paintComponent, so the background must be
		// filled first.
		g.fillRect(boxX, boxY, width, height);

		Color fore = this.getForeground();
		g.setColor(fore);

		// draw the string in parts so that we can colourise the parts we need
		drawStringInParts(g, x, y, text);

		// The Graphics colour is restored so that later painting with the same Graphics is not
		// tinted.
		g.setColor(temp);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	protected void drawStringInParts(Graphics g, int x, int y, String s) {
		// get the colIndex and filter associated with this table
		String columnName = table.getColumnName(table.getTableHeader().columnAtPoint(this.getLocation()));
		// These casts need the table's sorter to be a KwicTableSorter; a null filter is handled
		// further down.
		KwicRowFilter filter = (KwicRowFilter) ((KwicTableSorter) table.getRowSorter()).getRowFilter();

		// now we need to do some checking against the cell criteria and go from there
		// are there any criteria for this particular column
		// do we have different searches for different positions?

		String[] words = s.split(" ");
		int workingX = x;

		drawHighlightedParts(g, words, columnName, filter, workingX, y);

	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	private int drawHighlightedParts(Graphics g, String[] words, String columnName, KwicRowFilter filter, int x,
			int y) {
		int workingX = x;

		int start = 0;
		int end = words.length;
		int lastIndex = words.length - 1;
		int step = 1;

		// For right-to-left, the words are drawn from last to first going rightwards, and the word
		// drawn last (index 0) gets no trailing space.
		if (rightToLeft) {
			start = words.length - 1;
			end = -1;
			lastIndex = 0;
			step = -1;
		}
		for (int count = start; count != end; count += step) {

			String word = words[count];
			String printed = word;
			boolean notLast = count != lastIndex;

			if (notLast) {
				// if we are not rendering right to left and are not at the end, or if we are
				// rendering right to left and are not at the start then add a space
				printed += " ";
			}

			boolean isHighlighted = false;
			boolean usedNegation = false;

			if (filter != null && !filter.isEmpty()) {

				// first we check if any of the criteria explicitly affect this column

				String colNameN = filter.getSpecificColName(columnName, words.length, count);
				// The name for this word's position is checked first, so criteria for a specific
				// position highlight only that word.
				int[] keepstoreN = filter.checkColumn(colNameN, word);
				int keepN = filter.sumKeep(keepstoreN);

				boolean hasColCriteriaN = filter.hasCriteria(colNameN);
				boolean isHighlightedN = hasColCriteriaN && keepN > 0;

				// if not then we check the criteria that are not explicitly named

				boolean hasColCriteriaC = filter.hasCriteria(columnName);
				int[] keep = filter.checkColumn(columnName, word);

				// our keep array only tracks its own values so we don't have to compare the
				// filter value and the word
				usedNegation = keep[KwicRowFilter.INDEX_NEGATION_USED] != 0;
				int keepC = filter.sumKeep(keep);

				boolean isHighlightedC = hasColCriteriaC && keepC > 0;

				isHighlighted = isHighlightedN || isHighlightedC;
			}

			// only draw the string in the highlight colour if it matched a criterion

			if (filter != null && !filter.isEmpty() && isHighlighted) {
				Color temp = this.getForeground();
				Color highlight = null;

				if (usedNegation) {
					highlight = KwicTable.HIGHLIGHT_NOT;
				} else {
					highlight = KwicTable.HIGHLIGHT;
				}

				g.setColor(highlight);
				g.drawString(printed, workingX, y);
				g.setColor(temp);
			} else {
				g.drawString(printed, workingX, y);
			}

			// The pen moves by the width of the text as printed, including its trailing space.
			workingX += g.getFontMetrics().stringWidth(printed);
		}
		return workingX;
	}
}
