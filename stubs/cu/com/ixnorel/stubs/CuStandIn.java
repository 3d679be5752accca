package com.ixnorel.stubs;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the CU (central unit) of the battery-monitoring system, for tests and for running
 * the program without the hardware. It is NOT the device's firmware: it only answers the part of
 * the CU protocol that the program uses today, on the same port and with the same packets, built
 * with the program's own classes (ComPacket, DiscoverDescriptor layout, StatusCu, CfgSystem, Rtc,
 * DataConvert) so that both sides agree on codes and layouts. Every reply is computed from the
 * stand-in's state; nothing is canned.
 *
 * <h2>What it serves</h2>
 * Packets are {@code [U16 cmd][U16 len][len data bytes]}, little-endian (ComPacket). A refused
 * request gets {@code CMD_ERROR} with data {@code [U16 failed cmd][U16 RESULT]}.
 * <ul>
 * <li>UDP port 52000, bound to the wildcard address so that broadcasts to 255.255.255.255
 * arrive: {@code CMD_DISCOVER_CU} is answered, unicast to the sender's address and port, with
 * the discover descriptor (U32 uid, U8 fw hi, U8 fw lo, U8 hw hi, U8 hw lo, U8 bootloader,
 * 32-byte name, 1 pad byte, S16 web-server file version, U32 variant). The other commands carry
 * the U32 uid of the CU they are for first; one for another uid gets no reply:
 *   <ul>
 *   <li>{@code CMD_RESET_CU}: the CU restarts (every TCP connection is reset), no reply.</li>
 *   <li>{@code CMD_GET_ETH_CONFIG} / {@code CMD_SET_ETH_CONFIG} (+ the 49-byte CfgEth): U32 uid +
 *   the Ethernet settings, kept as set. They start as the CU's name and the IPv4 address it
 *   serves on with its prefix as mask (or DHCP without one); their name is the descriptor's.</li>
 *   <li>Firmware update, each answered with its request: {@code CMD_UPDATE_CU_ENQUIRY} enters
 *   the bootloader (the descriptor says so); {@code CMD_UPDATE_CU_ERASE_USER_CODE} empties the
 *   image; {@code CMD_UPDATE_CU_DATA} (U32 seq, U32 address, data) writes the next chunk (next
 *   seq, address = image end) or the last one again, else SEQ_ERR (FILE_TOO_BIG past
 *   Info.FW_CU_MAX_SIZE); {@code CMD_UPDATE_CU_START_USER_CODE} checks the image's FwInfo as
 *   Info reads the CU's (INVALID_FILE, WRONG_DEVICE_TYPE), takes its version, leaves the
 *   bootloader and restarts. Out of order: SEQ_ERR.</li>
 *   <li>any other command: CMD_ERROR / CMD_NOT_IMPLEMENTED.</li>
 *   </ul></li>
 * <li>TCP port 52000, one thread per client:
 *   <ul>
 *   <li>{@code CMD_DISCOVER_CU}: the descriptor, as on UDP.</li>
 *   <li>{@code CMD_GET_CU_STATUS} (U32 counter): a StatusCu record of
 *   {@link StatusCu#SIZE_OF_BYTE_BUFFER} bytes: uid, GSM signal, this client's state
 *   (STATE_IDLE, STATE_RTL or STATE_CONFIG), GSM operator, vbat x100, the request's counter as id, SD
 *   total size (and SD free size when the record is long enough).</li>
 *   <li>{@code CMD_CONFIG_START} / {@code CMD_CONFIG_STOP}: a configuration session. One client
 *   at a time: START while a session is open gives IN_CONFIG_STATE; STOP outside one gives
 *   NOT_IN_CONFIG_STATE. START copies the stored image into the session's pending image; STOP
 *   drops what was not stored. A client that disconnects ends its session. During a session the
 *   CU listens on radio (the program's "discover" is such a session): the simulated modules are
 *   found one by one, every discoverMs, each IDAM before the DAMs of its string, each sent once
 *   to the client as {@code CMD_DAM_DISCOVER_DEVICE_FOUND} (U32 uid, U8 DeviceType, U8
 *   BmdamType, 24-byte serial).</li>
 *   <li>{@code CMD_RTL_START} / {@code CMD_RTL_STOP}: acknowledged; only the client's state
 *   changes (no live data is sent). A configuration session ends it.</li>
 *   <li>{@code CMD_CONFIG_GET} (U32 offset): U32 offset + up to 512 bytes of the stored image
 *   ({@link CfgSystem#SIZE_OF_BYTE_BUFFER} bytes).</li>
 *   <li>{@code CMD_CONFIG_SET} (U32 offset + 512 data bytes, Cu adds 4 more): writes up to 512
 *   bytes, never past the image end, into the pending image; the reply echoes the U32 offset.</li>
 *   <li>{@code CMD_CONFIG_STORE} (U8 bool "create new data file"): the pending image becomes the
 *   stored one, so later GETs return it; with the flag, a new data file is started (named after
 *   the CU clock as 8 hex digits, as DataFile expects).</li>
 *   <li>{@code CMD_GET_RTC} / {@code CMD_SET_RTC} (U32 counter as Rtc encodes it): the CU clock
 *   is the machine clock plus an offset; SET changes the offset and echoes the counter, GET
 *   returns the current counter.</li>
 *   <li>{@code CMD_BEEP} (U16 ms): logged and echoed.</li>
 *   <li>{@code CMD_DF_GET_LIST}: one CMD_DF_GET_LIST packet per data file (U32 size, 0 as no
 *   record is kept, + its name), then an empty one.</li>
 *   <li>{@code CU_CMD_WEBSERVER_FILE_CREATE} (name, NUL) / {@code _WRITE} (data) /
 *   {@code _CLOSE}, inside a configuration session: the file is kept; a version.txt sets the
 *   descriptor's web-server file version, read as Info reads it. WRITE / CLOSE with no file
 *   created give WEB_FILE_NOT_FOUND.</li>
 *   <li>any other command: CMD_ERROR with RESULT CMD_NOT_IMPLEMENTED.</li>
 *   </ul></li>
 * </ul>
 * GET / SET / STORE outside a session give NOT_IN_CONFIG_STATE; a missing or out-of-range
 * parameter gives WRONG_PARAMETER. The stored image starts as an empty CfgSystem carrying the
 * CU's uid. To add a command, add a case to {@link #handleTcp} (or {@link #handleUdp}).
 *
 * <h2>How to run it</h2>
 * <pre>
 *   mvn -q test-compile        (stubs/cu is a test source root: the class lands in target/test-classes)
 *   java -cp target/classes:target/test-classes com.ixnorel.stubs.CuStandIn [--key=value ...]
 *   java -Dcu.uid=0x00C0FFEE -Dcu.name=Lab -cp target/classes:target/test-classes com.ixnorel.stubs.CuStandIn
 * </pre>
 * Without Maven: {@code javac -cp target/classes -d target/stand-ins stubs/cu/com/ixnorel/stubs/*.java}
 * after {@code mvn -q compile}, and run with {@code -cp target/classes:target/stand-ins}.
 * Options, as {@code --key=value} arguments or {@code -Dcu.key=value} system properties
 * (arguments win): uid (default 0x00C0FFEE), name ("CU stand-in"), fw ("1.25"), hw ("1.00"),
 * variant (full | lite | sniffer | a number; full), web (web-server file version, S16; 1),
 * vbat (volts; 12.0), gsmSignal (U8; 255 = "No signal"), gsmOperator (""), sdTotalKb
 * (3906250), sdFreeKb (= sdTotalKb), rtc (initial counter; default the machine clock), tcpBind /
 * udpBind (address; default wildcard; a UDP socket bound to a unicast address gets no
 * broadcasts), tcpPort / udpPort (52000; 0 = any free port), log (quiet | info | packets; info),
 * modules (the simulated IDAMs and DAMs: one DAM count per IDAM, "3,3"; see {@link Module}),
 * discoverMs (time between two modules found, 800).
 * Stop it with Ctrl-C. For a network of its own, see stubs/netns-run.sh.
 *
 * <h2>In-process use (JUnit)</h2>
 * <pre>
 *   CuStandIn.Options o = new CuStandIn.Options();
 *   o.tcpBind = o.udpBind = InetAddress.getLoopbackAddress();
 *   CuStandIn cu = new CuStandIn(o);
 *   cu.start();      // binds the sockets, returns at once
 *   ...
 *   cu.stop();       // closes the sockets and resets the TCP connections: the program sees a lost link
 * </pre>
 */
public class CuStandIn {

	/** Port of both the UDP and the TCP service of a CU */
	public static final int PORT = 52000;
	/** Largest configuration chunk of one CONFIG_GET / CONFIG_SET */
	public static final int CONFIG_CHUNK = 512;
	/** Size of the discover descriptor written by this stand-in (the whole layout the reader knows) */
	public static final int DESCRIPTOR_SIZE = 48;

	/**
	 * Identity, initial state and sockets of a stand-in. Public fields: set them, then pass the
	 * object to the constructor.
	 */
	public static final class Options {
		public long uid = 0x00C0FFEEL;
		public String name = "CU stand-in";
		public Version fwVersion = new Version(1, 25);
		public Version hwVersion = new Version(1, 0);
		/** U32 code of DiscoverDescriptor.CU_VARIANT (0 = Full) */
		public long variant = DiscoverDescriptor.CU_VARIANT.CU_VARIANT_FULL.value();
		public int webserverFileVersion = 1;
		public double vbat = 12.0;
		public int gsmSignalDbm = 255;
		public String gsmOperator = "";
		public long sdTotalKb = 3906250L;
		/** Negative: same as sdTotalKb */
		public long sdFreeKb = -1;
		/** Initial RTC counter; negative: the machine clock */
		public long rtcCounter = -1;
		/** null: wildcard address */
		public InetAddress tcpBind;
		/** null: wildcard address (needed to receive broadcasts) */
		public InetAddress udpBind;
		public int tcpPort = PORT;
		public int udpPort = PORT;
		/** 0 quiet, 1 info (connections, state changes), 2 every packet */
		public int logLevel = 1;
		/** Simulated modules: one DAM count per IDAM, comma-separated ("" none); see {@link Module#of} */
		public String modules = "3,3";
		/** Time between two modules found over radio in a configuration session, in ms */
		public int discoverIntervalMs = 800;

		private static final List<String> KEYS = Arrays.asList("uid", "name", "fw", "hw", "variant", "web", "vbat",
				"gsmSignal", "gsmOperator", "sdTotalKb", "sdFreeKb", "rtc", "tcpBind", "udpBind", "tcpPort", "udpPort",
				"log", "modules", "discoverMs");

		/**
		 * Options from the system properties {@code cu.<key>}, then the arguments
		 * {@code --<key>=<value>} (or {@code <key>=<value>}).
		 *
		 * @throws IllegalArgumentException on an unknown key or a bad value
		 */
		public static Options parse(String[] args) {
			Map<String, String> values = new LinkedHashMap<>();
			for (String key : KEYS) {
				String v = System.getProperty("cu." + key);
				if (v != null) {
					values.put(key, v);
				}
			}
			for (String arg : args) {
				String a = arg.startsWith("--") ? arg.substring(2) : arg;
				int eq = a.indexOf('=');
				if (eq <= 0 || !KEYS.contains(a.substring(0, eq))) {
					throw new IllegalArgumentException("unknown argument: " + arg);
				}
				values.put(a.substring(0, eq), a.substring(eq + 1));
			}
			Options o = new Options();
			for (Map.Entry<String, String> e : values.entrySet()) {
				try {
					o.set(e.getKey(), e.getValue().trim());
				} catch (RuntimeException | IOException ex) {
					throw new IllegalArgumentException("bad value for " + e.getKey() + ": " + e.getValue()
							+ " (" + ex.getMessage() + ")", ex);
				}
			}
			return o;
		}

		private void set(String key, String v) throws IOException {
			switch (key) {
			case "uid":
				uid = u32(Long.decode(v));
				break;
			case "name":
				name = v;
				break;
			case "fw":
				fwVersion = version(v);
				break;
			case "hw":
				hwVersion = version(v);
				break;
			case "variant":
				variant = variant(v);
				break;
			case "web":
				webserverFileVersion = Integer.decode(v);
				if (webserverFileVersion < Short.MIN_VALUE || webserverFileVersion > Short.MAX_VALUE) {
					throw new IllegalArgumentException("not an S16");
				}
				break;
			case "vbat":
				vbat = Double.parseDouble(v);
				break;
			case "gsmSignal":
				gsmSignalDbm = Integer.decode(v) & 0xFF;
				break;
			case "gsmOperator":
				gsmOperator = v;
				break;
			case "sdTotalKb":
				sdTotalKb = u32(Long.decode(v));
				break;
			case "sdFreeKb":
				sdFreeKb = u32(Long.decode(v));
				break;
			case "rtc":
				rtcCounter = u32(Long.decode(v));
				break;
			case "tcpBind":
				tcpBind = v.isEmpty() ? null : InetAddress.getByName(v);
				break;
			case "udpBind":
				udpBind = v.isEmpty() ? null : InetAddress.getByName(v);
				break;
			case "tcpPort":
				tcpPort = Integer.parseInt(v);
				break;
			case "udpPort":
				udpPort = Integer.parseInt(v);
				break;
			case "log":
				logLevel = Arrays.asList("quiet", "info", "packets").indexOf(v.toLowerCase(Locale.ROOT));
				if (logLevel < 0) {
					throw new IllegalArgumentException("quiet, info or packets");
				}
				break;
			case "modules":
				Module.of(v); // checked here, built by the stand-in
				modules = v;
				break;
			case "discoverMs":
				discoverIntervalMs = Integer.parseInt(v);
				if (discoverIntervalMs < 0) {
					throw new IllegalArgumentException("not negative");
				}
				break;
			default:
				throw new IllegalArgumentException("unknown key");
			}
		}

		private static long u32(long v) {
			if (v < 0 || v > 0xFFFFFFFFL) {
				throw new IllegalArgumentException("not a U32");
			}
			return v;
		}

		/** "1.25" gives hi 1, lo 25 */
		private static Version version(String v) {
			int dot = v.indexOf('.');
			int hi = Integer.parseInt(dot < 0 ? v : v.substring(0, dot));
			int lo = dot < 0 ? 0 : Integer.parseInt(v.substring(dot + 1));
			if (hi < 0 || hi > 255 || lo < 0 || lo > 255) {
				throw new IllegalArgumentException("each part 0-255");
			}
			return new Version(hi, lo);
		}

		private static long variant(String v) {
			for (DiscoverDescriptor.CU_VARIANT cv : DiscoverDescriptor.CU_VARIANT.values()) {
				if (cv != DiscoverDescriptor.CU_VARIANT.CU_VARIANT_UNKNOWN && cv.toString().equalsIgnoreCase(v)) {
					return cv.value();
				}
			}
			return u32(Long.decode(v));
		}

		static String usage() {
			return "usage: java -cp target/classes:<stand-in classes> com.ixnorel.stubs.CuStandIn [--key=value ...]\n"
					+ "  (or -Dcu.key=value) keys: " + String.join(", ", KEYS) + "\n"
					+ "  e.g. --uid=0x00C0FFEE --name=Lab --fw=1.25 --hw=1.00 --variant=full --web=1 --vbat=12.0\n"
					+ "       --rtc=<counter> --tcpBind=127.0.0.1 --udpBind=127.0.0.1 --tcpPort=52000 --log=packets\n"
					+ "       --modules=3,2 (2 IDAMs, with 3 and 2 DAMs) --discoverMs=800";
		}
	}

	/**
	 * One IDAM or DAM that the CU reaches over radio, as the stand-in simulates it. Plain data:
	 * what the discovery reports (uid, device type, BmdamType, serial), its firmware version and
	 * the IDAM whose string it sits on. The modules of a stand-in are kept in one list (see
	 * {@link CuStandIn#getModules()}), each IDAM followed by its DAMs: the order they are found in.
	 */
	public static final class Module {
		public final long uid;
		public final DeviceType deviceType;
		public final BmdamType type;
		/** Up to 24 characters, as CMD_DAM_DISCOVER_DEVICE_FOUND carries it */
		public final String serial;
		public final Version fwVersion;
		/** For a DAM, the uid of the IDAM of its string; for an IDAM, its own uid */
		public final long idamUid;

		public Module(long uid, DeviceType deviceType, BmdamType type, String serial, Version fwVersion, long idamUid) {
			this.uid = uid;
			this.deviceType = deviceType;
			this.type = type;
			this.serial = serial;
			this.fwVersion = fwVersion;
			this.idamUid = idamUid;
		}

		/**
		 * Modules from a spec of one DAM count per IDAM, comma-separated: "3,2" gives IDAM
		 * 40000001 (IDAM_1, serial IDAM40000001) with DAMs 21000101..21000103 (DAM_L, serial
		 * DAM21000101...), then IDAM 40000002 with DAMs 21000201, 21000202. "" gives none.
		 *
		 * @throws IllegalArgumentException on a count that is not 0-255 or more than 64 IDAMs
		 */
		public static List<Module> of(String spec) {
			List<Module> modules = new ArrayList<>();
			String[] counts = spec.trim().isEmpty() ? new String[0] : spec.split(",");
			if (counts.length > CfgSystem.MAX_STRING) {
				throw new IllegalArgumentException("at most " + CfgSystem.MAX_STRING + " IDAMs");
			}
			for (int i = 1; i <= counts.length; i++) {
				int damCount = Integer.parseInt(counts[i - 1].trim());
				if (damCount < 0 || damCount > 255) {
					throw new IllegalArgumentException("a DAM count is 0-255");
				}
				long idam = 0x40000000L + i;
				modules.add(new Module(idam, DeviceType.IDAM, BmdamType.IDAM_1, String.format("IDAM%08X", idam),
						new Version(1, 0), idam));
				for (int j = 1; j <= damCount; j++) {
					long dam = 0x21000000L + (i << 8) + j;
					modules.add(new Module(dam, DeviceType.DAM, BmdamType.DAM_L, String.format("DAM%08X", dam),
							new Version(1, 0), idam));
				}
			}
			return modules;
		}

		@Override
		public String toString() {
			return String.format("%s %08X (%s, %s, fw %s)", deviceType, uid, type, serial, fwVersion);
		}
	}

	//======  S T A T E  =======

	private final Options mOptions;
	/** The simulated IDAMs and DAMs behind this CU, in the order they are found */
	private final List<Module> mModules;
	/** Guards the CU-wide state below */
	private final Object mLock = new Object();
	/** Configuration image returned by CONFIG_GET */
	private byte[] mStoredImage;
	/** Client holding the configuration session, or null */
	private Client mConfigOwner;
	/** CU clock = machine clock + this, in ms */
	private long mRtcOffsetMs;
	/** Data files started by CONFIG_STORE with the "create new data file" flag, oldest first */
	private final List<String> mDataFiles = new ArrayList<>();
	private volatile double mVbat;
	/** Firmware version in the descriptor; a firmware update replaces it */
	private Version mFwVersion;
	/** Web-server file version in the descriptor; a version.txt written by the program replaces it */
	private int mWebserverFileVersion;
	/** Ethernet settings of GET_ETH_CONFIG / SET_ETH_CONFIG; their name is the descriptor's name */
	private final CfgEth mCfgEth = new CfgEth();
	/** Web-server files written by the program, by name */
	private final Map<String, byte[]> mWebFiles = new LinkedHashMap<>();
	/** Bootloader state: true from UPDATE_CU_ENQUIRY until START_USER_CODE starts a valid image */
	private boolean mInBootloader;
	/** Image being received by UPDATE_CU_DATA (null until ERASE_USER_CODE), its length, last chunk */
	private byte[] mUpdateImage;
	private int mUpdateLength;
	private long mUpdateSeq = -1;
	private long mUpdateAddr;

	private final Set<Client> mClients = ConcurrentHashMap.newKeySet();
	private final AtomicInteger mClientCounter = new AtomicInteger();
	private volatile boolean mRunning;
	private ServerSocket mServerSocket;
	private DatagramSocket mDatagramSocket;
	private Thread mAcceptThread;
	private Thread mUdpThread;
	private CountDownLatch mStopped = new CountDownLatch(1);

	public CuStandIn() {
		this(new Options());
	}

	public CuStandIn(Options options) {
		mOptions = options;
		mModules = Collections.unmodifiableList(Module.of(options.modules));
		mVbat = options.vbat;
		mFwVersion = options.fwVersion;
		mWebserverFileVersion = options.webserverFileVersion;
		initEthConfig();
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setUid(options.uid);
		mStoredImage = cfg.getBytes();
		if (options.rtcCounter >= 0) {
			mRtcOffsetMs = (long) Rtc.convertCounterToUnixEpoc(options.rtcCounter) - System.currentTimeMillis();
		}
	}

	//======  L I F E   C Y C L E  =======

	/**
	 * Bind the UDP and TCP sockets and start serving. Returns once both are bound.
	 *
	 * @throws IOException when a socket cannot be bound (e.g. the port is taken)
	 */
	public synchronized void start() throws IOException {
		if (mRunning) {
			throw new IllegalStateException("already running");
		}
		DatagramSocket udp = new DatagramSocket(null);
		ServerSocket tcp = new ServerSocket();
		try {
			udp.bind(new InetSocketAddress(mOptions.udpBind, mOptions.udpPort));
			tcp.setReuseAddress(true);
			tcp.bind(new InetSocketAddress(mOptions.tcpBind, mOptions.tcpPort), 16);
		} catch (IOException e) {
			udp.close();
			tcp.close();
			throw e;
		}
		mDatagramSocket = udp;
		mServerSocket = tcp;
		mStopped = new CountDownLatch(1);
		mRunning = true;
		mUdpThread = new Thread(this::udpLoop, "cu-stand-in udp");
		mUdpThread.setDaemon(true);
		mUdpThread.start();
		mAcceptThread = new Thread(this::acceptLoop, "cu-stand-in accept");
		mAcceptThread.setDaemon(true);
		mAcceptThread.start();
		log(1, "CU %08X \"%s\" fw %s hw %s: UDP %s, TCP %s", mOptions.uid, mOptions.name, mFwVersion,
				mOptions.hwVersion, udp.getLocalSocketAddress(), tcp.getLocalSocketAddress());
	}

	/**
	 * Stop serving: close the UDP and TCP sockets and reset every TCP connection (so the program
	 * sees a lost link). The CU state (stored image, clock, data files) is kept; start() serves it
	 * again.
	 */
	public void stop() {
		Thread accept;
		Thread udp;
		synchronized (this) {
			if (!mRunning) {
				return;
			}
			mRunning = false;
			mDatagramSocket.close();
			try {
				mServerSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
			accept = mAcceptThread;
			udp = mUdpThread;
		}
		join(accept);
		join(udp);
		List<Thread> threads = new ArrayList<>();
		for (Client c : mClients) {
			threads.add(c.mThread);
			c.abort();
		}
		for (Thread t : threads) {
			join(t);
		}
		log(1, "stopped");
		mStopped.countDown();
	}

	/** A restart of the CU: every TCP connection is reset (its configuration session ends with it) */
	private void restart(String reason) {
		log(1, "restart (%s): %d TCP connection(s) dropped", reason, mClients.size());
		for (Client c : mClients) {
			c.abort();
		}
	}

	/** Wait until stop() has run */
	public void awaitStopped() throws InterruptedException {
		mStopped.await();
	}

	public long getUid() {
		return mOptions.uid;
	}

	/** @return the simulated IDAMs and DAMs, each IDAM followed by its DAMs */
	public List<Module> getModules() {
		return mModules;
	}

	/** @return the current RTC counter of the CU clock */
	public long getRtcCounter() {
		synchronized (mLock) {
			return Rtc.convertUnixEpocToCounter(System.currentTimeMillis() + mRtcOffsetMs);
		}
	}

	//======  U D P  =======

	private void udpLoop() {
		byte[] buffer = new byte[2048];
		while (mRunning) {
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			try {
				mDatagramSocket.receive(dp);
			} catch (IOException e) {
				break; // socket closed by stop()
			}
			if (dp.getLength() < 4) {
				log(1, "UDP %s: %d-byte datagram ignored", dp.getSocketAddress(), dp.getLength());
				continue;
			}
			byte[] raw = Arrays.copyOf(dp.getData(), dp.getLength());
			ComPacket request = new ComPacket(raw);
			log(2, "UDP %s -> %s", dp.getSocketAddress(), request);
			ComPacket reply = handleUdp(DataConvert.getU16(raw, 0), request);
			if (reply != null) {
				try {
					mDatagramSocket.send(new DatagramPacket(reply.getBuffer(), reply.getBuffer().length,
							dp.getAddress(), dp.getPort()));
					log(2, "UDP %s <- %s", dp.getSocketAddress(), reply);
				} catch (IOException e) {
					log(1, "UDP reply to %s failed: %s", dp.getSocketAddress(), e);
				}
			}
		}
	}

	/**
	 * One datagram (broadcast or unicast) to port 52000.
	 *
	 * @param rawCmd	command code as received (also when unknown to ComPacket)
	 * @return the reply sent back to the sender, or null for none
	 */
	private ComPacket handleUdp(int rawCmd, ComPacket request) {
		CMD cmd = request.getCmd();
		byte[] data = request.getData();
		// The other commands are broadcast with a CU's U32 uid first: another CU's stay unanswered
		if (cmd != CMD.CMD_DISCOVER_CU && cmd != CMD.CMD_ERROR && cmd != CMD.CMD_UNKNOWN
				&& (data.length < 4 || DataConvert.getU32(data, 0) != mOptions.uid)) {
			return null;
		}
		try {
			switch (cmd) {
			case CMD_DISCOVER_CU:
				log(1, "UDP discover answered");
				return new ComPacket(cmd, discoverDescriptorBytes());
			case CMD_RESET_CU:
				restart("reset");
				return null; // the CU restarts without a reply
			case CMD_GET_ETH_CONFIG:
				return new ComPacket(cmd, ethConfigBytes());
			case CMD_SET_ETH_CONFIG:
				ethConfigSet(data);
				return new ComPacket(cmd, ethConfigBytes());
			case CMD_UPDATE_CU_ENQUIRY:
				updateEnquiry();
				return new ComPacket(cmd, data);
			case CMD_UPDATE_CU_ERASE_USER_CODE:
				updateErase();
				return new ComPacket(cmd, data);
			case CMD_UPDATE_CU_DATA:
				updateData(data);
				return new ComPacket(cmd, data); // the chunk as written, echoed whole
			case CMD_UPDATE_CU_START_USER_CODE:
				updateStart(); // checks the image, takes its version, restarts
				return new ComPacket(cmd, data);
			case CMD_ERROR:
				return null; // never answer an error with an error
			default:
				throw new ComException(RESULT.CMD_NOT_IMPLEMENTED);
			}
		} catch (ComException e) {
			log(1, "UDP %s refused: %s", cmd == CMD.CMD_UNKNOWN ? String.format("0x%04X", rawCmd) : cmd, e.getError());
			return errorPacket(rawCmd, e.getError());
		}
	}

	//======  T C P  =======

	private void acceptLoop() {
		while (mRunning) {
			Socket socket;
			try {
				socket = mServerSocket.accept();
			} catch (IOException e) {
				break; // socket closed by stop()
			}
			Client client = new Client(socket, mClientCounter.incrementAndGet());
			synchronized (this) {
				if (!mRunning) {
					client.abort();
					break;
				}
				mClients.add(client);
			}
			client.mThread.start();
		}
	}

	/**
	 * One request of a TCP client.
	 *
	 * @param rawCmd	command code as received (also when unknown to ComPacket)
	 * @return the reply, or null for none
	 */
	private ComPacket handleTcp(Client client, int rawCmd, ComPacket request) throws IOException {
		CMD cmd = request.getCmd();
		byte[] data = request.getData();
		try {
			switch (cmd) {
			case CMD_DISCOVER_CU:
				return new ComPacket(cmd, discoverDescriptorBytes());
			case CMD_GET_CU_STATUS:
				return new ComPacket(cmd, statusBytes(client, data));
			case CMD_GET_RTC:
				return new ComPacket(cmd, new Rtc(getRtcCounter()).getByteBuffer());
			case CMD_SET_RTC:
				return new ComPacket(cmd, rtcSet(data));
			case CMD_RTL_START:
			case CMD_RTL_STOP:
				rtl(client, cmd == CMD.CMD_RTL_START);
				return new ComPacket(cmd);
			case CMD_CONFIG_START:
				configStart(client);
				return new ComPacket(cmd);
			case CMD_CONFIG_STOP:
				configStop(client);
				return new ComPacket(cmd);
			case CMD_CONFIG_GET:
				return new ComPacket(cmd, configGet(client, data));
			case CMD_CONFIG_SET:
				return new ComPacket(cmd, configSet(client, data));
			case CMD_CONFIG_STORE:
				configStore(client, data);
				return new ComPacket(cmd);
			case CMD_BEEP:
				log(1, "client %d: beep %d ms", client.mId, data.length >= 2 ? DataConvert.getU16(data, 0) : 0);
				return new ComPacket(cmd, data);
			case CMD_DF_GET_LIST:
				for (ComPacket entry : dataFileList()) {
					client.send(entry);
				}
				return new ComPacket(cmd); // an empty entry ends the list
			case CU_CMD_WEBSERVER_FILE_CREATE:
				webFileCreate(client, data);
				return new ComPacket(cmd);
			case CU_CMD_WEBSERVER_FILE_WRITE:
				webFileWrite(client, data);
				return new ComPacket(cmd);
			case CU_CMD_WEBSERVER_FILE_CLOSE:
				webFileClose(client);
				return new ComPacket(cmd);
			case CMD_ERROR:
				return null; // never answer an error with an error
			default:
				throw new ComException(RESULT.CMD_NOT_IMPLEMENTED);
			}
		} catch (ComException e) {
			log(1, "client %d: %s refused: %s", client.mId, cmd == CMD.CMD_UNKNOWN
					? String.format("0x%04X", rawCmd) : cmd, e.getError());
			return errorPacket(rawCmd, e.getError());
		}
	}

	//======  C O M M A N D S  =======

	/** Discover descriptor, in the layout DiscoverDescriptor.initFromByteBuffer reads */
	private byte[] discoverDescriptorBytes() {
		byte[] b = new byte[DESCRIPTOR_SIZE];
		Offset o = new Offset();
		DataConvert.setU32(mOptions.uid, b, o);
		Version fw;
		boolean bootloader;
		String name;
		int web;
		synchronized (mLock) {
			fw = mFwVersion;
			bootloader = mInBootloader;
			name = mCfgEth.getName();
			web = mWebserverFileVersion;
		}
		DataConvert.setU8(fw.getVersionHi(), b, o);
		DataConvert.setU8(fw.getVersionLo(), b, o);
		DataConvert.setU8(mOptions.hwVersion.getVersionHi(), b, o);
		DataConvert.setU8(mOptions.hwVersion.getVersionLo(), b, o);
		DataConvert.setBool(bootloader, b, o); // Cu refuses to connect to a CU in its bootloader
		DataConvert.setString(name, b, o, 32);
		o.increment(1); // pad byte the reader skips
		DataConvert.setS16(web, b, o);
		DataConvert.setU32(mOptions.variant, b, o);
		return b;
	}

	/**
	 * StatusCu record, in the layout StatusCu.initFromByteBuffer reads, of
	 * StatusCu.SIZE_OF_BYTE_BUFFER bytes (the optional trailing U32 fields that fit).
	 *
	 * @param request	U32 counter of the keep-alive, returned as the id
	 */
	private byte[] statusBytes(Client client, byte[] request) {
		long id = request.length >= 4 ? DataConvert.getU32(request, 0) : 0;
		long sdTotal = mOptions.sdTotalKb;
		long sdFree = mOptions.sdFreeKb < 0 ? sdTotal : mOptions.sdFreeKb;
		byte[] b = new byte[StatusCu.SIZE_OF_BYTE_BUFFER];
		Offset o = new Offset();
		DataConvert.setU32(mOptions.uid, b, o);
		DataConvert.setU8(mOptions.gsmSignalDbm, b, o);
		DataConvert.setU8(client.state().value(), b, o);
		DataConvert.setString(mOptions.gsmOperator, b, o, 32);
		DataConvert.setU16((int) Math.max(0, Math.min(0xFFFF, Math.round(mVbat * 100.0))), b, o);
		for (long v : new long[] { id, sdTotal, sdFree }) {
			if (b.length - o.getValue() >= 4) {
				DataConvert.setU32(v, b, o);
			}
		}
		return b;
	}

	/** @return the new counter, as Rtc writes it */
	private byte[] rtcSet(byte[] data) throws ComException {
		if (data.length < 4) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		Rtc rtc = new Rtc(0);
		rtc.initFromByteBuffer(data, 0);
		synchronized (mLock) {
			mRtcOffsetMs = (long) Rtc.convertCounterToUnixEpoc(rtc.getRtcCounter()) - System.currentTimeMillis();
		}
		log(1, "RTC set to %s (%d)", rtc, rtc.getRtcCounter());
		return rtc.getByteBuffer();
	}

	private void configStart(Client client) throws ComException {
		int session;
		synchronized (mLock) {
			if (mConfigOwner != null) {
				throw new ComException(RESULT.IN_CONFIG_STATE);
			}
			mConfigOwner = client;
			client.mPendingImage = mStoredImage.clone();
			client.mRtl = false; // the CU leaves live data for the session
			session = ++client.mSessions;
		}
		log(1, "client %d: configuration session started", client.mId);
		Thread radio = new Thread(() -> discoverModules(client, session), "cu-stand-in discovery " + client.mId);
		radio.setDaemon(true);
		radio.start();
	}

	/**
	 * While a client holds the configuration session it started, the CU listens on radio: each
	 * simulated module is found once, one every discoverIntervalMs, each IDAM before its DAMs, and
	 * reported as CMD_DAM_DISCOVER_DEVICE_FOUND (U32 uid, U8 device type, U8 BmdamType, 24-byte
	 * serial). The reports end with the session.
	 */
	private void discoverModules(Client client, int session) {
		try {
			for (Module m : mModules) {
				Thread.sleep(mOptions.discoverIntervalMs);
				synchronized (mLock) {
					if (mConfigOwner != client || client.mSessions != session) {
						return;
					}
				}
				byte[] b = new byte[30];
				Offset o = new Offset();
				DataConvert.setU32(m.uid, b, o);
				DataConvert.setU8(m.deviceType.value(), b, o);
				DataConvert.setU8(m.type.value(), b, o);
				DataConvert.setString(m.serial, b, o, 24);
				client.send(new ComPacket(CMD.CMD_DAM_DISCOVER_DEVICE_FOUND, b));
				log(1, "client %d: found over radio: %s", client.mId, m);
			}
		} catch (InterruptedException | IOException e) {
			// the connection ended
		}
	}

	/** CMD_RTL_START / CMD_RTL_STOP: the client's state only (no live data is sent yet) */
	private void rtl(Client client, boolean start) {
		synchronized (mLock) {
			client.mRtl = start;
		}
		log(1, "client %d: RTL %s", client.mId, start ? "started" : "stopped");
	}

	private void configStop(Client client) throws ComException {
		synchronized (mLock) {
			if (mConfigOwner != client) {
				throw new ComException(RESULT.NOT_IN_CONFIG_STATE);
			}
			mConfigOwner = null;
			client.mPendingImage = null;
		}
		log(1, "client %d: configuration session stopped", client.mId);
	}

	/** @return U32 offset + up to 512 bytes of the stored image from there */
	private byte[] configGet(Client client, byte[] data) throws ComException {
		synchronized (mLock) {
			requireConfigSession(client);
			int offset = configOffset(data);
			int count = Math.min(CONFIG_CHUNK, mStoredImage.length - offset);
			byte[] reply = new byte[4 + count];
			DataConvert.setU32(offset, reply, 0);
			System.arraycopy(mStoredImage, offset, reply, 4, count);
			return reply;
		}
	}

	/** @return the U32 offset of the chunk written */
	private byte[] configSet(Client client, byte[] data) throws ComException {
		synchronized (mLock) {
			requireConfigSession(client);
			int offset = configOffset(data);
			int count = Math.min(Math.min(CONFIG_CHUNK, data.length - 4), client.mPendingImage.length - offset);
			if (count <= 0) {
				throw new ComException(RESULT.WRONG_PARAMETER);
			}
			System.arraycopy(data, 4, client.mPendingImage, offset, count);
			byte[] reply = new byte[4];
			DataConvert.setU32(offset, reply, 0);
			return reply;
		}
	}

	private void configStore(Client client, byte[] data) throws ComException {
		boolean createNewDataFile = data.length >= 1 && data[0] != 0;
		String dataFile = null;
		CfgSystem cfg;
		synchronized (mLock) {
			requireConfigSession(client);
			mStoredImage = client.mPendingImage.clone();
			if (createNewDataFile) {
				long counter = Rtc.convertUnixEpocToCounter(System.currentTimeMillis() + mRtcOffsetMs);
				dataFile = String.format("%08X.DAT", counter);
				mDataFiles.add(dataFile);
			}
			cfg = new CfgSystem(mStoredImage, 0);
		}
		log(1, "client %d: configuration stored (uid %08X, %d strings, %d DAMs, site \"%s\")%s", client.mId,
				cfg.getCu().getUid(), cfg.getCu().getStringCount(), cfg.getCu().getDamCount(),
				cfg.getCu().getSiteName(), dataFile == null ? "" : ", new data file " + dataFile);
	}

	/** One CMD_DF_GET_LIST entry per data file: U32 size (no records yet: 0) + its name */
	private List<ComPacket> dataFileList() {
		List<ComPacket> entries = new ArrayList<>();
		synchronized (mLock) {
			for (String name : mDataFiles) {
				byte[] b = new byte[4 + name.length()];
				DataConvert.setU32(0, b, 0);
				DataConvert.setString(name, b, 4, name.length());
				entries.add(new ComPacket(CMD.CMD_DF_GET_LIST, b));
			}
		}
		return entries;
	}

	/** CU_CMD_WEBSERVER_FILE_CREATE (name, NUL-terminated), inside a configuration session */
	private void webFileCreate(Client client, byte[] data) throws ComException {
		String name = DataConvert.getString(data, 0, data.length);
		synchronized (mLock) {
			requireConfigSession(client);
			if (name.isEmpty()) {
				throw new ComException(RESULT.WRONG_PARAMETER);
			}
			client.mWebFileName = name;
			client.mWebFile = new ByteArrayOutputStream();
		}
	}

	/** CU_CMD_WEBSERVER_FILE_WRITE: the data is appended to the file created last */
	private void webFileWrite(Client client, byte[] data) throws ComException {
		synchronized (mLock) {
			requireConfigSession(client);
			if (client.mWebFile == null) {
				throw new ComException(RESULT.WEB_FILE_NOT_FOUND);
			}
			client.mWebFile.write(data, 0, data.length);
		}
	}

	/** CU_CMD_WEBSERVER_FILE_CLOSE: the file is kept; a version.txt gives the new web-server file version */
	private void webFileClose(Client client) throws ComException {
		byte[] content;
		String name;
		int version;
		synchronized (mLock) {
			requireConfigSession(client);
			if (client.mWebFile == null) {
				throw new ComException(RESULT.WEB_FILE_NOT_FOUND);
			}
			name = client.mWebFileName;
			content = client.mWebFile.toByteArray();
			client.mWebFile = null;
			mWebFiles.put(name, content);
			if (name.equalsIgnoreCase("version.txt")) {
				version = 0;
				for (byte e : content) {
					version = 10 * version + (e - '0') % 10; // each byte a decimal digit, as Info reads it
				}
				mWebserverFileVersion = version;
			}
			version = mWebserverFileVersion;
		}
		log(1, "client %d: web-server file %s written (%d bytes), web-server file version %d", client.mId, name,
				content.length, version);
	}

	/** U32 uid + the Ethernet settings, as CfgEth writes them */
	private byte[] ethConfigBytes() {
		byte[] b = new byte[4 + CfgEth.SIZE_OF_BYTE_BUFFER];
		Offset o = new Offset();
		DataConvert.setU32(mOptions.uid, b, o);
		synchronized (mLock) {
			mCfgEth.setByteBuffer(b, o);
		}
		return b;
	}

	/** CMD_SET_ETH_CONFIG: U32 uid + the settings, kept as they are (a later GET returns them) */
	private void ethConfigSet(byte[] data) throws ComException {
		if (data.length < 4 + CfgEth.SIZE_OF_BYTE_BUFFER) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		synchronized (mLock) {
			mCfgEth.initFromByteBuffer(data, 4);
			log(1, "Ethernet settings set: %s mask %s gateway %s DNS %s DHCP %b name \"%s\"", ip(mCfgEth.getIpAddr()),
					ip(mCfgEth.getMask()), ip(mCfgEth.getGateway()), ip(mCfgEth.getDnsServer()),
					mCfgEth.isDhcpEnabled(), mCfgEth.getName());
		}
	}

	/** Ethernet settings at start: the CU's name; the IPv4 address it serves on (its TCP bind address, else the first one of an interface that is up and not loopback) with its prefix as mask, or DHCP when it has none */
	private void initEthConfig() {
		mCfgEth.setName(mOptions.name);
		mCfgEth.setDhcpEnabled(true);
		try {
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InterfaceAddress a : iface.getInterfaceAddresses()) {
					byte[] addr = a.getAddress().getAddress();
					if (addr.length == 4 && (mOptions.tcpBind != null ? a.getAddress().equals(mOptions.tcpBind)
							: iface.isUp() && !iface.isLoopback())) {
						mCfgEth.setIpAddr(ipToLong(addr));
						mCfgEth.setMask((0xFFFFFFFFL << (32 - a.getNetworkPrefixLength())) & 0xFFFFFFFFL);
						mCfgEth.setDhcpEnabled(false);
						return;
					}
				}
			}
		} catch (SocketException e) {
			// no interface list: DHCP
		}
	}

	/** CMD_UPDATE_CU_ENQUIRY: the CU stays in its bootloader for the update */
	private void updateEnquiry() {
		synchronized (mLock) {
			mInBootloader = true;
		}
		log(1, "update: in the bootloader");
	}

	/** CMD_UPDATE_CU_ERASE_USER_CODE: an empty (0xFF) image to receive the new one */
	private void updateErase() throws ComException {
		synchronized (mLock) {
			if (!mInBootloader) {
				throw new ComException(RESULT.SEQ_ERR);
			}
			mUpdateImage = new byte[Info.FW_CU_MAX_SIZE];
			Arrays.fill(mUpdateImage, (byte) 0xFF);
			mUpdateLength = 0;
			mUpdateSeq = -1;
		}
		log(1, "update: user code erased");
	}

	/**
	 * CMD_UPDATE_CU_DATA: U32 uid, U32 sequence number, U32 address, data. The next chunk has the
	 * next number and starts where the image ends; the last chunk again (its echo was lost) is
	 * written again.
	 */
	private void updateData(byte[] data) throws ComException {
		if (data.length < 12) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		long seq = DataConvert.getU32(data, 4);
		long addr = DataConvert.getU32(data, 8);
		int count = data.length - 12;
		synchronized (mLock) {
			boolean again = seq == mUpdateSeq && addr == mUpdateAddr;
			if (mUpdateImage == null || !again && (mUpdateSeq >= 0 && seq != mUpdateSeq + 1 || addr != mUpdateLength)) {
				throw new ComException(RESULT.SEQ_ERR);
			}
			if (addr + count > mUpdateImage.length) {
				throw new ComException(RESULT.FILE_TOO_BIG);
			}
			System.arraycopy(data, 12, mUpdateImage, (int) addr, count);
			mUpdateSeq = seq;
			mUpdateAddr = addr;
			mUpdateLength = Math.max(mUpdateLength, (int) addr + count);
		}
	}

	/**
	 * CMD_UPDATE_CU_START_USER_CODE: starts the received image if its FwInfo block (read as Info
	 * reads the CU's) is valid and for a CU; the CU then restarts with the image's version.
	 */
	private void updateStart() throws ComException {
		FwInfo info = new FwInfo();
		synchronized (mLock) {
			if (mUpdateImage == null) {
				throw new ComException(RESULT.SEQ_ERR);
			}
			info.initFromByteBuffer(Arrays.copyOf(mUpdateImage, mUpdateLength), Info.OFFSET_INFO_CU,
					Info.FW_CU_START_ADDR);
			if (!info.isValid()) {
				throw new ComException(RESULT.INVALID_FILE);
			}
			if (info.getDeviceType() != DeviceType.CU) {
				throw new ComException(RESULT.WRONG_DEVICE_TYPE);
			}
			mFwVersion = info.getVersion();
			mInBootloader = false;
			mUpdateImage = null;
		}
		log(1, "update: %d-byte image of %s %s started, firmware %s", mUpdateLength, info.getDate(), info.getTime(),
				info.getVersion());
		restart("new firmware");
	}

	private void requireConfigSession(Client client) throws ComException {
		if (mConfigOwner != client) {
			throw new ComException(RESULT.NOT_IN_CONFIG_STATE);
		}
	}

	/** U32 offset at byte 0, inside the image */
	private int configOffset(byte[] data) throws ComException {
		if (data.length < 4) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		long offset = DataConvert.getU32(data, 0);
		if (offset >= CfgSystem.SIZE_OF_BYTE_BUFFER) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		return (int) offset;
	}

	/** CMD_ERROR with [U16 failed command][U16 RESULT] */
	private static ComPacket errorPacket(int rawCmd, RESULT result) {
		byte[] b = new byte[4];
		DataConvert.setU16(rawCmd, b, 0);
		DataConvert.setU16(result.value(), b, 2);
		return new ComPacket(CMD.CMD_ERROR, b);
	}

	//======  C L I E N T  =======

	/** One TCP connection, served by its own thread */
	private final class Client implements Runnable {
		private final Socket mSocket;
		private final int mId;
		private final Thread mThread;
		private OutputStream mOut;
		/** Image being written by CONFIG_SET, while this client holds the session (guarded by mLock) */
		private byte[] mPendingImage;
		/** Live data (RTL) started and not stopped (guarded by mLock) */
		private boolean mRtl;
		/** Configuration sessions started by this client (guarded by mLock) */
		private int mSessions;
		/** Web-server file being written, or null (guarded by mLock) */
		private String mWebFileName;
		private ByteArrayOutputStream mWebFile;

		Client(Socket socket, int id) {
			mSocket = socket;
			mId = id;
			mThread = new Thread(this, "cu-stand-in client " + id);
			mThread.setDaemon(true);
		}

		StatusCu.CLIENT_STATE state() {
			synchronized (mLock) {
				return mConfigOwner == this ? StatusCu.CLIENT_STATE.STATE_CONFIG
						: mRtl ? StatusCu.CLIENT_STATE.STATE_RTL : StatusCu.CLIENT_STATE.STATE_IDLE;
			}
		}

		@Override
		public void run() {
			log(1, "client %d: connected from %s", mId, mSocket.getRemoteSocketAddress());
			String reason = "closed by the client";
			try {
				mSocket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				mOut = mSocket.getOutputStream();
				byte[] header = new byte[4];
				while (mRunning) {
					in.readFully(header);
					int len = DataConvert.getU16(header, 2);
					byte[] raw = Arrays.copyOf(header, 4 + len);
					in.readFully(raw, 4, len);
					ComPacket request = new ComPacket(raw);
					log(2, "client %d -> %s", mId, request);
					ComPacket reply = handleTcp(this, DataConvert.getU16(raw, 0), request);
					if (reply != null) {
						send(reply);
					}
				}
			} catch (EOFException e) {
				// the client closed the connection
			} catch (IOException e) {
				reason = mRunning ? e.toString() : "stand-in stopped";
			} finally {
				synchronized (mLock) {
					if (mConfigOwner == this) {
						mConfigOwner = null; // the session ends with the connection
					}
					mPendingImage = null;
				}
				mClients.remove(this);
				try {
					mSocket.close();
				} catch (IOException e) {
					// already closed
				}
				log(1, "client %d: disconnected (%s)", mId, reason);
			}
		}

		/** One write per packet, so that packets from several threads never interleave */
		synchronized void send(ComPacket pkt) throws IOException {
			mOut.write(pkt.getBuffer());
			mOut.flush();
			log(2, "client %d <- %s", mId, pkt);
		}

		/** Reset the connection (RST, not FIN), as a CU that vanishes from the network */
		void abort() {
			try {
				mSocket.setSoLinger(true, 0);
			} catch (SocketException e) {
				// closing anyway
			}
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	//======  M I S C  =======

	private static long ipToLong(byte[] addr) {
		return ((addr[0] & 0xFFL) << 24) | ((addr[1] & 0xFF) << 16) | ((addr[2] & 0xFF) << 8) | (addr[3] & 0xFF);
	}

	/** An address as IpTextField shows it: first byte most significant */
	private static String ip(long v) {
		return ((v >> 24) & 0xFF) + "." + ((v >> 16) & 0xFF) + "." + ((v >> 8) & 0xFF) + "." + (v & 0xFF);
	}

	private static void join(Thread t) {
		if (t == null || t == Thread.currentThread()) {
			return;
		}
		try {
			t.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void log(int level, String format, Object... args) {
		if (mOptions.logLevel >= level) {
			System.out.println("[cu-stand-in " + String.format("%08X", mOptions.uid) + "] "
					+ String.format(Locale.ROOT, format, args));
		}
	}

	public static void main(String[] args) throws Exception {
		if (Arrays.asList(args).contains("--help") || Arrays.asList(args).contains("-h")) {
			System.out.println(Options.usage());
			return;
		}
		Options options;
		try {
			options = Options.parse(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(Options.usage());
			System.exit(2);
			return;
		}
		CuStandIn cu = new CuStandIn(options);
		cu.start();
		Runtime.getRuntime().addShutdownHook(new Thread(cu::stop, "cu-stand-in shutdown"));
		cu.awaitStopped();
	}
}
