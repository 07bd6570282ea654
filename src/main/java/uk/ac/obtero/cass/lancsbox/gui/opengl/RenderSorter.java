package uk.ac.obtero.cass.lancsbox.gui.opengl;

import java.util.Comparator;

/**
 * Sorts models in the scene
 */
public class RenderSorter implements Comparator<Model> {

  protected boolean isTextOnTop = false;

  /**
   * If set to true, always paint text based objects on top of pure 3D objects
   * @param isTextOnTop Set to true to ensure text is on top
   */
  public void keepTextOnTop(boolean isTextOnTop) {
    this.isTextOnTop = isTextOnTop;
  }

  /**
   * Returns -1 if first shader is first, 1 for second, 0 for no order/same shader used
   * @param one First model
   * @param two Second model
   * @return int showing order
   */
  @Override
  public int compare(Model one, Model two) {
    ShaderBundle oneShader = one.getShaders();
    ShaderBundle twoShader = two.getShaders();
    // A missing bundle compares as an empty string, so it sorts before any named bundle. Models
    // are grouped by the bundle's toString.
    String oneShaderString = oneShader == null ? "" : oneShader.toString();
    String twoShaderString = twoShader == null ? "" : twoShader.toString();
    int compare = oneShaderString.compareTo(twoShaderString);
    if (isTextOnTop) {
      boolean oneIsText = one instanceof Text3d;
      boolean twoIsText = two instanceof Text3d;
      boolean bothIsText = oneIsText && twoIsText;
      // Keeping text on top overrides the shader grouping, so text always sorts after non-text.
      if (oneIsText && !bothIsText) compare = 1;
      else if (twoIsText && !bothIsText) compare = -1;
    }
    // Ties are broken by local z, lowest first, including two text models that share a shader.
    if (compare == 0) compare = Float.compare(one.getPosition().z, two.getPosition().z);
    return compare;
  }
}
