package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.esotericsoftware.minlog.Log;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

// Central place to handle all OpenGL rendering
public class Display {
	// Working memory for OpenGL operations
	private FloatBuffer modelMatrix = FloatBuffer.allocate(16);
	/**
	 * These buffers are filled only by startFrame and reused by getScreenPos and getWorldPosXY, so
	 * projections use the matrices from the most recent startFrame.
	 */
	private FloatBuffer projectionMatrix = FloatBuffer.allocate(16);
	private IntBuffer viewport = IntBuffer.allocate(4);

	// View frustum settings
	protected float fov = 15.0f;
	/**
	 * Stays -1 until updateProjection first runs.
	 */
	protected float hFov = -1.0f;
	protected int vWidth = 100;
	protected int vHeight = 100;
	protected int vDepth = 10000;
	protected float vNear = 1f;

	// OpenGl objects
	protected GLU glu = null;
	protected GL2 gl = null;
	protected GLAutoDrawable glad = null;

	// OpenGl flags
	protected boolean is2d = false;

	protected ArrayList<ShaderUpdate> shaderUpdaters = new ArrayList<ShaderUpdate>();
	protected ShaderBundle lastShader = null;

	protected TextRenderer writer = null;

	private String debug = "";
	private String tempDebug = "";

	public Display(GLAutoDrawable glad) {
		// Initialise and setup OpenGl
		this.glad = glad;
		this.gl = glad.getGL().getGL2();
		this.glu = GLU.createGLU(gl);
		this.initGL(gl);

		// Add default shader manager
		shaderUpdaters.add(new DefaultShaderUpdate());
	}

	// Access to shader interface
	public ArrayList<ShaderUpdate> getShaderUpdaters() {
		return shaderUpdaters;
	}

	// Screen metrics
	public int vWidth() {
		return this.vWidth;
	}

	public int vHeight() {
		return this.vHeight;
	}

	public int vDepth() {
		return this.vDepth;
	}

	public void setvDepth(int value) {
		vDepth = value;
	}

	public float hFov() {
		return this.hFov;
	}

	public int getScreenWidth() {
		return glad.getSurfaceWidth();
	}

	public int getScreenHeight() {
		return glad.getSurfaceHeight();
	}

	public float getMaxCameraBackoff() {
		// Keeps the camera 300 units inside the far plane; with the default depth of 10000 this
		// gives 9700.
		return vDepth() - 300;
	}

	// Make sure OpenGL is initialised
	private boolean ensureGL() {
		// GLU.getCurrentGL throws GLException when no context is current, so this returns false
		// rather than letting GL calls fail.
		if (glad.getGL() == null) {
			return false;
		} else {
			try {
				GLU.getCurrentGL();
				return true;
			} catch (GLException e) {
				return false;
			}
		}
	}

	// Setup initial OpenGl state
	protected void initGL(GL2 glTarget) {
		glTarget.glClearColor(1.0f, 1.0f, 1.0f, 1.0f); // Background
		glTarget.glShadeModel(GL2.GL_SMOOTH); // Enables Smooth Color Shading
		glTarget.glEnable(GL2.GL_CULL_FACE); // Enable Culling
		glTarget.glFrontFace(GL2.GL_CCW); // Front face == Counter-Clockwise
		glTarget.glCullFace(GL2.GL_BACK); // Cull back no front faces
		glTarget.glEnable(GL2.GL_DEPTH_TEST); // Enables Depth Testing
		glTarget.glDepthFunc(GL2.GL_LEQUAL); // The Type Of Depth Test To Do
		glTarget.glEnable(GL2.GL_BLEND); // Needed for Opacity
		glTarget.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		glTarget.glAlphaFunc(GL2.GL_GREATER, 0.1f);
		glTarget.glEnable(GL2.GL_LINE_SMOOTH);
	}

