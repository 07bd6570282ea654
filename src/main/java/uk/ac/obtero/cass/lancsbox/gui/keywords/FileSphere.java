/*
 * Draws a corpus as a 3D model: a central sphere, plus one smaller sphere and one text label per
 * file, set out on a circle around it. The constructor only stores settings and the file array,
 * and center stays null until changeFrequencyList builds the spheres, so anything that reads the
 * centre needs that call first. explode and implode resize the centre and show or hide the file
 * models. setColour(String) shades every sphere by one word's frequency and reorders the file
 * spheres by it. The children list, subSpheres and positions are all kept in file order, and
 * setColour relies on that order to pair spheres, labels and files.
 */
package uk.ac.obtero.cass.lancsbox.gui.keywords;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.javatuples.Quartet;

import uk.ac.obtero.cass.lancsbox.gui.opengl.Model;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Node;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderBundle;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Sphere;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Text3d;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;

public class FileSphere extends Model {
	/**
	 * BORDER is used for the centre and for files that contain the selected word, and CROSS is
	 * used for files that lack it.
	 */
	protected final ShaderBundle CROSS = new ShaderBundle("vCross", "pCross");
	protected final ShaderBundle BORDER = new ShaderBundle("vBorder", "pBorder");

	// the corpus represented by this sphere
	protected BagOfWords corpus = null;
	protected Corpus.FL units = Corpus.FL.TOKEN;

	/**
	 * Circle slots in angle order, filled by updateExplosionPositions; setColour moves the sorted
	 * file spheres into these slots, so slot 0 (directly above the centre) holds the highest
	 * relative frequency.
	 */
	protected ArrayList<Vec3f> positions = new ArrayList<Vec3f>();

	// this is a OpenGL text renderer for the labels of each sphere
	protected TextRenderer writer = null;
	// this is the central sphere. For simple models, this is the corpus
	protected Sphere center = null;
	// the central sphere's radius is divided by this when exploding and
	// multiplied by it when imploding
	protected float explosionFactor = 1f;
	// this controls the scale applied to the file sphere sizes and positions
	protected float sceneScale = 1f;
	// the resolution of the sphere
	protected int sphereRes = 50;
	// the text label size
	protected float textSize = 1f;
	// the colour the text label
	protected Color textColour = Color.BLACK;
	// the base colour used to calculate the shades
	protected Color baseColour = null;
	/**
	 * Indexed in the same order in which createExplosionModels added the file spheres, which is
	 * how setColour matches each sphere to its file.
	 */
	protected BagOfWords[] corpusFiles = null;

	/**
	 * Corpus-wide frequency list for the current units; it drives the centre's shade and the min
	 * and max shades.
	 */
	protected FrequencyList totals = null;
	protected ArrayList<Order> subSpheres = new ArrayList<Order>();

	// if the sphere is exploded or imploded
	protected boolean isExploded = false;

	// when the sphere explodes, the individual file labels are only made visible
	// if there are at most this many files
	private int softFileThreshold = 2;

	public FileSphere(BagOfWords corpus, Corpus.FL units, TextRenderer writer, float explosionFactor, float sceneScale,
			int sphereRes, Color baseColour, Color textColor, float textSize) {
		this.sphereRes = sphereRes;

		setCorpus(corpus);
		this.writer = writer;
		this.sceneScale = sceneScale;
		this.textColour = textColor;
		this.textSize = textSize;
		this.explosionFactor = explosionFactor;
		this.baseColour = baseColour;
	}

	public Sphere getCenter() {
		return center;
	}

	/**
	 * Clears every child, slot and Order before rebuilding, so nothing from the previous units
	 * survives; the centre is recreated first because updateExplosionPositions reads its position
	 * and radius.
	 */
	public void changeFrequencyList(Corpus.FL units) {
		this.units = units;
		positions.clear();
		children.clear();
		subSpheres.clear();
		totals = corpus.getFrequencyList(units);

		int corpusSize = corpus.getFrequencyList(units).n();
		createMainSphere(corpusSize * sceneScale, sphereRes);
		createExplosionModels(corpusFiles);
	}

	/**
	 * Linear search by identity; returns null for the centre or any sphere that is not a file
	 * sphere.
	 */
	public Text3d getLabel(Sphere model) {
		for (Order each : subSpheres) {
			if (each.getShard() == model)
				return each.getLabel();
		}
		return null;
	}

