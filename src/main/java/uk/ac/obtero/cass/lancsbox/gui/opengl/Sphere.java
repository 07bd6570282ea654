package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;

public class Sphere extends Model{
  
  /**
   * <p>Number of subdivisions in the lines of the sphere</p>
   */
  private int subdivisions = 50;
  
  /**
   * <p>Whether the sphere is allowed to highlight itself when highlighed by the mouse</p>
   */
  private boolean isHighlighted = false;
  
  /**
   * <p>Radius of the sphere</p>
   */
  private double radius=1.0;

  /**
   * <p>Constructing sphere object</p>
   * 
   * @param radius
   * @param smoothness
   */
  public Sphere(double radius, int smoothness) {
    subdivisions = smoothness;
    setRadius(radius);
  }

  /**
   * <p>Returns the radius of the sphere</p>
   * 
   * @return float radius
   */
  public float getRadius()
  {
    // Only scale.x is applied. Example: radius 2 with scale.x 1.5 gives 3.0.
    return (float)radius * scale.x;
  }
  
  /**
   * Set radius of the sphere, which also sets the bounding width
   * @param radius of the sphere
   */
  public void setRadius(final double radius){
    this.radius = radius;
    // The bounding width is the unscaled radius, not the diameter.
    this.boundingWidth = (float)radius;
  }

  /* (non-Javadoc)
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.Model#glDraw(com.jogamp.opengl.GLAutoDrawable, com.jogamp.opengl.GL2, com.jogamp.opengl.glu.GLU, uk.ac.obtero.cass.lancsbox.gui.opengl.Camera)
   */
  @Override
  public void glDraw(GLAutoDrawable glad, GL2 gl, GLU glu, Camera cam) {
       super.glDraw(glad, gl, glu, cam); 
      GLUquadric sphere = glu.gluNewQuadric();
      // The same count is used for slices and stacks. A quadric is created and deleted on every
      // draw.
      glu.gluSphere(sphere, radius, subdivisions, subdivisions);
      // clean up
      glu.gluDeleteQuadric(sphere);
  }
}
