/*
 * Builds the table model for a KWIC (key word in context) concordance. The columns are index,
 * file, left context L1..Ln, node and right context R1..Rn. Construction stores the KWIC, builds
 * the model and facade in initKwicDisplay, then creates the sorter. sort, isRandom, setIsRandom
 * and toggleRandomSubset all use that sorter, so they need the KWIC constructor. For a
 * restricted-access corpus, results covering more than 40% of its tokens are refused with a
 * warning.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.panel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.RowSorter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FacadeTableModel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicRowFilter;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicTableSorter;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

public class KwicTableExt {
	/**
	 * Selects the frequency list whose total token count the restricted-access check divides by.
	 */
	protected Corpus.FL frequencyList = Corpus.FL.TOKEN;

	public final static Color HIGHLIGHT = GUISettingsManager.getColor(
			"colours.kwic.highlight", Color.blue);

	public final static Color HIGHLIGHT_NOT = GUISettingsManager.getColor(
			"colours.kwic.highlight_not", Color.gray);

	public final static Color NODE_COLOUR = GUISettingsManager.getColor(
			"colours.kwic.node", Color.red);

	private static final int MAX_NODE_WIDTH = 100;

	/* this is hopefully a constant, as it should be the same on all KWIC views*/
	public static final String INDEX_COLUMN = "Index";

	public static final int FILE_COLUMN_INDEX = 1;

	public static final String LEFT_COLUMN = "Left";

	public static final String RIGHT_COLUMN = "Right";


	private boolean toggle = true;

	private boolean toggleRandomSample = false;

	private boolean isInitialised = false;

	private DefaultTableCellRenderer leftRenderer = null;

	private DefaultTableCellRenderer nodeRenderer = null;

	private DefaultTableCellRenderer rightRenderer = null;

	private DefaultTableCellRenderer plainRenderer = null;

	private FacadeTableModel facade = null;
	
	private DefaultTableModel originalModel = null;

	private KwicTableSorter sort = null;

	private KWIC kwic = null;

	private boolean rightToLeft = GUISettingsManager
	.getInt("display.default.RtoL") > 0;
	private static final boolean DEFAULT_RIGHT_TO_LEFT = GUISettingsManager
	.getInt("display.default.RtoL") > 0;

	public KwicTableExt() {
	}
	
	public KwicTableExt(KWIC kwic) {
		this();
		this.kwic = kwic;
		initKwicDisplay();
		sort = new KwicTableSorter(this.kwic.getCorpus(), originalModel, facade, toggle);
	}

	public void initKwicDisplay() {
		Vector<String> colNames = new Vector<String>();

		colNames.add(INDEX_COLUMN);
		colNames.add("File");

		// Left columns count down toward the node, so a left span of 3 gives L3, L2, L1, Node.
		for (int i = kwic.getLeft(); i > 0; i--) {
			colNames.add("L" + i);
		}

		colNames.add("Node");

		for (int i = 1; i <= kwic.getRight(); i++) {
			colNames.add("R" + i);
		}
		
		Corpus corpus = kwic.getCorpus();
        boolean restricted = corpus.isRestrictedAccess();

        // Restricted corpora may only show up to 40% of their tokens at once
        if (restricted) {
            // For example, 500 occurrences in a 1,000-token corpus gives 50%, which is above the
            // limit.
            float n = kwic.getOccurrenceTokenIndexs().size();
            float total = corpus.getFrequencyList(frequencyList).n();
            float percent = (n / total) * 100;

            boolean tooMuch = percent > 40;

            if (tooMuch) {
                GUIUtils.showWarning("Your search results exceeded the amount of a restricted access corpus that can be viewed at one time.\n Please use a more restricted search.");
                // Returning here leaves originalModel and facade null and isInitialised false, and
                // the constructor then builds the sorter from those nulls.
                return;
            }
        }

		DefaultTableModel model = new DefaultTableModel(kwic.getKWIC(),
				colNames);
		originalModel = model;
		// Does nothing until a sorter exists, which is the case during construction because sort
		// is assigned only after initKwicDisplay returns.
		setModel(model);
		facade = new FacadeTableModel(model, kwic);
		isInitialised = true;

	}
	
	public void init() {
	}

	public KWIC getKwic() {
		return this.kwic;
	}

	public boolean getViewMode() {
		return toggle;
	}

	public void sort() {
		sort.sort();
	}

	public boolean isRandom() {
		return sort.isRandom();
	}

	public void setIsRandom(
			boolean random) {
		sort.setIsRandom(random);
	}

	public void toggleRandomSubset() {

		int numRandomSamples = 10;

		// Ten or fewer rows cannot be sampled, so the toggle state stays unchanged.
		if (this.getTableModel().getRowCount() <= numRandomSamples) {
			return;
		}

		toggleRandomSample = !toggleRandomSample;

		if (toggleRandomSample) {

			ArrayList<FilterType> randomFilter = new ArrayList<FilterType>();

			for (int i = 0; i < numRandomSamples; i++) {
				Random rnd = new Random();
				// Draws an index from 1 to size-1, and the ten draws may repeat.
				int randomNumber = rnd.nextInt(kwic.getKWIC().size() - 1) + 1;
				FilterType filter = new FilterType("Index", "" + randomNumber, false, false);
				randomFilter.add(filter);
			}

			KwicRowFilter rowFilter = (KwicRowFilter) sort.getRowFilter();
		} else {
			// Turning sampling off clears any index filter on the sorter's row filter before the
			// table is re-sorted.
			KwicRowFilter filter = (KwicRowFilter) sort.getRowFilter();
			filter.removeIndexFilter();
		}
		sort.sort();
	}

	public void setModel(TableModel dataModel) {

		if (sort == null || dataModel == null) {
			return;
		}

		// Applies the sort keys that the sorter's toggle returns; the given model is checked only
		// for null.
		List<RowSorter.SortKey> keys = sort.toggle();
		sort.setSortKeys(keys);
	}
	
	public void clear() {
		// Without a facade, which happens when the restricted check refused the results, there is
		// nothing to clear.
		if (getFacade() != null) {
			getFacade().clear();
		}
	}

	public DefaultTableModel getTableModel() {
		return originalModel;
	}

	public FacadeTableModel getFacade() {
		return this.facade;
	}

};