	/**
	 * Structural models are projected before startFrame, so 3D ones use the matrices captured on
	 * the previous frame. Queue entries must be a Model, a ShaderBundle or an Integer; anything
	 * else fails the cast.
	 */
	public void renderFrame(Camera cam, RenderQueue renderQueue, TextRenderer text3d, TextRenderer text2d) {
		// Make sure everything is setup before rendering a scene
		tempDebug = "";

		// If off screen rendering ensure everything looks good
		if (glad instanceof GLOffscreenAutoDrawable) {
			initGL(gl);
		}

		// Start rendering the scene
		clearScreen();

		// Update the screen bounding positions for 2d structural models
		is2d = true;
		for (Model structural : renderQueue.getStructureModels2d()) {
			updateScreenCenter(structural, cam);
		}
		
		
		// is2d switches getScreenPos between the flipped 2D mapping and full projection.
		is2d = false;
		// Update the screen bounding positions for 3d structural models
		for (Model structural : renderQueue.getStructureModels3d()) {
			updateScreenCenter(structural, cam);
		}


		
		
		// Set the up the world projection matrix
		startFrame(cam);
		
		// Walk through and render the model queue
		for (Object instruction : renderQueue.getRenderQueue()) {
			if (instruction instanceof Model) {
				renderModel((Model) instruction, cam);
			} else if (instruction instanceof ShaderBundle) {
				useShaders((ShaderBundle) instruction);
			} else {
				// Codes 0 to 3 set state; other integers are ignored. Code 2 is the only path to
				// endFrame, so the matrices pushed by startFrame are popped only if the queue
				// contains it, and code 3 must follow it.
				int state = (Integer) instruction;
				switch (state) {
				case RenderQueue.OPAQUE:
					prepOpaque();
					break;
				case RenderQueue.ALPHA:
					prepTranslucent();
					break;
				case RenderQueue.OVERLAY_START:
					startOverlay();
					writer = text2d;
					break;
				case RenderQueue.OVERLAY_END:
					endOverlay();
					writer = text3d;
					break;
				}
			}
		}

		// glGetError returns one error flag per call, so at most one error is reported per frame.
		checkForError();
	}

	private void checkForError() {
		// Write rendering errors
		int err = gl.glGetError();
		if (err != 0) {
			String errString = glu.gluErrorString(err);
			tempDebug += ("\nGL Error " + err + ": " + errString);
		}

		// Logs only when the message changes, so a repeating error is logged once, and a return to
		// no error logs an empty line.
		if (!debug.equals(tempDebug)) {
			debug = tempDebug;
			Log.info(debug);
		}
	}

	// Window size has changed
	public void reshape(int x, int y, int width, int height) {
		// See if we have a valid GL object
		if (!ensureGL()) {
			// With no current context the new size is dropped, and the previous size stays in use.
			return;
		}
		// Make sure we don't resize to tiny
		if (glad instanceof Component) {
			((Component) glad).setMinimumSize(new Dimension(0, 0));
		}
		// Store for graphs, panel and point processing
		gl = glad.getGL().getGL2();
		// Not applied here; updateProjection uses these on the next frame.
		vWidth = width;
		vHeight = height;
	}

	// Update the GL view and projection matrices
	protected void updateProjection() {
		gl.glViewport(0, 0, vWidth, vHeight);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// Pushed here and popped by endFrame, so the two must stay paired.
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// A zero height gives an infinite aspect ratio. For example, fov 15 at aspect 2 gives a
		// horizontal fov of 2·atan(2·tan 7.5°), about 29.5°.
		float aspectRatio = ((float) vWidth / (float) vHeight);
		glu.gluPerspective(fov, aspectRatio, vNear, vDepth);
		float vFov = (float) (fov * (Math.PI / 180.0f));
		float hFovRad = (float) (2.0 * Math.atan(aspectRatio * Math.tan(vFov / 2.0f)));
		hFov = (float) (hFovRad * (180.0f / Math.PI));

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
	}

	public void refreshCamera(Camera cam) {
		// Resets the modelview before every model, so one model's transforms never carry into the
		// next. The matrix mode must already be MODELVIEW.
		gl.glLoadIdentity();
		Vec3f pointTo = cam.getLookAt();
		Vec3f camUp = cam.getUp();
		Vec3f camActualPos = cam.getPosition();
		glu.gluLookAt(camActualPos.x, camActualPos.y, camActualPos.z, pointTo.x, pointTo.y, pointTo.z, camUp.x, camUp.y, camUp.z);
	}

	public void clearScreen() {
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
	}

