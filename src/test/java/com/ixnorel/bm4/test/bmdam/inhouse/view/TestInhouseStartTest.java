package com.ixnorel.bm4.test.bmdam.inhouse.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.bm4.enduser.NetnsRun;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.view.Components;
import com.ixnorel.common.lib.DataConvert;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/**
 * TestInhouse's start (its main) and jobs against the CU stand-in: it discovers CUs at start, so it
 * runs inside the network namespaces of stubs/netns-run.sh, on the display of DISPLAY.
 */
class TestInhouseStartTest {

	@Test
	void updatesTheModulesWithTheChosenFilesMeasuresThemJudgesTheirRadioAndSavesTheResults() throws Exception {
		File prefs = Files.createTempDirectory("prefs").toFile();
		ProcessBuilder run = NetnsRun.java("cu --log=quiet --modules=1 --discoverMs=4000", "-Djava.util.prefs.userRoot=" + prefs,
				TestInhouseStartTest.class.getName(), new File(prefs, "results.csv").getPath());
		assertEquals(true, System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		// No timeout is given here, so a child that hangs keeps the test waiting.
		assertEquals(0, run.start().waitFor(), "TestInhouse did not update, measure, judge and save");
	}

	private static TestInhouse sFrame;

	/** An Intel HEX file of a bundled image whose FwInfo names this kind and version 1.minor */
	private static File hex(File file, byte[] image, DeviceType kind, int minor) throws Exception {
		byte[] fw = image.clone();
		// The image holds the absolute address of its FwInfo; subtracting the firmware start
		// address turns it into an index into fw.
		int info = (int) (DataConvert.getU32(fw, Info.OFFSET_INFO_BMDAM) - Info.FW_BMDAMS_START_ADDR);
		// Byte 1 of FwInfo is the minor version and byte 2 the kind, so minor 12 with IDAM is
		// later shown as "1.12 IDAM ".
		fw[info + 1] = (byte) minor;
		fw[info + 2] = (byte) kind.value();
		try (PrintWriter out = new PrintWriter(file)) {
			// An extended linear address record (type 04) that sets the upper address to 0x0800
			// for the data records below.
			out.println(":020000040800F2");
			for (int i = 0; i < fw.length; i += 16) {
				// The checksum sums the count, both address bytes and the data. For example, i =
				// 0x20 and n = 16 give 16 + 0x10 + 0x20 = 0x40 before the data is added.
				int n = Math.min(16, fw.length - i), sum = n + (0x10 + (i >> 8)) + (i & 0xFF);
				out.printf(":%02X%04X00", n, 0x1000 + i);
				for (int j = i; j < i + n; j++) {
					out.printf("%02X", fw[j]);
					sum += fw[j] & 0xFF;
				}
				// The two's complement of the low byte makes the whole record sum to zero mod 256;
				// a total of 0x140 gives C0.
				out.printf("%02X%n", -sum & 0xFF);
			}
			out.println(":00000001FF");
		}
		return file;
	}

	/** Clicks that button, then chooses the file in the file chooser that comes up */
	private static void choose(String button, File file) throws Exception {
		// invokeLater, because the chooser the button opens is modal and would block
		// invokeAndWait.
		EventQueue.invokeLater(() -> Components.button(sFrame.getContentPane(), button).doClick());
		choose(file);
	}

	private static void choose(File file) throws Exception {
		Components.until("file chooser", 60, () -> Components.dialog() != null && !Components.all(Components.dialog().getContentPane(), JFileChooser.class).isEmpty());
		JFileChooser chooser = Components.all(Components.dialog().getContentPane(), JFileChooser.class).get(0);
		EventQueue.invokeAndWait(() -> chooser.setSelectedFile(file));
		EventQueue.invokeAndWait(chooser::approveSelection);
	}

	/** Runs TestInhouse from its main through its jobs; exits 0 when each did its part. */
	public static void main(String[] args) throws Exception {
		TestInhouse.main(new String[0]);
		Components.until("frame", 60, () -> {
			for (Window w : Window.getWindows()) {
				sFrame = w instanceof TestInhouse && w.isShowing() ? (TestInhouse) w : sFrame;
			}
			return sFrame != null && Components.button(sFrame.getContentPane(), "Connect").isEnabled();
		});
		// images of the kinds IDAM and DAM, newer than the modules' 1.00: an IDAM image stays refused for a DAM
		File dir = new File(args[0]).getParentFile();
		// The same IDAM image is used twice: first refused for the DAM, then chosen for the IDAM.
		File idam = hex(new File(dir, "idam.hex"), Info.getIdamFw(), DeviceType.IDAM, 12);
		choose("Select custom DAM firmware", idam);
		Components.until("Invalid firmware file", () -> Components.dialog("Error") != null);
		EventQueue.invokeAndWait(Components.dialog("Error")::dispose);
		choose("Select custom DAM firmware", hex(new File(dir, "dam.hex"), Info.getDamFw(), DeviceType.DAM, 11));
		choose("Select custom IDAM firmware", idam);
		Components.until("the images chosen", () -> Components.all(sFrame.getContentPane(), JLabel.class).stream()
				.filter(l -> l.getText().startsWith("1.12 IDAM ") || l.getText().startsWith("1.11 DAM ")).count() == 2);
		// Runs to its end before Connect, so the update setting is already on when modules are
		// found.
		EventQueue.invokeAndWait(() -> Components.button(sFrame.getContentPane(), "Enable automatic firmware update").doClick());
		EventQueue.invokeLater(() -> Components.button(sFrame.getContentPane(), "Connect").doClick());
		JTable table = Components.all(sFrame.getContentPane(), JTable.class).get(0);
		// The condition also acts as the operator: it answers each Warning dialog that comes up
		// while it waits.
		Components.until("both modules updated and measured 30 times", 120, () -> {
			JDialog again = Components.dialog(); // the IDAM found again after the DAM's update: not added twice
			if (again != null && "Warning".equals(again.getTitle())) {
				Components.button(again.getContentPane(), "No").doClick();
			}
			return table.getRowCount() == 2 && String.valueOf(table.getValueAt(0, 5)).endsWith("30/30")
					&& String.valueOf(table.getValueAt(1, 5)).endsWith("30/30");
		});
		System.out.println("Rows: " + table.getValueAt(0, 4) + " " + table.getValueAt(0, 5) + "; " + table.getValueAt(1, 4)
				+ " " + table.getValueAt(1, 5));
		// the tool's radio rule: at least 80 % good packets, and none without data
		TestInhouse.RfResult rf = sFrame.new RfResult();
		boolean rule = !rf.isPass();
		rf.setValues(-70, -60, 24, 30);
		rule &= rf.isPass();
		rf.setValues(-70, -60, 23, 30);
		rule &= !rf.isPass() && ((TestInhouse.RfResult) table.getValueAt(1, 5)).isPass();

		// Save opens the modal DlgUserData, so it is clicked later rather than waited on.
		EventQueue.invokeLater(() -> Components.button(sFrame.getContentPane(), "Save").doClick());
		Components.until("user data dialog", 60, () -> Components.dialog() instanceof DlgUserData);
		EventQueue.invokeAndWait(() -> {
			List<JTextField> fields = Components.all(Components.dialog().getContentPane(), JTextField.class);
			fields.get(0).setText("4711");
			fields.get(1).setText("Ann");
			Components.button(Components.dialog().getContentPane(), "OK").doClick();
		});
		File file = new File(args[0]);
		choose(file);
		Components.until("saved file", 60, () -> file.length() > 0);
		List<String> lines = Files.readAllLines(file.toPath());
		System.out.println("Saved:\n" + String.join("\n", lines));
		boolean saved = lines.size() == 7 && lines.get(1).matches(
				"Time,.*,,1,=\"40000001\",IDAM40000001,IDAM_1,1\\.12\\.0,-?[0-9.]+,[0-9.]+,-\\d+,-\\d+,30,30,,"
						+ "1,=\"21000101\",DAM21000101,DAM_L,1\\.11\\.0,1[0-9.]+,[0-9.]+,[1-9][0-9.]*,-\\d+,-\\d+,30,30,")
				&& lines.get(3).startsWith("Order number,4711,") && lines.get(6).startsWith("Operator,Ann,");
		System.out.println("radio rule: " + rule + ", saved as expected: " + saved);
		System.exit(rule && saved ? 0 : 1);
	}
}
