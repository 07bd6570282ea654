package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.geom.Rectangle2D;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

/**
 * <p>3D Text visualisation for OpenGL.</p>
 * 
 */
public class Text3d extends Model {
  
  /**
   * <p>Static string sample for text sizing</p>
   */
  public static final String TEST_STRING = "ROygjTflLXWw";

  /**
   * <p>Static 2d scaling for fonts</p>
   */
  public static final float SCALE_2D = GUISettingsManager.getFloat("fonts.2d.scale");
  
  /**
   * <p>Suppress automatic scaling for 2d fonts</p>
   */
  protected boolean suppress2dScale = false;
  
  /**
   * <p>Text to visualise</p>
   */
  protected String text = null;
  
  /**
   * <p>Renderer for the text</p>
   */
  protected TextRenderer renderer = null;
  
  /**
   * <p>Size of the text</p>
   */
  protected float size = 1.0f;
  
  /**
   * <p>Width of the text</p>
   */
  protected float textWidth = 0.0f;
  
  /**
   * <p>Height of the text</p>
   */
  protected float textHeight = 0.0f;
  
  /**
   * <p>Maximum number of characters to display along the x axis</p>
   */
  protected int maxNumOfChars = -1;
  
  /**
   * <p>The original text, in case it has been shortened by the application</p>
   */
  protected String originalText = null;

  /**
   * <p>Whether the text is allowed to resize</p>
   */
  protected boolean isResizable = true;
  
  /**
   * <p>3D model for text</p>
   * 
   * @param text
   */
  public Text3d(String text, TextRenderer renderer) {
    // call the super
    super();
    // assign text
    this.text = text;
    // assign renderer
    this.renderer = renderer;
    
    // set default shader
    setShaders(ShaderBundle.NULL);
  }

  /**
   * <p>Instantiation of Text3d with maxiumun number
   * of characters</p>
   * 
   * @param text string
   * @param renderer jogl
   * @param maxLength maxiumum number of chars along the x axis
   */
  public Text3d(String text, TextRenderer renderer, int maxLength) {
    // call the super
    super();
    
    // assign text
    this.text = text;
    
    // assign renderer
    this.renderer = renderer;
    
    // set default shader
    setShaders(ShaderBundle.NULL);
    
    //set the cut off point using setMaxLength
    setMaxLength(maxLength);
  }
  
  /**
   * <p>Set text size</p>
   * 
   * @param size float
   */
  public void setSize(float size) {
    // Width and height are measured only in setText, so the size must be set before the text for
    // the measurement to use it.
    this.size = size;
  }
  
  /**
   * <p>Suppress scaling of 2d characters, where
   * applicable</p>
   */
  public void setSuppress2dScale(boolean suppress2dScale) {
    // Only stored here. Nothing shown in this class reads it.
    this.suppress2dScale = suppress2dScale;
  }
  
  /**
   * <p>Get the size of the text</p>
   * 
   * @return float size
   */
  public float getSize() {
    return size;
  }
  
  /**
   * <p>Whether the text can resize</p>
   */
  public void isResizable(boolean isResizable) {
	  this.isResizable = isResizable;
  }
  
  /**
   * <p>Whether the text can resize</p>
   */
  public boolean isResizable() {
	  return isResizable;
  }
  
  /**
   * <p>Set the maximum number of characters to display;
   * set to negative for infinite</p>
   * <p>If the new text is too long, it will be shortened 
   * appropriately with ellipsis in the end.</p>
   * @param maxLength
   */
  public void setMaxLength(int maxLength) {
	//set the new maximum length
    this.maxNumOfChars = maxLength;
    //shorten the text if it is too long
    if (maxLength > 0 && text.length() > maxLength) {
      //compute the new length given the size of the ellipsis that will be appended
      String suffix = "...";
      // maxLength must be at least 3, or the end index is negative and substring throws. Example:
      // maxLength 10 and "Hello wonderful world" give "Hello w...", exactly 10 chars. Its length
      // is not over the limit, so setText measures it without recursing again.
      String replacementText = text.substring(0,maxLength-suffix.length())+suffix;
      //keep the full text, since setText clears it for a text within the limit
      String fullText = getText();
      //reset the text, which will in turn initiate the adjustment to the text dimensions
      setText(replacementText);
      //record the full text
      this.originalText = fullText;
    }
  }
  
