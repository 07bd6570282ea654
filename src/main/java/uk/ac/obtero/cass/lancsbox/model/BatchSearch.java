/*
 * Runs each search term read from a file in turn and saves each result to a chosen folder,
 * chaining the searches through callbacks. The constructor loads the terms, moves a WhelkPanel
 * into the companion slot, asks for an output folder and prepares the iterator. doInBackground
 * starts only the first search. Each search reports back to a Saver, which saves one or two
 * outputs and, once all have finished, calls searchNext for the next term. In Whelk mode, per-file
 * absolute and relative values are gathered into two summary tables, one column per term, and
 * written as CSV after the last term.
 */
package uk.ac.obtero.cass.lancsbox.model;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import uk.ac.obtero.cass.lancsbox.FileIO;
import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.gui.whelk.WhelkPanel;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

/**
 * Runs a batch search with the given set of search terms. This is, it generates
 * a key word in context (KWIC) concordance and a distribution graph file for
 * each search found in the given file and saves them to the given folder.
 */
public class BatchSearch extends SwingWorker<Object, Object> {

	protected GCPanel tool = null;
	protected GCPanel companion = null;
	protected LinkedHashMap<String, SearchTerm> searches = null;
	protected File file = null;
	/**
	 * Walks the search names in the order copied from the loaded map. It is shared by searchNext
	 * and Saver.saveComplete, and advances one term per completed save cycle.
	 */
	protected Iterator<String> current = null;
	protected ProgressListener progress = GUIUtils.status;
	/**
	 * Number of terms started so far. It is shown before being incremented, so the first term
	 * reports (0/n).
	 */
	protected int pos = 0;
	protected boolean isWhelk = false;
	protected DefaultTableModel absolute = null;
	protected DefaultTableModel relative = null;

	/**
	 * Generates a new batch search.
	 * 
	 * @param tool
	 *            The tool to use to perform search
	 * @param companion
	 *            The companion panel of the tool
	 * @param searchFile
	 *            The file containing the search terms
	 */
	public BatchSearch(GCPanel tool, GCPanel companion, File searchFile) {

		if (tool instanceof WhelkPanel) {

			// WhelkPanels have to be the companion. Tools that are Whelks
			// have to be swapped.
			GCPanel temp = companion;
			companion = tool;
			tool = temp;

		}

		this.tool = tool;
		this.companion = companion;

		// Whelk mode needs a WhelkPanel companion after the swap; it selects two saves per term
		// and the summary tables.
		isWhelk = (companion != null && companion instanceof WhelkPanel);

		try {

			HashMap<String, SearchTerm> orderless = FileIO
					.readSearches(searchFile);

			// Copying into a LinkedHashMap fixes one iteration order, used both for the summary
			// columns and for the iterator.
			searches = new LinkedHashMap<String, SearchTerm>(orderless);

		} catch (Exception err) {
			searches = new LinkedHashMap<String, SearchTerm>();
			GUIUtils.showWarning("No search term definitions were found in the given file.\n"
					+ " Check that is is the correct format.");
		}

		// With no terms, no folder is asked for and current stays null.
		if (!searches.isEmpty()) {

			file = GUIUtils.showFolderSelect(true, true);

			file.mkdirs();

			if (isWhelk) {

				initWhelkSummaries();

				String topFolder = file.getAbsolutePath() + ObteroBox.SEP
						+ "Concordances";

				new File(topFolder).mkdir();

				String bottomFolder = file.getAbsolutePath() + ObteroBox.SEP
						+ "Distributions";

				new File(bottomFolder).mkdir();

			}

			current = searches.keySet().iterator();

		}

	}

	/**
	 * Builds two empty tables with File and Tokens columns followed by one column per search name,
	 * so Saver can find each term's column by name.
	 */
	protected void initWhelkSummaries() {

		Vector<String> columns = new Vector<String>();

		columns.add("File");
		columns.add("Tokens");

		for (String search : searches.keySet()) {
			columns.add(search);
		}

		absolute = new DefaultTableModel(columns, 0);
		relative = new DefaultTableModel(columns, 0);

	}

