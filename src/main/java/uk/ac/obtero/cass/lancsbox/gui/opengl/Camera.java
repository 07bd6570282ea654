package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.math.Quaternion;
import com.sun.javafx.geom.Vec3f;

/**
 * Orientation is kept as Euler angles in radians. When locked, lookAt holds the lock point rather
 * than a direction.
 */
public class Camera {
	private Vec3f euler = null;
	private Vec3f position = null;
	private Vec3f lookAt = null;
	private Vec3f up = null;
	private Vec3f lockTo = null;
	
	protected float zoomSpeed = 100f;
	
	protected boolean isDrag = true;
	
	
	public Camera() {
		// By default we are looking down Z
		euler = new Vec3f(0, 0, 0);
		position = new Vec3f(0, 0, 0);
		lookAt = new Vec3f(0, 0, 1);
		up = new Vec3f(Scene.UP);
	}

	
	public boolean isDrag() {
		return isDrag;
	}
	
	
	public void setZoomSpeed(float zoomSpeed) {
		this.zoomSpeed = zoomSpeed;
	}
	
	
	/**
	 * Move the camera by the specified offsets.
	 * 
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	public void move(float dx, float dy, float dz) {
		position.set(this.position.x + dx, this.position.y + dy, this.position.z + dz);
	}
	
	
	/**
	 * Move the camera to the specified point in world space.
	 * 
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	public void moveTo(float dx, float dy, float dz) {
		position.set(dx, dy, dz);
	}
	
	
	/**
	 * Rotate fully to the specified world rotation in degrees.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void rotateTo(float x, float y, float z) {
		// Takes degrees and stores radians.
		Vec3f sanitised = sanitiseEulerAngles(x, y, z);
		euler.set(sanitised.x, sanitised.y, sanitised.z);
		
		updateRotation();
	}
	
	
	/**
	 * Rotate the camera by the specified angles in degrees.
	 * 
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	public void rotate(float dx, float dy, float dz) {
		Vec3f sanitised = sanitiseEulerAngles(dx, dy, dz);
		// Only the delta is folded, so the accumulated angles can exceed 2pi.
		euler.set(this.euler.x + sanitised.x, this.euler.y + sanitised.y, this.euler.z + sanitised.z);
		
		updateRotation();
	}
	
	
	/**
	 * Get the Euler representation of the camera orientation. Angles will
	 * be in radians.
	 */
	public Vec3f getEuler() {
		// Returns the internal vector, so changing it changes the camera without updating up or
		// lookAt.
		return euler;
	}
	
	
	/**
	 * As getEuler(), but in degrees.
	 */
	public Vec3f getEulerDeg() {
		float convert = (float) (180.0 / Math.PI);
		Vec3f rotation = new Vec3f(	euler.x * convert,
									euler.y * convert,
									euler.z * convert );

		return rotation;
	}
	
	
	/**
	 * Transform the specified point by the rotation/translation involved
	 * by this camera's location.
	 * 
	 * @param point
	 */
	public Vec3f transform(Vec3f point) {
		// Anti-translate. We want to push the point away from us essentially,
		// since it's the scene that moves, cameras only have rotation (in its own space).
		Vec3f anticampos = new Vec3f(point);
		// Adds the negated position: a point (10,0,0) seen from a camera at (4,0,0) becomes
		// (6,0,0) before rotation.
		anticampos.add(getWorldTranslate());
		
		// Anti-rotate
		Quaternion camRot = new Quaternion();
		Vec3f euler = getEuler();
		// The negated angles give the inverse of the camera rotation.
		camRot.setFromEuler(-euler.x, -euler.y, -euler.z);
		
		float[] newRot = new float[] { 0, 0, 0 }; 
		camRot.rotateVector(newRot, 0, new float[] { anticampos.x, anticampos.y, anticampos.z }, 0);
		
		Vec3f transformedPos = new Vec3f(newRot[0], newRot[1], newRot[2]);
		return transformedPos;
	}
	
	
	/**
	 * Convert euler angles from degrees to radians, folding values above
	 * 2pi back by subtracting them from 2pi.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	protected Vec3f sanitiseEulerAngles(float x, float y, float z) {
		// 90 degrees becomes pi/2. A value over 2pi is subtracted from 2pi, so 400 degrees (about
		// 6.98 rad) becomes about -0.70 rad (-40 degrees). Values below -2pi are left as they are.
		double rads = (Math.PI / 180.0);
		x *= rads;
		y *= rads;
		z *= rads;
		
		double radMax = Math.PI * 2;
		
		if (x > radMax)
			x = (float) (radMax - x);
		if (y > radMax)
			y = (float) (radMax - y);
		if (z > radMax)
			z = (float) (radMax - z);
		
		return new Vec3f(x, y, z);
	}
	
	
	/**
	 * Update the forward and up vectors from the rotation.
	 */
	protected void updateRotation() {
		if (!isLocked()) {
			// Update Up
			float[] newPoint = new float[3];
			Quaternion rotation = new Quaternion();
			rotation.setFromEuler(euler.x, euler.y, euler.z);
			
			rotation.rotateVector(newPoint, 0, new float[] { Scene.UP.x, Scene.UP.y, Scene.UP.z }, 0);
			up.set(newPoint[0], newPoint[1], newPoint[2]);
			
			// Update what we're looking at
			rotation.rotateVector(newPoint, 0, new float[] { Scene.FORWARD.x, Scene.FORWARD.y, Scene.FORWARD.z * -1 }, 0);		
			lookAt.set(newPoint[0], newPoint[1], newPoint[2]);
		}
		else {
			// If locked then straight up and the face location
			up.set(Scene.UP.x, Scene.UP.y, Scene.UP.z);
			lookAt.set(lockTo.x, lockTo.y, lockTo.z);
		}
	}
	
	
	/**
	 * The translation required to bring anything in the world into view.
	 */
	public Vec3f getWorldTranslate() {
		Vec3f transform = new Vec3f(	this.position.x,
										this.position.y,
										this.position.z );
		// A position of (5,0,-2) gives (-5,0,2).
		transform.mul(-1.0f);
		
		return transform;
	}
	
	
	/**
	 * Get the point in 3D space being looked at.
	 */
	public Vec3f getLookAt() {
		if (!isLocked()) {
			// Unlocked, the point is position plus the lookAt direction.
			Vec3f inFront = new Vec3f(this.position);
			inFront.add(this.lookAt);
			return inFront;
			
		} else {
			// Locked, lookAt holds the point itself.
			return new Vec3f(this.lookAt);
		}
	}
	
	
	/**
	 * Given the field of view and the width of a screen, determine how far
	 * from facing the screen we need to be in order for it to fill the
	 * view.
	 * 
	 * @param fov
	 * @param screenWidth
	 */
	public float getBackoff(float fov, float screenWidth) {
		float base = screenWidth / 2.0f;
		// 180 - (fov/2 + 90) equals 90 - fov/2, so a fov of 60 gives a theta of 60 degrees.
		float theta = (float) (180 - ((fov / 2) + 90));
		// Convert to radians first
		theta = (float) (theta * (Math.PI / 180));
		float tanTheta = (float) Math.atan(theta);
		
		// Convert back to degrees
		tanTheta = (float) (tanTheta * (180 / Math.PI));
		
		float length = base * tanTheta;
		
		return length;
	}
	
	
	public Vec3f getUp() {
		// Returns a normalised copy; the stored vector is not changed.
		Vec3f forward = new Vec3f(this.up);
		forward.normalize();
		return forward;
	}
	

