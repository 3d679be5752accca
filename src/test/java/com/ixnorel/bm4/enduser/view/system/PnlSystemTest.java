package com.ixnorel.bm4.enduser.view.system;

import static com.ixnorel.bm4.enduser.view.Components.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.ctrl.*;
import com.ixnorel.bm4.enduser.model.*;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.view.Components;
import com.ixnorel.common.lib.intruments.JVerticalGauge;
import com.ixnorel.stubs.CuStandIn;
import com.toedter.calendar.JDateChooser;
import java.awt.*;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.swing.*;
import javax.swing.tree.*;
import org.junit.jupiter.api.*;

/**
 * The System Overview tab's jobs against the CU stand-in on loopback (2 simulated IDAMs with 2 and 1
 * DAMs, a spare IDAM and DAM, a measure every 200 ms, a log record every second): PnlSystem and its
 * panels, menus and dialogs driven as the user drives them, and the Cu calls they make. DAM #1.1 is
 * configured with a Ri max of 1 mOhm, so its "Ri too high" alarm is on from the first measure.
 */
class PnlSystemTest {

	/**
	 * alarmOn compares an alarm label's foreground with this colour; a label in any other colour
	 * counts as off.
	 */
	private static final Color ALARM_ON = new Color(220, 0, 0);
	private static final EventTag.EVENT_ID LINK_DOWN = EventTag.EVENT_ID.EVENT_RF_LINK_DOWN_START;
	/**
	 * A link that comes back is logged as the end of its down period, so LINK_UP is the DOWN_END
	 * event.
	 */
	private static final EventTag.EVENT_ID LINK_UP = EventTag.EVENT_ID.EVENT_RF_LINK_DOWN_END;
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty queue that the
	 * installer's and mCu's listeners both fill.
	 */
	private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
	private CuStandIn mStandIn;
	private Cu mCu;
	private PnlSystem mPnl;
	/**
	 * The automatic-update setting is global, so it is saved here and restored in stop, and one
	 * test's switch cannot leak into the next.
	 */
	private boolean mAutomatic;

	@BeforeAll
	static void database() {
		Loopback.embeddedDatabase();
	}

	@BeforeEach
	void connect() throws Exception {
		mAutomatic = CfgSw.isDeviceUpdateAutomatic();
		CfgSw.setIsDeviceUpdateAutomatic(false); // the Help tab's setting
		// The shape must match sample(): the tree checks expect two strings holding 2 and 1 DAMs.
		mStandIn = Loopback.standIn(options -> {
			options.modules = "2,1";
			options.spares = "1,1";
			options.discoverIntervalMs = 50;
			options.rtlIntervalMs = 200;
		});
		DiscoverDescriptor descriptor = new DiscoverDescriptor();
		descriptor.setUid(mStandIn.getUid());
		Cu installer = new Cu(); // the CU was configured before
		// Only onConfigSetFinished is queued, so the next event taken is the result of configSet.
		installer.addListenerConfig(events(Cu.IConfig.class, "onConfigSetFinished"));
		installer.connect(Loopback.com(descriptor));
		installer.configSet(sample(), false, false);
		assertEquals(RESULT.SUCCESS, next("configuration stored"));
		installer.disconnect();
		mCu = new Cu();
		onEdt(() -> mPnl = new PnlSystem(mCu));
		mCu.addListenerConfig(events(Cu.IConfig.class, "onConfigSetFinished", "onConfigGetFinished"));
		// The data-sent events carry byte counts as Integers; the completed events carry a RESULT.
		mCu.addListenerUpdateDevice(events(Cu.IUpdateDevice.class, "onUpdateDeviceDataSent", "onUpdateDeviceCompleted"));
		mCu.connect(Loopback.com(descriptor));
		mCu.configGet(); // as the main window does once connected
		assertEquals(RESULT.SUCCESS, next("configuration read"));
		// Six rows mean the CU, two strings and three DAMs are all visible, so the tree starts
		// fully expanded.
		until("the tree", () -> labels().size() == 6 && mPnl.isConnected());
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
		CfgSw.setIsDeviceUpdateAutomatic(mAutomatic); // once no status can start an update
		// Only one test turns developer mode on, and it is reset here whatever that test's
		// outcome.
		CfgSw.setIsDevelopperMode(false);
	}