	/**
	 * Leaves corpusFiles unchanged when the corpus is neither a Corpus nor an Ngram, and builds no
	 * spheres itself.
	 */
	public void setCorpus(BagOfWords corpus) {
		this.corpus = corpus;
		if (this.corpus instanceof Corpus)
			corpusFiles = ((Corpus) corpus).getFiles();
		else if (this.corpus instanceof Ngram)
			corpusFiles = ((Ngram) corpus).getResultsAsFiles();
	}

	public Corpus.FL getUnits() {
		return units;
	}

	public void setSoftFileThreshold(int softFileThreshold) {
		this.softFileThreshold = softFileThreshold;
	}

	/**
	 * Divides the centre radius by explosionFactor (factor 2 turns radius 1 into 0.5); file labels
	 * become visible only when there are at most softFileThreshold slots. No state check guards
	 * it, so a second call shrinks the centre again.
	 */
	public void explode() {

		setRadius(center.getRadius() * (1 / explosionFactor));

		boolean showFilenames = (positions.size() <= softFileThreshold);

		for (Node each : getChildren()) {
			boolean isText = each instanceof Text3d;
			boolean showModel = !isText || showFilenames;
			if (each != center && showModel)
				each.isVisible(true);
		}

		isExploded = true;
	}

	public void implode() {
		// Multiplies the radius back, undoing one explode, and hides every child except the
		// centre.
		setRadius(center.getRadius() * explosionFactor);

		for (Node each : getChildren()) {
			if (each != center)
				each.isVisible(false);
		}

		isExploded = false;
	}

	public boolean isExploded() {
		return isExploded;
	}

	public float getRadius() {
		return center.getRadius();
	}

