package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;

/**
 * A graphics that is derived from a Node of the node tree, has many common functions and traits.
 *
 */
public class Model extends Node {

    //common graphics properties
    protected String id = "";
    protected int renderType = 1538;
    protected float alpha = 1.0f;
    protected Color colour = Color.GRAY;
    /**
     * Copied on both get and set, so callers never share this vector. boundingEdge and
     * screenBoundingEdge below are stored and returned by reference instead.
     */
    private Vec3f screenCenter = new Vec3f();
    protected float boundingWidth = 0;
    protected float boundingHeight = 0;
    private Vec3f boundingEdge = new Vec3f();
    private Vec3f screenBoundingEdge = new Vec3f();
    private boolean isUseRectangleCollision = false;
    /**
     * False until the first updateProjectionSpace call, which takes the percentage path. Every
     * call after that scales by ratio.
     */
    protected boolean hasResized = false;
    protected boolean use2dScale = false;
    protected ShaderBundle shaders = null;
    protected boolean isClickable = false;

    /**
     * When enabled, the position of the node is scaled automatically
     * when the screen changes resolution.
     *
     * @param use2dScale boolean if true will enable automatic
     * resize of node position
     */
    public void use2dScale(boolean use2dScale) {
        this.use2dScale = use2dScale;
    }

    /**
     * Draws nothing by default; subclasses render their own geometry.
     *
     * @param glad the drawable being rendered
     * @param gl the GL2 context
     * @param glu the GLU utilities
     * @param cam the current camera
     */
    protected void glDraw(GLAutoDrawable glad, GL2 gl, GLU glu, Camera cam) {

    }

    /**
     * Because of the use of relative screen positions and dimensions,
     * a marker is used to get around cases of using a default first time return value.
     * For example, a floating point 1f may be used by default for oldScreenWidth, oldScreenHeight
     * to prevent natural calculation errors during initialisation stages of the gui.
     *
     * @param oldScreenWidth The width of the screen before the resize.
     * @param oldScreenHeight The height of the screen before the resize.
     * @param newScreenWidth The width of the screen after the resize.
     * @param newScreenHeight The height of the screen after the resize.
     */
    public void updateProjectionSpace(float oldScreenWidth, float oldScreenHeight, float newScreenWidth, float newScreenHeight) {
        if (!hasResized) {
            firstScreenResize(oldScreenWidth, oldScreenHeight, newScreenWidth, newScreenHeight);
            hasResized = true;
        } else {
            screenResize(oldScreenWidth, oldScreenHeight, newScreenWidth, newScreenHeight);
        }
    }

    /**
     * Use to update the node position to the correct relative screen location when parameter use2dScale is true.
     * Should a common node require further manipulations, subclass and override of this method are recommended.
     *
     * @param oldScreenWidth The width of the screen before the resize.
     * @param oldScreenHeight The height of the screen before the resize.
     * @param newScreenWidth The width of the screen after the resize.
     * @param newScreenHeight The height of the screen after the resize.
     */
    protected void firstScreenResize(float oldScreenWidth, float oldScreenHeight, float newScreenWidth, float newScreenHeight) {
        if (use2dScale) {
            Vec3f pos = getPosition();
            // On the first resize, positions are read as percentages of the new screen. For
            // example, x 50 on an 800-wide screen moves to 400.
            float widthFraction = newScreenWidth / 100.0f;
            float x = widthFraction * pos.x;
            float heightFraction = newScreenHeight / 100.0f;
            float y = heightFraction * pos.y;
            moveTo(x, y, pos.z);
        }
    }

    /**
     *
     * @param oldScreenWidth The width of the screen before the resize.
     * @param oldScreenHeight The height of the screen before the resize.
     * @param newScreenWidth The width of the screen after the resize.
     * @param newScreenHeight The height of the screen after the resize.
     */
    protected void screenResize(float oldScreenWidth, float oldScreenHeight, float newScreenWidth, float newScreenHeight) {
        // Old dimensions must be non-zero, or the factors become infinite or NaN. For example, 800
        // to 1200 gives 1.5.
        float scaleFactorX = newScreenWidth / oldScreenWidth;
        float scaleFactorY = newScreenHeight / oldScreenHeight;

        if (use2dScale) {
            Vec3f pos = getPosition();

            float x = pos.x * scaleFactorX;
            float y = pos.y * scaleFactorY;
            moveTo(x, y, pos.z);
        }
        // Runs whether or not use2dScale is set. firstScreenResize never calls it.
        screenScaleChanged(scaleFactorX, scaleFactorY);
    }

