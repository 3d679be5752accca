package com.ixnorel.bm4.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.stubs.FixtureStandIn;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Runs a production test station from its start on the fixture stand-in, in a child JVM on the libusb
 * stand-in (JNA binds libusb once per JVM), and presses one of its buttons as the operator: the LED
 * is blinking, the serial dialog is confirmed, the tracking number is PT-1, messages are closed.
 * main is the child's part; it prints the dialogs, the panel's text and its label rows.
 */
public class Station {

	private static final File LIB = new File("target/libusb-stand-in/libusb-1.0.so");

	/** Runs the start with the fixture's module, presses the button; the pref is node:key=value or "" */
	public static String run(FixtureStandIn fixture, String start, String button, String pref) throws Exception {
		return child(fixture, Station.class.getName(), start, button, pref);
	}

	/** Runs the main class with its arguments in the child JVM, on the fixture; returns its output */
	public static String child(FixtureStandIn fixture, String... command) throws Exception {
		if (!LIB.exists()) { // as ComUsbTest
			LIB.getParentFile().mkdirs();
			assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-o", LIB.getPath(),
					"stubs/libusb/libusb-stand-in.c").inheritIO().start().waitFor(), "gcc failed");
		}
		fixture.port = 0;
		fixture.start();
		File home = Files.createTempDirectory("station").toFile();
		try {
			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djna.library.path=" + LIB.getParent(), "-Duser.home=" + home, "-Djava.io.tmpdir=" + home,
					"-cp", System.getProperty("java.class.path") + File.pathSeparator + "stubs/stlink");
			builder.command().addAll(Arrays.asList(command));
			builder.environment().put("USB_FIXTURE_TCP", "127.0.0.1:" + fixture.getPort());
			Process process = builder.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
			boolean ended = process.waitFor(120, TimeUnit.SECONDS);
			process.destroyForcibly();
			String out = Files.readString(home.toPath().resolve("out.txt"));
			assertTrue(ended, out);
			System.out.print(out);
			return out;
		} finally {
			fixture.stop();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args[2].contains(":")) {
			String[] pref = args[2].split("[:=]");
			Preferences.userRoot().node(pref[0]).put(pref[1], pref[2]);
		}
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
		AbstractButton button = null;
		for (int i = 0; i < 100 && button == null; i++) {
			Thread.sleep(100);
			button = find(AbstractButton.class, args[1]);
		}
		EventQueue.invokeAndWait(button::doClick);
		Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
		JTextArea text = find(JTextArea.class, null);
		for (int i = 0; i < 900 && text.getText().split("-{56}").length < 3; i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				for (Window w : modal() ? Window.getWindows() : new Window[0]) { // answered once their modal loops wait
					JOptionPane pane = w.isShowing() ? search(w, JOptionPane.class, null) : null;
					AbstractButton ok = w.isShowing() && w instanceof JDialog ? search(w, AbstractButton.class, "OK") : null;
					if (pane != null && answered.add(pane)) {
						System.out.println("dialog: " + pane.getMessage());
						if (pane.getWantsInput()) {
							pane.setInputValue("PT-1");
						}
						EventQueue.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION)); // after its shown event
					} else if (pane == null && ok != null && answered.add(w)) {
						System.out.println("dialog: " + ((JDialog) w).getTitle());
						ok.doClick();
					}
				}
			});
		}
		System.out.println(text.getText());
		JTable table = find(JTable.class, null);
		for (int row = 0; row < table.getRowCount(); row++) {
			System.out.println("row: " + table.getValueAt(row, 0) + "|" + table.getValueAt(row, 1) + "|"
					+ table.getValueAt(row, 2) + "|" + table.getValueAt(row, 3));
		}
		System.exit(0);
	}

	/** True when no thread is about to enter a dialog's modal loop: each one showing a dialog waits in it, or is this one */
	private static boolean modal() {
		return Thread.getAllStackTraces().entrySet().stream().allMatch(e -> e.getKey() == Thread.currentThread()
				|| Arrays.stream(e.getValue()).noneMatch(f -> f.getMethodName().equals("show") && f.getClassName().equals("java.awt.Dialog"))
				|| e.getValue()[0].getMethodName().equals("wait") && e.getValue()[2].getClassName().equals("java.awt.WaitDispatchSupport"));
	}

	private static <T extends Component> T find(Class<T> type, String text) throws Exception {
		Object[] found = new Object[1];
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				found[0] = found[0] != null || !w.isShowing() ? found[0] : search(w, type, text);
			}
		});
		return type.cast(found[0]);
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
