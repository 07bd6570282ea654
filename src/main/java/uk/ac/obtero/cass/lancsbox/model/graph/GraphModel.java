/*
 * Builds a collocation graph. recalculate turns one CollocationSearch and its StatList into a node
 * with a list of Collocate edges. Each edge gets an angle from how the collocate's frequency
 * splits between the left and right context, and a length from the larger of two statistics.
 * Results live in four maps keyed by word: collocates (in insertion order), collocatesSet for
 * quick membership tests, nodeData, and collocateData, which nodes share. setCorpus must be called
 * before recalculate, because POS colours and collocate frequencies are read from the corpus.
 * deleteNode removes a node's map entries together with the collocate data listed for it.
 */
package uk.ac.obtero.cass.lancsbox.model.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.model.CollocationSearch;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;

public class GraphModel {

	/**
	 * This is read once when the class loads, and when set it flips the sign of every weight so
	 * that left and right are mirrored.
	 */
	private static final boolean RIGHT_TO_LEFT = GUISettingsManager.getInt("display.default.RtoL") > 0;
	/**
	 * In a collocate such as word_POS, the text after the last underscore is treated as the POS
	 * tag for colour lookup.
	 */
	private static final String POS_SEP = "_";
	private ProgressListener progress = null;
	private Map<String, ArrayList<Collocate>> collocates = null;
	private Map<String, GraphNode> nodeData = null;
	private Map<String, GraphNode> collocateData = null;
	private Map<String, HashSet<String>> collocatesSet = null;
	private Corpus corpus = null;
	private ProgressDialog progressDialog;

	public GraphModel() {
		collocates = new LinkedHashMap<>();
		collocatesSet = new HashMap<>();
		nodeData = new HashMap<>();
		collocateData = new HashMap<>();
		progress = GUIUtils.status;
	}

	public GraphModel(ProgressListener progress) {
		collocates = new LinkedHashMap<>();
		collocatesSet = new HashMap<>();
		nodeData = new HashMap<>();
		collocateData = new HashMap<>();
		this.progress = progress;
	}

	public Corpus getCorpus() {
		return corpus;
	}

	public void setCorpus(Corpus corpus) {
		this.corpus = corpus;
	}

	/**
	 * Calling this again for the same node replaces its node data, collocate list and set.
	 * Progress advances once for every stats key, including a key equal to the node, which is
	 * skipped.
	 */
	public void recalculate(CollocationSearch search, String node, StatList stats) {
		ArrayList<Collocate> colls = new ArrayList<>();
		HashSet<String> collSet = new HashSet<>();

		GraphNode n = new GraphNode(node);
		n.setSearchTerm(search.getSearchTerm());
		n.setFrequency(search.getMatches());
		n.setComparisonStats(search.getFrequencyList(), stats);

		FrequencyList left = search.getFrequencyListLeft();
		FrequencyList right = search.getFrequencyListRight();
		FrequencyList all = search.getFrequencyList();

		nodeData.put(node, n);

		progress.setMessage("Calculating graph");
		progress.setProgressScale(stats.getSize());
		progress.setProgress(0);

		if (progressDialog != null) {
			progressDialog.setCurrentSize(stats.getSize());
			progressDialog.setProgressValue(0, "Calculating graph...");
		}

		Iterator keys = stats.keys();

		while (keys.hasNext()) {
			Object key = keys.next();
			String coll = key.toString();

			if (!node.equals(coll)) {

				double val = stats.get(key);
				double valBi = stats.getBi(key);

				// With all 10, left 8 and right 2, the left lean is 0.2 and the right lean is 0.8,
				// giving a weight of -0.6. A negative weight means the collocate leans left.
				float angle = calculateWeight(all.get(coll), left.get(coll), right.get(coll));

				if (RIGHT_TO_LEFT) {
					angle *= -1;
				}

				// The edge length is whichever of the two statistics is larger.
				float length = (float) Math.max(val, valBi);

				// The constructor sets the L/R position from this weight. weightsToAngles later
				// overwrites the angle, but the label stays.
				Collocate c = new Collocate(coll, angle, length, n);

				colls.add(c);
				collSet.add(coll);

				if (coll.contains(POS_SEP)) {
					String pos = coll.substring(coll.lastIndexOf(POS_SEP) + 1);
					Color posColour = corpus.getGroupedPOSColour(pos);

					if (posColour != null) {
						c.setPosColour(posColour);
					}

				}

				// A collocate's data is created only the first time the word appears, so later
				// nodes reuse it. Its frequency comes from the corpus token frequency list.
				if (!collocateData.containsKey(coll)) {
					GraphNode toNode = new GraphNode(coll);
					toNode.setFrequency(corpus.getFrequencyList(Corpus.FL.TOKEN).get(coll));
					collocateData.put(coll, toNode);
				}
			}
			progress.incrementProgress();

			if (progressDialog != null) {
				progressDialog.increment();
			}
		}

		weightsToAngles(colls);
		collocates.put(node, colls);
		collocatesSet.put(node, collSet);

		progress.setMessage("Graph calculated");
	}

