/*
 * Builds the 3D picture of one collocation graph cluster, with a sphere and label for each word
 * and arrows between them, all held as direct children of the cluster. newSphere puts the node at
 * the centre and places each collocate by its layout angle and a distance scaled from its
 * statistic. The scaling uses the lowest and highest statistic seen since the last clearModels, so
 * the cluster keeps that range as shared state. The text size and clickability are remembered so
 * that later spheres and labels pick them up. getBoundingWidth and isCollision read the children
 * on the GL thread while spheres may still be added.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.util.HashMap;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Arrow;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Model;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Node;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Scene;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Sphere;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Text3d;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;

/**
 * A group of word spheres with their labels and the arrows linking them. Every sphere, label and
 * arrow is a direct child of the cluster, so positions are local to the cluster.
 */
public class NodeCluster extends Model {
	public static final float SPHERE_SIZE = 15.0f;
	/**
	 * Read once when the class loads, with 30 when the setting is absent, so every sphere of every
	 * cluster shares the same resolution.
	 */
	private static final int SPHERE_RESOLUTION = GUISettingsManager.getInt("renderer.default.sphere_resolution", 30);

	// distance from the node of the strongest and of the weakest collocate
	private static final float NEAREST = SPHERE_SIZE * 7;
	/**
	 * With a sphere size of 15 this gives 105 for the strongest collocate and 405 for the weakest,
	 * so even the nearest collocate sits several sphere sizes from the node.
	 */
	private static final float FURTHEST = SPHERE_SIZE * 27;

	protected TextRenderer writer = null;
	/**
	 * Kept so that labels made later by newText get the size last passed to setTextSize.
	 */
	private float textSize = 1.0f;
	/**
	 * Kept so that spheres added after a call to isClickable get the same setting.
	 */
	private boolean isSphereClickable = false;

	// range of the collocate distances (statistic values) seen by newSphere
	private float minDistance = Float.MAX_VALUE;
	/**
	 * Start inverted, so the first collocate sets both bounds; until then max minus min is
	 * negative infinity and scaleDistance falls back to the middle distance.
	 */
	private float maxDistance = -Float.MAX_VALUE;

	private HashMap<GraphSphere, SphereInfo> spheres = new HashMap<GraphSphere, SphereInfo>();

