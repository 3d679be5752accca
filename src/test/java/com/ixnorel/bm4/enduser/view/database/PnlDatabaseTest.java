package com.ixnorel.bm4.enduser.view.database;

import static com.ixnorel.bm4.enduser.view.Components.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.ctrl.*;
import com.ixnorel.bm4.enduser.model.*;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.stubs.CuStandIn;
import java.awt.*;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.swing.*;
import org.junit.jupiter.api.*;

/**
 * The Database Management tab's jobs against the CU stand-in on loopback (2 IDAMs with 2 and 1 DAMs,
 * a measure every 100 ms, a log record every second; configured with a new data file, then 2 s of
 * live data) and the embedded H2: the Cu and DatabaseConnector calls PnlDatabase makes, and the panel
 * itself for the download to a local file and the import of a local file.
 */
class PnlDatabaseTest {

	private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
	private final DatabaseConnector mDb = new DatabaseConnector();
	private CuStandIn mStandIn;
	private Cu mCu;
	/** Where received data go, as the panel inserts them, and how many slots came */
	private Database mTarget;
	private int mReceived;
	private boolean mCancel;

	@BeforeAll
	static void database() {
		Loopback.embeddedDatabase();
	}

	@BeforeEach
	void recordADataFile() throws Exception {
		mStandIn = Loopback.standIn(options -> {
			options.modules = "2,1";
			options.rtlIntervalMs = 100;
		});
		DiscoverDescriptor descriptor = new DiscoverDescriptor();
		descriptor.setUid(mStandIn.getUid());
		mCu = new Cu();
		mCu.addListenerDataFile(events(Cu.IDataFile.class));
		mCu.addListenerConfig(events(Cu.IConfig.class));
		mCu.connect(Loopback.com(descriptor));
		mCu.configSet(config(3), true, false); // as the configuration tab stores it
		assertEquals(RESULT.SUCCESS, next("onConfigSetFinished")[0]);
		mCu.rtlStart();
		Thread.sleep(2000);
		mCu.rtlStop();
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
	}

	@Test
	void theRecordedDataFileIsListedAndCurrent() throws Exception {
		DataFile file = list().get(0);
		assertTrue(file.getName().matches("[0-9A-F]{8}\\.DAT"), file.getName());
		assertEquals(0, file.getSize() % 32);
		assertTrue(file.getSize() >= 32 * 50, "slots: " + file.getSize() / 32); // live data of 5 modules, 2 s
		assertTrue(Math.abs(file.getFileCreationDate().getTime() - System.currentTimeMillis()) < 10000);
		mCu.dataFileGetCurrent();
		assertEquals(file.getName(), next("onDataFileGetCurrent")[0]);
		assertEquals("Plant 7", mCu.dataFileGetConfigBlocking(file).getCu().getSiteName());
	}

	@Test
	void aDataFileIsImportedWholeInARangeAndAppended() throws Exception {
		DataFile file = list().get(0);
		Database whole = create(file);
		assertEquals(file.getSize() / 32, importData(whole, file, 0, file.getSize()));
		assertEquals(file.getSize() / 32, rows(whole));
		Database range = create(file);
		assertEquals(5, importData(range, file, 64, 64 + 5 * 32)); // as DlgImportData rounds it
		assertEquals(5, rows(range));
		Thread.sleep(1500); // a log record more
		DataFile longer = list().get(0);
		assertTrue(longer.getSize() > file.getSize());
		importData(whole, longer, rows(whole) * 32, longer.getSize()); // DlgImportData's start for Append
		assertEquals(longer.getSize() / 32, rows(whole));
	}

	@Test
	void aRunningImportIsCancelled() throws Exception {
		DataFile file = list().get(0);
		Database db = create(file);
		mCancel = true;
		long received = importData(db, file, 0, file.getSize());
		assertTrue(received >= 16 && received < file.getSize() / 32, received + " of " + file.getSize() / 32);
		assertEquals(received, rows(db));
	}

	@Test
	void dataFilesAreCreatedAndDeleted() throws Exception {
		DataFile first = list().get(0);
		Thread.sleep(1000); // the next name: the clock in seconds
		mCu.dataFileCreateNew();
		assertEquals(RESULT.SUCCESS, next("onDataFileCreateNewFinished")[0]);
		List<DataFile> files = list();
		assertEquals(2, files.size());
		mCu.dataFileDelete(first);
		assertEquals(RESULT.SUCCESS, next("onDataFileDeleteFinished")[0]);
		assertEquals(List.of(files.get(1).getName()), names(list()));
		for (DataFile file : list()) { // Delete all
			mCu.dataFileDelete(file);
			next("onDataFileDeleteFinished");
		}
		assertFalse(names(list()).contains(files.get(1).getName())); // (the CU may have started a new one)
	}

