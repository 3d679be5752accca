package com.ixnorel.stubs;

import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.EventTag.EVENT_ID;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.Crc16;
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
import java.nio.charset.StandardCharsets;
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
import java.util.concurrent.atomic.AtomicBoolean;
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
 *   <li>{@code CMD_RTL_START} / {@code CMD_RTL_STOP}: the client's live data (RTL) starts or
 *   stops; a configuration session ends it. Live data, alarms and module status are sent
 *   unsolicited, from the simulated modules' measures (see {@link #radioLoop}).</li>
 *   <li>{@code CMD_GET_BMDAM_STATUS}: three 136-byte bitmaps (live data, link down, alarm
 *   disabled) of the configured modules; {@code CMD_RTL_GET_ALARMS_AND_MEASURES} (U16 handle,
 *   U8 DeviceType): a module's (or the CU's) alarm bits and last measure;
 *   {@code CMD_RTL_REQUEST_STATUS} (U32 uid, U16 handle): that module's status as
 *   CMD_BMDAM_STATUS_UPDATE (NO_DEVICE when it is not configured or does not run).</li>
 *   <li>{@code CMD_RESET_DEVICE} (U32 uid): the module restarts into its bootloader, no reply;
 *   {@code CMD_UPDATE_DEVICE} (U32 uid, radio bootloader command), inside a configuration
 *   session: passed to the module, its reply returned (see {@link Module}); NO_DEVICE when no
 *   module has the uid.</li>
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
 *   <li>{@code CMD_GET_MAC_ADDR}: the 6 bytes of the MAC address, most significant first (at
 *   start 02 00 and the uid). {@code CMD_SET_MAC_ADDR} (U32 0xABDFE12B + 6 bytes, as MacEditor
 *   writes them): the MAC is kept and the command answered with no data; another word gives WRONG_PARAMETER.</li>
 *   <li>Data files (see {@link #record}): {@code CMD_DF_GET_LIST}: one CMD_DF_GET_LIST packet
 *   per data file (U32 size of its records, + its name), then an empty one;
 *   {@code CMD_DF_GET_CURRENT}: the name of the file being recorded ("" for none);
 *   {@code CMD_DF_DELETE} (name, NUL): the file goes, an empty reply (DF_FILE_NOT_FOUND for no
 *   such file); {@code CMD_DF_CREATE_NEW}: a new file is started, an empty reply;
 *   {@code CMD_DF_GET_CONFIG} (U32 start, U32 end, name, NUL): bytes start..end of the
 *   configuration image the file was started with, in segments of up to 512 bytes, an empty one
 *   after them when the image ends before end; {@code CMD_DF_GET_DATA} (the same for its records,
 *   32-byte DataSlots): the records start..end in segments of 512 bytes, one every
 *   {@link #DF_SEGMENT_MS}, sent while the client goes on, then an empty one;
 *   {@code CMD_DF_TERMINATE_TRANSFER}: ends this client's data transfers (with their empty
 *   segment), no reply.</li>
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
 * discoverMs (time between two modules found, 800), spares (spare IDAMs and DAMs, configured
 * nowhere and found after the others, "IDAMs,DAMs"; ""), rtlMs (time between two measures, 1000).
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
	/** Time between two data-file segments of 512 bytes (the card is read at about 50 kB/s) */
	public static final int DF_SEGMENT_MS = 10;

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
		/** Spare modules, found after the others and configured nowhere: "IDAMs,DAMs" ("" none) */
		public String spares = "";
		/** Time between two measures of the modules (live data), in ms */
		public int rtlIntervalMs = 1000;

		private static final List<String> KEYS = Arrays.asList("uid", "name", "fw", "hw", "variant", "web", "vbat",
				"gsmSignal", "gsmOperator", "sdTotalKb", "sdFreeKb", "rtc", "tcpBind", "udpBind", "tcpPort", "udpPort",
				"log", "modules", "discoverMs", "spares", "rtlMs");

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
				Module.of(v, ""); // checked here, built by the stand-in
				modules = v;
				break;
			case "spares":
				Module.of("", v);
				spares = v;
				break;
			case "rtlMs":
				rtlIntervalMs = Integer.parseInt(v);
				if (rtlIntervalMs <= 0) {
					throw new IllegalArgumentException("positive");
				}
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
					+ "       --modules=3,2 (2 IDAMs, with 3 and 2 DAMs) --discoverMs=800 --spares=1,1 (1 IDAM, 1 DAM)\n"
					+ "       --rtlMs=1000";
		}
	}

	/**
	 * One IDAM or DAM that the CU reaches over radio, as the stand-in simulates it: what the
	 * discovery reports (uid, device type, BmdamType, serial), the IDAM whose string it sits on,
	 * its firmware (replaced by an update through its radio bootloader) and its measurements. The
	 * modules of a stand-in are kept in one list (see {@link CuStandIn#getModules()}), each IDAM
	 * followed by its DAMs, then the spares: the order they are found in.
	 * <p>
	 * Measurements are slow sines of the CU clock (s seconds), each module with its own phase
	 * (0.7 rad x its index k in the list) and swing w = 0.35 + 0.1 (k mod 4), read against the
	 * configuration of the handle it is configured at:
	 * <ul>
	 * <li>IDAM current: (0.6 + w) L sin(2 pi s / 180 s) with L the larger of the string's over
	 * charge and over discharge currents (20 A without them); temperature 22 + 2 sin(../600 s)
	 * degrees C. Alarms (AlarmsIdam bits): over charge current, over discharge current (when set).</li>
	 * <li>DAM voltage: the middle of the battery's Vmin..Vmax, swinging w x that span (12.6 +- 0.3 V
	 * without it), period 120 s; temperature likewise with Tmin..Tmax, period 300 s (25 +- 3);
	 * Ri (1.1 + 0.3 sin(../600 s)) x the nominal Ri (5 mOhm without one). Alarms (AlarmsDam bits):
	 * under / over voltage, under / over temperature, Ri too high (over the DAM's Ri max, or 1.3 x
	 * the nominal Ri when automatic).</li>
	 * </ul>
	 * So modules with a swing over 0.5 cross their limits now and then. Min, max and mean run
	 * from one log record to the next. Statistics: an IDAM counts discharge cycles (the current
	 * turning negative), a DAM its Ri measures (one per log record). The signal is -52 - 9 (k mod
	 * 5) dBm, +-3.
	 * <p>
	 * Radio bootloader (CMD_UPDATE_DEVICE, see {@link #bootloader}): after a reset
	 * (CMD_RESET_DEVICE) the module waits {@link #BOOT_WINDOW_MS} for an enquiry, then runs its
	 * firmware again; after an enquiry it stays in its bootloader, sending nothing (its link is
	 * down), until an erase, the image chunk by chunk and a start with a valid image for its kind
	 * (FwInfo read as Info reads the IDAM / DAM images: IDAM or CHAN_IDAM, DAM or BMDAM), whose
	 * version it then reports.
	 */
	public static final class Module {
		/** Time a module waits in its bootloader for an enquiry after a reset */
		private static final long BOOT_WINDOW_MS = 3000;
		private static final Version HW_VERSION = new Version(1, 0);

		public final long uid;
		public final DeviceType deviceType;
		public final BmdamType type;
		/** Up to 24 characters, as CMD_DAM_DISCOVER_DEVICE_FOUND carries it */
		public final String serial;
		/** For a DAM, the uid of the IDAM of its string (0 for a spare); for an IDAM, its own uid */
		public final long idamUid;
		/** Position in the list: phase, swing and distance to the CU */
		private final int mIndex;
		private Version mFwVersion;
		/** Bootloader: entered by a reset until mBootUntilMs, held after an enquiry */
		private boolean mInBootloader;
		private boolean mEnquired;
		private long mBootUntilMs;
		/** Image being received (null until an erase), its length, the last chunk's seq and offset */
		private byte[] mImage;
		private int mImageLength;
		private int mSeq = -1;
		private long mOffset;
		/** Last measurements, and min / max / sum of each since the last log record */
		private double[] mLast;
		private double[] mMin;
		private double[] mMax;
		private double[] mSum;
		private int mCount;
		/** Discharge cycles (IDAM) or Ri measures (DAM) */
		private long mCycles;
		private int mAlarms;
		private int mRssi;
		/** Link down as the CU last reported it */
		private boolean mLinkDown;

		public Module(long uid, DeviceType deviceType, BmdamType type, String serial, Version fwVersion, long idamUid,
				int index) {
			this.uid = uid;
			this.deviceType = deviceType;
			this.type = type;
			this.serial = serial;
			this.mFwVersion = fwVersion;
			this.idamUid = idamUid;
			this.mIndex = index;
		}

		/**
		 * Modules from a spec of one DAM count per IDAM, comma-separated: "3,2" gives IDAM
		 * 40000001 (IDAM_1, serial IDAM40000001) with DAMs 21000101..21000103 (DAM_L, serial
		 * DAM21000101...), then IDAM 40000002 with DAMs 21000201, 21000202; then the spares, "IDAMs,DAMs"
		 * ("1,1": IDAM 4000FF01, DAM 2100FF01). "" gives none. All start at firmware 1.0.
		 *
		 * @throws IllegalArgumentException on a count that is not 0-255 or more than 64 IDAMs
		 */
		public static List<Module> of(String spec, String spares) {
			List<Module> modules = new ArrayList<>();
			String[] counts = spec.trim().isEmpty() ? new String[0] : spec.split(",");
			if (counts.length > CfgSystem.MAX_STRING) {
				throw new IllegalArgumentException("at most " + CfgSystem.MAX_STRING + " IDAMs");
			}
			for (int i = 1; i <= counts.length; i++) {
				long idam = 0x40000000L + i;
				modules.add(idam(idam, modules.size()));
				for (int j = 1; j <= count(counts[i - 1]); j++) {
					modules.add(dam(0x21000000L + (i << 8) + j, idam, modules.size()));
				}
			}
			String[] spare = spares.trim().isEmpty() ? new String[0] : spares.split(",");
			for (int n = 1; n <= (spare.length > 0 ? count(spare[0]) : 0); n++) {
				modules.add(idam(0x4000FF00L + n, modules.size()));
			}
			for (int n = 1; n <= (spare.length > 1 ? count(spare[1]) : 0); n++) {
				modules.add(dam(0x2100FF00L + n, 0, modules.size()));
			}
			return modules;
		}

		private static int count(String v) {
			int count = Integer.parseInt(v.trim());
			if (count < 0 || count > 255) {
				throw new IllegalArgumentException("a count is 0-255");
			}
			return count;
		}

		private static Module idam(long uid, int index) {
			return new Module(uid, DeviceType.IDAM, BmdamType.IDAM_1, String.format("IDAM%08X", uid), new Version(1, 0),
					uid, index);
		}

		private static Module dam(long uid, long idam, int index) {
			return new Module(uid, DeviceType.DAM, BmdamType.DAM_L, String.format("DAM%08X", uid), new Version(1, 0),
					idam, index);
		}

		public Version getFwVersion() {
			return mFwVersion;
		}

		/** Running its firmware (not in its bootloader): it measures and reports */
		boolean isRunning(long nowMs) {
			if (mInBootloader && !mEnquired && nowMs >= mBootUntilMs && mImage == null) {
				mInBootloader = false; // no enquiry came: the firmware starts again
			}
			return !mInBootloader;
		}

		/** CMD_RESET_DEVICE: the module restarts into its bootloader, which waits for an enquiry */
		void reset(long nowMs) {
			mInBootloader = true;
			mEnquired = false;
			mBootUntilMs = nowMs + BOOT_WINDOW_MS;
		}

		/**
		 * One radio bootloader command of CMD_UPDATE_DEVICE ([U32 uid][U8 command][U8 length], then
		 * for CMD_BL_DATA [U16 seq][U32 offset][data]); the module's reply echoes the header (and
		 * seq and offset).
		 */
		byte[] bootloader(long nowMs, byte[] data) throws ComException {
			BmPktHeader.CMD cmd = BmPktHeader.CMD.lookup(DataConvert.getU8(data, 4));
			if (cmd != BmPktHeader.CMD.CMD_BL_ENQUIRY && !mEnquired) {
				throw new ComException(RESULT.REPLY_TIMEOUT); // its firmware ignores bootloader commands
			}
			switch (cmd) {
			case CMD_BL_ENQUIRY:
				if (isRunning(nowMs)) {
					throw new ComException(RESULT.REPLY_TIMEOUT);
				}
				mEnquired = true;
				return Arrays.copyOf(data, 6);
			case CMD_BL_ERASE_USER_CODE:
				mImage = new byte[Info.FW_BMDAMS_MAX_SIZE];
				Arrays.fill(mImage, (byte) 0xFF);
				mImageLength = 0;
				mSeq = -1;
				return Arrays.copyOf(data, 6);
			case CMD_BL_DATA: {
				if (data.length < 12 || DataConvert.getU8(data, 5) != data.length - 6) {
					throw new ComException(RESULT.WRONG_PARAMETER);
				}
				int seq = DataConvert.getU16(data, 6);
				long offset = DataConvert.getU32(data, 8);
				int count = data.length - 12;
				boolean again = seq == mSeq && offset == mOffset; // the reply was lost: the same chunk
				if (mImage == null || !again && (mSeq >= 0 && seq != ((mSeq + 1) & 0xFFFF) || offset != mImageLength)) {
					throw new ComException(RESULT.SEQ_ERR);
				}
				if (offset + count > mImage.length) {
					throw new ComException(RESULT.FILE_TOO_BIG);
				}
				System.arraycopy(data, 12, mImage, (int) offset, count);
				mSeq = seq;
				mOffset = offset;
				mImageLength = Math.max(mImageLength, (int) offset + count);
				return Arrays.copyOf(data, 12);
			}
			case CMD_BL_START_USER_CODE: {
				if (mImage == null) {
					throw new ComException(RESULT.SEQ_ERR);
				}
				FwInfo info = new FwInfo();
				info.initFromByteBuffer(Arrays.copyOf(mImage, mImageLength), Info.OFFSET_INFO_BMDAM,
						Info.FW_BMDAMS_START_ADDR);
				if (!info.isValid()) {
					throw new ComException(RESULT.INVALID_FILE);
				}
				if (info.getDeviceType() != deviceType
						&& info.getDeviceType() != (deviceType == DeviceType.IDAM ? DeviceType.CHAN_IDAM : DeviceType.BMDAM)) {
					throw new ComException(RESULT.WRONG_DEVICE_TYPE);
				}
				mFwVersion = info.getVersion();
				mInBootloader = mEnquired = false;
				mImage = null;
				return Arrays.copyOf(data, 6);
			}
			default:
				throw new ComException(RESULT.CMD_NOT_IMPLEMENTED);
			}
		}

		/**
		 * Measures now, as configured at this handle: IDAM {current A, temperature C}, DAM
		 * {voltage V, temperature C, Ri mOhm}; updates min / max / mean, statistics, alarms and
		 * signal.
		 *
		 * @return the alarm bits before this measure
		 */
		int measure(double s, CfgSystem cfg, int handle) {
			double phase = 0.7 * mIndex;
			double swing = 0.35 + 0.1 * (mIndex % 4);
			int before = mAlarms;
			double[] v;
			if (deviceType == DeviceType.IDAM) {
				CfgString c = cfg.getStrings()[handle];
				double limit = Math.max(c.getOverChargeCurrent(), c.getOverDischargeCurrent());
				double current = (limit > 0 ? (0.6 + swing) * limit : 20) * sin(s, 180, phase);
				v = new double[] { current, 22 + 2 * sin(s, 600, phase) };
				mCycles += mLast != null && mLast[0] >= 0 && current < 0 ? 1 : 0;
				mAlarms = (c.getOverChargeCurrent() > 0 && current > c.getOverChargeCurrent() ? 1 : 0)
						| (c.getOverDischargeCurrent() > 0 && current < -c.getOverDischargeCurrent() ? 2 : 0);
			} else {
				CfgDam d = cfg.getDams()[handle];
				CfgBattery b = cfg.getBatteries()[d.getBatteryIndex() % CfgSystem.MAX_BATTERY];
				boolean volts = b.getVmax() > b.getVmin();
				boolean degrees = b.getTemperatureMax() > b.getTemperatureMin();
				double nominal = b.getRiNom() > 0 ? b.getRiNom() : 5;
				double riMax = d.getRiMax() > 0 ? d.getRiMax() : d.getRiMax() == CfgDam.RI_MAX_AUTOMATIC ? 1.3 * nominal : 0;
				v = new double[] {
						volts ? (b.getVmin() + b.getVmax()) / 2 + swing * (b.getVmax() - b.getVmin()) * sin(s, 120, phase)
								: 12.6 + 0.3 * sin(s, 120, phase),
						degrees ? (b.getTemperatureMin() + b.getTemperatureMax()) / 2
								+ swing * (b.getTemperatureMax() - b.getTemperatureMin()) * sin(s, 300, phase)
								: 25 + 3 * sin(s, 300, phase),
						nominal * (1.1 + 0.3 * sin(s, 600, phase)) };
				mAlarms = (volts && v[0] < b.getVmin() ? 0x01 : 0) | (volts && v[0] > b.getVmax() ? 0x02 : 0)
						| (degrees && v[1] < b.getTemperatureMin() ? 0x04 : 0)
						| (degrees && v[1] > b.getTemperatureMax() ? 0x08 : 0) | (riMax > 0 && v[2] > riMax ? 0x10 : 0);
			}
			if (mCount == 0) {
				mMin = v.clone();
				mMax = v.clone();
				mSum = new double[v.length];
			}
			for (int i = 0; i < v.length; i++) {
				mMin[i] = Math.min(mMin[i], v[i]);
				mMax[i] = Math.max(mMax[i], v[i]);
				mSum[i] += v[i];
			}
			mCount++;
			mLast = v;
			mRssi = -52 - 9 * (mIndex % 5) + (int) Math.round(3 * sin(s, 60, phase));
			return before;
		}

		private static double sin(double s, double period, double phase) {
			return Math.sin(2 * Math.PI * s / period + phase);
		}

		/** Alarm bits of the last measure (AlarmsIdam / AlarmsDam) */
		int alarms() {
			return mAlarms;
		}

		/** The last measure (see {@link #measure}), null before the first */
		double[] last() {
			return mLast;
		}

		/** RtlDataIdam / RtlDataDam: U32 RTC, statistic, samples (min, max, mean, last), two RSSI bytes */
		byte[] rtlData(long rtc) {
			byte[] b = new byte[deviceType == DeviceType.IDAM ? 18 : 28];
			Offset o = new Offset();
			DataConvert.setU32(rtc, b, o);
			DataConvert.setU32(mCycles, b, o);
			if (deviceType == DeviceType.IDAM) {
				tenths(o, b, mMin[0], mMax[0], mSum[0] / mCount, mLast[0]);
			} else {
				tenths(o, b, mMin[1], mMax[1], mSum[1] / mCount, mLast[1]);
				for (double volts : new double[] { mMin[0], mMax[0], mSum[0] / mCount, mLast[0] }) {
					DataConvert.setU16((int) Math.round(volts * 1000), b, o);
				}
				DataConvert.setU16((int) Math.round(mLast[2] * 10), b, o);
			}
			DataConvert.setU8(mRssi & 0xFF, b, o);
			DataConvert.setU8((mRssi - 3) & 0xFF, b, o);
			return b;
		}

		/**
		 * Log record, SampleDataIdamTag with temperature / SampleDataDamTag: U32 RTC, then IDAM
		 * current min, max, mean and temperature min, max, mean; DAM temperature min, max, mean,
		 * last, voltage the same, Ri. Min, max and mean start again.
		 */
		byte[] logData(long rtc) {
			byte[] b = new byte[deviceType == DeviceType.IDAM ? 16 : 22];
			Offset o = new Offset();
			DataConvert.setU32(rtc, b, o);
			if (deviceType == DeviceType.IDAM) {
				tenths(o, b, mMin[0], mMax[0], mSum[0] / mCount, mMin[1], mMax[1], mSum[1] / mCount);
			} else {
				tenths(o, b, mMin[1], mMax[1], mSum[1] / mCount, mLast[1]);
				for (double volts : new double[] { mMin[0], mMax[0], mSum[0] / mCount, mLast[0] }) {
					DataConvert.setU16((int) Math.round(volts * 1000), b, o);
				}
				DataConvert.setU16((int) Math.round(mLast[2] * 10), b, o);
				mCycles++; // one Ri measure per record
			}
			mCount = 0;
			return b;
		}

		private static void tenths(Offset o, byte[] b, double... values) {
			for (double v : values) {
				DataConvert.setS16((int) Math.round(v * 10), b, o);
			}
		}

		/** StatusIdam / StatusDam: U32 RTC, HW and SW version (low byte first), statistic, RSSI, DAM Ri max */
		byte[] status(long rtc, int riMax) {
			byte[] b = new byte[deviceType == DeviceType.IDAM ? 14 : 16];
			Offset o = new Offset();
			DataConvert.setU32(rtc, b, o);
			for (Version v : new Version[] { HW_VERSION, mFwVersion }) {
				DataConvert.setU8(v.getVersionLo(), b, o);
				DataConvert.setU8(v.getVersionHi(), b, o);
			}
			DataConvert.setU32(mCycles, b, o);
			DataConvert.setU8(mRssi & 0xFF, b, o);
			DataConvert.setU8((mRssi - 3) & 0xFF, b, o);
			if (deviceType == DeviceType.DAM) {
				DataConvert.setS16(riMax, b, o);
			}
			return b;
		}

		@Override
		public String toString() {
			return String.format("%s %08X (%s, %s, fw %s)", deviceType, uid, type, serial, mFwVersion);
		}
	}

	//======  S T A T E  =======

	private final Options mOptions;
	/** The simulated IDAMs and DAMs behind this CU, in the order they are found */
	private final List<Module> mModules;
	/** Guards the CU-wide state below */
	private final Object mLock = new Object();
	/** Configuration image returned by CONFIG_GET, and as read */
	private byte[] mStoredImage;
	private CfgSystem mStoredCfg;
	/** Acquisition interval of the last log records (CMD_RTL_LOG_DATA) and status reports: RTC / refresh time */
	private long mLogSlot;
	/** Client holding the configuration session, or null */
	private Client mConfigOwner;
	/** CU clock = machine clock + this, in ms */
	private long mRtcOffsetMs;
	/** MAC address of GET_MAC_ADDR / SET_MAC_ADDR, most significant byte first */
	private final byte[] mMac = new byte[6];
	/** Data files started by CONFIG_STORE with the "create new data file" flag, oldest first */
	private final List<String> mDataFiles = new ArrayList<>();
	/** Each data file's configuration image (as stored when it started) and records */
	private final Map<String, byte[]> mDataFileConfigs = new LinkedHashMap<>();
	private final Map<String, ByteArrayOutputStream> mDataFileRecords = new LinkedHashMap<>();
	/** Data transfers running, by client: false ends them */
	private final Map<Client, AtomicBoolean> mDataFileTransfers = new ConcurrentHashMap<>();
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
	private Thread mRadioThread;
	private CountDownLatch mStopped = new CountDownLatch(1);

	public CuStandIn() {
		this(new Options());
	}

	public CuStandIn(Options options) {
		mOptions = options;
		mModules = Collections.unmodifiableList(Module.of(options.modules, options.spares));
		mVbat = options.vbat;
		mFwVersion = options.fwVersion;
		mMac[0] = 0x02;
		for (int i = 0; i < 4; i++) {
			mMac[2 + i] = (byte) (options.uid >> (24 - 8 * i));
		}
		mWebserverFileVersion = options.webserverFileVersion;
		initEthConfig();
		mStoredCfg = new CfgSystem();
		mStoredCfg.getCu().setUid(options.uid);
		mStoredImage = mStoredCfg.getBytes();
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
		mRadioThread = new Thread(this::radioLoop, "cu-stand-in radio");
		mRadioThread.setDaemon(true);
		mRadioThread.start();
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
		Thread radio;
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
			radio = mRadioThread;
		}
		radio.interrupt();
		join(accept);
		join(udp);
		join(radio);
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
			case CMD_GET_BMDAM_STATUS:
				return new ComPacket(cmd, bmDamStatus());
			case CMD_RTL_GET_ALARMS_AND_MEASURES:
				return new ComPacket(cmd, alarmsAndMeasures(data));
			case CMD_RTL_REQUEST_STATUS: {
				List<ComPacket> status = statusUpdates(data.length >= 6 ? DataConvert.getU32(data, 0) : -1);
				if (data.length < 6 || status.isEmpty()) {
					throw new ComException(RESULT.NO_DEVICE);
				}
				return status.get(0);
			}
			case CMD_RESET_DEVICE:
				resetDevice(data);
				return null; // the module restarts, nothing answers
			case CMD_UPDATE_DEVICE:
				return new ComPacket(cmd, updateDevice(client, data));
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
			case CMD_GET_MAC_ADDR:
				synchronized (mMac) {
					return new ComPacket(cmd, mMac.clone());
				}
			case CMD_SET_MAC_ADDR:
				if (data.length < 10 || DataConvert.getU32(data, 0) != 0xABDFE12BL) {
					throw new ComException(RESULT.WRONG_PARAMETER);
				}
				synchronized (mMac) {
					System.arraycopy(data, 4, mMac, 0, 6);
				}
				return new ComPacket(cmd);
			case CMD_DF_GET_LIST:
				for (ComPacket entry : dataFileList()) {
					client.send(entry);
				}
				return new ComPacket(cmd); // an empty entry ends the list
			case CMD_DF_GET_CURRENT:
				synchronized (mLock) {
					String current = mDataFiles.isEmpty() ? "" : mDataFiles.get(mDataFiles.size() - 1);
					return new ComPacket(cmd, current.getBytes(StandardCharsets.ISO_8859_1));
				}
			case CMD_DF_DELETE:
				dataFileDelete(DataConvert.getString(data, 0, data.length));
				return new ComPacket(cmd);
			case CMD_DF_CREATE_NEW:
				synchronized (mLock) {
					log(1, "client %d: new data file %s", client.mId, dataFileCreate());
				}
				return new ComPacket(cmd);
			case CMD_DF_GET_CONFIG:
			case CMD_DF_GET_DATA:
				dataFileSend(client, cmd, data);
				return null; // the segments are the reply
			case CMD_DF_TERMINATE_TRANSFER:
				AtomicBoolean transfers = mDataFileTransfers.remove(client);
				if (transfers != null) {
					transfers.set(false);
				}
				return null;
			case CU_CMD_WEBSERVER_FILE_CREATE:
				webFileCreate(client, data);
				return new ComPacket(cmd);
			case CU_CMD_WEBSERVER_FILE_WRITE:
				webFileWrite(client, data);
				return new ComPacket(cmd);
			case CU_CMD_WEBSERVER_FILE_CLOSE:
				webFileClose(client);
				return new ComPacket(cmd);
			case CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA:
				return new ComPacket(cmd, autoUpdateData(client, data));
			case CU_CMD_AUTO_UPDATE_DEVICE_START:
				autoUpdateStart(client, data.length >= 1 && data[0] != 0);
				return new ComPacket(cmd, data);
			case CU_CMD_AUTO_UPDATE_DEVICE_END:
				mAutoUpdateStop = true;
				return new ComPacket(cmd);
			case CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS:
				return new ComPacket(cmd, mAutoUpdateProgress);
			case CMD_CONFIG_SET_VARIANT:
			case CMD_SET_RF_PA_TABLE:
			case CMD_DAM_PERFORM_RI:
			case CMD_BMDAM_SET_CHANNEL:
			case CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF:
			case CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF_CURRENT_CHANNEL:
			case CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO:
			case CU_CMD_DAM_IDAM_TEST_SEND_GET_DAM_INFO:
				return testCommand(client, cmd, data);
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

	//======  R A D I O  =======

	/**
	 * Every rtlIntervalMs each configured module that runs measures (as configured at its handle,
	 * see {@link Module}). To every client: a change of its alarm bits as CMD_RTL_ALARMS_UPDATE
	 * ([U16 handle][U8 DeviceType][U8 bits]) and one CMD_RTL_EVENT per bit (ALARM_..._START or
	 * _END, with the value), a module leaving or back from its bootloader as
	 * EVENT_RF_LINK_DOWN_START / _END. To the clients in live data: CMD_RTL_DATA of each module,
	 * except when the RTC enters the next acquisition interval (a multiple of the configuration's
	 * refresh time): then its log record (CMD_RTL_LOG_DATA, stamped with that multiple) in place of
	 * it, and its status (CMD_BMDAM_STATUS_UPDATE) to every client.
	 */
	private void radioLoop() {
		while (mRunning) {
			try {
				Thread.sleep(mOptions.rtlIntervalMs);
			} catch (InterruptedException e) {
				return;
			}
			List<ComPacket> all = new ArrayList<>();
			List<ComPacket> live = new ArrayList<>();
			synchronized (mLock) {
				long nowMs = System.currentTimeMillis();
				CfgSystem cfg = mStoredCfg;
				long slot = Rtc.convertUnixEpocToCounter(nowMs + mRtcOffsetMs) / Math.max(1, cfg.getCu().getRefreshTime());
				boolean log = slot != mLogSlot;
				mLogSlot = slot;
				for (int h = 0; h < Math.min(cfg.getCu().getStringCount(), CfgSystem.MAX_STRING); h++) {
					measure(cfg, DeviceType.IDAM, h, cfg.getStrings()[h].getUid(), nowMs, log, all, live);
				}
				for (int h = 0; h < Math.min(cfg.getCu().getDamCount(), CfgSystem.MAX_DAM); h++) {
					measure(cfg, DeviceType.DAM, h, cfg.getDams()[h].getUid(), nowMs, log, all, live);
				}
				record(cfg, all, live);
				if (log) {
					all.addAll(statusUpdates(-1));
				}
			}
			for (Client c : mClients) {
				try {
					for (ComPacket p : all) {
						c.send(p);
					}
					for (ComPacket p : c.state() == StatusCu.CLIENT_STATE.STATE_RTL ? live : List.<ComPacket> of()) {
						c.send(p);
					}
				} catch (IOException e) {
					// the client's thread ends it
				}
			}
		}
	}

	/** One configured module's measure and the packets it gives (guarded by mLock) */
	private void measure(CfgSystem cfg, DeviceType type, int handle, long uid, long nowMs, boolean log,
			List<ComPacket> all, List<ComPacket> live) {
		Module m = module(uid);
		if (m == null) {
			return; // nothing there answers
		}
		long rtc = Rtc.convertUnixEpocToCounter(nowMs + mRtcOffsetMs);
		boolean running = m.isRunning(nowMs);
		if (running == m.mLinkDown) {
			m.mLinkDown = !running;
			all.add(event(m, handle, running ? EVENT_ID.EVENT_RF_LINK_DOWN_END : EVENT_ID.EVENT_RF_LINK_DOWN_START, 0, rtc));
		}
		if (!running) {
			return;
		}
		int before = m.measure((nowMs + mRtcOffsetMs) / 1000.0, cfg, handle);
		int after = m.alarms();
		if (before != after) {
			byte[] b = new byte[4];
			DataConvert.setU16(handle, b, 0);
			DataConvert.setU8(type.value(), b, 2);
			DataConvert.setU8(after, b, 3);
			all.add(new ComPacket(CMD.CMD_RTL_ALARMS_UPDATE, b));
			// bit -> first event id, value measured (IDAM current as its size, DAM Ri in tenths)
			EVENT_ID[] ids = type == DeviceType.IDAM
					? new EVENT_ID[] { EVENT_ID.ALARM_OVER_CHARGE_CURRENT_START, EVENT_ID.ALARM_OVER_DISCHARGE_CURRENT_START }
					: new EVENT_ID[] { EVENT_ID.ALARM_UNDER_VOLTAGE_START, EVENT_ID.ALARM_OVER_VOLTAGE_START,
							EVENT_ID.ALARM_UNDER_TEMPERATURE_START, EVENT_ID.ALARM_OVER_TEMPERATURE_START,
							EVENT_ID.ALARM_RI_TOO_HIGH_START };
			double[] v = m.last();
			double[] values = type == DeviceType.IDAM ? new double[] { Math.abs(v[0]), Math.abs(v[0]) }
					: new double[] { v[0], v[0], v[1], v[1], 10 * v[2] };
			for (int bit = 0; bit < ids.length; bit++) {
				if (((before ^ after) >> bit & 1) != 0) {
					EVENT_ID id = (after >> bit & 1) != 0 ? ids[bit] : EVENT_ID.lookup(ids[bit].value() + 1);
					all.add(event(m, handle, id, EventTag.getRawFromValue(id, values[bit]), rtc));
				}
			}
		}
		if (!log) {
			live.add(new ComPacket(CMD.CMD_RTL_DATA, bm(BmPktHeader.CMD.CMD_RTL_DATA, type, handle, m.rtlData(rtc))));
		} else {
			int refresh = Math.max(1, cfg.getCu().getRefreshTime());
			byte[] record = bm(BmPktHeader.CMD.CMD_LOG_DATA, type, handle, m.logData(rtc - rtc % refresh));
			byte[] b = new byte[RfPktHeader.SIZE_OF_BYTE_BUFFER + record.length];
			Offset o = new Offset();
			DataConvert.setU8(record.length, b, o);
			DataConvert.setU8(0, b, o); // port
			DataConvert.setU8(m.mRssi & 0xFF, b, o);
			DataConvert.setU8(0, b, o); // flags
			DataConvert.setU32(m.uid, b, o);
			DataConvert.setU32(mOptions.uid, b, o);
			System.arraycopy(record, 0, b, o.getValue(), record.length);
			live.add(new ComPacket(CMD.CMD_RTL_LOG_DATA, b));
		}
	}

	/** The running module of this uid, or null */
	private Module module(long uid) {
		for (Module m : mModules) {
			if (m.uid == uid && uid != 0) {
				return m;
			}
		}
		return null;
	}

	/** BmPktHeader (configuration, clock and crystal ok; the configuration id) + payload */
	private byte[] bm(BmPktHeader.CMD cmd, DeviceType type, int handle, byte[] payload) {
		BmPktHeader header = new BmPktHeader(cmd, type, handle, payload.length);
		header.setStatus(0x07);
		header.setCfgUid(mStoredCfg.getCu().getConfigId());
		byte[] b = Arrays.copyOf(header.getByteBuffer(), BmPktHeader.SIZE_OF_BYTE_BUFFER + payload.length);
		System.arraycopy(payload, 0, b, BmPktHeader.SIZE_OF_BYTE_BUFFER, payload.length);
		return b;
	}

	private static ComPacket event(Module m, int handle, EVENT_ID id, double raw, long rtc) {
		return new ComPacket(CMD.CMD_RTL_EVENT, new Event(m.uid, m.deviceType, handle, id, raw, new Rtc(rtc)).toByteBuffer());
	}

	/**
	 * CMD_GET_BMDAM_STATUS: three bitmaps of 136 bytes (IDAM handle i at bit i, DAM handle i at
	 * bit 64 + i): live data (a running module while a client is in live data), link down (a
	 * configured module that does not run or is not there), alarm disabled (none).
	 */
	private byte[] bmDamStatus() {
		byte[] b = new byte[3 * StatusBmDamRtlEnabled.SIZE_OF_BYTE_BUFFER];
		synchronized (mLock) {
			boolean live = mClients.stream().anyMatch(c -> c.mRtl);
			CfgSystem cfg = mStoredCfg;
			for (int i = 0; i < 64 + CfgSystem.MAX_DAM; i++) {
				boolean idam = i < 64;
				int h = idam ? i : i - 64;
				if (h >= (idam ? Math.min(cfg.getCu().getStringCount(), CfgSystem.MAX_STRING) : cfg.getCu().getDamCount())) {
					continue;
				}
				long uid = idam ? cfg.getStrings()[h].getUid() : cfg.getDams()[h].getUid();
				boolean up = module(uid) != null && module(uid).isRunning(System.currentTimeMillis());
				b[i / 8] |= live && up ? 1 << (i % 8) : 0;
				b[StatusBmDamRtlEnabled.SIZE_OF_BYTE_BUFFER + i / 8] |= uid != 0 && !up ? 1 << (i % 8) : 0;
			}
		}
		return b;
	}

	/**
	 * CMD_BMDAM_STATUS_UPDATE of each configured running module (uid negative), or of the one of
	 * this uid: BmPktHeader (CMD_GET_STATUS, its handle) + StatusIdam / StatusDam
	 */
	private List<ComPacket> statusUpdates(long uid) {
		List<ComPacket> updates = new ArrayList<>();
		synchronized (mLock) {
			CfgSystem cfg = mStoredCfg;
			long nowMs = System.currentTimeMillis();
			long rtc = Rtc.convertUnixEpocToCounter(nowMs + mRtcOffsetMs);
			for (int i = 0; i < cfg.getCu().getStringCount() + cfg.getCu().getDamCount(); i++) {
				boolean idam = i < cfg.getCu().getStringCount();
				int h = idam ? i : i - cfg.getCu().getStringCount();
				Module m = module(idam ? cfg.getStrings()[h].getUid() : cfg.getDams()[h].getUid());
				if (m != null && m.isRunning(nowMs) && (uid < 0 || m.uid == uid)) {
					updates.add(new ComPacket(CMD.CMD_BMDAM_STATUS_UPDATE, bm(BmPktHeader.CMD.CMD_GET_STATUS,
							m.deviceType, h, m.status(rtc, idam ? 0 : cfg.getDams()[h].getRiMax()))));
				}
			}
		}
		return updates;
	}

	/**
	 * CMD_RTL_GET_ALARMS_AND_MEASURES ([U16 handle][U8 DeviceType]): the request's 3 bytes, the
	 * alarm bits, U32 RTC, then for an IDAM S16 current and S16 temperature in tenths, for a DAM
	 * U16 voltage in thousandths, S16 temperature and U16 Ri in tenths (the last measure; 0 before
	 * one). The CU's bits: power failure (below 11 V), SD card (none).
	 */
	private byte[] alarmsAndMeasures(byte[] data) throws ComException {
		if (data.length < 3) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		int h = DataConvert.getU16(data, 0);
		DeviceType type = DeviceType.lookup(DataConvert.getU8(data, 2));
		byte[] b = new byte[type == DeviceType.CU ? 4 : type == DeviceType.IDAM ? 12 : 14];
		System.arraycopy(data, 0, b, 0, 3);
		synchronized (mLock) {
			CfgSystem cfg = mStoredCfg;
			if (type == DeviceType.CU) {
				b[3] = (byte) ((mVbat < 11.0 ? 1 : 0) | (mOptions.sdTotalKb == 0 ? 2 : 0));
				return b;
			}
			if (type != DeviceType.IDAM && type != DeviceType.DAM
					|| h >= (type == DeviceType.IDAM ? cfg.getCu().getStringCount() : cfg.getCu().getDamCount())) {
				throw new ComException(RESULT.WRONG_PARAMETER);
			}
			Module m = module(type == DeviceType.IDAM ? cfg.getStrings()[h].getUid() : cfg.getDams()[h].getUid());
			double[] v = m == null || m.last() == null ? new double[3] : m.last();
			Offset o = new Offset(3);
			DataConvert.setU8(m == null ? 0 : m.alarms(), b, o);
			DataConvert.setU32(Rtc.convertUnixEpocToCounter(System.currentTimeMillis() + mRtcOffsetMs), b, o);
			if (type == DeviceType.IDAM) {
				DataConvert.setS16((int) Math.round(v[0] * 10), b, o);
			} else {
				DataConvert.setU16((int) Math.round(v[0] * 1000), b, o);
			}
			DataConvert.setS16((int) Math.round(v[1] * 10), b, o);
			if (type == DeviceType.DAM) {
				DataConvert.setU16((int) Math.round(v[2] * 10), b, o);
			}
		}
		return b;
	}

	/** CMD_RESET_DEVICE (U32 uid): the module restarts into its bootloader */
	private void resetDevice(byte[] data) throws ComException {
		if (data.length < 4) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		synchronized (mLock) {
			Module m = module(DataConvert.getU32(data, 0));
			if (m != null) {
				m.reset(System.currentTimeMillis());
				log(1, "%s reset into its bootloader", m);
			}
		}
	}

	/**
	 * CMD_UPDATE_DEVICE ([U32 uid][U8 bootloader command]...), in a configuration session: the
	 * command goes to the module over radio, its reply comes back (see Module.bootloader);
	 * NO_DEVICE when no module has the uid.
	 */
	private byte[] updateDevice(Client client, byte[] data) throws ComException {
		synchronized (mLock) {
			requireConfigSession(client);
			if (data.length < 6) {
				throw new ComException(RESULT.WRONG_PARAMETER);
			}
			Module m = module(DataConvert.getU32(data, 0));
			if (m == null) {
				throw new ComException(RESULT.NO_DEVICE);
			}
			Version before = m.getFwVersion();
			byte[] reply = m.bootloader(System.currentTimeMillis(), data);
			if (reply.length == 6) {
				log(1, "%s: %s answered%s", m, BmPktHeader.CMD.lookup(data[4] & 0xFF),
						before == m.getFwVersion() ? "" : ", firmware " + before + " replaced");
			}
			return reply;
		}
	}

	//======  A U T O M A T I C   D E V I C E   U P D A T E  =======

	/** Buffer of CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA: image, 0xFF, magic, U16 image length, U16 Crc16 */
	private static final int AUTO_UPDATE_BUFFER = 32768;
	private static final long AUTO_UPDATE_MAGIC = 1445569437L;
	/** Buffers being received and images checked, by kind (CHAN_IDAM, BMDAM; guarded by mLock) */
	private final Map<DeviceType, byte[]> mAutoUpdateBuffers = new LinkedHashMap<>();
	private final Map<DeviceType, byte[]> mAutoUpdateImages = new LinkedHashMap<>();
	/** Last AutoUpdateProgress record: U8 state, U8 DeviceType, U16 handle, U32 uid, U16 offset, total, left */
	private volatile byte[] mAutoUpdateProgress = new byte[14];
	private volatile boolean mAutoUpdateStop;
	private Thread mAutoUpdateThread;

	/**
	 * CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA ([U16 kind][U16 offset][512 bytes]), in a configuration
	 * session: one chunk of the buffer of that kind; the last one checks the trailer (magic, length,
	 * Crc16 of all bytes before it: INVALID_FILE) and the image's FwInfo as Info reads it
	 * (INVALID_FILE, WRONG_DEVICE_TYPE), which then is the image of that kind. The reply echoes kind
	 * and offset.
	 */
	private byte[] autoUpdateData(Client client, byte[] data) throws ComException {
		synchronized (mLock) {
			requireConfigSession(client);
			DeviceType kind = DeviceType.lookup(data.length == 516 ? DataConvert.getU16(data, 0) : -1);
			int offset = data.length == 516 ? DataConvert.getU16(data, 2) : -1;
			if (kind != DeviceType.CHAN_IDAM && kind != DeviceType.BMDAM || offset < 0 || offset % 512 != 0) {
				throw new ComException(RESULT.WRONG_PARAMETER);
			}
			byte[] buffer = offset == 0 ? new byte[AUTO_UPDATE_BUFFER] : mAutoUpdateBuffers.get(kind);
			if (buffer == null) {
				throw new ComException(RESULT.SEQ_ERR);
			}
			mAutoUpdateBuffers.put(kind, buffer);
			System.arraycopy(data, 4, buffer, offset, 512);
			if (offset + 512 == AUTO_UPDATE_BUFFER) {
				mAutoUpdateBuffers.remove(kind);
				Crc16 crc = new Crc16();
				crc.update(buffer, 0, AUTO_UPDATE_BUFFER - 2);
				int length = DataConvert.getU16(buffer, AUTO_UPDATE_BUFFER - 4);
				if (DataConvert.getU32(buffer, AUTO_UPDATE_BUFFER - 8) != AUTO_UPDATE_MAGIC || length > AUTO_UPDATE_BUFFER - 8
						|| crc.getValue() != DataConvert.getU16(buffer, AUTO_UPDATE_BUFFER - 2)) {
					throw new ComException(RESULT.INVALID_FILE);
				}
				byte[] image = Arrays.copyOf(buffer, length);
				FwInfo info = new FwInfo();
				info.initFromByteBuffer(image, Info.OFFSET_INFO_BMDAM, Info.FW_BMDAMS_START_ADDR);
				if (!info.isValid()) {
					throw new ComException(RESULT.INVALID_FILE);
				}
				if (info.getDeviceType() != kind) {
					throw new ComException(RESULT.WRONG_DEVICE_TYPE);
				}
				mAutoUpdateImages.put(kind, image);
				log(1, "automatic update: %s image %s received (%d bytes)", kind, info.getVersion(), length);
			}
			return Arrays.copyOf(data, 4);
		}
	}

	/**
	 * CU_CMD_AUTO_UPDATE_DEVICE_START ([U8 force]), in a configuration session (UPDATE_LOCKED while
	 * one runs): in the background, each configured module with an image of its kind that is newer
	 * (with force: any) is updated through its radio bootloader as Cu.updateDevice does (reset,
	 * enquiry, erase, data in 32-byte chunks, start), an IDAM before the DAMs. Each step goes to
	 * every client as CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS: RESET_DEVICE, ENQUIRY, ERASE_USER_CODE,
	 * SEND_DATA (each chunk, with offset, image length as total and bytes left), WAIT_NEXT after
	 * each module (left 0), IDLE at the end. CU_CMD_AUTO_UPDATE_DEVICE_END stops it after the module
	 * being updated. Each step (reset, enquiry, erase, chunk) takes rtlMs / 10.
	 */
	private void autoUpdateStart(Client client, boolean force) throws ComException {
		synchronized (mLock) {
			requireConfigSession(client);
			if (mAutoUpdateThread != null && mAutoUpdateThread.isAlive()) {
				throw new ComException(RESULT.UPDATE_LOCKED);
			}
			mAutoUpdateStop = false;
			mAutoUpdateThread = new Thread(() -> autoUpdate(force), "cu-stand-in automatic update");
			mAutoUpdateThread.setDaemon(true);
			mAutoUpdateThread.start();
		}
	}

	private void autoUpdate(boolean force) {
		List<Object[]> targets = new ArrayList<>(); // module, handle, image
		synchronized (mLock) {
			CfgSystem cfg = mStoredCfg;
			for (int i = 0; i < cfg.getCu().getStringCount() + cfg.getCu().getDamCount(); i++) {
				boolean idam = i < cfg.getCu().getStringCount();
				int h = idam ? i : i - cfg.getCu().getStringCount();
				Module m = module(idam ? cfg.getStrings()[h].getUid() : cfg.getDams()[h].getUid());
				byte[] image = mAutoUpdateImages.get(idam ? DeviceType.CHAN_IDAM : DeviceType.BMDAM);
				FwInfo info = new FwInfo();
				info.initFromByteBuffer(image, Info.OFFSET_INFO_BMDAM, Info.FW_BMDAMS_START_ADDR);
				if (m != null && image != null && (force || m.getFwVersion().isNewer(info.getVersion()))) {
					targets.add(new Object[] { m, h, image });
				}
			}
		}
		log(1, "automatic update: %d module(s) to update%s", targets.size(), force ? " (forced)" : "");
		try {
			for (Object[] t : targets) {
				if (mAutoUpdateStop || !mRunning) {
					break;
				}
				Module m = (Module) t[0];
				byte[] image = (byte[]) t[2];
				long step = Math.max(1, mOptions.rtlIntervalMs / 10);
				autoUpdateProgress(AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_RESET_DEVICE, m, (int) t[1], 0, image.length);
				synchronized (mLock) {
					m.reset(System.currentTimeMillis());
				}
				Thread.sleep(step);
				byte[] header = new byte[6];
				DataConvert.setU32(m.uid, header, 0);
				BmPktHeader.CMD[] cmds = { BmPktHeader.CMD.CMD_BL_ENQUIRY, BmPktHeader.CMD.CMD_BL_ERASE_USER_CODE };
				AutoUpdateProgress.STATE[] states = { AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_ENQUIRY,
						AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_ERASE_USER_CODE };
				for (int c = 0; c < cmds.length; c++) {
					autoUpdateProgress(states[c], m, (int) t[1], 0, image.length);
					header[4] = (byte) cmds[c].value();
					synchronized (mLock) {
						m.bootloader(System.currentTimeMillis(), header);
					}
					Thread.sleep(step);
				}
				for (int offset = 0; offset < image.length; offset += 32) {
					autoUpdateProgress(AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_SEND_DATA, m, (int) t[1], offset, image.length);
					Thread.sleep(step);
					int count = Math.min(32, image.length - offset);
					byte[] chunk = Arrays.copyOf(header, 12 + count);
					chunk[4] = (byte) BmPktHeader.CMD.CMD_BL_DATA.value();
					chunk[5] = (byte) (6 + count);
					DataConvert.setU16(offset / 32, chunk, 6);
					DataConvert.setU32(offset, chunk, 8);
					System.arraycopy(image, offset, chunk, 12, count);
					synchronized (mLock) {
						m.bootloader(System.currentTimeMillis(), chunk);
					}
				}
				header[4] = (byte) BmPktHeader.CMD.CMD_BL_START_USER_CODE.value();
				synchronized (mLock) {
					m.bootloader(System.currentTimeMillis(), header);
				}
				log(1, "automatic update: %s updated", m);
				autoUpdateProgress(AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_WAIT_NEXT, m, (int) t[1], image.length, image.length);
			}
		} catch (ComException e) {
			log(1, "automatic update: refused by the module: %s", e.getError());
		} catch (InterruptedException e) {
			// the stand-in stops
		}
		autoUpdateProgress(AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_IDLE, null, 0, 0, 0);
		log(1, "automatic update: %s", mAutoUpdateStop ? "stopped" : "done");
	}

	/** A progress record, kept for CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS and sent to every client */
	private void autoUpdateProgress(AutoUpdateProgress.STATE state, Module m, int handle, int offset, int total) {
		byte[] b = new byte[14];
		Offset o = new Offset();
		DataConvert.setU8(state.value(), b, o);
		DataConvert.setU8(m == null ? 0 : m.deviceType.value(), b, o);
		DataConvert.setU16(handle, b, o);
		DataConvert.setU32(m == null ? 0 : m.uid, b, o);
		DataConvert.setU16(offset, b, o);
		DataConvert.setU16(total, b, o);
		DataConvert.setU16(total - offset, b, o);
		mAutoUpdateProgress = b;
		for (Client c : mClients) {
			try {
				c.send(new ComPacket(CMD.CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS, b));
			} catch (IOException e) {
				// the client's thread ends it
			}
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

	/** CMD_RTL_START / CMD_RTL_STOP: the client's state (the radio loop sends live data to it or not) */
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
			cfg = new CfgSystem(mStoredImage, 0);
			mStoredCfg = cfg;
			if (createNewDataFile) {
				dataFile = dataFileCreate();
			}
		}
		log(1, "client %d: configuration stored (uid %08X, %d strings, %d DAMs, site \"%s\")%s", client.mId,
				cfg.getCu().getUid(), cfg.getCu().getStringCount(), cfg.getCu().getDamCount(),
				cfg.getCu().getSiteName(), dataFile == null ? "" : ", new data file " + dataFile);
	}

	/** One CMD_DF_GET_LIST entry per data file: U32 size of its records + its name */
	private List<ComPacket> dataFileList() {
		List<ComPacket> entries = new ArrayList<>();
		synchronized (mLock) {
			for (String name : mDataFiles) {
				byte[] b = new byte[4 + name.length()];
				DataConvert.setU32(mDataFileRecords.get(name).size(), b, 0);
				DataConvert.setString(name, b, 4, name.length());
				entries.add(new ComPacket(CMD.CMD_DF_GET_LIST, b));
			}
		}
		return entries;
	}

	/**
	 * The CU records into its newest data file (one is started, named after the clock, when there
	 * is none): 32-byte DataSlots of the events, of each module's log record (IDAM with
	 * temperature, DAM) and, while a client is in live data, of its live data (their RTL types,
	 * IDAM without temperature). A slot: U8 DataSlot.TYPE_ID, U8 DeviceType, U16 handle, U32 uid,
	 * then the EventTag / SampleDataIdamTag / SampleDataDamTag bytes, zeros to the end (guarded by
	 * mLock).
	 */
	private void record(CfgSystem cfg, List<ComPacket> all, List<ComPacket> live) {
		boolean rtl = mClients.stream().anyMatch(c -> c.mRtl);
		List<byte[]> slots = new ArrayList<>();
		List<ComPacket> packets = new ArrayList<>(all);
		packets.addAll(live);
		for (ComPacket p : packets) {
			byte[] d = p.getData();
			byte[] slot = new byte[32];
			if (p.getCmd() == CMD.CMD_RTL_EVENT) { // Event: U32 uid, U16 handle, U8 type, pad, EventTag
				DataConvert.setU8(1, slot, 0); // EVENT
				DataConvert.setU8(d[6], slot, 1);
				System.arraycopy(d, 4, slot, 2, 2);
				System.arraycopy(d, 0, slot, 4, 4);
				System.arraycopy(d, 8, slot, 8, Math.min(24, d.length - 8));
			} else if (p.getCmd() == CMD.CMD_RTL_LOG_DATA) { // RfPktHeader (uid at 4), BmPktHeader, record
				BmPktHeader h = new BmPktHeader(d, new Offset(RfPktHeader.SIZE_OF_BYTE_BUFFER));
				int tag = RfPktHeader.SIZE_OF_BYTE_BUFFER + BmPktHeader.SIZE_OF_BYTE_BUFFER;
				slotHeader(slot, h.getDeviceType() == DeviceType.IDAM ? 6 : 3, h, DataConvert.getU32(d, 4));
				System.arraycopy(d, tag, slot, 8, d.length - tag);
			} else if (p.getCmd() == CMD.CMD_RTL_DATA && rtl) { // BmPktHeader, U32 rtc, statistic, samples, 2 RSSI
				BmPktHeader h = new BmPktHeader(d, new Offset(0));
				boolean idam = h.getDeviceType() == DeviceType.IDAM;
				slotHeader(slot, idam ? 4 : 5, h, idam ? cfg.getStrings()[h.getHandle()].getUid()
						: cfg.getDams()[h.getHandle()].getUid());
				System.arraycopy(d, BmPktHeader.SIZE_OF_BYTE_BUFFER, slot, 8, 4);
				System.arraycopy(d, BmPktHeader.SIZE_OF_BYTE_BUFFER + 8, slot, 12, d.length - BmPktHeader.SIZE_OF_BYTE_BUFFER - 10);
			} else {
				continue;
			}
			slots.add(slot);
		}
		if (!slots.isEmpty() && mDataFiles.isEmpty()) {
			log(1, "new data file %s", dataFileCreate());
		}
		for (byte[] slot : slots) {
			mDataFileRecords.get(mDataFiles.get(mDataFiles.size() - 1)).write(slot, 0, slot.length);
		}
	}

	private static void slotHeader(byte[] slot, int type, BmPktHeader h, long uid) {
		DataConvert.setU8(type, slot, 0);
		DataConvert.setU8(h.getDeviceType().value(), slot, 1);
		DataConvert.setU16(h.getHandle(), slot, 2);
		DataConvert.setU32(uid, slot, 4);
	}

	/** A new data file, named after the CU clock (the next free counter), with the stored configuration (guarded by mLock) */
	private String dataFileCreate() {
		long counter = Rtc.convertUnixEpocToCounter(System.currentTimeMillis() + mRtcOffsetMs);
		while (mDataFileRecords.containsKey(String.format("%08X.DAT", counter))) {
			counter++;
		}
		String name = String.format("%08X.DAT", counter);
		mDataFiles.add(name);
		mDataFileConfigs.put(name, mStoredImage.clone());
		mDataFileRecords.put(name, new ByteArrayOutputStream());
		return name;
	}

	private void dataFileDelete(String name) throws ComException {
		synchronized (mLock) {
			if (!mDataFiles.remove(name)) {
				throw new ComException(RESULT.DF_FILE_NOT_FOUND);
			}
			mDataFileConfigs.remove(name);
			mDataFileRecords.remove(name);
		}
		log(1, "data file %s deleted", name);
	}

	/** CMD_DF_GET_CONFIG / CMD_DF_GET_DATA (U32 start, U32 end, name, NUL): the segments of that range */
	private void dataFileSend(Client client, CMD cmd, byte[] data) throws ComException, IOException {
		if (data.length < 9) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		long start = DataConvert.getU32(data, 0);
		long end = DataConvert.getU32(data, 4);
		String name = DataConvert.getString(data, 8, data.length - 8);
		byte[] bytes;
		synchronized (mLock) {
			if (!mDataFiles.contains(name)) {
				throw new ComException(RESULT.DF_FILE_NOT_FOUND);
			}
			bytes = cmd == CMD.CMD_DF_GET_CONFIG ? mDataFileConfigs.get(name) : mDataFileRecords.get(name).toByteArray();
		}
		int from = (int) Math.min(start, bytes.length);
		int to = (int) Math.min(Math.max(end, from), bytes.length);
		if (cmd == CMD.CMD_DF_GET_CONFIG) {
			for (int o = from; o < to; o += 512) {
				client.send(new ComPacket(cmd, Arrays.copyOfRange(bytes, o, Math.min(o + 512, to))));
			}
			if (to < end) {
				client.send(new ComPacket(cmd)); // less than asked: an empty segment ends it
			}
			return;
		}
		log(1, "client %d: data file %s, bytes %d..%d", client.mId, name, from, to);
		AtomicBoolean running = mDataFileTransfers.computeIfAbsent(client, c -> new AtomicBoolean(true));
		Thread transfer = new Thread(() -> {
			try {
				for (int o = from; o < to && running.get() && mRunning; o += 512) {
					client.send(new ComPacket(cmd, Arrays.copyOfRange(bytes, o, Math.min(o + 512, to))));
					Thread.sleep(DF_SEGMENT_MS);
				}
				client.send(new ComPacket(cmd)); // an empty segment ends the transfer
			} catch (IOException | InterruptedException e) {
				// the client is gone
			}
		}, "cu-stand-in data file " + client.mId);
		transfer.setDaemon(true);
		transfer.start();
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

	//======  T E S T   T O O L S  (Varianter, Striper, TestInhouse)  =======

	/** The CU's radio power codes (CMD_SET_RF_PA_TABLE value) in dBm, as the test tools name them */
	private static final int[][] PA_TABLE_DBM = { { 0x03, -30 }, { 0x17, -20 }, { 0x1D, -15 }, { 0x26, -10 },
			{ 0x37, -6 }, { 0x50, 0 }, { 0x86, 5 }, { 0xCD, 7 }, { 0xC5, 10 } };
	/** Weakest signal a module still hears, in dBm */
	private static final int SENSITIVITY_DBM = -100;
	/** The CU's radio power in dBm (guarded by mLock); a module's signal (its RSSI) is what it sends at 10 dBm */
	private int mPaDbm = 10;
	/** Per DAM, its Ri measured on request (CMD_DAM_PERFORM_RI, CMD_START_RI_MEAS) in mOhm (guarded by mLock) */
	private final Map<Long, Double> mRiMeasured = new java.util.HashMap<>();
	/** Per module, the test requests it has heard (guarded by mLock) */
	private final Map<Long, Integer> mHeard = new java.util.HashMap<>();

	/**
	 * The commands of the test tools:
	 * <ul>
	 * <li>CMD_CONFIG_SET_VARIANT (U32 key, U32 variant): the key is the CU maker's secret, which the
	 * stand-in does not hold, so every change is refused (WRONG_PARAMETER).</li>
	 * <li>CMD_SET_RF_PA_TABLE (U32 key, U8 value, U8 index): the CU's radio power from then on
	 * (a code of PA_TABLE_DBM, else WRONG_PARAMETER); answered with the command.</li>
	 * <li>Over radio to a module (U32 uid first), which hears the CU when the CU's signal there, its
	 * own RSSI + the CU's power - 10 dBm, is at least SENSITIVITY_DBM (else REPLY_TIMEOUT; a missing
	 * or not running module NO_DEVICE): CMD_DAM_PERFORM_RI, the DAM measures its Ri (reply: U32
	 * uid); CMD_BMDAM_SET_CHANNEL (U32 uid, U8 channel), reply: the request;
	 * CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF (and _CURRENT_CHANNEL) with a BmPktHeader of
	 * CMD_TEST_GET_IDAM_INFO, CMD_TEST_GET_DAM_INFO or CMD_START_RI_MEAS (the DAM measures its Ri),
	 * CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO / _GET_DAM_INFO: reply the module's RfPktHeader,
	 * BmPktHeader of the command and for the info the module's values, measured now (as configured
	 * at its handle, else with a blank configuration): S8 the CU's signal at the module, U8
	 * BmdamType, then IDAM S16 current min, max, mean, temperature min, max, mean in tenths, DAM
	 * S16 temperature min, max, mean, last in tenths, U16 voltage the same in thousandths, U16 Ri
	 * in tenths (as last measured on request, 0 before), then U8 firmware version hi, lo, U8 LQI,
	 * U8 requests heard, U8 sub-revision 0, U8 radio chip version.</li>
	 * </ul>
	 */
	private ComPacket testCommand(Client client, CMD cmd, byte[] data) throws ComException {
		if (cmd == CMD.CMD_CONFIG_SET_VARIANT) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		if (data.length < (cmd == CMD.CMD_SET_RF_PA_TABLE ? 6 : cmd == CMD.CMD_BMDAM_SET_CHANNEL ? 5 : 4)) {
			throw new ComException(RESULT.WRONG_PARAMETER);
		}
		synchronized (mLock) {
			if (cmd == CMD.CMD_SET_RF_PA_TABLE) {
				for (int[] pa : PA_TABLE_DBM) {
					if (pa[0] == DataConvert.getU8(data, 4)) {
						mPaDbm = pa[1];
						log(2, "client %d: radio power %d dBm", client.mId, mPaDbm);
						return new ComPacket(cmd);
					}
				}
				throw new ComException(RESULT.WRONG_PARAMETER);
			}
			long nowMs = System.currentTimeMillis();
			Module m = module(DataConvert.getU32(data, 0));
			if (m == null || !m.isRunning(nowMs)) {
				throw new ComException(RESULT.NO_DEVICE);
			}
			BmPktHeader.CMD rf = cmd == CMD.CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO ? BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO
					: cmd == CMD.CU_CMD_DAM_IDAM_TEST_SEND_GET_DAM_INFO ? BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO
					: data.length > 4 ? BmPktHeader.CMD.lookup(DataConvert.getU8(data, 4)) : null;
			CfgSystem cfg = mStoredCfg;
			int handle = -1;
			for (int h = 0; h < (m.deviceType == DeviceType.IDAM ? Math.min(cfg.getCu().getStringCount(),
					CfgSystem.MAX_STRING) : Math.min(cfg.getCu().getDamCount(), CfgSystem.MAX_DAM)); h++) {
				handle = (m.deviceType == DeviceType.IDAM ? cfg.getStrings()[h].getUid() : cfg.getDams()[h].getUid()) == m.uid
						? h : handle;
			}
			// measured now; the alarm state stays the one the radio loop reports
			m.mAlarms = m.measure((nowMs + mRtcOffsetMs) / 1000.0, handle < 0 ? new CfgSystem() : cfg, Math.max(0, handle));
			int signal = m.mRssi + mPaDbm - 10;
			if (signal < SENSITIVITY_DBM) {
				throw new ComException(RESULT.REPLY_TIMEOUT);
			}
			mHeard.merge(m.uid, 1, Integer::sum);
			if (cmd == CMD.CMD_BMDAM_SET_CHANNEL) {
				log(1, "client %d: %s on channel %d", client.mId, m, DataConvert.getU8(data, 4));
				return new ComPacket(cmd, Arrays.copyOf(data, 5));
			}
			if (cmd == CMD.CMD_DAM_PERFORM_RI || rf == BmPktHeader.CMD.CMD_START_RI_MEAS
					|| rf == BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO) {
				if (m.deviceType != DeviceType.DAM) {
					throw new ComException(RESULT.WRONG_DEVICE_TYPE);
				}
				if (rf != BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO) {
					mRiMeasured.put(m.uid, m.last()[2]);
					log(1, "client %d: %s measured Ri %.1f mOhm", client.mId, m, m.last()[2]);
				}
				if (cmd == CMD.CMD_DAM_PERFORM_RI) {
					return new ComPacket(cmd, Arrays.copyOf(data, 4));
				}
			}
			byte[] b = new byte[rf == BmPktHeader.CMD.CMD_START_RI_MEAS ? 0 : m.deviceType == DeviceType.IDAM ? 20 : 26];
			Offset o = new Offset();
			if (rf == BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO || rf == BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO) {
				if (m.deviceType != (rf == BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO ? DeviceType.IDAM : DeviceType.DAM)) {
					throw new ComException(RESULT.WRONG_DEVICE_TYPE);
				}
				DataConvert.setU8(signal & 0xFF, b, o);
				DataConvert.setU8(m.type.value(), b, o);
				double[] mean = { m.mSum[0] / m.mCount, m.mSum[1] / m.mCount };
				if (m.deviceType == DeviceType.IDAM) {
					Module.tenths(o, b, m.mMin[0], m.mMax[0], mean[0], m.mMin[1], m.mMax[1], mean[1]);
				} else {
					Module.tenths(o, b, m.mMin[1], m.mMax[1], mean[1], m.last()[1]);
					for (double volts : new double[] { m.mMin[0], m.mMax[0], mean[0], m.last()[0] }) {
						DataConvert.setU16((int) Math.round(volts * 1000), b, o);
					}
					DataConvert.setU16((int) Math.round(mRiMeasured.getOrDefault(m.uid, 0.0) * 10), b, o);
				}
				DataConvert.setU8(m.getFwVersion().getVersionHi(), b, o);
				DataConvert.setU8(m.getFwVersion().getVersionLo(), b, o);
				DataConvert.setU8(Math.max(0, Math.min(127, -40 - signal)), b, o); // LQI: lower is better
				DataConvert.setU8(mHeard.get(m.uid) & 0xFF, b, o);
				DataConvert.setU8(0, b, o);
				DataConvert.setU8(0x14, b, o); // the radio chip's version register
			} else if (rf != BmPktHeader.CMD.CMD_START_RI_MEAS) {
				throw new ComException(RESULT.CMD_NOT_IMPLEMENTED);
			}
			byte[] packet = bm(rf, m.deviceType, Math.max(0, handle), b);
			byte[] reply = new byte[RfPktHeader.SIZE_OF_BYTE_BUFFER + packet.length];
			o = new Offset();
			DataConvert.setU8(packet.length, reply, o);
			DataConvert.setU8(0, reply, o); // port
			DataConvert.setU8(m.mRssi & 0xFF, reply, o);
			DataConvert.setU8(0, reply, o); // flags
			DataConvert.setU32(m.uid, reply, o);
			DataConvert.setU32(mOptions.uid, reply, o);
			System.arraycopy(packet, 0, reply, o.getValue(), packet.length);
			return new ComPacket(cmd, reply);
		}
	}

	//======  C L I E N T  =======

	/** One TCP connection, served by its own thread */
	private final class Client implements Runnable {
		private final Socket mSocket;
		private final int mId;
		private final Thread mThread;
		private volatile OutputStream mOut;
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
			if (mOut == null) {
				return; // not served yet
			}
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
		if (level == 1) {
			debugOutput(String.format(Locale.ROOT, format, args));
		}
		if (mOptions.logLevel >= level) {
			System.out.println("[cu-stand-in " + String.format("%08X", mOptions.uid) + "] "
					+ String.format(Locale.ROOT, format, args));
		}
	}

	/** Port the CU's output log goes to (PnlDebugLog) */
	public static final int DEBUG_LOG_PORT = 52001;

	/**
	 * The CU's output log: each info line (whatever the log option) as one datagram from its UDP
	 * socket to port 52001 of each host with a TCP connection to it
	 */
	private void debugOutput(String line) {
		Set<InetAddress> hosts = new java.util.HashSet<>();
		for (Client c : mClients) {
			hosts.add(c.mSocket.getInetAddress());
		}
		byte[] b = line.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (InetAddress host : hosts) {
			try {
				mDatagramSocket.send(new DatagramPacket(b, b.length, host, DEBUG_LOG_PORT));
			} catch (IOException e) {
				// nobody listens, or the stand-in stops
			}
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