	@Test
	void theLiveViewIsBuiltFromTheConfigurationAndFolds() throws Exception {
		// Labels have their HTML stripped. Rows go CU, string #1, its two DAMs, string #2, its
		// DAM, each prefixed with its position in its parent.
		assertEquals(List.of("00C0FFEE", "#1: 40000001", "#1: 21000101", "#2: 21000102", "#2: 40000002",
				"#1: 21000201"), labels());
		until("the modules' status", () -> texts(panel(1)).stream().filter("1.00"::equals).count() == 2
				&& texts(panel(5)).contains("1.00"));
		// Row 2 is DAM #1.1, whose Ri max of 1 turns its icon red and lights "Ri too high".
		until("the alarm scan", () -> icons(2).contains("/battery-r.png") && alarmOn(panel(2), "Ri too high"));
		assertTrue(icons(5).contains("/battery-g.png"), "DAM #2.1 stays within its limits");
		// "2" and "3" come from setStringCount(2) and setDamCount(3).
		assertTrue(texts(panel(0)).containsAll(List.of("Plant 7", "2", "3")), "counts and site of the CU");
		// Collapsing from a DAM's menu folds the whole tree down to the CU row; expanding from the
		// CU row brings back all six rows.
		menu(3, "Collapse all");
		assertEquals(1, tree().getRowCount());
		menu(0, "Expand all");
		assertEquals(6, tree().getRowCount());
	}

	@Test
	void liveDataReachTheGaugesChartsAlarmsAndEventLogs() throws Exception {
		click("Start RTL");
		// A gauge above zero on row 3, DAM #1.2, shows that the first live data have arrived.
		until("live data", () -> button("Stop RTL") != null && icons(3).contains("/rtl.png") && gauge(3, 4) > 0);
		// The units shown: volts, degrees C, milliohms and amperes, in the ranges the configuration sets
		assertTrue(gauge(3, 4) > 10.6 && gauge(3, 4) < 14.8, "voltage " + gauge(3, 4));
		// On a DAM panel the gauges are indexed 0 Ri, 3 current, 4 voltage, 5 temperature, as the
		// messages name them.
		assertTrue(gauge(3, 5) > -6 && gauge(3, 5) < 52, "temperature " + gauge(3, 5));
		assertTrue(gauge(3, 0) >= 4.8 && gauge(3, 0) <= 8.4, "Ri " + gauge(3, 0));
		assertTrue(Math.abs(gauge(3, 3)) <= 31.3, "current " + gauge(3, 3));
		// With each battery between 10.6 and 14.8 V, a string of two sums to 21.2 to 29.6 V. Its
		// label therefore matches two digits starting with 2, such as "25.31V".
		until("the string's statistics", () -> texts(panel(1)).stream().anyMatch(t -> String.valueOf(t).matches("2[0-9]\\.[0-9]{2}V")));
		// A module's restart in the logs of its DAM and of its string, with the filter and clear
		mCu.resetDevice(0x21000101L);
		// The first JTable on DAM #1.1's panel is its event log.
		JTable log = all(panel(2), JTable.class).get(0);
		until("the link down and up again", () -> logged(log).containsAll(List.of(LINK_DOWN, LINK_UP)));
		// String #1's log also collects the events of its DAMs.
		assertTrue(logged(all(panel(1), JTable.class).get(0)).containsAll(List.of(LINK_DOWN, LINK_UP)));
		List<Object> down = row(log, logged(log).indexOf(LINK_DOWN));
		// The cells are type, position with a trailing space, uid in hex, event and an empty fifth
		// cell.
		assertEquals(List.of(DeviceType.DAM, "#1.1 ", "21000101", LINK_DOWN, ""), down.subList(0, 5));
		// The filter is a substring match, so "LINK_DOWN_E" keeps only EVENT_RF_LINK_DOWN_END.
		onEdt(() -> all(panel(2), JTextField.class).get(0).setText("LINK_DOWN_E"));
		// row reads through the JTable view and sees the filter, whereas logged reads the model
		// and sees every event.
		assertEquals(List.of(LINK_UP), List.of(row(log, 0).get(3)));
		onEdt(() -> Components.button(panel(2), "Clear logs").doClick());
		// Clearing empties the model, and the log tab at index 1 is retitled with the new count.
		assertEquals(List.of(0, "Log (0)"), List.of(log.getModel().getRowCount(), all(panel(2), JTabbedPane.class).get(0).getTitleAt(1)));
		click("Stop RTL");
		until("the end of live data", () -> button("Start RTL") != null && !icons(3).contains("/rtl.png"));
	}

