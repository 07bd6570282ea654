package uk.ac.obtero.cass.lancsbox.gui.opengl;

import java.util.Comparator;

/**
 * Sorts models in the scene
 */
public class PaintSorter implements Comparator<Model> {

  private boolean isTextOnTop = true;
  private boolean reverse = false;

  /**
   * If set to true, always paint text based objects on top of pure 3D objects
   * @param isTextOnTop Set to true to ensure text is on top
   */
  public void setIsTextOnTop(boolean isTextOnTop) {
    this.isTextOnTop = isTextOnTop;
  }

  /**
   * Reverse rendering order so farthest away objects are first
   */
  public void reverseOrder() {
    // Nothing resets this flag, so once set the order stays reversed.
    this.reverse = true;
  }

  /**
   * Orders models by depth, optionally keeping text on top
   * @param o1 First model
   * @param o2 Second model
   * @return int showing order
   */
  @Override
  public int compare(Model o1, Model o2) {
    // Depth is the local z only. Parent offsets are not included.
    float aDepth = o1.getPosition().z;
    float bDepth = o2.getPosition().z;
    if (isTextOnTop) {
      boolean oneIsText = o1 instanceof Text3d;
      boolean twoIsText = o2 instanceof Text3d;
      boolean bothIsText = oneIsText && twoIsText;
      // A text model sorts after a non-text one, so it is painted later and ends up on top. Two
      // text models fall through to the depth order.
      if (oneIsText && !bothIsText) return 1;
      else if (twoIsText && !bothIsText) return -1;
    }
    if (reverse) return Float.compare(bDepth, aDepth);
    else return Float.compare(aDepth, bDepth);
  }
}
