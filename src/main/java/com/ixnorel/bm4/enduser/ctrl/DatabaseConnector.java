/*
 * Keeps a set of monitoring databases on one JDBC server, each stored as a schema named "BM_" plus
 * the database name, holding CONFIG, EVENTS, STRINGS, DAMS and DAM_MAP tables. A background thread
 * starts when the class loads. It scans the server's schemas, reads each CONFIG blob into a
 * CfgSystem, reconciles the shared database list, refreshes counters and tells registered
 * listeners what changed. Instances open their own connection, starting a local engine when the
 * first attempt fails, then create, fill, query, export, rename, merge and delete these schemas.
 * Read methods turn rows into parallel arrays for charts or CSV, and fireDatabaseListRefresh
 * shortens the thread's two-second wait.
 */
package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.DataSlot.TYPE_ID;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.JavaProcess;
import com.ixnorel.common.lib.Rtc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible to manage database interaction.<br>
 * All the database has a PREFIX_SCHEMA 'BM_'
 * 
 */
public class DatabaseConnector {
	/**
	 * Chooses which samples the chart reads keep. A sample whose RTC counter is a multiple of the
	 * configured refresh time counts as logged, and any other counts as RTL. toString gives the
	 * label shown to the user.
	 */
	public enum DataSelector {
		DATA_SELECTOR_LOGGED_AND_RTL("Logged + RTL"), DATA_SELECTOR_LOGGED_ONLY(
				"Logged only"), DATA_SELECTOR_RTL_ONLY("RTL only");

		/**
		 * Tells the read loops whether off-grid (RTL) rows may be kept. It is false only for
		 * DATA_SELECTOR_LOGGED_ONLY and true for both other selectors.
		 */
		public boolean hasRtl() {
			if (this == DATA_SELECTOR_LOGGED_ONLY) {
				return false;
			}
			return true;
		};

		@Override
		public String toString() {
			return mName;
		}

		String mName;

		DataSelector(String name) {
			this.mName = name;
		}
	}

	/**
	 * Database types supported
	 * 
	 */
	public enum DbType {
		/**
		 * Each constant carries its display name, JDBC URL prefix, the column type used for
		 * generated IDs, the blob column type, the driver class and an icon URL. The icon
		 * resources are looked up and dereferenced when the enum loads, so each one must be on the
		 * classpath. UNKNOWN holds empty strings everywhere.
		 */
		H2("h2", "jdbc:h2", "SERIAL", "BLOB", "org.h2.Driver",
				DatabaseConnector.class.getResource(
						"/com/ixnorel/bm4/resources/images/h2-32x32.png")
						.toString()), MYSQL("MySQL", "jdbc:mysql", "SERIAL",
				"BLOB", "com.mysql.jdbc.Driver",
				DatabaseConnector.class.getResource(
						"/com/ixnorel/bm4/resources/images/mysql-32x32.png")
						.toString()), POSTGREESQL("PostgreSQL",
				"jdbc:postgresql", "SERIAL", "BYTEA", "org.postgresql.Driver",
				DatabaseConnector.class
						.getResource(
								"/com/ixnorel/bm4/resources/images/postgresql-32x32.png")
						.toString()), HSQLDB(
				"HyperSQL",
				"jdbc:hsqldb",
				"INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)",
				"BLOB",
				"org.hsqldb.jdbcDriver",
				DatabaseConnector.class
						.getResource(
								"/com/ixnorel/bm4/resources/images/hypersql-32x32.png")
						.toString()), DERBY(
				"Derby ",
				"jdbc:derby",
				"INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)",
				"BLOB",
				"org.apache.derby.jdbc.ClientDriver",
				DatabaseConnector.class
						.getResource(
								"/com/ixnorel/bm4/resources/images/derby-32x32.png")
						.toString()), UNKNOWN("", "", "", "", "", "");

		public static DbType getTypeFromConnectionString(
				final String connectionString) {
			for (DbType element : values()) {
				if (connectionString.toLowerCase().startsWith(
						element.getConnStrPrefix().toLowerCase())) {
					return element;
				}
			}
			return UNKNOWN;
		}

		private String mName;
		private String mConnStrPrefix;
		/**
		 * Used by createDatabase for every ID column. H2, MySQL and PostgreSQL use SERIAL, while
		 * HSQLDB and Derby use an identity clause that starts at 1 and steps by 1.
		 */
		private String mTypeSerial;
		private String mTypeBlob;
		private String mClassName;

		private String mIconPath;

		DbType(final String name, final String connStrPrefix,
				final String typeSerial, final String typeBlob,
				final String className, final String iconPath) {
			mName = name;
			mConnStrPrefix = connStrPrefix;
			mTypeSerial = typeSerial;
			mTypeBlob = typeBlob;
			mClassName = className;
			mIconPath = iconPath;
		}

		public String getClassName() {
			return mClassName;
		}

		public String getConnStrPrefix() {
			return mConnStrPrefix;
		}

		public String getIconPath() {
			return mIconPath;
		}

		public String getName() {
			return mName;
		}

		public String getTypeBlob() {
			return mTypeBlob;
		}

		public String getTypeSerial() {
			return mTypeSerial;
		}
	}

	/**
	 * Interface to catch database events like creation and update
	 */
	public interface IDatabaseConnector {
		/**
		 * The position is the index, in the list returned by getDatabases(), of a database whose
		 * counters just changed.
		 */
		public void onDatabaseContentChanged(int position);

		public void onDatabaseDeleteFinished();

		/**
		 * deleteDatabase and renameDatabase both call this before their work and
		 * onDatabaseDeleteFinished after it, even when the work failed.
		 */
		public void onDatabaseDeleteStarted(Database db);

		/**
		 * Sent by the refresh thread after a pass in which a schema appeared or vanished, once the
		 * counters of that pass are refreshed.
		 */
		public void onDatabasesListChanged();
	}

	/**
	 * exportToFile reports each section as it starts: "events", then "string #n" with n counted
	 * from 1, then "dam " plus the DAM position.
	 */
	public interface IExportToFile {
		public void onExporting(String info);
	}

	/**
	 * Class to wrap all data required to show DAM curves on charts
	 * 
	 */
	public static class DamValues {
		private final double[] mTime;
		private final double[] mAverageU;
		private final double[] mMinU;
		private final double[] mMaxU;
		private final double[] mAverageT;
		private final double[] mMinT;
		private final double[] mMaxT;
		private final double[] mRi;

		public DamValues() {
			mTime = new double[0];
			mAverageU = new double[0];
			mMinU = new double[0];
			mMaxU = new double[0];
			mAverageT = new double[0];
			mMinT = new double[0];
			mMaxT = new double[0];
			mRi = new double[0];
		}

		/**
		 * The length comes from timeList, so each other list needs at least that many elements, or
		 * get throws IndexOutOfBoundsException. A null element throws NullPointerException on
		 * unboxing. With three times, every array gets length three.
		 */
		public DamValues(final List<Double> timeList,
				final List<Double> listAverageU, final List<Double> listMinU,
				final List<Double> listMaxU, final List<Double> listAverageT,
				final List<Double> listMinT, final List<Double> listMaxT,
				final List<Double> listRi) {
			final int size = timeList.size();
			this.mTime = new double[size];
			this.mAverageU = new double[size];
			this.mMinU = new double[size];
			this.mMaxU = new double[size];
			this.mAverageT = new double[size];
			this.mMinT = new double[size];
			this.mMaxT = new double[size];
			this.mRi = new double[size];
			for (int i = 0; i < size; i++) {
				this.mTime[i] = timeList.get(i).doubleValue();
				this.mAverageU[i] = listAverageU.get(i).doubleValue();
				this.mMinU[i] = listMinU.get(i).doubleValue();
				this.mMaxU[i] = listMaxU.get(i).doubleValue();
				this.mAverageT[i] = listAverageT.get(i).doubleValue();
				this.mMinT[i] = listMinT.get(i).doubleValue();
				this.mMaxT[i] = listMaxT.get(i).doubleValue();
				this.mRi[i] = listRi.get(i).doubleValue();
			}
		}

		public double[] getAverageT() {
			return mAverageT;
		}

		public double[] getAverageU() {
			return mAverageU;
		}

		public double[] getMaxT() {
			return mMaxT;
		}

		public double[] getMaxU() {
			return mMaxU;
		}

		public double[] getMinT() {
			return mMinT;
		}

		public double[] getMinU() {
			return mMinU;
		}

		public double[] getRi() {
			return mRi;
		}

		public double[] getTime() {
			return mTime;
		}
	}

	/**
	 * Class to wrap all data required to show current curves on charts
	 * 
	 */
	public static class IdamCurrentValues {
		private final double[] mTime;
		private final double[] mAverageI;
		private final double[] mMinI;
		private final double[] mMaxI;

		public IdamCurrentValues() {
			mTime = new double[0];
			mAverageI = new double[0];
			mMinI = new double[0];
			mMaxI = new double[0];
		}

		/**
		 * Same rule as DamValues: the size of listTime fixes every array length, and the three
		 * value lists must be at least that long.
		 */
		public IdamCurrentValues(final List<Double> listTime,
				final List<Double> listAverageI, final List<Double> listMinI,
				final List<Double> listMaxI) {
			final int size = listTime.size();
			this.mTime = new double[size];
			this.mAverageI = new double[size];
			this.mMinI = new double[size];
			this.mMaxI = new double[size];
			for (int i = 0; i < size; i++) {
				this.mTime[i] = listTime.get(i).doubleValue();
				this.mAverageI[i] = listAverageI.get(i).doubleValue();
				this.mMinI[i] = listMinI.get(i).doubleValue();
				this.mMaxI[i] = listMaxI.get(i).doubleValue();
			}
		}

		public double[] getAverageI() {
			return mAverageI;
		}

		public double[] getMaxI() {
			return mMaxI;
		}

		public double[] getMinI() {
			return mMinI;
		}

		public double[] getTime() {
			return mTime;
		}
	}

	/**
	 * Class to wrap all data required to show temperature curves on charts
	 * 
	 */
	public static class IdamTemperatureValues {
		private final double[] mTime;
		private final double[] mAverageT;
		private final double[] mMinT;
		private final double[] mMaxT;

		public IdamTemperatureValues() {
			mTime = new double[0];
			mAverageT = new double[0];
			mMinT = new double[0];
			mMaxT = new double[0];
		}

		/**
		 * Array lengths come from listTime; the value lists hold only rows that passed the
		 * temperature test in getIdamTemperatureValues, so all four lists match in size.
		 */
		public IdamTemperatureValues(final List<Double> listTime,
				final List<Double> listAverageT, final List<Double> listMinT,
				final List<Double> listMaxT) {
			final int size = listTime.size();
			this.mTime = new double[size];
			this.mAverageT = new double[size];
			this.mMinT = new double[size];
			this.mMaxT = new double[size];
			for (int i = 0; i < size; i++) {
				this.mTime[i] = listTime.get(i).doubleValue();
				this.mAverageT[i] = listAverageT.get(i).doubleValue();
				this.mMinT[i] = listMinT.get(i).doubleValue();
				this.mMaxT[i] = listMaxT.get(i).doubleValue();
			}
		}

		public double[] getAverageT() {
			return mAverageT;
		}

		public double[] getMaxT() {
			return mMaxT;
		}

		public double[] getMinT() {
			return mMinT;
		}

		public double[] getTime() {
			return mTime;
		}
	}

	/**
	 * Class to wrap all data required to show voltage curves on charts
	 * 
	 */
	public static class IdamVoltageValues {
		private double[] mTime;
		private double[] mAverageU;
		private double[] mMinU;
		private double[] mMaxU;

		public IdamVoltageValues() {
			mTime = new double[0];
			mAverageU = new double[0];
			mMinU = new double[0];
			mMaxU = new double[0];
		}

		/**
		 * Same sizing rule as the other chart holders. The super() call runs Object's constructor
		 * and has no further effect.
		 */
		public IdamVoltageValues(final List<Double> timeList,
				final List<Double> listAverageU, final List<Double> listMinU,
				final List<Double> listMaxU) {
			super();
			final int size = timeList.size();
			this.mTime = new double[size];
			this.mAverageU = new double[size];
			this.mMinU = new double[size];
			this.mMaxU = new double[size];
			for (int i = 0; i < size; i++) {
				this.mTime[i] = timeList.get(i).doubleValue();
				this.mAverageU[i] = listAverageU.get(i).doubleValue();
				this.mMinU[i] = listMinU.get(i).doubleValue();
				this.mMaxU[i] = listMaxU.get(i).doubleValue();
			}
		}

		public double[] getAverageU() {
			return mAverageU;
		}

		public double[] getMaxU() {
			return mMaxU;
		}

		public double[] getMinU() {
			return mMinU;
		}

		public double[] getTime() {
			return mTime;
		}
	}

	/**
	 * Only schemas whose upper-cased name starts with this prefix count as databases in the
	 * refresh thread. The database name is the rest of the schema name, so schema BM_SITE1 gives
	 * SITE1.
	 */
	private static final String PREFIX_SCHEMA = "BM_";

	/**
	 * Class-wide monitor held while a connection is set up. Because of it, two instances,
	 * including the refresh thread's own connector, never start an engine or create roles at the
	 * same moment.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Line end of the CSV exports (their fields are separated by ';', which none of them holds)
	 */
	private static final String CSV_EOL = "\r\n";

	private static Logger sLog = Logger.getLogger(DatabaseConnector.class
			.toString());

	/**
	 * Copy-on-write lists let the refresh and delete threads iterate over listeners and databases
	 * while other threads add or remove entries. Each loop works on the snapshot taken when it
	 * began.
	 */
	private static CopyOnWriteArrayList<IDatabaseConnector> sListeners = new CopyOnWriteArrayList<IDatabaseConnector>();
	/**
	 * In this class only the refresh thread adds or removes entries. insert, endTransaction and
	 * mergeDatabases find entries by name to call onModification on them.
	 */
	@SuppressWarnings("unchecked")
	private static CopyOnWriteArrayList<Database> sDatabases = new CopyOnWriteArrayList<Database>();
	/**
	 * Outdated RTC used to trim old event values.<br>
	 * Events with an RTC counter not above this value are dropped.<br>
	 */
	private final Rtc mOldestRtcAlowed = new Rtc(23 * 3600);

