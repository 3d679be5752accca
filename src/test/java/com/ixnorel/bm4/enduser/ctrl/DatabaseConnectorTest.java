package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.SampleDataDamTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdamTag;
import com.ixnorel.common.lib.Rtc;
import java.io.File;
import java.io.FileReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * The end-user program's database layer on each engine of config.json.example, used as the panels
 * use it: a database made, events and samples stored in a transaction, the database listed with
 * its counters, its data read back for the charts. Each engine gets a fresh JVM (DatabaseConnector
 * keeps its engine and list in static state) in an empty working directory, with the entry's
 * connection set in CfgSw as CfgSw.checkConfigFile sets it. H2 and Derby run in the engine JVM that
 * DatabaseConnector starts (closed over RMI at the end), HyperSQL inside the program; PostgreSQL and
 * MariaDB need their servers (stubs/postgresql-setup.sh, stubs/mariadb-setup.sh), else are skipped.
 */
class DatabaseConnectorTest {

	@Test
	void h2() throws Exception {
		run("jdbc:h2");
	}

	@Test
	void hyperSql() throws Exception {
		run("jdbc:hsqldb");
	}

	@Test
	void derby() throws Exception {
		run("jdbc:derby");
	}

	@Test
	void postgreSql() throws Exception {
		assumeTrue(answers(5432), "no PostgreSQL server on localhost:5432");
		// The role may stand already with another password (a first connection on the program's
		// default settings makes it with theirs): it gets the entry's, which the run logs in with
		JSONObject entry = entry("jdbc:postgresql");
		try (Connection admin = DriverManager.getConnection("jdbc:postgresql://localhost/postgres", "root",
				"POSTGRES_ADMIN_PASSWORD"); PreparedStatement alter = admin.prepareStatement(
				"SELECT format('ALTER ROLE %I PASSWORD %L', rolname, ?) FROM pg_roles WHERE rolname = ?")) {
			alter.setString(1, (String) entry.get("dbPass"));
			alter.setString(2, (String) entry.get("dbUser"));
			try (ResultSet statement = alter.executeQuery(); Statement sql = admin.createStatement()) {
				while (statement.next()) {
					sql.execute(statement.getString(1));
				}
			}
		}
		run("jdbc:postgresql");
	}

