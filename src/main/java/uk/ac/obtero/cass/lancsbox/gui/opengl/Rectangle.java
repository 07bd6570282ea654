package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.sun.javafx.geom.Vec3f;

public class Rectangle extends Model {

  float width = 10;
  float height = 10;

  boolean percentWidth = false;
  boolean percentHeight = false;
  float originalWidth = 10;
  float originalHeight = 10;

  /**
   * A simple rectangle with the given width and height
   * @param width Width (in world space)
   * @param height Height (in world space)
   */
  public Rectangle(float width, float height) {
    this(width, height, false, false);
  }

  /**
   * A screen scaling rectangle with the given width and height
   * @param width Width (in world space)
   * @param height Height (in world space)
   * @param percentWidth True to scale the object on resizes
   * @param percentHeight True to scale the object on resizes
   */
  public Rectangle(float width, float height, boolean percentWidth, boolean percentHeight) {
    this.percentWidth = percentWidth;
    this.percentHeight = percentHeight;
    // The constructor sizes are kept so each resize computes the percentage from them, instead of
    // compounding on the last result.
    originalHeight = height;
    originalWidth = width;
    setSize(width, height);
  }

  public void setSize(float width, float height) {
    this.width = width;
    this.height = height;
    // The stored bounds are half the size, and getBoundingWidth/Height report them as stored. For
    // example, a width of 10 is stored and reported as 5.
    setBoundingWidth(width / 2);
    setBoundingHeight(height / 2);
  }


  @Override
  public void glDraw(GLAutoDrawable glad, GL2 gl, GLU glu, Camera cam) {
    super.glDraw(glad, gl, glu, cam);
    float halfWidth = width * 0.5f;
    float halfHeight = height * 0.5f;
    // Disable culling to draw a plane that can be seen from all angles
    gl.glDisable(GL2.GL_CULL_FACE);

    gl.glBegin(GL2.GL_TRIANGLES);
    // Vertices are placed around the local position, with the rectangle centred on it.
    Vec3f w = local;
    // Upper left triangle
    gl.glVertex3f(w.x - halfWidth, w.y - halfHeight, w.z);
    gl.glVertex3f(w.x - halfWidth, w.y + halfHeight, w.z);
    gl.glVertex3f(w.x + halfWidth, w.y + halfHeight, w.z);

    // Lower right triangle
    gl.glVertex3f(w.x - halfWidth, w.y - halfHeight, w.z);
    gl.glVertex3f(w.x + halfWidth, w.y + halfHeight, w.z);
    gl.glVertex3f(w.x + halfWidth, w.y - halfHeight, w.z);
    gl.glEnd();

    // Culling is always switched back on afterwards, whatever its state was before drawing.
    gl.glEnable(GL2.GL_CULL_FACE);
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }

  @Override
  protected void firstScreenResize(float oldWidth, float oldHeight, float width, float height) {
    super.firstScreenResize(oldWidth, oldHeight, width, height);
    float w = this.width;
    float h = this.height;
    // For example, on an 800 wide screen with originalWidth 25, the width becomes 800 / 100 * 25 =
    // 200.
    if (percentWidth) w = width / 100f * originalWidth;
    if (percentHeight) h = height / 100f * originalHeight;
    setSize(w, h);
  }

  @Override
  protected void screenResize(float oldWidth, float oldHeight, float width, float height) {
    super.screenResize(oldWidth, oldHeight, width, height);
    // On later resizes, an axis that is not a percentage keeps its current size.
    if (percentHeight || percentWidth) {
      float w = percentWidth ? width / 100f * originalWidth : this.width;
      float h = percentHeight ? height / 100f * originalHeight : this.height;
      setSize(w, h);
    }
  }
}
