package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.DefaultGLCapabilitiesChooser;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.util.CustomGLEventListener;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;

/* Represents a scene. A scene contains a Camera object which projects the scene, a scene
 * graph (via SceneGraph) which holds Models, and a Display which displays the scene to
 * the user (via the display() method of the GLEventListener, which is overridden).
 * 
 * The Scene is effectively a **container** which holds all of these objects, and can
 * control them accordingly, plus allows for changing these objects (i.e. changing which
 * Display is associated to the scene). */
public class Scene implements GLEventListener {
	/**
	 * Read from settings once, when the class loads. The offscreen buffer is created at this size
	 * and reshaped to it, so screenshots do not follow the window size.
	 */
	public static final int SCREENSHOT_WIDTH = GUISettingsManager.getInt("renderer.screenshot.width");
	public static final int SCREENSHOT_HEIGHT = GUISettingsManager.getInt("renderer.screenshot.height");
    /**
     * Written into the PNG as both HorizontalPixelSize and VerticalPixelSize by saveScreenshot().
     */
    public static final double SCREENSHOT_DPI = 300;
    public static final String SCREENSHOT_TYPE = "png";

	// Some constant vectors for easy reference in internal calculations. Increases
	// readability of code.
	public static final Vec3f RIGHT = new Vec3f(1, 0, 0);
	public static final Vec3f UP = new Vec3f(0, 1, 0);
	public static final Vec3f FORWARD = new Vec3f(0, 0, 1);
	public static final Vec3f ZERO = new Vec3f(0, 0, 0);

	// Scene graph which holds all the 3D models in the view. The 3D scene within
	// which things are rendered.
	protected SceneGraph models = null;

	// Queue which holds the order to render every object
	protected RenderQueue renderQueue = new RenderQueue();

	// Object which displays the 3D scene (i.e. converts).
	protected Display screen = null;

	// Offscreen buffer to take a screenshot
	protected Display offscreen = null;

	// First person camera object
	protected Camera cam = null;

	// The animator which makes the screen redraw
	private FPSAnimator animator = null;

	// JOGL object which draws 3D text to the screen
	protected TextRenderer writer = null;
	// JOGL object which draws 3D text (not scaled by the zoom level)
	protected TextRenderer writerUI = null;

	// Record of keys and inputs currently pressed
	protected Input input = null;

	// An array of objects which have the ability to receive inputs via the
	// Scene class
	protected ArrayList<InputListener> inputListeners = new ArrayList<InputListener>();

	// Checks if has been initialised
	private boolean initialised = false;

	// The file to save a screenshot to
	protected File screenshotOut = null;
	/**
	 * False from the moment the displays are swapped for a capture until the delayed save has run.
	 * handleScreenshot() starts no new capture while it is false.
	 */
	protected boolean screenshotComplete = true;
	protected SaveCallback screenshotCallback = null;
	
	/**
	 * Holds at most one pending action. Assigning a new one replaces any action still waiting. It
	 * is polled once per frame by runDelayedAction().
	 */
	protected DelayedAction frameDelayedAction = null;

	// Does nothing; just used for the offscreen buffer that is never opened
	private Deaf deaf = new Deaf();

	// The speed at which text will zoom when Control Plus or Control Minus are
	// pressed.
	// This will zoom both in and out, and anything in between
	protected float textZoomSpeed = 0.05f;

