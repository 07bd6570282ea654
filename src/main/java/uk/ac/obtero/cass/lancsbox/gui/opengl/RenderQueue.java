package uk.ac.obtero.cass.lancsbox.gui.opengl;

import java.util.ArrayList;

/**
 * A RenderQueue represents all the objects that need to be rendered in a scene, broken down so that each model itself can be
 * queued up with the shaders they need.
 */
public class RenderQueue {

  /**
   * Number of rendering states
   */
  public static final int NUM_RENDER_STATES = 4;
  /**
   * A fully opaque 3D object
   */
  public static final int OPAQUE = 0;
  /**
   * An object that needs to be rendered with alphas
   */
  public static final int ALPHA = 1;
  /**
   * A 2D object that doesn't need to be sorted (often as a pair with Overlay End)
   */
  public static final int OVERLAY_START = 2;
  /**
   * As above end of the overlay section for 2D object rendering
   */
  public static final int OVERLAY_END = 3;

  /**
   * Holds mixed entries, so callers must check each element's type.
   */
  private ArrayList<Object> renderQueue = new ArrayList<>();

  private ArrayList<Model> structureModels3d = new ArrayList<>();
  private ArrayList<Model> structureModels2d = new ArrayList<>();

  /**
   * Builds the queue of rendering objects by walking the scene graph
   */
  public void buildQueue(SceneGraph scene) {
    structureModels2d.clear();
    structureModels3d.clear();
    BuildVisitor builder = new BuildVisitor();
    // The root is visited first. The overlay flag is set before the overlay branch, so the same
    // visitor marks only those nodes as overlay.
    scene.visit(scene.root(), builder);
    builder.isOverlay(true);
    scene.visit(scene.overlay(), builder);
    // The lists are replaced, not refilled, so references taken earlier from the getters keep the
    // previous build.
    renderQueue = builder.assemble();
    structureModels2d = builder.getStructural2d();
    structureModels3d = builder.getStructural3d();
  }

  /**
   * Return the queue built up by buildQueue
   * @return The list of objects to draw
   */
  public ArrayList<Object> getRenderQueue() {
    return renderQueue;
  }

  /**
   * Returns the 2D models that are part of the structure
   * @return Model list
   */
  public ArrayList<Model> getStructureModels2d() {
    return structureModels2d;
  }

  /**
   * Returns the 3D models that are part of the structure
   * @return Model list
   */
  public ArrayList<Model> getStructureModels3d() {
    return structureModels3d;
  }

  /**
   * Return the size of the render queue
   * @return int representing size of queue
   */
  public int size() {
    return renderQueue.size();
  }

  /**
   * Returns true if there is nothing to render
   * @return True if the render queue is empty
   */
  public boolean isEmpty() {
    // Up to NUM_RENDER_STATES entries still count as empty, so size() can be above zero while
    // isEmpty() is true.
    return renderQueue.size() <= NUM_RENDER_STATES;
  }
}
