/*
 * Sorts and filters the rows of the KwicTable's shared row sorter, following it as it switches
 * between the plain DefaultTableModel and the concordance FacadeTableModel. toggle swaps the
 * underlying model and returns the current sort keys translated to the other model's columns,
 * restoring the plain model's own keys when it has them. getComparator picks a numeric, random or
 * KwicComparator order per column. sort hands the actual sorting to a SwingWorker, chaining each
 * new sort after any still running and reporting to the GUI status progress listener.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javax.swing.RowSorter;
import javax.swing.SwingWorker;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;

/**
 * Extension of TableRowSorter to provide a number and string aware sort and random sorting
 * in the table model.
 *
 */
public class KwicTableSorter extends TableRowSorter<TableModel> 
{
        private static final int INDEX_COL_NUM = 0; // index is always the first column
        /**
         * The plain model; facade is the concordance model wrapping it. The toggle flag is flipped
         * by toggle() and is true after a move to the facade.
         */
        private TableModel model = null;
        private FacadeTableModel facade = null;
        private boolean toggle = false;
        /**
         * Sort keys last used on the plain model, restored unchanged when switching back instead
         * of being converted, because conversion maps every context column onto the one beside the
         * node.
         */
        private List<SortKey> lastModelKeys = null;
        private boolean random = false;
        /**
         * The worker of the latest asynchronous sort, cleared when it finishes unless a newer sort
         * has replaced it.
         */
        private SwingWorker sortThread = null;
        private Corpus corpus = null;

        /**
         * The toggle passed in is the table's flag at construction time; the sorter starts on the
         * plain model whatever its value.
         */
        public KwicTableSorter(Corpus c, TableModel model, FacadeTableModel facade, boolean toggle)
        {
                super(model);
                this.model = model;
          this.corpus = c;
                this.facade = facade;
                this.toggle = toggle;
        }
        
        public SwingWorker getSortThread() {
          return this.sortThread;
        }

        public void setIsRandom(boolean b)
        {
          this.random = b;
        }

        public boolean isRandom()
        {
          return this.random;
        }
      
        /**
         * Keys are read before setModel because they refer to the columns of the model being left.
         * Switching back to the plain model reuses lastModelKeys when any were saved, so a sort on
         * L3 comes back as L3 rather than as L1.
         */
        public List<RowSorter.SortKey> toggle()
        {
                List<RowSorter.SortKey> newKeys = null;

                this.toggle = !this.toggle;
                if (this.toggle)
                {
                  //remember the sort keys of the plain model
                  if(getSortKeys()!=null) {
                    lastModelKeys = (List<SortKey>) getSortKeys();
                  }
                  newKeys = this.convertKeysToOtherModel(this.getSortKeys(), this.facade);
                  this.setModel(this.facade);
                }
                else
                {
                  if (this.lastModelKeys != null && !this.lastModelKeys.isEmpty())
                  {
                    
                    newKeys = this.lastModelKeys;
                    
                  }
                  else
                  {
                    newKeys = this.convertKeysToOtherModel(this.getSortKeys(), this.model);
                  }
                  this.setModel(this.model);
                }

                return newKeys;
        }

        /**
         * The target model decides the direction: towards the facade, columns map from
         * centreColumn to internalCentre, otherwise the other way round. Take a plain model of
         * Index, File, L2, L1, Node, R1, R2 (centre 4) and a facade centre of 3. A key on L2 (2)
         * becomes 2, on Node becomes 3, on R2 (6) becomes 4, and on File (1), being below the
         * centre, also becomes 2.
         */
        public List<RowSorter.SortKey> convertKeysToOtherModel(List<? extends RowSorter.SortKey> keys, TableModel model)
        {
                List<SortKey> newKeys = new ArrayList<SortKey>();

                int currentCenter = 0;
                int newCenter = 0;
                for (RowSorter.SortKey key : keys)
                {
                        if (model == this.facade)
                        {
                                currentCenter = this.facade.centreColumn;
                                newCenter = this.facade.internalCentre;
                                newKeys.add(getKeyForOtherModel(key, currentCenter, newCenter));
                                
                        }
                        else
                        {
                                currentCenter = this.facade.internalCentre;
                                newCenter = this.facade.centreColumn;
                                newKeys.add(getKeyForOtherModel(key, currentCenter, newCenter));
                        }
                      
                }
              
                return newKeys;

        }

        protected SortKey getKeyForOtherModel(SortKey currentKey, int currentCenter, int newCenter) 
        {
        
          SortKey newKey = null;
          int col = currentKey.getColumn();
          // Column 0 keeps its number and the column at currentCenter moves to newCenter. Any other
          // column moves to the context column beside the new node, on the same side.
          if ((col > 0) && (col != currentCenter))
          {
              if (col < currentCenter)
              {
                      newKey = new SortKey(newCenter-1, currentKey.getSortOrder());
              }
              else
              {
                      newKey = new SortKey(newCenter+1, currentKey.getSortOrder());
              }
         }
         else
         {
                 newKey = new SortKey((col == currentCenter) ? newCenter : col, currentKey.getSortOrder());
         }
         return newKey;
      }