  /**
   * <p>Set text to visualise</p>
   * 
   * @param text to visualise
   */
  public void setText(String text) {
    //record the updated text
    this.text = text;
    // set the max number of chars if applicable
    if(maxNumOfChars > 0 && text.length() > maxNumOfChars) {
      //record the updated full text
      this.originalText = this.text;
      // reset using the original text and old max length
      setMaxLength(maxNumOfChars);
    } else {
      //the text is not shortened, so there is no separate full text
      this.originalText = null;
      // get string size in pixels and convert to points
      Rectangle2D bounds = renderer.getBounds(this.text);
      // record text width
      textWidth = (float)(bounds.getWidth() * size);
      // record text height
      textHeight = (float)(bounds.getHeight() * size);
    }
  }
  
  /**
   * <p>Width of the text</p>
   * 
   * @return float width
   */
  public float getTextWidth() {
    return (textWidth);
  }
  
  /**
   * <p>Height of the text</p>
   * 
   * @return float height
   */
  public float getTextHeight() {
    return (textHeight);
  }
  
  /**
   * <p>Get text</p>
   * <p>This method returns the full text, even if it has been shortened by the
   * application.</p>
   */
  public String getText() {
    // check the original text first
	  if(originalText != null) {
		  // originalText is recorded whenever the text is shortened to the limit.
		  // Setting a text within the limit clears it.
		  return originalText;
	  } else {
		  return text;
	  }
  }
  
  /**
   * <p>Get OpenGL text renderer</p>
   * @return TextRenderer 
   */
  public TextRenderer getRenderer()
  {
    return renderer;
  }
  
  /**
   * <p>Set the render for OpenGL</p>
   * 
   * @param renderer
   */
  public void setRenderer(TextRenderer renderer)
  {
    this.renderer = renderer;
  }
  
  /**
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.Model#glDraw(com.jogamp.opengl.GLAutoDrawable, com.jogamp.opengl.GL2, com.jogamp.opengl.glu.GLU, uk.ac.obtero.cass.lancsbox.gui.opengl.Camera)
   */
  @Override
  protected void glDraw(GLAutoDrawable glad, GL2 gl, GLU glu, Camera cam) {
    super.glDraw(glad, gl, glu, cam);
            // Culling is switched off so the text quads draw from either side. It is switched back
            // on afterwards even if it was off before.
            gl.glDisable(GL2.GL_CULL_FACE);
            renderer.begin3DRendering();
            // Colour channels are 0–255 and are divided down to the 0–1 range the renderer takes.
            renderer.setColor(colour.getRed() / 255f, colour.getGreen() / 255f, colour.getBlue() / 255f, getAlpha());
            // Draws text, which is the possibly shortened string, not getText.
            renderer.draw3D(text, local.x, local.y, local.z, size);
            renderer.end3DRendering();
      gl.glEnable(GL2.GL_CULL_FACE);
  }
  
  /**
   * <p>Will calculate and return the appropriate position for a label to
   * go along side of the given model.</p>
   * 
   * <p>Note: This function will assume that width and height are the same since most
   * {@link Model} objects are assumed to be circles</p>
   * 
   * @param target to get from
   * @return vector position
   */
  public static Vec3f getLabelPosition(final Model target) {
    // The bounding width is used as the radius, so a model must have equal width and height.
    return getLabelPosition(target.getBoundingWidth(), target.getPosition());
  }
  
  /**
   * <p>Copy of the above</p>
   * 
   * @param target
   * @return
   */
  public static Vec3f getLabelPosition(final Sphere target) {
    // This overload is chosen when the static type is Sphere, and uses the scaled radius instead
    // of the bounding width.
    return getLabelPosition(target.getRadius(), target.getPosition());
  }
  
