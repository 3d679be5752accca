package com.ixnorel.bm4.enduser.view.help;

import static com.ixnorel.bm4.enduser.view.Components.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.*;
import com.ixnorel.bm4.enduser.model.AutoUpdateProgress.STATE;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.stubs.CuStandIn;
import java.awt.*;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import javax.swing.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Help tab's jobs through the classes PnlHelp calls: FileExtractor and PdfReader (manual), Info
 * (versions), CfgSw (settings), Cu against the CU stand-in on loopback (background device update;
 * IDAM 40000001 and its DAM 21000101 configured, IDAM 40000002 and DAM 21000201 not).
 */
class PnlHelpTest {

	/**
	 * Filled by the proxy listeners from whatever thread calls them and drained in order by
	 * next(); RESULT values and STATE values arrive mixed in one queue.
	 */
	private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
	/**
	 * Set only by the update tests, and left null by the others so that stop() does nothing for
	 * them.
	 */
	private CuStandIn mStandIn;
	private Cu mCu;

	@AfterEach
	void stop() {
		if (mCu != null) {
			mCu.disconnect();
			mStandIn.stop();
		}
	}

	@Test
	void theManualIsExtractedAndShown() throws Exception {
		File manual = new File(System.getProperty("java.io.tmpdir"), "ixnorel/bm4/doc/BATTMASTER_user_manual.pdf");
		// Deleting the file first makes the check below prove that building the panel writes it,
		// rather than finding a copy left from an earlier run.
		manual.delete();
		PnlHelp pnl = onEdt(() -> new PnlHelp(new Cu()));
		// Read as ASCII, the file's first bytes must be the PDF header.
		assertTrue(new String(Files.readAllBytes(manual.toPath()), "US-ASCII").startsWith("%PDF-"));
		onEdt(() -> button(pnl, "Open user manual").doClick());
		// The viewer frame is found by its title, which is the file name; its page label "of 1"
		// shows that the document was read.
		until("the manual's page", () -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && manual.getName().equals(f.getTitle())) {
					return all(f, JLabel.class).stream().anyMatch(l -> "of 1".equals(l.getText()));
				}
			}
			return false;
		});
	}

	@Test
	void versionsShowTheBuildDateAndTheBundledFirmware() throws Exception {
		// Info is loaded again in a fresh loader, with none of this JVM's static state, and its
		// date must have the form yyyy-MM-dd.
		try (URLClassLoader program = nextStart()) {
			Object date = program.loadClass(Info.class.getName()).getMethod("getBuiltDate").invoke(null);
			assertTrue(String.valueOf(date).matches("\\d{4}-\\d\\d-\\d\\d"), "built " + date);
		}
		PnlHelp pnl = onEdt(() -> new PnlHelp(new Cu()));
		List<String> texts = onEdt(() -> all(pnl, JLabel.class).stream().map(JLabel::getText).toList());
		List<String> versions = texts.stream().filter(t -> t.matches("\\d.*")).toList(); // software, CU, IDAM, DAM
		// Index 0 is the software version, which is only checked for its prefix on the next line
		// because it may carry more text after it.
		assertEquals(List.of("1.25", "1.10", "1.10"), versions.subList(1, 4));
		assertTrue(versions.get(0).startsWith("1.25"));
		// The joined HTML label has the full CU, IDAM and DAM version strings and a webserver
		// number.
		assertTrue(texts.stream().anyMatch(t -> t.matches("<html>CU: 1\\.25 CU \\w{3} \\d\\d \\d{4} [\\d:]{8}<br>IDAM: 1\\.10 CHAN_IDAM .*"
				+ "<br>DAM: 1\\.10 BMDAM .*<br>Webserver: \\d+</html>")), texts.toString()); // developer mode
	}

	@Test
	void settingsReachTheListenersOnceEachAndAreKeptForTheNextStart() throws Exception {
		// The starting values are kept so that the finally block and the device-update call below
		// can restore them.
		boolean updates = CfgSw.isAutomaticUpdate(), devices = CfgSw.isDeviceUpdateAutomatic(), unit = CfgSw.isShowFahreneit();
		PnlHelp pnl = onEdt(() -> new PnlHelp(new Cu()));
		List<String> fired = new ArrayList<>();
		CfgSw.ICfgSw listener = new CfgSw.ICfgSw() {
			public void onIsShowFahreneitChanged() {
				fired.add("unit");
			}

			public void onIsDeviceUpdateAutomaticChanged() {
				fired.add("devices");
			}
		};
		CfgSw.addListener(listener);
		try {
			List<JCheckBox> boxes = all(pnl, JCheckBox.class); // updates at start, devices, force
			onEdt(() -> {
				boxes.get(0).doClick();
				boxes.get(1).doClick();
				// Index 0 when unit is true, else index 1, so the click flips the unit, as the
				// assert below checks.
				all(pnl, JRadioButton.class).get(unit ? 0 : 1).doClick();
			});
			assertEquals(List.of(!updates, !devices, !unit), List.of(CfgSw.isAutomaticUpdate(), CfgSw.isDeviceUpdateAutomatic(), CfgSw.isShowFahreneit()));
			// Setting the same value twice must notify once. fired gets "devices" and "unit" from
			// the clicks, then one more "devices" from this line only; the next line repeats the
			// value and adds nothing.
			CfgSw.setIsDeviceUpdateAutomatic(devices); // as another panel sets it
			CfgSw.setIsDeviceUpdateAutomatic(devices);
			assertEquals(List.of("devices", "unit", "devices"), fired);
			// The panel's check box follows a change made outside it.
			assertEquals(devices, boxes.get(1).isSelected());
			try (URLClassLoader program = nextStart()) {
				Class<?> cfg = program.loadClass(CfgSw.class.getName());
				// At the next start the update and unit settings keep their flipped values, and
				// device update is back to the value set at 182.
				assertEquals(List.of(!updates, devices, !unit), List.of(cfg.getMethod("isAutomaticUpdate").invoke(null),
						cfg.getMethod("isDeviceUpdateAutomatic").invoke(null), cfg.getMethod("isShowFahreneit").invoke(null)));
			}
		} finally {
			CfgSw.removeListener(listener);
			// Device update needs no restore here, since it was set back at 182.
			CfgSw.setIsAutomaticUpdate(updates);
			CfgSw.setIsShowFahreneit(unit);
		}
	}

	@Test
	void backgroundUpdateCarriesTheBundledFirmwareToTheConfiguredModules() throws Exception {
		// mCu is assigned here so that stop() tears the connection down.
		PnlHelp pnl = onEdt(() -> new PnlHelp(mCu = new Cu()));
		connect();
		List<String> shown = new CopyOnWriteArrayList<>();
		// Records every text the progress bar shows; the list is a CopyOnWriteArrayList because it
		// is written off the test thread.
		all(pnl, JProgressBar.class).get(0).addPropertyChangeListener("string", e -> shown.add((String) e.getNewValue()));
		until("the start button", () -> button(pnl, "Start background update").isVisible());
		onEdt(() -> button(pnl, "Start background update").doClick());
		// An empty bar text and the start button enabled again together mark the end of the
		// update.
		until("its end", () -> shown.contains("") && button(pnl, "Start background update").isEnabled());
		assertTrue(shown.containsAll(List.of("Updating IDAM #1 0/320", "Updating DAM #1.1 288/320", "320/320")), shown.toString());
		assertEquals(List.of("1.10", "1.10", "1.00", "1.00"), versions());
	}

	@Test
	void upToDateModulesAreLeftUnlessForcedAndStopEndsAfterTheModuleUpdating() throws Exception {
		mCu = new Cu();
		connect();
		// An unforced start; its first event is the RESULT of the start call, then the progress
		// states follow.
		mCu.autoUpdateDeviceStart(false);
		assertEquals(RESULT.SUCCESS, next()); // both images sent, then the CU works alone
		List<Object> states = new ArrayList<>();
		// Repeated states in a row are collapsed into one, so each module's run reads as a single
		// sequence; the loop ends at IDLE.
		for (Object s = next(); s != STATE.AUTO_UPDATE_STATE_IDLE; s = next()) {
			if (states.isEmpty() || states.get(states.size() - 1) != s) {
				states.add(s);
			}
		}
		List<STATE> module = List.of(STATE.AUTO_UPDATE_STATE_RESET_DEVICE, STATE.AUTO_UPDATE_STATE_ENQUIRY,
				STATE.AUTO_UPDATE_STATE_ERASE_USER_CODE, STATE.AUTO_UPDATE_STATE_SEND_DATA, STATE.AUTO_UPDATE_STATE_WAIT_NEXT);
		List<STATE> both = new ArrayList<>(module);
		both.addAll(module);
		// The two configured modules each pass through the whole sequence once.
		assertEquals(both, states);
		Thread.sleep(1000); // until Cu ends its configuration session
		mCu.autoUpdateDeviceStart(false);
		// Both modules are now current, so an unforced start goes straight from SUCCESS to IDLE.
		assertEquals(List.of(RESULT.SUCCESS, STATE.AUTO_UPDATE_STATE_IDLE), List.of(next(), next())); // nothing older
		Thread.sleep(1000);
		// A forced start resets a module even though it is current.
		mCu.autoUpdateDeviceStart(true);
		assertEquals(List.of(RESULT.SUCCESS, STATE.AUTO_UPDATE_STATE_RESET_DEVICE), List.of(next(), next()));
		mCu.autoUpdateDeviceStop();
		Object s;
		// After the stop, the module in progress runs to its WAIT_NEXT without passing through
		// IDLE.
		while ((s = next()) != STATE.AUTO_UPDATE_STATE_WAIT_NEXT) {
			assertNotEquals(STATE.AUTO_UPDATE_STATE_IDLE, s);
		}
		assertEquals(STATE.AUTO_UPDATE_STATE_IDLE, next()); // the DAM is not started
		// Asking for progress again reports IDLE, so the next module was not begun.
		mCu.autoUpdateDeviceForceGetProgress();
		assertEquals(STATE.AUTO_UPDATE_STATE_IDLE, next());
	}

	/** The stand-in with its configuration stored, connected and read as the main window does */
	private void connect() throws Exception {
		mStandIn = Loopback.standIn(options -> {
			options.modules = "1,1";
			options.rtlIntervalMs = 200;
		});
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setUid(mStandIn.getUid());
		cfg.getCu().setStringCount(1);
		cfg.getCu().setDamCount(1);
		cfg.getStrings()[0].setUid(0x40000001L);
		cfg.getDams()[0].setUid(0x21000101L);
		// Registered before connect so the results of configSet and configGet reach the queue;
		// each call is matched with one SUCCESS taken in order.
		mCu.addListenerConfig((Cu.IConfig) events(Cu.IConfig.class));
		mCu.connect(Loopback.com(new DiscoverDescriptor()));
		mCu.configSet(cfg, false, true);
		assertEquals(RESULT.SUCCESS, next());
		mCu.configGet();
		assertEquals(RESULT.SUCCESS, next());
		// Added last, so from here on the queue holds only update events.
		mCu.addListenerAutoUpdateDevice((Cu.IAutoUpdateDevice) events(Cu.IAutoUpdateDevice.class));
	}

	/** A listener that queues the results of the ...Finished calls and the progress states */
	private Object events(Class<?> type) {
		return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("equals")) {
				// equals is answered by identity, so the listener can be found again by
				// comparison.
				return proxy == args[0];
			} else if (method.getName().endsWith("Finished")) {
				// For a ...Finished call the first argument, the result, is queued; for a progress
				// call its state is queued; every other call is ignored.
				mEvents.offer(args[0]);
			} else if (args != null && args[0] instanceof AutoUpdateProgress) {
				mEvents.offer(((AutoUpdateProgress) args[0]).getState());
			}
			return null;
		});
	}

	private Object next() throws InterruptedException {
		// After 30 s the test fails with "no event" instead of hanging.
		Object event = mEvents.poll(30, TimeUnit.SECONDS);
		assertNotNull(event, "no event");
		return event;
	}

	private List<String> versions() {
		return mStandIn.getModules().stream().map(m -> m.getFwVersion().toString()).toList();
	}

	/** A new start of the program's classes, on the class path as given (the program's classes first) */
	private static URLClassLoader nextStart() throws Exception {
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		// With the platform loader as parent rather than the application loader, the program's
		// classes are defined anew from the class path with fresh static fields.
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
	}
}
