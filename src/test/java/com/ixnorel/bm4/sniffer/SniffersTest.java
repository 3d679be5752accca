package com.ixnorel.bm4.sniffer;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.model.*;
import com.ixnorel.bm4.enduser.model.EventTag.EVENT_ID;
import com.ixnorel.bm4.sniffer.fx.*;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.stubs.SnifferStandIn;
import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.*;
import javafx.application.Platform;
import javafx.scene.control.*;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.*;
import javafx.stage.Window;
import javax.swing.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both sniffers from their starts against the sniffer stand-in on loopback, and the decoding rules
 * they rely on. main is the part that runs a sniffer in a JVM of its own, on the display of DISPLAY
 * (Xvfb in .ci/run), works its controls and prints what its table shows: lines "row", cell, cell...
 * and "result-name", value.
 */
class SniffersTest {

	private final CfgSystem mSite = SnifferStandIn.site(0x00C0FFEE, 2, 2);
	private final Map<String, String> mResults = new HashMap<>();
	private final List<String[]> mRows = new ArrayList<>();

	@Test
	void swingSnifferShowsTheSitesPacketsFiltersClearsAndDisconnects(@TempDir File dir) throws Exception {
		run(dir, "swing"); // #, Time, Len, Port, Rssi, Flags, Src, Dst, Cmd, Len, OptSeq, OptCount, Handle, DeviceType, Status
		assertRow("the CU's clock to all", new int[] { 2, 6, 7, 8, 9, 12, 13, 14 },
				"27", "00C0FFEE", "FFFFFFFF", "CMD_SET_RTC", "14", "65535", "CU", "7");
		for (int i = 0; i < 6; i++) { // each module's data, from its uid, with its handle and type
			assertRow("data of " + uid(i), new int[] { 6, 7, 8, 9, 12, 13 },
					uid(i), "00C0FFEE", "CMD_RTL_DATA", "14", "" + (i < 2 ? i : i - 2), i < 2 ? "IDAM" : "DAM");
		}
		String spare = String.format("%08X", SnifferStandIn.spareUid(mSite));
		assertRow("enquiry reply", new int[] { 6, 8, 9, 13 }, spare, "CMD_BL_ENQUIRY", "1", "DAM");
		assertRow("firmware block", new int[] { 7, 8, 9 }, spare, "CMD_BL_DATA", "38");
		mRows.forEach(r -> assertTrue(r[1].matches("\\d\\dh:\\d\\dm:\\d\\d\\.\\d{4}s") && r[5].equals(lqi(r[4])), r[1] + " " + r[5]));
		assertEquals("CMD_BL_ENQUIRY CMD_EVENT", mResults.get("filtered"));
		assertEquals("true", mResults.get("moved"), "a moved column keeps its cells and their look");
	}

