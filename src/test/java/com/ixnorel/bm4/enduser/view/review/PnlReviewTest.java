/*
 * Drives the Data Review panel over one embedded database filled once by fill(): the configuration
 * tree, saving the configuration as XML, loading a day into each node's chart and log, the CSV
 * exports, the plot options, and the window coming back after a unit change or a failed load.
 * fill() builds the configuration, samples and events, inserts them in one transaction, and waits
 * until the listing shows the database with all 21 samples, keeping it in sDb. Each test gets a
 * fresh frame holding a new panel in developer mode. The helpers click through the Select data
 * dialog with invokeLater because its actions may be modal, wait for the tree, and read chart
 * datasets on the event thread.
 */
package com.ixnorel.bm4.enduser.view.review;

import static com.ixnorel.bm4.enduser.view.Components.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.*;
import com.ixnorel.common.lib.Rtc;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.toedter.calendar.JDateChooser;
import java.awt.*;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Data Review tab's jobs on a database that DatabaseConnector filled as System Overview does
 * (embedded H2): 2 strings, DAMs #1.1, #1.2 and #2.1, a 60 s acquisition interval. On 15/03/2024
 * from 12:00: logged samples at 0, 60 and 120 s, an IDAM live sample at 90 s, events of the CU, IDAM
 * #2 and DAM #1.2; the day before, one more sample and event that no range of the 15th shows.
 */
class PnlReviewTest {

	/**
	 * connector() switches to the embedded database before the connector is built, which is why
	 * the two steps sit in one static initializer.
	 */
	private static final DatabaseConnector CONNECTOR = connector();
	private static CfgSystem sCfg;
	private static Database sDb;
	private static long sNoon;
	private JFrame mFrame;
	private PnlReview mPnl;

	private static DatabaseConnector connector() {
		Loopback.embeddedDatabase();
		return new DatabaseConnector();
	}

	@BeforeAll
	static void fill() throws Exception {
		sCfg = new CfgSystem();
		sCfg.getCu().setUid(0x00C0FFEE);
		sCfg.getCu().setStringCount(2);
		sCfg.getCu().setDamCount(3);
		// For i = 0, 1, 2: strings 0, 1 and 0 get 40000001, 40000002 and 40000001 again, and the
		// DAMs go to strings i / 2 = 0, 0 and 1. That gives DAMs #1.1 and #1.2 on string #1 and
		// DAM #2.1 on string #2.
		for (int i = 0; i < 3; i++) {
			sCfg.getStrings()[i % 2].setUid(0x40000001L + i % 2);
			sCfg.getDams()[i].setUid(new long[] { 0x21000101L, 0x21000102L, 0x21000201L }[i]);
			sCfg.getDams()[i].setStringIndex(i / 2);
		}
		Rtc day = new Rtc(0);
		day.setDate(0, 0, 0, 15, 3, 2024);
		// Adds 12 h of seconds to the counter for the 15th to get noon.
		sNoon = day.getRtcCounter() + 12 * 3600;
		// The time-stamped name gives every run a database of its own.
		String name = "REVIEW_" + System.currentTimeMillis();
		Database created = CONNECTOR.createDatabase(name, sCfg);
		List<DataSlot> slots = new ArrayList<>();
		// Offsets from noon; -13 h falls on the 14th. The 90 s offset is skipped by both loops, so
		// 4 times 5 slots give 20 logged samples, and the live sample brings the count to the 21
		// waited for below.
		for (long t : new long[] { -13 * 3600, 0, 60, 90, 120 }) {
			for (int s = 0; s < 2 && t != 90; s++) {
				SampleDataIdamTag idam = new SampleDataIdamTag();
				idam.setRtc(new Rtc(sNoon + t));
				// String #1 gets 0, 1 and 2 A and string #2 gets 10, 11 and 12 A at 0, 60 and 120
				// s.
				idam.setCurrentAverage(s * 10 + t / 60.);
				slots.add(slot(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITHOUT_TEMP, DeviceType.IDAM, s, sCfg.getStrings()[s].getUid()));
				slots.get(slots.size() - 1).setSampleDataStringTag(idam);
			}
			for (int d = 0; d < 3 && t != 90; d++) {
				SampleDataDamTag dam = new SampleDataDamTag();
				dam.setRtc(new Rtc(sNoon + t));
				// For example DAM #2.1 (d = 2) gets 14.0, 14.1 and 14.2 V. The two DAMs of string
				// #1 sum to 25 + 2t / 600, which gives 25.0, 25.2 and 25.4.
				dam.setVoltageAverage(12 + d + t / 600.);
				dam.setTemperatureAverage(20 + d);
				dam.setRiActual(5);
				slots.add(slot(DataSlot.TYPE_ID.DAM_SAMPLE_DATA, DeviceType.DAM, d, sCfg.getDams()[d].getUid()));
				slots.get(slots.size() - 1).setSampleDataDamTag(dam);
			}
		}
		SampleDataIdamTag live = new SampleDataIdamTag(); // live data between two logged samples
		live.setRtc(new Rtc(sNoon + 90));
		live.setCurrentAverage(7);
		slots.add(slot(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITHOUT_TEMP, DeviceType.IDAM, 0, 0x40000001L));
		slots.get(slots.size() - 1).setSampleDataStringTag(live);
		// event() gives every event the UID 21000102, so each exported event line carries that
		// serial.
		event(slots, DeviceType.CU, 0, EventTag.EVENT_ID.ALARM_BUFFER_FULL, -13 * 3600);
		event(slots, DeviceType.CU, 0, EventTag.EVENT_ID.ALARM_BUFFER_FULL, 0);
		event(slots, DeviceType.IDAM, 1, EventTag.EVENT_ID.EVENT_RF_LINK_DOWN_START, 30);
		event(slots, DeviceType.DAM, 1, EventTag.EVENT_ID.EVENT_RF_LINK_DOWN_END, 60);
		CONNECTOR.startTransaction(created);
		CONNECTOR.insert(created, slots);
		CONNECTOR.endTransaction(created);
		until("the database listed", () -> {
			for (Database db : DatabaseConnector.getDatabases()) {
				// sDb is set only once the listing has the same name with all 21 samples; until
				// then it keeps its earlier value.
				sDb = db.isSameName(created) && db.getSamplesCount() == 21 ? db : sDb;
			}
			return sDb != null;
		});
	}

