/*
 * Draws a straight edge between two 3D points as a GL line, with optional triangular heads. The
 * ends come either from fixed vectors or from two attached Models, whose world positions are
 * re-read at every draw. Each end is pulled towards the other by targetRadius times marginRatio,
 * so the line stops short of what it joins. The pulled points are then made relative to this
 * model's world position, optionally shifted along z, and reused for the heads.
 */
package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

public class Arrow extends Model {
	/**
	 * Read once when the class loads and shared by every arrow; falls back to black.
	 */
	public static final Color EDGE_COLOUR = GUISettingsManager.getColor("colours.graph.edge",Color.BLACK);
	
	protected float x1 = 0;
	protected float y1 = 0;
	protected float z1 = 0;
	
	protected float x2 = 0;
	protected float y2 = 0;
	protected float z2 = 0;
	
	protected boolean isDashed = false;
	protected int thickness = 2;
	
	protected Model start = null;
	protected Model end = null;
	
	protected boolean isStagger = false;
	
	/**
	 * Each end is drawn this far times marginRatio inside the given points; with models attached
	 * it becomes the end model's bounding width.
	 */
	float targetRadius = 0;
	
	float marginRatio = 1.333f;
	
	/**
	 * A negative value, the default, means no head at that end; from 0 to 1 it places the head
	 * along the line.
	 */
	float startHeadPos = -1;
	float endHeadPos = -1;
	float headSize = 6;
	
	public Arrow() {
		setShaders(new ShaderBundle( "vPlain", "pPlain" ));
	}
	
	public Arrow(final Vec3f start, final Vec3f end, final float targetRadius) {
		this();
		this.x1 = start.x;
		this.y1 = start.y;
		this.z1 = start.z;
		
		this.x2 = end.x;
		this.y2 = end.y;
		this.z2 = end.z;
		
		this.targetRadius = targetRadius;
	}

	public Arrow(final Model start, final Model end) {
		this();
		this.start = start;
		this.end = end;
		
		// Copies the models' positions in at once, so the coordinate fields are filled before the
		// first draw.
		updatePosFromModels();
	}
	
	public void isDashed(boolean isDashed) {
		this.isDashed = isDashed;
	}
	
	public void isStagger(boolean isStagger) {
		this.isStagger = isStagger;
	}
	
	public void setThickness(int thickness) {
		this.thickness = thickness;
	}
	
	public Model getStart() {
		return this.start;
	}
	
	public Model getEnd() {
		return this.end;
	}
	
	
	public void setHeadPositions(final float startHeadPos, final float endHeadPos) {
		this.startHeadPos = startHeadPos;
		this.endHeadPos = endHeadPos;
	}
	
