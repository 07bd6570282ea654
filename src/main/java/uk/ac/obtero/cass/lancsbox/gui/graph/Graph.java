/*
 * Builds one node's part of the graph scene from a list of collocates: a sphere for the node and,
 * for each distinct collocate type, a sphere linked to the node by an arrow. Each collocate sphere
 * is shaded between a light and a dark colour by its in-span frequency, measured against the
 * largest in the list. Collocates are kept by type in insertion order, so later duplicates of a
 * type are skipped. An optional progress dialog gets one increment per collocate sphere built.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Arrow;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;

/**
 * One node word with its collocates: the node sphere at the centre of the graph, the collocate
 * spheres around it, each linked to the node by an arrow and shaded by how often it occurs with
 * the node.
 */
public class Graph extends NodeCluster {
	private String nodeName = null;
	private SphereInfo node = null;
	private Map<String, SphereInfo> collocates = new LinkedHashMap<String, SphereInfo>();

	public Graph(String node, ArrayList<GraphModel.Collocate> collocates, float textSize, TextRenderer writer,
			ProgressDialog progressDialog) {
		super(writer);
		this.setTextSize(textSize);

		this.nodeName = node;
		// The node sphere has no collocate data behind it.
		this.node = this.newSphere(node, null);

		// the most frequent collocate gets the darkest shade
		float maxFrequency = 0;
		// The largest frequency is found first, over the whole list including duplicates, so every
		// shade is relative to it.
		for (GraphModel.Collocate each : collocates)
			maxFrequency = Math.max(maxFrequency, getFrequency(each));

		for (GraphModel.Collocate each : collocates) {
			String type = each.getType();
			// The first occurrence of a type wins.
			if (this.collocates.containsKey(type))
				continue;

			SphereInfo coll = this.newSphere(type, each);
			Arrow link = this.linkToNode(this.node.getSphere(), coll.getSphere());
			coll.setNodeLink(link);

			// Passing maxFrequency + 1 keeps the bound above every frequency and above zero, even
			// when all frequencies are 0.
			Color shade = calculateShade(getFrequency(each), maxFrequency + 1, GraphScene.COLLOCATE_COLOUR_LIGHT,
					GraphScene.COLLOCATE_COLOUR_DARK);
			coll.setOriginal(shade);
			coll.getSphere().setColour(shade);

			this.collocates.put(type, coll);

			if (progressDialog != null)
				progressDialog.increment();
		}
	}

	/**
	 * @return how often the collocate occurs within the span of the node
	 */
	private static float getFrequency(GraphModel.Collocate collocate) {
		FrequencyList<String> inSpan = collocate.getData().getComparisonStats();
		// A collocate without comparison stats counts as frequency 0.
		if (inSpan == null)
			return 0;
		return inSpan.get(collocate.getType());
	}

	public String getNodeName() {
		return this.nodeName;
	}

	public SphereInfo getNode() {
		return this.node;
	}

	/**
	 * @return the collocates of the node by type (the node itself is not among them)
	 */
	public Map<String, SphereInfo> getCollocates() {
		// The live map: Network removes entries from it when a collocate is deleted.
		return this.collocates;
	}
}
