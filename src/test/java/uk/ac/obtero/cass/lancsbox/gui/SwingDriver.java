/*
 * Helpers that let tests act on a Swing UI from the test thread. Every read or change of a
 * component goes through edt, which runs it on the event thread and passes its result or exception
 * back; later is for actions that open a modal dialog and so must not be waited on. until polls a
 * condition on the event thread for about a minute, and the finders walk the component trees of
 * the showing windows to reach dialogs, file choosers and popups. The mouse and key helpers
 * dispatch synthetic events straight to a component.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.CorpusFixture;
import uk.ac.obtero.cass.lancsbox.gui.popups.AdvancedSearchPopup;

/**
 * Drives the Swing UI as a user does: clicks, keys and choices in dialogs, on the event thread.
 */
public class SwingDriver {

	public interface Action {
		void run() throws Exception;
	}

	public static void edt(Action action) throws Exception {
		// invokeAndWait cannot be called from the event thread itself, so an action already on it
		// runs at once.
		if (SwingUtilities.isEventDispatchThread()) {
			action.run();
			return;
		}
		AtomicReference<Exception> failure = new AtomicReference<>();
		// A checked exception is kept and rethrown on the caller's thread; an unchecked one comes
		// out of invokeAndWait wrapped in InvocationTargetException.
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
		// The result is passed out through an AtomicReference, because the lambda cannot assign a
		// local variable.
		edt(() -> result.set(call.call()));
		return result.get();
	}

	/** For actions that open a modal dialog: the event thread is left to run it. */
	public static void later(Action action) {
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Exception e) {
				// The failure is thrown on the event thread, so the test thread does not see it;
				// the test must check the outcome itself.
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
		// After the condition holds, this flushes the events that are already queued, such as
		// repaints or listeners set off by the change.
		edt(() -> {});
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Depth-first over the children only, so the root itself is never matched and the first
		// match in tree order wins.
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
		// Fails with the command as the message when no button carries that action command.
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
			// When several showing dialogs have the same title, the last one in the window list is
			// kept.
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
			// approveSelection closes the chooser as if the user had pressed its approve button.
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
	}

	/** A single or double click of the given button at p, with the screen position Swing would give it. */
	public static void mouse(Component c, Point p, int button, int clicks) throws Exception {
		edt(() -> {
			Point screen = new Point(p);
			SwingUtilities.convertPointToScreen(screen, c);
			// Any button other than BUTTON1 gets the BUTTON3 mask.
			int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
			for (int count = 1; count <= clicks; count++) {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
					// The mask is set only on the press; a double click repeats press, release and
					// click with click counts 1 and then 2, and every event of BUTTON3 is flagged
					// as a popup trigger.
					c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? mask : 0,
							p.x, p.y, screen.x, screen.y, count, button == MouseEvent.BUTTON3, button));
				}
			}
		});
	}

	/** Opens the tool tab of a top-bar button and returns it. */
	public static SplitTab openTab(GraphCollUI ui, String command) throws Exception {
		click(ui.getContentPane(), command);
		return edt(() -> (SplitTab) GUIUtils.tabPane.getSelectedComponent());
	}

	/** The showing window that holds a component of this type. */
	public static <T extends Component> T inWindow(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		until(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, type) != null)
					found.set(find(w, type));
			return found.get() != null;
		});
		return found.get();
	}

	/** The fields popup of the search box's arrow, opened as a click on the arrow does. */
	public static AdvancedSearchPopup searchFields(Container tab) throws Exception {
		AdvancedSearchBox box = edt(() -> find(tab, AdvancedSearchBox.class));
		// An open popup closes first, as it does when the focus leaves it, so the arrow opens it again.
		edt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, AdvancedSearchPopup.class) != null)
					w.setVisible(false);
		});
		// The point 16 pixels from the right edge at half height is where the arrow is hit.
		mouse(box, new Point(box.getWidth() - 16, box.getHeight() / 2), MouseEvent.BUTTON1, 1);
		return inWindow(AdvancedSearchPopup.class);
	}

	/** A search typed with the fields of the search box's arrow popup, then the Search button. */
	public static void advancedSearch(Container tab, String text, String headword, String pos) throws Exception {
		AdvancedSearchPopup fields = searchFields(tab);
		edt(() -> {
			find(tab, AdvancedSearchBox.class).setText(text);
			fields.setHeadword(headword);
			fields.setPOS(pos);
		});
		click(tab, "search");
	}

	/** The cells of one column in view order. */
	public static List<String> column(JTable table, int col) throws Exception {
		return edt(() -> {
			List<String> cells = new ArrayList<>();
			for (int r = 0; r < table.getRowCount(); r++)
				cells.add(String.valueOf(table.getValueAt(r, col)));
			return cells;
		});
	}

	/** Waits for a picture that the GL thread writes a few frames after it is asked for. */
	public static void untilImage(File png) throws Exception {
		until(() -> {
			try {
				// Reading fails or gives null until the file exists as a complete image, and
				// either case keeps polling.
				return ImageIO.read(png) != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	public static void key(Component c, int code, int modifiers) throws Exception {
		// Only a KEY_PRESSED event is sent, with no character, so listeners that react to typed
		// characters see nothing.
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}
}