	@Test
	void liveDataAndEventsAreSavedToADatabase() throws Exception {
		click("Start RTL");
		// The timestamp gives each run a schema of its own in the embedded database.
		String name = "RTL_TEST_" + System.currentTimeMillis();
		// The click opens a modal name dialog and blocks, so it is queued with invokeLater; onEdt
		// would wait for the dialog to close.
		EventQueue.invokeLater(() -> button("Start save to database").doClick()); // asks for a name
		until("the name asked", () -> dialog("Save as") != null);
		onEdt(() -> {
			all(dialog("Save as"), JTextField.class).get(0).setText(name);
			Components.button(dialog("Save as"), "OK").doClick();
		});
		until("saving", () -> button("Stop save to database") != null);
		mCu.resetDevice(0x21000102L); // the module restarts: its link goes down and up again
		// Panel 3 is DAM #1.2, the module whose uid was reset.
		until("the link down and up again", () -> logged(all(panel(3), JTable.class).get(0)).contains(LINK_UP));
		click("Stop save to database");
		// Each recording is written to the schema "BM_" + name, and each of its tables must hold
		// at least two rows.
		try (Connection db = DriverManager.getConnection(Loopback.DB, "sa", ""); Statement sql = db.createStatement()) {
			for (String table : new String[] { "STRINGS", "DAMS", "EVENTS" }) {
				ResultSet rows = sql.executeQuery("SELECT COUNT(*) FROM BM_" + name + "." + table);
				rows.next();
				assertTrue(rows.getInt(1) >= 2, table + ": " + rows.getInt(1));
			}
			// Exactly one down and one up for the reset module means each reset logs one pair.
			ResultSet events = sql.executeQuery("SELECT COUNT(*) FROM BM_" + name + ".EVENTS WHERE DEVICE_UID = " + 0x21000102L
					+ " AND EVENT_ID IN (" + 0x100 + ", " + 0x101 + ")"); // EVENT_RF_LINK_DOWN_START, _END
			events.next();
			assertEquals(2, events.getInt(1));
		}
	}

	@Test
	void firmwareGoesToTheModuleChunkByChunkAndItsErrorsAreReplied() throws Exception {
		// Row 3 is DAM #1.2.
		PnlDam dam = (PnlDam) node(3);
		// The update shows a modal dialog and blocks its caller, so it runs on a thread of its
		// own.
		new Thread(() -> dam.updateDamFirmware(null, Info.getDamFw())).start(); // a modal dialog until the end
		// The dialog is kept in an array so the lambda can assign it.
		Dialog[] dialog = new Dialog[1];
		until("the update dialog", () -> (dialog[0] = dialog("Updating DAM #1.2: 21000102, please wait...")) != null);
		List<Object> sent = new ArrayList<>();
		// Byte counts arrive as Integers. The first non-Integer event, the completion result, ends
		// the loop and is consumed with it.
		for (Object e = next("data sent"); e instanceof Integer; e = next("data sent")) {
			sent.add(e);
		}
		// Ten chunks of 32 bytes: 10 × 32 = 320 bytes in all.
		assertEquals(List.of(32, 64, 96, 128, 160, 192, 224, 256, 288, 320), sent); // bytes, as DlgUpdate counts them
		until("the dialog's end", () -> !dialog[0].isShowing());
		assertEquals("Updating DAM #1.2: 21000102, 100% done.", dialog[0].getTitle());
		assertEquals("1.10", module(0x21000102L).getFwVersion().toString());
		until("its new version", () -> texts(panel(3)).contains("1.10"));
		// An IDAM image is refused by a DAM (WRONG_DEVICE_TYPE), an unknown module by the CU (NO_DEVICE)
		mCu.updateDevice(DeviceType.DAM, 0x21000201L, Info.getIdamFw());
		// Any data-sent counts are skipped until the refusal's RESULT arrives; the version check
		// after the loop shows the module was left unchanged.
		while (!(next("refused") instanceof RESULT)) {
		}
		assertEquals("1.00", module(0x21000201L).getFwVersion().toString());
		mCu.updateDevice(DeviceType.DAM, 0x21000999L, Info.getDamFw());
		// For an unknown uid the first event must already be a non-success result.
		assertNotEquals(RESULT.SUCCESS, next("no such module"));
	}

