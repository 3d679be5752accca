package com.ixnorel.bm4.tools;

import java.awt.*;
import java.io.File;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.*;

/** Answers the dialogs a tool shows, as a person would, from a thread other than the EDT. */
final class Dialogs {

	interface Answer {
		void give() throws Exception;
	}

	/** Gives the answers in turn from another thread, while the caller runs the tool. */
	static CompletableFuture<Void> later(Answer... answers) {
		return CompletableFuture.runAsync(() -> {
			try {
				for (Answer answer : answers) {
					answer.give();
				}
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, r -> new Thread(r).start());
	}

	/** Types the text into the shown input dialog and presses OK, or presses Cancel for null. */
	static void input(String text) throws Exception {
		JOptionPane pane = find(JOptionPane.class, null);
		EventQueue.invokeAndWait(() -> {
			if (text != null) {
				search(pane, JTextField.class, null).setText(text);
			}
			search(pane, AbstractButton.class, text != null ? "OK" : "Cancel").doClick();
		});
	}

	/** Chooses the file in the shown file dialog. */
	static void file(File file) throws Exception {
		JFileChooser chooser = find(JFileChooser.class, null);
		EventQueue.invokeAndWait(() -> chooser.setSelectedFile(file));
		EventQueue.invokeAndWait(chooser::approveSelection);
	}

	/** The first component of that type (and button text) in a shown window, waited for up to 30 s. */
	static <T extends Component> T find(Class<T> type, String text) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		for (int i = 0; i < 300 && found.get() == null; i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					found.compareAndSet(null, w.isShowing() ? search(w, type, text) : null);
				}
			});
		}
		if (found.get() == null) {
			throw new IllegalStateException("no " + type.getSimpleName() + " " + text + " shown");
		}
		return found.get();
	}

	private static <T extends Component> T search(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		T found = null;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			found = found != null ? found : search(child, type, text);
		}
		return found;
	}
}