	@Test
	void databasesAreListedMergedRenamedAndDeleted() throws Exception {
		DataFile file = list().get(0);
		Database a = create(file);
		Database b = create(file);
		importData(a, file, 0, file.getSize());
		importData(b, file, 0, 32 * 10);
		until("both listed", () -> DatabaseConnector.getDatabases().stream().filter(db -> db.isSameName(a)
				|| db.isSameName(b)).count() == 2);
		assertTrue(mDb.mergeCheckCompatibility(List.of(a, b)));
		assertFalse(mDb.mergeCheckCompatibility(List.of(a, mDb.createDatabase("OTHER_" + System.nanoTime(), config(2)))));
		String merged = "MERGED_" + System.nanoTime();
		mDb.mergeDatabases(merged, List.of(a, b));
		assertEquals(rows(a) + 10, mDb.getSamplesCount(merged) + mDb.getEventCount(merged));
		mDb.renameDatabase(a, "RENAMED_" + a.getName());
		assertTrue(mDb.checkExist("RENAMED_" + a.getName()) && !mDb.checkExist(a.getName()));
		mDb.deleteDatabase(new Database("RENAMED_" + a.getName(), a.getCfg()));
		until("its deletion", () -> !mDb.checkExist("RENAMED_" + a.getName()));
	}

	@Test
	void aDataFileIsDownloadedAndLocalFilesAreImported() throws Exception {
		PnlDatabase pnl = onEdt(() -> new PnlDatabase(mCu));
		DataFile file = list().get(0); // the panel lists it too
		File dat = new File(Files.createTempDirectory("df-").toFile(), "download.dat");
		EventQueue.invokeLater(() -> ((JButton) all(pnl, JTable.class).get(0).getValueAt(0, 3)).doClick());
		choose(dat);
		completed(pnl);
		assertEquals(32768 + file.getSize(), dat.length()); // the configuration's block, then the slots
		String name = importLocalFile(pnl, dat);
		assertEquals(file.getSize() / 32, mDb.getSamplesCount(name) + mDb.getEventCount(name));
		// An exported database reads back the same
		File export = new File(dat.getParentFile(), "export.dat");
		mDb.exportToFile(export, new Database(name, config(3)), null);
		String back = importLocalFile(pnl, export);
		assertEquals(mDb.getSamplesCount(name), mDb.getSamplesCount(back));
		assertEquals(mDb.getEventCount(name), mDb.getEventCount(back));
	}

	@Test
	void deleteAllDeletesEveryDataFileOfASortedList() throws Exception {
		Thread.sleep(1000); // the next name: the clock in seconds
		mCu.dataFileCreateNew();
		assertEquals(RESULT.SUCCESS, next("onDataFileCreateNewFinished")[0]);
		PnlDatabase pnl = onEdt(() -> new PnlDatabase(mCu));
		List<String> files = names(list()); // the panel lists them too
		assertEquals(2, files.size());
		JTable table = all(pnl, JTable.class).get(0);
		until("both rows", () -> table.getRowCount() == 2);
		onEdt(() -> { // sorted by name so that view row 0 is not model row 0
			table.getRowSorter().toggleSortOrder(0);
			if (table.convertRowIndexToModel(0) == 0) {
				table.getRowSorter().toggleSortOrder(0);
			}
		});
		EventQueue.invokeLater(pnl::onBtnDeleteAllDataFile);
		until("the confirmation", () -> dialog("Confirmation") != null);
		onEdt(() -> button(dialog("Confirmation"), "Yes").doClick());
		for (int i = 0; i < 2; i++) {
			next("onDataFileDeleteFinished");
		}
		Thread.sleep(2000); // the lists the panel asks for after each delete
		mEvents.clear();
		List<String> left = names(list());
		assertFalse(left.contains(files.get(0)) || left.contains(files.get(1)), left.toString()); // (the CU may have started a new one)
	}

	@Test
	void aTransferDisablesTheRowButtonsWithTheColumnsMoved() throws Exception {
		PnlDatabase pnl = onEdt(() -> new PnlDatabase(mCu));
		DataFile file = list().get(0); // the panel lists it too
		JTable table = all(pnl, JTable.class).get(0);
		until("the row", () -> table.getRowCount() == 1);
		onEdt(() -> table.moveColumn(4, 0)); // the person drags Delete to the front
		pnl.onDataFileGetConfigStarted(file);
		assertFalse(onEdt(() -> ((JButton) table.getModel().getValueAt(0, 2)).isEnabled()), "Import during the transfer");
	}

