/*
 * Keeps every node's graph keyed by node name and ties the graphs together through a
 * SharedCollocates cluster. addGraph and deleteNode work out which collocate types two or more
 * graphs share and which nodes are linked node to node. setLayout moves the collocates for a view
 * mode, repositions the shared cluster, then places the graphs on a ring. select moves the
 * highlight between spheres. Mutating methods synchronize on the network, and selected is volatile
 * so getSelectedModel can read it on the GL thread without the lock.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.sun.javafx.geom.Vec3f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Model;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Node;

/**
 * All node graphs of a GraphColl panel and the collocates they share. Words that are collocates
 * of two or more nodes are drawn once, in the shared cluster at the centre, and a node that is a
 * collocate of another node is linked to it directly. The graphs are laid out in a ring around
 * the shared cluster.
 *
 * addGraph and setLayout run on a worker thread (and setLayout also on the GL thread when the
 * view toggle changes), selection on the Swing thread; they are serialised here. The GL thread
 * reads the selection without waiting.
 */
public class Network {
	// space between neighbouring graphs and the shared cluster
	private static final float MARGIN = NodeCluster.SPHERE_SIZE * 4;

	private SharedCollocates shared = null;
	/**
	 * Insertion order decides each graph's place on the ring.
	 */
	private LinkedHashMap<String, Graph> graphs = new LinkedHashMap<String, Graph>();
	/**
	 * Null means progress is not reported.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The last mode given to setLayout; deleteNode lays the graphs out again with it.
	 */
	private int viewMode = GraphScene.VIEW_FREE;

	// selection
	private volatile SphereInfo selected = null;
	/**
	 * True while the selected sphere carries the highlight lift; only then does select take it
	 * off.
	 */
	private boolean isStaggered = false;

	public Network(SharedCollocates shared) {
		this.shared = shared;
	}