    /**
     *
     * @param scaleFactorX float of fraction difference from previous canvas sizes
     * @param scaleFactorY float of fraction difference from previous canvas sizes
     */
    protected void screenScaleChanged(float scaleFactorX, float scaleFactorY) {

    }

    /**
     * Gets the current identifier for this Model.
     *
     * @return String of Models unique id.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the identifier for this Model. Ensure the String is unique to avoid ambiguity.
     *
     * @param id String of Models unique id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * When set to true, the logic engine checks if the model has been interacted with via a mouse click.
     * this is an expensive check but rarely necessary.
     *
     * @param isClickable boolean If the logic engine should perform click detection.
     */
    public void isClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    /**
     * When set to true, the logic engine checks if the model has been interacted with via a mouse click.
     * this is an expensive check but rarely necessary.
     *
     * @return isClickable boolean If the logic engine should perform click detection.
     */
    public boolean isClickable() {
        return isClickable;
    }

    /**
     * Get the screen space centre of the action area of the Model. This includes non visible areas
     * such as the bounding box of the actionable area.This should not be confused with the relative
     * 3 dimensional centre of the object. If the Model has action areas on the screen, then this vector stores the
     * absolute point on the screen where this area is.
     *
     * @return Vec3f the screen centre of the Model action area.
     */
    public Vec3f getScreenCenter() {
        return new Vec3f(screenCenter);
    }

    /**
     * Set the screen space centre of the action area of the Model. This function is used by the logic engine.
     * shouldn't be confused with the relative
     * 3 dimensional centre of the object. If the Model has action areas on the screen, then this vector stores the
     * absolute point on the screen where this area is. This is used in circumstances where the Model must respond to
     * a user mouse click.
     *
     * @param screenCenter Vec3f the screen centre of the Model action area.
     */
    protected void setScreenCenter(Vec3f screenCenter) {
        this.screenCenter = new Vec3f(screenCenter);
    }

    /**
     * If the Model uses one simple colour, this is the property that should be used to configure it.
     *
     * @return Java Colour for the node when not null
     */
    public Color getColour() {
        return colour;
    }

    /**
     * If the Model uses one simple colour, this is the property that should be used to configure it.
     * setColour(colour) configures the alpha property, so these cannot be set independently.
     *
     * @param colour Java Colour for the node when not null
     */
    public void setColour(Color colour) {
        this.colour = colour;
        // Alpha always follows the colour's alpha channel, so any setAlpha must come after
        // setColour. For example, an alpha of 255 gives 1.0.
        float a = colour.getAlpha() / 255.0f;
        setAlpha(a);
    }

    /**
     * If the Model uses one simple colour, this is the property that should be used to configure it.
     * Sets the alpha only, which will change how see through the Model appears.
     *
     * @return returns the alpha level currently set
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * If the Model uses one simple colour, this is the property that should be used to configure it.
     * Change the transparency.
     *
     * @param alpha float value that adjusts the transparency of the object
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * The Model has to be able to know if it was clicked by a mouse.
     *
     * @return boolean Returns true in cases where the logic should
     * use a rectangular collision check or circular
     */
    public boolean isUseRectangleCollision() {
        return isUseRectangleCollision;
    }

    /**
     * The Model has to be able to create a screen space bounding area of the node.
     * This is used with a mouse click for determining if the model has been clicked.
     * The width of the positive x void that comprises the area of interest of the Model.
     *
     * @return float the bounding width of the node
     */
    public float getBoundingWidth() {
        return boundingWidth;
    }

