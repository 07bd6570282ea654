package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL2;

/**
 * <p>Base class for updating shader bindings</p>
 *
 */
public class ShaderUpdate {
  /**
   * <p>Run through pre update  shader settings</p>
   * 
   * @param gl interface
   * @param shaderProgramId reference
   */
  public void updateShaderBindings(GL2 gl, int shaderProgramId, Model model, Camera cam) {}
}