	public SharedCollocates getSharedCollocates() {
		return this.shared;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public synchronized boolean isEmpty() {
		return this.graphs.isEmpty();
	}

	/**
	 * @return a copy of the graphs by node name, in the order they were added
	 */
	public synchronized Map<String, Graph> getGraphs() {
		// A copy, so callers can iterate without holding the lock while graphs change.
		return new LinkedHashMap<String, Graph>(this.graphs);
	}

	/**
	 * Adds the graph of a new node: its collocates that other nodes have too become shared, and
	 * it is linked to every node that has it as a collocate or is one of its collocates.
	 */
	public synchronized void addGraph(Graph graph) {
		String name = graph.getNodeName();
		this.graphs.put(name, graph);

		// A type the new graph brings to a second graph registers both copies.
		for (String type : graph.getCollocates().keySet())
			share(type);

		// Each pair is linked in one direction only: if the other graph has the new node as a
		// collocate, other links to graph; otherwise the reverse is checked.
		for (Graph other : this.graphs.values()) {
			if (other == graph)
				continue;
			if (other.getCollocates().containsKey(name))
				this.shared.addNodeNodeLink(other, graph);
			else if (graph.getCollocates().containsKey(other.getNodeName()))
				this.shared.addNodeNodeLink(graph, other);
		}
	}

	/**
	 * Registers every graph's copy of a collocate with the shared cluster when two or more graphs
	 * have it. Node words are left out: they are linked node to node instead.
	 */
	private void share(String type) {
		// A type that is itself a node is never shared.
		if (this.graphs.containsKey(type))
			return;

		ArrayList<SphereInfo> copies = new ArrayList<SphereInfo>();
		for (Graph each : this.graphs.values()) {
			SphereInfo copy = each.getCollocates().get(type);
			if (copy != null)
				copies.add(copy);
		}
		if (copies.size() < 2)
			return;

		for (SphereInfo copy : copies) {
			// Registration is checked per copy, so when a third graph arrives only its copy is
			// added to the two already registered.
			ArrayList<SphereInfo> registered = this.shared.getNodes(type);
			if (registered == null || !registered.contains(copy))
				this.shared.addSharedCollocate(type, copy);
		}
	}

	public synchronized void deleteNode(String node) {
		Graph graph = this.graphs.remove(node);
		if (graph == null)
			return;

		// The selection is dropped first, so no highlight stays on a sphere being removed.
		if (this.selected != null && isPartOf(this.selected, graph))
			select(null);

		this.shared.deleteNodeNodeLink(graph);
		for (String type : graph.getCollocates().keySet())
			this.shared.deleteCollocate(graph.getNode().getSphere(), type);
		// Validated after the links and collocates of the removed node are gone.
		this.shared.validate();

		// its spheres stay on the scene's click list, so they must stop taking clicks
		graph.isClickable(false);
		// Detached from the scene, so the graph is no longer drawn.
		graph.removeFromParent();

		// collocates the node was linked to may now be shared by the remaining nodes
		for (Graph each : this.graphs.values())
			for (String type : each.getCollocates().keySet())
				share(type);

		// Lays everything out again, so the ring closes the gap the graph left.
		setLayout(this.viewMode);
	}

	public synchronized void deleteCollocate(String node, String collocate) {
		Graph graph = this.graphs.get(node);
		if (graph == null)
			return;
		SphereInfo coll = graph.getCollocates().get(collocate);
		if (coll == null)
			return;

		// Clearing the selection first takes the highlight off the sphere before it goes.
		if (this.selected == coll)
			select(null);

		// Removed from the shared cluster while the graph still holds the collocate.
		this.shared.deleteCollocate(graph.getNode().getSphere(), collocate);
		graph.getCollocates().remove(collocate);

		coll.getSphere().isClickable(false);
		// The sphere, its label, its L/R text and its arrow are removed from the list getChildren
		// returns, then the graph is invalidated.
		ArrayList<Node> parts = graph.getChildren();
		parts.remove(coll.getSphere());
		parts.remove(coll.getLabel());
		parts.remove(coll.getLr());
		parts.remove(coll.getNodeLink());
		graph.invalidateGraph();
	}

	public synchronized void clear() {
		// Selection state is reset together with the graphs and the shared cluster.
		this.selected = null;
		this.isStaggered = false;
		this.graphs.clear();
		this.shared.clear();
	}

	/**
	 * Places the collocates for a view mode: 0 Free and 1 Hybrid spread them evenly around their
	 * node, 2 Positional puts them on the side of the node where they occur; Hybrid and 3 Word
	 * Class also show the L/R text, and Word Class colours the collocates by word class.
	 */
	public synchronized void setLayout(int viewMode) {
		this.viewMode = viewMode;
		// isFree is true for every mode except VIEW_ALL.
		boolean isFree = viewMode != GraphScene.VIEW_ALL;
		boolean showLr = viewMode == GraphScene.VIEW_LR || viewMode == GraphScene.VIEW_WORDCLASS;
		boolean useWordclass = viewMode == GraphScene.VIEW_WORDCLASS;

		if (this.progressDialog != null) {
			// One step per graph plus one: with 3 graphs each increment adds 0.25, so the loop
			// below ends at 0.75.
			this.progressDialog.setCurrentSize(this.graphs.size() + 1);
			this.progressDialog.setProgressValue(0.0, "Placing collocates...");
		}

		// the highlight lifts the selected sphere, so it comes off while spheres move
		SphereInfo current = this.selected;
		// Also takes the lift off the previous selection.
		select(null);

		for (Graph graph : this.graphs.values()) {
			for (SphereInfo coll : graph.getCollocates().values()) {
				coll.moveTo(graph.getCollocatePosition(coll.getInfo(), isFree));
				coll.isUseWordclassColour(useWordclass);
				// the word class colouring shows the sphere again, hidden copies stay hidden
				coll.isShown(coll.isShown());
				if (coll.getLr() != null)
					coll.getLr().isVisible(showLr && coll.isVisible());
			}
			if (this.progressDialog != null)
				this.progressDialog.increment();
		}

		// The shared cluster is settled before placeGraphs, which reads its width for the ring
		// radius.
		this.shared.validate();
		this.shared.reposition();
		placeGraphs();

		// Reselecting applies the highlight again at the new positions.
		if (current != null)
			select(current);
	}

	/**
	 * One graph sits at the centre; more are spread on a ring around the shared cluster, their
	 * nodes outside it and the graphs overlapping each other a little at most.
	 */
	private void placeGraphs() {
		int count = this.graphs.size();
		// A single graph sits at the origin; with none, the loop below moves nothing.
		if (count == 1) {
			this.graphs.values().iterator().next().moveTo(0, 0, 0);
			return;
		}

		float largest = 0;
		for (Graph graph : this.graphs.values())
			largest = Math.max(largest, graph.getBoundingWidth());

		// The ring clears the shared cluster by MARGIN plus half the widest graph.
		float radius = this.shared.getBoundingWidth() + MARGIN + largest * 0.5f;
		// Neighbours on a ring of radius r are 2r sin(π/count) apart; this r puts their centres
		// 1.5 times the widest bounding width apart. For 4 graphs of width 10, r = 7.5 / 0.707,
		// about 10.6.
		float apart = (float) (largest * 0.75f / Math.sin(Math.PI / count));
		radius = Math.max(radius, apart);

		int n = 0;
		for (Graph graph : this.graphs.values()) {
			// The first graph sits at angle -π/2, which with x = sin and y = cos is (-r, 0); each
			// following graph is 2π/count further round.
			float angle = (float) (2 * Math.PI * n / count - Math.PI / 2);
			graph.moveTo((float) Math.sin(angle) * radius, (float) Math.cos(angle) * radius, 0);
			n++;
		}
	}

	/**
	 * @return the distance from the centre of the network to its furthest sphere edge
	 */
	public synchronized float getWidth() {
		float width = this.shared.getBoundingWidth();
		for (Graph graph : this.graphs.values()) {
			Vec3f pos = graph.getPosition();
			// Measured in the plane only.
			pos.z = 0;
			width = Math.max(width, pos.length() + graph.getBoundingWidth());
		}
		return width;
	}

	/**
	 * Selects a word: the node of a graph, a collocate of a graph, or a shared collocate. A
	 * collocate drawn elsewhere (shared, or a node itself) selects the sphere that shows it.
	 *
	 * @param node	the graph the word was chosen in, or null
	 * @param collocate	the word, or null to select the node (or, if node is no graph, the word
	 *            node stands for)
	 */
	public synchronized void select(String node, String collocate) {
		// An empty collocate counts as absent, so the node is selected.
		String word = collocate != null && !collocate.isEmpty() ? collocate : node;
		select(find(node, word));
	}

	/**
	 * Search order: the named graph's node or its shown collocate, then the graph of a node with
	 * that name, then the shared sphere, then any graph's shown copy, and last a hidden copy,
	 * preferring the named graph's.
	 */
	private SphereInfo find(String node, String word) {
		if (word == null)
			return null;

		Graph graph = node != null ? this.graphs.get(node) : null;
		if (graph != null) {
			if (word.equals(node))
				return graph.getNode();
			SphereInfo coll = graph.getCollocates().get(word);
			// Hidden copies are skipped here, so a word shown elsewhere is found there.
			if (coll != null && coll.isShown())
				return coll;
		}

		if (this.graphs.containsKey(word))
			return this.graphs.get(word).getNode();
		if (this.shared.getCollocate(word) != null)
			return this.shared.getCollocate(word);

		// The named graph's hidden copy is the first fallback, otherwise the first hidden copy
		// found.
		SphereInfo hidden = graph != null ? graph.getCollocates().get(word) : null;
		for (Graph each : this.graphs.values()) {
			SphereInfo coll = each.getCollocates().get(word);
			if (coll != null && coll.isShown())
				return coll;
			if (hidden == null)
				hidden = coll;
		}
		return hidden;
	}

	private void select(SphereInfo next) {
		SphereInfo previous = this.selected;
		// dragging a collocate puts it back on the plane, so the lift is only taken off if kept
		if (previous != null && this.isStaggered && this.shared.getCollocate(previous.getType()) != previous)
			previous.unhighlight(previous.getSphere().getPosition().z > 0);

		this.selected = next;
		// Cleared before the new selection decides whether to lift again.
		this.isStaggered = false;

		// the shared cluster highlights its own collocates and the node to node links
		this.shared.select(next != null ? next.getType() : null);

		// Shared spheres are highlighted by shared.select, so only a shown sphere of a graph is
		// lifted.
		if (next != null && this.shared.getCollocate(next.getType()) != next && next.isShown()) {
			next.highlight();
			this.isStaggered = true;
		}
	}

	private static boolean isPartOf(SphereInfo info, Graph graph) {
		// A sphere belongs to a graph when the graph is its parent.
		return info.getSphere().getParent() == graph;
	}

	/**
	 * @return the selected word's sphere information, or null
	 */
	public SphereInfo getSelected() {
		return this.selected;
	}

	/**
	 * @return the selected word's sphere information (a node, a collocate or a shared
	 *         collocate), or null
	 */
	public SphereInfo getSelectedNode() {
		return this.selected;
	}

	/**
	 * @return the selected sphere, read on the GL thread for the highlight shader
	 */
	public Model getSelectedModel() {
		// The volatile field is read once, so the null check and the return see the same sphere.
		SphereInfo current = this.selected;
		return current != null ? current.getSphere() : null;
	}
}
