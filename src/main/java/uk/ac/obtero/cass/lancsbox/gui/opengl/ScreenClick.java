package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.sun.javafx.geom.Vec2f;
import com.sun.javafx.geom.Vec3f;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;

/**
 * Holds the latest click event which has occurred via the mouse on the
 * renderer. The event contains a list of Model objects which it is
 * over.
 */
public class ScreenClick {
	// Set from the "mac.mouse.double" setting: when enabled, mouse coordinates are
	// doubled to match the renderer (e.g. on retina displays)
	public static boolean MOUSE_DOUBLE = GUISettingsManager.getInt("mac.mouse.double") > 0;

	// The raw event data of when this click occurred
	private MouseEvent click = null;

	// The list of Model objects which this represents a click on
	private ArrayList<Model> collisions = new ArrayList<Model>();

	// Collisions mapped to their respective child collisions
	private HashMap<Model, ArrayList<Model>> subCollisions = new HashMap<Model, ArrayList<Model>>();

	// Represents if the mouse is held while this click is active. This facilitates
	// more advanced dragging and dynamic responding gestures (e.g. rotating the
	// scene)
	private boolean isHeld = true;

	// The starting position of this click
	private Vec3f startPos = null;

	/**
	 * Instantiates a ScreenClick. If alreadyFilled is true, the given list is
	 * taken to already hold the models that were clicked; otherwise it is searched
	 * for collisions with the click.
	 * 
	 * @param click         The mouse click event which this object will represent
	 * @param models        The clicked models, or the models to search
	 * @param alreadyFilled Whether models already holds the clicked models
	 */
	public ScreenClick(MouseEvent click, ArrayList<Model> models, boolean alreadyFilled) {
		this.click = click;
		
		// Get the position on the screen where the mouse is located (including outside of the window). This is needed for drag events, as
		// dragging that goes off-screen still needs to be registered!
		Point loc = getMousePosition();
		
		// Taken from the global pointer position, not the event point, so getShift() compares like
		// with like. It is never doubled.
		startPos = new Vec3f(loc.x, loc.y, 0);

		if (alreadyFilled) {
			// The caller's list is kept as it is, not searched or copied, so later changes to it
			// show up here.
			collisions = models;
		} else {
			populateCollisions(models);
		}
	}

	/**
	 * Determines what Model objects this screen click represents a click on and adds
	 * them to list of models it represents a collision on.
	 * 
	 * @param models The list of models to search for collisions with. This will be
	 *               iterated looking for collisions
	 */
	protected final void populateCollisions(ArrayList<Model> models) {
		// Get the X and Y position of the mouse on the screen
		float x = click.getX();
		float y = click.getY();

		// Double the mouse coordinates when configured to do so
		if(MOUSE_DOUBLE) {
			// Doubling affects hit testing only, not startPos or getShift().
			x *= 2;
			y *= 2;
		}

		// Adds all the models which have been clicked to the list of models this click
		// represents
		collisions = new ArrayList<Model>();

		// Run the population based on the call
		collisions = populateCollisions(models, x, y);
	}

	/**
	 * Returns an array list of **all models** from the provided list that was
	 * clicked by the user. Note: models must be clickable, i.e.
	 * isClickable() == true
	 */
	public static ArrayList<Model> populateCollisions(ArrayList<Model> models, float clickX, float clickY) {

		ArrayList<Model> intersections = new ArrayList<Model>();

		for (Model each : models) {
			if (!each.isClickable()) {
				continue;
			}

			Vec3f modelPos = each.getScreenCenter();
			// The bounding edge gives the half-extent. Rectangle example: centre (100,50) and edge
			// (130,70) accept x 70..130 and y 30..70, bounds included. Circle example: centre
			// (100,50) and edge (130,90) give radius 50.
			Vec3f boundingPos = each.getScreenBoundingEdge();

			// Create a Vec3f representing where the user clicked, so that it can be
			// calculated with
			Vec3f clickPos = new Vec3f(clickX, clickY, modelPos.z);

			// Detects collisions with this model
			boolean isCollision = false;

			if (each.isUseRectangleCollision()) {
				// Rectangular collision detection
				float w = Math.abs(modelPos.x - boundingPos.x);
				float h = Math.abs(modelPos.y - boundingPos.y);

				float left = modelPos.x - w;
				float right = modelPos.x + w;
				float top = modelPos.y + h;
				float bottom = modelPos.y - h;

				boolean xOkay = clickPos.x >= left && clickPos.x <= right;
				boolean yOkay = clickPos.y >= bottom && clickPos.y <= top;

				isCollision = xOkay && yOkay;
			} else {
				// Circular collision detection
				float width = calculateWidth(modelPos, boundingPos);
				// clickPos takes the model's z, so the distance is in x and y only.
				Vec3f diff = new Vec3f(modelPos.x - clickPos.x, modelPos.y - clickPos.y, modelPos.z - clickPos.z);
				float distance = diff.length();

				isCollision = distance <= width;
			}

			if (isCollision) {
				// This is an object which the mouse has clicked, so add it to the list of
				// intersections
				intersections.add(each);
			}
		}
		
		return intersections;
	}