	/**
	 * The refresh thread waits on this with tryAcquire for up to 2000 ms, and each release by
	 * fireDatabaseListRefresh adds a permit that ends one wait early. Permits pile up without
	 * limit, and the five initial ones make the first five waits return at once.
	 */
	private static final Semaphore mSemaRefresh = new Semaphore(5);
	/**
	 * Stays UNKNOWN when the connection string has an unrecognised prefix, and mConn then stays
	 * null.
	 */
	private DbType mDbType = DbType.UNKNOWN;
	/**
	 * Null until initDatabase succeeds. The refresh thread tests it before using a connector.
	 */
	private ConnectionWithAutomaticReconnection mConn;

	static {
		// Thread that timely update the list of database on server
		// Also get the configuration of all database
		// And counters
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isListChanged;
				while (true) {
					// Each outer pass builds a fresh connector, whose constructor may try to start
					// a local engine. When it could not connect, the thread sleeps one second and
					// builds another.
					final DatabaseConnector connector = new DatabaseConnector();
					if (connector.mConn == null) {
						try {
							Thread.sleep(1000);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// Once connected, the thread never leaves this loop. Reconnection is left to
					// ConnectionWithAutomaticReconnection, and a failing pass only waits before
					// the next one.
					while (true) {
						isListChanged = false;
						try {
							final List<Database> list = new ArrayList<Database>();
							final Statement stat = connector.mConn
									.createStatement();
							// List the schemas on server
							ResultSet result;
							// Derby lists schemas in SYS.SYSSCHEMAS under SCHEMANAME. The other
							// types use the standard INFORMATION_SCHEMA.SCHEMATA view and its
							// SCHEMA_NAME column.
							if (connector.mDbType == DbType.DERBY) {
								result = stat
										.executeQuery("SELECT * FROM SYS.SYSSCHEMAS");
							} else {
								result = stat
										.executeQuery("SELECT * FROM INFORMATION_SCHEMA.SCHEMATA");
							}
							while (result.next()) {
								String name = "";
								if (connector.mDbType == DbType.DERBY) {
									name = result.getString("SCHEMANAME");
								} else {
									name = result.getString("SCHEMA_NAME");
								}
								// Only schemas with the prefix are databases
								if (name.toUpperCase().startsWith(PREFIX_SCHEMA)) {
									// Fetch configuration
									Statement nameStat = null;
									ResultSet nameResult = null;
									// A schema whose CONFIG table can't be read throws
									// SQLException, which is caught below. That schema is simply
									// left out of this pass's list, so it counts as vanished if it
									// was listed before.
									try {
										nameStat = connector.mConn
												.createStatement();
										nameResult = nameStat
												.executeQuery("SELECT * FROM "
														+ name + ".CONFIG");
										// Only the first CONFIG row is used, and column 2 is CFG
										// because column 1 is ID. Depending on the driver, the
										// blob arrives as a java.sql.Blob or as a byte array; both
										// branches build the CfgSystem from offset 0.
										nameResult.next();
										CfgSystem cfg = null;
										final Object obj = nameResult
												.getObject(2);
										if (obj instanceof java.sql.Blob) {
											// Blob positions start at 1, so this copies the whole
											// blob. The int cast of the length bounds it to
											// Integer.MAX_VALUE bytes.
											final byte[] bytes = ((java.sql.Blob) obj)
													.getBytes(1,
															(int) ((java.sql.Blob) obj)
																	.length());
											cfg = new CfgSystem(bytes, 0);
										} else {
											cfg = new CfgSystem((byte[]) obj, 0);
										}
										if (cfg != null) {
											// Report database list
											final String dbName = name
													.substring(PREFIX_SCHEMA
															.length());
											final Database db = new Database(
													dbName, cfg);
											list.add(db);
										}
										nameResult.close();
										nameStat.close();
									} catch (final SQLException e) {
										// An SQLException thrown by these closes escapes to the
										// outer handler and ends the whole pass.
										if (nameResult != null) {
											nameResult.close();
										}
										if (nameStat != null) {
											nameStat.close();
										}
									}
								}
							}
							result.close();
							stat.close();

							// Detect new database
							for (Database dbOnSystem : list) {
								// Schemas not yet in sDatabases are appended. Ones already there
								// keep their existing Database object, so counters and listener
								// indexes keep referring to it.
								boolean isFound = false;
								for (final Database listDb : sDatabases) {
									if (dbOnSystem.isSameName(listDb)) {
										isFound = true;
										dbOnSystem = listDb;
										break;
									}
								}
								if (!isFound) {
									// The three ALTERs run in one try. On a table that already has
									// TEMPERATURE_MIN, the first one throws, the rest are skipped
									// and the exception is ignored, so the schema is still listed.
									try {
										// Add the column for temperature if
										// missing
										// Try-catch because DB can be already up
										// to date
										final Statement stat2 = connector.mConn
												.createStatement();
										try {
											final String fullName = PREFIX_SCHEMA
													+ dbOnSystem.getName();
											stat2.executeUpdate("ALTER TABLE "
													+ fullName
													+ ".STRINGS ADD TEMPERATURE_MIN REAL");
											stat2.executeUpdate("ALTER TABLE "
													+ fullName
													+ ".STRINGS ADD TEMPERATURE_MAX REAL");
											stat2.executeUpdate("ALTER TABLE "
													+ fullName
													+ ".STRINGS ADD TEMPERATURE_AVERAGE REAL");
										} finally {
											stat2.close();
										}
									} catch (final Exception e) {
									}
									// An entry is added the first time its name is seen, and again
									// if it vanished and reappeared. Each time, the ALTERs above
									// run first.
									sDatabases.add(dbOnSystem);
									isListChanged = true;
								}
							}
							// Delete database if vanished from system
							for (final Database db : sDatabases) {
								// Removing while iterating works because the copy-on-write
								// iterator walks the snapshot taken when the loop began. Names are
								// compared with isSameName, the same test used when adding.
								boolean isFound = false;
								for (final Database newDb : list) {
									if (newDb.isSameName(db)) {
										isFound = true;
										break;
									}
								}
								if (!isFound) {
									sDatabases.remove(db);
									isListChanged = true;
								}
							}

							// Update Counters
							// If changes update listeners
							for (final Database db : sDatabases) {
								// refeshCounters runs on every known database in each pass, using
								// this thread's connector. When it reports a change, listeners get
								// the current index; an entry removed meanwhile gives -1 and is
								// skipped.
								if (db.refeshCounters(connector)) {
									final int index = sDatabases.indexOf(db);
									if (index >= 0) {
										for (final IDatabaseConnector listener : sListeners) {
											listener.onDatabaseContentChanged(index);
										}
									}
								}
							}
						} catch (final SQLException sqlEx) {
							// A failed pass waits up to 2 s here and again below, so errors repeat
							// at most every 4 s unless refresh requests release permits. A list
							// change found before the failure is still announced below.
							try {
								mSemaRefresh.tryAcquire(2000,
										TimeUnit.MILLISECONDS);
							} catch (final InterruptedException e) {
								e.printStackTrace();
							}
						}
						// List changes are announced after the counters are refreshed, so a
						// listener that rereads getDatabases() sees new entries with fresh
						// counters.
						if (isListChanged) {
							for (final IDatabaseConnector listener : sListeners) {
								listener.onDatabasesListChanged();
							}
						}
						try {
							// Normal pacing is one pass every 2 s. Each permit released by
							// fireDatabaseListRefresh brings one pass forward.
							mSemaRefresh.tryAcquire(2000, TimeUnit.MILLISECONDS);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}, "Update database list").start();
	}

	/**
	 * Event listener need to be remove before object goes out of scope<br>
	 * Call {@link #removeListener(IDatabaseConnector)} in your
	 * {@link Object#finalize()}
	 * 
	 * @param listener
	 */
	public static void addListener(final IDatabaseConnector listener) {
		// A listener already present, by equals(), is not added again, so each one is notified
		// once per event.
		if (sListeners.indexOf(listener) == -1) {
			sListeners.add(listener);
		}
	}

	/**
	 * Get the list of databases
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<Database> getDatabases() {
		// Returns the live shared list, not a copy. Callers see later changes, and iterating it
		// gives a snapshot that never throws ConcurrentModificationException.
		return sDatabases;
	}

	/**
	 * Ask all local database engine to shutdown
	 */
	public static void closeDbEngines() {
		// Makes three independent attempts, one per local engine class. Each looks up its remote
		// object in the RMI registry on localhost at that class's RMI_PORT and calls close(). Any
		// failure, such as no registry listening, is printed, and the next engine is still tried.
		try {
	         // Getting the registry
	         Registry registry = LocateRegistry.getRegistry("localhost", DatabaseEngineH2.RMI_PORT);
	         // Looking up the registry for the remote object
	         IDatabaseEngine remote = (IDatabaseEngine) registry.lookup("BattmasterEngineH2");
	         // Calling the remote method using the obtained object
	         remote.close();
	    
	      } catch (Exception e) {
	         System.err.println("Client exception: " + e.toString());
	         e.printStackTrace();
	      }
		try {
	         // Getting the registry
	         Registry registry = LocateRegistry.getRegistry("localhost", DatabaseEngineHyperSql.RMI_PORT);
	         // Looking up the registry for the remote object
	         IDatabaseEngine remote = (IDatabaseEngine) registry.lookup("BattmasterEngineHyperSql");
	         // Calling the remote method using the obtained object
	         remote.close();
	    
	      } catch (Exception e) {
	         System.err.println("Client exception: " + e.toString());
	         e.printStackTrace();
	      }
		try {
	         // Getting the registry
	         Registry registry = LocateRegistry.getRegistry("localhost", DatabaseEnginePg.RMI_PORT);
	         // Looking up the registry for the remote object
	         IDatabaseEngine remote = (IDatabaseEngine) registry.lookup("BattmasterEnginePg");
	         // Calling the remote method using the obtained object
	         remote.close();
	    
	      } catch (Exception e) {
	         System.err.println("Client exception: " + e.toString());
	         e.printStackTrace();
	      }
	}

	public static void removeListener(final IDatabaseConnector listener) {
		sListeners.remove(listener);
	}

	/**
	 * All connection settings come from CfgSw. Construction can block for seconds while a local
	 * engine starts, and leaves mConn null if every attempt fails.
	 */
	public DatabaseConnector() {
		initDatabase(null, null, null);
	}

	/**
	 * Null arguments fall back to the CfgSw values. The whole set-up runs under LOCK: detect the
	 * type, load the driver and try a direct connection. Only if that throws is the engine for the
	 * type prepared or started and a second connection tried. Any error in that second stage is
	 * printed and leaves mConn as it was.
	 */
	private synchronized void initDatabase(String connectionStr, String user, String pass) {
		if (connectionStr == null) {
			connectionStr = CfgSw.getDbConnectionString();
		}
		if (user == null) {
			user = CfgSw.getDbUser();
		}
		if (pass == null) {
		    pass = CfgSw.getDbPass();
		}
		synchronized (LOCK) {
			mDbType = DbType.getTypeFromConnectionString(connectionStr);
			// Returning here leaves mConn null, which the refresh thread treats as not connected;
			// it retries a second later.
			if (mDbType == DbType.UNKNOWN) {
				System.out.println("Unknown database type [connStr:"
						+ connectionStr + "]");
				return;
			}
			try {
				// Loading the class registers the driver with DriverManager. A missing class is
				// only printed, and the connect attempt still runs.
				Class.forName(mDbType.getClassName());
			} catch (final ClassNotFoundException e) {
				e.printStackTrace();
			}
			try {
				mConn = new ConnectionWithAutomaticReconnection(connectionStr, user,
						pass);
			} catch (final Exception e) {
				try {
					// H2 runs in its own JVM started with -server and -Xms256m. The developer-mode
					// flag and the data path are passed as application arguments, the path as the
					// pair "dbDataPath" followed by its value. connectToStartingEngine then waits
					// until the engine accepts connections.
					if (mDbType == DbType.H2) {
						final List<String> jvmParameters = new ArrayList<String>();
						jvmParameters.add("-server");
						jvmParameters.add("-Xms256m");// Start with more memory
						final List<String> appParameters = new ArrayList<String>();
						if (CfgSw.isDevelopperMode()) {
							appParameters.add("developperMode");
						}
						if (CfgSw.getDbDataPath() != null) {
							appParameters.add("dbDataPath");
							appParameters.add(CfgSw.getDbDataPath());
						}
						JavaProcess
								.exec(DatabaseEngineH2.class, jvmParameters,
										appParameters);
						mConn = connectToStartingEngine(connectionStr, user, pass);
						mConn.isValid(1);
						System.out.println("Initialized " + mDbType
								+ " db connection");
					} else if (mDbType == DbType.POSTGREESQL) {
						final Connection conn = java.sql.DriverManager
								.getConnection(
										connectionStr.substring(0,
												connectionStr.lastIndexOf('/'))
												+ "/postgres", "root", "POSTGRES_ADMIN_PASSWORD");
						final Statement stat = conn.createStatement();
						try {
							System.out
									.println("Executing: create database battmaster");
							// Using template0 lets the UTF-8 encoding and the C collation be
							// chosen for the new database. Each statement's failure, such as an
							// existing database or role, is printed and ignored so that the final
							// connect still runs.
							stat.executeUpdate("create database battmaster encoding 'utf-8' "
									+ "lc_collate 'C' lc_ctype 'C' template template0");
						} catch (final SQLException e1) {
							System.out.println(e1.getMessage());
						}
						try {
							// The printed statement shows "****" in place of the password; only
							// the executed statement carries the real one.
							System.out
									.println("Executing: create role "
											+ user
											+ " login"
											+ " password '"
											+ "****"
											+ "' superuser");
							stat.executeUpdate("create role " + user
									+ " login" + " password '" + pass
									+ "' superuser");
						} catch (final SQLException e2) {
							System.out.println(e2.getMessage());
						}
						stat.close();
						conn.close();
						mConn = new ConnectionWithAutomaticReconnection(connectionStr, user,
								pass);
						System.out.println("Initialized " + mDbType
								+ " db connection");
					} else if (mDbType == DbType.DERBY) {
						// Derby is started like H2: in its own JVM with the same arguments, then
						// reached through connectToStartingEngine.
						final List<String> jvmParameters = new ArrayList<String>();
						jvmParameters.add("-server");
						jvmParameters.add("-Xms256m");// Start with more memory
						final List<String> appParameters = new ArrayList<String>();
						if (CfgSw.isDevelopperMode()) {
							appParameters.add("developperMode");
						}
						if (CfgSw.getDbDataPath() != null) {
							appParameters.add("dbDataPath");
							appParameters.add(CfgSw.getDbDataPath());
						}
						JavaProcess
								.exec(DatabaseEngineDerby.class, jvmParameters,
										appParameters);
						mConn = connectToStartingEngine(connectionStr, user, pass);
						mConn.isValid(1);
					} else if (mDbType == DbType.HSQLDB) {
						// HSQLDB runs inside this JVM, serving database slot 0 from CfgSw's data
						// path with its logging silenced. A short-lived connection switches on
						// PostgreSQL syntax compatibility before the lasting connection is opened.
						org.hsqldb.Server hsqlServer = null;
						hsqlServer = new org.hsqldb.Server();
						hsqlServer.setLogWriter(null);
						hsqlServer.setSilent(true);
						hsqlServer.setDatabaseName(0, "battmaster");
						hsqlServer.setDatabasePath(0, CfgSw.getDbDataPath());
						hsqlServer.start();
						final Connection conn = java.sql.DriverManager
								.getConnection(connectionStr, user, pass);
						final Statement stat = conn.createStatement();
						stat.executeUpdate("SET DATABASE SQL SYNTAX PGS TRUE");
						stat.close();
						conn.close();
						mConn = new ConnectionWithAutomaticReconnection(connectionStr, user,
								pass);
						System.out.println("Initialized " + mDbType
								+ " db connection");
						mConn.isValid(1);
					}
				} catch (final Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Connect to an engine just started in its own JVM, which takes a second or more to listen:
	 * retried every 0.5 s for up to 20 s. Without it this connector kept no connection and the
	 * refresh thread started one more engine JVM each second.
	 */
	private ConnectionWithAutomaticReconnection connectToStartingEngine(final String connectionStr,
			final String user, final String pass) throws SQLException, InterruptedException {
		// Makes up to 41 attempts: i runs from 0 to 40, with a 500 ms sleep after every failed
		// attempt but the last, so about 20 s plus connect time. After attempt 41 the last
		// SQLException is thrown. Other exceptions, and an interrupt during sleep, pass straight
		// to the caller.
		for (int i = 0;; i++) {
			try {
				return new ConnectionWithAutomaticReconnection(connectionStr, user, pass);
			} catch (final SQLException e) {
				if (i >= 40) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Return the database type
	 * 
	 * @return the type of database in use
	 */
	public DbType getDbType() {
		return mDbType;
	}

	/**
	 * Cause database analyze task in server to run soon
	 */
	public void fireDatabaseListRefresh() {
		// Adds one permit. N calls made before the thread next waits let its next N waits return
		// at once.
		mSemaRefresh.release();
	}

	/**
	 * Create a new database
	 * 
	 * @param dbName
	 * @param cfg
	 * @return
	 * @throws SQLException
	 */
	public Database createDatabase(final String dbName, final CfgSystem cfg)
			throws SQLException {
		// The name is checked before anything is created, so a rejected name leaves the server
		// untouched. After that, a failing statement throws and leaves the schema and tables
		// created so far.
		checkDatabaseName(dbName);
		final Statement stat = mConn
				.createStatement();
		final String fullName = PREFIX_SCHEMA + dbName;
		stat.executeUpdate("CREATE SCHEMA " + fullName);

		String createTable = "CREATE TABLE ";
		// Use cached tables for HSQL DB
		if (getDbType() == DbType.HSQLDB) {
			createTable = "CREATE CACHED TABLE ";
		}

		// Create configuration table
		// no NOT NULL in case of blob
		stat.executeUpdate(createTable + fullName + ".CONFIG (" + "ID " + mDbType.getTypeSerial()
				+ "," + "CFG " + mDbType.getTypeBlob() + "," + "DATE TIMESTAMP,"
				+ "PRIMARY KEY (id))");
		// CONFIG gets ID with the type's serial clause and CFG with its blob type; on PostgreSQL
		// that is "ID SERIAL,CFG BYTEA,DATE TIMESTAMP". The configuration bytes are bound as a
		// parameter, ID is generated and DATE is left null. This single row is what the refresh
		// thread reads as column 2.
		final PreparedStatement ps = mConn
				.prepareStatement("insert into " + fullName + ".CONFIG (cfg) values(?)");
		ps.setObject(1, cfg.getBytes());
		ps.executeUpdate();
		ps.close();

		// Events table
		stat.executeUpdate(createTable + fullName + ".EVENTS (" + "ID "
				+ mDbType.getTypeSerial() + "," + "DEVICE_TYPE INT," + "HANDLE INT,"
				+ "POSITION CHAR(8)," + "DEVICE_UID BIGINT," + "EVENT_ID INT,"
				+ "EVENT_NAME CHAR(64)," + "EVENT_VALUE REAL," + "TIMESTAMP BIGINT,"
				+ "DATE_TIME TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," + "PRIMARY KEY (ID)"
				+ ")");

		// Create indexes for EVENTS
		stat.executeUpdate("CREATE INDEX IDX_EVENTS_TIMESTAMP ON " + fullName + ".EVENTS(TIMESTAMP)");
		// These indexes serve the reads that filter on HANDLE with a TIMESTAMP range, and the
		// export that selects by HANDLE. The column names must stay those named by insert() and
		// mergeDatabases().
		stat.executeUpdate("CREATE INDEX IDX_EVENTS_HANDLE ON " + fullName + ".EVENTS(HANDLE)");
		stat.executeUpdate("CREATE INDEX IDX_EVENTS_HANDLE_TIMESTAMP ON " + fullName + ".EVENTS(HANDLE,TIMESTAMP)");

		// Strings Data
		stat.executeUpdate(createTable + fullName + ".STRINGS (" + "ID "
				+ mDbType.getTypeSerial() + "," + "DEVICE_TYPE INT,"
				+ "DEVICE_UID BIGINT,"
				+ "HANDLE INT,"
				+ "POSITION CHAR(8),"
				+ "TIMESTAMP BIGINT,"
				+ "DATE_TIME TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "CURRENT_MIN REAL,"
				+ "CURRENT_MAX REAL,"
				+ "CURRENT_AVERAGE REAL,"
				+ "TEMPERATURE_MIN REAL,"
				+ "TEMPERATURE_MAX REAL,"
				+ "TEMPERATURE_AVERAGE REAL," + "RTL BOOLEAN," + "PRIMARY KEY (ID)" + ")");
		// The TEMPERATURE_* columns are the same ones the refresh thread adds with ALTER to
		// schemas that lack them. They hold NULL for samples without a valid temperature.
		stat.executeUpdate("CREATE INDEX IDX_STRINGS_TIMESTAMP ON " + fullName
				+ ".STRINGS(TIMESTAMP)");
		stat.executeUpdate("CREATE INDEX IDX_STRINGS_HANDLE ON " + fullName
				+ ".STRINGS(HANDLE)");
		stat.executeUpdate("CREATE INDEX IDX_STRINGS_HANDLE_TIMESTAMP ON " + fullName + ".STRINGS(HANDLE,TIMESTAMP)");
		// The RTL index backs the "RTL = TRUE" filter added for DATA_SELECTOR_RTL_ONLY.
		stat.executeUpdate("CREATE INDEX IDX_STRINGS_RTL ON " + fullName + ".STRINGS(RTL)");

		// DAMs data including network health
		stat.executeUpdate(createTable + fullName + ".DAMS (" + "ID "
				+ mDbType.getTypeSerial() + "," + "DEVICE_TYPE INT,"
				+ "DEVICE_UID BIGINT,"
				+ "STRING_INDEX INT,"
				+ "HANDLE INT,"
				+ "POSITION CHAR(8),"
				+ "TIMESTAMP BIGINT,"
				+ "DATE_TIME TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "TEMPERATURE_MIN REAL,"
				+ "TEMPERATURE_MAX REAL,"
				+ "TEMPERATURE_AVERAGE REAL,"
				+ "VOLTAGE_MIN REAL,"
				+ "VOLTAGE_MAX REAL,"
				+ "VOLTAGE_AVERAGE REAL,"
				+ "RI REAL,"
				+ "RTL BOOLEAN," + "PRIMARY KEY (ID)" + ")");
		// In DAMS, STRING_INDEX is filled from the configuration, keyed by DAM handle, when rows
		// are inserted. The RTL index backs the same filter as for STRINGS.
		stat.executeUpdate("CREATE INDEX IDX_DAMS_TIMESTAMP ON " + fullName
				+ ".DAMS(TIMESTAMP)");
		stat.executeUpdate("CREATE INDEX IDX_DAMS_HANDLE ON " + fullName
				+ ".DAMS(HANDLE)");
		stat.executeUpdate("CREATE INDEX IDX_DAMS_HANDLE_TIMESTAMP ON " + fullName + ".DAMS(HANDLE,TIMESTAMP)");
		stat.executeUpdate("CREATE INDEX IDX_DAMS_RTL ON " + fullName + ".DAMS(RTL)");

		// Map table to get UID from handle directly
		// Only valid for the layout corresponding to the initial configuration
		stat.executeUpdate(createTable + fullName + ".DAM_MAP (" + "HANDLE INT,"
				+ "DEVICE_UID CHAR(8)," + "POSITION CHAR(8)," + "PRIMARY KEY (HANDLE)" + ")");
		// Insert initial layout
		if (cfg.getCu().getDamCount() > 0) {
			final StringBuffer statStr = new StringBuffer();
			statStr.append("INSERT INTO " + fullName
					+ ".DAM_MAP (HANDLE,DEVICE_UID,POSITION) " + "VALUES ");
			for (int i = 0; i < cfg.getCu().getDamCount(); i++) {
				if (i > 0) {
					statStr.append(", ");
				}
				statStr.append("(" + i + "," + "'"
						+ String.format("%08X", cfg.getDams()[i].getUid()) + "'," + "'"
						+ cfg.getBmDamPositionFromUid(cfg.getDams()[i].getUid()) + "'" + ")");
				cfg.getDams()[i].getUid();
			}
			stat.executeUpdate(statStr.toString());
		}

		stat.close();
		// Wakes the refresh thread so the new schema shows up in getDatabases() soon. The returned
		// Database is a new object, not the list entry.
		fireDatabaseListRefresh();
		return new Database(dbName, cfg);
	}

	/**
	 * Single-slot form. It goes through the list version, so slot sorting and type re-tagging
	 * still apply.
	 */
	public void insert(final Database db, final DataSlot slot)
			throws SQLException {
		final List<DataSlot> list = new ArrayList<DataSlot>();
		list.add(slot);
		insert(db, list);
	}

	/**
	 * Insert data in the specified database
	 * 
	 * @param db
	 * @param slots
	 * @throws SQLException
	 */
	public void insert(final Database db, final List<DataSlot> slots)
			throws SQLException {
		// Sorts the slots into events, IDAM samples and DAM samples, re-tagging mislabeled RTL
		// ones. Then it runs one multi-row INSERT per non-empty group, in that order, on one
		// Statement. Groups executed before a failure stay executed unless the caller wrapped the
		// call between startTransaction and endTransaction.
		final String fullName = PREFIX_SCHEMA + db.getName();
		final List<DataSlot> events = new ArrayList<DataSlot>();
		final List<DataSlot> idamsData = new ArrayList<DataSlot>();
		final List<DataSlot> damsData = new ArrayList<DataSlot>();
		long msStart = System.currentTimeMillis();
		// A sample is RTL when its RTC counter is not a multiple of this refresh time: with 60,
		// counter 120 is logged and 125 is RTL. The refresh time must not be zero once a sample
		// slot is present, or the remainder throws ArithmeticException.
		final long sampleRate = db.getCfg().getCu().getRefreshTime();
		for (final DataSlot slot : slots) {
			switch (slot.getTypeId()) {
				// Undefined slots are printed and dropped.
				case UNDEFINED:
					System.out.println("Unknown slot found");
					break;
				case EVENT:
					events.add(slot);
					break;
				case IDAM_SAMPLE_DATA_WITHOUT_TEMP:
					// Fix RTLRTL packet if sent as a non RTL packet
					if ((slot.getSampleDataStringTag().getRtc()
							.getRtcCounter() % sampleRate) != 0) {
						slot.setTypeId(TYPE_ID.IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP);
					}
					// Marking the temperature invalid makes the STRINGS insert write NULL into the
					// three temperature columns.
					slot.getSampleDataStringTag().setTemperatureInvalid();
					idamsData.add(slot);
					break;
				case IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP:
					slot.getSampleDataStringTag().setTemperatureInvalid();
					idamsData.add(slot);
					break;
				case IDAM_SAMPLE_DATA_WITH_TEMP:
					// An off-grid sample is re-tagged as RTL, keeping "with temperature" only when
					// the temperature is valid. An on-grid sample keeps its type even with an
					// invalid temperature. Its temperature columns still become NULL, because the
					// insert tests validity, not the type.
					final boolean hasTemp = slot.getSampleDataStringTag()
							.isTemperatureValid();
					if ((slot.getSampleDataStringTag().getRtc()
							.getRtcCounter() % sampleRate) != 0) {
						// Fix RTLRTL packet if sent as a non RTL packet
						if (hasTemp) {
							slot.setTypeId(TYPE_ID.IDAM_SAMPLE_DATA_RTL_WITH_TEMP);
						} else {
							slot.setTypeId(TYPE_ID.IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP);
						}
					}
					idamsData.add(slot);
					break;
				case IDAM_SAMPLE_DATA_RTL_WITH_TEMP:
					// Downgraded to the without-temperature type when the temperature is invalid.
					// The RTL flag written later comes from getTypeId().isRtl().
					final boolean hasTempRtl = slot.getSampleDataStringTag()
							.isTemperatureValid();
					if (!hasTempRtl) {
						slot.setTypeId(TYPE_ID.IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP);
					}
					idamsData.add(slot);
					break;
				case DAM_SAMPLE_DATA:
					// Fix RTLRTL packet if sent as a non RTL packet
					if ((slot.getSampleDataDamTag().getRtc()
							.getRtcCounter() % sampleRate) != 0) {
						slot.setTypeId(TYPE_ID.DAM_SAMPLE_DATA_RTL);
					}
					damsData.add(slot);
					break;
				case DAM_SAMPLE_DATA_RTL:
					damsData.add(slot);
					break;
			}
		}
		sLog.log(Level.FINE,
				"Created slots list in "
						+ (System.currentTimeMillis() - msStart) + "ms");

		// DATE_TIME text is formatted in the JVM's default time zone. A new formatter is made per
		// call because SimpleDateFormat keeps internal state.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		final Statement stat = mConn.createStatement();
		if (events.size() > 0) {
			msStart = System.currentTimeMillis();
			final StringBuffer statStr = new StringBuffer();
			statStr.append("INSERT INTO " + fullName
					+ ".EVENTS (DEVICE_TYPE,HANDLE,POSITION,DEVICE_UID,EVENT_ID,EVENT_NAME,EVENT_VALUE,TIMESTAMP,DATE_TIME) VALUES ");
			int count = 0;
			// CU events get position "0", and IDAM and DAM events get the short position from the
			// configuration. Any other device type keeps an empty position.
			for (final DataSlot event : events) {
				// Get position
				String strPosition = "";
				switch (event.getDeviceType()) {
					case CU:
						strPosition = "0";
						break;
					case IDAM:
						strPosition = db.getCfg().getIDamPositionFromHandleShort(
								event.getHandle());
						break;
					case DAM:
						strPosition = db.getCfg().getDamPositionFromHandleShort(
								event.getHandle());
						break;
				}
				if (count > 0) {
					statStr.append(", ");
				}
				// Tuple fields follow the column list above. Numbers are appended unquoted, while
				// position, event name and date go in quotes.
				statStr.append("(" + event.getDeviceType().value() + "," + event.getHandle() + ","
						+ "'" + strPosition + "'," + event.getUid() + ","
						+ event.getEventTag().getEventId().value() + "," + "'"
						+ event.getEventTag().getEventId().toString() + "',"
						+ event.getEventTag().getValue() + ","
						+ event.getEventTag().getRtc().getRtcCounter() + "," + "'"
						+ dateFormat.format(event.getEventTag().getRtc().getDate()) + "'" + ")");
				count++;
			}
			sLog.log(Level.FINE, "Created events statStr in "
					+ (System.currentTimeMillis() - msStart) + "ms");
			msStart = System.currentTimeMillis();
			stat.executeUpdate(statStr.toString());
			sLog.log(Level.FINE, "Inserted " + count
					+ " event slots in"
					+ (System.currentTimeMillis() - msStart) + "ms");

		}
		if (idamsData.size() > 0) {
			msStart = System.currentTimeMillis();
			final StringBuffer statStr = new StringBuffer();
			statStr.append("INSERT INTO " + fullName
					+ ".STRINGS (DEVICE_TYPE,DEVICE_UID,HANDLE,POSITION,TIMESTAMP,DATE_TIME,"
					+ "CURRENT_MIN,CURRENT_MAX,CURRENT_AVERAGE,"
					+ "TEMPERATURE_MIN,TEMPERATURE_MAX,TEMPERATURE_AVERAGE,"
					+ "RTL) "
					+ "VALUES ");
			int count = 0;
			for (final DataSlot idamData : idamsData) {
				// Get position
				final String strPosition = db.getCfg().getIDamPositionFromHandleShort(
						idamData.getHandle());
				if (count > 0) {
					statStr.append(", ");
				}
				// A valid temperature gives three values; otherwise all three columns get NULL.
				// The last field is the RTL flag taken from the slot's type, which may have been
				// re-tagged above.
				if (idamData.getSampleDataStringTag().isTemperatureValid()) {
					statStr.append("(" + idamData.getDeviceType().value() + ","
							+ idamData.getUid() + ","
							+ idamData.getHandle() + "," + "'" + strPosition + "'" + ","
							+ idamData.getSampleDataStringTag().getRtc()
									.getRtcCounter()
							+ ","
							+ "'"
							+ dateFormat.format(idamData
									.getSampleDataStringTag().getRtc().getDate()) +
							"'," + idamData.getSampleDataStringTag().getCurrentMin() + ","
							+ idamData.getSampleDataStringTag().getCurrentMax() + ","
							+ idamData.getSampleDataStringTag().getCurrentAverage() + ","
							+ idamData.getSampleDataStringTag().getTemperatureMin() + ","
							+ idamData.getSampleDataStringTag().getTemperatureMax() + ","
							+ idamData.getSampleDataStringTag().getTemperatureAverage() + ","
							+ (idamData.getTypeId().isRtl() ? "TRUE" : "FALSE") + ")");
				} else {
					statStr.append("(" + idamData.getDeviceType().value() + ","
							+ idamData.getUid() + ","
							+ idamData.getHandle() + "," + "'"
							+ strPosition + "'" + ","
							+ idamData.getSampleDataStringTag().getRtc()
									.getRtcCounter() + ","
							+ "'"
							+ dateFormat.format(idamData
									.getSampleDataStringTag().getRtc().getDate()) +
							"'," + idamData.getSampleDataStringTag().getCurrentMin() + ","
							+ idamData.getSampleDataStringTag().getCurrentMax() + ","
							+ idamData.getSampleDataStringTag().getCurrentAverage() + ","
							+ "NULL,NULL,NULL," + (idamData.getTypeId().isRtl() ? "TRUE" : "FALSE")
							+ ")");
				}
				count++;
			}
			sLog.log(Level.FINE, "Created IDAM data statStr in "
					+ (System.currentTimeMillis() - msStart) + "ms");
			msStart = System.currentTimeMillis();
			stat.executeUpdate(statStr.toString());
			sLog.log(Level.FINE, "Inserted " + count
					+ " IDAM data slots in"
					+ (System.currentTimeMillis() - msStart) + "ms");
		}

		if (damsData.size() > 0) {
			msStart = System.currentTimeMillis();
			final StringBuffer statStr = new StringBuffer();
			statStr.append("INSERT INTO " + fullName
					+ ".DAMS (DEVICE_TYPE,DEVICE_UID,STRING_INDEX,HANDLE,POSITION,"
					+ "TIMESTAMP,DATE_TIME,"
					+ "TEMPERATURE_MIN,TEMPERATURE_MAX,TEMPERATURE_AVERAGE,"
					+ "VOLTAGE_MIN,VOLTAGE_MAX,VOLTAGE_AVERAGE,"
					+ "RI,RTL) VALUES ");
			int count = 0;
			for (final DataSlot damData : damsData) {
				final String strPosition = db.getCfg().getDamPositionFromHandleShort(
						damData.getHandle());
				if (count > 0) {
					statStr.append(", ");
				}
				// STRING_INDEX is read from the configuration's DAM array at the slot's handle. A
				// handle outside that array throws ArrayIndexOutOfBoundsException after the event
				// and IDAM inserts have already run. Ri gets two decimals, so 3.456 becomes 3.46;
				// the other floats use Java's own number text.
				statStr.append("(" + damData.getDeviceType().value() + ","
						+ damData.getUid() + ","
						+ db.getCfg().getDams()[damData.getHandle()].getStringIndex() + "," +
						damData.getHandle() + "," + "'"
						+ strPosition + "'" + "," + damData.getSampleDataDamTag().getRtc()
								.getRtcCounter()
						+ "," + "'" + dateFormat.format(damData.getSampleDataDamTag().getRtc()
								.getDate()) + "'" + ","
						+ damData.getSampleDataDamTag()
								.getTemperatureMin()
						+ ","
						+ damData.getSampleDataDamTag()
								.getTemperatureMax()
						+ ","
						+ damData.getSampleDataDamTag()
								.getTemperatureAverage()
						+ ","
						+ damData.getSampleDataDamTag().getVoltageMin() + ","
						+ damData.getSampleDataDamTag().getVoltageMax() + ","
						+ damData.getSampleDataDamTag().getVoltageAverage() + ","
						// Decimal point must not depend on the default locale
						+ String.format(Locale.ROOT, "%.2f",
								(double) damData.getSampleDataDamTag().getRiActual()) + ","
						+ (damData.getTypeId().isRtl() ? "TRUE" : "FALSE") + ")");
				count++;
			}
			sLog.log(Level.FINE, "Created DAM data in "
					+ (System.currentTimeMillis() - msStart) + "ms");
			msStart = System.currentTimeMillis();
			stat.executeUpdate(statStr.toString());
			sLog.log(Level.FINE, "Inserted " + count
					+ " DAM data slots in"
					+ (System.currentTimeMillis() - msStart) + "ms");
		}

		stat.close();

		// Fire database modification for synchronous databases
		switch (mDbType) {
		case MYSQL:
			break;
		// Every type but MySQL marks the matching sDatabases entries as modified after each
		// insert; for MySQL this happens in endTransaction after COMMIT. Entries are found by
		// name, not by the passed object.
		default:
			// Wait next counter update
			for (final Database dbOnList : sDatabases) {
				if (dbOnList.isSameName(db)) {
					dbOnList.onModification();
				}
			}
			break;
		}
	}

	/**
	 * This is used if you had to perform many INSERT and want it to be faster<br>
	 * You must call {@link #endTransaction(Database)} when done<br>
	 * H2 and derby only export synchronous - so no transaction needed<br>
	 * Other are correctly synchronous only if transaction
	 */
	public void startTransaction(final Database db) throws SQLException {
		// Only the connection type matters here. MySQL and PostgreSQL get an explicit transaction
		// start sent as plain SQL; other types get no statement at all.
		final Statement stat = mConn.createStatement();
		switch (mDbType) {
		case MYSQL:
			stat.executeUpdate("START TRANSACTION;");
			break;
		case POSTGREESQL:
			stat.executeUpdate("BEGIN;");
			break;
		default:
			break;
		}
		stat.close();
	}

	/**
	 * For MySQL, commits and then marks the matching list entries as modified. For PostgreSQL,
	 * commits and starts a background vacuum; those entries were already marked by each insert().
	 */
	public void endTransaction(final Database db) throws SQLException {
		final Statement stat = mConn.createStatement();
		switch (mDbType) {
		case MYSQL:
			stat.executeUpdate("COMMIT;");
			// Wait next counter update
			for (final Database dbOnList : sDatabases) {
				if (dbOnList.isSameName(db)) {
					dbOnList.onModification();
				}
			}
			break;
		case POSTGREESQL:
			// Commit then vacuum in background
			stat.executeUpdate("COMMIT;");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// VACUUM runs on its own connection, outside any transaction of mConn
					try (final Connection conn = DriverManager.getConnection(
							mConn.mConnectionStr, mConn.mUser, mConn.mPass);
							final Statement stat = conn.createStatement()) {
						// The connection uses the string and credentials kept by
						// ConnectionWithAutomaticReconnection. Connection and statement close when
						// run ends, and any SQL error is only printed.
						stat.executeUpdate("SET SCHEMA 'BM_" + db.getName() + "';");
						stat.executeUpdate("VACUUM ANALYZE;");
					} catch (final SQLException e) {
						e.printStackTrace();
					}
				}
			}, "PG VACCUM").start();
			break;
		default:
			break;
		}
		stat.close();
	}

	/**
	 * Delete a database<br>
	 * After completion list database on server is notified<br>
	 * 
	 * @param db
	 */
	public void deleteDatabase(final Database db) {
		// Listeners hear of the start on the caller's thread, and the DROP runs on a new thread,
		// so this returns at once. Finished is reported and the refresh thread woken even when the
		// DROP fails; the error is printed.
		for (final IDatabaseConnector listener : sListeners) {
			listener.onDatabaseDeleteStarted(db);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final long ms = System.currentTimeMillis();
				try {
					final Statement stat = mConn.createStatement();
					switch (mDbType) {
					// MySQL treats a schema as a database, so dropping it removes its tables as
					// well.
					case MYSQL:
						stat.executeUpdate("DROP SCHEMA " + PREFIX_SCHEMA + db.getName());
						break;
					case POSTGREESQL:
						stat.executeUpdate("DROP SCHEMA " + PREFIX_SCHEMA + db.getName()
								+ " CASCADE");
						stat.executeUpdate("");
						break;
					// Derby's RESTRICT drop needs an empty schema, so the five tables are dropped
					// one by one first.
					case DERBY:
						stat.executeUpdate("DROP TABLE " + PREFIX_SCHEMA + db.getName()
								+ ".CONFIG");
						stat.executeUpdate("DROP TABLE " + PREFIX_SCHEMA + db.getName()
								+ ".DAMS");
						stat.executeUpdate("DROP TABLE " + PREFIX_SCHEMA + db.getName()
								+ ".STRINGS");
						stat.executeUpdate("DROP TABLE " + PREFIX_SCHEMA + db.getName()
								+ ".EVENTS");
						stat.executeUpdate("DROP TABLE " + PREFIX_SCHEMA + db.getName()
								+ ".DAM_MAP");
						stat.executeUpdate("DROP SCHEMA " + PREFIX_SCHEMA
								+ db.getName()
								+ " RESTRICT");
						break;
					// H2 2.x and HSQLDB refuse to drop a schema that holds tables without CASCADE.
					default:
						stat.executeUpdate("DROP SCHEMA " + PREFIX_SCHEMA + db.getName() + " CASCADE");
					}
					stat.close();
				} catch (final SQLException e) {
					e.printStackTrace();
				}
				fireDatabaseListRefresh();
				for (final IDatabaseConnector listener : sListeners) {
					listener.onDatabaseDeleteFinished();
				}
				// Elapsed time is logged in whole seconds by integer division, so 1999 ms logs
				// "0s".
				sLog.log(Level.INFO, "Database deleted in "
						+ ((System.currentTimeMillis() - ms) / 1000)
						+ "s");
			}
		}).start();
	}

	/**
	 * Rename a database<br>
	 * After completion list database on server is notified<br>
	 * 
	 * @param db
	 * @param newName
	 */
	public void renameDatabase(final Database db, final String newName) {
		// Runs on the caller's thread and brackets the work with the delete start and finish
		// notifications. Errors are printed, not thrown.
		for (final IDatabaseConnector listener : sListeners) {
			listener.onDatabaseDeleteStarted(db);
		}
		try {
			checkDatabaseName(newName);
			final Statement stat = mConn.createStatement();
			// For Derby and MySQL, creates a new database with the same configuration, and so the
			// same DAM_MAP. The rows of EVENTS, STRINGS and DAMS are copied over, then the old
			// database is deleted. deleteDatabase runs asynchronously and sends listeners a second
			// start/finished pair.
			if (mDbType == DbType.DERBY || mDbType == DbType.MYSQL) {
				// Neither renames a schema: the rows go to a new database and the old one is deleted
				createDatabase(newName, db.getCfg());
				for (final String table : new String[] { "EVENTS", "STRINGS", "DAMS" }) {
					// "WHERE 1=0" returns no rows, only the column metadata. Columns from 2 onward
					// are listed, skipping ID so the target generates its own; for EVENTS this
					// gives DEVICE_TYPE,HANDLE,...,DATE_TIME.
					final ResultSetMetaData meta = stat.executeQuery("SELECT * FROM " + PREFIX_SCHEMA
							+ db.getName() + "." + table + " WHERE 1=0").getMetaData();
					String columns = ""; // all but the ID
					for (int i = 2; i <= meta.getColumnCount(); i++) {
						columns += (i > 2 ? "," : "") + meta.getColumnName(i);
					}
					stat.executeUpdate("INSERT INTO " + PREFIX_SCHEMA + newName + "." + table + " (" + columns
							+ ") SELECT " + columns + " FROM " + PREFIX_SCHEMA + db.getName() + "." + table);
				}
				// If a copy fails, the SQLException skips this delete. The old database stays
				// intact and the new one is left partly filled.
				deleteDatabase(db);
			} else {
				// Other types rename the schema in place, keeping every row and ID.
				stat.executeUpdate("ALTER SCHEMA " + PREFIX_SCHEMA + db.getName()
						+ " RENAME TO " + PREFIX_SCHEMA + newName);
			}
			stat.close();
			fireDatabaseListRefresh();
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		for (final IDatabaseConnector listener : sListeners) {
			listener.onDatabaseDeleteFinished();
		}
	}

	/**
	 * Make sure a database name only holds identifier characters
	 * (letters, digits and underscore) so it can be used as part of a schema name
	 * 
	 * @param name
	 * @throws SQLException
	 */
	private static void checkDatabaseName(final String name) throws SQLException {
		// Accepts '_' and whatever Character.isLetterOrDigit counts as a letter or digit,
		// including non-ASCII letters. "Site_2" passes, while "Site-2" and "Site 2" throw.
		if (name == null) {
			throw new SQLException("Invalid database name: null");
		}
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				throw new SQLException("Invalid database name: " + name);
			}
		}
	}

	/**
	 * Return the RTC of the older entry in the whole database
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Rtc getOlderTimestamp(final String dbName) throws SQLException {
		// The minimum starts at 0xFFFFFFFF, the largest unsigned 32-bit counter, and each table's
		// MIN replaces it only when smaller. NULL from an empty table is ignored. With EVENTS at
		// 500, STRINGS at 300 and DAMS empty, the result is 300; with all three tables empty, it
		// is Rtc(0).
		final String fullName = PREFIX_SCHEMA + dbName;
		final Rtc rtc = new Rtc(0xFFFFFFFFL);
		final Statement stat = mConn.createStatement();
		ResultSet result;
		boolean isFound = false;
		result = stat.executeQuery("SELECT MIN(TIMESTAMP) FROM "
				+ fullName + ".EVENTS");
		if (result.next()) {
			final Number rtcCounter = (Number) result.getObject(result.getMetaData()
					.getColumnLabel(1));
			if (rtcCounter != null) {
				final Rtc newRtc = new Rtc(rtcCounter.longValue());
				if (newRtc.getRtcCounter() < rtc.getRtcCounter()) {
					isFound = true;
					rtc.setRtcCounter(newRtc.getRtcCounter());
				}
			}
		}
		result.close();
		result = stat.executeQuery("SELECT MIN(TIMESTAMP) FROM "
				+ fullName + ".STRINGS");
		if (result.next()) {
			final Number rtcCounter = (Number) result.getObject(result.getMetaData()
					.getColumnLabel(1));
			if (rtcCounter != null) {
				final Rtc newRtc = new Rtc(rtcCounter.longValue());
				if (newRtc.getRtcCounter() < rtc.getRtcCounter()) {
					isFound = true;
					rtc.setRtcCounter(newRtc.getRtcCounter());
				}
			}
		}
		result.close();
		result = stat.executeQuery("SELECT MIN(TIMESTAMP) FROM "
				+ fullName + ".DAMS");
		if (result.next()) {
			final Number rtcCounter = (Number) result.getObject(result.getMetaData()
					.getColumnLabel(1));
			if (rtcCounter != null) {
				final Rtc newRtc = new Rtc(rtcCounter.longValue());
				if (newRtc.getRtcCounter() < rtc.getRtcCounter()) {
					isFound = true;
					rtc.setRtcCounter(newRtc.getRtcCounter());
				}
			}
		}
		result.close();
		stat.close();
		if (!isFound) {
			return new Rtc(0);
		}
		return rtc;
	}

	/**
	 * Return the RTC of the younger entry in the whole database
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Rtc getYoungerTimestamp(final String dbName) throws SQLException {
		// Mirror of getOlderTimestamp, using MAX and starting from 0. A maximum of 0, or all
		// tables empty, gives Rtc(0). The value is cast to Long, so the driver must return the
		// BIGINT maximum as java.lang.Long.
		final String fullName = PREFIX_SCHEMA + dbName;
		final Rtc rtc = new Rtc(0);
		final Statement stat = mConn.createStatement();
		ResultSet result;
		boolean isFound = false;
		result = stat.executeQuery("SELECT MAX(TIMESTAMP) FROM "
				+ fullName + ".EVENTS");
		if (result.next()) {
			final Long rtcCounter = (Long) result.getObject(result.getMetaData()
					.getColumnLabel(1));
			if (rtcCounter != null) {
				final Rtc newRtc = new Rtc(rtcCounter.longValue());
				if (newRtc.getRtcCounter() > rtc.getRtcCounter()) {
					isFound = true;
					rtc.setRtcCounter(newRtc.getRtcCounter());
				}
			}
		}
		result.close();
		result = stat.executeQuery("SELECT MAX(TIMESTAMP) FROM "
				+ fullName + ".STRINGS");
		if (result.next()) {
			final Long rtcCounter = (Long) result.getObject(result.getMetaData()
					.getColumnLabel(1));
			if (rtcCounter != null) {
				final Rtc newRtc = new Rtc(rtcCounter.longValue());
				if (newRtc.getRtcCounter() > rtc.getRtcCounter()) {
					isFound = true;
					rtc.setRtcCounter(newRtc.getRtcCounter());
				}
			}
		}
		result.close();
		result = stat.executeQuery("SELECT MAX(TIMESTAMP) FROM "
				+ fullName + ".DAMS");
		if (result.next()) {
			final Long rtcCounter = (Long) result.getObject(result.getMetaData()
					.getColumnLabel(1));
			if (rtcCounter != null) {
				final Rtc newRtc = new Rtc(rtcCounter.longValue());
				if (newRtc.getRtcCounter() > rtc.getRtcCounter()) {
					isFound = true;
					rtc.setRtcCounter(newRtc.getRtcCounter());
				}
			}
		}
		result.close();
		stat.close();
		if (!isFound) {
			return new Rtc(0);
		}
		return rtc;
	}

	/**
	 * PostgreSQL reads the planner's row estimate in pg_class.reltuples. That avoids scanning the
	 * table but is only as fresh as the last VACUUM or ANALYZE. Other types count rows exactly.
	 */
	public long getEventCount(final String dbName) throws SQLException {
		final String fullName = PREFIX_SCHEMA + dbName;
		long count = 0;
		final Statement stat = mConn.createStatement();
		ResultSet result;
		if ((mDbType == DbType.POSTGREESQL)) {
			result = stat.executeQuery("SELECT reltuples FROM pg_class WHERE oid = '"
					+ fullName + ".EVENTS" + "'::regclass");

		} else {
			result = stat.executeQuery("SELECT COUNT(*) FROM " + fullName + ".EVENTS");
		}
		if (result.next()) {
			count = ((Number) result.getObject(result.getMetaData().getColumnLabel(1)))
					.longValue();
		}
		result.close();
		stat.close();
		return count;
	}

	/**
	 * Return number of samples in logged tables STRINGS and DAMS
	 * 
	 * @throws SQLException
	 */
	public long getSamplesCount(final String dbName) throws SQLException {
		// Sum of the STRINGS and DAMS rows, counted or estimated the same way as in getEventCount.
		final String fullName = PREFIX_SCHEMA + dbName;
		long count = 0;
		final Statement stat = mConn.createStatement();
		ResultSet result;
		if (mDbType == DbType.POSTGREESQL) {
			result = stat.executeQuery("SELECT reltuples FROM pg_class WHERE oid = '"
					+ fullName + ".STRINGS" + "'::regclass");
		} else {
			result = stat.executeQuery("SELECT COUNT(*) FROM " + fullName + ".STRINGS");
		}
		if (result.next()) {
			count += ((Number) result.getObject(result.getMetaData().getColumnLabel(1)))
					.longValue();
		}
		if (mDbType == DbType.POSTGREESQL) {
			result = stat.executeQuery("SELECT reltuples FROM pg_class WHERE oid = '"
					+ fullName + ".DAMS" + "'::regclass");
		} else {
			result = stat.executeQuery("SELECT COUNT(*) FROM " + fullName + ".DAMS");
		}
		if (result.next()) {
			count += ((Number) result.getObject(result.getMetaData().getColumnLabel(1)))
					.longValue();
		}
		result.close();
		stat.close();
		return count;
	}

	/**
	 * Check if the database has a column RTL in the DAMS table
	 * 
	 * @param dbName
	 * @return
	 * @throws SQLException
	 */
	public boolean hasRtlColumn(final String dbName) throws SQLException {
		// Finds the actual spelling of the schema, then of the DAMS table, then looks for a column
		// named RTL, matching each name ignoring case. A name not found keeps the spelling given.
		// Tables made by createDatabase always have the column.
		final DatabaseMetaData metadata = mConn.getMetaData();
		// Names are matched ignoring case
		String schema = PREFIX_SCHEMA + dbName;
		String table = "DAMS";
		String casedCatalog;
		String casedSchema;
		String casedTable;
		String casedColumn;
		// MySQL presents databases as JDBC catalogs, so the schema name goes in the catalog
		// argument. Other types take it as the schema argument.
		if (mDbType == DbType.MYSQL) {
			// Catalog<=>schema
			ResultSet rs;
			rs = metadata.getCatalogs();
			while (rs.next()) {
				casedCatalog = rs.getObject("TABLE_CAT").toString();
				if (schema.compareToIgnoreCase(casedCatalog) == 0) {
					// use good case
					schema = casedCatalog;
					break;
				}
			}
			rs.close();
			rs = metadata.getTables(schema, null, null, null);
			while (rs.next()) {
				casedTable = rs.getObject("TABLE_NAME").toString();
				if (table.compareToIgnoreCase(casedTable) == 0) {
					// use good case
					table = casedTable;
					break;
				}
			}
			rs.close();
			rs = metadata.getColumns(schema, null, table, null);
			while (rs.next()) {
				casedColumn = rs.getObject("COLUMN_NAME").toString();
				if (casedColumn.compareToIgnoreCase("RTL") == 0) {
					rs.close();
					return true;
				}
			}
			rs.close();
		} else {
			ResultSet rs;
			rs = metadata.getSchemas();
			while (rs.next()) {
				casedSchema = rs.getObject("TABLE_SCHEM").toString();
				if (schema.compareToIgnoreCase(casedSchema) == 0) {
					// use good case
					schema = casedSchema;
					break;
				}
			}
			rs.close();
			rs = metadata.getTables(null, schema, null, null);
			while (rs.next()) {
				casedTable = rs.getObject("TABLE_NAME").toString();
				if (table.compareToIgnoreCase(casedTable) == 0) {
					// use good case
					table = casedTable;
					break;
				}
			}
			rs.close();
			rs = metadata.getColumns(null, schema, table, null);
			while (rs.next()) {
				casedColumn = rs.getObject("COLUMN_NAME").toString();
				if (casedColumn.compareToIgnoreCase("RTL") == 0) {
					rs.close();
					return true;
				}
			}
			rs.close();
		}
		return false;
	}

	/**
	 * Get history of IDAM current data on time range.<br>
	 * 
	 * @param handle
	 * @param from
	 * @param to
	 * @param selector
	 * @return the current values with their timestamps
	 * @throws SQLException
	 */
	public IdamCurrentValues getIdamCurrentValues(final Database db,
			final int handle, final Rtc from, final Rtc to, final DataSelector selector)
			throws SQLException {
		// Reads one IDAM's STRINGS rows in the range [from, to], ordered by TIMESTAMP, and filters
		// them in the loop. "RTL = TRUE" is added to the SQL only for DATA_SELECTOR_RTL_ONLY and
		// only when db.hasRtlColumn(); otherwise the loop alone decides.
		long msStart = System.currentTimeMillis();
		// Get current value
		final Statement stat = mConn.createStatement();
		final long sampleRate = db.getCfg().getCu().getRefreshTime();
		String strRtlQuery = "";
		if (db.hasRtlColumn()) {
			if (selector == DataSelector.DATA_SELECTOR_RTL_ONLY) {
				strRtlQuery = " AND RTL = TRUE";
			}
		}
		final ResultSet result =
				stat.executeQuery("SELECT TIMESTAMP,"
						+ "CURRENT_AVERAGE,"
						+ "CURRENT_MIN,"
						+ "CURRENT_MAX "
						+ " FROM " + PREFIX_SCHEMA + db.getName() + ".STRINGS"
						+ " WHERE HANDLE=" + handle
						+ " AND " + " TIMESTAMP >=" + from.getRtcCounter() + " AND TIMESTAMP <="
						// TODO To avoid retrieving RTL packet multiple times
						// only filter on minute time could be done
						+ to.getRtcCounter() + strRtlQuery + " ORDER BY TIMESTAMP");
		sLog.log(Level.INFO, "Executed query for IDAM#" + handle + " current in "	+ (System.currentTimeMillis() - msStart) + "ms");
		final List<Double> listTime = new ArrayList<Double>();
		final List<Double> listAverageI = new ArrayList<Double>();
		final List<Double> listMinI = new ArrayList<Double>();
		final List<Double> listMaxI = new ArrayList<Double>();
		long lastRtc = 0;
		while (result.next()) {
			final long rtc = ((Number) result.getObject("TIMESTAMP")).longValue();
			// An RTL row is dropped when the selector excludes RTL. A logged row is dropped when
			// the last kept row lies within one refresh period before it. With a refresh of 60 and
			// an RTL row kept at 115: a logged row at 120 is dropped (115 > 60), and one at 180 is
			// kept (115 > 120 is false). Dropped rows leave lastRtc unchanged.
			final boolean isRtlData = (rtc % sampleRate) != 0;
			if ((!selector.hasRtl() && isRtlData)
					// Do not add logged data if RTL data have been added in last sample period
					|| (!isRtlData && (lastRtc > (rtc - sampleRate)))) {
				continue;
			}
			lastRtc = rtc;

			// Chart time is the counter converted by Rtc.convertCounterToUnixEpoc. getCsvDate
			// turns it back into a counter for the CSV exports.
			listTime.add(Rtc.convertCounterToUnixEpoc(rtc));
			listAverageI.add(((Number) result.getObject("CURRENT_AVERAGE"))
					.doubleValue());
			listMinI.add(((Number) result.getObject("CURRENT_MIN"))
					.doubleValue());
			listMaxI.add(((Number) result.getObject("CURRENT_MAX"))
					.doubleValue());
		}
		result.close();
		stat.close();

		return new IdamCurrentValues(listTime,
				listAverageI, listMinI, listMaxI);
	}

	/**
	 * Get history of IDAM temperature data on time range.<br>
	 * 
	 * @param handle
	 * @param from
	 * @param to
	 * @param selector
	 * @return the temperature values with their timestamps
	 * @throws SQLException
	 */
	public IdamTemperatureValues getIdamTemperatureValues(final Database db,
			final int handle, final Rtc from, final Rtc to, final DataSelector selector)
			throws SQLException {
		// Same query shape and row filter as getIdamCurrentValues, applied to the temperature
		// columns.
		long msStart = System.currentTimeMillis();
		// Get temperature values
		final Statement stat = mConn.createStatement();
		final long sampleRate = db.getCfg().getCu().getRefreshTime();
		String strRtlQuery = "";
		if (db.hasRtlColumn()) {
			if (selector == DataSelector.DATA_SELECTOR_RTL_ONLY) {
				strRtlQuery = " AND RTL = TRUE";
			}
		}
		final ResultSet result =
				stat.executeQuery("SELECT TIMESTAMP,"
						+ "TEMPERATURE_AVERAGE,"
						+ "TEMPERATURE_MIN,"
						+ "TEMPERATURE_MAX "
						+ " FROM " + PREFIX_SCHEMA + db.getName() + ".STRINGS"
						+ " WHERE HANDLE=" + handle
						+ " AND " + " TIMESTAMP >=" + from.getRtcCounter() + " AND TIMESTAMP <="
						// TODO To avoid retrieving RTL packet multiple times
						// only filter on minute time could be done
						+ to.getRtcCounter() + strRtlQuery + " ORDER BY TIMESTAMP");
		sLog.log(Level.INFO, "Executed query for IDAM#" + handle
				+ " current in "
				+ (System.currentTimeMillis() - msStart) + "ms");
		final List<Double> listTime = new ArrayList<Double>();
		final List<Double> listAverageT = new ArrayList<Double>();
		final List<Double> listMinT = new ArrayList<Double>();
		final List<Double> listMaxT = new ArrayList<Double>();
		long lastRtc = 0;
		while (result.next()) {
			final long rtc = ((Number) result.getObject("TIMESTAMP")).longValue();
			final boolean isRtlData = (rtc % sampleRate) != 0;
			if ((!selector.hasRtl() && isRtlData)
					// Do not add logged data if RTL data have been added in last sample period
					|| (!isRtlData && (lastRtc > (rtc - sampleRate)))) {
				continue;
			}
			// lastRtc moves on before the validity test, so a row dropped for its temperature
			// still hides logged rows less than one period after it. Rows whose average is NULL or
			// above 100, tested in Celsius before any conversion, are left out entirely, time
			// included: 120.5 is dropped and 100.0 is kept.
			lastRtc = rtc;
			// Remove invalid values
			if ((result.getObject("TEMPERATURE_AVERAGE") != null)
					&& !(((Number) result.getObject("TEMPERATURE_AVERAGE")).doubleValue() > 100.)) {
				listTime.add(Rtc.convertCounterToUnixEpoc(rtc));
				// Converts to Fahrenheit only when CfgSw says so. Min and max are read without a
				// null test, so they must be set whenever the average is.
				if (CfgSw.isShowFahreneit()) {
					listAverageT.add(DataConvert
							.celsiusToFahreneit(((Number) result.getObject("TEMPERATURE_AVERAGE"))
							.doubleValue()));
					listMinT.add(DataConvert
							.celsiusToFahreneit(((Number) result.getObject("TEMPERATURE_MIN"))
									.doubleValue()));
					listMaxT.add(DataConvert
							.celsiusToFahreneit(((Number) result.getObject("TEMPERATURE_MAX"))
									.doubleValue()));
				} else {
					listAverageT.add(((Number) result.getObject("TEMPERATURE_AVERAGE"))
							.doubleValue());
					listMinT.add(((Number) result.getObject("TEMPERATURE_MIN"))
							.doubleValue());
					listMaxT.add(((Number) result.getObject("TEMPERATURE_MAX"))
							.doubleValue());
				}
			}
		}
		result.close();
		stat.close();

		return new IdamTemperatureValues(listTime,
				listAverageT, listMinT, listMaxT);
	}

	/**
	 * Get history of DAM data on time range.<br>
	 * Make sure the time range is valid
	 * 
	 * @param handle
	 * @param from
	 * @param to
	 * @param selector
	 * @return
	 * @throws SQLException
	 */
	public DamValues getDamValues(final Database db, final int handle, final Rtc from, final Rtc to,
			final DataSelector selector)
			throws SQLException {
		// Same RTL clause and row filter as the IDAM reads, applied to DAMS rows. Every value
		// column is unboxed without a null test, so each must be set in the rows read.
		final long msStart = System.currentTimeMillis();
		final Statement stat = mConn.createStatement();
		final long sampleRate = db.getCfg().getCu().getRefreshTime();

		String strRtlQuery = "";
		if (db.hasRtlColumn()) {
			if (selector == DataSelector.DATA_SELECTOR_RTL_ONLY) {
				strRtlQuery = " AND RTL = TRUE";
			}
		}
		final ResultSet result =
				stat.executeQuery("SELECT TIMESTAMP,"
						+ "VOLTAGE_AVERAGE,"
						+ "VOLTAGE_MIN,"
						+ "VOLTAGE_MAX,"
						+ "TEMPERATURE_AVERAGE,"
						+ "TEMPERATURE_MIN,"
						+ "TEMPERATURE_MAX,"
						+ "RI"
						+ " FROM " + PREFIX_SCHEMA + db.getName() + ".DAMS"
						+ " WHERE HANDLE=" + handle
						+ " AND TIMESTAMP >=" + from.getRtcCounter() + " AND TIMESTAMP <=" +
						// TODO To avoid retrieving RTL packet multiple times
						// only filter on minute time could be done
						to.getRtcCounter() + strRtlQuery
						+ " ORDER BY TIMESTAMP");
		sLog.log(Level.INFO, "Executed query for DAM#" + handle
				+ " in "
				+ (System.currentTimeMillis() - msStart) + "ms");

		final List<Double> listTime = new ArrayList<Double>();
		final List<Double> listAverageU = new ArrayList<Double>();
		final List<Double> listMinU = new ArrayList<Double>();
		final List<Double> listMaxU = new ArrayList<Double>();
		final List<Double> listAverageT = new ArrayList<Double>();
		final List<Double> listMinT = new ArrayList<Double>();
		final List<Double> listMaxT = new ArrayList<Double>();
		final List<Double> listRi = new ArrayList<Double>();

		long lastRtc = 0;
		while (result.next()) {
			final long rtc = ((Number) result.getObject("TIMESTAMP")).longValue();
			final boolean isRtlData = (rtc % sampleRate) != 0;
			if ((!selector.hasRtl() && isRtlData)
					// Do not add logged data if RTL data have been added in last sample period
					|| (!isRtlData && (lastRtc > (rtc - sampleRate)))) {
				continue;
			}
			lastRtc = rtc;

			listTime.add(Rtc.convertCounterToUnixEpoc(rtc));
			listAverageU.add(((Number) result.getObject("VOLTAGE_AVERAGE"))
					.doubleValue());
			listMinU.add(((Number) result.getObject("VOLTAGE_MIN"))
					.doubleValue());
			listMaxU.add(((Number) result.getObject("VOLTAGE_MAX"))
					.doubleValue());
			// Only the temperatures follow the Fahrenheit setting; voltages and Ri are returned as
			// stored.
			if (CfgSw.isShowFahreneit()) {
				listAverageT.add(DataConvert
						.celsiusToFahreneit(((Number) result.getObject("TEMPERATURE_AVERAGE"))
						.doubleValue()));
				listMinT.add(DataConvert
						.celsiusToFahreneit(((Number) result.getObject("TEMPERATURE_MIN"))
								.doubleValue()));
				listMaxT.add(DataConvert
						.celsiusToFahreneit(((Number) result.getObject("TEMPERATURE_MAX"))
								.doubleValue()));
			} else {
				listAverageT.add(((Number) result.getObject("TEMPERATURE_AVERAGE"))
						.doubleValue());
				listMinT.add(((Number) result.getObject("TEMPERATURE_MIN"))
						.doubleValue());
				listMaxT.add(((Number) result.getObject("TEMPERATURE_MAX"))
						.doubleValue());
			}
			listRi.add(((Number) result.getObject("RI"))
					.doubleValue());
		}

		result.close();
		stat.close();

		return new DamValues(listTime, listAverageU,
				listMinU, listMaxU, listAverageT, listMinT, listMaxT, listRi);
	}

	/**
	 * Return the list of event for this device and time range.<br>
	 * 
	 * @param db
	 * @param deviceType
	 * @param handle
	 * @param from
	 * @param to
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<Event> getEvents(final Database db, final DeviceType deviceType, final int handle,
			final Rtc from, final Rtc to)
			throws SQLException {
		// Matches handle and device type in the time range; with no ORDER BY, rows come in the
		// server's order. Events whose counter is at or below mOldestRtcAlowed, 23 * 3600 = 82800,
		// are logged and left out: 82800 is dropped and 82801 kept. trimToSize releases the spare
		// capacity.
		final ArrayList<Event> list = new ArrayList<Event>();
		final Statement stat = mConn.createStatement();
		final ResultSet result =
				stat.executeQuery("SELECT * FROM " +
						PREFIX_SCHEMA + db.getName()
						+ ".EVENTS"
						+ " WHERE HANDLE=" + handle + " AND DEVICE_TYPE=" + deviceType.value()
						+ " AND TIMESTAMP >=" + from.getRtcCounter() + " AND TIMESTAMP <="
						+ to.getRtcCounter());
		while (result.next()) {
			final Event event = new Event();
			final EventTag eventTag = new EventTag();
			event.setDeviceType(DeviceType.lookup(((Number) result
					.getObject("DEVICE_TYPE")).intValue()));
			event.setHandle(((Number) result.getObject("HANDLE"))
					.intValue());
			event.setUid(((Number) result.getObject("DEVICE_UID")).longValue());
			eventTag.setValue(((Number) result.getObject("EVENT_VALUE"))
					.doubleValue());
			eventTag.setEventId(EventTag.EVENT_ID.lookup(((Number) result
					.getObject("EVENT_ID")).intValue()));
			eventTag.setRtc(new Rtc(((Number) result
					.getObject("TIMESTAMP")).longValue()));
			event.setEventTag(eventTag);
			if (eventTag.getRtc().getRtcCounter() > mOldestRtcAlowed
					.getRtcCounter()) {
				list.add(event);
			} else {
				sLog.log(Level.INFO, "Event RTC out of range: " + event.toString());
			}
		}
		result.close();
		stat.close();
		list.trimToSize();
		return list;
	}

	/**
	 * Return the list of event for this time range.<br>
	 * 
	 * @param db
	 * @param from
	 * @param to
	 * @return
	 * @throws SQLException
	 */
	public ArrayList<Event> getEvents(final Database db, final Rtc from,
			final Rtc to)
			throws SQLException {
		// Covers all devices in the time range, ordered by TIMESTAMP, with the same 82800 age
		// limit as the per-device form.
		final ArrayList<Event> list = new ArrayList<Event>();
		final Statement stat = mConn.createStatement();
		final ResultSet result =
				stat.executeQuery("SELECT * FROM " + PREFIX_SCHEMA + db.getName()
						+ ".EVENTS"
						+ " WHERE "
						+ " TIMESTAMP >=" + from.getRtcCounter() + " AND TIMESTAMP <=" + to.getRtcCounter()
						+ " ORDER BY TIMESTAMP");
		while (result.next()) {
			final Event event = new Event();
			final EventTag eventTag = new EventTag();
			event.setDeviceType(DeviceType.lookup(((Number) result
					.getObject("DEVICE_TYPE")).intValue()));
			event.setHandle(((Number) result.getObject("HANDLE"))
					.intValue());
			event.setUid(((Number) result.getObject("DEVICE_UID")).longValue());
			eventTag.setValue(((Number) result.getObject("EVENT_VALUE"))
					.doubleValue());
			eventTag.setEventId(EventTag.EVENT_ID.lookup(((Number) result
					.getObject("EVENT_ID")).intValue()));
			eventTag.setRtc(new Rtc(((Number) result
					.getObject("TIMESTAMP")).longValue()));
			event.setEventTag(eventTag);
			if (eventTag.getRtc().getRtcCounter() > mOldestRtcAlowed
					.getRtcCounter()) {
				list.add(event);
			} else {
				sLog.log(Level.INFO, "Event RTC out of range: " + event.toString());
			}
		}
		result.close();
		stat.close();
		list.trimToSize();
		return list;
	}

	/**
	 * Get history of IDAM data on time range, as chart series.<br>
	 * The rows are those of {@link #getIdamCurrentValues} with logged data only: the review panels
	 * step the refresh-time grid of the logged samples (a string's voltage sums its DAMs there).
	 * 
	 * @param db
	 * @param handle
	 * @param from
	 * @param to
	 * @return 3 lists: current average, min and max. Each point is a
	 *         {@code double[] { timeMs, value }}, the time as Rtc.convertCounterToUnixEpoc gives
	 *         it (the form FastTimeSeries.setData takes)
	 * @throws SQLException
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList[] getIdamLogDataSeries(final Database db, final int handle, final Rtc from,
			final Rtc to) throws SQLException {
		// Returns a raw ArrayList array because Java can't create an array of a generic type. The
		// three series share one time array, so point i of each has the same time.
		final IdamCurrentValues values = getIdamCurrentValues(db, handle, from, to,
				DataSelector.DATA_SELECTOR_LOGGED_ONLY);
		final double[] time = values.getTime();
		return new ArrayList[] { getSeries(time, values.getAverageI()),
				getSeries(time, values.getMinI()), getSeries(time, values.getMaxI()) };
	}

	/**
	 * Get history of DAM data on time range, as chart series.<br>
	 * The rows are those of {@link #getDamValues} with logged data only (temperatures in
	 * Fahrenheit when CfgSw says so).
	 * 
	 * @param db
	 * @param handle
	 * @param from
	 * @param to
	 * @return 7 lists: voltage average, min, max, temperature average, min, max and Ri. Each
	 *         point is a {@code double[] { timeMs, value }} (the form FastTimeSeries.setData
	 *         takes)
	 * @throws SQLException
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList[] getDamLogDataSeries(final Database db, final int handle, final Rtc from,
			final Rtc to) throws SQLException {
		// Returns seven series, in the order voltage, temperature, then Ri, all built on the same
		// time array.
		final DamValues values = getDamValues(db, handle, from, to,
				DataSelector.DATA_SELECTOR_LOGGED_ONLY);
		final double[] time = values.getTime();
		return new ArrayList[] { getSeries(time, values.getAverageU()),
				getSeries(time, values.getMinU()), getSeries(time, values.getMaxU()),
				getSeries(time, values.getAverageT()), getSeries(time, values.getMinT()),
				getSeries(time, values.getMaxT()), getSeries(time, values.getRi()) };
	}

	/**
	 * Pair each time with its value.
	 * 
	 * @return one {@code double[] { time[i], values[i] }} per time
	 */
	private static ArrayList<double[]> getSeries(final double[] time, final double[] values) {
		// values must be at least as long as time; extra values are ignored. For example, time
		// {1000, 2000} with values {3.1, 3.2} gives the points {1000, 3.1} and {2000, 3.2}.
		final ArrayList<double[]> list = new ArrayList<double[]>(time.length);
		for (int i = 0; i < time.length; i++) {
			list.add(new double[] { time[i], values[i] });
		}
		return list;
	}

	/**
	 * Check if database is readable
	 * 
	 * @return
	 */
	public boolean checkExist(final String dbName) {
		// Any SQLException, whether from a missing schema or table or from a lost connection,
		// gives false.
		try {
			final Statement stat = mConn.createStatement();
			stat.executeQuery("SELECT * FROM " + PREFIX_SCHEMA + dbName + ".CONFIG");
			stat.close();
		} catch (final SQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Export database to a file<br>
	 * 
	 * @param file
	 * @param db
	 * @throws IOException
	 * @throws SQLException
	 */
	public void exportToFile(final File file, final Database db, final IExportToFile listener)
			throws IOException, SQLException {
		// Writes a binary file: a 32768-byte configuration block, then one 32-byte record per row.
		// All events come first, then STRINGS rows handle by handle from 0 to stringCount - 1,
		// then DAMS rows from 0 to damCount - 1. Rows with handles outside those ranges are not
		// exported. File and statement close on exit, and SQL and I/O errors propagate.
		final int stringCount = db.getCfg().getCu().getStringCount();
		final int damCount = db.getCfg().getCu().getDamCount();
		try (final FileOutputStream writer = new FileOutputStream(file);
				final Statement stat = mConn.createStatement()) {
		// setByteBuffer fills the block from offset 0. The whole 32768 bytes are written, however
		// much of it the configuration uses.
		byte[] buffer = new byte[32768];
		db.getCfg().setByteBuffer(buffer, 0);
		writer.write(buffer);
		// Events
		if (listener != null) {
			listener.onExporting("events");
		}
		ResultSet result = stat.executeQuery("SELECT * FROM " + PREFIX_SCHEMA + db.getName()
				+ ".EVENTS");
		// The record's first byte, the type id, is written once. Each row restarts at offset 1 and
		// overwrites the same fields, so the bytes after the last field stay zero.
		buffer = new byte[32];
		final DataConvert.Offset offset = new DataConvert.Offset(0);
		DataConvert.setU8(TYPE_ID.EVENT.value(), buffer, offset);
		while (result.next()) {
			offset.setValue(1);// Keep the id
			final int deviceType = ((Number) result.getObject("DEVICE_TYPE")).intValue();
			final int handle = ((Number) result.getObject("HANDLE")).intValue();
			final long uid = ((Number) result.getObject("DEVICE_UID")).longValue();
			final long rtc = ((Number) result.getObject("TIMESTAMP")).longValue();
			final double eventValue = ((Number) result.getObject("EVENT_VALUE")).doubleValue();
			final int eventId = ((Number) result.getObject("EVENT_ID")).intValue();
			// Fields go in this order: device type, handle, UID, event id, two reserved bytes, raw
			// value, RTC counter. Each set call advances the shared offset.
			DataConvert.setU8(deviceType, buffer, offset);
			DataConvert.setU16(handle, buffer, offset);
			DataConvert.setU32(uid, buffer, offset);
			DataConvert.setU16(eventId, buffer, offset);
			offset.increment(2);// Reserved
			// EventTag.getRawFromValue turns the stored double back into the device's raw integer
			// for that event id.
			DataConvert.setS32((int) EventTag.getRawFromValue(
					EventTag.EVENT_ID.lookup(eventId), eventValue), buffer, offset);
			DataConvert.setU32(rtc, buffer, offset);
			writer.write(buffer);
		}
		result.close();
		// Strings/IDAMS
		for (int i = 0; i < stringCount; i++) {
			if (listener != null) {
				listener.onExporting("string #" + (i + 1));
			}
			result = stat.executeQuery("SELECT * FROM " + PREFIX_SCHEMA + db.getName()
					+ ".STRINGS WHERE HANDLE=" + i);
			buffer = new byte[32];
			final DataConvert.Offset offset2 = new DataConvert.Offset(0);
			// String records always carry the IDAM-with-temperature type id and the IDAM device
			// type, whatever type the row was inserted with. The RTL flag is not exported.
			DataConvert.setU8(TYPE_ID.IDAM_SAMPLE_DATA_WITH_TEMP.value(), buffer, offset2);
			DataConvert.setU8(DeviceType.IDAM.value(), buffer, offset2);
			while (result.next()) {
				offset2.setValue(2);// Keep the id and device type
				final int handle = ((Number) result.getObject("HANDLE")).intValue();
				final long uid = ((Number) result.getObject("DEVICE_UID")).longValue();
				final long rtc = ((Number) result.getObject("TIMESTAMP")).longValue();
				// Currents and temperatures are scaled by 10 and rounded, so 12.34 becomes 123 and
				// 12.36 becomes 124. A row without temperature keeps INVALID_TEMPERATURE_VALUE in
				// all three temperature fields.
				final int currMin = (int) Math.round(((Number) result.getObject("CURRENT_MIN"))
						.doubleValue() * 10.);
				final int currMax = (int) Math.round(((Number) result.getObject("CURRENT_MAX"))
						.doubleValue() * 10.);
				final int currAverage = (int) Math
						.round(((Number) result.getObject("CURRENT_AVERAGE")).doubleValue()
								* 10.);
				int tempMin = SampleDataIdam.INVALID_TEMPERATURE_VALUE;
				int tempMax = SampleDataIdam.INVALID_TEMPERATURE_VALUE;
				int tempAverage = SampleDataIdam.INVALID_TEMPERATURE_VALUE;
				if (result.getObject("TEMPERATURE_AVERAGE") != null) {
					tempMin = (int) Math.round(((Number) result.getObject("TEMPERATURE_MIN"))
							.doubleValue() * 10.);
					tempMax = (int) Math.round(((Number) result.getObject("TEMPERATURE_MAX"))
							.doubleValue() * 10.);
					tempAverage = (int) Math.round(((Number) result
							.getObject("TEMPERATURE_AVERAGE")).doubleValue() * 10.);
				}
				DataConvert.setU16(handle, buffer, offset2);
				DataConvert.setU32(uid, buffer, offset2);
				DataConvert.setU32(rtc, buffer, offset2);
				DataConvert.setU16(currMin, buffer, offset2);
				DataConvert.setU16(currMax, buffer, offset2);
				DataConvert.setU16(currAverage, buffer, offset2);
				DataConvert.setU16(tempMin, buffer, offset2);
				DataConvert.setU16(tempMax, buffer, offset2);
				DataConvert.setU16(tempAverage, buffer, offset2);
				writer.write(buffer);
			}
			result.close();
		}
		// DAM
		for (int i = 0; i < damCount; i++) {
			if (listener != null) {
				listener.onExporting("dam " + db.getCfg().getDamPositionFromHandle(i));
			}
			result = stat.executeQuery("SELECT * FROM " + PREFIX_SCHEMA + db.getName()
					+ ".DAMS WHERE HANDLE=" + i);
			buffer = new byte[32];
			final DataConvert.Offset offset3 = new DataConvert.Offset(0);
			DataConvert.setU8(TYPE_ID.DAM_SAMPLE_DATA.value(), buffer, offset3);
			DataConvert.setU8(DeviceType.DAM.value(), buffer, offset3);
			while (result.next()) {
				offset3.setValue(2);// Keep the id and device type
				final int handle = ((Number) result.getObject("HANDLE")).intValue();
				final long uid = ((Number) result.getObject("DEVICE_UID")).longValue();
				final long rtc = ((Number) result.getObject("TIMESTAMP")).longValue();
				// Temperatures and Ri are scaled by 10 and voltages by 1000, each rounded; for
				// example, 3.4567 becomes 3457.
				final int tempMin = (int) Math.round(((Number) result.getObject("TEMPERATURE_MIN"))
						.doubleValue() * 10.);
				final int tempMax = (int) Math.round(((Number) result.getObject("TEMPERATURE_MAX"))
						.doubleValue() * 10.);
				final int tempAverage = (int) Math.round(((Number) result
						.getObject("TEMPERATURE_AVERAGE")).doubleValue() * 10.);
				final int voltMin = (int) Math.round(((Number) result.getObject("VOLTAGE_MIN"))
						.doubleValue() * 1000.);
				final int voltMax = (int) Math.round(((Number) result.getObject("VOLTAGE_MAX"))
						.doubleValue() * 1000.);
				final int voltAverage = (int) Math
						.round(((Number) result.getObject("VOLTAGE_AVERAGE")).doubleValue()
								* 1000.);
				final int ri = (int) Math.round(((Number) result.getObject("RI"))
						.doubleValue() * 10.);
				DataConvert.setU16(handle, buffer, offset3);
				DataConvert.setU32(uid, buffer, offset3);
				DataConvert.setU32(rtc, buffer, offset3);
				DataConvert.setU16(tempMin, buffer, offset3);
				DataConvert.setU16(tempMax, buffer, offset3);
				DataConvert.setU16(tempAverage, buffer, offset3);
				DataConvert.setU16(tempAverage, buffer, offset3);
				DataConvert.setU16(voltMin, buffer, offset3);
				DataConvert.setU16(voltMax, buffer, offset3);
				DataConvert.setU16(voltAverage, buffer, offset3);
				DataConvert.setU16(voltAverage, buffer, offset3);
				DataConvert.setU16(ri, buffer, offset3);
				writer.write(buffer);
			}
			result.close();
		}
		System.out.println("Exporting finished");
		}
	}

	/**
	 * Export the events of a time range to a CSV file.<br>
	 * One header line, then one line per event as {@link #getEvents(Database, Rtc, Rtc)} gives
	 * them: date (dd/MM/yyyy HH:mm:ss), device, position, serial, event, value; separated by
	 * ';', in UTF-8. A file that can't be written is logged.
	 * 
	 * @param file
	 * @param db
	 * @param from
	 * @param to
	 * @throws SQLException
	 */
	public void exportEventsToCsvFile(final File file, final Database db, final Rtc from,
			final Rtc to) throws SQLException {
		// Events come from getEvents, so they are ordered by time and already cut by the age
		// limit. DAM and IDAM events get their full positions; other devices get an empty one.
		final ArrayList<Event> events = getEvents(db, from, to);
		final StringBuilder csv = new StringBuilder();
		csv.append("Date;Device;Pos;Serial;Event;Value" + CSV_EOL);
		for (final Event event : events) {
			// Position as the review log shows it
			String position = "";
			switch (event.getDeviceType()) {
				case DAM:
					position = db.getCfg().getDamPositionFromHandle(event.getHandle());
					break;
				case IDAM:
					position = db.getCfg().getIDamPositionFromHandle(event.getHandle());
					break;
				default:
					break;
			}
			// The serial is the UID in at least eight upper-case hex digits, so 0x1A2B gives
			// 00001A2B. The date is Rtc's own text, and fields are neither quoted nor escaped.
			csv.append(String.format("%s;%s;%s;%08X;%s;%s", event.getEventTag().getRtc(),
					event.getDeviceType(), position, event.getUid(),
					event.getEventTag().getEventId(), event.getEventTag().getValueString())
					+ CSV_EOL);
		}
		writeCsvFile(file, csv);
	}

	/**
	 * Export the IDAM data of a time range to a CSV file.<br>
	 * One header line, then one line per sample as {@link #getIdamLogDataSeries} gives them:
	 * date (dd/MM/yyyy HH:mm:ss), current average, min and max [A]; separated by ';', decimal
	 * point '.', in UTF-8. A file that can't be written is logged.
	 * 
	 * @param file
	 * @param db
	 * @param handle
	 * @param from
	 * @param to
	 * @throws SQLException
	 */
	public void exportIdamLogDataToCsvFile(final File file, final Database db, final int handle,
			final Rtc from, final Rtc to) throws SQLException {
		// Uses only logged samples, so the lines step along the refresh-time grid. Locale.ROOT
		// keeps '.' as the decimal point, so 12.34 prints as 12.3.
		final IdamCurrentValues values = getIdamCurrentValues(db, handle, from, to,
				DataSelector.DATA_SELECTOR_LOGGED_ONLY);
		final double[] time = values.getTime();
		final StringBuilder csv = new StringBuilder();
		csv.append("Date;I average;I min;I max" + CSV_EOL);
		for (int i = 0; i < time.length; i++) {
			csv.append(getCsvDate(time[i])
					+ String.format(Locale.ROOT, ";%.1f;%.1f;%.1f", values.getAverageI()[i],
							values.getMinI()[i], values.getMaxI()[i])
					+ CSV_EOL);
		}
		writeCsvFile(file, csv);
	}

	/**
	 * Export the DAM data of a time range to a CSV file.<br>
	 * One header line, then one line per sample as {@link #getDamLogDataSeries} gives them:
	 * date (dd/MM/yyyy HH:mm:ss), voltage average, min, max [V], temperature average, min, max
	 * [°C, or °F when CfgSw says so], Ri [mOhm]; separated by ';', decimal point '.', in UTF-8.
	 * A file that can't be written is logged.
	 * 
	 * @param file
	 * @param db
	 * @param handle
	 * @param from
	 * @param to
	 * @throws SQLException
	 */
	public void exportDamLogDataToCsvFile(final File file, final Database db, final int handle,
			final Rtc from, final Rtc to) throws SQLException {
		// Voltages get three decimals, while temperatures and Ri get one. Temperatures are in
		// whatever unit getDamValues returned.
		final DamValues values = getDamValues(db, handle, from, to,
				DataSelector.DATA_SELECTOR_LOGGED_ONLY);
		final double[] time = values.getTime();
		final StringBuilder csv = new StringBuilder();
		csv.append("Date;U average;U min;U max;T average;T min;T max;Ri" + CSV_EOL);
		for (int i = 0; i < time.length; i++) {
			csv.append(getCsvDate(time[i])
					+ String.format(Locale.ROOT, ";%.3f;%.3f;%.3f;%.1f;%.1f;%.1f;%.1f",
							values.getAverageU()[i], values.getMinU()[i], values.getMaxU()[i],
							values.getAverageT()[i], values.getMinT()[i], values.getMaxT()[i],
							values.getRi()[i])
					+ CSV_EOL);
		}
		writeCsvFile(file, csv);
	}

	/**
	 * @param timeMs	time as Rtc.convertCounterToUnixEpoc gives it
	 * @return the date as Rtc writes it, e.g. "15/03/2016 10:20:30"
	 */
	private static String getCsvDate(final double timeMs) {
		// The millisecond time is truncated to a long, converted back to an RTC counter and
		// printed by Rtc.toString.
		return new Rtc(Rtc.convertUnixEpocToCounter((long) timeMs)).toString();
	}

	/**
	 * Write the CSV text to the file in UTF-8, replacing its content. An error is logged.
	 */
	private static void writeCsvFile(final File file, final CharSequence csv) {
		// Replaces any existing content. An IOException, including a file that can't be opened, is
		// logged and swallowed, so the CSV export methods throw only for SQL errors.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.UTF_8)) {
			writer.append(csv);
		} catch (final IOException e) {
			sLog.log(Level.SEVERE, "Can't write " + file, e);
		}
	}

	/**
	 * Make sure one of the database can be merged into another<br>
	 * This is used to disable merge if one database is not compatible
	 * 
	 * @param databases
	 * @return
	 */
	public boolean mergeCheckCompatibility(final List<Database> databases) {
		// Every database is compared with the first, including the first with itself. An empty
		// list gives true without calling get(0).
		for (final Database db : databases) {
			if (!mergeCheckCompatibility(databases.get(0), db)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Make sure the second database can be merged into first one
	 * 
	 * @param db1
	 * @param db2
	 * @return
	 */
	public boolean mergeCheckCompatibility(final Database db1, final Database db2) {
		// Compatible means the same string count, the same DAM count and the same battery index at
		// every DAM position.
		final int idamCount1 = db1.getStringCount();
		final int idamCount2 = db2.getStringCount();
		final int damCount1 = db1.getDamCount();
		final int damCount2 = db2.getDamCount();
		if (idamCount1 != idamCount2) {
			return false;
		}
		if (damCount1 != damCount2) {
			return false;
		}
		// Make sure dam batteries are the same
		for (int i = 0; i < damCount1; i++) {
			if (db1.getCfg().getDams()[i].getBatteryIndex() != db2.getCfg().getDams()[i]
					.getBatteryIndex()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merge a list of databases into one
	 * 
	 * @param name
	 * @param databases
	 * @throws SQLException
	 */
	public void mergeDatabases(final String name,
			final List<Database> databases) throws SQLException {
		// Compatibility is not checked here. The merged database takes the first source's
		// configuration, so its name is validated and its DAM_MAP is built from that
		// configuration. Sources are copied in list order, each as STRINGS, then DAMS, then
		// EVENTS.
		if (databases.size() < 1) {
			return;
		}
		// Use the first one as the main one
		final Database mergedDb = createDatabase(name, databases.get(0).getCfg());

		final Statement stat = mConn.createStatement();
		// Call the refresh counter while in transaction
		final Timer timer = new Timer();
		// While copying, a timer marks the merged entry as modified every 2 ms after a 2 ms delay,
		// so its counters keep updating. The entry can only be found once the refresh thread has
		// listed the new schema.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Wait next counter update
				for (final Database dbOnList : sDatabases) {
					if (dbOnList.isSameName(mergedDb)) {
						dbOnList.onModification();
					}
				}
			}
		}, 2, 2);

		try {
		for (final Database db : databases) {
			// RTL is not in the column lists, so merged STRINGS and DAMS rows have RTL NULL and
			// never match "RTL = TRUE". IDs are generated anew.
			String strStat = "INSERT INTO " + PREFIX_SCHEMA + mergedDb.getName()
					+ ".STRINGS (DEVICE_TYPE,DEVICE_UID,HANDLE,POSITION,TIMESTAMP,DATE_TIME,"
					+ "CURRENT_MIN,CURRENT_MAX,CURRENT_AVERAGE,"
					+ "TEMPERATURE_MIN,TEMPERATURE_MAX,TEMPERATURE_AVERAGE) "
					+ "SELECT "
					+ "DEVICE_TYPE,DEVICE_UID,HANDLE,POSITION,TIMESTAMP,DATE_TIME,"
					+ "CURRENT_MIN,CURRENT_MAX,CURRENT_AVERAGE,"
					+ "TEMPERATURE_MIN,TEMPERATURE_MAX,TEMPERATURE_AVERAGE "
					+ "FROM " + PREFIX_SCHEMA + db.getName()
					+ ".STRINGS";
			stat.executeUpdate(strStat);

			strStat = "INSERT INTO " + PREFIX_SCHEMA + mergedDb.getName() + ".DAMS (DEVICE_TYPE,DEVICE_UID,STRING_INDEX,HANDLE,POSITION,"
					+ "TIMESTAMP,DATE_TIME,"
					+ "TEMPERATURE_MIN,TEMPERATURE_MAX,TEMPERATURE_AVERAGE,"
					+ "VOLTAGE_MIN,VOLTAGE_MAX,VOLTAGE_AVERAGE,"
					+ "RI) "
					+ "SELECT "
					+ "DEVICE_TYPE,DEVICE_UID,STRING_INDEX,HANDLE,POSITION,"
					+ "TIMESTAMP,DATE_TIME,"
					+ "TEMPERATURE_MIN,TEMPERATURE_MAX,TEMPERATURE_AVERAGE,"
					+ "VOLTAGE_MIN,VOLTAGE_MAX,VOLTAGE_AVERAGE,"
					+ "RI "
					+ "FROM " + PREFIX_SCHEMA + db.getName() + ".DAMS";
			stat.executeUpdate(strStat);

			strStat = "INSERT INTO " + PREFIX_SCHEMA + mergedDb.getName()
					+ ".EVENTS (DEVICE_TYPE,HANDLE,POSITION,DEVICE_UID,EVENT_ID,"
					+ "EVENT_NAME,EVENT_VALUE,TIMESTAMP,DATE_TIME) "
					+ "SELECT "
					+ "DEVICE_TYPE,HANDLE,POSITION,DEVICE_UID,EVENT_ID,"
					+ "EVENT_NAME,EVENT_VALUE,TIMESTAMP,DATE_TIME "
					+ "FROM " + PREFIX_SCHEMA + db.getName() + ".EVENTS";
			stat.executeUpdate(strStat);
		}
		stat.close();
		} finally {
			// The timer is cancelled even when a copy throws, and the exception then propagates.
			timer.cancel();
		}

		// Wait next counter update
		for (final Database dbOnList : sDatabases) {
			// A final mark after the timer stops makes sure the last copied rows reach the
			// counters.
			if (dbOnList.isSameName(mergedDb)) {
				dbOnList.onModification();
			}
		}

	}

	/**
	 * Encapsulate database connection to survive to database restart
	 * 
	 */
	private class ConnectionWithAutomaticReconnection {
		/**
		 * Keeps the connection string and credentials for reconnecting and for the PostgreSQL
		 * vacuum thread. As an inner class, its messages print the outer connector's mDbType.
		 */
		private final String mConnectionStr;
		private final String mUser;
		private final String mPass;
		private Connection mConn;

		/**
		 * Connect to the database.<br>
		 * 
		 * @param connectionStr
		 * @param user
		 * @throws SQLException
		 */
		private ConnectionWithAutomaticReconnection(final String connectionStr, 
				final String user, final String pass) throws SQLException {
			mConnectionStr = connectionStr;
			mUser = user;
			mPass = pass;
			// Connects at once, and a failure throws SQLException to the caller. initDatabase and
			// connectToStartingEngine rely on that exception to detect failure.
			mConn = DriverManager.getConnection(mConnectionStr, mUser, mPass);
			System.out.println("Initialized " + mDbType + " db connection");
		}

		/**
		 * Create statement
		 * 
		 * @return
		 * @throws SQLException
		 */
		private Statement createStatement() throws SQLException {
			// Every statement starts with a liveness check, so a restarted server costs at most
			// one reconnect per call.
			checkConnection();
			return mConn.createStatement();
		}

		/**
		 * Unlike the other wrappers, this asks the current connection directly, without
		 * reconnecting.
		 */
		private boolean isValid(final int n) throws SQLException {
			return mConn.isValid(n);
		}

		/**
		 * Prepare statement
		 * 
		 * @param string
		 * @return
		 * @throws SQLException
		 */
		private PreparedStatement prepareStatement(final String string) throws SQLException {
			checkConnection();
			return mConn.prepareStatement(string);
		}

		/**
		 * Get meta
		 * 
		 * @return
		 * @throws SQLException
		 */
		private DatabaseMetaData getMetaData() throws SQLException {
			checkConnection();
			return mConn.getMetaData();
		}

		/**
		 * Check connection is alive and reconnect if required
		 * 
		 * @throws SQLException
		 */
		private void checkConnection() throws SQLException {
			// isValid waits up to 5 seconds and returns false for a closed connection. If
			// reconnecting throws, mConn still holds the closed connection, so the next call tries
			// again. Statements and transactions opened on the old connection don't carry over.
			if (!mConn.isValid(5)) {
				mConn.close();
				mConn = DriverManager.getConnection(mConnectionStr, mUser, mPass);
				System.out.println("Reinitialized " + mDbType + " db connection");
			}
		}
	}
}