	public void startFrame(Camera cam) {
		updateProjection();
		// Store for interactions
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelMatrix);
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projectionMatrix);
		gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport);
	}

	public void endFrame() {
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// Undoes prepTranslucent before the matrices are popped.
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glPopMatrix();
		// Make sure we reset the projection matrix
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
	}

	public void prepOpaque() {
		// Way of optimising and working out numerous issues with
		// transparent and opaque rendering
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_CULL_FACE);
	}

	public void prepTranslucent() {
		// Ensure this is correctly rendered in correct Z order to other
		// transparent objects but depth testing disabled to ensure
		// when rendered the object is not invisible due to being
		// 'behind' a depth value
		gl.glDepthMask(false);
		// Translucent models are drawn without writing or testing depth, so draw order alone
		// decides overlap.
		gl.glDisable(GL2.GL_DEPTH_TEST);
	}

	// Used to initiate 2D text rendering
	public void startOverlay() {
		// Not rendering in 3d
		endFrame();
		// Pairs with endOverlay, which pops both matrices pushed here.
		is2d = true;

		// Ensure state is correct for 2D overlay
		gl.glViewport(0, 0, vWidth, vHeight);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_BLEND);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Sets the clipping range of the the window to width and height
		// and Z set to -5 to 5

		gl.glOrthof(0, vWidth, 0, vHeight, -5, 5);
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		gl.glPushMatrix();
		gl.glLoadIdentity();
	}

	// Used to terminate 2D text rendering
	public void endOverlay() {
		// Pop off the reset state
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// endFrame has already popped the perspective matrix, so after this the projection is the
		// one from before startFrame.
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();

		// Reenable 3D state
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		// These four are enabled unconditionally, whatever their state was before startOverlay.
		gl.glEnable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_TEXTURE_2D);

		is2d = false;
	}

	// render to an image
	protected BufferedImage renderToImage() {
		// Reads the back buffer, so this must run before buffers are swapped. false means no alpha
		// channel, and true flips the rows into AWT's top-down order.
		this.gl.glReadBuffer(GL2.GL_BACK);
		AWTGLReadBufferUtil util = new AWTGLReadBufferUtil(this.gl.getGLProfile(), false);

		BufferedImage img = util.readPixelsToBufferedImage(this.gl, true);
		return img;
	}

	public void renderModel(Model model, Camera cam) {

		if (is2d) {
			// Make sure we aren't all messed up with model views
			gl.glLoadIdentity();
			// A fixed view looking down negative z with y up, which suits the orthographic
			// overlay.
			glu.gluLookAt(0, 0, 1, 0, 0, -1, 0, 1, 0);
		} else {
			refreshCamera(cam);
		}

		updateScreenCenter(model, cam);
			
		if(lastShader != null && lastShader != ShaderBundle.NULL) {
			updateShaderBindings(lastShader.getShaderProgramID(), model, cam);
		}
		// Scale is applied before translate, so the world offset is scaled too. For example, scale
		// 2 with world x 10 draws at x 20.
		transpose(model);

		if (is2d) {
			// Overlay text uses the 2d text renderer
			if (model instanceof Text3d) {
				((Text3d) model).setRenderer(writer);
			}
		}

		model.glDraw(glad, gl, glu, cam);
	}

	private void transpose(Node node) {
		// MODEL VIEW MATRIX USED AFTER HERE ---
		// Move to the world position of this object
		Vec3f scale = node.getScale();
		gl.glScalef(scale.x, scale.y, scale.z);
		Vec3f world = node.getWorld();
		float x = world.x;
		float y = world.y;
		float z = world.z;
		gl.glTranslatef(x, y, z);
		// Must run before getDirection so the angles are current.
		node.rotateUpdate();

		Vec3f dir = node.getDirection();
		// glRotatef takes degrees. Because of call order, vertices are rotated about FORWARD
		// first, then UP, then RIGHT.
		gl.glRotatef(dir.x, Scene.RIGHT.x, Scene.RIGHT.y, Scene.RIGHT.z);
		gl.glRotatef(dir.y, Scene.UP.x, Scene.UP.y, Scene.UP.z);
		gl.glRotatef(dir.z, Scene.FORWARD.x, Scene.FORWARD.y, Scene.FORWARD.z);

		if (node instanceof Model) {
			Model model = (Model) node;
			Color col = model.getColour();
			// AWT colour components are 0 to 255 and GL expects 0 to 1, while alpha is passed
			// through unchanged.
			gl.glColor4f(col.getRed() / 255f, col.getGreen() / 255f, col.getBlue() / 255f, model.getAlpha());
		}
	}

	// Update the Position in 2D screen coordinates given for a given model
	public void updateScreenCenter(Model model, Camera cam) {
		Vec3f world = model.getWorld();
		Vec3f screenPoint = getScreenPos(world, cam);
		model.setScreenCenter(screenPoint);
		calculateBoundingEdge(model, cam);
	}

	public Vec3f calculateBoundingEdge(Model m, Camera cam) {
		if (m.isUseRectangleCollision()) {
			Vec3f center = m.getWorld();
			Vec3f localRight = m.getLocalRight();
			// Negating right places the edge at the top-left corner of the rectangle.
			localRight.mul(-1);
			Vec3f localUp = m.getLocalUp();
			localRight.mul(m.getBoundingWidth());
			localUp.mul(m.getBoundingHeight());

			Vec3f worldEdge = new Vec3f(center);

			worldEdge.add(localRight);
			worldEdge.add(localUp);

			Vec3f screen = getScreenPos(worldEdge, cam);

			m.setBoundingEdge(worldEdge);
			m.setScreenBoundingEdge(screen);

			return screen;
		} else {
			// Get the right of the camera
			Vec3f edge = cam.getRight();
			// Grab the size of this object
			edge.mul(m.getBoundingWidth());
			// Move to the location of the world position
			Vec3f point = new Vec3f(m.getWorld());
			point.add(edge);

			// Get the screen position of this point
			Vec3f screenPoint = getScreenPos(point, cam);
			m.setBoundingEdge(point);
			m.setScreenBoundingEdge(screenPoint);
			return screenPoint;
		}
	}

	public Vec3f getScreenPos(Vec3f worldPos, Camera cam) {
		Vec3f screen = null;
		if (is2d) {
			// If 2d just return the world position
			screen = new Vec3f(worldPos.x, (vHeight - worldPos.y), worldPos.z);
		} else {
			Vec3f transformedPos = cam.transform(worldPos);
			// Transform the same point into screen coordinates
			FloatBuffer screenPoint = FloatBuffer.allocate(3);
			// Get the screen position of this label
			glu.gluProject(transformedPos.x, transformedPos.y, transformedPos.z, modelMatrix, projectionMatrix, viewport, screenPoint);
			// Invert the Y axis
			float y = viewport.get(1 + 2) - screenPoint.get(1);
			screenPoint.put(1, y);

			screen = new Vec3f(screenPoint.get(0), screenPoint.get(1), screenPoint.get(2));
		}
		return screen;
	}

	public Vec3f getWorldPosXY(Vec3f screenPos) {
		// Transform the screen point back into world coordinates
		FloatBuffer worldPoint = FloatBuffer.allocate(3);
		// Invert the Y axis before unprojecting
		float y = viewport.get(1 + 2) - screenPos.y;
		glu.gluUnProject(screenPos.x, y, screenPos.z, modelMatrix, projectionMatrix, viewport, worldPoint);
		y = worldPoint.get(1);
		float x = worldPoint.get(0);
		float z = worldPoint.get(2);
		Vec3f world = new Vec3f(x, y, z);
		return world;
	}

	protected void useShaders(ShaderBundle shaders) {
		// The NULL sentinel unbinds both the program and the VAO. Other bundles are compiled once,
		// on first use.
		if (shaders == ShaderBundle.NULL) {
			disableShaders();
			lastShader = null;
		} else {
			if (!shaders.hasBeenCompiled()) {
				shaders.compile(gl);
			}
			shaders.setActive(gl);
			lastShader = shaders;
		}
	}

	protected void disableShaders() {
		gl.glBindVertexArray(0);

		gl.glUseProgram(0);
	}

	protected void updateShaderBindings(int shaderProgramId, Model model, Camera cam) {
		for (ShaderUpdate update : this.shaderUpdaters) {
			update.updateShaderBindings(gl, shaderProgramId, model, cam);
		}
	}

	public class DefaultShaderUpdate extends ShaderUpdate {
		@Override
		public void updateShaderBindings(GL2 gl, int shaderProgramId, Model model, Camera cam) {
			Vec3f position = model.getWorld();

			// An absent uniform gives location -1, and GL ignores uniform calls at -1, so a shader
			// may omit any of these.
			int id = gl.glGetUniformLocation(shaderProgramId, "pos");
			gl.glUniform3f(id, position.x, position.y, position.z);

			Vec3f camPos = cam.getPosition();
			id = gl.glGetUniformLocation(shaderProgramId, "camPos");
			gl.glUniform3f(id, camPos.x, camPos.y, camPos.z);

			Vec3f camFront = cam.getForward();
			id = gl.glGetUniformLocation(shaderProgramId, "camFront");
			gl.glUniform3f(id, camFront.x, camFront.y, camFront.z);

			Vec3f camUp = cam.getUp();
			id = gl.glGetUniformLocation(shaderProgramId, "camUp");
			gl.glUniform3f(id, camUp.x, camUp.y, camUp.z);

			Vec3f camRight = cam.getRight();
			id = gl.glGetUniformLocation(shaderProgramId, "camRight");
			gl.glUniform3f(id, camRight.x, camRight.y, camRight.z);

			id = gl.glGetUniformLocation(shaderProgramId, "width");
			gl.glUniform1f(id, vWidth);
			id = gl.glGetUniformLocation(shaderProgramId, "height");
			gl.glUniform1f(id, vHeight);

			Color col = model.getColour();
			id = gl.glGetUniformLocation(shaderProgramId, "colour");
			float red = col.getRed() / 255f;
			float green = col.getGreen() / 255f;
			float blue = col.getBlue() / 255f;
			float alpha = model.getAlpha();
			gl.glUniform4f(id, red, green, blue, alpha);

			id = gl.glGetUniformLocation(shaderProgramId, "screenPos");
			Vec3f pos = model.getScreenCenter();
			gl.glUniform3f(id, pos.x, pos.y, pos.z);

			Vec3f edge = model.getScreenBoundingEdge();
			pos.sub(edge);
			// The on-screen distance from centre to bounding edge. For example, a centre at
			// (100,100) and an edge at (130,140) give 50.
			float radius = pos.length();
			id = gl.glGetUniformLocation(shaderProgramId, "radius");
			gl.glUniform1f(id, radius);
		}
	}
}
