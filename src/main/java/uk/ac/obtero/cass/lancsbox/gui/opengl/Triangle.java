package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;

/**
 * <p>Triangle model for OpenGL</p>
 *
 */
public class Triangle extends Model {

  /**
   * <p>Triangle orientation</p>
   */
  boolean pointUp = true;
  
  /**
   * <p>Length of the triangle's sides</p>
   */
  float length = 1;
  
  /**
   * <p>Constructor that sets the side length and orientation
   * of the triangle</p>
   */
  public Triangle(float length, boolean pointUp) {
    super();
    // set width and height
    this.length = length;
    // set boundaries
    setBoundingWidth(this.length);
    // The bounds equal length, but the drawn triangle spans 2 × length across, from x-length to
    // x+length.
    setBoundingHeight(this.length);
    // record direction
    this.pointUp = pointUp;
  }
  
  /**
   * <p>Get length of the triangle's sides</p>
   * @return
   */
  public float getLength() {
    return length;
  }

  /* (non-Javadoc)
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.Model#glDraw(com.jogamp.opengl.GLAutoDrawable, com.jogamp.opengl.GL2, com.jogamp.opengl.glu.GLU, uk.ac.obtero.cass.lancsbox.gui.opengl.Camera)
   */
  @Override
  protected void glDraw(GLAutoDrawable glad, GL2 gl, GLU glu, Camera cam) {
    super.glDraw(glad, gl, glu, cam);
    // draw
    gl.glBegin(GL2.GL_TRIANGLES);
    if(pointUp) {
      // Both orientations list their vertices counter-clockwise, so they stay front-facing while
      // culling is on. Example with length 1 pointing up: base (-1,0) to (1,0), apex (0,1).
      gl.glVertex3f(local.x - length, local.y, local.z);
      gl.glVertex3f(local.x + length, local.y, local.z);
      gl.glVertex3f(local.x, local.y + length, local.z);
    } else {
      // Pointing down, the top edge is at y+length and the apex sits at the local origin.
      gl.glVertex3f(local.x + length, local.y + length, local.z);
      gl.glVertex3f(local.x - length, local.y + length, local.z);
      gl.glVertex3f(local.x, local.y, local.z);
    }
    gl.glEnd();
  }
  
}
