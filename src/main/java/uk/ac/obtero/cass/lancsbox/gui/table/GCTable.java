package uk.ac.obtero.cass.lancsbox.gui.table;

import com.esotericsoftware.minlog.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.SwingHelper;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;
import uk.ac.obtero.cass.lancsbox.gui.popups.FilterPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.Filterable;
import uk.ac.obtero.cass.lancsbox.gui.popups.KwicPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.WhelkPopup;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

/**
 * This is the superclass for all table implementations within ObteroBox.
 * <p>
 * DEVELOPERS: this class should be extended rather than {@link JTable} to ensure
 * features and sorting consistency to the interface.
 */

public class GCTable extends JTable implements Filterable, Sortable, KeyListener {
	
	/** Default normalization value */
	public static final float NORMALIZE = 10000F;
	
	/** Colour for selected table cells */
	public static final Color SELECTION_BACKGROUND	= GUISettingsManager.getColor("colours.bar", Color.BLACK);
	/** Colour of table text */
	public static final Color SELECTION_TEXT		= GUISettingsManager.getColor("colours.text", Color.BLACK);
	/** Colour of text in selected table cells */
	public static final Color SELECTION_FOREGROUND	= Color.WHITE;

	/** Default font size in the table */
	public static final float FONT_SIZE = GUISettingsManager.getInt("fonts.table.size");

	/** List of popups */
	protected ArrayList<JDialog> popups = null;

	/** List of filters applied to the table */
	protected Map<String, FilterType> filters = new HashMap<String, FilterType>();

	/** List of corpora attached to the table */
	protected ArrayList<Corpus> corpora = new ArrayList<Corpus>();
	/** Corpus holding a list of rules for cleaning words */
	protected Corpus punctuationCleaner = null;
	
	/** List of classes implementing data update listeners */
	protected ArrayList<DisplayedRowsChangeListener> displayListeners = new ArrayList<DisplayedRowsChangeListener>();

	/** Column index holding the most important column (that which is clicked to show popups, used for whelk) */
	protected int typeColumnIndex = -1;
	/** Frequency list the table is of */
	protected Corpus.FL frequencyList = Corpus.FL.TOKEN;
	/** Display mode table is set to */
	protected Token.DM displayMode = Token.DM.TOKEN;

	/** Number of hits returned in a search */
	protected int hits = 0;
	/** Number of words total in a search */
	protected int wordTotal = 0;

	/** Does the table use filters to manipulate the view */
	protected boolean isUseFilterPopup = true;
	
	/** Last row scrolled to so keyboard selections can be navigated */
	protected int lastScrolledTo  = 0;
	/** Should popups use whelk structure */
	protected boolean useWhelkPopups = false;
	/** {@link #requestFocus()} on tables after turning off until next search */
	protected boolean isSearchRequestFocus = true;
	
	/**
	 * Normalizes a frequency over a fixed value.
	 * @param freq Frequency wishing to be normalized
	 * @param total Total of the frequency
	 * @param normalizer Value to normalize over (eg 10000)
	 * @return The normalized value.
	 */
	public static final float normalize(float freq, float total, float normalizer) {

		// A zero total gives 0 rather than NaN or infinity. Example: freq 5, total 2000,
		// normalizer 10000 gives 25.
		if (total == 0) {
			return 0f;
		}

		float relFreq = freq / total;
		relFreq *= normalizer;

		return relFreq;
	}
	/**
	 * Normalizes a frequency over the fixed value {@link #NORMALIZE}.
	 * @param freq Frequency wishing to be normalized
	 * @param total Total of the frequency
	 * @return The newly normalized value.
	 */
	public static final float normalize(float freq, float total) {
		return normalize(freq, total, NORMALIZE);
	}

	/**
	 * Normalizes a frequency over a fixed value.
	 * @param freq Frequency wishing to be normalized
	 * @param total Total of the frequency
	 * @param normalizer Value to normalize over (eg 10000)
	 * @return The newly normalized value.
	 */
	public static final double normalize(double freq, double total, double normalizer) {

		// Same rule as the float version: a zero total gives 0, e.g. 5 of 2000 over 10000 gives
		// 25.
		if (total == 0) {
			return 0D;
		}

		double relFreq = freq / total;
		relFreq *= normalizer;

		return relFreq;
	}
	/**
	 * Normalizes a frequency over the fixed value {@link #NORMALIZE}.
	 * @param freq Frequency wishing to be normalized
	 * @param total Total of the frequency
	 * @return The newly normalized value.
	 */
	public static final double normalize(double freq, double total) {
		return normalize(freq, total, NORMALIZE);
	}

