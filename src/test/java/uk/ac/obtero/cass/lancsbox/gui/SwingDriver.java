package uk.ac.obtero.cass.lancsbox.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;

/**
 * Drives the Swing UI as a user does: clicks, keys and choices in dialogs, on the event thread.
 */
public class SwingDriver {

	public interface Action {
		void run() throws Exception;
	}

	public static void edt(Action action) throws Exception {
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
	}

	public static <T> T edt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		edt(() -> result.set(call.call()));
		return result.get();
	}

	/** For actions that open a modal dialog: the event thread is left to run it. */
	public static void later(Action action) {
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits until the condition holds on the event thread, then for the queued events. */
	public static void until(Callable<Boolean> condition) throws Exception {
		CorpusFixture.waitFor(() -> {
			try {
				return edt(condition);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		edt(() -> {});
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, c -> true);
	}

	public static AbstractButton button(Container root, String command) {
		AbstractButton b = find(root, AbstractButton.class, c -> command.equals(c.getActionCommand()));
		assertNotNull(b, command);
		return b;
	}

	public static void click(Container root, String command) throws Exception {
		edt(() -> button(root, command).doClick());
	}

	/** The showing dialog with this title, once it appears. */
	public static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		until(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					found.set((JDialog) w);
			return found.get() != null;
		});
		return found.get();
	}

	/** Picks the file in the file chooser that is showing, as the user would. */
	public static void choose(File file) throws Exception {
		AtomicReference<JFileChooser> chooser = new AtomicReference<>();
		until(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class) != null)
					chooser.set(find(w, JFileChooser.class));
			return chooser.get() != null;
		});
		edt(() -> {
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
	}

	/** A click of the given button at p, with the screen position Swing would give it. */
	public static void mouse(Component c, Point p, int button, int clicks) throws Exception {
		edt(() -> {
			Point screen = new Point(p);
			SwingUtilities.convertPointToScreen(screen, c);
			int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? mask : 0,
						p.x, p.y, screen.x, screen.y, clicks, button == MouseEvent.BUTTON3, button));
			}
		});
	}

	public static void key(Component c, int code, int modifiers) throws Exception {
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}
}