    /**
     * The Model has to be able to create a screen space bounding area of the node.
     * This is used with a mouse click for determining if the model has been clicked.
     * The width of the positive x void that comprises the area of interest of the Model.
     *
     * @param boundingWidth The width of the positive x void that comprises the area of interest of the Model.
     */
    public void setBoundingWidth(float boundingWidth) {
        this.boundingWidth = boundingWidth;
    }

    /**
     * The Model has to be able to create a screen space bounding area of the node.
     * This is used with a mouse click for determining if the model has been clicked.
     * The height of the positive x void that comprises the area of interest of the Model.
     *
     * @return float the bounding height of the node
     */
    public float getBoundingHeight() {
        return boundingHeight;
    }

    /**
     * The Model has to be able to create a screen space bounding area of the node.
     * This is used with a mouse click for determining if the model has been clicked.
     * The height of the positive x void that comprises the area of interest of the Model.
     * A positive height switches the Model to rectangle collision detection.
     *
     * @param boundingHeight The height of the positive x void that comprises the area of interest of the Model.
     */
    public void setBoundingHeight(float boundingHeight) {
        this.boundingHeight = boundingHeight;
        // Zero or negative heights select circular collision.
        if (this.boundingHeight > 0) {
            isUseRectangleCollision = true;
        } else {
            isUseRectangleCollision = false;
        }
    }

    /**
     * Used as part of the logic engine to determine if a click on a model occurs.
     * This bounding square vector is first determined for the model, then converted to screen space.
     * Clicks that occur within the x,y range contained within the boundingEdge are then considered to be
     * a match. This test is used only if the isUseRectangleCollision property is set to true. Circular collision
     * detection is used otherwise.
     *
     * @return Vec3f the local space vector describing the colision range.
     */
    public Vec3f getboundingEdge() {
        return boundingEdge;
    }

    /**
     * Used as part of the logic engine to determine if a click on a model occurs.
     * This bounding square vector is first determined for the model, then converted to screen space.
     * Clicks that occur within the x,y range contained within the boundingEdge are then considered to be
     * a match. This test is used only if the isUseRectangleCollision property is set to true. Circular collision
     * detection is used otherwise.
     *
     * @param boundingEdge the local space vector describing the colision range.
     */
    public void setBoundingEdge(Vec3f boundingEdge) {
        this.boundingEdge = boundingEdge;
    }

    /**
     * Used as part of the logic engine to determine if a click on a model occurs.
     * This bounding square vector is first determined for the model, then converted to screen space.
     * Clicks that occur within the x,y range contained within the boundingEdge are then considered to be
     * a match. This test is used only if the isUseRectangleCollision property is set to true. Circular collision
     * detection is used otherwise.
     *
     * @return Vec3f the screen space describing the diagonal of the collision detection box.
     */
    public Vec3f getScreenBoundingEdge() {
        return screenBoundingEdge;
    }

    /**
     * Used as part of the logic engine to determine if a click on a model occurs.
     * This bounding square vector is first determined for the model, then converted to screen space.
     * Clicks that occur within the x,y range contained within the boundingEdge are then considered to be
     * a match. This test is used only if the isUseRectangleCollision property is set to true. Circular collision
     * detection is used otherwise.
     *
     * @param boundingEdge the screen space describing the diagonal of the collision detection box.
     */
    public void setScreenBoundingEdge(Vec3f boundingEdge) {
        this.screenBoundingEdge = boundingEdge;
    }
    
    /**
     * Does the Model has shaders configured.
     *
     * @return boolean true of the Model uses shaders
     */
    public boolean hasShaders() {
        return shaders != null;
    }
    
    
    /**
     * Creates the ShaderBundle of this Model from the given vertex and fragment shader names.
     * Vertex Shaders change or set vertex formats, while fragment or pixel shaders set colour
     * and texture rendering.
     *
     * @param vertexShaderFilename the name of the vertex shader
     * @param fragmentShaderFilename the name of the pixel or fragment shader
     */
    public void loadShaders(String vertexShaderFilename, String fragmentShaderFilename) {        
        // Unlike setShaders, this does not call invalidateGraph.
        shaders = new ShaderBundle(vertexShaderFilename, fragmentShaderFilename);
    }