	@Test
	void replacedModulesAndBatteryAreWrittenBackToTheConfiguration() throws Exception {
		// Index 1 is 21000102, which the tree later shows replaced by the spare 2100FF01.
		DlgReplaceDam dam = onEdt(() -> new DlgReplaceDam(mPnl, mCu, 1));
		onEdt(() -> Components.button(dam, "Start discover").doClick());
		until("the new DAM found", () -> "2100FF01".equals(all(dam, JTextField.class).get(0).getText()));
		onEdt(() -> Components.button(dam, "OK").doClick());
		assertEquals(RESULT.SUCCESS, next("DAM replaced"));
		// Index 1 is string #2's IDAM 40000002, replaced by the spare 4000FF01.
		DlgReplaceIdam idam = onEdt(() -> new DlgReplaceIdam(mPnl, mCu, 1));
		onEdt(() -> Components.button(idam, "Start discover").doClick());
		until("the new IDAM found", () -> "4000FF01".equals(all(idam, JTextField.class).get(0).getText()));
		onEdt(() -> Components.button(idam, "OK").doClick());
		assertEquals(RESULT.SUCCESS, next("IDAM replaced"));
		until("the new tree", () -> labels().equals(List.of("00C0FFEE", "#1: 40000001", "#1: 21000101", "#2: 2100FF01",
				"#2: 4000FF01", "#1: 21000201")));
		// Handle 0 is string #1's IDAM, whose discharge cycles are recorded into this array.
		long[] cycles = new long[1]; // as the last status of string #1's IDAM counts them
		mCu.addListenerBmDamStatus(on(Cu.IBmDamStatus.class, (callback, args) -> {
			if (callback.equals("onIdamStatusUpdate") && ((BmPktHeader) args[0]).getHandle() == 0) {
				cycles[0] = ((StatusIdam) args[1]).getStatistic().getDischargeCycles();
			}
		}));
		DlgReplaceBattery battery = onEdt(() -> new DlgReplaceBattery(mPnl, mCu, 0));
		Thread.sleep(1000); // its IDAM's status, asked every 250 ms
		onEdt(() -> {
			all(battery, JDateChooser.class).get(0).setDate(new SimpleDateFormat("yyyy-MM-dd").parse("2025-01-02"));
			Components.button(battery, "OK").doClick();
		});
		assertEquals(RESULT.SUCCESS, next("battery replaced"));
		CfgDam stored = mCu.getConfig().getDams()[0];
		// 2025-01-02 is stored and shown day first as 02/01/2025.
		assertEquals("02/01/2025", stored.getBatteryInstallationDate().toString());
		// DAM #1.1's gauge 2 counts cycles since the replacement, floored at zero. For example, 15
		// cycles with a delta of 15 show 0.
		until("the cycles counted from the replacement",
				() -> gauge(2, 2) == Math.max(0, cycles[0] - stored.getChargeCyclesDelta()));
	}

	@Test
	void developerModeUpdatesTheDamsFromOneOnAndOffersTheWholeSystem() throws Exception {
		CfgSw.setIsDevelopperMode(true);
		List<String> cu = new ArrayList<>();
		// Only enabled items are collected.
		onEdt(() -> Arrays.stream(((PnlCu) node(0)).getPopupMenu().getComponents())
				.filter(c -> c.isEnabled()).forEach(c -> cu.add(((JMenuItem) c).getText())));
		assertEquals(List.of("Expand all", "Collapse all", "Update all devices", "Update webserver files"), cu);
		// Started from DAM #1.2, the update covers #1.2 and #2.1 and leaves #1.1 untouched.
		menu(3, "Update all DAM from here");
		until("the DAMs from #1.2 on updated", () -> module(0x21000201L).getFwVersion().toString().equals("1.10")
				&& !mPnl.isUpdateInProgress());
		assertEquals(List.of("1.00", "1.10"), List.of(module(0x21000101L).getFwVersion().toString(),
				module(0x21000102L).getFwVersion().toString()));
	}