	/**
	 * Sorts edges by weight, then maps weight w to 90 * (1 - w): a weight of -1 gives 180, 0 gives
	 * 90 and 1 gives 0. Every second edge is mirrored to 360 minus that value before the 90-degree
	 * rotation. For example, the first edge with weight -1 ends at 270. useTop is flipped before
	 * claculateFreeAngle is called, so the free angle uses the opposite flag to the mirror step.
	 */
	private void weightsToAngles(ArrayList<Collocate> collocates) {
		collocates.sort(new Comparator<Collocate>() {
			@Override
			public int compare(Collocate o1, Collocate o2) {
				return Float.compare(o1.getAngle(false), o2.getAngle(false));
			}
		});

		boolean useTop = false;

		float collCount = collocates.size();
		int count = 0;

		for (Collocate coll : collocates) {

			float weight = coll.getAngle(false);
			float angle = 90 * (2 - (1 + weight));

			if (useTop) {
				angle = 360 - angle;
			}

			useTop = !useTop;

			// Rotate by 90 degrees
			angle += 90;

			float freeAngle = claculateFreeAngle(count, collCount, useTop);

			coll.setFreeAngle(freeAngle);

			coll.setAngle(angle);
			count++;
		}
	}

	/**
	 * Spreads count positions over 180 degrees in steps of 180 / collCount. Indexes below the
	 * middle move away from 270, and the rest move toward 90. With 4 collocates the step is 45 and
	 * the middle is 2: index 0 gives 270, index 1 gives 225 or 315, index 2 gives 180 or 0, and
	 * index 3 gives 135 or 45.
	 */
	public static float claculateFreeAngle(int count, float collCount, boolean useTop) {
		float freeAngle;
		float freeAngleShare = (float) 180.0 / collCount;
		int middle = (int) ((collCount + 1) / 2);
		freeAngle = 0;

		if (count < middle) {
			float displacement = freeAngleShare * count;

			if (useTop) {
				freeAngle = 270 - displacement;
			} else {
				freeAngle = 270 + displacement;
			}

		} else {

			float w = collCount - middle;
			float n = (w - (count - middle));
			float displacement = freeAngleShare * n;

			if (useTop) {
				freeAngle = 90 + displacement;
			} else {
				freeAngle = 90 - displacement;
			}
		}
		return freeAngle;
	}

	/**
	 * This uses float division, so a frequency of 0 gives NaN or infinity rather than an
	 * exception.
	 */
	private float calculateWeight(float frequency, float leftFrequency, float rightFrequency) {
		float leftLean = (frequency - leftFrequency) / frequency;
		float rightLean = (frequency - rightFrequency) / frequency;

		float position = leftLean - rightLean;
		return position;
	}

	/**
	 * If a word is both a node and a collocate, its node data is returned.
	 */
	public GraphNode getNode(String node) {

		if (nodeData.containsKey(node)) {
			return nodeData.get(node);
		}

		return collocateData.get(node);
	}

	public Collocate getCollocate(String node, String collocate) {

		// The node must already have been through recalculate; otherwise the map lookup gives null
		// and the loop fails.
		for (Collocate each : collocates.get(node)) {

			if (each.getType().equals(collocate)) {
				return each;
			}
		}

		return null;
	}

	/**
	 * Lists every node whose collocate set contains the type, in HashMap order.
	 */
	public ArrayList<String> getNodesWithCopy(String type) {
		ArrayList<String> nodes = new ArrayList<>();

		for (String node : collocatesSet.keySet()) {
			if (collocatesSet.get(node).contains(type)) {
				nodes.add(node);
			}
		}

		return nodes;
	}

