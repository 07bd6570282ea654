/*
 * Shows a collocation graph in a GraphPanel, with a full-view button and a search button above it.
 * setup passes the corpus, statistic, threshold and display options straight to the graph.
 * Pressing search clears the graph and then runs each stored search term in turn on a SwingWorker,
 * disabling the button until the run ends. ensureLoaded blocks its caller until the graph reports
 * that it is initialised.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * A popup for the collocation graph.
 *
 */
public class CollocationPopup extends JPanel implements ActionListener {
	
	/**
	 * Set only by the one-argument constructor; search walks it in list order.
	 */
	ArrayList<SearchTerm> searchTerms = null;
	
	/**
	 * Builds no child components, so display and both buttons stay null.
	 */
	public CollocationPopup() {}
	
    /**
     * Creates new form CollocationPopup
     */
    public CollocationPopup(ArrayList<SearchTerm> searchTerms) {
        initComponents();
        this.searchTerms = searchTerms;
    }

    /**
     * This method is called from within the constructor to initialise the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        fullViewButton = new JButton();
        display = new GraphPanel();
        search = new JButton();

        this.setMinimumSize(new Dimension(800, 350));
        this.setPreferredSize(new Dimension(800, 350));

        fullViewButton.setText("\u25B2\u25B2\u25B2");
        fullViewButton.setActionCommand("full-view");
        fullViewButton.setBorderPainted(false);
        fullViewButton.setContentAreaFilled(false);
        fullViewButton.setFocusPainted(false);
        // The graph itself listens to this button, so the "full-view" command never reaches
        // actionPerformed here.
        fullViewButton.addActionListener(display);

        search.setText("\u25BA");
        search.setActionCommand("search");
        search.setBorderPainted(false);
        search.setContentAreaFilled(false);
        search.setFocusPainted(false);
        // Routes the "search" command to actionPerformed below.
        search.addActionListener(this);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(search)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(fullViewButton))
            .addComponent(display, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(fullViewButton, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(search, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addGap(9, 9, 9)
                .addComponent(display, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }

    public void search() {
    	search(display);
    }
    
    public void search(GraphPanel graph) {
    	SwingWorker searchThread = new SwingWorker() {
    		@Override
    		protected Object doInBackground() throws Exception {
    			search.setEnabled(false);
    			// Runs off the event thread. Before each term it pauses 150 ms, starts the graph
    			// search, then polls isSearching every 50 ms, so the next term starts only after
    			// the previous one has finished. Interrupts are ignored.
    			for(SearchTerm node : searchTerms) {
    				try {Thread.sleep(150);} catch(InterruptedException e) {}
    				graph.search(node, null);
    				while(graph.isSearching()) {
    					try {Thread.sleep(50);} catch(InterruptedException e) {}
    				}
    			}
    			return null;
    		}
    		
    		@Override
    		protected void done() {
    			// done runs once doInBackground has ended, whether or not it threw, so the button
    			// is enabled again either way.
    			search.setEnabled(true);
    			super.done();
    		}
    	};
    	searchThread.execute();
    }
    
    /* Set up the graph display with the corpus, statistic and display options */
    public void setup(Corpus corpus, GroovyComparisonShim stat, String threshold, Corpus.FL frequencyList, Token.DM displayMode) {
        display.setup(corpus, stat, threshold, frequencyList, displayMode);
    }

    public void ensureLoaded() {
        // Busy-waits in 50 ms steps with no timeout, blocking whichever thread calls it.
        while (!display.isInitialised()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only "search" is handled, and other commands are ignored. The graph is cleared first so
        // the new run starts from an empty graph.
        switch (e.getActionCommand()) {
            case "search":
                display.clearGraph();
                this.search();
                break;
        }
    }

    private JButton fullViewButton;
    private GraphPanel display;
    private JButton search;
}