	/**
	 * Standard constructor initializes the table with no underlying model.
	 */
	public GCTable() {
		super();
		defaultFont();
		defaultInit();
		// The sorter is built in defaultInit while the column index is still -1; this call passes
		// the real index to it and to the mouse listener.
		setTypeColumnIndex(-1);
	}

	/**
	 * Constructor taking a table model to initialize the table
	 * @param model The table model
	 */
	public GCTable(TableModel model) {
		super(model);
		defaultFont();
		defaultInit();
		setTypeColumnIndex(-1);
	}

	/**
	 * Constructor taking a table model to initialize the table with a given primary index (for use in popups and whelks)
	 * @param model The table model
	 * @param typeColumnIndex The index of the primary column to use for main operations
	 */
	public GCTable(TableModel model, int typeColumnIndex) {
		super(model);
		defaultFont();
		defaultInit();
		setTypeColumnIndex(typeColumnIndex);
	}

	/**
	 * Sets the primary index column
	 * @param typeColumnIndex  Index of the primary column to use for main operations
	 */
	public void setTypeColumnIndex(int typeColumnIndex) {
		this.typeColumnIndex = typeColumnIndex;

		RowSorter<? extends TableModel> sorter = this.getRowSorter();
		if (sorter != null && sorter instanceof GCRowSorter) {
			((GCRowSorter) this.getRowSorter()).setTypeColumn(typeColumnIndex);
		}

		GCTableMouseListener ml;
		boolean found = false;

		// An existing listener is reused so repeated calls do not stack duplicate popups. Only
		// when none exists is one added, to both the body and the header, since header clicks open
		// filters.
		for (MouseListener listener : this.getMouseListeners()) {
			if (listener instanceof GCTableMouseListener) {
				ml = (GCTableMouseListener) listener;
				ml.setTypeColumn(typeColumnIndex);
				found = true;
			}
		}

		if (!found) {
			ml = new GCTableMouseListener(this, typeColumnIndex);
			this.addMouseListener(ml);
			getTableHeader().addMouseListener(ml);
		}
	}

	/**
	 * Sets the frequency list the table is of
	 * @param frequencyList The frequency list
	 */
	public void setFrequencyList(Corpus.FL frequencyList) {
		this.frequencyList = frequencyList;
	}

	/**
	 * Sets the display mode the table should use
	 * @param displayMode Display mode type
	 */
	public void setDisplayMode(Token.DM displayMode) {
		this.displayMode = displayMode;
	}

	/**
	 * Gets the display mode the table is using
	 * @return Display mode the table uses
	 */
	public Token.DM getDisplayMode() {
		return displayMode;
	}

	/**
	 * Sets whether {@link #requestFocus()} is called when the next search completes.
	 * @param isSearchRequestFocus Should table focus be requested
	 */
	public void isSearchRequestFocus(boolean isSearchRequestFocus) {
		this.isSearchRequestFocus = isSearchRequestFocus;
	}

	/**
	 * Gets the primary index column for the table
	 * @return The index of the primary column to use for main operations
	 */
	public int getTypeColumnIndex() {
		return this.typeColumnIndex;
	}

	/**
	 * Use whelk popups where appropriate
	 * @param useWhelkPopups Should whelk popups (KWIC/concgrams) be used
	 */
	public void useWhelkPopups(boolean useWhelkPopups) {
		this.useWhelkPopups = useWhelkPopups;
	}

	/**
	 * Add a corpus attached to the table
	 * @param corpus Corpus to be added to the table
	 */
	public void addCorpus(Corpus corpus) {
		corpora.add(corpus);
	}

	/**
	 * Clear any corpora attached to the table
	 */
	public void clearCorpora() {
		corpora.clear();
	}

	/**
	 * Get total hits for any active searches
	 * @return Number of hits returned in a search
	 */
	public int getHits() {
		return hits;
	}

	/**
	 * Get the N (number of words in search results) out of the total 
	 * @return  Number of words in total
	 */
	public int getHitsOutOf() {
		return wordTotal;
	}

	/**
	 * Get the number of hits of the search normalized over {@link #NORMALIZE}
	 * @return Normalized count of hits in a search
	 */
	public float getHitsNormalised() {
		if (getHitsOutOf() == 0) {
			return 0;
		} else {
			// Example: 3 hits out of 600 windows gives 3 / 600 * 10000 = 50.
			return ( (float) getHits() ) / ( (float) this.getHitsOutOf() ) * NORMALIZE;
		}
	}

