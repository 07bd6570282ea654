/*
 * Shows the outgoing collocates of one graph node in a sortable, filterable table, under a large
 * node label and a one-line summary of frequency, collocate count and shared collocates.
 * displayNode rebuilds the table model from the node's stats and the GraphScene renderer, records
 * each collocate's row index per node, puts back the earlier filters and sorts by the statistic.
 * Selection moves both ways: valueChanged forwards a user's row choice to the renderer, and select
 * lets callers pick a row without feeding back. The renderer must be set before nodes are shown or
 * rows are clicked, since most paths call it directly.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.esotericsoftware.minlog.Log;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Arrow;
import uk.ac.obtero.cass.lancsbox.gui.popups.CodePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.SharedCollsPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.DisplayedRowsChangeListener;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;

public class TablePanel extends JPanel implements ActionListener, MouseListener, ListSelectionListener, DisplayedRowsChangeListener {

    /**
     * Put in the status column for collocates that are open nodes in the renderer; valueChanged
     * compares the cell text with this to tell them apart from plain collocates.
     */
    private static final String ICON_NODE = "\u25CF";
    private static final String ICON_COLLOCATE = "\u25CB";
    /**
     * These indexes follow the order of COLUMNS and serve as both model and column-model
     * positions, so any new column must keep the two in step.
     */
    public final static int INDEX_COLUMN = 0;
    public final static int NODE_ICON_COLUMN = 1;
    public final static int LR_COLUMN = 2;
    public final static int TYPE_COLUMN = 3;
    public final static int STAT_COLUMN = 4;
    public final static int BI_STAT_COLUMN = 5;
    public final static int F_COLL_COLUMN = 6;
    public final static int F_CORPUS_COLUMN = 7;

    private final static String NO_SELECTION_TEXT = "No node selected"; 
    
    /**
     * configureLayout finds columns by these names to attach renderers, and displayNode builds
     * each new model with them as headers.
     */
    public final static String[] COLUMNS = {"Index", "Status", "Position", "Collocate", "Stat", "Bi Stat", "Freq (coll.)", "Freq (corpus)"};
    private GCTable table = null;
    private JLabel currentNodeLabel = new JLabel("-", SwingConstants.CENTER);
    private JLabel currentNodeSummaryLabel = new JLabel(NO_SELECTION_TEXT);
    private JLabel currentNodeSummarySharedCollsLinkPartLabel = new JLabel("");
    private JLabel currentNodeSummarySharedCollsNoLinkPartLabel = new JLabel("");
    /**
     * Node whose collocates are listed; null means nothing is selected, and getNode, save and
     * valueChanged all dereference it without a check.
     */
    private GraphModel.GraphNode node = null;
    private GraphScene renderer = null;
    SwingWorker<Object, Object> rowLoader = null;

    /**
     * Maps a node type to a map from collocate type to that collocate's 1-based index as text,
     * filled by displayNode and emptied only by clearModels.
     */
    private HashMap<String, HashMap<String, String>> indexLookup = new HashMap<>();

    /**
     * configureLayout creates the table, so the listeners can only be registered after it runs.
     */
    public TablePanel(GraphScene renderer) {
        super(new GridBagLayout());
        this.renderer = renderer;
        configureLayout();
        table.getSelectionModel().addListSelectionListener(this);
        table.addDataChangeListener(this);

    }

    /**
     * Leaves the renderer null; setRenderer must be called before displayNode, displayChanged or
     * save are used.
     */
    public TablePanel() {
        this(null);
    }

    /**
     * Only forgets the stored index lookups; the table and the current node are left as they are.
     */
    public void clearModels() {
        indexLookup.clear();
    }

    public void addTableMouseListener(MouseListener listener) {
        if (listener != null) {
            table.addMouseListener(listener);
        }

    }

    public String getNode() {
        return node.getType();
    }

    private void configureLayout() {
        setMinimumSize(new Dimension(300, 400));
        DefaultTableModel tableModel = new SelectedItemTableModel();
        tableModel.setColumnIdentifiers(COLUMNS);

        // Columns are stretched to the viewport only while their preferred width is narrower than
        // it; wider tables keep their width and the horizontal scroll bar appears.
        table = new GCTable(tableModel, TYPE_COLUMN) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return getPreferredSize().width < getParent().getWidth();
            }
        };
        table.setSize(300, 400);

        table.setAutoCreateRowSorter(false);

        table.addMouseListener(this);

        table.getColumn(COLUMNS[INDEX_COLUMN]).setCellRenderer(new MonospaceTableCellRenderer(JLabel.CENTER));
        table.getColumn(COLUMNS[NODE_ICON_COLUMN]).setCellRenderer(new MonospaceTableCellRenderer(JLabel.CENTER));
        table.getColumn(COLUMNS[LR_COLUMN]).setCellRenderer(new MonospaceTableCellRenderer(JLabel.LEFT));
        table.getColumn(COLUMNS[STAT_COLUMN]).setCellRenderer(new DoubleTableCellRenderer());
        table.getColumn(COLUMNS[BI_STAT_COLUMN]).setCellRenderer(new DoubleTableCellRenderer());
        table.getColumn(COLUMNS[F_COLL_COLUMN]).setCellRenderer(new FrequencyTableCellRenderer());
        table.getColumn(COLUMNS[F_CORPUS_COLUMN]).setCellRenderer(new FrequencyTableCellRenderer());

        // The node name is shown bold, 8 points larger than the application font.
        currentNodeLabel.setFont(ObteroBox.FONT.deriveFont(Font.BOLD, ObteroBox.FONT_SIZE + 8));
        // The bi-statistic column starts hidden; displayNode hides it again for nodes whose stats
        // have no bi values.
        hideBiStatColumn();
        JScrollPane tableSP = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Three stacked rows spanning two grid columns; the first assignments of weighty are
        // overwritten, so the label rows get weight 0 and only the table row, at weight 1, takes
        // extra height.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = .5;
        gbc.weighty = .5;
        gbc.ipady = 10;
        gbc.ipadx = 10;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10, 10, 5, 10);

        add(currentNodeLabel, gbc);
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 10, 10, 10);
        // Zero gaps let the three labels read as one line of text with only the middle part styled
        // as a link.
        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        labelPanel.add(currentNodeSummaryLabel);
        labelPanel.add(currentNodeSummarySharedCollsLinkPartLabel);
        labelPanel.add(currentNodeSummarySharedCollsNoLinkPartLabel);
        add(labelPanel, gbc);

        gbc.gridy = 2;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 10, 0, 10);
        add(tableSP, gbc);

    }

    /**
     * Sets the statistic header of the table.
     *
     * @param statName Name of the statistic.
     */
    public void setStatHeader(String statName) {
        // Works on the current column model only, so it must be called again after the model is
        // replaced; a statName of X gives the header "Stat (X)".
        TableColumn column = table.getTableHeader().getColumnModel().getColumn(STAT_COLUMN);
        column.setHeaderValue(COLUMNS[STAT_COLUMN] + " (" + statName + ")");
    }

    public void setRenderer(GraphScene renderer) {
        this.renderer = renderer;

    }

    /**
     * Called when the set of displayed rows changes, after the constructor registers this panel
     * with the table; the renderer gets the node type and the table so it can match the graph to
     * the rows shown, then the summary counts are refreshed.
     */
    @Override
    public void displayChanged() {
        if (node != null && table != null) {
            renderer.tableDisplayChanged(node.getType(), table, TYPE_COLUMN);
        }
        if (table != null) {
            updateSummaryLabel();
        }
    }

    /**
     * Builds the summary from the node's outgoing size and the table's visible row count: with 120
     * collocates and 45 left after filtering it reads "Collocates: 45/120", and just "120" when
     * nothing is filtered out.
     */
    protected void updateSummaryLabel() {
    	if (node == null)
    	{
    		currentNodeSummaryLabel.setText(NO_SELECTION_TEXT);
    		currentNodeSummarySharedCollsLinkPartLabel.setText("");
            currentNodeSummarySharedCollsNoLinkPartLabel.setText("");
    	}
    	else
    	{
	        int total = node.outgoingSize();
	        int displayed = table.getRowCount();
	        String count = "";
	        if (total == displayed) {
	            count = GCPanel.INTEGER_FORMAT.format(total);
	        } else {
	            count = GCPanel.INTEGER_FORMAT.format(displayed) + "/" + GCPanel.INTEGER_FORMAT.format(total);
	        }
	        currentNodeSummaryLabel.setText("Freq: " + GCPanel.INTEGER_FORMAT.format(node.getFrequency()) + " - Collocates: " + count);
	        
	        // Shared collocates part
	        SharedCollocates sharedColls = renderer.getSharedCollocates();
	        // The link and count parts are only set when the renderer reports shared collocates,
	        // and are then appended after a " - " separator.
	        boolean hasSharedColls = !sharedColls.isEmpty();
	        if (hasSharedColls) {
	        	currentNodeSummaryLabel.setText(currentNodeSummaryLabel.getText() + " - ");
	        	int sharedCount = sharedColls.countSharedCollocatesFrom(node.getType());
	        	currentNodeSummarySharedCollsLinkPartLabel.setText("<html><a href=''>Shared collocates</a></html>");
	        	currentNodeSummarySharedCollsNoLinkPartLabel.setText(": " + GCPanel.INTEGER_FORMAT.format(sharedCount));
	        	currentNodeSummarySharedCollsLinkPartLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	        	
	        	// The click handler is added only once, so repeated summary updates do not stack
	        	// handlers; it reads the renderer's shared collocates at click time, so it always
	        	// shows the current set.
	        	if (currentNodeSummarySharedCollsLinkPartLabel.getMouseListeners().length == 0) {
	        		currentNodeSummarySharedCollsLinkPartLabel.addMouseListener(new MouseAdapter() {
	        		    @Override
	        		    public void mouseClicked(MouseEvent e) {
	        		        // the user clicked on the label
	        		    	DefaultTableModel dm = new DefaultTableModel();
	        		    	dm.setColumnIdentifiers(SharedCollsPopup.COLUMNS);
	        		    	Vector<Vector<Object>> sharedCollData = getSharedCollocatesTableData();
	        		    	sharedCollData.forEach(v -> dm.addRow(v));
	        		    	e.consume();
	        		    	SharedCollsPopup popup = new SharedCollsPopup(dm);
	        		    	GUIUtils.showCustomPopup("Shared Collocates", popup, TablePanel.this.getLocationOnScreen());
	        		    }
	        		});
	        	}
	        }
    	}
    	
    }
    
    /**
     * Builds one row per shared collocate in alphabetical order: 1-based index, collocate, corpus
     * frequency for the renderer's units, number of distinct origin graphs and their sorted names.
     * A collocate reached by arrows from graphs B, A and B gives the count 2 and the text "A, B".
     */
    public Vector<Vector<Object>> getSharedCollocatesTableData() {
    	Vector<Vector<Object>> res = new Vector<>();
    	SharedCollocates sharedColls = renderer.getSharedCollocates();
    	List<String> sortedSharedCollsVal = sharedColls.getCollocates().keySet().stream().sorted().collect(Collectors.toList());
    	for(int rowIndex = 0; rowIndex < sortedSharedCollsVal.size(); rowIndex++) {
    		String collVal = sortedSharedCollsVal.get(rowIndex);
    		Vector<Object> data = new Vector<>();
    		data.add(rowIndex + 1);
    		data.add(collVal);
    		data.add(renderer.getCorpus().getFrequencyList(renderer.getUnits()).get(collVal));
    		// The origin node is the Graph that owns each arrow's start.
			List<String> originNodes = sharedColls.getSharedLinks().get(collVal).stream()
					.map(a -> ((Graph) a.getStart().getParent()).getNodeName())
					.distinct().sorted().collect(Collectors.toList());
    		data.add(originNodes.size());
    		data.add(String.join(", ", originNodes));
    		res.add(data);
    	}
    	return res;
    }

    /**
     * The renderer instance is reused for every cell in its column, so alignment and font are
     * applied on each setValue rather than once; without an alignment argument the text is
     * right-aligned.
     */
    class MonospaceTableCellRenderer extends DefaultTableCellRenderer {

        private final Font mono = ObteroBox.FONT;
        private int align = JLabel.RIGHT;

        public MonospaceTableCellRenderer() {
            super();
        }

        public MonospaceTableCellRenderer(int align) {
            super();
            this.align = align;
        }

        @Override
        public void setValue(Object value) {
            setHorizontalAlignment(align);
            setFont(mono);
            // Concatenation turns any value into text, including null, which is shown as "null".
            setText("" + value);
        }

    }

    /**
     * Formats Double cells with the shared real-number format; any value of another type is shown
     * as "?".
     */
    class DoubleTableCellRenderer extends MonospaceTableCellRenderer {

        DoubleTableCellRenderer() {
            super();
        }

        @Override
        public void setValue(Object value) {
            try {
                super.setValue(GCPanel.REAL_FORMAT.format((Double) value));
            } catch (ClassCastException CCe) {
                super.setValue("?");
            }
        }

    }

    /**
     * displayNode puts the string "?" in the collocation-frequency column when the node has no
     * comparison stats; the cast then fails and the cell still reads "?".
     */
    class FrequencyTableCellRenderer extends MonospaceTableCellRenderer {

        FrequencyTableCellRenderer() {
            super();
        }

        @Override
        public void setValue(Object value) {
            try {
                super.setValue(GCPanel.INTEGER_FORMAT.format((Integer) value));
            } catch (ClassCastException CCe) {
                super.setValue("?");
            }
        }

    }

    /**
     * The column class comes from the first row's value, so sorting can compare numbers as
     * numbers; with no rows it returns null. displayNode installs a plain DefaultTableModel, so
     * this class applies only until the first node is shown.
     */
    class SelectedItemTableModel extends DefaultTableModel {

        @Override
        @SuppressWarnings("rawtypes")
        public Class getColumnClass(int columnIndex) {
            if (getRowCount() > 0) {

                return getValueAt(0, columnIndex).getClass();
            }
            return null;
        }

        /**
         * All cells are read-only.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

    }

    /**
     * No action command is handled; every command falls through to the error log.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Log.debug("selected", "Action performed: " + e);
        String actionCommand = e.getActionCommand();
        switch (actionCommand) {
            default:
                Log.error("Selected item panel", "Unrecognised action command");
        }
    }

    public void displayNode(GraphModel.GraphNode node) {
        // While rowLoader is set the call does nothing, so the current node and rows stay as they
        // are.
        if (rowLoader != null) {
            return;
        }
        this.node = node;
        String nodeType = node == null ? null : node.getType();
        // Filters are saved before the model is replaced and put back at the end, so the user's
        // filters carry over from one node to the next.
        ArrayList<FilterType> oldFilters = table.getFilters();

        // With no node the header and summary are blanked, filters are dropped and every row is
        // removed.
        if (node == null) {
            currentNodeLabel.setText("-");
            currentNodeLabel.setToolTipText(null);
            currentNodeSummaryLabel.setText("");
            clearTable();
            table.clearFilters();
            ((DefaultTableModel) table.getModel()).setRowCount(0);
            return;
            
        } else {
            currentNodeLabel.setText(node.getType());
            currentNodeLabel.setToolTipText(node.getType());

        }
        updateSummaryLabel();

        DefaultTableModel tableModel = new DefaultTableModel(COLUMNS, 0);
        HashMap<String, String> lookup = new HashMap<>();
        table.clearSelection();

        FrequencyList fl = node.getComparisonStats();

        // Sorting first means the index numbers follow the order sortByStat leaves in the outgoing
        // list.
        node.sortByStat();
        ArrayList<String> outgoingList = new ArrayList<>(node.getOutgoing());

        StatList<String> stats = node.getStats();

        Iterator<String> outgoingIterator = outgoingList.iterator();

        int index = 1;
        while (outgoingIterator.hasNext()) {
            String collocationType = outgoingIterator.next();

            // A collocate that is itself open as a node in the renderer gets the filled status
            // icon.
            boolean isOpen = renderer.getOpenNodes().contains(collocationType);
            GraphModel.Collocate collData = renderer.getGraphModel().getCollocate(node.getType(), collocationType);
            String lr = "";
            // An empty position is shown as "M", and a collocate with no collocate data in the
            // graph model is shown as "-".
            if (collData != null) {
                lr = collData.getPosition();
                if (lr.isEmpty()) {
                    lr = "M";
                }
            } else {
                lr = "-";
            }

            // Records the index before it is incremented, so the third collocate is stored as "3".
            lookup.put(collocationType, "" + index);

            // Stat and bi stat are boxed as Double and the frequencies as Integer to match the
            // cell renderers; the corpus frequency comes from the renderer's corpus for its
            // current units.
            tableModel.addRow(new Object[]{
                index++,
                isOpen ? ICON_NODE : ICON_COLLOCATE,
                lr,
                collocationType,
                new Double(stats.get(collocationType)),
                new Double(stats.getBi(collocationType)),
                (fl == null ? "?" : new Integer(fl.get(collocationType))),
                new Integer(renderer.getGraphModel().getCorpus().getFrequencyList(renderer.getUnits()).get(collocationType))
            }
            );

            // The same lookup map is stored under the node type on each pass, so it ends up
            // holding every collocate of this node.
            if (nodeType != null) {
                indexLookup.put(nodeType, lookup);
            }
        }

        table.setFilter(oldFilters);
        table.setModel(tableModel);
        // The new model resets the headers, so the statistic's name is set again.
        setStatHeader(renderer.getStat().getName());

        // The bi column is hidden only when the stats lack bi values; otherwise it keeps the
        // widths the new model gives it.
        if (!stats.hasBi()) {
            hideBiStatColumn();
        }
        rowLoader = null;

        // Each load resets the sort to the statistic column, descending, replacing any sort the
        // user chose.
        ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>();

        sortKeys.add(new RowSorter.SortKey(STAT_COLUMN, SortOrder.DESCENDING));
        table.getRowSorter().setSortKeys(sortKeys);

    }

    /**
     * A maximum width of 0 also stops the user from dragging the column open.
     */
    private void hideBiStatColumn() {
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setPreferredWidth(0);
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setWidth(0);
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setMinWidth(0);
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setMaxWidth(0);
    }

    /**
     * Clears no rows: it only hides the bi-statistic column and drops the selection.
     */
    private void clearTable() {
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setPreferredWidth(0);
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setWidth(0);
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setMinWidth(0);
        table.getColumnModel().getColumn(BI_STAT_COLUMN).setMaxWidth(0);
        table.clearSelection();
    }

    /**
     * Gives null for an unknown collocate and throws NullPointerException for a node that
     * displayNode has not stored since the last clearModels.
     */
    public String lookupIndex(String node, String type) {
        return indexLookup.get(node).get(type);
    }

    public boolean select(String node) {
        // The selection is changed while marked as adjusting, so valueChanged skips the steps and
        // sees only the final selection when adjusting ends; that selects the same sphere again.
        table.getSelectionModel().setValueIsAdjusting(true);
        // A null or empty name clears the selection and reports no match.
        if (node == null || node.isEmpty()) {
            clearTable();
            table.getSelectionModel().setValueIsAdjusting(false);
            return false;
        }
        // Linear search over view rows; the first collocate that matches ignoring case wins.
        int rows = table.getRowCount();
        int col = TYPE_COLUMN;
        int foundAt = -1;
        boolean found = false;
        for (int row = 0; row < rows && !found; row++) {
            String value = table.getValueAt(row, col).toString();
            if (value.equalsIgnoreCase(node)) {
                foundAt = row;
                found = true;
            }
        }

        // Selecting again a row that is already the only selection is skipped, so no new selection
        // event arises.
        boolean notSame = (table.getSelectedRows().length != 1 || table.getSelectedRow() != foundAt);

        if (found && notSame) {
            table.setRowSelectionInterval(foundAt, foundAt);
        } else if (!found) {
            clearTable();
        }
        // Scrolls the selected row into view; with no selection the row index is -1.
        table.scrollRectToVisible(new Rectangle(table.getCellRect(table.getSelectedRow(), 0, false)));
        table.getSelectionModel().setValueIsAdjusting(false);
        return found;

    }

    /**
     * Writes the settings lines first, then the table through GUIUtils.exportTableAsCSV. Threshold
     * keys o11, s and c1 are read from the renderer's threshold code; o11 falls back to s and c1
     * falls back to o11 when absent or negative. With only s = 3, a statistic named X and span
     * 5-5, the CPN line reads "X (3.0)/ L5-R5/ C: 3.0-NC: 3.0".
     */
    public void save(File out) {
        Log.info("Selected item panel", "Save table");
        ArrayList<String> settings = new ArrayList<>();
        settings.add("Corpus: " + renderer.getCorpus().getName());
        settings.add("Search Term: " + node.getType());
        settings.add("Statistic: " + renderer.getStat().getName());
        settings.add("Span: " + renderer.getLeft() + "-" + renderer.getRight());
        HashMap<String, String> thresholds = CodePopup.getThresholdValues(renderer.getThreshold(), CodePopup.CODE_REGEX);
        String o11Index = "o11";
        String sIndex = "s";
        String c1Index = "c1";
        double o11 = -1;
        double s = 0;
        double c1 = -1;

        if (thresholds.containsKey(o11Index)) {
            o11 = Double.parseDouble(thresholds.get(o11Index));
        }

        if (thresholds.containsKey(sIndex)) {
            s = Double.parseDouble(thresholds.get(sIndex));
        }

        if (thresholds.containsKey(c1Index)) {
            c1 = Double.parseDouble(thresholds.get(c1Index));
        }

        if (o11 < 0) {
            o11 = s;
        }

        if (c1 < 0) {
            c1 = o11;
        }

        settings.add("Collocation freq. threshold: " + o11);
        settings.add("Statistic value threshold: " + s);

        String cpn = renderer.getStat().getName() + " (" + s + ")/ L" + renderer.getLeft() + "-R" + renderer.getRight() + "/ C: " + c1 + "-NC: " + o11;

        settings.add("CPN: " + cpn);
        GUIUtils.exportTableAsCSV(out, table, settings);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skipping adjusting events means select's batched change is handled once, when it ends.
        if (e.getValueIsAdjusting()) {
            return;
        }
        int row = table.getSelectedRow();
        if (row == -1) {
            return;
        }
        // The view row is converted because sorting and filtering reorder rows against the model.
        row = table.convertRowIndexToModel(row);
        DefaultTableModel m = (DefaultTableModel) table.getModel();
        String type = (String) m.getValueAt(row, TYPE_COLUMN);

        boolean isNode = m.getValueAt(row, NODE_ICON_COLUMN).toString().equals(ICON_NODE);
        // With exactly one row selected, a plain collocate other than the node itself is selected
        // within the current node's graph; an open node, or the node itself, is selected as a
        // graph in its own right.
        if (table.getSelectedRowCount() == 1) {
            String graphName = null;
            String collName = null;
            if (!node.getType().equals(type) && !isNode) {
                graphName = node.getType();
                collName = type;
            } else {
                graphName = type;
            }
            renderer.setSelectedNode(graphName, collName, false);

        }

    }

    /**
     * Starts from the first selected row, or row 0 when none is selected. A right click selects
     * the row under the pointer, makes it the renderer's selected node and opens its KWIC view; a
     * double click on an open node's row switches the graph context to it.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (renderer == null) {
            return;
        }
        int[] selectedRows = table.getSelectedRows();
        int row = 0;
        if (selectedRows.length > 0) {
            row = selectedRows[0];
        }

        try {
            DefaultTableModel m = (DefaultTableModel) table.getModel();
            String type = (String) m.getValueAt(table.convertRowIndexToModel(row), TYPE_COLUMN);

            if (GUIUtils.isRightClick(e)) {
                int index = table.rowAtPoint(e.getPoint());
                type = (String) m.getValueAt(table.convertRowIndexToModel(index), TYPE_COLUMN);
                table.getSelectionModel().setSelectionInterval(index, index);
                renderer.setSelectedNode(type);
                renderer.showKwic(renderer.getSelectedNode().getType());
            } else if (e.getClickCount() > 1 && renderer.getOpenNodes().contains(type)) {
                clearTable();
                renderer.changeContext(type);

            }
        } catch (IndexOutOfBoundsException e1) {
            // Ignore this - just don't select
        }
    }

    /**
     * Only clicks are handled; the remaining MouseListener callbacks are left empty.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

}
