package com.ixnorel.stubs;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmPktHeader.CMD;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.EventTag.EVENT_ID;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Stand-in for the packet sniffer device that {@code com.ixnorel.bm4.sniffer.Sniffer} and
 * {@code com.ixnorel.bm4.sniffer.fx.PnlSnifferFx} read. It is not the device: it simulates the radio
 * traffic of one site (a CU, an IDAM a string, DAMs, and a spare DAM being loaded with firmware) and
 * sends each packet "heard" to the client. Frames are built from that state with the program's own
 * classes (RfPktHeader, BmPktHeader, EventTag, Rtc, CfgSystem, DataConvert); nothing is canned.
 *
 * <h2>What it serves</h2>
 * TCP port 53000, one frame a radio packet, written with one write, little-endian:
 * {@code U16 cmd 0x0010 (the sniffers' CMD_RF_PKT), U16 len, U32 time (100 µs units since the
 * start), RF header (U8 len of the bytes after it, U8 port 0, S8 RSSI, U8 LQI (the byte the Swing
 * sniffer shows as Flags), U32 src, U32 dst), then a 12-byte BmPktHeader and its payload, or for the
 * bootloader commands 0x81..0x85 {@code U8 cmd, U8 len, len bytes}}. ComPacket is not used: its code
 * 0x0010 names another CU command; the sniffers read this framing with a CMD enum of their own.
 * One cycle each period (the modules power up when a client connects):
 * <ul>
 * <li>CU to all (dst FFFFFFFF): CMD_SET_RTC with the Rtc counter.</li>
 * <li>A module not configured yet: CMD_ANNOUNCE, then the CU sends it CMD_CFG; from then on its
 * header carries the configuration id and status bit 0 (configuration OK).</li>
 * <li>Each configured module: CMD_RTL_DATA {@code U16 mV, S16 0.1 °C} (DAM) or {@code S16 0.1 A,
 * S16 0.1 °C} (IDAM), from a slow sine; when a DAM crosses 12.2 V or an IDAM -25 A, CMD_EVENT with
 * an EventTag (ALARM_UNDER_VOLTAGE_START/END, ALARM_OVER_DISCHARGE_CURRENT_START/END).</li>
 * <li>CMD_GET_STATUS from the CU to one module a cycle, in turn, and its reply (same OptSeq).</li>
 * <li>The spare DAM (not in the configuration), one step a cycle: CMD_BL_ENQUIRY (the CU's has len
 * 0, the reply len 1: the DeviceType), CMD_BL_ERASE_USER_CODE, 8 CMD_BL_DATA ({@code U16 seq, U32
 * offset, 32 bytes}, acked {@code U16 seq}), CMD_BL_START_USER_CODE, and again.</li>
 * </ul>
 * The site runs on one channel ({@code --channel}, 1). The client may send an ASCII digit '0'..'3'
 * at any time, the channel to listen on (PnlSnifferFx does on connect and on each spinner change);
 * off the site's channel nothing is heard. The connection stays open until the client closes it.
 *
 * <h2>How to run it</h2>
 * <pre>
 *   mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.ixnorel.stubs.SnifferStandIn
 *        [--bind=127.0.0.1] [--port=53000] [--cu=0x00C0FFEE] [--strings=2] [--dams=2] [--channel=1]
 *        [--period=1000] [--writeConfig=site.xml]
 * </pre>
 * {@code --dams} counts the DAMs of a string; {@code --writeConfig} saves the site's configuration as
 * the configuration tab does (XStream XML), for PnlSnifferFx's "Load config". Then connect a sniffer
 * to 127.0.0.1. In a test: {@code new SnifferStandIn(loopback, PORT, site(..), 1, 100).start()},
 * {@code stop()}.
 */
public class SnifferStandIn {

	public static final int PORT = 53000;
	/** Sniffer-device command of a heard radio packet */
	public static final int CMD_RF_PKT = 0x0010;
	/** Firmware blocks the spare DAM receives in one update, and their size */
	static final int BL_BLOCKS = 8, BL_BLOCK_SIZE = 32;

	private final InetAddress mBind;
	private final CfgSystem mCfg;
	private final int mPort, mChannel, mPeriodMs;
	private final long mStartNanos = System.nanoTime();
	private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
	private ServerSocket mServer;

