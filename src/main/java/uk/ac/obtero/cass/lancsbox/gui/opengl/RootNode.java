/*
 * Tracks whether a scene graph tree still matches the render queue built from it, using a change
 * counter that any thread bumps and a pair of snapshots taken on the GL thread. isValid must be
 * called before the queue is built and validate after it, so that validate records only the state
 * that the build saw.
 */
package uk.ac.obtero.cass.lancsbox.gui.opengl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The top of a scene graph tree. It carries the flags the Scene reads each frame: whether the
 * render queue built from this tree is still valid, and whether children were added below an
 * already validated model (so clickable models and labels must be collected again).
 *
 * The flags are written from worker threads and read on the GL thread.
 */
public class RootNode extends Node {

  /**
   * Counts the changes made to the tree
   */
  private final AtomicInteger changes = new AtomicInteger();

  /**
   * The change count seen by the last isValid call
   */
  private volatile int checked = -1;

  /**
   * The change count the render queue was last built for
   */
  private volatile int validated = -1;

  /**
   * Set when children were added below models already in the tree
   */
  private volatile boolean isChildChanged = false;

  /**
   * Marks the tree as changed, so the render queue is rebuilt on the next frame
   */
  public void invalidate() {
    changes.incrementAndGet();
  }

  /**
   * Is the render queue built from this tree up to date?
   * @return True if nothing changed since the last validate
   */
  public boolean isValid() {
    checked = changes.get();
    // For example, if changes is 3 when isValid runs and a worker invalidates during the build,
    // making it 4, validate stores 3 and the next isValid sees 4 against 3 and reports invalid. At
    // the start, changes is 0 against -1, so the first frame always builds.
    return checked == validated;
  }

  /**
   * Marks the tree as valid for the state seen by the last isValid call. A change made while the
   * queue was being built keeps the tree invalid, so the next frame rebuilds it again.
   */
  public void validate() {
    validated = checked;
  }

  /**
   * Were children added below models already in the tree?
   * @return True if the tree needs its models collected again
   */
  public boolean isChildChanged() {
    return isChildChanged;
  }

  /**
   * Set or reset the child changed flag
   * @param isChildChanged True when children were added below models already in the tree
   */
  public void isChildChanged(boolean isChildChanged) {
    this.isChildChanged = isChildChanged;
    if (isChildChanged) {
      invalidate();
    }
  }
}
