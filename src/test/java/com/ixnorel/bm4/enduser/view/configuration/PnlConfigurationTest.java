/*
 * Drives the configuration panel's tree, nodes and editors the way their buttons and pop-up menus
 * do, against a CuStandIn reached through Loopback. It then checks what the Cu reads, writes and
 * discovers. connect() builds the panel on the event thread before adding the test's own proxy
 * listeners. Those proxies queue the first argument of the chosen Cu callbacks in mEvents. next()
 * takes one event, waiting up to 30 s, and then drains the event queue, so the tree can be read at
 * once. Edits run inside onEdt blocks. Results come back through labels(), readStored() or each
 * node's getCfg().
 */
package com.ixnorel.bm4.enduser.view.configuration;

import static com.ixnorel.bm4.enduser.view.Components.all;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.ctrl.*;
import com.ixnorel.bm4.enduser.model.*;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.stubs.CuStandIn;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.*;
import com.toedter.calendar.JDateChooser;
import java.awt.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.swing.*;
import javax.swing.tree.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The System Configuration tab's jobs against the CU stand-in on loopback (2 simulated IDAMs, with
 * 2 and 1 DAMs): PnlConfiguration, its nodes and panels driven as their buttons and pop-up menus
 * do, and the Cu and XStream calls they make.
 */
class PnlConfigurationTest {

	/**
	 * Preorder labels under the CU node once discovery, or a read of sample(), has filled the
	 * tree. Each string comes before its DAMs. Each label is numbered by its place among its
	 * siblings, so the second string's single DAM is "#1" again.
	 */
	private static final List<String> DISCOVERED = List.of("#1: 40000001", "#1: 21000101", "#2: 21000102",
			"#2: 40000002", "#1: 21000201");
	/**
	 * Filled by the proxies from events() and taken in arrival order by next(). It holds a Com for
	 * a connection, a RESULT for each finished callback, and a whole argument list for a found
	 * device.
	 */
	private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
	private CuStandIn mStandIn;
	private Cu mCu;
	private PnlConfiguration mPnl;

	@BeforeEach
	void connect() throws Exception {
		// "2,1" gives the two simulated IDAMs with 2 and 1 DAMs that DISCOVERED and sample()
		// expect.
		mStandIn = Loopback.standIn(options -> {
			options.modules = "2,1";
			options.discoverIntervalMs = 50;
		});
		mCu = new Cu();
		onEdt(() -> mPnl = new PnlConfiguration(mCu)); // listens first: its tree is filled when ours hears
		// onConnectionCu's first argument is the Com, so next("connection") gets the Com and only
		// checks that it came.
		mCu.addListenerConnection(events(Cu.IConnectionCu.class, "onConnectionCu"));
		mCu.addListenerConfig(events(Cu.IConfig.class, "onConfigGetFinished", "onConfigSetFinished"));
		DiscoverDescriptor descriptor = new DiscoverDescriptor();
		descriptor.setUid(mStandIn.getUid());
		mCu.connect(Loopback.com(descriptor));
		next("connection");
		assertTrue(mCu.isConnected());
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
	}

	@Test
	void readFromCuStopsLiveDataAndFillsTheTree() throws Exception {
		// A known image is stored first, so that the later read has the three DAMs of sample() to
		// return.
		mCu.configSet(sample(), false, false);
		assertEquals(RESULT.SUCCESS, next("stored"));
		// The live-data listener is added only here, so its start and interruption events reach
		// mEvents only in this test.
		mCu.addListenerRtl(events(Cu.IRtl.class, "onRtlStartCompleted", "onRtlInterrupted"));
		mCu.rtlStart();
		assertEquals(RESULT.SUCCESS, next("live data started"));
		assertEquals(Cu.STATUS.STATE_RTL, mCu.getStatus()); // what "Read from CU" asks about first
		// While live data runs, the Cu first stops it and only then reads. The two next() calls
		// below depend on that order: first onRtlInterrupted, then onConfigGetFinished.
		mCu.configGet(); // the user said yes
		assertEquals(RESULT.SUCCESS, next("live data stopped"));
		assertEquals(RESULT.SUCCESS, next("read"));
		assertEquals(Cu.STATUS.STATE_IDLE, mCu.getStatus());
		assertEquals(DISCOVERED, labels());
	}

