package com.ixnorel.bm4.striper.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.bm4.enduser.NetnsRun;
import com.ixnorel.bm4.enduser.view.Components;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;

/**
 * Striper's start (its main) and jobs against the CU stand-in: it discovers CUs at start, so it
 * runs inside the network namespaces of stubs/netns-run.sh, on the display of DISPLAY.
 */
class StriperStartTest {

	@Test
	void findsTheModulesMeasuresTheDamAndSavesTheTable() throws Exception {
		File prefs = Files.createTempDirectory("prefs").toFile();
		ProcessBuilder run = NetnsRun.java("cu --log=quiet --modules=1 --discoverMs=300", "-Djava.util.prefs.userRoot=" + prefs,
				StriperStartTest.class.getName(), new File(prefs, "labels.xls").getPath());
		assertEquals(true, System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		Process process = run.start();
		try {
			assertEquals(true, process.waitFor(120, TimeUnit.SECONDS), "Striper waits still (for what its output names)");
			assertEquals(0, process.exitValue(), "Striper did not list, measure, save, remove and clear");
		} finally {
			process.destroy(); // netns-run.sh ends what runs in its namespaces
		}
	}

	private static Striper sFrame;

	private static AbstractButton button(String text) {
		return Components.button(sFrame.getContentPane(), text);
	}

	/** Clicks a button of the frame (later, as dialogs it opens block) */
	private static void click(String text) {
		EventQueue.invokeLater(() -> button(text).doClick());
	}

	/** Answers the shown question dialog */
	private static void answer(String text) throws Exception {
		Components.until("question", () -> Components.dialog() != null);
		EventQueue.invokeAndWait(() -> Components.button(Components.dialog().getContentPane(), text).doClick());
	}

	/** The table's cells as text, row by row */
	private static List<String> rows() {
		JTable table = Components.all(sFrame.getContentPane(), JTable.class).get(0);
		List<String> rows = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++) {
			rows.add(table.getValueAt(r, 1) + " " + table.getValueAt(r, 2) + " " + table.getValueAt(r, 3));
		}
		return rows;
	}

	/** Runs Striper from its main through its jobs; exits 0 when each did its part. */
	public static void main(String[] args) throws Exception {
		Striper.main(new String[0]);
		Components.until("frame", () -> {
			for (Window w : Window.getWindows()) {
				sFrame = w instanceof Striper && w.isShowing() ? (Striper) w : sFrame;
			}
			return sFrame != null && button("Connect").isEnabled();
		});
		click("Connect");
		Components.until("IDAM and measured DAM", () -> rows().size() == 2 && rows().get(1).matches("DAM_L 21000101 U=.*V,T=.*,R=[1-9].*mOhm")
				&& rows().get(0).matches("IDAM_1 40000001 I=-?[0-9]+[.,][0-9]A,T=2[0-4][.,][0-9]°C")); // 20 sin(..), 22 +- 2 sin(..)
		System.out.println("Rows: " + rows());
		JTable table = Components.all(sFrame.getContentPane(), JTable.class).get(0);
		EventQueue.invokeAndWait(() -> {
			table.setValueAt(sFrame.new Values(), 0, 3); // emptied: the IDAM's Refresh fills it again
			((JButton) table.getValueAt(0, 5)).doClick();
		});
		Components.until("IDAM refreshed", () -> rows().get(0).matches("IDAM_1 40000001 I=.*A,T=.*°C"));
		click("Save");
		JFileChooser chooser = await2();
		File file = new File(args[0]);
		EventQueue.invokeAndWait(() -> chooser.setSelectedFile(file));
		EventQueue.invokeAndWait(chooser::approveSelection);
		Components.until("saved file", () -> file.length() > 0);
		String saved = Files.readString(file.toPath());
		System.out.print("Saved:\n" + saved);
		boolean savedOk = saved.matches("TYPE\tID\r\nIDAM_1\t40000001\tI\t-?[0-9.,]+\tT\t2[0-4][.,][0-9]\r\nDAM_L\t21000101\tU\t[0-9.,]+\tT\t[0-9.,-]+\tR\t[1-9][0-9.,]*\r\n");
		click("Save"); // into a folder that is not there: the person is told it was not saved
		JFileChooser chooser2 = await2();
		EventQueue.invokeAndWait(() -> chooser2.setSelectedFile(new File(file.getParentFile(), "missing/labels.xls")));
		EventQueue.invokeAndWait(chooser2::approveSelection);
		Components.until("error shown", () -> Components.dialog("Error") != null);
		answer("OK");
		click("Disconnect");
		Components.until("disconnection", () -> button("Connect") != null);
		click("Connect");
		answer("No"); // the IDAM is listed already: not again
		answer("Yes"); // the DAM again
		Components.until("DAM added again", () -> rows().size() == 3 && rows().get(2).contains("R="));
		EventQueue.invokeAndWait(() -> ((JButton) Components.all(sFrame.getContentPane(), JTable.class).get(0).getValueAt(2, 4)).doClick());
		Components.until("row removed", () -> rows().size() == 2);
		click("Clear");
		answer("Yes");
		Components.until("table cleared", () -> rows().isEmpty());
		System.out.println("saved as expected: " + savedOk);
		System.exit(savedOk ? 0 : 1);
	}

	private static JFileChooser await2() throws Exception {
		Components.until("file chooser", () -> Components.dialog() != null && !Components.all(Components.dialog().getContentPane(), JFileChooser.class).isEmpty());
		return Components.all(Components.dialog().getContentPane(), JFileChooser.class).get(0);
	}
}