	@Test
	void fxSnifferShowsPositionsAndEventsAndFollowsTheChannel(@TempDir File dir) throws Exception {
		File config = new File(dir, "site.xml");
		new SnifferStandIn(null, 0, mSite, 1, 0).writeConfig(config);
		run(dir, "fx", config.getPath()); // #, Time, RfLen, Port, RSSI, LQI, Src, Dst, Pos, Cmd, ..., Device, Status, Comment
		String cfgUid = String.format("CfgUID: %08X", mSite.getCu().getConfigId());
		List<String> positions = List.of("IDAM #1", "IDAM #2", "DAM #1.1", "DAM #1.2", "DAM #2.1", "DAM #2.2");
		int[] columns = { 6, 7, 8, 9, 16 }; // Src, Dst, Pos, Cmd, Comment
		for (int i = 0; i < 6; i++) { // the position of the destination, else of the source
			assertRow("data of " + uid(i), columns, uid(i), "00C0FFEE", positions.get(i), "CMD_RTL_DATA", cfgUid + ", CfgOK: true");
			assertRow("configuration of " + uid(i), columns, "00C0FFEE", uid(i), positions.get(i), "CMD_CFG", cfgUid);
			assertRow("announce of " + uid(i), columns, uid(i), "00C0FFEE", positions.get(i), "CMD_ANNOUNCE", "CfgUID: 00000000, CfgOK: false");
		}
		assertRow("the CU's clock to all", columns, "00C0FFEE", "FFFFFFFF", "", "CMD_SET_RTC", cfgUid);
		String spare = String.format("%08X", SnifferStandIn.spareUid(mSite));
		assertRow("enquiry reply", new int[] { 6, 8, 9, 14 }, spare, "", "CMD_BL_ENQUIRY", "DAM");
		assertTrue(mRows.stream().anyMatch(r -> r[9].equals("CMD_EVENT")), "an event");
		for (String[] r : mRows) {
			assertEquals(lqi(r[4]), r[5], "LQI");
			String alarm = r[14].equals("DAM") ? "ALARM_UNDER_VOLTAGE" : "ALARM_OVER_DISCHARGE_CURRENT";
			assertTrue(!r[9].equals("CMD_EVENT") || r[16].matches(cfgUid + ", CfgOK: true, " + alarm + "_(START|END)"), r[16]);
		}
		assertEquals("0", mResults.get("channel2"), "nothing heard on channel 2");
		assertNotEquals("0", mResults.get("channel1"), "heard again on channel 1");
		assertEquals("CMD_EVENT", mResults.get("filtered"));
	}

	@Test
	void headersEventNamesAndPositionsDecode() {
		byte[] frame = { 24, 0, (byte) 0xC4, 123, (byte) 0xCD, (byte) 0xAB, 0, 0, 0x78, 0x56, 0x34, 0x12, // RF header
				0x21, 12, 0, 1, 3, 0, 2, 1, 0x44, 0x33, 0x22, 0x11, 2, 0 }; // BM header, event id
		DataConvert.Offset offset = new DataConvert.Offset();
		RfPktHeader rf = new RfPktHeader(frame, offset);
		assertEquals(List.of(24, 0, -60, 123, 0xABCDL, 0x12345678L),
				List.of(rf.getLen(), rf.getPort(), rf.getRssi(), rf.getLqi(), rf.getSrc(), rf.getDst()));
		BmPktHeader bm = new BmPktHeader(frame, offset);
		assertEquals(List.of(BmPktHeader.CMD.CMD_EVENT, 12, 1, 3, DeviceType.DAM, 1, 0x11223344L), List.of(bm.getCmd(), bm.getLen(),
				bm.getOptCount(), bm.getHandle(), bm.getDeviceType(), bm.getStatus(), bm.getCfgUid()));
		assertEquals(EVENT_ID.ALARM_UNDER_VOLTAGE_START, EVENT_ID.lookup(DataConvert.getU16(frame, offset.getValue())));
		assertEquals(EVENT_ID.UNDEFINED, EVENT_ID.lookup(0x7777));
		assertTrue(BmPktHeader.CMD.lookup(0x81).isBootloader() && !BmPktHeader.CMD.lookup(0x21).isBootloader());
		CfgSystem site = SnifferStandIn.site(0x00C0FFEE, 2, 3); // Pos: positions in a configuration of 3 DAMs a string
		assertEquals(List.of("IDAM #2", "DAM #1.3", "DAM #2.1", "", ""), Stream.of(0x11000002L, 0x22000003L, 0x22000004L,
				SnifferStandIn.spareUid(site), 0x00C0FFEEL).map(site::getBmDamNameAndPositionFromUid).toList());
	}

