/*
 * Drives a GCRowSorter over a two-column table model and reads each column back in view order once
 * the sorter's display listener has fired. Column 1 mixes formatted strings with an Integer, so
 * the expected order checks that its values compare by number. Column 0 is passed to the
 * constructor as the type column and is expected in plain string order.
 */
package uk.ac.obtero.cass.lancsbox.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/**
 * Sorting a result table through its GCRowSorter: every column but the type column sorts as
 * numbers, formatted cells included.
 */
class GCRowSorterTest {

	/**
	 * Column 1 holds a thousands-separated string, an Integer, a less-than value and a plain
	 * decimal; column 0 holds only strings, one of them not a number.
	 */
	private static final Object[][] ROWS = { { "10", "1,234.5" }, { "9", 9 }, { "abc", "<1.0E-8" }, { "1,5", "0.25" } };

	private List<Object> sortedColumn(int column) throws Exception {
		DefaultTableModel model = new DefaultTableModel(ROWS, new Object[] { "Type", "Frequency" });
		GCRowSorter sorter = new GCRowSorter(model, 0);
		CountDownLatch done = new CountDownLatch(1);
		// The latch counts down from the display listener, so the await below returns only once
		// the sorter has shown the new order.
		sorter.addDisplayListener(done::countDown);
		// setSortKeys runs on the event thread, as Swing components require.
		SwingUtilities.invokeAndWait(() -> sorter.setSortKeys(List.of(new RowSorter.SortKey(column, SortOrder.ASCENDING))));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		List<Object> values = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			// Each view row is mapped back to its model row, so the list holds the column's values
			// in sorted order.
			values.add(model.getValueAt(sorter.convertRowIndexToModel(row), column));
		}
		return values;
	}

	@Test
	void numericColumnSortsByValue() throws Exception {
		// By value: below 1.0E-8, then 0.25, then the Integer 9, then 1,234.5 read as 1234.5.
		assertEquals(List.of("<1.0E-8", "0.25", 9, "1,234.5"), sortedColumn(1));
	}

	@Test
	void typeColumnSortsAsText() throws Exception {
		// Compared as text, character by character: "1,5" < "10" < "9" < "abc", so "9" sorts after
		// "10".
		assertEquals(List.of("1,5", "10", "9", "abc"), sortedColumn(0));
	}
}