	@Test
	void writeToCuStoresTheTreeAndALaterReadReturnsIt() throws Exception {
		mCu.configSet(sample(), false, false);
		assertEquals(RESULT.SUCCESS, next("stored"));
		// The Cu is idle here, so the button reads at once, without the question asked during live
		// data.
		click("Read from CU");
		assertEquals(RESULT.SUCCESS, next("read"));
		// Removes the first DAM of the first string; the remaining DAM of that string is then
		// relabelled "#1".
		onEdt(() -> ((NodeDam) nodeCu().getChildAt(0).getChildAt(0)).onPopupMenuRemove());
		click("Write to CU");
		assertEquals(RESULT.SUCCESS, next("written"));
		CfgSystem stored = readStored();
		// The written image must carry a configuration id other than 0, which sample() never sets.
		assertNotEquals(0, stored.getCu().getConfigId());
		assertEquals(2, stored.getCu().getDamCount());
		// The second string's DAM keeps its position "#2.1" after the first string loses a DAM.
		assertEquals("#2.1", stored.getDamPositionFromUid(0x21000201L));
		assertEquals(List.of("#1: 40000001", "#1: 21000102", "#2: 40000002", "#1: 21000201"), labels());
	}

	@Test
	void xmlAndBinFilesGiveTheConfigurationBack(@TempDir Path dir) throws Exception {
		CfgSystem cfg = sample();
		String xml = new XStream(new DomDriver()).toXML(cfg);
		XStream xstream = new XStream(new DomDriver()); // set up as "Read from file" does
		// Starts from no permitted types and opens only null, primitives, arrays, String, Date,
		// collections, maps and the model package. Any other class is refused, as the java.io.File
		// element below shows.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.ixnorel.bm4.enduser.model.**" });
		// The two configurations are compared by their byte images rather than as objects.
		assertArrayEquals(cfg.getBytes(), ((CfgSystem) xstream.fromXML(xml)).getBytes());
		assertThrows(ForbiddenClassException.class, () -> xstream.fromXML("<java.io.File><path>/x</path></java.io.File>"));

		Path bin = Files.write(dir.resolve("cfg.bin"), cfg.getBytes()); // "Write to bin file"
		// Offset 0 because the file holds the image alone, exactly as getBytes() wrote it.
		assertArrayEquals(cfg.getBytes(), new CfgSystem(Files.readAllBytes(bin), 0).getBytes());
	}

	@Test
	void discoveryAddsAStringPerIdamWithItsDamsUnderIt() throws Exception {
		// A found device queues its whole argument list: device type, BMDAM type, UID and name.
		mCu.addListenerDiscoverDams(events(Cu.IDiscoverDams.class, "onDiscoverDamsDeviceFound"));
		click("Start discover");
		assertEquals(Arrays.asList(DeviceType.IDAM, BmdamType.IDAM_1, 0x40000001L, "IDAM40000001"), next("IDAM"));
		assertEquals(Arrays.asList(DeviceType.DAM, BmdamType.DAM_L, 0x21000101L, "DAM21000101"), next("DAM"));
		// The other three of the five devices, in the order DISCOVERED lists them.
		for (String device : new String[] { "DAM", "IDAM", "DAM" }) {
			next(device);
		}
		click("Stop discover");
		// 300 ms is six discovery intervals of 50 ms, long enough for a report to arrive if the
		// stop had not held.
		Thread.sleep(300);
		assertNull(mEvents.poll(), "reported after the stop");
		assertEquals(DISCOVERED, labels());
		assertEquals(3, nodeCu().getCfg().getDamCount());
	}

