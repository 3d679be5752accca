package com.ixnorel.bm4.enduser;

import static com.ixnorel.bm4.enduser.view.Components.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.bm4.enduser.view.ViewViewer;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import org.junit.jupiter.api.Test;

/**
 * ViewViewer's start (its main) up to live data in the System Overview of the CU it finds. The
 * viewer discovers CUs at start, so it runs inside the network namespaces of stubs/netns-run.sh,
 * next to the CU stand-in, on the display of DISPLAY; main is the part that runs there.
 */
class ViewViewerStartTest {

	@Test
	void startDiscoversConnectsAndShowsTheSystemOverview() throws Exception {
		File prefs = Files.createTempDirectory("prefs").toFile();
		ProcessBuilder run = NetnsRun.java("cu --log=quiet", "-Djava.util.prefs.userRoot=" + prefs,
				ViewViewerStartTest.class.getName());
		assertEquals(true, System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		assertEquals(0, run.start().waitFor(), "the viewer did not discover, connect and start live data");
	}

	/** Starts the viewer from its main, connects to the CU found, starts live data; exits 0 when it runs. */
	public static void main(String[] args) throws Exception {
		List<Throwable> failures = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		Loopback.embeddedDatabase(); // no config.json here: the defaults would reach for PostgreSQL
		ViewViewer.main(new String[0]);
		List<String> steps = new ArrayList<>();
		for (int i = 0; i < 120 && steps.size() < 3; i++) {
			Thread.sleep(500);
			EventQueue.invokeAndWait(() -> {
				Frame frame = Arrays.stream(Frame.getFrames()).filter(ViewViewer.class::isInstance).findFirst().get();
				JTabbedPane pane = (JTabbedPane) ((ViewViewer) frame).getContentPane().getComponent(0);
				JTable table = find(pane.getComponentAt(0), JTable.class, null);
				JButton connect = table.getRowCount() > 0 ? (JButton) table.getModel().getValueAt(0, 4) : null;
				if (steps.isEmpty() && connect != null && connect.getText().equals("Connect")) {
					steps.add("discovered " + table.getModel().getValueAt(0, 0));
					connect.doClick();
				} else if (steps.size() == 1 && frame.getTitle().startsWith("Connected to")
						&& find(pane.getComponentAt(1), JTree.class, null).getModel() != null) {
					steps.add(frame.getTitle() + ", configuration read");
					pane.setSelectedIndex(1);
					find(pane, JButton.class, "Start RTL").doClick();
				} else if (steps.size() == 2 && find(pane, JButton.class, "Stop RTL") != null) {
					steps.add("live data started");
				}
			});
		}
		System.out.println("Steps: " + steps + ", failures: " + failures);
		System.exit(failures.isEmpty() && steps.size() == 3 ? 0 : 1);
	}
}