	public BagOfWords getCorpus() {
		return corpus;
	}

	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		center.setAlpha(alpha);
	}

	public void setRadius(double radius) {
		center.setRadius(radius);
		// Keeps the inherited bounding width in step with the centre radius.
		boundingWidth = (float)radius;
	}

	public ArrayList<Order> getFiles() {
		return subSpheres;
	}

	/**
	 * Returns the first file whose name matches exactly, or null when none does; corpusFiles must
	 * already be set.
	 */
	public BagOfWords getCorpusFile(String filename) {
		for (BagOfWords file : corpusFiles)
			if (file.getName().equals(filename))
				return file;

		return null;
	}

	public void updateSceneScale(float scale) {
		// Only moves the spheres; slot distances come from the centre radius, so file sphere sizes
		// pick up the new scale only on the next rebuild.
		this.sceneScale = scale;
		updateExplosionPositions();
	}

	@Override
	public void setColour(Color colour) {
		center.setColour(colour);
		// Alpha comes from the colour's alpha channel: 255 gives 1.0 and 128 gives about 0.5.
		setAlpha(colour.getAlpha() / 255f);
	}

	@Override
	public Color getColour() {
		return center.getColour();
	}
	
	/**
	 * While false, getDebugLabels returns null and addDebugLabel returns at once, so labels keep
	 * their plain file names.
	 */
	private boolean addLabelDebug = false;

	/**
	 * Returns the word's normalized corpus frequency divided by that of the most frequent item,
	 * both normalized against the same corpus total. Children are walked in insertion order: each
	 * non-centre sphere takes the next corpusFiles entry, and each label attaches to the Order at
	 * textIndex. Because every file adds its sphere and then its label, label k is paired with
	 * sphere k.
	 */
	public float setColour(String type) {
		int totalFreq = totals.n();
		float typeFreq = GCTable.normalize(totals.get(type), totalFreq);
		float max = GCTable.normalize(totals.getMax(), totalFreq);

		float weight = typeFreq / max;

		setColour(calculateShade(typeFreq, max, baseColour));
		ArrayList<Order> shards = new ArrayList<Order>();
		int fileIndex = 0;
		int textIndex = 0;

		Map<String, Quartet> mapQuartets = getDebugLabels(type);

		for (int i = 0; i < getChildren().size(); i++) {
			Model next = (Model) getChildren().get(i);

			if (next instanceof Sphere && next != center) {
				Sphere sub = (Sphere) next;

				FrequencyList stats = corpusFiles[fileIndex].getFrequencyList(units);
				if (stats.get(type) != 0) {
					sub.setShaders(BORDER);
					float freq = GCTable.normalize(stats.get(type), stats.n());
					int frequency = stats.get(type);
					int fileTotal = corpusFiles[fileIndex].getFrequencyList(units).n();
					sub.setColour(calculateShade(freq, GCTable.normalize(stats.getMax(), stats.n()), baseColour));
					shards.add(new Order(frequency, fileTotal, sub));
				} else {
					// Files without the word get a white crossed sphere and an Order of 0 over 0.
					sub.setShaders(CROSS);
					sub.setColour(Color.WHITE);
					shards.add(new Order(0, 0, sub));
				}
				fileIndex++;

			} else if (next instanceof Text3d) {
				Text3d label = (Text3d) next;
				addDebugLabel(mapQuartets, label);
				shards.get(textIndex).setLabel(label);
				textIndex++;
			}
		}

		// sort the subspheres so they're in order of the distribution of the selected
		// keyword
		Collections.sort(shards);
		// update the global
		subSpheres = shards;

		int count = 0;
		// loop through and reposition all the subspheres so they are in the
		// correct positions now
		for (Order each : shards) {
			Sphere shard = each.getShard();
			shard.moveTo(positions.get(count));

			Vec3f labelPos = null;
			// With 6 files, size/2 is 3, so counts 4 and 5 (at 240 and 300 degrees, on the left of
			// the circle) get bottom-left label placement.
			if (count > shards.size() / 2)
				labelPos = Text3d.getLabelPositionBottomLeft(each.getLabel(), shard);
			else
				labelPos = Text3d.getLabelPosition(shard);

			each.getLabel().moveTo(labelPos);
			count++;
		}

		return weight;
	}

	/**
	 * Uses the label text up to its first space as the key; a match appends the word, its count,
	 * the file total and the normalized value. With no match the label is cut to the key, and if
	 * reading the text throws, the label is left as it was.
	 */
	private void addDebugLabel(Map<String, Quartet> mapTriplets, Text3d label) {
		if (!addLabelDebug)
			return;
		String fid = null;
		try {
			fid = label.getText().split(" ")[0];
		} catch (Exception ex) {
			fid = null;
		}

		if (fid != null) {
			Quartet triplet = mapTriplets.get(fid);
			if (triplet != null) {
				label.setText(fid + " - target: " + triplet.getValue0() + " (" + triplet.getValue1() + " / " + triplet.getValue2() + " / " + triplet.getValue3() + ")");
			} else {
				label.setText(fid);
			}
		}
	}

	/**
	 * Keys drop everything from the sphere id's first dot, so the sphere "a.txt_sphere" gives "a",
	 * which matches the first word of the label "a".
	 */
	private Map<String, Quartet> getDebugLabels(String type) {
		if (!addLabelDebug)
			return null;
		Map<String, Quartet> quartetMap = new HashMap<String, Quartet>();

		int fileIndex = 0;
		for (int i = 0; i < getChildren().size(); i++) {
			Model next = (Model) getChildren().get(i);
			if (next instanceof Sphere && next != center) {
				Sphere sub = (Sphere) next;

				FrequencyList stats = corpusFiles[fileIndex].getFrequencyList(units);
				if (stats.get(type) != 0) {
					GCTable.normalize(stats.get(type), stats.n());
					GCTable.normalize(totals.get(type), stats.n());
					int frequency = stats.get(type);
					int fileTotal = corpusFiles[fileIndex].getFrequencyList(units).n();
					String fid = sub.getId().replaceFirst("\\..*", "");
					float normalized = GCTable.normalize(frequency, fileTotal);
					Quartet<String, Integer, Integer, Float> triplet = Quartet.with(type, frequency, fileTotal, normalized);
					quartetMap.put(fid, triplet);
				}
				fileIndex++;
			}
		}

		return quartetMap;
	}

	/**
	 * Drops the previous centre before adding the new one, so only one centre is ever a child.
	 */
	protected void createMainSphere(float radius, int resolution) {
		Sphere sphere = new Sphere(1d, sphereRes);
		sphere.isClickable(true);
		sphere.setShaders(BORDER);
		if (children.contains(center))
			children.remove(center);

		center = sphere;
		addChild(center);
		sphere.setAlpha(0.85f);
	}

	/**
	 * Builds nothing for zero or one file, so a single-file corpus shows only the centre. Each
	 * file adds its sphere and then its label, the order setColour depends on.
	 */
	protected void createExplosionModels(BagOfWords[] files) {
		if (files == null || files.length <= 1)
			return;

		positions.clear();
		subSpheres.clear();

		corpusFiles = files;

		for (BagOfWords file : files) {
			// missing entries fall back to the first file
			if (file == null)
				file = files[0];

			double area = file.getFrequencyList(units).n();
			// r = sqrt(n/π) makes the sphere's cross-section area equal to the file's count; for
			// example, 314 units give a radius of about 10 before sceneScale.
			float radius = (float) Math.sqrt(area / Math.PI);
			radius *= sceneScale;
			Sphere fileSphere = new Sphere(radius, sphereRes);
			fileSphere.isVisible(false);
			fileSphere.isClickable(true);
			fileSphere.setShaders(BORDER);
			fileSphere.setId(file.getName() + "_sphere");
			addChild(fileSphere);

			String fullName = file.getName();
			String fName = fullName.replaceFirst("\\..*", "");
			Vec3f textPos = Text3d.getLabelPosition(fileSphere);
			Text3d fileName = new Text3d(fName, writer);
			fileName.setId(fullName);
			fileName.isVisible(false);
			fileName.setColour(textColour);
			fileName.setAlpha(0.9f);
			fileName.setSize(textSize);
			fileName.move(textPos);
			addChild(fileName);

			int total = file.getFrequencyList(units).n();
			// Starting with frequency equal to total gives every file the same relative frequency
			// until setColour runs.
			Order subSphere = new Order(total, total, fileSphere);
			subSphere.setLabel(fileName);

			subSpheres.add(subSphere);
		}

		updateExplosionPositions();
		invalidateGraph();
	}

	public void updateExplosionPositions() {
		positions.clear();

		if (corpusFiles == null)
			return;

		// The angle step is 360 divided by the file count, so 4 files sit at 0, 90, 180 and 270
		// degrees.
		float divisions = corpusFiles.length;
		float fraction = 360f / divisions;

		int count = 0;
		// place each file sphere and its label on a circle around the central
		// sphere
		for (Order subSphere : subSpheres) {
			float angle = count * fraction;
			float rads = (float) (angle * (Math.PI / 180f));
			Vec3f pos = center.getPosition();
			Vec3f shift = new Vec3f((float) Math.sin(rads), (float) Math.cos(rads), 0);
			float radius = getRadius();
			// When exploded, the shrunken centre radius is multiplied back, so slot distances
			// match the unexploded radius.
			if (isExploded())
				radius *= explosionFactor;

			// Slots sit at three times the centre radius: 3 units out for a radius-1 centre.
			shift.mul(radius * 3f);
			pos.add(shift);
			positions.add(pos);
			subSphere.getShard().moveTo(pos);

			Vec3f labelPos = null;
			if (count > subSpheres.size() / 2)
				labelPos = Text3d.getLabelPositionBottomLeft(subSphere.getLabel(), subSphere.getShard());
			else
				labelPos = Text3d.getLabelPosition(subSphere.getShard());
			subSphere.getLabel().moveTo(labelPos);

			count++;
		}
	}

	@Override
	public void setShaders(ShaderBundle shaders) {
		// Applies only to the centre; file sphere shaders are set by setColour.
		center.setShaders(shaders);
	}
	
	/**
	 * Uses raw counts from totals, setting a frequency of 1 against the maximum count.
	 */
	public Color calculateMinShade() {
		Color min = calculateShade(1f, totals.getMax(), baseColour);
		return min;
	}
	public Color calculateMaxShade() {
		float max = totals.getMax();
		Color maxColour = calculateShade(max, max, baseColour);
		return maxColour;
	}

	/**
	 * Pairs a file sphere with its label and its word and file counts; the natural order is by
	 * descending relative frequency.
	 */
	public class Order implements Comparable<Order> {
		float frequency = 0;
		Sphere shard = null;
		Text3d label = null;
		float total = 0;

		public Order(float frequency, float total, Sphere shard) {
			this.frequency = frequency;
			this.shard = shard;
			this.total = total;
		}

		public Sphere getShard() {
			return shard;
		}

		public void setLabel(Text3d label) {
			this.label = label;
		}

		public Text3d getLabel() {
			return label;
		}

		public float getFrequency() {
			return frequency;
		}

		public float getTotal() {
			return total;
		}

		@Override
		public int compareTo(Order other) {
			double thisRelFreq = GCTable.normalize((double)frequency, (double)total);
			double otherRelFreq = GCTable.normalize((double)other.getFrequency(), (double)other.getTotal());
			// Passing other first reverses the order, so higher frequencies sort first; the
			// tie-break reads both labels, so labels must be attached before sorting.
			int result = Double.compare(otherRelFreq, thisRelFreq);
			//Tie breaker - we sort by filename
			if (result == 0)
				return getLabel().getText().compareToIgnoreCase(other.getLabel().getText());
			else
				return result;
		}
	}
}
