package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.math.Quaternion;
import com.sun.javafx.geom.Vec3f;

import java.util.ArrayList;

/**
 * The base class for all nodes in the scene graph, does not do anything except take up
 * room in the tree structure and hold a position and direction in world space.
 */
public class Node {

  /**
   * The child nodes of this node
   */
  protected ArrayList<Node> children = new ArrayList<>();
  /**
   * The parent node of this node, can be null
   */
  protected Node parent = null;

  /**
   * Can we see this node?
   */
  protected boolean isVisible = true;

  /**
   * The size scale of this node
   */
  protected Vec3f scale = new Vec3f(1, 1, 1);
  /**
   * The local position of this node, relative to its parent (or 0,0,0 for world position and rotation)
   */
  protected Vec3f local = new Vec3f(0, 0, 0);
  /**
   * The world-space position of this node
   */
  protected Vec3f world = new Vec3f(0,0,0);
  /**
   * The world space rotation of this node
   */
  protected Vec3f direction = new Vec3f(0, 1, 0);
  /**
   * The rotation change (in degrees) applied per update step
   */
  protected Vec3f rotationSpeeds = new Vec3f(0, 0, 0);

  /**
   * Does this Node have a parent node?
   * @return True if we have a parent
   */
  public boolean hasParent() {
    return getParent() != null;
  }

  /**
   * Get the parent of this node
   * @return Parent node or null
   */
  public Node getParent() {
    return parent;
  }

  /**
   * Change the parent of this node, this only sets the parent reference, for internal use only, use addChild to ensure graph integrity
   * @param parent Node to set as parent
   */
  public void setParent(Node parent) {
    this.parent = parent;
  }

  /**
   * Add a child node to this node
   * @param child The node to add as a child
   */
  public void addChild(Node child) {
    // Only this list and the child's parent reference change. A list belonging to an earlier
    // parent still holds the child, so call removeFromParent first when re-parenting.
    children.add(child);
    child.setParent(this);
    // This runs after the parent link is set, so the walk from this node can reach the root
    // through the new parent.
    invalidateGraph();
  }

  /**
   * Trigger a draw refresh
   */
  public void invalidateGraph() {
    // Walks up the ancestors to the first RootNode and invalidates it. If no ancestor is a
    // RootNode, nothing is invalidated.
    Node ancestor = this;
    while (ancestor != null) {
      if (ancestor instanceof RootNode) {
        ((RootNode) ancestor).invalidate();
        ancestor = null;
      }
      else ancestor = ancestor.getParent();
    }
  }

  /**
   * Get the list of nodes that are children of this node
   * @return List of nodes which are children
   */
  public ArrayList<Node> getChildren() {
    // Returns the live list. Changes made through it skip invalidateGraph.
    return children;
  }

  /**
   * Return the current size scale of this node
   * @return Vector representing size scale
   */
  public Vec3f getScale() {
    // Returns the live vector, so changing it alters this node without invalidating the graph.
    return scale;
  }

  /**
   * Return the current rotation of this node
   * @return Rotation angles in degrees as a float vector
   */
  public Vec3f getDirection() {
    // Returns the live vector that getLocalDirection and rotateUpdate read, so changes to it take
    // effect directly.
    return direction;
  }

  /**
   * Can we see this node?
   * @return True if the node is visible
   */
  public boolean isVisible() {
    return isVisible;
  }

  /**
   * Set this node to be visible or invisible
   * @param isVisible True to make the node (and its children) visible, false for not
   */
  public void isVisible(boolean isVisible) {
    this.isVisible = isVisible;
    // Only visibility and structure changes invalidate the graph. Moving, rotating and scaling do
    // not.
    invalidateGraph();
  }

  /**
   * Removes this node from the parent (does nothing if no parent node)
   */
  public void removeFromParent() {
    if (parent != null) {
      // ArrayList.remove(Object) removes only the first matching entry.
      parent.getChildren().remove(this);
      // Invalidated while the parent link still leads up to the root.
      invalidateGraph();
      parent = null;
    }
  }

  /**
   * Move the position of this node relative to the parent node
   * @param shift Shift to apply relative to this node
   */
  public void move(Vec3f shift) {
    move(shift.x, shift.y, shift.z);
  }

  /**
   * Move the position of this node relative to the parent node
   * @param dx Shift to apply relative to this node in X
   * @param dy Shift to apply relative to this node in Y
   * @param dz Shift to apply relative to this node in Z
   */
  public void move(float dx, float dy, float dz) {
    // getPosition returns a copy, so the new value must go through moveTo. For example, (1,2,3)
    // moved by (1,0,-1) becomes (2,2,2).
    Vec3f pos = getPosition();
    float x = pos.x + dx;
    float y = pos.y + dy;
    float z = pos.z + dz;
    moveTo(x, y, z);
  }

  /**
   * Move the node local position to the given location
   * @param shift Location to set local position to
   */
  public void moveTo(Vec3f shift) {
    moveTo(shift.x, shift.y, shift.z);
  }

