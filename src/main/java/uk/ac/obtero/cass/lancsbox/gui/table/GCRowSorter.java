package uk.ac.obtero.cass.lancsbox.gui.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicRowFilter;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;

/**
 * Runs the inherited sort and filter on a SwingWorker so that large tables do not block the event
 * thread, then tells the display listeners.
 */
public class GCRowSorter extends TableRowSorter<TableModel> {

	protected ArrayList<DisplayedRowsChangeListener> displayListeners = new ArrayList<DisplayedRowsChangeListener>();

	private SwingWorker sortThread = null;

	// ---------------------------------------------------------------------------------------------------------------------------------
	public void setTypeColumn(int typeColumn) {
		this.typeColumn = typeColumn;
	}

	private int typeColumn = -1;

	// ---------------------------------------------------------------------------------------------------------------------------------
	public GCRowSorter() {
		super();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	public GCRowSorter(TableModel model, int typeColumn) {
		super(model);
		this.typeColumn = typeColumn;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	public void setDisplayListeners(ArrayList<DisplayedRowsChangeListener> displayListeners) {
		// This replaces the list itself, so addDisplayListener and clearDataChangeListener then
		// change the caller's list.
		this.displayListeners = displayListeners;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	public void addDisplayListener(DisplayedRowsChangeListener listener) {
		this.displayListeners.add(listener);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	public void clearDataChangeListener() {
		this.displayListeners.clear();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Note that in this method we return a comparator that compares numerically
	 * for all columns except the column specified by typeColumn, which is
	 * compared as strings.
	 * 
	 */
	@Override
	public Comparator<?> getComparator(int column) {
		// Each call gets its own comparator, so every column keeps its own numeric setting.
		// With typeColumn at its default of -1, every column compares as numbers.
		boolean useNumbers = column != typeColumn ? true : false;
		GCColumnComparitor columnComparator = new GCColumnComparitor();
		columnComparator.isUseNumbers(useNumbers);

		return columnComparator;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void sort() {
		// With no model, nothing runs and no listener is notified.
		if (this.getModel() == null) {
			return;
		}

		// The row count is taken here on the calling thread; it is used as the progress scale and
		// as the final progress value.
		final int max = this.getModel().getRowCount();

		final ProgressListener pl = GUIUtils.status;
		if (pl != null) {
			pl.showProgress(true);
			pl.setProgressScale(max);
			pl.setProgress("Filtering", 0);
		}

		// Only a KwicRowFilter is given the progress listener, so other filters give no per-row
		// progress.
		if (this.getRowFilter() instanceof KwicRowFilter) {
			KwicRowFilter filter = (KwicRowFilter) this.getRowFilter();
			filter.setProgressListener(pl);
		}

		sortThread = new SwingWorker() {
			@Override
			protected Object doInBackground() throws Exception {
				// This goes through superSort because, inside the anonymous class, "super" would
				// refer to SwingWorker, not to TableRowSorter.
				superSort();
				return null;
			}

			// -----------------------------------------------------------------------------------------------------------------------
			@Override
			protected void done() {
				// SwingWorker runs done() on the event dispatch thread, so the progress and
				// listener updates below happen there.
				super.done();

				if (pl != null) {
					pl.setProgress(max);
					pl.setMessage("Filtering complete");
					pl.showProgress(false);
				}
				sortThread = null;
				for (DisplayedRowsChangeListener listener : displayListeners) {
					listener.displayChanged();
				}
			}
		};
		sortThread.execute();

	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public int convertRowIndexToModel(int index) {
		try {
			// An out-of-range view index gives -1 instead of an exception; callers must check for
			// -1.
			return super.convertRowIndexToModel(index);
		} catch (ArrayIndexOutOfBoundsException iob) {
			return -1;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// New keys re-sort rows already sorted on the calling thread: not while a sort runs on its worker.
	@Override
	public synchronized void setSortKeys(List<? extends SortKey> sortKeys) {
		super.setSortKeys(sortKeys);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// One sort at a time: a model change and new sort keys each start a sort, and two sorts of one
	// sorter at once mix up its rows.
	private synchronized void superSort() {
		super.sort();
	}

}