	@Test
	void treeBuiltByHandNewDamsTakeTheStringDefaults() throws Exception {
		onEdt(() -> {
			// Two strings, so that removing the second at the end leaves the string count at 1.
			nodeCu().onPopupMenuAddString();
			nodeCu().onPopupMenuAddString();
			NodeString first = (NodeString) nodeCu().getChildAt(0);
			// Battery, installation date and RI max are set on the string before its DAMs exist;
			// the DAMs added next copy them.
			all(first.getPanel(), JComboBox.class).get(1).setSelectedIndex(3);
			all(first.getPanel(), JDateChooser.class).get(0).setDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15"));
			all(first.getPanel(), PnlRiMax.class).get(0).setRiMaxValue(120);
			first.onPopupMenuAddDam();
			first.onPopupMenuAddDam();
			((NodeDam) first.getChildAt(0)).onPopupMenuRemove();
			((NodeString) nodeCu().getChildAt(1)).onPopupMenuRemoveString();
		});
		// One string and its one DAM; both show UID 0 because none was entered.
		assertEquals(List.of("#1: 00000000", "#1: 00000000"), labels());
		CfgDam dam = ((NodeDam) nodeCu().getChildAt(0).getChildAt(0)).getCfg();
		// The kept DAM carries the string's battery index 3, date and RI max 120. The date is
		// formatted by the model's own toString().
		assertEquals(List.of(3, "15/03/2024", 120), List.of(dam.getBatteryIndex(),
				dam.getBatteryInstallationDate().toString(), dam.getRiMax()));
		assertEquals(List.of(1, 1), List.of(nodeCu().getCfg().getStringCount(), nodeCu().getCfg().getDamCount()));
	}

	@Test
	void editedValuesReachTheImageTheCuStoresAndMistakesAreRefused() throws Exception {
		// CfgSw keeps the unit in static state, so it is saved here and restored in the finally
		// block for the other tests.
		boolean fahrenheit = CfgSw.isShowFahreneit();
		onEdt(() -> {
			// Root child 2 is the batteries node, whose table cells hold their editor components,
			// read through getValueAt.
			JTable table = all(((Node) nodeCu().getParent().getChildAt(2)).getPanel(), JTable.class).get(0);
			try {
				CfgSw.setIsShowFahreneit(false);
				((JTextField) table.getValueAt(0, 1)).setText("AGM 12V");
				((JSpinner) table.getValueAt(0, 11)).setValue(-10.0);
				CfgSw.setIsShowFahreneit(true); // redraws the table; no string has asked for the models yet
				// -10 °C shown in Fahrenheit: -10 × 9/5 + 32 = 14.
				assertEquals(14.0, ((Number) ((JSpinner) table.getValueAt(0, 11)).getValue()).doubleValue(), 0.01);
				assertEquals("AGM 12V", ((JTextField) table.getValueAt(0, 1)).getText());
			} finally {
				CfgSw.setIsShowFahreneit(fahrenheit);
			}
			nodeCu().onPopupMenuAddString();
			NodeString string = (NodeString) nodeCu().getChildAt(0);
			string.onPopupMenuAddDam();
			string.onPopupMenuAddDam();
			// Site name and refresh time of the CU, checked later in the stored image as "Plant 7"
			// and 30.
			texts(nodeCu().getPanel()).get(0).setText("Plant 7");
			all(nodeCu().getPanel(), JSpinner.class).get(0).setValue(30);
			JFormattedTextField uid = all(string.getPanel(), JFormattedTextField.class).get(0);
			uid.setText("4000000A");
			uid.setText("4000ZZZZ"); // not hexadecimal: the mask refuses it
			assertEquals("4000000A", uid.getText());
			// Current range index 2 and discharge current 12.5 of the string, checked later in the
			// stored image.
			all(string.getPanel(), JComboBox.class).get(0).setSelectedIndex(2);
			all(string.getPanel(), JSpinner.class).get(0).setValue(12.5);
		});
		onEdt(() -> { // DAMs selected once the string's edits are shown (a reload drops the selection)
			TreeNode string = nodeCu().getChildAt(0);
			NodeDam second = (NodeDam) string.getChildAt(1);
			// With both DAMs selected, the combo edit made on the second DAM's panel is applied to
			// the first as well.
			all(mPnl, JTree.class).get(0).setSelectionPaths(new TreePath[] {
					new TreePath(((NodeDam) string.getChildAt(0)).getPath()), new TreePath(second.getPath()) });
			all(second.getPanel(), JComboBox.class).get(0).setSelectedIndex(4); // for both selected DAMs
			all(all(second.getPanel(), PnlRiMax.class).get(0), AbstractButton.class).get(0).doClick(); // Disabled
		});
		onEdt(() -> {
			NodeDam second = (NodeDam) nodeCu().getChildAt(0).getChildAt(1);
			// Only the second DAM is selected now, so the RI max value and UID below reach that
			// DAM alone.
			all(mPnl, JTree.class).get(0).setSelectionPath(new TreePath(second.getPath()));
			PnlRiMax riMax = all(second.getPanel(), PnlRiMax.class).get(0);
			all(riMax, AbstractButton.class).get(2).doClick(); // a value, typed out of range, then in
			// 400 lies outside the spinner's range, so commitEdit throws and the value is kept;
			// 250 is accepted.
			assertThrows(ParseException.class, () -> commit(all(riMax, JSpinner.class).get(0), "400"));
			commit(all(riMax, JSpinner.class).get(0), "250");
			all(second.getPanel(), JFormattedTextField.class).get(0).setText("2100000D");
			// Root children 0 and 1 are the e-mail and SMS nodes; each one's first button enables
			// it.
			JPanel email = ((Node) nodeCu().getParent().getChildAt(0)).getPanel();
			all(email, AbstractButton.class).get(0).doClick();
			texts(email).get(0).setText("smtp.example.com");
			JPanel sms = ((Node) nodeCu().getParent().getChildAt(1)).getPanel();
			all(sms, AbstractButton.class).get(0).doClick();
			texts(sms).get(0).setText("+41791234567");
		});
		click("Write to CU");
		assertEquals(RESULT.SUCCESS, next("written"));
		CfgSystem stored = readStored();
		assertEquals(List.of("Plant 7", 30), List.of(stored.getCu().getSiteName(), stored.getCu().getRefreshTime()));
		assertEquals(List.of(0x4000000AL, 2, 12.5f), List.of(stored.getStrings()[0].getUid(),
				stored.getStrings()[0].getCurrentRange(), stored.getStrings()[0].getDischargeCurrent()));
		CfgDam[] dams = stored.getDams();
		// The first DAM received only the shared edits: battery index 4 and RI max disabled. Its
		// UID stays 0.
		assertEquals(List.of(0L, 4, CfgDam.RI_MAX_DISABLED), List.of(dams[0].getUid(), dams[0].getBatteryIndex(), dams[0].getRiMax()));
		assertEquals(List.of(0x2100000DL, 4, 250), List.of(dams[1].getUid(), dams[1].getBatteryIndex(), dams[1].getRiMax()));
		// The minimum temperature stays -10 °C, although the table was redrawn in Fahrenheit after
		// the edit.
		assertEquals(List.of("AGM 12V", -10f), List.of(stored.getBatteries()[0].getDescription(),
				stored.getBatteries()[0].getTemperatureMin()));
		assertEquals(List.of(true, "smtp.example.com", "+41791234567"), List.of(stored.getEmail()[0].isEnabled(),
				stored.getEmail()[0].getServer(), stored.getSms()[0].getPhoneNumber()));
	}