	public Scene() {
		// This section adds and initialises all of the class fields
		// ---------------------------------------------------------
		cam = new Camera();
		// The animator is built before the SceneGraph because the graph pauses it in clear() and
		// resumes it in addModel().
		cam.rotateTo(0, 0, 0);

		// Create an animator which redraws the screen 30 times per second
		animator = new FPSAnimator(30);

		// Creates the scene graph which holds and manages all the visual objects
		models = new SceneGraph(this, animator);

		// Creates the object which holds all current inputs
		input = new Input(models);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	protected void createOffscreen() {
		// Needs screen, so it can only run after init(). The buffer copies the main drawable's
		// profile and requested capabilities and shares its GL context, so GL objects created for
		// the main display can be drawn here too.
		GLDrawableFactory factory = GLDrawableFactory.getFactory(screen.glad.getGLProfile());
		GLOffscreenAutoDrawable offscreenCanvas = factory.createOffscreenAutoDrawable(factory.getDefaultDevice(),
				screen.glad.getRequestedGLCapabilities(), new DefaultGLCapabilitiesChooser(), SCREENSHOT_WIDTH,
				SCREENSHOT_HEIGHT);
		offscreenCanvas.setSharedContext(screen.glad.getContext());
		// Swapped out again in swapDisplays(). Until then, display cycles on this drawable do
		// nothing.
		offscreenCanvas.addGLEventListener(deaf);
		offscreenCanvas.display();
		// Wrapped only after display() has been called once on the new drawable.
		offscreen = new Display(offscreenCanvas);
		offscreen.reshape(0, 0, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT);
	}

	public void pause() {
		animator.pause();
	}

	public void resume() {
		animator.resume();
	}

	/**
	 * Swaps the main display and the offscreen (screenshot) buffer, so that the
	 * scene is rendered to the other one. The animator is stopped while the swap
	 * happens, and the overlay is hidden while the offscreen buffer is in use.
	 */
	private void swapDisplays() {
		// The animator is stopped so no frame renders while listeners move between drawables.
		// Scene and Deaf trade places, and offscreen ends up holding the previous main display, so
		// a second call restores the original arrangement. The overlay is hidden while the
		// offscreen buffer renders, which keeps it out of screenshots.
		animator.stop();
		animator.add(offscreen.glad);
		animator.remove(screen.glad);
		Display temp = screen;
		temp.glad.addGLEventListener(deaf);
		temp.glad.removeGLEventListener(this);
		screen = offscreen;
		screen.glad.addGLEventListener(this);
		screen.glad.removeGLEventListener(deaf);
		offscreen = temp;
		
		if(screen.glad instanceof GLOffscreenAutoDrawable) {
			models.overlay().isVisible(false);
		} else {
			models.overlay().isVisible(true);
		}
		
		// Re-initialise GL of the display so that it can be used straight away
		screen.initGL(screen.gl);
		animator.start();
	}

	/** Creates the display and allows that to initialise the graphics. */
	@Override
	public void init(GLAutoDrawable glad) {

		// The scene is built only on the first onscreen init. Offscreen drawables reach this
		// method once Scene is added to them in swapDisplays(), and must not replace screen.
		if (initialised || glad instanceof GLOffscreenAutoDrawable)
			return;

		// Creates the main graphical component which the user will see
		screen = new Display(glad);

		// Create the text renderers for the 3D fonts
		writer = new TextRenderer(ObteroBox.FONT_3D);
		writer.setUseVertexArrays(false);
		
		writerUI = new TextRenderer(ObteroBox.FONT_3D_DEFAULT);
		writerUI.setUseVertexArrays(false);

		// Indicate that the program has been initialised
		initialised = true;

		// Start animation
		animator.add(screen.glad);
		animator.start();

		// Re-create the scene. initialise() is to be overridden by subclasses, as it
		// relies on the scene already having been initialised (i.e. this method)
		models.clear();
		// models.clear() just above paused the animator started here. It resumes when initialise()
		// adds a model through addModel().
		initialise();
	}

	/** Initialises the scene. */
	public void initialise() {
	}


	@Override
	public void dispose(GLAutoDrawable glad) {
	}

	public void destroy() {
		if (offscreen != null) {
			// During a capture the displays are swapped, so at that point offscreen refers to the
			// main display. It is null until the first screenshot.
			offscreen.glad.getContext().destroy();
		}
	}

	/** Called when changes to the screen are made. */
	@Override
	public void reshape(GLAutoDrawable glad, final int x, final int y, final int width, final int height) {
		// The offscreen buffer keeps its screenshot size. The old size is read before
		// screen.reshape() so overlay models can be rescaled from the old dimensions to the new
		// ones. Only the visible overlay tree is visited.
		if (!initialised || glad instanceof GLOffscreenAutoDrawable)
			return;
		final float oldWidth = screen.vWidth(), oldHeight = screen.vHeight();
		// Update the display
		screen.reshape(x, y, width, height);

		models.visit(models.overlay(), new Visitor() {
			@Override
			public void visit(Node each) {
				if (each instanceof Model) {
					((Model) each).updateProjectionSpace(oldWidth, oldHeight, width, height);
				}
			}
		});

	}

	/**
	 * Builds the RenderQueue, then calls upon the Display to render the scene as
	 * described by the RenderQueue
	 */
	@Override
	public void display(GLAutoDrawable glad) {
		// Order per frame: validate, render, move, handle input, clear input, then screenshot. A
		// ConcurrentModificationException skips the rest of the frame, including input.clear(), so
		// those inputs are seen again next frame.
		try {
			validateSceneGraph();
			renderFrame();

			// Move (move() just does nothing)
			move();

			// Handle inputs
			handleInput();
			input.clear();
			
			handleScreenshot();
		} catch (ConcurrentModificationException ignore) {

		} 
		
		// Outside the try, so a pending screenshot save still runs on a frame that threw.
		runDelayedAction();
	}
	
	protected void validateSceneGraph() {
		// Recursively update the children of the main scene graph
		RootNode top = models.root();
		// Only direct Model children of the root are revalidated, each with its whole subtree. The
		// flag is then reset so this happens once per change.
		if (top.isChildChanged()) {
			for (Node child : top.getChildren()) {
				if (child instanceof Model) {
					Model m = (Model) child;
					// This model is directly in the scene graph, so validate it
					models.validateChildren(m);
				}
			}
			// The entire graph is a collection of m which have been validated
			top.isChildChanged(false);
		}
	}

	protected void renderFrame() {

		RootNode root = models.root();
		RootNode overlay = models.overlay();

		// The render queue is rebuilt only when either tree is invalid. The update visits below
		// run on every frame.
		boolean invalid = !root.isValid() || !overlay.isValid();
		// The queue needs to be rebuilt
		if (invalid) {
			renderQueue.buildQueue(models);
			// Revalidate everything the root and overlay to be safe
			root.validate();
			models.validateAllChildren(root);
			overlay.validate();
			models.validateAllChildren(overlay);
		}

		models.visit(root, new UpdateVisitor());
		models.visit(overlay, new UpdateVisitor());

		// Show this to the display

		screen.renderFrame(cam, renderQueue, writer, writerUI);
	}

	/**
	 * Requests that the Display's view is saved to the given file as a PNG. The
	 * screenshot is taken on a later frame, after which the callback is notified.
	 */
	public void screenshot(File output, SaveCallback callback) {
		// Only records the request. The capture starts at the end of the next display() call.
		// Calling again before completion replaces both the file and the callback.
		screenshotCallback = callback;
		screenshotOut = output;
	}

	/* Moves the specified object to a certain point on the screen. */
	public void moveModelToScreenPoint(Model model, Vec3f screenPoint) {
		// Position where the model will be moved
		Vec3f world;

		// Transform the screen point to the position in world space
		float modelZ = model.getScreenCenter().z;
		// The model's current screen depth is used so the unprojection lands on the model's own
		// depth plane. World z is then reset so the model keeps its depth.
		world = screen.getWorldPosXY(new Vec3f(screenPoint.x, screenPoint.y, modelZ));
		world.z = model.getPosition().z;

		model.moveTo(world);
	}

	/**
	 * Overlays text onto the screen using the default text renderer.
	 * 
	 * @param text   The text to overlay
	 * @param x      The screen x where the text will overlay
	 * @param y      The screen y where the text will overlay
	 */
	public void overlayText(String text, float x, float y) {
		overlayText(writer, text, x, y);
	}

	/**
	 * Overlays text onto the screen. This accepts a text renderer as a param,
	 * obviating the need to create a text renderer each time text needs to be put
	 * on screen.
	 * 
	 * @param textRenderer The text renderer to use for draw the text
	 * @param text         The text to overlay
	 * @param x            The screen x where the text will overlay
	 * @param y            The screen y where the text will overlay
	 */
	public void overlayText(TextRenderer textRenderer, String text, float x, float y) {
		// Transform y from screen space to OpenGL space

		int iX = (int) x;
		// Screen y grows downward while the text origin is at the bottom. For example, y = 0 with
		// vHeight = 600 draws at 600.
		int iY = (int) (screen.vHeight - y);

		// Disable any shaders that may remain enabled before drawing the text
		screen.disableShaders();

		textRenderer.beginRendering(screen.vWidth, screen.vHeight); // Write to the text renderer

		textRenderer.draw(text, iX, iY);

		textRenderer.flush();
		textRenderer.endRendering();
	}

	/** Used to control the camera and rotation of objects. */
	public void move() {
		// Subclasses move objects and change other dynamic aspects of the scene here
	}

	/**
	 * Handles user input. The user's inputs are captured by using the keys HashSet.
	 */
	public void handleInput() {
		// Checks if any of the combo keys related to Ctrl and + or Ctrl and minus are
		// being pressed. Covers Windows and Mac zoom in and out.
		boolean ctrl = input.keys.contains(InputEvent.CTRL_MASK);
		// Determines if text should be zoomed in or out.
		boolean minus = input.keys.contains(KeyEvent.VK_MINUS) || input.keys.contains(KeyEvent.VK_SUBTRACT)
				|| input.keys.contains(KeyEvent.VK_SLASH);
		boolean plus = input.keys.contains(KeyEvent.VK_PLUS) || input.keys.contains(KeyEvent.VK_ADD)
				|| input.keys.contains(KeyEvent.VK_EQUALS) || input.keys.contains(KeyEvent.VK_CLOSE_BRACKET);
		// Exists zoom in and zoom out flags
		boolean isZoomIn = ctrl && plus;
		boolean isZoomOut = ctrl && minus;

		// Zooms text in and out based on the toggles
		if (isZoomIn) {
			textZoomIn();
		} else if (isZoomOut) {
			textZoomOut();
		}

		// The user has scrolled the mouse scroller wheel up or down
		if (input.wheelScroll != 0) {
			// Each scroll step moves the camera along its forward vector by zoomSpeed. Distance is
			// measured from the world origin, and scrolling back only moves away while the camera
			// is closer than getMaxCameraBackoff().
			Vec3f dir = new Vec3f(cam.getForward());
			dir.normalize();
			dir.mul(cam.zoomSpeed);
			float dist = cam.getPosition().length();

			if (input.wheelScroll > 0 && dist < screen.getMaxCameraBackoff()) {
				// Scrolled down
				// Move backwards
				dir.mul(-1);
				cam.move(dir.x, dir.y, dir.z);
			} else if (input.wheelScroll < 0 && dist > 0) {
				// Move forwards
				cam.move(dir.x, dir.y, dir.z);
			}

			// Makes sure the interface doesn't become inverted. Min FOV is 1
			if (screen.fov < 1) {
				screen.fov = 1;
			}
		}
		
		// The user has clicked somewhere
		boolean nothingClicked;
		if (input.click != null) {
			// A click that hits no model drags the camera. Clicked models get the input through
			// their listeners below.
			nothingClicked = input.click.getVisibleCount() == 0;
			// User clicked on an empty space: drag the camera
			if (nothingClicked) {
				cameraDrag(input.click);
			}
		}

		// Passes down the input to all the listeners so they can react
		for (InputListener listener : inputListeners) {
			// Only listeners that are among the clicked models receive the input.
			if (input.click != null && input.click.getSelected().contains((Model) listener)) {
				listener.handleInput(input); // <-- reactions to user input happen here
			}
		}

		// Events don't exist after processing has occured
		if (input.click != null && input.click.getEvent().isConsumed()) {
			// An unconsumed click is kept across frames, which is what lets a held drag continue.
			input.click = null;
		}
	}

	/**
	 * Listens to the camera being dragged around the scene by the user. The effect
	 * that this implements is making the objects stay in a "fixed position" no
	 * matter where the camera is moved to. It will move camera location, not its
	 * rotation.
	 * 
	 * @param click The ScreenClick object holding info about the event
	 */
	public void cameraDrag(ScreenClick click) {
		if (!click.isHeld() || !click.isLeftClick() || !cam.isDrag()) {
			return;
		}
		// Both unprojections use the screen depth of the world origin, so the drag is measured on
		// the plane through the origin.
		float z = screen.getScreenPos(ZERO, cam).z;

		// World position of the click before the drag
		Vec3f screenPos = click.getScreenPosition();
		screenPos.set(screenPos.x, screenPos.y, z);
		Vec3f worldPos = screen.getWorldPosXY(screenPos);

		// World position after the mouse was dragged
		screenPos.add(click.getShift());
		screenPos.set(screenPos.x, screenPos.y, z);
		Vec3f worldPosAfter = screen.getWorldPosXY(screenPos);

		float diffX = worldPosAfter.x - worldPos.x;
		float diffY = worldPosAfter.y - worldPos.y;

		cam.move(-diffX, diffY, 0);

		// Restarts the shift from the current cursor position, so each frame moves the camera by
		// the new movement only.
		click.resetDirection();
	}

	/** Zooms all currently drawn resizable text in. */
	public void textZoomIn() {
		textZoom(textZoomSpeed, false, true);
	}

	/** Zooms all currently drawn resizable text out. */
	public void textZoomOut() {
		textZoom(textZoomSpeed, false, false);
	}

	/**
	 * Zooms all currently resizeable Text3d objects drawn to an GUI screen. Set the
	 * speed and direction of zooming with parameters.
	 * 
	 * @param zoomValue The new size of the text (when setTo == true)
	 * @param setTo     Set to true if zoomValue is the new zoom size for each
	 *                  Text3d object, false to incrementally modify the zoom.
	 * @param zoomIn    Set to true if the text is to zoom in, false if text to zoom
	 *                  out.
	 */
	public void textZoom(float zoomValue, boolean setTo, boolean zoomIn) {

		for (Text3d label : this.models.labels()) {
			if (label.isResizable()) {
				// This models is able to be resized so do so
				labelZoom(label, zoomValue, setTo, zoomIn);
			}
		}
	}

	/**
	 * Zooms a single instance of Text3d on the GUI screen. Set the size or
	 * direction of zooming with parameters.
	 * 
	 * @param zoomValue The new size of the text (when setTo == true)
	 * @param setTo     Set to true if zoomValue is the new zoom size, false to
	 *                  change the current size by textZoomSpeed.
	 * @param zoomIn    Set to true if the text is to zoom in, false if text to zoom
	 *                  out.
	 */
	public void labelZoom(Text3d label, float zoomValue, boolean setTo, boolean zoomIn) {
		// zoomValue is used only when setTo is true. Otherwise the step is always textZoomSpeed.
		// For example, size 1.0 zoomed in becomes 1.05, and 0.03 zoomed out clamps to 0.
		float newSize = zoomValue;

		// Calculate based on current size?
		if (!setTo) {
			if (zoomIn) {
				newSize = label.getSize() + textZoomSpeed;
			} else {
				newSize = label.getSize() - textZoomSpeed;
			}
		}

		// Size can't be less than 0
		if (newSize < 0) {
			newSize = 0;
		}

		label.setSize(newSize);
	}

	protected void handleScreenshot() {
		// The camera is centred on x and y, keeping z, before the capture. The save waits for
		// DelayedAction so the offscreen buffer has rendered frames first.
		if (screenshotOut != null && screenshotComplete) {

			if (offscreen == null) {
				createOffscreen();
			}

			// Swaps the two buffers so that the next call to Display() will be made to the
			// offscreen buffer
			swapDisplays();

			cam.moveTo(0,0,cam.getPosition().z);

			screenshotComplete = false;
			// Save a few frames later, then swap back to the main display
			frameDelayedAction = new DelayedAction(new Runnable() {
				@Override
				public void run() {
					// screen is still the offscreen display here, so this reads the screenshot
					// buffer. The flags are reset before swapping back, and the callback fires
					// once.
					saveScreenshot();
					screenshotOut = null;
					screenshotComplete = true;
					swapDisplays();
					if (screenshotCallback != null) {
						screenshotCallback.saveComplete();
						screenshotCallback = null;
					}
				}
			}, 5);

		}

	}
	
	protected void runDelayedAction() {
		if(frameDelayedAction != null) {
			// The field is cleared before run(), so an action that schedules a new one does not
			// lose it.
			DelayedAction action = frameDelayedAction;
			if(action.isReady()) {
				frameDelayedAction = null;
				action.run();
			}
		}
	}

	/**
	 * Saves an image of the current screen to screenshotOut as a PNG.
	 */
	protected void saveScreenshot() {
		// Save the screenshot
		if (screenshotOut == null) {
			screenshotOut = new File("screenshot.png");
		}

		BufferedImage sshot = screen.renderToImage();

		// get iterator to image writers per format name
		Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(SCREENSHOT_TYPE);
		ImageWriter imgOut = null;
		IIOMetadata meta = null;
		ImageWriteParam params = null;
		// Takes the first PNG writer whose default metadata is writable and supports the standard
		// format. If none qualifies, the last one listed is used.
		while (it.hasNext()) {
			imgOut = it.next();
			params = imgOut.getDefaultWriteParam();
			ImageTypeSpecifier imgtype = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);

			meta = imgOut.getDefaultImageMetadata(imgtype, params);
			// ensure plugin is capable to write metadata
			if (!meta.isReadOnly() && meta.isStandardMetadataFormatSupported()) {
				break;
			}
		}

		try {
			// Builds the standard "javax_imageio_1.0" tree. If the merge fails, only a warning is
			// shown and the image is written without the resolution.
			IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
			horiz.setAttribute("value", Double.toString(SCREENSHOT_DPI));
			IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
			vert.setAttribute("value", Double.toString(SCREENSHOT_DPI));
			IIOMetadataNode dim = new IIOMetadataNode("Dimension");
			dim.appendChild(horiz);
			dim.appendChild(vert);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			root.appendChild(dim);
			meta.mergeTree("javax_imageio_1.0", root);
		} catch (Exception ex) {
			GUIUtils.showWarning("Error setting resolution metadata on png: " + ex.getMessage());
		}

		// Write errors are shown as warnings rather than thrown, so the delayed action still swaps
		// back and notifies the callback.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(screenshotOut)) {
			imgOut.setOutput(out);
			imgOut.write(meta, new IIOImage(sshot, null, meta), params);
		} catch (Exception ex) {
			GUIUtils.showWarning("Error writing graph as png: " + ex.getMessage());
		}
	}

	/**
	 * No-op listener attached to whichever drawable is not the current screen.
	 */
	class Deaf implements CustomGLEventListener {
		@Override
		public void display(GLAutoDrawable glad, int i) {
		}

		@Override
		public void init(GLAutoDrawable glad) {
		}

		@Override
		public void dispose(GLAutoDrawable glad) {
		}

		@Override
		public void display(GLAutoDrawable glad) {
		}

		@Override
		public void reshape(GLAutoDrawable glad, int x, int y, int width, int height) {
		}
	}
}