        /**
         * The Index column sorts numerically or in random order, depending on random. Context
         * columns go to KwicComparator with the node column of the model now in use. The node
         * column itself, and every column when that node column is 0, use the default
         * TableRowSorter comparator.
         */
        @Override
        public Comparator<?> getComparator(int column)
        {
                Comparator<?> comp = null;
                int nodeColumn = 0;
                if (this.getModel() == this.facade)
                {
                        nodeColumn = this.facade.internalCentre;
                }
                else
                {
                        nodeColumn = this.facade.centreColumn;
                }

                if ((column == INDEX_COL_NUM) && this.random)
                {
                        comp = new RandomIndexComparator();
                }
                else if (column == INDEX_COL_NUM)
                {
                        comp = new FormattedIndexComparator();
                }
                else if ((nodeColumn != 0) && (nodeColumn != column))
                {
                        comp = new KwicComparator(this.corpus, this.getModel(), nodeColumn, column);
                }
                else
                {
                        comp = super.getComparator(column);
                }
                return comp;
        }
        
        /**
         * Compares index strings by numeric value after removing thousands commas, so 1,200 sorts
         * after 99 even though it would sort before it as text. A string that is not a number
         * after stripping throws NumberFormatException.
         */
        private class FormattedIndexComparator implements Comparator<String> {

          @Override
          public int compare(String o1, String o2) {
            String regex = ",";
            String sOne = o1.replaceAll(regex, ""), sTwo = o2.replaceAll(regex, "");
            int one = Integer.parseInt(sOne);
            int two = Integer.parseInt(sTwo);
            
            return Integer.compare(one,  two);
          }
          
        }

        /**
         * Gives each index one random rank for the whole sort, so the order is random but
         * consistent, as the sort requires.
         */
        private class RandomIndexComparator implements Comparator<String>
        {
                /**
                 * getComparator creates a new instance on each call, so ranks are not shared
                 * between instances; two keys that draw the same rank compare as equal.
                 */
                private java.util.HashMap<String, Integer> ranks = new java.util.HashMap<>();
                @Override
                public int compare(String o1, String o2)
                {
                  return Integer.compare(ranks.computeIfAbsent(o1, k -> new Random().nextInt()), ranks.computeIfAbsent(o2, k -> new Random().nextInt()));
                }
        }
        
        
        /**
         * Sets up the progress display on the calling thread, then sorts on a worker. done runs on
         * the Swing event thread and closes the progress display; sortThread is cleared only if it
         * still points at this worker.
         */
        @Override
        public void sort() {
          
          final int max = facade.getRowCount();
          final ProgressListener pl = GUIUtils.status;
          pl.showProgress(true);
          pl.setProgressScale(max);
          pl.setProgress("Filtering", 0);
          
          Object rowFilter = this.getRowFilter();
          if(rowFilter instanceof KwicRowFilter) {
            KwicRowFilter filter = (KwicRowFilter) this.getRowFilter();
            filter.setProgressListener(pl);
          }
          
          //outsource sorting to new thread to avoid lock up on large data sets.
          // A sort still running is let finish first, since two sorts of one sorter at once mix up its rows.
          final SwingWorker previous = sortThread;
          sortThread = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
              // get also rethrows a failure of the previous sort, which ends this worker before
              // superSort runs.
              if (previous != null) previous.get();
              superSort();
              return null;
            }
            
            @Override
            protected void done() {
              super.done();
              pl.setProgress(max);
              pl.setMessage("Filtering complete");
              pl.showProgress(false);
              if (sortThread == this) sortThread = null;
            }
        
          };
          sortThread.execute();
          
        }
        
        /**
         * With synchronous true, the caller waits for any pending worker and then sorts on its own
         * thread. An interrupt while waiting restores the interrupt flag, and sorting goes ahead.
         */
        public void sort(boolean synchronous) {
          if(!synchronous) {
            sort();
          }
          else  { 
            
            final int max = facade.getRowCount();
            final ProgressListener pl = GUIUtils.status;
            pl.showProgress(true);
            pl.setProgressScale(max);
            pl.setProgress("Filtering", 0);
            
            Object rowFilter = this.getRowFilter();
            if(rowFilter instanceof KwicRowFilter) {
              KwicRowFilter filter = (KwicRowFilter) this.getRowFilter();
              filter.setProgressListener(pl);
            }
            if (sortThread != null) {
              try {
                sortThread.get();
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              } catch (ExecutionException e) {
                // the earlier sort failed; sort again below
              }
            }
            superSort();
            pl.setProgress(max);
            pl.setMessage("Filtering complete");
            pl.showProgress(false);
            sortThread = null;
            
          }
        }
        
        /**
         * Inside the anonymous worker, super refers to SwingWorker, so the worker calls this
         * method to reach the inherited TableRowSorter sort.
         */
        private void superSort () {
          super.sort();
        }

}
