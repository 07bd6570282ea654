/*
 * Writes row numbers beside a table's visible rows. paint calls measure, which reads the scroll
 * pane's viewport size and position to find the first visible row and how many rows fit. paint
 * then draws one number per row, moving down by the row height each time. setTable, called
 * directly or through the two-argument constructor, must run before painting.
 */
package uk.ac.obtero.cass.lancsbox.gui.table;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import uk.ac.obtero.cass.lancsbox.gui.GCPanel;

public class TableRuler extends JPanel {

	JScrollPane tableSP = null;
	JTable table = null;

	int rows = 0;
	int from = 0;
	int to = 0;

	public TableRuler() {
		super();
	}

	public TableRuler(JScrollPane tableSP, JTable table) {
		super();
		setTable(tableSP, table);
	}

	public void setTable(JScrollPane tableSP, JTable table) {
		this.tableSP = tableSP;
		this.table = table;
	}

	public void measure() {
		table.getRowCount();
		float tableHeight = this.tableSP.getViewport().getHeight();
		float rowHeight = table.getRowHeight();
		// This rounds to the nearest whole row, so a partly shown row counts: a 200-pixel viewport
		// with 16-pixel rows gives 12.5, which rounds to 13.
		int visibleRows = Math.round(tableHeight / rowHeight);

		Point topRow = tableSP.getViewport().getViewPosition();

		topRow.translate(to, table.getTableHeader().getHeight() + 1);
		int rowIndex = table.rowAtPoint(topRow);

		// rowAtPoint gives a zero-based view index, so adding one makes the numbers one-based.
		// When no row lies at the point it returns -1, and from becomes 0.
		from = rowIndex + 1;
		to = visibleRows + rowIndex;

		rows = visibleRows;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void paint(Graphics g) {
		super.paint(g);

		measure();

		float rowHeight = table.getRowHeight();
		float headerHeight = table.getTableHeader().getHeight();

		// y starts at half the header height and grows by one row height before each number is
		// drawn.
		int y = Math.round(headerHeight / 2.0f);

		for (int i = from; i < to; i++) {
			y = (int) (y + rowHeight);
			g.drawString(GCPanel.INTEGER_FORMAT.format(i) + "-", 0, y);
		}

	}

}
