package uk.co.braleria.commander;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.Commandule;

/** Runs checks on the event thread and finds components of the running program. */
public class GuiTestUtil {

	public static <T> T onEdt(Callable<T> c) throws Exception {
		// invokeAndWait throws if called on the event thread itself, so the call runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				// The exception is kept and rethrown on the calling thread, because the Runnable
				// given to invokeAndWait cannot throw checked exceptions.
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	public static void onEdt(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}

	/** polls the condition on the event thread until it holds, failing after 20 seconds */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms and the poll interval 50 ms, so the condition is checked about
		// 400 times before the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(onEdt(condition))) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** gives the view the focus, asking again until it sticks: a view finishing a job takes the focus back */
	public static void focus(CommanderFrame frame, Commandule view) throws Exception {
		waitFor("focus on " + view, () -> {
			if (frame.getCommanderFocus().hasFocus((Component) view))
				return true;
			view.getFocus();
			return false;
		});
	}

	/** drags with the mouse from start to end, on the screen */
	public static void drag(Point start, Point end) throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.mouseMove(start.x, start.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(start.x + (end.x - start.x) * i / 20, start.y + (end.y - start.y) * i / 20);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			// A matching component is still searched inside, so nested matches follow their
			// parent, depth first.
			if (k instanceof Container)
				l.addAll(find((Container) k, type));
		}
		return l;
	}

	public static List<CommanderFrame> showingFrames() {
		List<CommanderFrame> l = new ArrayList<CommanderFrame>();
		for (Frame f : Frame.getFrames()) {
			if (f instanceof CommanderFrame && f.isShowing())
				l.add((CommanderFrame) f);
		}
		return l;
	}

	/**
	 * answers the next dialog the program shows, from another thread: types input into its text field
	 * (unless null) and presses the button with the given text; get() on the result fails if no such dialog came
	 */
	public static CompletableFuture<Void> answerNextDialog(String input, String button) {
		return CompletableFuture.runAsync(() -> {
			try {
				waitFor("a dialog with " + button, () -> showingDialogButton(button) != null);
				onEdt(() -> {
					JButton b = showingDialogButton(button);
					if (input != null)
						find(((JDialog) SwingUtilities.getWindowAncestor(b)).getContentPane(), JTextField.class).get(0).setText(input);
					b.doClick();
				});
			} catch (Exception e) {
				// Checked exceptions cannot leave the lambda, so they are wrapped and surface from
				// get().
				throw new CompletionException(e);
			}
		});
	}

	/**
	 * The first showing dialog with a button of exactly this text wins; null when there is none.
	 */
	static JButton showingDialogButton(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				for (JButton b : find(((JDialog) w).getContentPane(), JButton.class))
					if (text.equals(b.getText()))
						return b;
			}
		}
		return null;
	}
}