	/** A radio node, the CU or a module: what it puts in its headers, and its state. */
	private static class Node {
		final long mUid;
		final DeviceType mType;
		final int mHandle, mRssi;
		boolean mCfgOk, mAlarm;

		Node(long uid, DeviceType type, int handle, int rssi) {
			mUid = uid;
			mType = type;
			mHandle = handle;
			mRssi = rssi;
		}
	}

	public SnifferStandIn(InetAddress bind, int port, CfgSystem site, int channel, int periodMs) {
		mBind = bind;
		mPort = port;
		mCfg = site;
		mChannel = channel;
		mPeriodMs = periodMs;
	}

	/**
	 * A site: the CU, per string an IDAM (uid 0x11000001, 0x11000002...) and damsPerString DAMs
	 * (uid 0x22000001...). The configuration id is the CRC-32 of the configuration image.
	 */
	public static CfgSystem site(long cuUid, int strings, int damsPerString) {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setUid(cuUid);
		cfg.getCu().setStringCount(strings);
		cfg.getCu().setDamCount(strings * damsPerString);
		for (int s = 0; s < strings; s++) {
			cfg.getStrings()[s].setUid(0x11000001L + s);
			for (int d = 0; d < damsPerString; d++) {
				cfg.getDams()[s * damsPerString + d].setUid(0x22000001L + s * damsPerString + d);
				cfg.getDams()[s * damsPerString + d].setStringIndex(s);
			}
		}
		CRC32 crc = new CRC32();
		crc.update(cfg.getBytes());
		cfg.getCu().setConfigId(crc.getValue());
		return cfg;
	}

	/** uid of the spare DAM: the one after the last configured DAM */
	public static long spareUid(CfgSystem site) {
		return 0x22000001L + site.getCu().getDamCount();
	}

	public int getClientCount() {
		return mClients.size();
	}

