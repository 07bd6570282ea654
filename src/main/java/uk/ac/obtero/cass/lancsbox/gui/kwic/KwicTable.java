/*
 * Shows a KWIC result as a Swing table with two views: a concordance view over a FacadeTableModel,
 * and a plain view over a DefaultTableModel built directly from the KWIC rows. toggleView switches
 * between them. Both views share one KwicTableSorter. setModel asks the sorter to swap its own
 * model and translate the sort keys before the JTable swaps, so the sorter and the table have to
 * be switched together and in turn. refreshCellRenderers assigns four HighlightRenderer instances
 * to columns, and refreshTextDirection re-aligns them for the reading direction. A double click
 * opens the clicked occurrence in a TextPopup, and a background SwingWorker waits for the text to
 * load before searching it.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.SwingHelper;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.popups.TextPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.gui.table.HighlightRenderer;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

public class KwicTable extends GCTable implements MouseListener, KeyListener
{
        /** The highlight colour for a Keyword in Context display */
        public static final Color HIGHLIGHT = GUISettingsManager.getColor("colours.kwic.highlight",Color.blue);

        /** The secondary highlight colour for a Keyword in Context display */
        public static final Color HIGHLIGHT_NOT = GUISettingsManager.getColor("colours.kwic.highlight_not",Color.gray);

        /** The default node/centre highlight colour for a Keyword in Context display */
        public static final Color NODE_COLOUR = GUISettingsManager.getColor("colours.kwic.node", Color.red);
        /** The maximum width the node text should use */
        private static final int MAX_NODE_WIDTH = 100;

        /** The name of the index column */
        public static final String INDEX_COLUMN = "Index";
        /** The index of the filename column in FacadeTableModel */
        public static final int FILE_COLUMN_INDEX = 1;

        /** The name of the left context column */
        public static final String LEFT_COLUMN = "Left";
        /** The name of the right context column */
        public static final String RIGHT_COLUMN = "Right";


        /**
         * The current view mode: true = concordance view, false = lexis view
         */
        private boolean toggle = true;
      
        /**
         * When true, the table is filtered to a random set of indexes; toggleRandomSubset flips
         * it.
         */
        private boolean toggleRandomSample = false;
      
        /**
         * Set only once initKwicDisplay has built both models. Until then refreshCellRenderers
         * does nothing and toggleView only flips the flag.
         */
        private boolean isInitialised = false;
      
        /**
         * Renderers for the left context column, the node column, the columns after the node, and
         * the columns before the left context. refreshCellRenderers chooses among them by column
         * position.
         */
        private DefaultTableCellRenderer leftRenderer = null;
        private DefaultTableCellRenderer nodeRenderer = null;
        private DefaultTableCellRenderer rightRenderer = null;
        private DefaultTableCellRenderer plainRenderer = null;
      
        /**
         * The concordance model wrapping originalModel. Its centreColumn and internalCentre give
         * the node's column in the plain view and in the concordance view.
         */
        private FacadeTableModel facade = null;
        private DefaultTableModel originalModel = null;
        /**
         * One sorter shared by both views; it holds the row filter and the sort keys across view
         * switches.
         */
        private KwicTableSorter sort = null;
        private KWIC kwic = null;
      
        /**
         * Current reading direction, flipped by flipTextDirection. DEFAULT_RIGHT_TO_LEFT keeps the
         * configured starting value and decides how refreshTextDirection maps alignments.
         */
        private boolean rightToLeft = GUISettingsManager.getInt("display.default.RtoL") > 0;
        private static final boolean DEFAULT_RIGHT_TO_LEFT = GUISettingsManager.getInt("display.default.RtoL") > 0;
         
        public KwicTable()
        {
            super();
        } 

        /**
     * Creates and configures the KwicTable window.
     * Using the compiled KWIC object to generate the KWIC table to be displayed
     */
    public KwicTable(KWIC k) 
    {
        this();
        //disable filter popups
        this.isUseFilterPopup = false;
      
        // Set configured colours
        this.plainRenderer = new HighlightRenderer(this, HIGHLIGHT, HIGHLIGHT_NOT, rightToLeft);
        this.leftRenderer = new HighlightRenderer(this, HIGHLIGHT, HIGHLIGHT_NOT, rightToLeft);
        this.nodeRenderer = new HighlightRenderer(this, NODE_COLOUR, NODE_COLOUR, rightToLeft);
        this.rightRenderer = new HighlightRenderer(this, HIGHLIGHT, HIGHLIGHT_NOT, rightToLeft);

        //prevent moving of columns - need this for depend on column order
        this.getTableHeader().setReorderingAllowed(false);
      
        this.kwic = k;
        // initKwicDisplay must run after the renderers above exist, because it calls
        // refreshCellRenderers. It must also run while sort is still null, so that its setModel
        // call does not flip a sorter.
        this.initKwicDisplay();
        // The sorter is built on the plain model with its flag set to true. The toggleView below
        // sets the table's flag to false and, through setModel, flips the sorter to false as well.
        // After construction both therefore show the plain view until toggleView or init is called
        // again.
        this.sort = new KwicTableSorter(kwic.getCorpus(), originalModel, facade, toggle);
        this.setRowSorter(sort);
        this.toggleView();
        this.addMouseListener(this);
    }

    /**
     * Creates a TableModel and inserts the KWIC data from
     * the KWIC object into it.
     */
    public void initKwicDisplay()
    {
        // Create data model
        Vector<String> colNames = new Vector<String>();
        // Columns are Index, File, then L<n> down to L1, Node, then R1 up to R<n>. With left 2 and
        // right 2 that gives Index, File, L2, L1, Node, R1, R2.
        colNames.add(INDEX_COLUMN);
        colNames.add("File");
      
        for (int i = kwic.getLeft(); i > 0; i--)
        {
            colNames.add("L"+i);
        }
        colNames.add("Node");
        for (int i = 1; i <= kwic.getRight(); i++)
        {
            colNames.add("R"+i);
        }
      
        
        Corpus corpus = kwic.getCorpus();
        boolean restricted = corpus.isRestrictedAccess();
        
        // For a restricted-access corpus the result is refused when the occurrences exceed 40
        // percent of the frequency list's n(). For example, 500 hits against an n of 1000 is 50
        // percent and shows the warning. Returning here leaves both models null and isInitialised
        // false.
        if(restricted) {
            float n = kwic.getOccurrenceTokenIndexs().size();
            float total = (float) corpus.getFrequencyList(frequencyList).n();
            float percent = (n/total) * 100;
            boolean tooMuch = percent > 40;
            if(tooMuch) {
                
                GUIUtils.showWarning(
                        "Your search results exceeded the amount of a restricted access corpus that can be viewed at one time.\n "
                        + "Please use a more restricted search.");
                return;
            }
        }
        
        // The plain model takes the KWIC rows as they are. The facade is built over it, so it has
        // to be created afterwards.
        originalModel = new DefaultTableModel(kwic.getKWIC(), colNames);
        this.setModel(originalModel);
      
        this.facade = new FacadeTableModel(originalModel, kwic);
      
        this.getTableHeader().setToolTipText("Right click to show advanced filter options");
        this.refreshCellRenderers();
        isInitialised = true;
    }


        /**
         * Flips the view once more; after construction this moves the table into the concordance
         * view.
         */
        public void init()
        {
            this.toggleView();
        }

        /**
         * Get the KWIC object populating this table
         * @return the KWIC object behind this table
         */
        public KWIC getKwic()
        {
            return kwic;
        }

        /**
         * Get the current view mode
         * @return true = Concordance, false = lexis/empirical mode (filtered)
         */
        public boolean getViewMode()
        {
                return toggle;
        }

        /**
         * Delegates to the sorter, whose sort runs on a background worker, so the rows may change
         * after this returns.
         */
        public void sort()
        {
                sort.sort();
        }

        public boolean isRandom()
        {
          return sort.isRandom();
        }

        public void setIsRandom(boolean b)
        {
          sort.setIsRandom(b);
        }

        /**
         * In the concordance view, columns below padColumns get the plain renderer, padColumns
         * gets the left renderer, internalCentre gets the node renderer and the rest get the right
         * renderer. With padColumns 2 and internalCentre 3, columns 0 and 1 are plain, 2 is left,
         * 3 is node and 4 is right. In the plain view leftStartsAt stays 0, so column 0 takes the
         * left renderer, centreColumn takes the node renderer and every other column takes the
         * right renderer.
         */
        public void refreshCellRenderers()
        {
                if (!isInitialised)
                {
                        return;
                }

                int columns = 0;
                int nodeColumn = 0;
                int leftStartsAt = 0;
                if (toggle)
                {
                        columns = facade.getColumnCount();
                        nodeColumn = facade.internalCentre;
                        leftStartsAt = facade.padColumns;
                }
                else
                {
                        columns = originalModel.getColumnCount();
                        nodeColumn = facade.centreColumn;
                }

                TableColumnModel columnModel = this.getColumnModel();

                for(int col = 0; col < columns; col++)
                {
                        if (col < leftStartsAt)
                        {
                                columnModel.getColumn(col).setCellRenderer(plainRenderer);
                        } else if (col == leftStartsAt) {
                                columnModel.getColumn(col).setCellRenderer(leftRenderer);
                        } else if (col == nodeColumn) {
                                columnModel.getColumn(col).setCellRenderer(nodeRenderer);
                        } else {
                                columnModel.getColumn(col).setCellRenderer(rightRenderer);
                        }
                }
             
                // Run after each renderer pass so that the alignment and the context column order
                // match rightToLeft for the columns now showing.
                refreshTextDirection();
        }



        /**
         * Each call flips between showing a random set of rows and showing all rows again. Ten
         * indexes are drawn, each becoming an Index filter, from 1 to size-1 of the KWIC list; for
         * 100 rows that is 1 to 99. Results of ten rows or fewer are left alone and the flag does
         * not change.
         */
        public void toggleRandomSubset() {
          
          int numRandomSamples = 10;
          if(getTableModel().getRowCount() <= numRandomSamples) {
            return;
          }
          
          toggleRandomSample = !toggleRandomSample;
          if(toggleRandomSample) {
            
            ArrayList<FilterType> randomFilter = new ArrayList<FilterType>();
            for(int i=0;i<numRandomSamples;i++) {
              
              Random rnd = new Random();
              int randomNumber = rnd.nextInt(kwic.getKWIC().size() - 1) + 1;
              FilterType filter = new FilterType("Index", ""+randomNumber, false, false);

              randomFilter.add(filter);
            }
            
            // An existing KwicRowFilter keeps its other filters and has the index filter added.
            // When there is none, a new filter holding only the random indexes is installed.
            KwicRowFilter filter = (KwicRowFilter) sort.getRowFilter(); 
            if(filter == null) {
              setFilter(randomFilter);
            }
            else {
              filter.addIndexFilter(randomFilter);
            }
            
          }
          else { 
            // Switching off relies on the filter created or extended when switching on, and
            // removes only its index part.
            KwicRowFilter filter = (KwicRowFilter) sort.getRowFilter();
            filter.removeIndexFilter();
          }
          // Re-sorts so the sorter applies the changed filter; this runs asynchronously.
          sort.sort();

          
        }
        
        /**
         * Change display mode between concordance view and un-filtered lexis view
         */
        public void toggleView() {
              
          // In the concordance view the grid lines take the background colour so they do not show,
          // and the columns are resized around the node; the plain view shows grid lines in the
          // foreground colour. setModel also flips the sorter, and setRowSorter reattaches the
          // shared sorter. Before initialisation only the flag flips and the sorter is left as it
          // is.
          toggle = !toggle;
          if(isInitialised) {
              if (toggle) {
                setGridColor(getBackground());
                setModel(facade); //colours set in setModel
                refreshCellRenderers();
                resizeColumnsAroundNode();
                setRowSorter(sort);
              } else {
                setGridColor(getForeground());
                setModel(originalModel);
                refreshCellRenderers();
                setRowSorter(sort);
              }
          }
        }
        
    /**
     * Automatically resize column widths around the node column.
     */
    public void resizeColumnsAroundNode() {
        
      // Gives the node column the pixel width of the search string, capped at MAX_NODE_WIDTH, plus
      // the renderer insets and 20 pixels. The remaining width is then split evenly between the
      // left and right context columns. Before the table is displayed getGraphics is null, and
      // nothing is resized.
      if(kwic == null) {
        return;
      }
        
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        if(getGraphics() == null) {
          return;
        }
        int tableWidth = getParent().getWidth();

        //work out the new length for the node column to accommodate the text.
        String searchString = kwic.getType(); 
        // For a regex alternation such as cat|horses, the longest alternative (horses) is measured
        // rather than the whole pattern.
        if(SearchTerm.isRegex(searchString) && searchString.contains("|")) {
          String longest = "";
          int length = 0;
          for(String part : searchString.split(Pattern.quote("|"))) {
            int partLen = part.length();
            if(partLen>length) {
              length=partLen;
              longest = part;
            }
          }
          searchString= longest;
        }
        
        int width = this.getGraphics().getFontMetrics().stringWidth(searchString);
        width =  Math.min(width, MAX_NODE_WIDTH); //cap it.
        width+=nodeRenderer.getInsets().left+nodeRenderer.getInsets().right + 20;//pad a bit and account for the cell insets.
        
        // internalCentre is used directly as a view column index, so this expects the concordance
        // view to be showing with its columns in model order.
        TableColumn nodeCol = tableHeader.getColumnModel().getColumn(facade.internalCentre);
        tableHeader.setResizingColumn(nodeCol);//needed so that setWidth is not ignored
        nodeCol.setWidth(width);


        //get total width of columns before the left column
        int leftColIndex = facade.internalCentre - 1;
        int prelimColumnsWidth = 0;
        int totalWidth = 0;

        // prelimColumnsWidth sums the columns before the left context column; totalWidth sums all
        // columns, including the node's new width.
        for(int i=0; i<tableHeader.getColumnModel().getColumnCount(); i++) {

          TableColumn header = tableHeader.getColumnModel().getColumn(i);

          if(i<leftColIndex) {
            prelimColumnsWidth+= header.getWidth();
          }

          totalWidth += header.getWidth();

        }



        TableColumn fileCol = tableHeader.getColumnModel().getColumn(facade.internalCentre - 2);
        TableColumn leftCol = tableHeader.getColumnModel().getColumn(facade.internalCentre - 1);
        TableColumn rightCol = tableHeader.getColumnModel().getColumn(facade.internalCentre + 1);

        // The space for the two context columns is the larger of the visible width and the current
        // total, minus the node and leading columns. For example, a visible width of 800, a total
        // of 600, a node of 90 and leading columns of 150 give (800 - 240) / 2 = 280 pixels each.
        if(tableWidth <= totalWidth) {

          width = totalWidth - (nodeCol.getWidth() + prelimColumnsWidth );  
        }
        else {
          width = tableWidth - (nodeCol.getWidth() + prelimColumnsWidth);  
        }



        width /= 2;


        // Auto resizing stays off until all widths are set, so the JTable does not redistribute
        // them between calls. The header is left pointing at the file column.
        tableHeader.setResizingColumn(leftCol);
        leftCol.setWidth(width);

        tableHeader.setResizingColumn(rightCol);
        rightCol.setWidth(width);
        tableHeader.setResizingColumn(fileCol);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    }


    @Override
    public void setModel(TableModel dataModel) {
      
      // Whenever both a sorter and a model exist, the sorter is first flipped to the other model
      // and returns the sort keys translated for it; the table then swaps models and the keys are
      // reapplied. Because this flips the sorter on every such call, callers must alternate
      // between facade and originalModel. Calls made while sort is null only set the model.
      if(sort != null && dataModel != null) {
        
        
        List<? extends RowSorter.SortKey> keys =  sort.toggle();
        
        //setting new model resets the sorter so we need to wrap in our own method and 
        //reset sort order
        super.setModel(dataModel); 
        this.refreshCellRenderers(); 
        sort.setSortKeys( keys );
      }
      else {
        super.setModel(dataModel); 
      }
    
    }
    
    /**
     * Clear any previous search results to make room for a new search.
     */
    public void clear() {
          
          // Does nothing before initKwicDisplay has built a facade.
          if(this.getFacade() != null) {
            this.getFacade().clear();
          }
        
    }


    public DefaultTableModel getTableModel() {

            return originalModel;
    }


    public FacadeTableModel getFacade() {

     
      return this.facade;
      
    }



    @Override
    public void setFilter(ArrayList<FilterType> filterList) {

      // A new KwicRowFilter replaces any earlier one, including the index filters added by
      // toggleRandomSubset. It is given the current view flag, the corpus's punctuation and word
      // split characters, and this table.
      sort.setRowFilter(new KwicRowFilter(filterList, toggle, kwic.getCorpus().getPunctuationChars(), kwic.getCorpus().getWordSplitChars(), this));

    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
            // The node renderer's foreground is set back to NODE_COLOUR every time it is fetched
            // for a cell; other renderers are returned unchanged.
            TableCellRenderer parentRenderer = (HighlightRenderer) super.getCellRenderer(row, column);

            if (parentRenderer instanceof HighlightRenderer)
            {
                    if (parentRenderer == this.nodeRenderer)
                    {
                            this.nodeRenderer.setForeground(NODE_COLOUR);
                    }
            }

            return parentRenderer;
    }
    
    @Override
    public Component prepareRenderer(TableCellRenderer tcr, int row, int column) {
        // CUSTOM_FONT, when set, is applied only to the left, node and right renderers; plain
        // columns keep the table font.
        Component ret = super.prepareRenderer(tcr, row, column);
        if (ObteroBox.CUSTOM_FONT != null) {
            if (tcr == this.leftRenderer || tcr == this.nodeRenderer || tcr == this.rightRenderer) {
                ret.setFont(ObteroBox.CUSTOM_FONT);
            }
        }
        return ret;
    }

    @Override
    public Icon getHeaderIcon(SortOrder direction, Object value, int row, int column, boolean restrained) {
      
      // In random order the Index column shows the random sort icon instead of the usual direction
      // icon.
      Icon icon = super.getHeaderIcon(direction, value, row, column, restrained);
      if(column==0 && isRandom()) {
        icon = GUISettingsManager.getIcon("icons.sort.random");
      }
      return icon;
    }



    /**
     * Only flips the flag; refreshTextDirection brings the renderers and column order in line with
     * it.
     */
    public void flipTextDirection() {
             
        rightToLeft = !rightToLeft;
        refreshTextDirection();
      
    }
    
    public void refreshTextDirection() {
      
        ((HighlightRenderer)leftRenderer).isRightToLeft(rightToLeft);
        ((HighlightRenderer)rightRenderer).isRightToLeft(rightToLeft);
        ((HighlightRenderer)nodeRenderer).isRightToLeft(rightToLeft);
        
        // In the configured starting direction, the left renderer is right-aligned and the right
        // renderer left-aligned, whether that default is left-to-right or right-to-left. Each flip
        // swaps the two alignments.
        int leftAlign = rightToLeft ? SwingConstants.LEFT : SwingConstants.RIGHT;
        int rightAlign = rightToLeft ? SwingConstants.RIGHT : SwingConstants.LEFT;

        if(DEFAULT_RIGHT_TO_LEFT) {
          leftRenderer.setHorizontalAlignment(rightAlign);
          rightRenderer.setHorizontalAlignment(leftAlign);
        }
        else {
          leftRenderer.setHorizontalAlignment(leftAlign);
          rightRenderer.setHorizontalAlignment(rightAlign);
        }
      
        nodeRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        
        //swap the context columns only if text order has changed
        String leftColName = this.getColumnName(FILE_COLUMN_INDEX+1); //we can just fetch the first col to the left of node                                                                                                                                              

        boolean notLeft = rightToLeft && leftColName.equals(LEFT_COLUMN);
        boolean notRight = !rightToLeft && leftColName.equals(RIGHT_COLUMN);
        
        if(notLeft || notRight) {
          // The two moves reverse the three columns: view Index, File, Left, Node, Right becomes
          // Index, File, Right, Left, Node, and then Index, File, Right, Node, Left.
          this.getColumnModel().moveColumn(FILE_COLUMN_INDEX+3, FILE_COLUMN_INDEX+1);//move the right context column to the left side of the node
          this.getColumnModel().moveColumn(FILE_COLUMN_INDEX+3, FILE_COLUMN_INDEX+2);//move the former left context column to the right side of the node
        }
        
        this.invalidate();
        this.repaint();
        
    }

    //we don't need these as it's not editable
    public void mousePressed(MouseEvent e)  {  }
    public void mouseReleased(MouseEvent e)  {  }

    //Double click opens the text in a popup window
    public void mouseClicked(MouseEvent e) {
      // Acts only on a double click, and only when a corpus is present and the KWIC is in token
      // display mode.
      if(kwic != null && e.getClickCount() > 1) {
        Corpus c = kwic.getCorpus();
        if(c == null ||  kwic.getDisplayMode() != Token.DM.TOKEN) {
          return; //can only work in token mode
        }
        final int row = rowAtPoint(e.getPoint());
        int displayedIndex , nthInFile = 0 ;
        // The Index cell holds the 1-based occurrence number formatted with thousands commas, so
        // the commas are stripped before parsing. getValueAt reads the view row, so the number is
        // correct after sorting or filtering.
        displayedIndex = (Integer.parseInt(getValueAt(row, 0).toString().replaceAll(",", "")));
        ArrayList<Integer> fileOccurrences = kwic.getOccurrenceFileIndexs();
        int fileIndex = fileOccurrences.get(displayedIndex-1);
        CorpusFile corpusFile = kwic.getCorpus().getFiles()[fileIndex];
        
        boolean done = false;
        //loop backwards ..
        for(int n = displayedIndex - 1; n>=0 && !done; n--) {
          int fileNo = fileOccurrences.get(n);
          if(fileNo==fileIndex) {
            nthInFile++;
          }
          else {
            done = true;
          }
        }
       
        final int fileRow = nthInFile;
        SearchTerm search = kwic.getTerm();
        // The popup gets the display mode derived from the search term and a string version of the
        // term, which it searches for the occurrence at fileRow.
        Token.DM dm = Token.DM.getFromSearchTerm(search); //this is the KWIC display mode.
        final SearchTerm textSearch = search.toStringSearchTerm(dm);
        final TextPopup text = new TextPopup(c, corpusFile, dm);
        GUIUtils.showCustomPopup("Text view", text);
        boolean old = true;
        
        if(old) {
          
          // The popup loads the file on its own, so the worker polls isLoading every 250
          // milliseconds and searches only afterwards. A failure inside search reaches done
          // through get as an ExecutionException and is shown in an error dialog.
          SwingWorker later = new SwingWorker() {


            @Override
            protected Object doInBackground() throws Exception {
              while(text.isLoading()) {
                
                Thread.sleep(250);
              }
              text.search(textSearch, fileRow);
              return null;
            }
            
            @Override
            protected void done() {
              try {
                System.out.println("Done");
                get();
              } 
              catch (ExecutionException e) {
                e.getCause().printStackTrace();
                String msg = String.format("Unexpected problem: %s",  e.getCause().toString());
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);                    
              } 
              catch (InterruptedException ex) {
                ex.printStackTrace();
              }
            } 

            
          };
          later.execute();
          
        }
        else {
        
          SwingWorker later = new SwingWorker() {

            
            @Override
            protected Object doInBackground() throws Exception {
              while(text.isLoading()) {
                
                Thread.sleep(250);
              }

                      SwingHelper.maybeInvokeLater(new Runnable()  {
                        public void run() {
                            
                          text.search(textSearch, fileRow);
                            
                        }
                      });

                      return null;
            }
            
            @Override
            protected void done() {
              try {
                System.out.println("Done");
                get();
              } catch (ExecutionException e) {
                e.getCause().printStackTrace();
                String msg = String.format("Unexpected problem: %s",  e.getCause().toString());
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);                    
              } catch (InterruptedException ex) {
                ex.printStackTrace();
              }
            } 

            
          };
          later.execute();
        }
      }
    }
    public void mouseEntered(MouseEvent e)  {  }
    public void mouseExited(MouseEvent e)  {  }




    @Override
    public void keyTyped(KeyEvent e) {
      super.keyTyped(e);
    }



    @Override
    public void keyPressed(KeyEvent e) {
      //flip text on ctrl+ * or 8
      if(e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_MULTIPLY || e.getKeyCode() == KeyEvent.VK_8)) {
        // The flip happens before the inherited handling, which still receives the event.
        flipTextDirection();
      }
     
      super.keyPressed(e);
    }



    @Override
    public void keyReleased(KeyEvent e) {
      super.keyReleased(e);
    }




}