	@Test
	void batteryModelsKeepAHighRiAndAVoltagePickedWhileTheUnitChanges() throws Exception {
		boolean fahrenheit = CfgSw.isShowFahreneit();
		onEdt(() -> {
			NodeBatteries node = (NodeBatteries) nodeCu().getParent().getChildAt(2);
			CfgBattery[] models = node.getCfg();
			// An RI of 5000 and a minimum of 25 °C are pushed into the table through setCfg, and
			// must survive the unit change.
			models[0].setRiNom(5000);
			models[0].setTemperatureMin(25);
			node.setCfg(models);
			JTable table = all(node.getPanel(), JTable.class).get(0);
			try {
				CfgSw.setIsShowFahreneit(false);
				table.editCellAt(0, 6); // the U nom combo is still open when the unit changes
				((JComboBox<?>) table.getValueAt(0, 6)).setSelectedIndex(2);
				CfgSw.setIsShowFahreneit(true);
			} finally {
				CfgSw.setIsShowFahreneit(fahrenheit);
			}
			CfgBattery first = node.getCfg()[0];
			// 12.0 V is the value at combo index 2; the RI and the temperature keep what setCfg
			// gave them.
			assertEquals(List.of(5000, 12.0f, 25.0f), List.of(first.getRiNom(), first.getVnom(), first.getTemperatureMin()));
		});
	}

