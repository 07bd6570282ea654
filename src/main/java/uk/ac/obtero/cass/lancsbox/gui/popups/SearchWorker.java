/*
 * Runs a collocation search on a SwingWorker thread. doInBackground builds a CollocationPopup for
 * the search nodes and configures it with the corpus, statistic, threshold, frequency list and
 * display mode. It then shows the popup in a window titled with the corpus name, waits for it to
 * load, and calls search. isSearching reports true until search has returned.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Point;
import java.util.ArrayList;

import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class SearchWorker extends SwingWorker{

	private Corpus c = null;
	private GroovyComparisonShim stat = null;  
	private String threshold = null;
	private ArrayList<SearchTerm> nodes = null;
	private Point location = null;
	private Token.DM displayMode = Token.DM.TOKEN;
	private Corpus.FL frequencyList = Corpus.FL.TOKEN;
	private boolean isSearching = true;
	private CollocationPopup graph = null;
	
	public SearchWorker(Corpus c,GroovyComparisonShim stat,String threshold, ArrayList<SearchTerm> nodes, Corpus.FL frequencyList, Token.DM displayMode){
		// Passes a null location, which makes doInBackground use the popup's default placement.
		this(c, stat, threshold, nodes, null, frequencyList, displayMode);
	}
	
	public SearchWorker(Corpus c,GroovyComparisonShim stat,String threshold, ArrayList<SearchTerm> nodes, Point location, Corpus.FL frequencyList, Token.DM displayMode){
		this.c = c;
		this.stat = stat;
		this.threshold = threshold;
		this.nodes = nodes;
		this.location = location;
		this.frequencyList = frequencyList;
		this.displayMode = displayMode;
	}


	public boolean isSearching(){
		return this.isSearching;
	}

	@Override
	protected Object doInBackground() throws Exception {
		graph = new CollocationPopup(nodes);
		graph.setup(c, stat, threshold, this.frequencyList, this.displayMode);


		String windowTitle = c.getName();

		if(this.location == null)
			GUIUtils.showCustomPopup(windowTitle, this.graph);
		else
			GUIUtils.showCustomPopup(windowTitle, this.graph, this.location);

		this.graph.ensureLoaded();

		try {
			// A short pause between loading and searching. An interrupt only cuts the pause short,
			// and the search still runs.
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}

		this.graph.search();

		/* Marks the search as finished */
		isSearching = false;
		return null;
	}

}