    /**
     * Used by the shader manager to determine the stored OpenGl shader ids and uniform variables for rendering.
     * @return ShaderBundle 
     */
    public ShaderBundle getShaders() {
        return shaders;
    }

    /**
     * Used by the shader manager to configure the stored OpenGl shader ids and uniform variables for rendering.
     * Will trigger for the Model to be redrawn using the defined shader.
     * @param shaders the ShaderBundle to be used for rendering this Model.
     */    
    public void setShaders(ShaderBundle shaders) {
        this.shaders = shaders;
        invalidateGraph();
    }

    /**
     * Checks whether a point collides with the Model. With rectangle collision detection,
     * the point must lie within the bounding-box distances; otherwise the distance between
     * the point and the Model must be less than the sum of both radii.
     *
     * @param x float screen x point to check against
     * @param y float screen y point to check against
     * @param z float screen z point to check against
     * @param boundingRadius the radius to contain the point within
     * @return boolean Is the screen X,Y point within the squared bounding radius of the Model.
     */
    public boolean isCollision(float x, float y, float z, float boundingRadius){
        if(isUseRectangleCollision()){
            // boundingWidth and boundingHeight act as half-extents around the position. A point exactly on an edge
            // counts as a hit, and z is ignored.
            float left = getPosition().x - getBoundingWidth();
            float right = getPosition().x + getBoundingWidth();
            float top = getPosition().y + getBoundingHeight();
            float bottom = getPosition().y - getBoundingHeight();
            
            boolean widthOkay = false;
            if(x >= left && x <= right){
                widthOkay = true;
            }
            
            boolean heightOkay = false;
            if(y >= bottom && y <= top){
                heightOkay = true;
            }
            
            return widthOkay && heightOkay;
        } else {
            // Hits only when the distance is strictly less than the sum of both radii. For
            // example, widths 5 and 3 need a distance under 8.
            float otherRadius = boundingRadius;
            float doubleRadius = getBoundingWidth() + otherRadius;
            
            Vec3f pos = getPosition();
            Vec3f diff = new Vec3f(x - pos.x, y - pos.y, z - pos.z);
            float d = diff.length();
            
            return d < doubleRadius;
        }
    }

    /**
     * Use to check if the Model is colliding with another. If the collision function is set to rectangle, then the
     * two Node bounding regions are used and the Z position is ignored, otherwise circular collision detection is used.
     *
     * @param other the Model reference to compare against.
     * @return boolean true only if a collision/overlap of the two Models occurs.
     */
    public boolean isCollision(Model other) {
        // A null Model never collides.
        if (other == null) {
            return false;
        }
        Vec3f otherPos = other.getPosition();
        float width = other.getBoundingWidth();

        Vec3f pos = getPosition();

        isCollision(otherPos.x,otherPos.y,otherPos.z, width);
        // In the rectangle branch, only the other Model's position is tested against this Model's
        // box, and its own size is not used.
        if (isUseRectangleCollision()) {
            float left = getPosition().x - getBoundingWidth();
            float right = getPosition().x + getBoundingWidth();
            float top = getPosition().y + getBoundingHeight();
            float bottom = getPosition().y - getBoundingHeight();

            boolean widthOkay = false;
            if (otherPos.x >= left && otherPos.x <= right) {
                widthOkay = true;
            }

            boolean heightOkay = false;
            if (otherPos.y >= bottom && otherPos.y <= top) {
                heightOkay = true;
            }

            return widthOkay && heightOkay;
        } else {
            float otherRadius = other.getBoundingWidth();
            float doubleRadius = getBoundingWidth() + otherRadius;

            Vec3f diff = new Vec3f(otherPos.x - pos.x, otherPos.y - pos.y, otherPos.z - pos.z);
            float d = diff.length();

            return d < doubleRadius;
        }
    }