	@Test
	void aModuleOlderThanTheBundledFirmwareIsUpdatedWhenItsStatusArrives() throws Exception {
		// This precondition compares the module's version with the bundled IDAM firmware's.
		assertTrue(module(0x40000001L).getFwVersion().isNewer(Info.getIdamFwInfo().getVersion()));
		CfgSw.setIsDeviceUpdateAutomatic(true);
		until("the automatic update", () -> "1.10".equals(module(0x40000001L).getFwVersion().toString()));
		// Automatic updates are switched off again once the first one lands, so no further update
		// starts. The wait that follows keeps disconnect from running during the update.
		CfgSw.setIsDeviceUpdateAutomatic(false);
		until("its end", () -> !mPnl.isUpdateInProgress());
	}

	@Test
	void alarmBitsLightTheirAlarms() throws Exception {
		PnlDam dam = onEdt(() -> new PnlDam(mCu, 0, 9, 0x21000999L)); // as a DAM of the tree, no CU writing to it
		onEdt(() -> {
			dam.onAlarmsUpdate(new AlarmsDam(0x01 | 0x08)); // CMD_RTL_ALARMS_UPDATE bits
			dam.onAlarmsUpdate(new AlarmsIdam(0x02));
		});
		// The DAM bits and the IDAM bit together must light exactly three of the seven alarms on
		// the one panel.
		for (String alarm : new String[] { "Under Voltage", "Over Voltage", "Under Temperature", "Over Temperature",
				"Ri too high", "Over Charge Current", "Over Discharge Current" }) {
			assertEquals(Set.of("Under Voltage", "Over Temperature", "Over Discharge Current").contains(alarm), alarmOn(dam, alarm), alarm);
		}
	}

	@Test
	void aUnitSwitchBeforeTheFirstStatisticsIsTakenByTheCuPanel() throws Exception {
		PnlCu cu = onEdt(() -> new PnlCu(mCu)); // as the tree's, before its first statistics
		boolean fahrenheit = CfgSw.isShowFahreneit();
		try {
			// The test passes when switching units before any statistics raises nothing.
			onEdt(() -> CfgSw.setIsShowFahreneit(!fahrenheit)); // the Help tab's setting
		} finally {
			onEdt(() -> {
				// The panel's components are cleared before the unit setting is restored.
				cu.clearComponents();
				CfgSw.setIsShowFahreneit(fahrenheit);
			});
		}
	}