	@Test
	void theImportRangeEndRoundsUpToTheWholeRecord() throws Exception {
		DataFile file = list().get(0);
		PnlDatabase pnl = onEdt(() -> new PnlDatabase(mCu));
		CfgSystem cfg = mCu.dataFileGetConfigBlocking(file);
		DlgImportData dlg = onEdt(() -> new DlgImportData(pnl, "range", file, cfg));
		onEdt(() -> all(dlg.getContentPane(), info.monitorenter.gui.jcomponent.RangeSlider.class).get(0)
				.setUpperValue((int) file.getSize() - 10)); // the slider dragged into the last record
		assertEquals(file.getSize(), (long) onEdt(dlg::getRangeMax));
		onEdt(dlg::dispose);
	}

	/** "From local file": the file chosen, a new name typed, until the import's end */
	private String importLocalFile(PnlDatabase pnl, File dat) throws Exception {
		String name = "LOCAL_" + System.nanoTime();
		EventQueue.invokeLater(() -> button(pnl, "From local file").doClick());
		choose(dat);
		until("the name asked", () -> dialog("Input") != null);
		onEdt(() -> {
			all(dialog("Input"), JTextField.class).get(0).setText(name);
			button(dialog("Input"), "OK").doClick();
		});
		completed(pnl);
		return name;
	}

	private static void completed(PnlDatabase pnl) throws Exception {
		until("its completion", () -> String.valueOf(all(pnl, JProgressBar.class).get(0).getString()).startsWith("Completed"));
		onEdt(() -> all(pnl, JProgressBar.class).get(0).setString(""));
	}

	private void choose(File file) throws Exception {
		until("the file chooser", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
				&& w instanceof JDialog && !all((JDialog) w, JFileChooser.class).isEmpty()));
		onEdt(() -> {
			JFileChooser chooser = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog)
					.flatMap(w -> all((JDialog) w, JFileChooser.class).stream()).findFirst().get();
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** 2 strings with 2 and 1 DAMs of the stand-in (or the first DAMs only), a log record a second */
	private static CfgSystem config(int dams) {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setUid(0x00C0FFEEL);
		cfg.getCu().setSiteName("Plant 7");
		cfg.getCu().setStringCount(2);
		cfg.getCu().setDamCount(dams);
		cfg.getCu().setRefreshTime(1);
		long[] uids = { 0x21000101L, 0x21000102L, 0x21000201L };
		for (int i = 0; i < 3; i++) {
			cfg.getStrings()[i].setUid(0x40000001L + i);
			cfg.getDams()[i].setUid(uids[i]);
			cfg.getDams()[i].setStringIndex(i / 2);
		}
		return cfg;
	}

	/** A new database for a data file, from its configuration, as the import does */
	private Database create(DataFile file) throws Exception {
		return mDb.createDatabase("IMPORT_" + System.nanoTime(), mCu.dataFileGetConfigBlocking(file));
	}

	/** dataFileGetData into a database, as the panel inserts what arrives; its Cancel after the first segment */
	private long importData(Database db, DataFile file, long start, long end) throws Exception {
		mTarget = db;
		mReceived = 0;
		mDb.startTransaction(db);
		mCu.dataFileGetData(file, start, end);
		assertEquals(RESULT.SUCCESS, next("onDataFileGetDataFinished")[0]);
		mDb.endTransaction(db);
		return mReceived;
	}

	private long rows(Database db) throws Exception {
		return mDb.getSamplesCount(db.getName()) + mDb.getEventCount(db.getName());
	}

	private List<DataFile> list() throws Exception {
		List<DataFile> files = new ArrayList<>();
		mCu.dataFileGetList();
		for (Object[] e = next("onDataFileGetListFileFound", "onDataFileGetListFinished"); e[0] instanceof DataFile;
				e = next("onDataFileGetListFileFound", "onDataFileGetListFinished")) {
			files.add((DataFile) e[0]);
		}
		return files;
	}

	private static List<String> names(List<DataFile> files) {
		return files.stream().map(DataFile::getName).toList();
	}

	/** The arguments of the next call of one of these callbacks (the others are dropped) */
	private Object[] next(String... callbacks) throws Exception {
		for (;;) {
			Object[] event = mEvents.poll(30, TimeUnit.SECONDS);
			assertNotNull(event, "no " + Arrays.toString(callbacks));
			if (Arrays.asList(callbacks).contains(event[0])) {
				return Arrays.copyOfRange(event, 1, event.length);
			}
		}
	}

	/** A listener that queues each call with its arguments, and inserts received data into mTarget */
	private <T> T events(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "";
			}
			if (method.getName().equals("onDataFileGetDataReceived") && mTarget != null) {
				@SuppressWarnings("unchecked")
				List<DataSlot> slots = (List<DataSlot>) args[1];
				mReceived += slots.size();
				mDb.insert(mTarget, slots);
				if (mCancel) {
					mCancel = false;
					mCu.dataFileTerminateTransfer();
				}
			}
			List<Object> event = new ArrayList<>(List.of(method.getName()));
			event.addAll(args == null ? List.of() : Arrays.asList(args));
			mEvents.offer(event.toArray());
			return null;
		}));
	}
}
