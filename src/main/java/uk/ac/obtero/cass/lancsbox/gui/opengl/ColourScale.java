/*
 * Builds a colour scale legend from a Rectangle child drawn with the scale shaders. When a
 * TextRenderer is given, it also adds two Text3d children that label the lower and upper ends. The
 * min and max colours are only stored here and handed back through getters. The label text is
 * measured with the writer, and the labels are placed again whenever their text changes or the
 * screen is resized.
 */
package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Color;

public class ColourScale extends Model {
	private static final String MIN_DEFAULT = "min-";
	private static final String MAX_DEFAULT = "max-";
	
	protected Color min = null;
	protected Color max = null;
	
	protected Rectangle body = null;
	protected TextRenderer writer = null;
	protected Text3d minLabel = null;
	protected Text3d maxLabel = null;
	protected boolean isTextChanged = true;
	
	public ColourScale(float width, float height, Color min, Color max) {
		body = new Rectangle(width, height, false, true);
		this.min = min;
		this.max = max;
		
		addChild(body);
		body.loadShaders("vScale", "pScale");
	}

	public ColourScale(float width, float height, Color min, Color max, TextRenderer writer, float textScale) {
		this(width, height, min, max);
		
		this.writer = writer;
		
		minLabel = new Text3d(MIN_DEFAULT, this.writer);
		minLabel.setSize(textScale);
		addChild(minLabel);
		
		maxLabel = new Text3d(MAX_DEFAULT, this.writer);
		maxLabel.setSize(textScale);
		addChild(maxLabel);
		
		setLabels(MIN_DEFAULT, MAX_DEFAULT);
	}
	
	public void suppress2dTextScale(boolean suppress) {
		// Could be called early? Let's make sure
		if (this.minLabel != null && this.maxLabel != null) {
			this.minLabel.setSuppress2dScale(suppress);
			this.maxLabel.setSuppress2dScale(suppress);
		}
	}
	
	/**
	 * Needs the labelled constructor, since minLabel and maxLabel stay null otherwise. Each text
	 * gets a trailing "-", so ("0", "9") shows "0-" and "9-".
	 */
	public void setLabels(String min, String max) {
		minLabel.setText(min + "-");
		maxLabel.setText(max + "-");
		
		updateLabelPositions();
	}
	
	public Color getMinColour() {
		return min;
	}
	
	public Color getMaxColour() {
		return max;
	}
	
	public float getWidth() {
		return body.getWidth();
	}
	
	public float getHeight() {
		return body.getHeight();
	}
	
	public void setSize(float width, float height) {
		body.setSize(width, height);
	}
	
	public void updateLabelPositions() {
		if (maxLabel != null && minLabel != null) {
			int margin = 2;
			
			// Text metrics come from the writer using each label's string form, scaled by that
			// label's size and halved.
			float textHeight = (float) this.writer.getBounds(this.maxLabel.toString()).getHeight() * maxLabel.getSize();
			textHeight /= 2f;
			
			float minWidth = (float) this.writer.getBounds(this.minLabel.toString()).getWidth() * minLabel.getSize();
			minWidth /= 2f;
			
			float maxWidth = (float) this.writer.getBounds(this.maxLabel.toString()).getWidth() * maxLabel.getSize();
			maxWidth /= 2f;
			
			// Example: a 40 by 100 body with margin 2 gives up 25 and across 10. The min label's y
			// is then -23, and the max label's y is 23 minus half its text height. Both labels
			// move left by 10 plus half their own width.
			float up = body.getHeight() / 4f;
			float accross = body.getWidth() / 4f;
			
			minLabel.moveTo(-(accross + minWidth), -up + margin, 0);
			maxLabel.moveTo(-(accross + maxWidth), up - textHeight - margin, 0);
		}
	}

	@Override
    protected void firstScreenResize(float oldWidth, float oldHeight, float width, float height) {
    	super.firstScreenResize(oldWidth, oldHeight, width, height);
    	
    	// The first resize is passed on to body explicitly before the labels are placed;
    	// screenResize below only places the labels again.
    	body.firstScreenResize(oldWidth, oldHeight, width, height);
    	updateLabelPositions();
    }
    
	@Override
    protected void screenResize(float oldWidth, float oldHeight, float width, float height) {
    	super.screenResize(oldWidth, oldHeight, width, height);
    	updateLabelPositions();
    }
}