	/** 2 strings with 2 and 1 DAMs (the simulated modules), a log record a second, one battery model */
	private static CfgSystem sample() throws Exception {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setUid(0x00C0FFEEL);
		cfg.getCu().setSiteName("Plant 7");
		cfg.getCu().setStringCount(2);
		cfg.getCu().setDamCount(3);
		cfg.getCu().setRefreshTime(1);
		// The order of the uids matches the tree's DAM rows.
		long[] dams = { 0x21000101L, 0x21000102L, 0x21000201L };
		// Three string entries get uids, but only two strings are counted. i / 2 puts DAMs 0 and 1
		// in string 0 and DAM 2 in string 1.
		for (int i = 0; i < 3; i++) {
			cfg.getStrings()[i].setUid(0x40000001L + i);
			cfg.getStrings()[i].setOverChargeCurrent(20);
			cfg.getStrings()[i].setOverDischargeCurrent(25);
			cfg.getDams()[i].setUid(dams[i]);
			cfg.getDams()[i].setStringIndex(i / 2);
			cfg.getDams()[i].setBatteryInstallationDate(new ShortDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15")));
		}
		cfg.getDams()[0].setRiMax(1); // mOhm: always too high
		// With its Ri check disabled, DAM #2.1 keeps a green icon.
		cfg.getDams()[2].setRiMax(CfgDam.RI_MAX_DISABLED);
		CfgBattery battery = cfg.getBatteries()[0];
		battery.setVnom(12);
		battery.setVmin(11.8f);
		battery.setVmax(13.6f);
		battery.setRiNom(6);
		battery.setTemperatureMin(10);
		battery.setTemperatureMax(35);
		return cfg;
	}

	private CuStandIn.Module module(long uid) {
		return mStandIn.getModules().stream().filter(m -> m.uid == uid).findFirst().get();
	}

	private JTree tree() {
		return all(mPnl, JTree.class).get(0);
	}

	/** The panel of a tree row: 0 the CU, 1 string #1, 2 and 3 its DAMs, 4 string #2, 5 its DAM */
	private Object node(int row) throws Exception {
		Object[] node = new Object[1];
		// Rows count only visible nodes, so a collapsed tree shifts these indexes. The node's user
		// object is the row's panel.
		onEdt(() -> node[0] = ((DefaultMutableTreeNode) tree().getPathForRow(row).getLastPathComponent()).getUserObject());
		return node[0];
	}

	private JPanel panel(int row) throws Exception {
		return (JPanel) node(row);
	}

	/** The label of a row, with its icons' paths */
	private String icons(int row) throws Exception {
		return node(row).toString();
	}

	private List<String> labels() throws Exception {
		List<String> labels = new ArrayList<>();
		onEdt(() -> {
			for (int row = 0; row < tree().getRowCount(); row++) {
				// Tags and &nbsp; are removed before trimming, leaving text such as "#1:
				// 21000101".
				labels.add(node(row).toString().replaceAll("<[^>]*>|&nbsp;", "").trim());
			}
		});
		return labels;
	}

	/** A menu item of a row's pop-up menu, clicked */
	private void menu(int row, String item) throws Exception {
		// The row's object must implement PnlSystem.IPopupMenu, and get throws if no item has this
		// text.
		JPopupMenu menu = onEdt(() -> ((PnlSystem.IPopupMenu) node(row)).getPopupMenu());
		onEdt(() -> Arrays.stream(menu.getComponents()).map(c -> (JMenuItem) c)
				.filter(m -> item.equals(m.getText())).findFirst().get().doClick());
	}

	private double gauge(int row, int index) throws Exception {
		return onEdt(() -> all(panel(row), JVerticalGauge.class).get(index).getValue());
	}

	private boolean alarmOn(JPanel panel, String alarm) throws Exception {
		// Label 1 of each PnlAlarm holds the alarm's text, matched by prefix; get throws when no
		// alarm matches.
		return onEdt(() -> all(panel, PnlAlarm.class).stream().map(a -> all(a, JLabel.class).get(1))
				.filter(l -> l.getText().startsWith(alarm)).findFirst().get().getForeground().equals(ALARM_ON));
	}

	/** The events a log holds, filtered or not */
	private static List<Object> logged(JTable log) {
		List<Object> events = new ArrayList<>();
		for (int row = 0; row < log.getModel().getRowCount(); row++) {
			// Column 3 holds the event id.
			events.add(log.getModel().getValueAt(row, 3));
		}
		return events;
	}

	private static List<Object> row(JTable table, int row) {
		List<Object> cells = new ArrayList<>();
		for (int c = 0; c < table.getColumnCount(); c++) {
			cells.add(table.getValueAt(row, c));
		}
		return cells;
	}

	private List<String> texts(JPanel panel) throws Exception {
		return onEdt(() -> all(panel, JLabel.class).stream().map(JLabel::getText).toList());
	}

	private void click(String text) throws Exception {
		onEdt(() -> button(text).doClick());
	}

	private AbstractButton button(String text) {
		return Components.button(mPnl, text);
	}

	private Object next(String what) throws Exception {
		// After 30 s without an event the test fails with the awaited step's name.
		Object event = mEvents.poll(30, TimeUnit.SECONDS);
		assertNotNull(event, "no " + what);
		return event;
	}

	/** A Cu listener that queues the first argument of the named callbacks */
	private <T> T events(Class<T> type, String... callbacks) {
		return on(type, (callback, args) -> {
			// Callbacks not named here are dropped, and only their first argument is kept.
			if (Arrays.asList(callbacks).contains(callback)) {
				mEvents.offer(args[0]);
			}
		});
	}

	/** A Cu listener that hands each callback's name and arguments on */
	private static <T> T on(Class<T> type, java.util.function.BiConsumer<String, Object[]> callbacks) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Object's own methods are answered by the proxy itself: identity for equals, 0 for
			// hashCode and "" for toString. They never reach the callbacks.
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "";
			}
			// Every other method is passed on and returns null.
			callbacks.accept(method.getName(), args);
			return null;
		}));
	}
}