	/** A frame that arrives in two parts is read whole; a connection the device closes still disconnects */
	@Test
	void framesSplitAcrossReadsAreShownWholeAndAClosedConnectionDisconnects(@TempDir File dir) throws Exception {
		byte[] frame = { 0x10, 0, 30, 0, 0, 0, 0, 0, 24, 0, (byte) 0xC4, 123, (byte) 0xCD, (byte) 0xAB, 0, 0, 0x78, 0x56, 0x34, 0x12,
				0x21, 12, 0, 1, 3, 0, 2, 1, 0x44, 0x33, 0x22, 0x11, 2, 0 }; // CMD_RF_PKT: time, RF header, BM header, event id
		for (String kind : new String[] { "swing", "fx" }) {
			try (ServerSocket server = new ServerSocket()) {
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SnifferStandIn.PORT));
				Thread device = new Thread(() -> {
					try (Socket socket = server.accept()) {
						OutputStream out = socket.getOutputStream();
						out.write(frame, 0, 14);
						out.flush();
						Thread.sleep(500);
						out.write(frame, 14, frame.length - 14);
						out.write(frame);
						out.flush();
						Thread.sleep(500);
					} catch (Exception e) { // closed
					}
				});
				device.start();
				mRows.clear();
				File out = new File(dir, kind + ".txt");
				Process run = new ProcessBuilder("java", "-Djava.util.prefs.userRoot=" + dir, "-cp", System.getProperty("java.class.path"),
						getClass().getName(), "split", kind).redirectOutput(out).redirectError(new File(dir, kind + ".err")).start();
				boolean ended = run.waitFor(60, TimeUnit.SECONDS);
				run.destroyForcibly();
				List<String> lines = Files.readAllLines(out.toPath());
				assertTrue(ended, kind + " did not disconnect: " + lines);
				assertEquals(List.of("row\t0000ABCD\tCMD_EVENT", "row\t0000ABCD\tCMD_EVENT", "button\tConnect"), lines, kind);
			}
		}
	}

	/** The child of the test above: connects the sniffer, prints its rows once the device has closed, disconnects */
	@SuppressWarnings("unchecked")
	private static void split(String kind) throws Exception {
		if (kind.equals("swing")) {
			Sniffer.main(new String[0]);
			Sniffer s = (Sniffer) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
			JTable table = (JTable) ((JScrollPane) s.getComponent(4)).getViewport().getView();
			JButton connect = (JButton) s.getComponent(1);
			EventQueue.invokeAndWait(() -> {
				((JTextField) s.getComponent(0)).setText("127.0.0.1");
				connect.doClick();
			});
			Thread.sleep(2000); // the device has sent both frames and closed
			EventQueue.invokeAndWait(() -> {
				IntStream.range(0, table.getModel().getRowCount()).forEach(r -> System.out.println(String.format("row\t%08X\t%s",
						table.getModel().getValueAt(r, 6), table.getModel().getValueAt(r, 8))));
				connect.doClick(); // Disconnect
				System.out.println("button\t" + connect.getText());
			});
			System.exit(0);
		}
		SnifferFx.main(new String[0]);
		await(() -> onFx(() -> Window.getWindows().stream().anyMatch(Window::isShowing)));
		Window window = onFx(() -> Window.getWindows().get(0));
		PnlSnifferFx pnl = (PnlSnifferFx) window.getScene().getRoot();
		List<javafx.scene.Node> bar = ((FlowPane) pnl.getBottom()).getChildren();
		fxDo(() -> {
			((TextField) bar.get(0)).setText("127.0.0.1");
			click(bar.get(1));
		});
		Thread.sleep(2000);
		fxDo(() -> {
			pnl.getTableRows().forEach(r -> System.out.println("row\t" + r.getSrc() + "\t" + r.getCmd()));
			click(bar.get(1)); // Disconnect
			System.out.println("button\t" + ((Button) bar.get(1)).getText());
			window.hide();
		});
	}

	private String uid(int module) {
		return String.format("%08X", module < 2 ? mSite.getStrings()[module].getUid() : mSite.getDams()[module - 2].getUid());
	}

	/** The stand-in's link quality for an RSSI */
	private static String lqi(String rssi) {
		return "" + Math.min(127, 2 * (Integer.parseInt(rssi) + 110));
	}

	/** Some row shows these values in these columns. */
	private void assertRow(String what, int[] columns, String... values) {
		assertTrue(mRows.stream().anyMatch(r -> Arrays.equals(values, IntStream.of(columns).mapToObj(c -> r[c]).toArray())), what);
	}

	/** Runs main in a JVM of its own against the stand-in and reads what it printed. */
	private void run(File dir, String... args) throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "needs a display (Xvfb)");
		SnifferStandIn standIn = new SnifferStandIn(InetAddress.getLoopbackAddress(), SnifferStandIn.PORT, mSite, 1, 100);
		standIn.start();
		try {
			File out = new File(dir, "out.txt"), err = new File(dir, "err.txt"); // err: the sniffer's log
			ProcessBuilder pb = new ProcessBuilder(Stream.concat(Stream.of("java", "-Djava.util.prefs.userRoot=" + dir, "-cp",
					System.getProperty("java.class.path"), getClass().getName()), Stream.of(args)).toList()).redirectOutput(out).redirectError(err);
			pb.environment().put("HOME", dir.getPath()); // the file dialog's recent files
			Process run = pb.start();
			boolean ended = run.waitFor(120, TimeUnit.SECONDS);
			run.destroyForcibly();
			assertTrue(ended, "the sniffer did not finish");
			String log = Files.readString(err.toPath());
			assertEquals(0, run.exitValue(), log.substring(Math.max(0, log.length() - 3000)));
			for (String line : Files.readAllLines(out.toPath())) {
				String[] cells = line.split("\t", -1);
				if (cells[0].equals("row")) {
					mRows.add(Arrays.copyOfRange(cells, 1, cells.length));
				} else {
					mResults.put(cells[0], cells[1]);
				}
			}
			assertEquals(List.of("0", "Connect"), List.of(mResults.get("cleared"), mResults.get("button")));
			await(() -> standIn.getClientCount() == 0);
			assertEquals(0, standIn.getClientCount(), "Disconnect closes the connection");
		} finally {
			standIn.stop();
		}
	}

	/** "swing": Sniffer.main, or "fx" and a configuration file: SnifferFx.main; then each control in turn. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("split")) {
			split(args[1]);
			return;
		}
		if (args.length > 1) {
			fx(args[1]);
			return;
		}
		Sniffer.main(new String[0]); // returns once its frame is shown
		Sniffer s = (Sniffer) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
		JTable table = (JTable) ((JScrollPane) s.getComponent(4)).getViewport().getView();
		JButton connect = (JButton) s.getComponent(1);
		EventQueue.invokeAndWait(() -> {
			((JTextField) s.getComponent(0)).setText("127.0.0.1");
			connect.doClick();
		});
		Callable<Set<String>> cmds = () -> {
			Set<String> shown = new TreeSet<>();
			EventQueue.invokeAndWait(() -> IntStream.range(0, table.getRowCount()).forEach(r -> shown.add("" + table.getValueAt(r, 8))));
			return shown;
		};
		await(() -> cmds.call().containsAll(List.of("CMD_EVENT", "CMD_BL_DATA")));
		EventQueue.invokeAndWait(() -> {
			IntStream.range(0, table.getRowCount()).forEach(r -> System.out.println("row\t" + shown(table, r)));
			List<String> cells = new ArrayList<>(List.of(shown(table, 0).split("\t", -1)));
			cells.add(0, cells.remove(13));
			table.moveColumn(13, 0); // the person drags DeviceType to the front
			System.out.println("moved\t" + shown(table, 0).equals(String.join("\t", cells)));
			table.moveColumn(0, 13);
			((JTextField) s.getComponent(3)).setText("CMD_EVENT|CMD_BL_ENQ");
		});
		System.out.println("filtered\t" + String.join(" ", cmds.call()));
		EventQueue.invokeAndWait(() -> {
			((JTextField) s.getComponent(3)).setText("");
			((JButton) s.getComponent(2)).doClick(); // Clear Table
			System.out.println("cleared\t" + table.getRowCount());
			connect.doClick(); // Disconnect
			System.out.println("button\t" + connect.getText());
		});
		System.exit(0);
	}

	/** A row's cells as the table shows them */
	private static String shown(JTable table, int r) {
		return IntStream.range(0, table.getColumnCount()).mapToObj(c -> ((JLabel) table.prepareRenderer(table.getCellRenderer(r, c), r, c)).getText())
				.collect(Collectors.joining("\t"));
	}

	@SuppressWarnings("unchecked")
	private static void fx(String config) throws Exception {
		SnifferFx.main(new String[0]);
		await(() -> onFx(() -> Window.getWindows().stream().anyMatch(Window::isShowing)));
		Window window = onFx(() -> Window.getWindows().get(0));
		PnlSnifferFx pnl = (PnlSnifferFx) window.getScene().getRoot();
		List<javafx.scene.Node> bar = ((FlowPane) pnl.getBottom()).getChildren(); // address, Connect, Clear, Load config, label, channel
		TableView<PnlSnifferFx.Row> table = (TableView<PnlSnifferFx.Row>) pnl.getCenter();
		Callable<Set<String>> cmds = () -> onFx(() -> table.getItems().stream().map(PnlSnifferFx.Row::getCmd)
				.collect(Collectors.toCollection(TreeSet::new)));
		fxDo(() -> {
			((TextField) bar.get(0)).setText("127.0.0.1");
			click(bar.get(1));
		});
		await(() -> cmds.call().containsAll(List.of("CMD_EVENT", "CMD_BL_DATA")));
		// Load config: the file dialog opens over the window's centre, where a click gives it the keys
		Platform.runLater(() -> click(bar.get(3))); // its dialog waits for an answer
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.delay(1500);
		robot.mouseMove((int) (window.getX() + window.getWidth() / 2), (int) (window.getY() + window.getHeight() / 2));
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		type(robot, "/"); // opens the location field (keys typed at once are lost: type the path again)
		robot.delay(1000);
		robot.keyPress(KeyEvent.VK_CONTROL);
		type(robot, "a");
		robot.keyRelease(KeyEvent.VK_CONTROL);
		type(robot, config + "\n");
		await(() -> onFx(() -> table.getItems().stream().anyMatch(r -> !r.getPos().isEmpty())));
		Spinner<Integer> channel = (Spinner<Integer>) bar.get(5);
		fxDo(() -> {
			for (PnlSnifferFx.Row r : table.getItems()) { // as shown
				System.out.println("row\t" + table.getColumns().stream().map(c -> "" + c.getCellData(r)).collect(Collectors.joining("\t")));
			}
			channel.getValueFactory().setValue(2);
		});
		for (int c : new int[] { 2, 1 }) {
			Thread.sleep(700); // the frames already sent arrive
			int before = onFx(() -> table.getItems().size());
			Thread.sleep(1000);
			System.out.println("channel" + c + "\t" + (onFx(() -> table.getItems().size()) - before));
			fxDo(() -> channel.getValueFactory().setValue(1));
		}
		TextField filter = (TextField) ((HBox) pnl.getTop()).getChildren().get(1);
		fxDo(() -> filter.setText("CMD_EV"));
		System.out.println("filtered\t" + String.join(" ", cmds.call()));
		fxDo(() -> {
			filter.setText("");
			click(bar.get(2)); // Clear
			System.out.println("cleared\t" + pnl.getTableRows().size());
			click(bar.get(1)); // Disconnect
			System.out.println("button\t" + ((Button) bar.get(1)).getText());
			window.hide(); // the start ends the program
		});
	}

	/** Waits until done, 30 s at most. */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
		}
	}

	private static <T> T onFx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(60, TimeUnit.SECONDS);
	}

	private static void fxDo(Runnable task) throws Exception {
		onFx(Executors.callable(task));
	}

	/** A click of the mouse on the node: its handlers take clicks, not actions. */
	private static void click(javafx.scene.Node node) {
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true,
				false, false, true, false, true, null));
	}

	private static void type(Robot robot, String text) {
		for (char c : text.toCharArray()) {
			int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
			robot.keyPress(key);
			robot.keyRelease(key);
		}
	}
}