	@Override
	protected Object doInBackground() throws Exception {

		if (current.hasNext()) {
			searchNext();
		}

		return null;

	}

	/**
	 * Starts one term: updates progress, then hands the search to the companion in Whelk mode or
	 * to the tool otherwise, with a Saver that expects two saves or one.
	 */
	private void searchNext() {

		String name = current.next();
		progress.setProgressScale(searches.size());
		progress.setProgress("Batch searching: " + name + ". (" + pos + "/"
				+ searches.size() + ")", pos);
		pos++;

		SearchTerm search = searches.get(name);

		if (isWhelk) {
			Saver saver = new Saver(tool, companion, name, 2);
			companion.search(search, saver);
		} else {
			tool.search(search, new Saver(tool, companion, name, 1));
		}

	}

	/**
	 * Callback for a single term: saves the result once the search completes and starts the next
	 * term once every expected save has reported back.
	 */
	private class Saver implements SearchCallback, SaveCallback {

		private GCPanel target = null;
		private GCPanel companion = null;
		private String name = null;
		private int saveCount = 0;
		private int savesFinished = 0;

		public Saver(GCPanel target, GCPanel companion, String name,
				int saveCount) {
			this.name = name;
			this.target = target;
			this.companion = companion;
			this.saveCount = saveCount;
		}

		@Override
		public synchronized void searchComplete() {

			if (!isWhelk) {

				progress.setMessage("Saving: " + name);

				File output = new File(file.getAbsoluteFile() + ObteroBox.SEP
						+ name);

				target.save(output, this);

			} else {

				WhelkPanel whelk = (WhelkPanel) companion;

				DefaultTableModel results = whelk.getData();

				// The first completed term fills the File and Tokens columns; later terms write
				// into the same rows, so the Whelk results must list files in the same row order
				// each time.
				boolean firstItem = absolute.getRowCount() == 0;

				if (firstItem) {

					for (int row = 0; row < results.getRowCount(); row++) {

						String filename = (String) results.getValueAt(row, 0);
						String tokens = results.getValueAt(row, 1).toString();

						Object[] rowData = { filename, tokens };

						relative.addRow(rowData);
						absolute.addRow(rowData);

					}

				}

				// Columns 2 and 3 of the Whelk results hold absolute and relative values; each
				// goes into this term's column of the matching summary table.
				for (int row = 0; row < results.getRowCount(); row++) {

					String abs = results.getValueAt(row, 2).toString();
					String rel = results.getValueAt(row, 3).toString();
					int absCol = absolute.findColumn(name);
					int relCol = relative.findColumn(name);
					absolute.setValueAt(abs, row, absCol);
					relative.setValueAt(rel, row, relCol);

				}

				File kwicOut = new File(file.getAbsoluteFile() + ObteroBox.SEP
						+ "Concordances" + ObteroBox.SEP + name);

				File whelkOut = new File(file.getAbsoluteFile() + ObteroBox.SEP
						+ "Distributions" + ObteroBox.SEP + name);

				// Two saves are started here, matching the saveCount of 2 given in Whelk mode.
				companion.save(whelkOut, this);
				target.save(kwicOut, this);

			}

		}

		@Override
		public synchronized void saveComplete() {

			savesFinished++;

			// Acts only after the last expected save, e.g. the second of two in Whelk mode.
			if (savesFinished >= saveCount) {

				// The graph is cleared only when another term follows, so the last result stays on
				// screen.
				if (target instanceof GraphPanel) {
					if (current.hasNext()) {
						((GraphPanel) target).clearGraph();
					}
				}

				progress.setMessage("Save complete.");
				if (current.hasNext()) {
					searchNext();
				} else {

					// Summary tables are written only after the final term, when every column has
					// been filled.
					if (isWhelk) {

						File absFile = new File(file.getAbsolutePath()
								+ ObteroBox.SEP + "absolute");
						File relFile = new File(file.getAbsolutePath()
								+ ObteroBox.SEP + "relative");

						GUIUtils.exportTableAsCSV(absFile, absolute, null);
						GUIUtils.exportTableAsCSV(relFile, relative, null);

					}

					GUIUtils.showInformation("Batch search complete.");
				}
			}
		}
	}

}
