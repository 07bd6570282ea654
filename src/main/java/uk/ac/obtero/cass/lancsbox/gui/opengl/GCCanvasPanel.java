/*
 * Wraps a JOGL GLJPanel in a Swing panel and connects it to a Scene, which draws into it and
 * receives its key, mouse and wheel events. The constructor builds the GL panel with 4-sample
 * multisampling, fills this panel with it, and registers resize and focus handling. Resize events
 * go to the scene only once setScene has been called. Screenshots are passed straight to the
 * scene.
 */
package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JPanel;

import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class GCCanvasPanel extends JPanel implements GCPanel, ComponentListener {
	private GLJPanel openGlPanel = null;
	private Scene scene = null;

	public GCCanvasPanel() {
		int width = 150;
		int height = 150;

		// The global profile setup runs only once, before the default profile is read.
		if (!GLProfile.isInitialized()) {
			GLProfile.initSingleton();
		}
		GLProfile.getDefaultDevice();
		GLProfile profile = GLProfile.getDefault();

		// Ye old base AWT and GLJPanel
		GLCapabilities cap = new GLCapabilities(profile);
		cap.setSampleBuffers(true);
		cap.setNumSamples(4);

		openGlPanel = new GLJPanel(cap);

		setLayout(new BorderLayout());
		add(openGlPanel, BorderLayout.CENTER);
		setSize(width, height);
		openGlPanel.setSize(width, height);

		addComponentListener(this);
		// Both panels share this listener, so resizing either one calls componentResized, which
		// always uses this panel's own size.
		openGlPanel.addComponentListener(this);

		// Auto request focus when clicked
		openGlPanel.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent me) {
				// Make sure we switch to focus
				requestFocus();
			}

			public void mousePressed(MouseEvent me) {
				// Make sure we switch to focus
				requestFocus();
			}

			public void mouseReleased(MouseEvent me) {
			}

			public void mouseEntered(MouseEvent me) {
			}

			public void mouseExited(MouseEvent me) {
			}
		});

		// So we can get the tab key!
		setFocusTraversalKeysEnabled(false);
		openGlPanel.setFocusTraversalKeysEnabled(false);

		revalidate();
	}

	public GCCanvasPanel(Scene display) {
		this();
		setScene(display);
	}

	/**
	 * Adds the listeners again on each call. Screenshot and resize forwarding rely on this having
	 * run first.
	 */
	public void setScene(Scene display) {
		// Add to GL window and input listeners
		scene = display;
		openGlPanel.addGLEventListener(scene);
		openGlPanel.addKeyListener(scene.input);
		openGlPanel.addMouseListener(scene.input);
		openGlPanel.addMouseWheelListener(scene.input);
	}

	@Override
	public void requestFocus() {
		super.requestFocus();
		// Focusing the GL panel too is what makes key events reach scene.input.
		openGlPanel.requestFocus();
		openGlPanel.requestFocusInWindow();
	}

	@Override
	public void search(SearchTerm searchTerm, SearchCallback listener) {
	}

	@Override
	public void save() {
	}

	@Override
	public void save(File folder, SaveCallback callback) {
	}

	@Override
	public Corpus getCorpus() {
		return null;
	}

	@Override
	public boolean supportsAdvancedSearches() {
		return false;
	}

	public void screenshot(File output, SaveCallback callback) {
		scene.screenshot(output, callback);
	}

	
	@Override
	public void componentResized(ComponentEvent e) {
		int width = getWidth();
		int height = getHeight();
		// Bad resize to avoid exceptions on extremely small windows
		setMinimumSize(new Dimension(0, 0));

		// Ensure the GL display is correctly maintained through resize
		if (scene != null) {
			scene.reshape(openGlPanel, getX(), getY(), width, height);
		}
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
}