    /**
     * Get a Java Colour that is a representation of an input colour when adjusted according to the
     * fraction of the current input parameter frequency to the maximum frequency amount. In this case
     * the colour returned is visually returned as lighter or darker according to the relative frequency
     * on a logarithmic scale.
     *
     * @param frequency the frequency of the single instance being compared
     * @param totalTokens the complete dataset size of all frequencies
     * @param baseColour the colour used for the most frequent item; less frequent items are lighter
     * @return Color the base or proportionately lighter Java Color for the single instance
     */
    public static Color calculateShade(float frequency, float totalTokens, Color baseColour) {

        //log-scaled frequency relative to the total
        float typeFreq = (float) (Math.log((double) frequency + 1) / Math.log(2));
        // The ratio is log2(frequency + 1) / log2(totalTokens). For example, 255 and 65536 give 8
        // / 16 = 0.5. totalTokens must exceed 1 for a finite denominator.
        float allTokens = (float) (Math.log((double) totalTokens) / Math.log(2));

        float fraction = 0;
        fraction = typeFreq / allTokens;

        if (fraction > 1) {
            fraction = 1;
        }
        // Inverted so that the most frequent item gets 0 and stays at the base colour. A frequency
        // of 0 gets 1 and becomes white after clamping.
        fraction = 1 - fraction;

        float baseRed = baseColour.getRed() / 255.0f;
        float baseGreen = baseColour.getGreen() / 255.0f;
        float baseBlue = baseColour.getBlue() / 255.0f;

        // The same fraction is added to every channel, which lightens the colour toward white.
        // Channels are clamped at 1 below, and the base alpha is kept.
        float red = baseRed + fraction;
        float green = baseGreen + fraction;
        float blue = baseBlue + fraction;
        float a = baseColour.getAlpha() / 255.0f;
        
        if (red > 1) {
            red = 1;
        }
        if (green > 1) {
            green = 1;
        }
        if (blue > 1) {
            blue = 1;
        }
        
        return new Color(red, green, blue, a);
    }

    /**
     * Get a Java Colour that is a representation of an input colour when adjusted according to the
     * fraction of the current input parameter frequency to the maximum frequency amount. In this case
     * the colour returned is visually returned as lighter or darker according to the relative frequency
     * on a logarithmic scale.
     *
     * @param frequency the frequency of the single instance being compared
     * @param totalTokens the complete dataset size of all frequencies
     * @param lightest the colour to be used to describe the least frequent item(s)
     * @param darkest the colour to be used to describe the most frequent item
     * @return Color the lightest, darkest or proportionate Java Colour for the single instance
     */
    public static Color calculateShade(float frequency, float totalTokens, Color lightest, Color darkest) {
        //log-scaled frequency relative to the total
        float typeFreq = (float) (Math.log((double) frequency + 1) / Math.log(2));
        float allTokens = (float) (Math.log((double) totalTokens) / Math.log(2));

        // Same log2 ratio as above. For example, 255 and 65536 give 0.5, which becomes 0.5 after
        // inversion.
        float fraction = typeFreq / allTokens;

        if (fraction > 1) {
            fraction = 1;
        }
        fraction = 1 - fraction;

        float darkRed = darkest.getRed() / 255.0f;
        float darkGreen = darkest.getGreen() / 255.0f;
        float darkBlue = darkest.getBlue() / 255.0f;

        float lightRed = lightest.getRed() / 255.0f;
        float lightGreen = lightest.getGreen() / 255.0f;
        float lightBlue = lightest.getBlue() / 255.0f;

        // Linear blend from darkest at fraction 0 to lightest at fraction 1. For example, a dark
        // red of 0.2 and a light red of 1.0 at fraction 0.25 give 0.4.
        float red = darkRed + (fraction * (lightRed - darkRed));
        float green = darkGreen + (fraction * (lightGreen - darkGreen));
        float blue = darkBlue + (fraction * (lightBlue - darkBlue));
        // Alpha always comes from lightest, whatever the fraction.
        float a = lightest.getAlpha() / 255.0f;

        if (red > 1) {
            red = 1;
        }
        if (green > 1) {
            green = 1;
        }
        if (blue > 1) {
            blue = 1;
        }
        
        return new Color(red, green, blue, a);
    }
}
