package com.ixnorel.bm4.enduser.view;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JDialog;

/** Finds the Swing components the view tests drive, and runs their steps on the event thread. */
public class Components {

	/** The first component of a type (with that button text; any when null) at or under a component, or null */
	public static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		return c instanceof Container ? Arrays.stream(((Container) c).getComponents()).map(child -> find(child, type, text))
				.filter(Objects::nonNull).findFirst().orElse(null) : null;
	}

	/** The components of a type under a container, in the order they were added */
	public static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	public static AbstractButton button(Container container, String text) {
		return all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
	}

	/** The first dialog shown, or null */
	public static JDialog dialog() {
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog).map(w -> (JDialog) w)
				.findFirst().orElse(null);
	}

	public static Dialog dialog(String title) {
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof Dialog
				&& title.equals(((Dialog) w).getTitle())).map(w -> (Dialog) w).findFirst().orElse(null);
	}

	/** Waits up to 30 s for a condition, checked on the event thread */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		until(what, 30, condition);
	}

	/** Waits up to that many seconds for a condition, checked on the event thread */
	public static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			try {
				if (onEdt(condition)) {
					return;
				}
			} catch (AssertionError e) {
				// not there yet
			}
			Thread.sleep(100);
		}
		fail("no " + what);
	}

	public interface Step {
		void run() throws Exception;
	}

	public static void onEdt(Step edt) throws Exception {
		onEdt(() -> {
			edt.run();
			return null;
		});
	}

	public static <T> T onEdt(Callable<T> edt) throws Exception {
		if (EventQueue.isDispatchThread()) {
			return edt.call();
		}
		Object[] result = new Object[2];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = edt.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		EventQueue.invokeAndWait(() -> { }); // and what it posted
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