	/**
	 * Set a what punctuation cleaner the table should use
	 * @param rules The corpus representing a punctuation cleaning file
	 */
	public void setPunctuationCleaner(Corpus rules) {
		this.punctuationCleaner = rules;
	}

	/**
	 * Remove the punctuation cleaner
	 */
	public void removePunctuationCleaner() {
		this.punctuationCleaner = null;
	}

	/**
	 * Add a listener class for updating the data changes
	 * @param listener Display changes listener class
	 */
	public void addDataChangeListener(DisplayedRowsChangeListener listener) {
		this.displayListeners.add(listener);

		RowSorter<? extends TableModel> sort = this.getRowSorter();
		if (sort instanceof GCRowSorter) {
			GCRowSorter gcSort = (GCRowSorter) sort;
			gcSort.addDisplayListener(listener);
		}
	}

	/**
	 * Clear all listeners for updating the data changes
	 */
	public void clearDataChangeListener() {
		this.displayListeners.clear();

		RowSorter<? extends TableModel> sort = this.getRowSorter();
		if (sort instanceof GCRowSorter) {
			GCRowSorter gcSort = (GCRowSorter) sort;
			gcSort.clearDataChangeListener();
		}
	}
	
	/**
	 * The default initalization of the table
	 */
	private void defaultInit() {
		
		this.addKeyListener(this);
		this.setSelectionBackground(SELECTION_BACKGROUND);
		this.setSelectionForeground(SELECTION_FOREGROUND);

		this.defaultInitSorter();

		// These bindings go into the ancestor-of-focused map, where the table's own up/down row
		// actions are bound, and replace them.
		this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectskipperUp");
		ActionMap actions = this.getActionMap();
		actions.put("selectskipperUp", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				upPressed();
			}
		});
		this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectskipperDown");
		this.getActionMap().put("selectskipperDown", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				downPressed();
			}
		});
	}

	/**
	 * Initialize the sorter
	 */
	private void defaultInitSorter() {
		this.setRowSorter(new GCRowSorter(this.getModel(), this.typeColumnIndex));
	}

	/**
	 * Initialize the font
	 */
	private void defaultFont() {		
		float fontSize = FONT_SIZE; 
		this.setFontSize(fontSize);
	}

	/**
	 * Sets the font size for the table cells
	 * @param fontSize Size to make cells text
	 */
	private void setFontSize(float fontSize){
		Font newFont = this.getFont().deriveFont(fontSize);
		this.setFont(newFont);
		FontMetrics fm = this.getFontMetrics(newFont);
		// Row height only grows: it is raised to the font height plus 5 pixels of padding when too
		// small, and never reduced when the font shrinks.
		if(this.getRowHeight() < fm.getHeight()){
			this.setRowHeight(fm.getHeight()+5);
		}
		this.revalidate();		
	}
	


	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer r = super.getCellRenderer(row, column);
		if (r instanceof DefaultTableCellRenderer) {

			DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) r;
			// Renderers are shared between cells, so colours are set on every call; otherwise a
			// selected row's colours would carry over to the next cell painted. getSelectedRows is
			// ascending, as the binary search requires.
			if (Arrays.binarySearch(this.getSelectedRows(), row) >= 0) {
				renderer.setBackground(SELECTION_TEXT);
			} else {
				renderer.setBackground(SELECTION_FOREGROUND);
				renderer.setForeground(SELECTION_TEXT);
			}
		} else if (r instanceof JComponent) {

			JComponent renderer = (JComponent) r;
			if (Arrays.binarySearch(this.getSelectedRows(), row) >= 0) {
				renderer.setBackground(SELECTION_BACKGROUND);
			} else {
				renderer.setBackground(SELECTION_FOREGROUND);
				renderer.setForeground(SELECTION_BACKGROUND);
			}
		}
		return r;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer tcr, int row, int column) {
		Component prepared = super.prepareRenderer(tcr, row, column);
		// The custom font, when present, is applied only to the primary column.
		if (column == this.typeColumnIndex) {
			if (ObteroBox.CUSTOM_FONT != null) {
				prepared.setFont(ObteroBox.CUSTOM_FONT);
			}
		}

		// Cells the model reports as not editable are drawn disabled.
		boolean isEditable = this.getModel().isCellEditable(convertRowIndexToModel(row), convertColumnIndexToModel(column));
		prepared.setEnabled(isEditable);

		return prepared;
	}

	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		Component prepared = super.prepareEditor(editor, row, column);

		boolean isEditable = this.getModel().isCellEditable(convertRowIndexToModel(row), convertColumnIndexToModel(column));
		prepared.setEnabled(isEditable);

		return prepared;
	}

	@Override
	public void setModel(final TableModel dataModel) {
		super.setModel(dataModel);

		// The sorter keeps its own model reference and listener list, so both are updated whenever
		// the model is replaced. When JTable's constructor calls this method no sorter exists yet,
		// so this block is skipped.
		RowSorter<? extends TableModel> sort = this.getRowSorter();
		if (sort instanceof GCRowSorter) {
			GCRowSorter gcSort = (GCRowSorter) sort;
			gcSort.setModel(dataModel);
			gcSort.setDisplayListeners(this.displayListeners);
		}

		// Header renderers are reapplied for each column of the new model; columns are found by
		// name, so two columns with the same name share one lookup.
		for (int col = 0; col < dataModel.getColumnCount(); col++) {
			this.getColumn(this.getColumnName(col)).setHeaderRenderer(new GCHeaderRenderer());
		}

		try {
			// Fired after the sorter holds the new model so the view and sort reflect its rows.
			if (dataModel instanceof DefaultTableModel) {
				((DefaultTableModel) dataModel).fireTableDataChanged();
			}
		} catch (Exception e) {
			Log.debug("Could not update table: ", e);
		}
	}

	/**
	 * Get the correct icon based on the sort direction and if the UI should display that icon
	 * @param direction Order direction to be displayed
	 * @param value Value of the component
	 * @param row Row of the table
	 * @param column Column of the table
	 * @param filterApplied Should the filter require the filter icon
	 * @return The icon to display
	 */
	public Icon getHeaderIcon(SortOrder direction, Object value, int row, int column, boolean filterApplied) {
		// No sort and no filter falls through to null, so the header shows no icon.
		if (direction == null && filterApplied) {
			return GUISettingsManager.getIcon("icons.sort.filter");
		} else if (direction != null && direction == SortOrder.ASCENDING && !filterApplied) {
			return GUISettingsManager.getIcon("icons.sort.ascending");
		} else if (direction != null && direction == SortOrder.ASCENDING && filterApplied) {
			return GUISettingsManager.getIcon("icons.sort.ascending.filtered");
		} else if (direction != null && direction == SortOrder.DESCENDING && !filterApplied) {
			return GUISettingsManager.getIcon("icons.sort.descending");
		} else if (direction != null && direction == SortOrder.DESCENDING && filterApplied) {
			return GUISettingsManager.getIcon("icons.sort.descending.filtered");
		} else {
			return null;
		}
	}

	/**
	 * Only cells holding Boolean values (check boxes) are editable
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		// Editability follows the cell's value type: only Boolean values, shown as check boxes,
		// can be edited. getValueAt takes the view's row and column to the model's.
		Object comp = getValueAt(row, column);
		return comp instanceof Boolean;
	}

	/**
	 * Searches the table at a given index, runs on separate thread without a callback.
	 * @param search Search term object holding term and search parameters in
	 * @param columnId Column for the search to be run on
	 */
	public void search(final SearchTerm search, final int columnId) {
		this.search(search, columnId, -1, null);
	}

	/**
	 * Searches the table, runs on separate thread. Call back from the thread is possible once complete.
	 * @param search Search term object holding term and search parameters in
	 * @param columnId Column for the search to be run on
	 * @param stopAt Number to stop the search on, -1 disables this
	 * @param callback Callback for search completion
	 */
	public void search(final SearchTerm search, final int columnId, final int stopAt, final SearchCallback callback) {
		search(search, columnId, stopAt, true, callback);
	}
	/**
	 * Searches the table, runs on separate thread. Call back from the thread is possible once complete.
	 * @param search Search term object holding term and search parameters in
	 * @param columnId Column for the search to be run on
	 * @param stopAt Number to stop the search on, -1 disables this
	 * @param callback Callback for search completion
	 * @param isInteractive Should the search report its progress to the status bar
	 */
	public void search(final SearchTerm search, final int columnId, final int stopAt, final boolean isInteractive, final SearchCallback callback) {

		// Zero or any negative stopAt means every match is selected; only values of 1 or more
		// limit it.
		final boolean hasStop = stopAt > 0;
		SwingWorker searchThread = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {

				int rows = getRowCount();
				final ListSelectionModel selection = getSelectionModel();
				selection.clearSelection();

				int firstIndex = -1;
				hits = 0;
				wordTotal = 0;

				ProgressListener progress = null;
				if (isInteractive) {
					progress = GUIUtils.status;
					if (progress != null) {
						progress.setMessage("Searching");
						progress.setProgress(0);
						progress.setProgressScale(getRowCount());
					}
				}

				for (int row = 0; row < rows; row++) {
					String rawValue = getValueAt(row, columnId).toString();
					String[] value = GUIUtils.defaultSplit(rawValue);

					if (punctuationCleaner != null) {
						value = GUIUtils.removePunctuationAndSplit(rawValue, punctuationCleaner.getPunctuationChars(), punctuationCleaner.getWordSplitChars());
					}

					int max = search.sizeOfTerms();

					for (int pos = 0; pos < value.length; pos++) {
						// Each position opens a window of as many words as the search has terms,
						// e.g. 2 terms over "a b c" gives "a b" and "b c". Positions whose window
						// would run past the last word are skipped and not counted.
						int start = pos, end = pos + (max - 1);

						if (end < value.length) {
							String window = value[start];
							for (int i = start + 1; i <= end; i++) {
								window += " " + value[i];
							}
							boolean pass = search.matches(window);
							// With a stop value, only the stopAt-th match is selected. The check
							// runs before hits is incremented, so stopAt 3 selects the row holding
							// the third match only, while later matches are still counted.
							boolean nthMatch = hasStop && hits == stopAt - 1;
							if (pass) {
								if (!hasStop || nthMatch) {
									if (firstIndex < 0) {
										firstIndex = row;
									}

									final int finalRow = row;
									// Selection changes are handed to SwingHelper.maybeInvokeLater
									// rather than applied from the worker thread. finalRow is
									// copied because the loop variable cannot be captured.
									SwingHelper.maybeInvokeLater(new Runnable() {
										@Override
										public void run() {
											selection.addSelectionInterval(finalRow, finalRow);
										}
									});
								}
								hits++;
							}
							// wordTotal counts windows examined, not raw words. With one term the
							// two are equal; with 2 terms a 5-word row adds 4.
							wordTotal++;
						}
					}

					if (progress != null) {
						progress.incrementProgress();
					}
				}

				//If at least one row was found, scroll it into view
				if (firstIndex >= 0) {
					// Scrolls to the lowest selected row, which is not necessarily firstIndex when
					// selection was limited by stopAt.
					SwingHelper.maybeInvokeLater(new Runnable() {
						@Override
						public void run() {
							scrollToRow(getSelectedRow());
						}
					});
				}

				return null;
			}

			@Override
			protected void done() {
				// get() rethrows anything thrown in doInBackground. On failure the callback is not
				// run and focus is left alone.
				try {
					get();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				} catch (ExecutionException e) {
					e.printStackTrace();
					return;
				}

				if (callback != null) {
					callback.searchComplete();
				}
				// A false flag suppresses focus for this one search only and is then reset, so the
				// next search requests focus again.
				if (isSearchRequestFocus) {
					requestFocus();
				} else {
					isSearchRequestFocus = true;
				}

				repaint();
				invalidate();

				super.done();
			}
		};
		searchThread.execute();
	}

	/**
	 * Scrolls the table to a given row
	 * @param row Row to scroll to
	 */
	protected void scrollToRow(int row) {
		Rectangle cellRect = getCellRect(row, typeColumnIndex, true);
		JViewport parent = (JViewport) getParent();
		Rectangle parentRect = parent.getVisibleRect();
		// The target area is widened to the viewport's full size so the row is brought to the top
		// of the view. The parent must be a JViewport.
		cellRect = new Rectangle(cellRect.x, cellRect.y, parentRect.width, parentRect.height);
		this.scrollRectToVisible(cellRect);

		// Recorded so multi-row key navigation knows where to continue from.
		lastScrolledTo  = row;
	}

	/**
	 * Set multiple filters
	 * @param filterList List of filters to be used
	 */
	public void setFilter(ArrayList<FilterType> filterList) {
		// A null list means no filtering. If the sorter was removed, a new default one is created
		// before the filter is set.
		if (filterList == null) {
			filterList = new ArrayList<FilterType>();
		}
		TableRowSorter sorter = (TableRowSorter) this.getRowSorter();
		if (sorter == null) {
			this.defaultInitSorter();
			sorter = (TableRowSorter) this.getRowSorter();
		}
		sorter.setRowFilter(new GCStringFilter(filterList, "", ""));
	}

	/**
	 * Get all filters
	 * @return List of filters currently in use
	 */
	public ArrayList<FilterType> getFilters() {
		return new ArrayList<FilterType>(filters.values());
	}

	/**
	 * Add a new filter to be applied to a table
	 * @param column Column to apply the filter to
	 * @param value Filter value
	 * @param caseSensitive Is the filter case sensitive
	 * @param useWholeWords Apply filter to whole words only
	 * @param isAndOr Is this an AND filter (true) or OR filter (false)? (<=> isAnd: ANDs, !isAnd OR)
	 * @param isNegation Is this a positive or negative (excluding) filter
	 */
	public void addFilterToList(String column, String value, boolean caseSensitive, boolean useWholeWords, boolean isAndOr, boolean isNegation) {
		// An empty value removes that column's filter. Each column holds at most one filter, and a
		// later one replaces the earlier. Nothing is applied until updateFilterUI.
		if (value.isEmpty()) {
			filters.remove(column);
		} else {
			FilterType filter = new FilterType(column, value, caseSensitive, useWholeWords);
			filter.isAndOr(isAndOr);
			filter.isNegation(isNegation);
			filters.put(column, filter);
		}
	}

	@Override
	public void addFilterToList(FilterType filter) {
		filters.put(filter.getColumn(), filter);
	}

	@Override
	public void clearFilters() {
		filters.clear();
		this.updateFilterUI();
	}

	@Override
	public void updateFilterUI() {
		this.setFilter(this.getFilters());
		this.getTableHeader().repaint();
	}

	@Override
	public void repaint() {
		super.repaint();
	}

	@Override
	public void sortComplete() {
	}

	/** Up key pressed in the table */
	protected void upPressed() {
		changeSelection(true);
	}
	
	/** Down key pressed in the table */
	protected void downPressed() {
		changeSelection(false);
	}
	
	/**
	 * Move the selection of the table up or down one row
	 * @param isUpKey Is it a move up? If false, is a move down
	 */
	protected void changeSelection(boolean isUpKey) {
		// With zero or one selected row the selection itself moves. With none selected, down
		// selects row 0 and up does nothing. Moves stop at the first and last rows.
		if (this.getSelectedRowCount() <= 1) {
			int current = this.getSelectedRow();
			int next = -1;
			
			if (isUpKey && current > 0) {
				next = current - 1;
				changeSelection(next, typeColumnIndex, false, false);
			} else if (!isUpKey && current < this.getRowCount() - 1) {
				next = current + 1;
				changeSelection(next, typeColumnIndex, false, false);
			}
			
		} else {
			boolean isPrev =  isUpKey;
			boolean isNext = !isUpKey;

			if (isPrev || isNext) {
				// With several rows selected, the selection is kept and the view cycles through
				// selected rows, starting from the row last scrolled to. If that row is no longer
				// selected, nothing happens.
				int current = lastScrolledTo;

				int[] selections = getSelectedRows();
				int direction = 1;
				int reset = 0;
				if (isPrev) {
					direction = -1;
					reset = selections.length - 1;
				}
				for (int i = 0; i < selections.length; i++) {
					int row = selections[i];
					if (row == current) {
						int target = i+direction;
						// Wraps around the ends, e.g. selected rows 2, 7, 9 with 9 last shown:
						// down goes to 2; from 2, up goes to 9.
						if ((selections.length <= target && isNext) || (target < 0 && isPrev)) {
							target = reset;
						}
						int scrollTo = selections[target];
						scrollToRow(scrollTo);
						break;
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		boolean ctrl = e.isControlDown() || e.isMetaDown(); // ctrl on MS, cmd a Apple
		// Several keys are accepted for each direction. Command counts as control, and each press
		// changes the size by one point.
		boolean minus = key == KeyEvent.VK_MINUS || key == KeyEvent.VK_SUBTRACT || key == KeyEvent.VK_SLASH;
		boolean plus  = key == KeyEvent.VK_PLUS  || key == KeyEvent.VK_ADD || key == KeyEvent.VK_EQUALS || key == KeyEvent.VK_CLOSE_BRACKET;

		if (ctrl && plus) {
			float size = getFont().getSize() + 1F;
			setFontSize(size);
		} else if (ctrl && minus) {
			float size = getFont().getSize() - 1F;
			setFontSize(size);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Listener class for the mouse actions on the GC Table.
	 * Hints allows to set FilterPopup if used and displays KWIC stuff by default.
	 */
	public class GCTableMouseListener implements MouseListener {

		/** Index of the primary column to use for main operations */
		private int typeColumn = -1;
		/** Table that is attached to the listener */
		private GCTable table = null;

		/**
		 * Constructor setting table and primary column index for the listener
		 * @param table Table attached to the listener
		 * @param typeColumn Index of the primary column to use for main operations
		 */
		public GCTableMouseListener(GCTable table, int typeColumn) {
			this.table = table;

			setTypeColumn(typeColumn);
		}

		/**
		 * Setter method for index of the primary column to use for main operations
		 * @param typeColumn Index of the primary column to use for main operations
		 */
		public void setTypeColumn(int typeColumn) {
			this.typeColumn = typeColumn;
		}

		/**
		 * Right click popups filter dialog if set, otherwise pops KWIC on each selected row
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			boolean isHeader = e.getSource() instanceof JTableHeader;
			if (isHeader && GCTable.this.isUseFilterPopup) {
				if (GUIUtils.isRightClick(e)) {
					int columnIndex = GCTable.this.columnAtPoint(e.getPoint());
					String column = GCTable.this.getColumnName(columnIndex);
					FilterPopup popup = new FilterPopup(column, this.table);
					GUIUtils.showCustomPopup("Filter: " + column, popup);

					//On popup if filter exists, prefill the filter dialog and select it
					FilterType filter = GCTable.this.filters.get(column);
					// The dialog is prefilled after it is shown, so an existing filter on this
					// column can be edited rather than retyped.
					if (filter != null) {
						popup.setFilterText(filter.getValue(), filter.isNegation());
					}
				}
			} else if (this.typeColumn >= 0 && GUIUtils.isRightClick(e)) {
				if (GCTable.this.corpora == null || GCTable.this.corpora.isEmpty()) {
					return;
				}

				int row = GCTable.this.rowAtPoint(e.getPoint());
				GCTable.this.clearSelection();
				GCTable.this.addRowSelectionInterval(row, row);

				// One KWIC worker runs per attached corpus; count sets each popup's offset.
				int count = 0;
				for (Corpus c : GCTable.this.corpora) {
					String type = GCTable.this.getValueAt(row, this.typeColumn).toString();

					boolean old = true;
					if (old) {
						SwingWorker worker = new KwicPopupThread(c, type, count, GCTable.this.frequencyList, GCTable.this.displayMode);
						worker.execute();
					}
					count++;
				}
			}
		}

		/** Not set */
		@Override
		public void mousePressed(MouseEvent e) {
		}

		/** Not set */
		@Override
		public void mouseReleased(MouseEvent e) {
		}

		/** Not set */
		@Override
		public void mouseEntered(MouseEvent e) {
		}

		/** Not set */
		@Override
		public void mouseExited(MouseEvent e) {
		}

	}

	/**
	 * Concurrent thread for running KWIC for on one type on a corpus.
	 * Produces a {@link KwicPopup} once completed.
	 */
	public class KwicPopupThread extends SwingWorker<KWIC, Object>{
		/** The corpus order in the table */
		int order = 0;
		/** The corpus to run the KWIC on */
		Corpus c = null;
		/** The type to use in the KWIC search */
		String type = null;
		/** The frequency list the table refers to */
		Corpus.FL frequencyList = null;
		/** The display mode the table refers to */
		Token.DM displayMode = null;
		/** Location of the mouse to use for popping the KWIC at */
		Point location;

		/**
		 * Constructor for the KWIC thread and popup
		 * @param c Corpus to run KWIC on
		 * @param type Type to run KWIC on
		 * @param order Order of table popup was called on
		 * @param frequencyList Which frequency list is the table displaying
		 * @param displayMode Which display mode is the table displaying
		 */
		public KwicPopupThread(Corpus c, String type, int order, Corpus.FL frequencyList, Token.DM displayMode) {
			this.order = order;
			this.c = c;
			this.type = type;
			this.frequencyList = frequencyList;
			this.displayMode = displayMode;
		}

		/**
		 * Runs the KWIC thread
		 * @return The computed KWIC object
		 */
		@Override
		protected KWIC doInBackground() throws Exception {
			location = GUIUtils.getMouseLocation();
			// Popups from several corpora are offset 25 pixels per corpus so they do not cover
			// each other, e.g. the third corpus (order 2) opens 50,50 from the mouse.
			location.translate(25 * order, 25 * order);

			SearchTerm term = null;

			// Lemma types look like "head_POS" per word, space separated, e.g. "run_V". Types
			// without an underscore fall through to a plain term search.
			if (frequencyList == Corpus.FL.LEMMA && type.contains("_")) {
				String terms[] = type.split(" ");
				String allHead = "", allPos = "";
				boolean same = false, first = true;

				for (String t : terms) {
					String[] parts = t.split("_");
					String headword = parts[0];
					String groupedPos = parts[1];
					String pos = c.getRawPOS(groupedPos);
					// same is overwritten on every word, so only the last word decides whether the
					// tag field is used as is or wrapped in slashes.
					same = groupedPos.equals(pos);

					if (first) {
						allHead += headword;
						allPos += (same ? groupedPos : pos);
						first = false;
					} else {
						allHead += " " + headword;
						allPos += " " + (same ? groupedPos : pos);
					}
				}

				// Unless the last word's grouped tag equals its raw tag, the joined tags are
				// wrapped as "/.../".
				term = new SearchTerm("", allHead, same ? allPos : "/" + allPos + "/", "");
			} else if (frequencyList == Corpus.FL.POS) {
				term = new SearchTerm("", "", type, "");
			} else {
				term = new SearchTerm(type);
			}

			KWIC kwic = new KWIC(term, c, 7, 7);
			kwic.computeKWIC(GUIUtils.status, displayMode);

			return kwic;
		}

		/**
		 * Wait until completion of thread and then display the KWIC
		 * Saves new popup in global table popup list.
		 */
		@Override
		protected void done() {
			super.done();

			KWIC kwic = null;

			try {
				kwic = get();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			} catch (ExecutionException e) {
				e.printStackTrace();
				return;
			}

			JDialog kwicPopup = null;
			String title = c.getName()+": "+type;

			if (useWhelkPopups) {
				WhelkPopup panel = new WhelkPopup(kwic);
				kwicPopup = GUIUtils.showCustomPopup(title, panel, location);
			} else {
				KwicPopup panel = new KwicPopup(kwic);
				kwicPopup = GUIUtils.showCustomPopup(title, panel, location);

			}
			// popups stays null unless something assigns a list, in which case the dialog is shown
			// but not recorded.
			if (popups != null) { // save reference to popup in UI
				popups.add(kwicPopup);
			}
		}
	}

	/**
	 * Renderer class for components in the header
	 * Sets a border, icons for filters and ordering and index colours 
	 */
	public class GCHeaderRenderer implements TableCellRenderer {

		/** Renderer for the header to be styled from default */
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

		/**
		 * Constructor sets alignment up for header
		 */
		public GCHeaderRenderer() {
			this.setHeaderAlignment(SwingConstants.CENTER);
		}

		/**
		 * Set the header component alignment
		 * @param alignment Alignment of component
		 */
		public void setHeaderAlignment(int alignment) {
			renderer.setHorizontalAlignment(alignment);
		}

		/**
		 * Renderer for components
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			DefaultTableCellRenderer comp = (DefaultTableCellRenderer) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			//B = Selection Background, F = Selection Foreground
			comp.setBackground(SELECTION_BACKGROUND);		//B
			comp.setForeground(SELECTION_FOREGROUND);		//F
			comp.setBorder(new EtchedBorder(EtchedBorder.LOWERED, SELECTION_FOREGROUND, SELECTION_BACKGROUND));

			SortOrder sortDirection = null;
			boolean filterApplied = false;
			if (table.getRowSorter() != null) {
				List<? extends RowSorter.SortKey> sort = table.getRowSorter().getSortKeys();
				// Sorting is limited to one key: any extra keys are dropped here while the header
				// paints, so only the first sort column carries an icon.
				if (sort.size() > 1) {
					ArrayList<RowSorter.SortKey> newSort = new ArrayList<RowSorter.SortKey>();
					newSort.add(sort.get(0));
					table.getRowSorter().setSortKeys(newSort);
				}
				if (!sort.isEmpty()) {
					RowSorter.SortKey key = sort.get(0);
					if (key.getColumn() == column) {
						sortDirection = key.getSortOrder();
					}
				}

				try {
					// Filters are keyed by column name and looked up through the enclosing table,
					// not the table passed in. A failure here is treated as no filter.
					String colName = getColumnName(column);
					filterApplied = filters.get(colName) != null;
				} catch (Exception ex) { // Something has changed the column count!
					Log.error("Table model altered from the wrong thread.");
					filterApplied = false;
				}
			}

			comp.setIcon(getHeaderIcon(sortDirection, value, row, column, filterApplied));

			return comp;
		}
	}

}
