package uk.ac.obtero.cass.lancsbox.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class WrappedRenderer extends JTextArea implements TableCellRenderer {

	public static final Color HIGHLIGHT = GUISettingsManager.getColor("colours.text_highlight", Color.orange);

	private SearchTerm highlighter = null;
	private GCTable table = null;

	private boolean rightToLeft = false;

	public WrappedRenderer(boolean rightToLeft) {
		super();
		this.setLineWrap(true); // we need this for the wrapping to actually happen!
		this.setWrapStyleWord(true);
		this.setOpaque(true);
		this.rightToLeft = rightToLeft;

	}

	public void isRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// value must not be null, since toString is called on it directly.
		setText(value.toString());

		if (isSelected) {
			this.setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}

		// limit the width of the cell to that of the column
		setSize(table.getColumnModel().getColumn(column).getWidth(), getPreferredSize().height);

		// The row height is only set when it differs, because setting it makes the table lay out
		// and repaint again.
		if (table.getRowHeight(row) != getPreferredSize().height) {
			table.setRowHeight(row, getPreferredSize().height);
		}

		// The table is only kept when it is a GCTable, which supplies the punctuation settings.
		// For other tables, the previously kept table stays.
		if (table instanceof GCTable) {
			this.table = (GCTable) table;
			this.setFont(table.getFont());
		}

		return this;
	}

	public void setHighlighter(SearchTerm highlighter) {
		this.highlighter = highlighter;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		String text = this.getText();
		String[] parts = GUIUtils.defaultSplit(text);
		String[] clean = parts;

		if( table != null) {
			Corpus c = this.table.punctuationCleaner;
			if( c != null) {
				String p = c.getPunctuationChars();
				String w = c.getWordSplitChars();
				
				// parts holds the tokens as displayed and clean holds them without punctuation for
				// matching. Both are read with the same index, so they must line up.
				parts = GUIUtils.split(text, p, w);
				clean = GUIUtils.removePunctuationAndSplit(text, p, w);

			}
		}
		 
		
		// get the bounding box of the area that we're painting...
		// we need to set up some heuristics to get x and y...

		Rectangle2D box = SwingUtilities.getLocalBounds(this);
		FontMetrics fontMetrics = g.getFontMetrics();
		Rectangle2D textBounds = fontMetrics.getStringBounds(text, g);

		int boxX = (int) box.getX();
		int boxY = (int) box.getY();
		int width = (int) box.getWidth();
		int height = (int) box.getHeight();

		float textWidth = (float) textBounds.getWidth();

		int x = boxX;
		int y = boxY + fontMetrics.getAscent();

		Color temp = g.getColor();

		// now draw the thing
		Color back = this.getBackground();
		g.setColor(back);
		g.fillRect(boxX, boxY, width, height);

		Color fore = this.getForeground();
		g.setColor(fore);

		// derive the position of line breaks etc.
		// we have
		// charsPerLine
		// boundingBox

		// we need to know the "height" of a line in number of characters

		ArrayList<Integer> lines = new ArrayList<Integer>();
		// For example, 300 px of text with 60 characters gives 5 px per character; a 200 px box
		// then fits about 40 characters per line. Empty text gives NaN here, and no line breaks
		// are recorded.
		float charWidth = textWidth / (float) text.length();
		float charsPerLine = (float) width / charWidth;

		int charCount = 0;

		// now we need to work out where the search term(s) is/are

		ArrayList<Integer> colourChange = new ArrayList<Integer>();
		// The window covers as many tokens as the highlighter has terms, or 1 when there is no
		// highlighter.
		int max = (highlighter == null) ? 1 : highlighter.sizeOfTerms();

		for (int pos = 0; pos < parts.length; pos++) {
			String token = parts[pos];
			charCount += token.length() + 1;

			// The break is recorded after the previous token once the running count reaches a
			// line. The pos - 1 > 0 test means no break is recorded before pos 2.
			if (charCount >= charsPerLine && (pos - 1 > 0)) {
				// -1 because we have the first word being padded by the column size and also we
				// want the offset index because we split on a word and not on the new line
				// character

				lines.add(pos - 1);
				charCount = 0;
			}

			// set the colour for the highlight chunk

			// copy relevant tokens for search term

			int start = pos;
			int end = pos + (max - 1);
			// Past the last full window no matching is done, but the line-break scan carries on
			// through the last max - 1 tokens.
			if (end >= parts.length) {
				// we're at the end and not interested
				continue;
			} else {

				// we want to use clean[] here so we can match a term to a word+punc.
				String window = clean[start];
				for (int i = start + 1; i <= end; i++) {
					window += " " + clean[i];
				}
				boolean pass = false;

				if (highlighter != null) {
					pass = highlighter.matches(window);
				}

				if (pass) {
					// Only the first sizeOfLastNode tokens of a matching window are coloured.
					for (int w = start; w <= (start + highlighter.sizeOfLastNode() - 1); w++) {
						colourChange.add(w);
					}
				}

			}

		}

		// i.e. lines:1,colourChange:6
		// so we will break the line at token 1 i.e. after token 1
		// and colourize token 6

		int workingY = y;
		int workingX = 0;
		int c = 0; // token index

		String token = null;

		int start = 0;
		int end = parts.length;
		int lastIndex = parts.length - 1;
		int step = 1;

		if (rightToLeft) {
			start = parts.length - 1;
			// c follows i, so the break and colour lists, which use token indices, still line up
			// when drawing right-to-left.
			c = parts.length - 1;
			end = -1;
			lastIndex = 0;
			step = -1;
		}
		for (int i = start; i != end;) {
			token = parts[i];
			Color colour = fore;

			if (colourChange.contains(c)) {
				colour = HIGHLIGHT;
			}

			workingX = drawString(g, token + " ", workingX, workingY, colour);

			// The break comes after token c, and the next line restarts at x = 0.
			if (lines.contains(c)) {
				workingY += textBounds.getHeight();
				workingX = 0;
			}

			i = (rightToLeft ? i - 1 : i + 1);
			
			c = (rightToLeft ? c - 1 : c + 1);
		}

		g.setColor(temp);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	private int drawString(Graphics g, String word, int x, int y, Color colour) {
		g.setColor(colour);
		g.drawString(word, x, y);
		// Returns the x position just past the drawn word, ready for the next token.
		return x += g.getFontMetrics().stringWidth(word);
	}
}