	@Test
	void mariaDb() throws Exception {
		assumeTrue(answers(3306), "no MariaDB server on localhost:3306");
		run("jdbc:mysql");
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The config.json.example entry whose connection string has the prefix */
	private static JSONObject entry(String prefix) throws Exception {
		JSONObject entry = null;
		try (FileReader reader = new FileReader("config.json.example")) {
			for (Object db : (List<?>) ((JSONObject) new JSONParser().parse(reader)).get("databases")) {
				if (((String) ((JSONObject) db).get("dbConnectionString")).startsWith(prefix)) {
					entry = (JSONObject) db;
				}
			}
		}
		assertNotNull(entry, "config.json.example has no " + prefix + " entry");
		return entry;
	}

	/** Runs main in a new JVM on the config.json.example entry whose connection string has the prefix. */
	private static void run(String prefix) throws Exception {
		JSONObject entry = entry(prefix);
		File dir = Files.createTempDirectory("db-").toFile();
		File log = new File(dir, "log.txt");
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.util.prefs.userRoot=" + dir + "/prefs", "-cp", System.getProperty("java.class.path"),
				DatabaseConnectorTest.class.getName(), (String) entry.get("dbConnectionString"),
				(String) entry.get("dbUser"), (String) entry.get("dbPass"), (String) entry.get("dbDataPath"))
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = program.waitFor(150, TimeUnit.SECONDS);
		if (!ended) {
			program.destroyForcibly().waitFor();
			closeEngines();
		}
		assertEquals(0, ended ? program.exitValue() : -1, Files.readString(log.toPath()));
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/** Ends the engine JVMs, as DatabaseConnector.closeDbEngines does (which has no Derby). */
	private static void closeEngines() {
		String[][] engines = {{"" + DatabaseEngineH2.RMI_PORT, DatabaseEngineH2.RMI_NAME},
				{"" + DatabaseEngineDerby.RMI_PORT, DatabaseEngineDerby.RMI_NAME}};
		for (String[] engine : engines) {
			try {
				((IDatabaseEngine) LocateRegistry.getRegistry("localhost", Integer.parseInt(engine[0]))
						.lookup(engine[1])).close();
			} catch (Exception e) {
				// not running
			}
		}
	}

	/** The program side: args are the connection string, user, password and data path. */
	public static void main(String[] args) {
		CfgSw.setDbConnectionString(args[0]);
		CfgSw.setDbUser(args[1]);
		CfgSw.setDbPass(args[2]);
		CfgSw.setDbDataPath(args[3]);
		int status = 1;
		try {
			storeListAndRead(new DatabaseConnector());
			status = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		closeEngines();
		System.exit(status);
	}

	private static void storeListAndRead(DatabaseConnector connector) throws Exception {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setStringCount(1);
		cfg.getCu().setDamCount(1);
		cfg.getCu().setRefreshTime(60);
		cfg.getStrings()[0].setUid(0x40000001L);
		cfg.getDams()[0].setUid(0x21000001L);
		String name = "TEST_" + System.currentTimeMillis();
		assertFalse(connector.checkExist(name));
		Database db = connector.createDatabase(name, cfg);

		// One event, three logged IDAM and DAM samples a minute apart, as PnlSystem stores them
		long start = new Rtc(new Date()).getRtcCounter() / 60 * 60;
		List<DataSlot> slots = new ArrayList<>();
		slots.add(slot(DataSlot.TYPE_ID.EVENT, DeviceType.CU, 0));
		slots.get(0).setEventTag(new EventTag(EventTag.EVENT_ID.ALARM_BUFFER_FULL, 1, new Rtc(start)));
		for (int i = 0; i < 3; i++) {
			SampleDataIdamTag idam = new SampleDataIdamTag();
			idam.setRtc(new Rtc(start + 60 * i));
			idam.setCurrentMin(-10 + i);
			idam.setCurrentAverage(i);
			idam.setCurrentMax(10 + i);
			slots.add(slot(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITHOUT_TEMP, DeviceType.IDAM, 0x40000001L));
			slots.get(slots.size() - 1).setSampleDataStringTag(idam);
			SampleDataDamTag dam = new SampleDataDamTag();
			dam.setRtc(new Rtc(start + 60 * i));
			dam.setVoltageAverage(12.5);
			dam.setTemperatureAverage(20);
			slots.add(slot(DataSlot.TYPE_ID.DAM_SAMPLE_DATA, DeviceType.DAM, 0x21000001L));
			slots.get(slots.size() - 1).setSampleDataDamTag(dam);
		}
		connector.startTransaction(db);
		connector.insert(db, slots);
		connector.endTransaction(db);
		assertTrue(connector.checkExist(name));

		// The list of the Database Management tab, with the counters its refresh thread reads
		Database listed = null;
		for (int i = 0; i < 120 && (listed == null || listed.getSamplesCount() != 6
				|| listed.getEventsCount() != 1); i++) {
			Thread.sleep(500);
			for (Database each : DatabaseConnector.getDatabases()) {
				listed = each.isSameName(db) ? each : listed;
			}
		}
		System.out.println(connector.getDbType() + " lists " + DatabaseConnector.getDatabases());
		assertNotNull(listed, name + " not listed");
		assertEquals(6, listed.getSamplesCount());
		assertEquals(1, listed.getEventsCount());
		assertEquals(1, listed.getDamCount());

		// The series of the Data Review tab
		Rtc to = new Rtc(start + 180);
		assertEquals(3, connector.getIdamLogDataSeries(listed, 0, new Rtc(start), to)[0].size());
		assertEquals(2.0, ((double[]) connector.getIdamLogDataSeries(listed, 0, new Rtc(start), to)[0].get(2))[1], 1e-3);
		assertEquals(12.5, ((double[]) connector.getDamLogDataSeries(listed, 0, new Rtc(start), to)[0].get(0))[1], 1e-3);
		assertEquals(1, connector.getEvents(listed, new Rtc(start), to).size());

		// Rename and delete, as the Database Management tab does (a schema per database)
		// (checked on a connection of their own: a deletion runs on its own thread)
		DatabaseConnector other = new DatabaseConnector();
		connector.renameDatabase(listed, name + "_R");
		for (int i = 0; i < 60 && other.checkExist(name); i++) {
			Thread.sleep(500); // Derby and MariaDB delete the old one
		}
		assertTrue(other.checkExist(name + "_R") && !other.checkExist(name), "renamed");
		assertEquals(6, other.getSamplesCount(name + "_R"));
		connector.deleteDatabase(new Database(name + "_R", cfg));
		for (int i = 0; i < 60 && other.checkExist(name + "_R"); i++) {
			Thread.sleep(500);
		}
		assertFalse(other.checkExist(name + "_R"), "deleted");
	}

	private static DataSlot slot(DataSlot.TYPE_ID type, DeviceType device, long uid) {
		DataSlot slot = new DataSlot();
		slot.setTypeId(type);
		slot.setDeviceType(device);
		slot.setUid(uid);
		return slot;
	}
}