	private static DataSlot slot(DataSlot.TYPE_ID type, DeviceType device, int handle, long uid) {
		DataSlot slot = new DataSlot();
		slot.setTypeId(type);
		slot.setDeviceType(device);
		slot.setHandle(handle);
		slot.setUid(uid);
		return slot;
	}

	private static void event(List<DataSlot> slots, DeviceType device, int handle, EventTag.EVENT_ID id, long t) {
		slots.add(slot(DataSlot.TYPE_ID.EVENT, device, handle, 0x21000102L));
		slots.get(slots.size() - 1).setEventTag(new EventTag(id, 0, new Rtc(sNoon + t)));
	}

	@BeforeEach
	void open() throws Exception {
		// Each test starts in developer mode, and close() turns it off again.
		CfgSw.setIsDevelopperMode(true);
		onEdt(() -> {
			mFrame = new JFrame();
			mFrame.add(mPnl = new PnlReview());
			mFrame.setSize(1200, 900);
			mFrame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		CfgSw.setIsDevelopperMode(false);
		CfgSw.removeListener(mPnl); // the program's one review panel lives as long as it runs
		onEdt(() -> mFrame.dispose());
	}

	@Test
	void openDataBuildsTheTreeOfTheDatabaseConfiguration() throws Exception {
		openData();
		// The rows are the CU, string #1 with its two DAMs, and string #2 with its DAM; the loop
		// below strips the HTML tags and non-breaking spaces.
		assertEquals(List.of("00C0FFEE", "#1: 40000001", "#1.1: 21000101", "#1.2: 21000102", "#2: 40000002",
				"#2.1: 21000201"), onEdt(() -> {
					List<String> labels = new ArrayList<>();
					for (int row = 0; row < tree().getRowCount(); row++) {
						labels.add(node(row).toString().replaceAll("<[^>]*>|&nbsp;", "").trim());
					}
					return labels;
				}));
	}

	@Test
	void developerModeSavesTheConfigurationOfTheDataAsXml(@TempDir Path dir) throws Exception {
		// invokeLater because the click opens a modal dialog that would block a synchronous call;
		// select() then picks the database.
		EventQueue.invokeLater(() -> button(mPnl, "Save data config to file").doClick());
		select();
		File file = dir.resolve("site.xml").toFile();
		until("the file chooser", () -> chooser() != null);
		onEdt(() -> {
			chooser().setSelectedFile(file);
			chooser().approveSelection();
		});
		until("the file", () -> file.length() > 0);
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypesByWildcard(new String[] { "com.ixnorel.bm4.enduser.model.**" });
		// The byte forms are compared, so the XML round trip must reproduce the whole
		// configuration.
		assertArrayEquals(sCfg.getBytes(), ((CfgSystem) xstream.fromXML(file)).getBytes());
	}

	@Test
	void loadOfADayPlotsEachDeviceAndItsEvents() throws Exception {
		// A load from the CU node fills every node's chart and log.
		load(0);
		// String #1: its logged currents (not the live sample) and the sums of its DAMs' voltages
		assertEquals(Map.of("I average String #1", List.of(0.0, 1.0, 2.0), "U average String #1", List.of(25.0, 25.2, 25.4)), plotted(1));
		assertEquals(Map.of("U average DAM #2.1", List.of(14.0, 14.1, 14.2), "T average DAM #2.1", List.of(22.0, 22.0, 22.0),
				"Ri DAM #2.1", List.of(5.0, 5.0, 5.0)), plotted(5));
		// The CU's log counts all three events of the 15th, with the event of the 14th left out;
		// IDAM #2 and DAM #1.2 each count their own one.
		assertEquals(List.of("Log (3)", "Log (0)", "Log (0)", "Log (1)", "Log (1)", "Log (0)"), logTitles());
	}

	@Test
	void exportsWriteTheDayOfEachDeviceAsCsv(@TempDir Path dir) throws Exception {
		// From midnight to 23:59:59 of the 15th.
		Rtc from = new Rtc(sNoon - 12 * 3600);
		Rtc to = new Rtc(sNoon + 12 * 3600 - 1);
		File events = dir.resolve("cu.csv").toFile();
		File string = dir.resolve("string.csv").toFile();
		File dam = dir.resolve("dam.csv").toFile();
		CONNECTOR.exportEventsToCsvFile(events, sDb, from, to);
		// Index 1 is string #2, whose currents are 10, 11 and 12; index 2 is DAM #2.1.
		CONNECTOR.exportIdamLogDataToCsvFile(string, sDb, 1, from, to);
		CONNECTOR.exportDamLogDataToCsvFile(dam, sDb, 2, from, to);
		assertEquals(List.of("Date;Device;Pos;Serial;Event;Value", "15/03/2024 12:00:00;CU;;21000102;ALARM_BUFFER_FULL;UNDEFINED",
				"15/03/2024 12:00:30;IDAM;#2;21000102;EVENT_RF_LINK_DOWN_START;", "15/03/2024 12:01:00;DAM;#1.2;21000102;EVENT_RF_LINK_DOWN_END;"),
				Files.readAllLines(events.toPath()));
		assertEquals(List.of("Date;I average;I min;I max", "15/03/2024 12:00:00;10.0;0.0;0.0", "15/03/2024 12:01:00;11.0;0.0;0.0",
				"15/03/2024 12:02:00;12.0;0.0;0.0"), Files.readAllLines(string.toPath()));
		assertEquals(List.of("Date;U average;U min;U max;T average;T min;T max;Ri",
				"15/03/2024 12:00:00;14.000;0.000;0.000;22.0;20.0;20.0;5.0", "15/03/2024 12:01:00;14.100;0.000;0.000;22.0;20.0;20.0;5.0",
				"15/03/2024 12:02:00;14.200;0.000;0.000;22.0;20.0;20.0;5.0"), Files.readAllLines(dam.toPath()));
	}

	@Test
	void plotOptionsTracesColourCursorAndLogOfADam() throws Exception {
		// Row 3 is DAM #1.2.
		load(3);
		JPanel dam = onEdt(() -> (JPanel) node(3).getUserObject());
		XYPlot plot = onEdt(() -> all(dam, ChartPanel.class).get(0).getChart().getXYPlot());
		onEdt(() -> {
			// Each click toggles an option: lines go off, points come on, T average is hidden and
			// U min is shown, as the asserts below read back.
			button(dam, "Draw Line").doClick();
			button(dam, "Draw Points").doClick();
			button(dam, "T average").doClick();
			button(dam, "U min").doClick();
		});
		for (int i = 0; i < 4; i++) {
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer(i);
			assertEquals(List.of(false, true), List.of(renderer.getBaseLinesVisible(), renderer.getBaseShapesVisible()));
		}
		assertEquals(Set.of("U average DAM #1.2", "U min DAM #1.2", "Ri DAM #1.2"), plotted(3).keySet());
		// The colour button beside "U average"
		JButton colour = onEdt(() -> all(button(dam, "U average").getParent(), JButton.class).get(0));
		EventQueue.invokeLater(colour::doClick);
		until("the colour picker", () -> dialog("Pick up a color") != null);
		onEdt(() -> {
			all(dialog("Pick up a color"), JColorChooser.class).get(0).setColor(Color.MAGENTA);
			button(dialog("Pick up a color"), "OK").doClick();
		});
		until("the colour", () -> Color.MAGENTA.equals(plot.getRenderer(0).getSeriesPaint(0)));
		// The cursor at 12:01 shows the values of that second
		onEdt(() -> plot.setDomainCrosshairValue(Rtc.convertCounterToUnixEpoc(sNoon + 60)));
		until("the cursor values", () -> all(dam, JLabel.class).stream().map(JLabel::getText).toList().containsAll(List.of("13.10V", "0.00V", "5m\u2126")));
		// The last tab's title carries the cursor's time.
		assertTrue(onEdt(() -> all(dam, JTabbedPane.class).stream().anyMatch(t -> t.getTitleAt(t.getTabCount() - 1).contains("15/03/2024 12:01:00"))));
		JTable log = onEdt(() -> all(dam, JTable.class).get(0));
		assertEquals(List.of(DeviceType.DAM, "#1.2 ", "21000102", EventTag.EVENT_ID.EVENT_RF_LINK_DOWN_END),
				onEdt(() -> List.of(log.getValueAt(0, 0), log.getValueAt(0, 1), log.getValueAt(0, 2), log.getValueAt(0, 3))));
	}

	@Test
	void theTemperatureUnitSettingClosesTheOpenData() throws Exception {
		openData();
		boolean fahrenheit = CfgSw.isShowFahreneit();
		// Flipping the unit must close the data: the tree loses its model and the frame is enabled
		// again. The panel stops listening before the value is restored.
		CfgSw.setIsShowFahreneit(!fahrenheit);
		until("the tree closed", () -> tree().getModel() == null && mFrame.isEnabled());
		CfgSw.removeListener(mPnl);
		CfgSw.setIsShowFahreneit(fahrenheit);
	}

	@Test
	void dataOfMoreThan64StringsOpensItsFirst64() throws Exception {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setStringCount(65);
		cfg.getCu().setDamCount(2);
		cfg.getDams()[0].setStringIndex(0);
		cfg.getDams()[1].setStringIndex(64);
		Database created = CONNECTOR.createDatabase("REVIEW65_" + System.currentTimeMillis(), cfg);
		until("the database listed", () -> DatabaseConnector.getDatabases().stream().anyMatch(created::isSameName));
		EventQueue.invokeLater(() -> button(mPnl, "Open data").doClick());
		select(created);
		// 65 strings give 66 rows: the CU, the first 64 strings and DAM #1.1; the DAM on string
		// index 64 is not shown.
		until("the tree", () -> tree().getRowCount() == 66 && mFrame.isEnabled()); // the CU, 64 strings, DAM #1.1
	}

	@Test
	void aLoadThatFailsEnablesTheWindowAgain() throws Exception {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setStringCount(1);
		cfg.getCu().setDamCount(1);
		cfg.getCu().setRefreshTime(0); // the string's voltage loop divides by it
		Database created = CONNECTOR.createDatabase("REVIEW0_" + System.currentTimeMillis(), cfg);
		until("the database listed", () -> DatabaseConnector.getDatabases().stream().anyMatch(created::isSameName));
		EventQueue.invokeLater(() -> button(mPnl, "Open data").doClick());
		select(created);
		// Three rows: the CU, the string and its DAM; each Load must leave the frame enabled even
		// though it fails.
		until("the tree", () -> tree().getRowCount() == 3 && mFrame.isEnabled());
		for (int row = 0; row < 3; row++) {
			int r = row;
			onEdt(() -> {
				tree().setSelectionRow(r);
				button((JPanel) node(r).getUserObject(), "Load").doClick();
			});
			// Gives the load time to disable the window, so the wait below sees its end rather
			// than the state before it began.
			Thread.sleep(200);
			until("the window enabled", () -> mFrame.isEnabled());
		}
	}

	private void openData() throws Exception {
		EventQueue.invokeLater(() -> button(mPnl, "Open data").doClick());
		select();
		until("the tree", () -> tree().getRowCount() == 6 && mFrame.isEnabled());
	}

	/** The "Open" of the test's database in the Select data dialog */
	private static void select() throws Exception {
		select(sDb);
	}

	private static void select(Database db) throws Exception {
		until("Select data", () -> dialog("Select data") != null);
		JTable table = all(dialog("Select data"), JTable.class).get(0);
		for (int row = 0; row < table.getRowCount(); row++) {
			// Column 0 holds the Database, matched by name; column 7 holds its Open button.
			if (((Database) table.getValueAt(row, 0)).isSameName(db)) {
				EventQueue.invokeLater(((JButton) table.getValueAt(row, 7))::doClick); // its action may be modal
			}
		}
	}

	/** Opens the data, and loads 15/03/2024 from a node */
	private void load(int row) throws Exception {
		openData();
		onEdt(() -> tree().setSelectionRow(row));
		JPanel pnl = onEdt(() -> (JPanel) node(row).getUserObject());
		onEdt(() -> {
			for (JDateChooser date : all(pnl, JDateChooser.class)) {
				// Every date chooser of the node, from and to, is set to the 15th.
				date.setDate(new Rtc(sNoon).getDate());
			}
			button(pnl, "Load").doClick();
		});
		Thread.sleep(200);
		until("the load", () -> mFrame.isEnabled() && !plotted(row).isEmpty());
	}

	/** The values of the traces shown by a node's chart, by trace */
	private Map<String, List<Double>> plotted(int row) throws Exception {
		return onEdt(() -> {
			Map<String, List<Double>> traces = new HashMap<>();
			// Each series is keyed by its title. Values are rounded to three decimals so that sums
			// such as 25.2 compare exactly.
			XYPlot plot = all((JPanel) node(row).getUserObject(), ChartPanel.class).get(0).getChart().getXYPlot();
			for (int d = 0; d < plot.getDatasetCount(); d++) {
				XYDataset set = plot.getDataset(d);
				for (int s = 0; set != null && s < set.getSeriesCount(); s++) {
					List<Double> values = new ArrayList<>();
					for (int i = 0; i < set.getItemCount(s); i++) {
						values.add(Math.round(set.getYValue(s, i) * 1000) / 1000.);
					}
					traces.put((String) set.getSeriesKey(s), values);
				}
			}
			return traces;
		});
	}

	private List<String> logTitles() throws Exception {
		List<String> titles = new ArrayList<>();
		for (int row = 0; row < 6; row++) {
			int r = row;
			// The second tab's title of the node's result pane, or null when the pane's first
			// component is not a tabbed pane.
			titles.add(onEdt(() -> all((JPanel) node(r).getUserObject(), PnlResult.class).get(0).getComponent(0) instanceof JTabbedPane t
					? t.getTitleAt(1) : null));
		}
		return titles;
	}

	private JTree tree() {
		return all(mPnl, JTree.class).get(0);
	}

	private DefaultMutableTreeNode node(int row) {
		return (DefaultMutableTreeNode) tree().getPathForRow(row).getLastPathComponent();
	}

	private static JFileChooser chooser() {
		// The first showing window that holds a file chooser, or null while none is open.
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
				return all(w, JFileChooser.class).get(0);
			}
		}
		return null;
	}
}
