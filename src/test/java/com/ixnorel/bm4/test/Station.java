package com.ixnorel.bm4.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.bm4.enduser.view.Components;
import com.ixnorel.stubs.FixtureStandIn;
import java.awt.Component;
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
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Runs a production test station from its start on the fixture stand-in, in a child JVM on the libusb
 * stand-in (JNA binds libusb once per JVM), and presses its buttons as the operator: the LED
 * is blinking, the serial dialog is confirmed, the tracking number is PT-1, messages are closed.
 * main and the methods marked child side are the child's part; they print the dialogs, the panel's
 * text and its label rows.
 */
public class Station {

	/** A condition on the station's windows */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Child side: the dialogs answered so far */
	public static volatile int answers;
	private static final Set<Object> ANSWERED = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final File LIB = new File("target/libusb-stand-in/libusb-1.0.so");

	/** Runs the start with the fixture's module, presses the buttons (";" between); the prefs are node:key=value (";" between) or "" */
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

	/** The child's part: the start with its pref and arguments, the buttons (";" between) pressed, the test answered to its end */
	public static void main(String[] args) throws Exception {
		start(args[0], args[2], Arrays.copyOfRange(args, 3, args.length));
		for (String button : args[1].split(";")) {
			click(button);
		}
		answer(() -> text().split("-{56}").length >= 3);
		end();
	}

	/** Child side: sets the prefs (node:key=value, ";" between, or ""), runs the start's main */
	public static void start(String start, String prefs, String... args) throws Exception {
		for (String pref : prefs.split(";")) {
			String[] split = pref.split("[:=]");
			if (split.length == 3) {
				Preferences.userRoot().node(split[0]).put(split[1], split[2]);
			}
		}
		Class.forName(start).getMethod("main", String[].class).invoke(null, (Object) args);
	}

	/** Child side: presses the shown button later on the event thread */
	public static void click(String text) throws Exception {
		EventQueue.invokeLater(find(AbstractButton.class, text)::doClick);
	}

	/**
	 * Child side: answers the dialogs as the operator until the condition holds (at most 90 s): Yes / OK,
	 * the tracking number PT-1, no printer chosen, files user.home/labels.xls and folder user.home/reports,
	 * Discover then OK once an ID is found
	 */
	public static void answer(Condition until) throws Exception {
		for (int i = 0; i < 900 && !until.holds(); i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				ANSWERED.removeIf(o -> o instanceof Window && !((Window) o).isShowing());
				for (Window w : modal() ? Window.getWindows() : new Window[0]) { // answered once their modal loops wait
					JOptionPane pane = w.isShowing() ? Components.find(w, JOptionPane.class, null) : null;
					JFileChooser chooser = w.isShowing() ? Components.find(w, JFileChooser.class, null) : null;
					AbstractButton ok = w.isShowing() && w instanceof JDialog ? Components.find(w, AbstractButton.class, "OK") : null;
					AbstractButton discover = w.isShowing() ? Components.find(w, AbstractButton.class, "Discover") : null;
					JFormattedTextField id = Components.find(w, JFormattedTextField.class, null);
					if (pane != null && ANSWERED.add(pane)) {
						Object[] values = pane.getSelectionValues();
						print(pane.getMessage() + (values != null ? " " + Arrays.toString(values) : ""));
						if (pane.getWantsInput() && values == null) {
							pane.setInputValue("PT-1");
						}
						EventQueue.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION)); // after its shown event
					} else if (chooser != null && ANSWERED.add(w)) {
						print(chooser.getDialogTitle());
						boolean folder = chooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY;
						chooser.setSelectedFile(new File(System.getProperty("user.home"), folder ? "reports" : "labels.xls"));
						chooser.approveSelection();
					} else if (discover != null && ANSWERED.add(discover)) {
						discover.doClick();
					} else if (pane == null && ok != null && (id == null || !id.getText().matches("0*")) && ANSWERED.add(w)) {
						print(((JDialog) w).getTitle());
						ok.doClick();
					}
				}
			});
		}
	}

	/** Child side: the panel's text */
	public static String text() throws Exception {
		return find(JTextArea.class, null).getText();
	}

	/** Child side: the label table */
	public static JTable table() throws Exception {
		return find(JTable.class, null);
	}

	/** Child side: prints the panel's text and label rows once the event thread is done, exits */
	public static void end() throws Exception {
		EventQueue.invokeAndWait(() -> { });
		System.out.println(text());
		JTable table = table();
		for (int row = 0; row < table.getRowCount(); row++) {
			System.out.println("row: " + table.getValueAt(row, 0) + "|" + table.getValueAt(row, 1) + "|"
					+ table.getValueAt(row, 2) + "|" + table.getValueAt(row, 3));
		}
		System.exit(0);
	}

	private static void print(Object dialog) {
		System.out.println("dialog: " + dialog);
		answers++;
	}

	/** True when no thread is about to enter a dialog's modal loop: each one showing a dialog waits in it, or is this one */
	private static boolean modal() {
		return Thread.getAllStackTraces().entrySet().stream().allMatch(e -> e.getKey() == Thread.currentThread()
				|| Arrays.stream(e.getValue()).noneMatch(f -> f.getMethodName().equals("show") && f.getClassName().equals("java.awt.Dialog"))
				|| e.getValue()[0].getMethodName().equals("wait") && e.getValue()[2].getClassName().equals("java.awt.WaitDispatchSupport"));
	}

	/** Child side: the component (with that button text) in a shown window, waited for up to 10 s */
	public static <T extends Component> T find(Class<T> type, String text) throws Exception {
		Object[] found = new Object[1];
		for (int i = 0; i < 100 && found[0] == null; i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					found[0] = found[0] != null || !w.isShowing() ? found[0] : Components.find(w, type, text);
				}
			});
		}
		return type.cast(found[0]);
	}
}