	public Set<String> getNodes() {
		// Returns the live key view of nodeData, so later deletions show up in it.
		return nodeData.keySet();
	}

	public Map<String, ArrayList<Collocate>> getCollocates() {
		return collocates;
	}

	public ArrayList<String> deleteNode(String node) {
		//delete each node in a network
		ArrayList<String> removed = new ArrayList<>();

		//remove linked nodes
		HashSet<String> colls = collocatesSet.get(node);
		// Each collocate's data is removed from the shared collocateData and reported back to the
		// caller.
		if (colls != null && colls.size() > 0) {
			for (String each : colls) {
				collocateData.remove(each);
				removed.add(each);
			}
		}

		//remove network
		collocates.remove(node);
		collocatesSet.remove(node);
		nodeData.remove(node);

		return removed;
	}

	/**
	 * This removes only the collocate's data and any set stored under that word; the node's
	 * Collocate list is left as it is.
	 */
	public void deleteCollocate(String node, String coll) {
		collocateData.remove(coll);
		collocatesSet.remove(coll);

	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	/**
	 * One edge from a node to a collocate. The angle first holds the weight, then the display
	 * angle; freeAngle holds the alternative evenly spread layout; data points to the source node.
	 */
	public class Collocate {

		private String type = "";
		private float angle = 0;
		private float freeAngle = 0;
		private float distance = 0;

		private GraphNode data = null;
		private String position = "";
		private Color posColour = null;

		public Collocate(String type, float angle, float distance, GraphNode data) {
			this.type = type;
			this.angle = angle;
			this.distance = distance;
			this.data = data;
			freeAngle = 0;

			// Weights within 0.001 of zero keep an empty position label.
			if (angle > 0.001) {
				position = "R";
			} else if (angle < -0.001) {
				position = "L";
			}
		}

		public void setFreeAngle(float freeAngle) {
			this.freeAngle = freeAngle;
		}

		public void setAngle(float angle) {
			this.angle = angle;
		}

		public float getAngle(boolean isFree) {
			if (isFree) {
				return this.freeAngle;
			}

			return this.angle;
		}

		public float getDistance() {
			return distance;
		}

		public String getType() {
			return type;
		}

		public GraphNode getData() {
			return data;
		}

		public String getPosition() {
			return position;
		}

		public void setPosColour(Color posColour) {
			this.posColour = posColour;
		}

		public Color getPosColour() {
			return posColour;
		}
	}

	public class GraphNode {

		String type = null;

		SearchTerm searchTerm = null;
		StatList stats = null;

		FrequencyList<String> fl = null;
		FrequencyList<String> flLeft = null;
		FrequencyList<String> flRight = null;

		int frequency = 0;
		ArrayList<String> out = null;

		public GraphNode(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public int getFrequency() {
			return frequency;
		}

		public void setFrequency(int frequency) {
			this.frequency = frequency;
		}

		public FrequencyList<String> getComparisonStats() {
			return fl;
		}

		/**
		 * Copies the stat keys into out in iteration order, so sortByStat can reorder them later
		 * without changing the StatList.
		 */
		public void setComparisonStats(FrequencyList<String> comparisonStats, StatList stats) {

			this.fl = comparisonStats;

			this.stats = stats;
			out = new ArrayList<>();
			Iterator it = stats.keys();

			while (it.hasNext()) {
				out.add(it.next().toString());
			}
		}

		public StatList getStats() {
			return stats;
		}

		public int outgoingSize() {
			return stats.getSize();
		}

		public ArrayList<String> getOutgoing() {
			return out;
		}

		/**
		 * Sorts by descending statistic, breaking ties by case-insensitive word order;
		 * setComparisonStats must have run first.
		 */
		public void sortByStat() {
			out.sort(new StatSorter());
		}

		public void setSearchTerm(SearchTerm searchTerm) {
			this.searchTerm = searchTerm;
		}

		public SearchTerm getSearchTerm() {
			return searchTerm;
		}

		protected class StatSorter implements Comparator<String> {

			@Override
			public int compare(String o1, String o2) {

				double statOne = stats.get(o1);
				double statTwo = stats.get(o2);

				int compare = Double.compare(statTwo, statOne);

				if (compare == 0) {
					return o1.compareToIgnoreCase(o2);
				}

				return compare;
			}
		}
	}
}