	public NodeCluster(TextRenderer writer) {
		this.writer = writer;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// Only Text3d children are resized; spheres and arrows are skipped.
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			if (child instanceof Text3d)
				((Text3d) child).setSize(textSize);
		}
	}

	/**
	 * Builds a sphere for a word with its label and adds them to the cluster. A collocate (info
	 * given) also gets a hidden lr text showing its side of the node; a node (info null) gets none
	 * and sits at the centre.
	 */
	public SphereInfo newSphere(String type, GraphModel.Collocate info) {
		boolean isNode = info == null;

		GraphSphere sphere = new GraphSphere(SPHERE_SIZE, SPHERE_RESOLUTION);
		sphere.setId(type);
		sphere.setColour(isNode ? GraphScene.NODE_COLOUR : GraphScene.COLLOCATE_COLOUR_DARK);
		sphere.isClickable(this.isSphereClickable);

		Text3d label = newText(type);

		Text3d lr = null;
		if (!isNode) {
			// an empty position is a collocate found on both sides
			String position = info.getPosition().isEmpty() ? "M" : info.getPosition();
			lr = newText(position);
			lr.isVisible(false);

			// The range is widened before the position is computed, so this collocate's own value
			// already counts in its scaling.
			this.minDistance = Math.min(this.minDistance, info.getDistance());
			this.maxDistance = Math.max(this.maxDistance, info.getDistance());
		}

		addChild(sphere);
		addChild(label);
		if (lr != null)
			addChild(lr);

		SphereInfo each = new SphereInfo(type, sphere, label, lr, info);
		this.spheres.put(sphere, each);
		// The node goes to the origin, and a collocate takes the free layout angle (isFree is
		// true).
		each.moveTo(isNode ? Scene.ZERO : getCollocatePosition(info, true));

		return each;
	}

	private Text3d newText(String text) {
		Text3d label = new Text3d(text, this.writer);
		label.setSize(this.textSize);
		label.setText(text);
		label.setColour(GraphScene.TEXT_COLOUR);
		return label;
	}

	public Arrow linkToNode(Sphere start, Sphere end) {
		Arrow link = new Arrow(start, end);
		link.setColour(GraphScene.EDGE_COLOUR);
		addChild(link);
		return link;
	}

	public void clearModels() {
		this.children.clear();
		this.spheres.clear();
		this.minDistance = Float.MAX_VALUE;
		this.maxDistance = -Float.MAX_VALUE;
		invalidateGraph();
	}

	/**
	 * The position of a collocate around its node: the angle (degrees, clockwise from up) of the
	 * free or positional layout, and a distance that is shorter the stronger the collocation.
	 */
	protected Vec3f getCollocatePosition(GraphModel.Collocate info, boolean isFree) {
		// Degrees become radians; with x as sine and y as cosine, 0 degrees points up at (0, 1)
		// and 90 degrees to the right at (1, 0), and the unit vector is then stretched to the
		// scaled distance.
		float angle = (float) (info.getAngle(isFree) * (Math.PI / 180));
		float x = (float) Math.sin(angle);
		float y = (float) Math.cos(angle);
		Vec3f dir = new Vec3f(x, y, 0);
		dir.mul(scaleDistance(info.getDistance()));
		return dir;
	}

	/**
	 * Maps a statistic value onto the distance from the node: the highest value of the cluster
	 * gets the nearest place, the lowest the furthest.
	 */
	private float scaleDistance(float value) {
		float range = this.maxDistance - this.minDistance;
		// The middle weakness of 0.5 (a distance of 255) is used when the range is zero (one
		// collocate, or all values equal), infinite (no collocate yet), or when the value is NaN.
		float weakness = 0.5f;
		if (range > 0 && !Float.isInfinite(range) && !Float.isNaN(value))
			weakness = (this.maxDistance - value) / range;
		// Clamped so that a value outside the recorded range still lands between NEAREST and
		// FURTHEST; for example, with min 2, max 10 and value 4, weakness is 6 / 8 = 0.75 and the
		// distance is 105 + 0.75 × 300 = 330.
		weakness = Math.max(0, Math.min(1, weakness));
		return NEAREST + weakness * (FURTHEST - NEAREST);
	}

	/**
	 * @return the word a sphere of this cluster stands for, or null when the sphere (or the
	 *         cluster) is no longer on the scene or is hidden
	 */
	public String getName(GraphSphere sphere) {
		SphereInfo info = this.spheres.get(sphere);
		// Removed or hidden spheres give null even when they are still in the map, as the map is
		// emptied only by clearModels.
		if (info == null || !hasParent() || !this.children.contains(sphere) || !info.isShown() || !info.isVisible())
			return null;
		return info.getType();
	}

	/**
	 * The extent of the cluster: the furthest edge of a sphere that is shown from its centre.
	 */
	@Override
	public float getBoundingWidth() {
		float extent = 0;
		// indexed, as spheres are added on a worker thread while this is read on the GL thread
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			if (child instanceof Sphere) {
				Sphere sphere = (Sphere) child;
				SphereInfo info = this.spheres.get(sphere);
				// Spheres with no entry in the map are still counted; only registered spheres that
				// are hidden or not shown are skipped.
				if (info != null && (!info.isShown() || !info.isVisible()))
					continue;
				Vec3f pos = sphere.getPosition();
				// The depth is dropped so the extent is measured in the XY plane only.
				pos.z = 0;
				extent = Math.max(extent, pos.length() + sphere.getRadius());
			}
		}
		return extent;
	}

	/**
	 * Sets whether the spheres of the cluster (and those added later) can be clicked. The cluster
	 * itself is never clicked.
	 */
	@Override
	public void isClickable(boolean isClickable) {
		this.isSphereClickable = isClickable;
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			if (child instanceof GraphSphere)
				((GraphSphere) child).isClickable(isClickable);
		}
	}

	/**
	 * Would a sphere placed at the given point (within the margin) still lie inside the cluster?
	 * Only the XY plane counts, as spheres are dragged along it.
	 */
	@Override
	public boolean isCollision(float x, float y, float z, float boundingRadius) {
		Vec3f centre = getWorld();
		Vec3f diff = new Vec3f(x - centre.x, y - centre.y, 0);
		// For example, with a width of 420, a point 300 from the centre and a bounding radius of
		// 15, 300 + 15 + 15 = 330 is below 420, so the point counts as inside.
		return diff.length() + boundingRadius + SPHERE_SIZE < getBoundingWidth();
	}
}