	@Override
	public void glDraw(GLAutoDrawable glad, GL2 gl, GLU glu, Camera cam) {
		super.glDraw(glad, gl, glu, cam);

		gl.glDisable(GL.GL_CULL_FACE);

		// Re-read every frame so an arrow tied to models follows them as they move.
		updatePosFromModels();
		
		Vec3f p1 = movePointTowards(true);
		Vec3f p2 = movePointTowards(false);
		
		// Stipple is enabled in both branches, so the single glDisable after the line always
		// matches it. Pattern 0xff draws eight pixels on and eight off; 0xffff draws a solid line.
		if (isDashed) {
			gl.glEnable(GL2.GL_LINE_STIPPLE);
			gl.glLineStipple(1, (short) 0xff );
		}
		else {
			gl.glEnable(GL2.GL_LINE_STIPPLE);
			gl.glLineStipple(1, (short) 0xffff );
		}

		gl.glLineWidth(this.thickness);
		gl.glColor3f(	(float) EDGE_COLOUR.getRed() / 255, (float) EDGE_COLOUR.getGreen() / 255, (float) EDGE_COLOUR.getBlue() / 255	);
		gl.glBegin(GL.GL_LINES);
			// These shifted points are also what the heads are drawn from, so the heads share the
			// same frame and the same stagger.
			p1.sub(this.world);
			p2.sub(this.world);
			
			if (isStagger && start != null) {
				float minStagger = 0.25f;
				// The shift along negative z is the start model's bounding width, with 0.25 as the
				// minimum.
				float zStagger = start.getBoundingWidth();
				if (zStagger < minStagger) {
					zStagger = minStagger;
				}
				Vec3f shift = new Vec3f(0, 0, -zStagger);
				p1.add(shift);
				p2.add(shift);
			}
			
			gl.glVertex3d(p1.x, p1.y, p1.z);
			gl.glVertex3d(p2.x, p2.y, p2.z);
		gl.glEnd();
		gl.glDisable(GL2.GL_LINE_STIPPLE);
		gl.glFlush();

		// Draw the arrow heads, if specified
		if (startHeadPos >= 0) {
			drawArrowHead(gl, p1, p2, startHeadPos, true);
		}
		
		if (endHeadPos >= 0) {
			drawArrowHead(gl, p2, p1, endHeadPos, false);
		}
		
		gl.glDisable(GL.GL_CULL_FACE);
	}
	
	
	/**
	 * Draw one of the arrow heads.
	 * 
	 * @param gl
	 * @param startPoint
	 * @param otherEnd
	 * @param headPos
	 * @param invert
	 */
	protected void drawArrowHead(GL2 gl, Vec3f startPoint, Vec3f otherEnd, float headPos, boolean invert) {			
		Vec3f pos = null;
		
		if (headPos == 1f) {
			pos = startPoint;
		}
		else if (headPos == 0f) {
			pos = otherEnd;
		}
		else {
			// Example: headPos 0.75 gives weighting 0.25, so the head sits a quarter of the way
			// from startPoint to otherEnd. Values above 1 are clamped to startPoint.
			float weighting = (1f - headPos);
			if (weighting < 0) weighting = 0f;

			// Find a position along the line to put the head
			pos = new Vec3f(startPoint);
			Vec3f offset = new Vec3f(otherEnd);
			
			offset.sub(startPoint);
			offset.mul(weighting);
			
			pos.add(offset);
		}
		
		// Remove the height component, since we want to 'look down' on the pos
		pos.z = 0f;
		
		// The heading is taken from the direction of pos itself from this model's origin,
		// flattened to the xy plane.
		Vec3f dir = new Vec3f(pos);
		dir.normalize();
		
		float angle = (float) Math.acos(dir.dot(Scene.UP));
		
		
		// Invert angle if appropriate
		if (pos.x < 0) {
			// acos only yields 0 to pi, so points with negative x are mirrored to cover the full
			// turn.
			angle = (float) ((Math.PI * 2.0) - angle);
		}
		
		if (invert) angle += Math.PI;
		
		// The two back corners sit 2.5 radians either side of the heading; negating this value
		// swaps which corner is left and which is right.
		float angleCorrection = 2.5f;
		
		if (invert) angleCorrection = -angleCorrection;
		
		// Position so that one end is at the pos
		Vec3f centerShift = new Vec3f(dir);
		centerShift.mul(0.5f * headSize);
		
		if (invert) pos.sub(centerShift); else pos.add(centerShift);
		
		// Two other points to make the arrow head
		float xLeft = (float) (headSize * Math.sin(angle + angleCorrection));
		float yLeft = (float) (headSize * Math.cos(angle + angleCorrection));
		
		// The left arrow head point
		Vec3f left = new Vec3f(pos.x + xLeft, pos.y + yLeft, pos.z);
		
		float xRight = (float) (headSize * Math.sin(angle - angleCorrection));
		float yRight = (float) (headSize * Math.cos(angle - angleCorrection));
		
		Vec3f right = new Vec3f(pos.x + xRight, pos.y + yRight, pos.z);
		
		gl.glBegin(GL.GL_TRIANGLES);
			gl.glVertex3f(pos.x, pos.y, pos.z);
			gl.glVertex3f(right.x, right.y, right.z);
			gl.glVertex3f(left.x, left.y, left.z);
		gl.glEnd();
	}

	/**
	 * Does nothing unless both models are set, so arrows built from fixed vectors keep their own
	 * coordinates and radius.
	 */
	private void updatePosFromModels() {
		if (this.start != null && this.end != null) {
			Vec3f startPos = this.start.getWorld();
			Vec3f endPos = this.end.getWorld();
			
			this.x1 = startPos.x;
			this.y1 = startPos.y;
			this.z1 = startPos.z;
			
			this.x2 = endPos.x;
			this.y2 = endPos.y;
			this.z2 = endPos.z;
			
			this.targetRadius = this.end.getBoundingWidth();
		}
	}

	
	/**
	 * With models attached, these values are overwritten at the next draw by updatePosFromModels.
	 */
	public void moveEndTo(float x, float y, float z) {
		this.x2 = x;
		this.y2 = y;
		this.z2 = z;
	}

	
	/**
	 * Produce a point moved from one end towards the other end by a distance
	 * of the target radius times the margin ratio. E.g. for drawing arrows to
	 * circles, keep the ends clear of said circles.
	 * 
	 * @param isStartPoint
	 */
	protected Vec3f movePointTowards(final boolean isStartPoint) {
		float sourceX = isStartPoint ? x1 : x2;
		float sourceY = isStartPoint ? y1 : y2;
		float sourceZ = isStartPoint ? z1 : z2;
		
		float targetX = !isStartPoint ? x1 : x2;
		float targetY = !isStartPoint ? y1 : y2;
		float targetZ = !isStartPoint ? z1 : z2;
		
		float dx = targetX - sourceX;
		float dy = targetY - sourceY;
		float dz = targetZ - sourceZ;
		
		Vec3f diff = new Vec3f(dx, dy, dz);
		
		// Example: source (0,0,0), target (10,0,0) and targetRadius 3 give an offset of 4, so the
		// returned point is (4,0,0).
		float offset = targetRadius * marginRatio;
		
		diff.normalize();
		diff.mul(offset);
		
		Vec3f newPoint = new Vec3f(sourceX, sourceY, sourceZ);
		newPoint.add(diff);
		
		return newPoint;
	}
	
}