	@Test
	void notificationsSetAndReadBackInOneEventKeepTheNewValues() throws Exception {
		onEdt(() -> {
			CfgSystem cfg = new CfgSystem();
			cfg.getEmail()[0].setServer("smtp.example.com");
			cfg.getSms()[0].setPhoneNumber("+41791234567");
			NodeEmail email = (NodeEmail) nodeCu().getParent().getChildAt(0);
			NodeSms sms = (NodeSms) nodeCu().getParent().getChildAt(1);
			// setCfg and getCfg run in the same event, so no later event can bring the new values
			// in.
			email.setCfg(cfg.getEmail());
			sms.setCfg(cfg.getSms());
			assertEquals(List.of("smtp.example.com", "+41791234567"),
					List.of(email.getCfg()[0].getServer(), sms.getCfg()[0].getPhoneNumber()));
		});
	}

	/** 2 strings (the simulated IDAMs), with 2 and 1 DAMs */
	private static CfgSystem sample() {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setStringCount(2);
		cfg.getCu().setDamCount(3);
		long[] dams = { 0x21000101L, 0x21000102L, 0x21000201L };
		for (int i = 0; i < 3; i++) {
			// i / 2 gives string indices 0, 0, 1: two DAMs on the first string and one on the
			// second.
			cfg.getStrings()[i].setUid(0x40000001L + i); // the third is past the string count
			cfg.getDams()[i].setUid(dams[i]);
			cfg.getDams()[i].setStringIndex(i / 2);
		}
		return cfg;
	}

	/** The image the stand-in stored, read back through CONFIG_GET */
	private CfgSystem readStored() throws Exception {
		// After this, mCu.getConfig() holds the image the CU returned rather than the one the test
		// sent.
		mCu.configGet();
		assertEquals(RESULT.SUCCESS, next("read back"));
		return mCu.getConfig();
	}

	private NodeCu nodeCu() {
		// Root children 0 to 2 are the e-mail, SMS and batteries nodes, so the CU node is child 3.
		return (NodeCu) ((TreeNode) all(mPnl, JTree.class).get(0).getModel().getRoot()).getChildAt(3);
	}

	/** What is under the CU node, as the tree shows it */
	private List<String> labels() throws Exception {
		List<String> labels = new ArrayList<>();
		onEdt(() -> Collections.list(nodeCu().preorderEnumeration())
				.forEach(node -> labels.add(node.toString().replaceAll("<[^>]*>|&nbsp;", "").trim())));
		// Preorder starts with the CU node itself, which is dropped.
		return labels.subList(1, labels.size());
	}

	private void click(String text) throws Exception {
		// get() throws when no button has that text; onEdt turns this into an AssertionError.
		onEdt(() -> all(mPnl, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick());
	}

	/** Text typed into a spinner's field, then Enter */
	private static void commit(JSpinner spinner, String text) throws ParseException {
		// Text is typed into the editor's field, and commitEdit makes the spinner's formatter
		// accept or refuse it.
		JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		field.setText(text);
		field.commitEdit();
	}

	/**
	 * Must be called from outside the event thread, since invokeAndWait throws an Error there. A
	 * failure on the event thread is rethrown to the test as an AssertionError.
	 */
	private static void onEdt(Executable edt) throws Exception {
		Throwable[] failure = new Throwable[1];
		EventQueue.invokeAndWait(() -> {
			try {
				edt.execute();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		EventQueue.invokeAndWait(() -> { }); // and what it posted
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	private Object next(String what) throws Exception {
		// The 30 s limit turns a missing event into a named failure instead of a hang.
		Object event = mEvents.poll(30, TimeUnit.SECONDS);
		assertNotNull(event, "no " + what);
		EventQueue.invokeAndWait(() -> { }); // the panel's own handling, posted before the event
		return event;
	}

	/** A Cu listener that queues the first argument of the named callbacks (all of a device found) */
	private <T> T events(Class<T> type, String... callbacks) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) { // equals (the Cu's listener lists), hashCode, toString
				// equals by identity lets the Cu find this listener in its lists; hashCode and
				// toString only need fixed values.
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "";
			}
			if (Arrays.asList(callbacks).contains(method.getName())) {
				// Every other callback is ignored, and void methods return null.
				mEvents.offer(method.getName().endsWith("DeviceFound") ? Arrays.asList(args) : args[0]);
			}
			return null;
		}));
	}

	/** The plain text fields under a container (not those of spinners or date choosers) */
	private static List<JTextField> texts(Container container) {
		// The exact class check excludes subclasses such as JFormattedTextField, used by spinners
		// and date choosers.
		return all(container, JTextField.class).stream().filter(t -> t.getClass() == JTextField.class).toList();
	}
}