  /**
   * Move the node local position to the given location
   * @param x X location
   * @param y Y location
   * @param z Z location
   */
  public void moveTo(float x, float y, float z) {
    // Only the local position changes. The world field is left as it was.
    local.x = x;
    local.y = y;
    local.z = z;
  }

  /**
   * Rotate this node
   * @param x X rotation in degrees
   * @param y Y rotation in degrees
   * @param z Z rotation in degrees
   */
  public void rotateTo(float x, float y, float z) {
    // Replaces the rotation rather than adding to it.
    direction.x = x;
    direction.y = y;
    direction.z = z;
  }

  /**
   * Returns the current local up direction based on the node rotation, i.e. the relative up position of this node
   * e.g. when this node is tipped over, up becomes sideways-down
   */
  public Vec3f getLocalUp() {
    return getLocalDirection(Scene.UP);
  }

  /**
   * Returns the current local right direction based on the node rotation, i.e. the relative right position of this node
   * e.g. when this node is tipped over, right becomes up
   */
  public Vec3f getLocalRight() {
    return getLocalDirection(Scene.RIGHT);
  }

  /**
   * Returns the current local forward direction based on the node rotation, i.e. the relative front position of this node
   * e.g. when this node is tipped over, forward becomes up
   */
  public Vec3f getLocalForward() {
    return getLocalDirection(Scene.FORWARD);
  }

  /**
   * Use the object rotation to rotate the world axis and return the rotated vector
   * @param worldAxis The world axis to rotate
   * @return Rotated vector
   */
  private Vec3f getLocalDirection(Vec3f worldAxis) {
    // Works on a copy of the angles. Degrees become radians before building the quaternion, for
    // example 90 becomes about 1.5708.
    Vec3f angles = new Vec3f(direction);
    Quaternion rot = new Quaternion();
    float toRads = (float) Math.PI/180f;
    rot.setFromEuler(angles.x * toRads, angles.y * toRads, angles.z * toRads);
    float[] vecIn = new float[] { worldAxis.x, worldAxis.y, worldAxis.z };
    float[] vecOut = new float[] { 0, 0, 0 };
    // The result goes into vecOut and worldAxis is left unchanged. With all angles zero, the axis
    // comes back as given.
    rot.rotateVector(vecOut, 0, vecIn, 0);
    Vec3f dir = new Vec3f(vecOut[0], vecOut[1], vecOut[2]);
    return dir;
  }

  /**
   * Scale the object by the given amount - no effect on boundary
   * @param scaleBy Amount to scale by - (1,1,1) to reset
   */
  public void scale(Vec3f scaleBy) {
    scale(scaleBy.x, scaleBy.y, scaleBy.z);
  }

  /**
   * Scale the object by the given amount - no effect on boundary
   * @param x Amount to scale x by - 1 to reset
   * @param y Amount to scale y by - 1 to reset
   * @param z Amount to scale z by - 1 to reset
   */
  public void scale(float x, float y, float z) {
    // Sets the scale absolutely rather than multiplying the current one, so (2,2,2) applied twice
    // still gives (2,2,2).
    scale.set(x, y, z);
  }

  /**
   * Get the local position of this node
   * @return Local position vector
   */
  public Vec3f getPosition() {
    // A copy, so callers cannot move the node by editing the result.
    return new Vec3f(local.x, local.y, local.z);
  }

  /**
   * The world position is the local position plus all the ancestor position
   * Note this does not take into account the rotation of the object, only position
   * @return World position of this node
   */
  public Vec3f getWorldPosition() {
    // Adds the local positions of this node and every ancestor, ignoring rotation and scale. For
    // example, a child at (1,0,0) under a parent at (2,3,0) gives (3,3,0).
    Vec3f w = getPosition();
    Node up = getParent();
    while (up != null) {
      w.add(up.getPosition());
      up = up.getParent();
    }
    return w;
  }

  /**
   * Returns the world coordinate of this node
   * @return A position vector in world space coordinates
   */
  public Vec3f getWorld() {
    // Returns a copy of the stored world value. It is set through setWorld, not computed from the
    // ancestors.
    return new Vec3f(world);
  }

  /**
   * Sets the world coordinate of this node, used internally
   * @param world Position vector in world space coordinates
   */
  public void setWorld(Vec3f world) {
    this.world = new Vec3f(world);
  }

  /**
   * Set the speed the objects should rotate at (in degrees per update step)
   * @param dxt X rotation speed in degrees per update step
   * @param dyt Y rotation speed in degrees per update step
   * @param dzt Z rotation speed in degrees per update step
   */
  public void setRotationSpeeds(float dxt, float dyt, float dzt) {
    rotationSpeeds.x = dxt;
    rotationSpeeds.y = dyt;
    rotationSpeeds.z = dzt;
  }

  /**
   * Used to adjust the rotation of this node by the rotation speeds
   */
  protected void rotateUpdate() {
    // Angles are never wrapped. At 5 degrees per step, 100 steps take the angle to 500.
    float newX = direction.x + rotationSpeeds.x;
    float newY = direction.y + rotationSpeeds.y;
    float newZ = direction.z + rotationSpeeds.z;
    direction.set(newX, newY, newZ);
  }
}
