package uk.ac.obtero.cass.lancsbox.gui.opengl;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashSet;

public class Input implements KeyListener, MouseListener, MouseWheelListener {
	/**
	 * Holds key codes and modifier mask values as Integers in the same set. Alt is held as its key
	 * code, since its mask value is the Backspace key code.
	 */
	public HashSet keys = new HashSet();
	public ScreenClick click = null;
	public int wheelScroll = 0;
	public SceneGraph scene = null;

	public Input(SceneGraph scene) {
		this.scene = scene;
	}

	/**
	 * keyReleased does nothing, so keys hold only presses since the last clear. A held click
	 * survives until released.
	 */
	public void clear() {
		keys.clear();
		if (click != null && !click.isHeld()) {
			click = null;
		}
		wheelScroll = 0;
	}


	// Keyboard
	// ---------------------------------------------------------------------------
	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		keys.add(e.getExtendedKeyCode());
		// Ctrl and Shift are stored as their input mask values, Alt as its key code
		if (e.isAltDown()) {
			keys.add(KeyEvent.VK_ALT);
		}
		if (e.isControlDown() || e.isMetaDown()) {
			// Meta is recorded as Ctrl.
			keys.add(InputEvent.CTRL_MASK);
		}
		if (e.isShiftDown()) {
			keys.add(InputEvent.SHIFT_MASK);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	// Mouse
	// ---------------------------------------------------------------------------
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A new press replaces any earlier click.
		click = new ScreenClick(e, scene.getClickable(), false);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (click != null) {
			click.isHeld(false);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	// Wheel
	// ---------------------------------------------------------------------------
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Overwrites rather than adds, so only the last wheel event since clear counts. For
		// example, amount 3 with rotation -1 gives -3.
		wheelScroll = e.getScrollAmount() * e.getWheelRotation();
	}
}