	public HashMap<Model, ArrayList<Model>> getSubCollisions() {
		return subCollisions;
	}

	/** 
	 * Determines the position where the mouse clicked on the screen. This is
	 * relative to the top left hand of the monitor, rather than the window. 
	 */
	public static Point getMousePosition() {
		Point mousePos = MouseInfo.getPointerInfo().getLocation();
		return mousePos;
	}

	/** 
	 * Determines the location of the mouse on a given component by calculating its
	 * position relative to the monitor's coordinates.
	 */
	public static Point getMousePosition(Component comp) {
		Point mouse = getMousePosition();
		Point parent = comp.getLocationOnScreen();
		// comp must be showing on screen, or getLocationOnScreen() throws
		// IllegalComponentStateException.
		Point screenPoint = new Point(mouse.x - parent.x, mouse.y - parent.y);
		return screenPoint;
	}

	/** Returns the AWT event which caused this click */
	public MouseEvent getEvent() {
		return click;
	}

	/** Gets the normalised direction vector that the mouse was dragged in */
	public Vec3f getDirection() {
		Vec3f dir = getShift();
		dir.normalize();
		return dir;
	}

	/** Gets the vector representing the change in position of the mouse cursor */
	public Vec3f getShift() {
		Point loc = MouseInfo.getPointerInfo().getLocation();
		Vec3f dir = new Vec3f(loc.x - startPos.x, loc.y - startPos.y, 0);
		
		// Below this length the vector is returned unflipped.
		if(dir.length() < 0.000001) {
			// No meaningful movement (within floating-point error)
			return dir;
		}
		
		// Screen coordinates have the origin at the top left corner whereas the
		// Scene has it at the bottom left corner, like a normal graph. Thus,
		// invert the y component of this direction vector
		dir.y *= -1;
		return dir;
	}

	/** Resets the direction that the mouse was dragged in */
	public void resetDirection() {
		Point loc = getMousePosition();

		startPos = new Vec3f(loc.x, loc.y, 0);
	}

	/**
	 * Gets the mouse position of this event on the screen where the mouse is
	 * **currently** at and returns it. This is useful during click and hold events,
	 * where the user's current position needs to be checked.
	 */
	public Vec3f getScreenPosition() {
		// The event point in component coordinates plus the pointer's movement since the event.
		// Example: event at (200,150), pressed at screen (500,400), now at (520,390), gives
		// (220,140), or (440,280) when doubled. Unlike getShift(), y is not flipped.
		Point start = click.getLocationOnScreen();
		Point current = MouseInfo.getPointerInfo().getLocation().getLocation();

		float diffX = current.x - start.x;
		float diffY = current.y - start.y;

		Point screenStart = click.getPoint();
		Vec3f screenCurrent = new Vec3f(screenStart.x + diffX, screenStart.y + diffY, 0);

		// Double the position when mouse coordinates are configured to be doubled
		if(MOUSE_DOUBLE) {
			screenCurrent.mul(2);
		}
		
		return screenCurrent;
	}

	protected static float calculateWidth(Vec3f center, Vec3f edge) {
		Vec2f diff = new Vec2f(center.x, center.y);
		float length = diff.distance(new Vec2f(edge.x, edge.y));

		return length;
	}

	/**
	 * Returns true if this click was a left hand click.
	 */
	public boolean isLeftClick() {
		return SwingUtilities.isLeftMouseButton(click);
	}
	
	/**
	 * Returns true if this click was a right hand click.
	 */
	public boolean isRightClick() {
		return GUIUtils.isRightClick(click);
	}

	/** Returns the number of times clicked in a row (no pause in between clicks) */
	public int getClickCount() {
		return click.getClickCount();
	}

	/** Note: does not mean visible, just mean selected */
	public ArrayList<Model> getSelected() {
		return collisions;
	}

	/** Returns the number of selected objects */
	public int getSelectedCount() {
		return collisions.size();
	}

	/** Returns the number of selected models */
	public int getVisibleCount() {
		// Same as getSelectedCount(). No visibility filtering is applied.
		return this.getSelectedCount();
	}
	
	/** Sets whether this mouse cursor is held down */
	public void isHeld(boolean isHeld) {
		this.isHeld = isHeld;
	}
	
	/** Gets if the mouse is held while doing this event */ 
	public boolean isHeld() {
		return isHeld;
	}
}