  /**
   * <p>Get the label position from a radius and center rather than a model.</p>
   * 
   * @param radius
   * @param modelCenter
   * @return
   */
  public static Vec3f getLabelPosition(final float radius, final Vec3f modelCenter)
  {
    // get radius
    float halfR = radius * 0.5f;
    // get a width buffer
    float widthBuffer = halfR * 0.20f;
    // get half radius and add center pos
    Vec3f namePos = new Vec3f(modelCenter);
    // The center is halved, then offset right by 1.2 × halfR and down by halfR. Example: center
    // (4,2,0) with radius 2 gives (2,1,0) + (1.2,-1,0) = (3.2,0,0).
    namePos.mul(0.50f);
    // add the buffer
    namePos.add(new Vec3f(halfR + widthBuffer, -halfR, 0));
    return namePos;
  }
  
  /**
   * <p>Return the width for a given text object</p>
   * 
   * @param sample to use
   * @param textSize scale of text
   * @param writer 
   * @return width for the supplied sample
   */
  public static float getTextWidth(String sample, float textSize, TextRenderer writer) {
    // Measures with the font's string bounds in the renderer's render context, not
    // renderer.getBounds as setText does. The result is scaled linearly by textSize.
    Rectangle2D bounds = writer.getFont().getStringBounds(sample, writer.getFontRenderContext());
    // get label size
    return (float)bounds.getWidth() * textSize;
  }
  
  /**
   * <p>Will calculate and return the appropriate position for a label to
   * go along side of the given model, but this time on the inverted side</p>
   * 
   * <p>Note: This function will assume that width and height are the same since most
   * {@link Model} objects are assumed to be circles</p>
   * 
   * @param target
   * @return
   */
  public static Vec3f getLabelPositionInverted(final Model target) {
    return getLabelPositionInverted(target.getBoundingWidth(), target.getPosition());
  }
  
  /**
   * <p>Will calculate and return the appropriate position for a label to
   * go along side of the given model, but this time on the inverted side</p>
   * 
   * <p>Note: This function will assume that width and height are the same since most
   * {@link Model} objects are assumed to be circles</p>
   * 
   * @param target
   * @return
   */
  public static Vec3f getLabelPositionInverted(final Sphere target) {
    return getLabelPositionInverted(target.getRadius(), target.getPosition());
  }
  
  /**
   * <p>Return the bottom left position of the label</p>
   * 
   * @param label
   * @param target
   * @return
   */
  public static Vec3f getLabelPositionBottomLeft(final Text3d label, final Sphere target)
  {
    // get radius
    float radius = target.getRadius();
    // get position
    Vec3f modelCenter = target.getPosition();
    // get half radius
    float halfR = radius * 0.50f;
    // get width
    float width = halfR + getTextWidth(label.getText(), label.getSize(), label.getRenderer()) * 0.5f;
    // get half radius and add center pos
    Vec3f namePos = new Vec3f(modelCenter);
    // Example: center (4,2,0), radius 2 and a text width of 6 give width 1+3=4, so (2,1,0) +
    // (-4,-1,0) = (-2,0,0).
    namePos.mul(0.50f);
    // get position bottom left
    namePos.add(new Vec3f(-width, -halfR, 0));
    return namePos;
  }
  
  /**
   * <p>Get the label position from a radius and center rather than a model. This
   * function will also invert the label so that it appears on the
   * other side of the sphere</p>
   * 
   * @param radius
   * @param modelCenter
   * @return
   */
  public static Vec3f getLabelPositionInverted(final float radius, final Vec3f modelCenter)
  {
    // get radius
    float halfR = radius * 0.50f;
    // get half radius and add center pos
    Vec3f namePos = new Vec3f(modelCenter);
    // Example: center (4,2,0) with radius 2 gives (2,1,0) - (1,-1,0) = (1,2,0). The label moves
    // left and up, not down as in getLabelPosition.
    namePos.mul(0.50f);
    // subtract the offset
    namePos.sub(new Vec3f(halfR, -halfR, 0));
    return namePos;
  }
  
  /**
   * <p>Printable string, which would be the text that was supplied.</p>
   * 
   * @return text
   */
  @Override
  public String toString() {
    // Returns the displayed string, which may be shortened, unlike getText.
    return text;
  }
  
}
