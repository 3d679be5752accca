package com.ixnorel.stubs;

import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.Version;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
 * the discover descriptor (U32 uid, U8 fw hi, U8 fw lo, U8 hw hi, U8 hw lo, U8 bootloader = 0,
 * 32-byte name, 1 pad byte, S16 web-server file version, U32 variant). Any other command gets
 * CMD_ERROR / CMD_NOT_IMPLEMENTED.</li>
 * <li>TCP port 52000, one thread per client:
 *   <ul>
 *   <li>{@code CMD_DISCOVER_CU}: the descriptor, as on UDP.</li>
 *   <li>{@code CMD_GET_CU_STATUS} (U32 counter): a StatusCu record of
 *   {@link StatusCu#SIZE_OF_BYTE_BUFFER} bytes: uid, GSM signal, this client's state
 *   (STATE_IDLE or STATE_CONFIG), GSM operator, vbat x100, the request's counter as id, SD
 *   total size (and SD free size when the record is long enough).</li>
 *   <li>{@code CMD_CONFIG_START} / {@code CMD_CONFIG_STOP}: a configuration session. One client
 *   at a time: START while a session is open gives IN_CONFIG_STATE; STOP outside one gives
 *   NOT_IN_CONFIG_STATE. START copies the stored image into the session's pending image; STOP
 *   drops what was not stored. A client that disconnects ends its session.</li>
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
 * broadcasts), tcpPort / udpPort (52000; 0 = any free port), log (quiet | info | packets; info).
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

		private static final List<String> KEYS = Arrays.asList("uid", "name", "fw", "hw", "variant", "web", "vbat",
				"gsmSignal", "gsmOperator", "sdTotalKb", "sdFreeKb", "rtc", "tcpBind", "udpBind", "tcpPort", "udpPort",
				"log");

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
					+ "       --rtc=<counter> --tcpBind=127.0.0.1 --udpBind=127.0.0.1 --tcpPort=52000 --log=packets";
		}
	}

	//======  S T A T E  =======

	private final Options mOptions;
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
		mVbat = options.vbat;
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
		log(1, "CU %08X \"%s\" fw %s hw %s: UDP %s, TCP %s", mOptions.uid, mOptions.name, mOptions.fwVersion,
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

	/** Wait until stop() has run */
	public void awaitStopped() throws InterruptedException {
		mStopped.await();
	}

	public long getUid() {
		return mOptions.uid;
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
		switch (request.getCmd()) {
		case CMD_DISCOVER_CU:
			log(1, "UDP discover answered");
			return new ComPacket(CMD.CMD_DISCOVER_CU, discoverDescriptorBytes());
		case CMD_ERROR:
			return null; // never answer an error with an error
		default:
			return errorPacket(rawCmd, RESULT.CMD_NOT_IMPLEMENTED);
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
	private ComPacket handleTcp(Client client, int rawCmd, ComPacket request) {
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
		DataConvert.setU8(mOptions.fwVersion.getVersionHi(), b, o);
		DataConvert.setU8(mOptions.fwVersion.getVersionLo(), b, o);
		DataConvert.setU8(mOptions.hwVersion.getVersionHi(), b, o);
		DataConvert.setU8(mOptions.hwVersion.getVersionLo(), b, o);
		DataConvert.setBool(false, b, o); // not in bootloader: Cu refuses to connect to one
		DataConvert.setString(mOptions.name, b, o, 32);
		o.increment(1); // pad byte the reader skips
		DataConvert.setS16(mOptions.webserverFileVersion, b, o);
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
		synchronized (mLock) {
			if (mConfigOwner != null) {
				throw new ComException(RESULT.IN_CONFIG_STATE);
			}
			mConfigOwner = client;
			client.mPendingImage = mStoredImage.clone();
		}
		log(1, "client %d: configuration session started", client.mId);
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

		Client(Socket socket, int id) {
			mSocket = socket;
			mId = id;
			mThread = new Thread(this, "cu-stand-in client " + id);
			mThread.setDaemon(true);
		}

		StatusCu.CLIENT_STATE state() {
			synchronized (mLock) {
				return mConfigOwner == this ? StatusCu.CLIENT_STATE.STATE_CONFIG : StatusCu.CLIENT_STATE.STATE_IDLE;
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
