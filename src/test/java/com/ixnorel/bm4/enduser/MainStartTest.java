package com.ixnorel.bm4.enduser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.bm4.enduser.view.ViewMain;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.Test;

/**
 * Main's start path up to the main window with its six tabs. ViewMain discovers CUs at start, so
 * the program runs inside the network namespaces of stubs/netns-run.sh, next to the CU stand-in,
 * on the display of DISPLAY (Xvfb in .ci/run); main is the part that runs there.
 */
class MainStartTest {

	@Test
	void startOpensTheMainWindowWithItsSixTabs() throws Exception {
		File prefs = Files.createTempDirectory("prefs").toFile();
		ProcessBuilder run = NetnsRun.java("cu --log=quiet", "-Djava.util.prefs.userRoot=" + prefs,
				MainStartTest.class.getName());
		assertEquals(true, System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		assertEquals(0, run.start().waitFor(), "the main window did not open with its six tabs");
	}

	/** Starts the program as Main does and exits 0 once ViewMain shows the six tabs, each opening. */
	public static void main(String[] args) throws Exception {
		List<Throwable> failures = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		Loopback.embeddedDatabase(); // no config.json here: the defaults would reach for PostgreSQL
		Main.main(new String[0]);
		List<String> tabs = new ArrayList<>();
		for (int i = 0; i < 120 && tabs.isEmpty(); i++) {
			Thread.sleep(500);
			EventQueue.invokeAndWait(() -> {
				for (Frame frame : Frame.getFrames()) {
					if (frame instanceof ViewMain && frame.isShowing()) {
						JTabbedPane pane = (JTabbedPane) ((ViewMain) frame).getContentPane().getComponent(0);
						for (int t = 0; t < pane.getTabCount(); t++) {
							tabs.add(pane.getTitleAt(t));
							pane.setSelectedIndex(t);
							pane.paintImmediately(pane.getBounds());
						}
					}
				}
			});
		}
		Thread.sleep(1000);
		System.out.println("Tabs: " + tabs + ", failures: " + failures);
		System.exit(failures.isEmpty() && tabs.equals(List.of("CU Connection", "System Configuration", "System Overview",
				"Database Management", "Data Review", "Help")) ? 0 : 1);
	}
}