	/** Saves the site's configuration as the configuration tab does (XStream XML). */
	public void writeConfig(File file) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(new XStream(new DomDriver()).toXML(mCfg));
		}
	}

	public void start() throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(mBind, mPort));
		log("sniffer stand-in on " + mServer.getLocalSocketAddress() + ", site channel " + mChannel);
		Thread accept = new Thread(() -> {
			while (!mServer.isClosed()) {
				try {
					Socket socket = mServer.accept();
					mClients.add(socket);
					new Thread(() -> serve(socket), "sniffer client").start();
				} catch (IOException e) { // closed by stop()
				}
			}
		}, "sniffer accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		mServer.close();
		mClients.forEach(this::close);
	}

	/** One client: its listen channel is read on a thread of its own; the site runs here. */
	private void serve(Socket socket) {
		log("client " + socket.getRemoteSocketAddress());
		AtomicInteger listen = new AtomicInteger(mChannel);
		new Thread(() -> {
			try {
				InputStream in = socket.getInputStream();
				for (int b; (b = in.read()) >= 0;) {
					if (b >= '0' && b <= '3') {
						listen.set(b - '0');
						log("listening on channel " + listen.get() + (listen.get() == mChannel ? "" : " (the site is on " + mChannel + ")"));
					}
				}
			} catch (IOException e) { // closed
			}
			close(socket);
		}, "sniffer client reader").start();

		Node cu = new Node(mCfg.getCu().getUid(), DeviceType.CU, 0xFFFF, -38);
		cu.mCfgOk = true;
		List<Node> modules = new ArrayList<>();
		for (int s = 0; s < mCfg.getCu().getStringCount(); s++) {
			modules.add(new Node(mCfg.getStrings()[s].getUid(), DeviceType.IDAM, s, -44 - 3 * s));
		}
		for (int d = 0; d < mCfg.getCu().getDamCount(); d++) {
			modules.add(new Node(mCfg.getDams()[d].getUid(), DeviceType.DAM, d, -50 - 2 * d));
		}
		Node spare = new Node(spareUid(mCfg), DeviceType.DAM, 0xFFFF, -71);
		try {
			OutputStream out = socket.getOutputStream();
			for (int cycle = 0; !socket.isClosed(); cycle++) {
				List<byte[]> heard = new ArrayList<>();
				cycle(cycle, cu, modules, spare, heard);
				for (byte[] frame : heard) {
					if (listen.get() == mChannel) {
						DataConvert.setU32(time(), frame, 4); // heard now
						out.write(frame);
						out.flush();
					}
					Thread.sleep(3); // air time
				}
				Thread.sleep(mPeriodMs);
			}
		} catch (IOException | InterruptedException e) { // the client went away
		}
		close(socket);
	}

	private void close(Socket socket) {
		if (mClients.remove(socket)) {
			log("client " + socket.getRemoteSocketAddress() + " closed");
		}
		try {
			socket.close();
		} catch (IOException e) { // closed already
		}
	}

	/** The packets of one cycle of the site's radio traffic. */
	private void cycle(int cycle, Node cu, List<Node> modules, Node spare, List<byte[]> heard) {
		Rtc now = new Rtc();
		heard.add(bm(cu, null, CMD.CMD_SET_RTC, 0, 0xFFFF, now.getByteBuffer()));
		for (Node m : modules) {
			if (!m.mCfgOk) {
				heard.add(bm(m, cu, CMD.CMD_ANNOUNCE, 0, m.mHandle, new byte[0]));
				heard.add(bm(cu, m, CMD.CMD_CFG, 0, m.mHandle, new byte[0]));
				m.mCfgOk = true;
				continue;
			}
			// a slow sine, a period of 16 cycles, shifted by the module's handle
			double sine = Math.sin(2 * Math.PI * (cycle / 16.0 + m.mHandle / 5.0));
			boolean dam = m.mType == DeviceType.DAM;
			double value = dam ? 13.2 + 1.2 * sine : 30 * sine;
			boolean alarm = dam ? value < 12.2 : value < -25;
			byte[] rtl = new byte[4];
			DataConvert.setU16((int) Math.round(value * (dam ? 1000 : 10)), rtl, 0);
			DataConvert.setU16((int) Math.round((24.0 + m.mHandle + sine) * 10), rtl, 2);
			heard.add(bm(m, cu, CMD.CMD_RTL_DATA, 0, m.mHandle, rtl));
			if (alarm != m.mAlarm) {
				m.mAlarm = alarm;
				EVENT_ID event = dam ? (alarm ? EVENT_ID.ALARM_UNDER_VOLTAGE_START : EVENT_ID.ALARM_UNDER_VOLTAGE_END)
						: (alarm ? EVENT_ID.ALARM_OVER_DISCHARGE_CURRENT_START : EVENT_ID.ALARM_OVER_DISCHARGE_CURRENT_END);
				byte[] tag = new byte[EventTag.SIZE_OF_BYTE_BUFFER];
				new EventTag(event, EventTag.getRawFromValue(event, value), now).fillBuffer(tag, new Offset());
				heard.add(bm(m, cu, CMD.CMD_EVENT, 0, m.mHandle, tag));
			}
		}
		if (!modules.isEmpty()) {
			Node polled = modules.get(cycle % modules.size());
			heard.add(bm(cu, polled, CMD.CMD_GET_STATUS, cycle & 0xFF, polled.mHandle, new byte[0]));
			heard.add(bm(polled, cu, CMD.CMD_GET_STATUS, cycle & 0xFF, polled.mHandle, new byte[0]));
		}
		bootloaderStep(cycle % (BL_BLOCKS + 3), cu, spare, heard);
	}

	/** One step of the spare DAM's firmware update; the image is made from its uid. */
	private void bootloaderStep(int step, Node cu, Node spare, List<byte[]> heard) {
		if (step == 0) {
			heard.add(bl(cu, spare, CMD.CMD_BL_ENQUIRY, new byte[0]));
			heard.add(bl(spare, cu, CMD.CMD_BL_ENQUIRY, new byte[] { (byte) spare.mType.value() }));
		} else if (step == 1) {
			heard.add(bl(cu, spare, CMD.CMD_BL_ERASE_USER_CODE, new byte[0]));
			heard.add(bl(spare, cu, CMD.CMD_BL_ERASE_USER_CODE, new byte[0]));
		} else if (step < BL_BLOCKS + 2) {
			int seq = step - 2;
			byte[] data = new byte[2 + 4 + BL_BLOCK_SIZE];
			Offset o = new Offset();
			DataConvert.setU16(seq, data, o);
			DataConvert.setU32(seq * BL_BLOCK_SIZE, data, o);
			for (int i = 0; i < BL_BLOCK_SIZE; i++) {
				DataConvert.setU8((int) (spare.mUid >> (8 * (i % 4))) + seq * BL_BLOCK_SIZE + i, data, o);
			}
			heard.add(bl(cu, spare, CMD.CMD_BL_DATA, data));
			heard.add(bl(spare, cu, CMD.CMD_BL_DATA, new byte[] { data[0], data[1] }));
		} else {
			heard.add(bl(cu, spare, CMD.CMD_BL_START_USER_CODE, new byte[0]));
		}
	}

	/** A frame with a BmPktHeader: the sender's type, status and configuration id. */
	private byte[] bm(Node from, Node to, CMD cmd, int seq, int handle, byte[] payload) {
		BmPktHeader header = new BmPktHeader(cmd, from.mType, handle, payload.length);
		header.setOptSeq(seq);
		header.setStatus((from.mCfgOk ? 0x01 : 0) | 0x02 | 0x04);
		header.setCfgUid(from.mCfgOk ? mCfg.getCu().getConfigId() : 0);
		byte[] radio = new byte[BmPktHeader.SIZE_OF_BYTE_BUFFER + payload.length];
		Offset o = new Offset();
		header.setByteBuffer(radio, o);
		System.arraycopy(payload, 0, radio, o.getValue(), payload.length);
		return frame(from, to, radio);
	}

	/** A frame with a bootloader header: cmd and len only. */
	private byte[] bl(Node from, Node to, CMD cmd, byte[] payload) {
		byte[] radio = new byte[2 + payload.length];
		DataConvert.setU8(cmd.value(), radio, 0);
		DataConvert.setU8(payload.length, radio, 1);
		System.arraycopy(payload, 0, radio, 2, payload.length);
		return frame(from, to, radio);
	}

	/** The device's frame: cmd, len, time stamp, RF header as heard from the sender, radio bytes. */
	private byte[] frame(Node from, Node to, byte[] radio) {
		RfPktHeader rf = new RfPktHeader();
		rf.setLen(RfPktHeader.SIZE_OF_BYTE_BUFFER - 1 + radio.length);
		rf.setPort(0);
		rf.setRssi(from.mRssi + (int) (Math.random() * 5) - 2);
		rf.setFlags(Math.max(0, Math.min(127, 2 * (rf.getRssi() + 110)))); // LQI
		rf.setSrc(from.mUid);
		rf.setDst(to == null ? 0xFFFFFFFFL : to.mUid); // null: to all
		byte[] frame = new byte[4 + 4 + RfPktHeader.SIZE_OF_BYTE_BUFFER + radio.length];
		Offset o = new Offset();
		DataConvert.setU16(CMD_RF_PKT, frame, o);
		DataConvert.setU16(frame.length - 4, frame, o);
		DataConvert.setU32(time(), frame, o);
		DataConvert.setU8(rf.getLen(), frame, o);
		DataConvert.setU8(rf.getPort(), frame, o);
		DataConvert.setU8(rf.getRssi(), frame, o);
		DataConvert.setU8(rf.getLqi(), frame, o);
		DataConvert.setU32(rf.getSrc(), frame, o);
		DataConvert.setU32(rf.getDst(), frame, o);
		System.arraycopy(radio, 0, frame, o.getValue(), radio.length);
		return frame;
	}

	/** The device clock: 100 µs units since the stand-in started */
	private long time() {
		return (System.nanoTime() - mStartNanos) / 100_000;
	}

	private static void log(String text) {
		System.out.println("[sniffer stand-in] " + text);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<>();
		for (String arg : args) {
			String[] kv = arg.replaceFirst("^--", "").split("=", 2);
			o.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		CfgSystem site = site(Long.decode(o.getOrDefault("cu", "0x00C0FFEE")), Integer.parseInt(o.getOrDefault("strings", "2")),
				Integer.parseInt(o.getOrDefault("dams", "2")));
		SnifferStandIn standIn = new SnifferStandIn(InetAddress.getByName(o.getOrDefault("bind", "127.0.0.1")),
				Integer.parseInt(o.getOrDefault("port", "" + PORT)), site, Integer.parseInt(o.getOrDefault("channel", "1")),
				Integer.parseInt(o.getOrDefault("period", "1000")));
		if (o.containsKey("writeConfig")) {
			standIn.writeConfig(new File(o.get("writeConfig")));
		}
		standIn.start();
		Thread.currentThread().join(); // until Ctrl-C
	}
}
