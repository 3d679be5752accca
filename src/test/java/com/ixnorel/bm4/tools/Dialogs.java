package com.ixnorel.bm4.tools;

import com.ixnorel.bm4.enduser.view.Components;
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
				Components.find(pane, JTextField.class, null).setText(text);
			}
			Components.find(pane, AbstractButton.class, text != null ? "OK" : "Cancel").doClick();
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
					found.compareAndSet(null, w.isShowing() ? Components.find(w, type, text) : null);
				}
			});
		}
		if (found.get() == null) {
			throw new IllegalStateException("no " + type.getSimpleName() + " " + text + " shown");
		}
		return found.get();
	}
}