	public Vec3f getForward() {
		Vec3f at = getLookAt();
		Vec3f pos = getPosition();
		
		Vec3f forward = new Vec3f(	at.x - pos.x,
									at.y - pos.y,
									at.z - pos.z );
		
		forward.normalize();
		return forward;
	}
	
	
	public Vec3f getRight() {
		Vec3f edge = new Vec3f();
		// Right is forward x up.
		edge.cross(getForward(), getUp());
		
		edge.normalize();
		return edge;
	}
	
	
	public Vec3f getPosition() {
		return position;
	}
	
	
	/**
	 * Takes effect at once. unlock() does not recompute, so up and lookAt keep the locked values
	 * until the next rotate or rotateTo.
	 */
	public void lockTo(float x, float y, float z) {
		lockTo = new Vec3f(x, y, z);
		updateRotation();
	}
	
	
	public void unlock() {
		lockTo = null;
	}
	
	
	public boolean isLocked() {
		return lockTo != null;
	}
	
	
	/**
	 * Orbit state: radius 2000, starting angle pi, 0.01 rad per orbit() call.
	 */
	private float orbitRadius = 2000.0f;
	private float orbitAngle = (float) Math.PI;
	private float orbitStep = 0.01f;
	
	private Vec3f orbitCentre = new Vec3f(0f, 0f, 0f);
	
	
	/**
	 * Each call steps around orbitCentre in the xz plane; at angle pi the camera is at (0,0,-2000)
	 * from the centre. lookAt is replaced by a new unit vector towards the centre, even while
	 * locked.
	 */
	public void orbit() {
		this.orbitAngle += orbitStep;
		
		float x = (float) (orbitRadius * Math.sin(orbitAngle));
		float z = (float) (orbitRadius * Math.cos(orbitAngle));
		
		Vec3f shift = new Vec3f(x, 0, z);
		Vec3f moveTo = new Vec3f(orbitCentre);
		moveTo.add(shift);
		
		this.moveTo(moveTo.x, moveTo.y, moveTo.z);
		
		Vec3f dir = new Vec3f(orbitCentre);
		dir.sub(this.position);
		dir.normalize();
		this.lookAt = dir;
	}

}
