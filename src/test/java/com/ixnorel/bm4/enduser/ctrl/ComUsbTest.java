package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.tools.MacEditor;
import com.ixnorel.stubs.CuStandIn;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The USB path: ComUsb and MacEditor's exchange over the libusb stand-in (stubs/libusb), which
 * carries the bulk transfers over TCP to a CU stand-in on loopback in this JVM. JNA binds libusb
 * once per JVM (the other tests get the system's), so each check runs in a child JVM started with
 * -Djna.library.path on the stand-in library and USB_CU_TCP on this stand-in; main is that part.
 */
class ComUsbTest {

	private static final File LIB = new File("target/libusb-stand-in/libusb-1.0.so");
	private static CuStandIn sStandIn;
	private static int sPort;

	@BeforeAll
	static void start() throws Exception {
		if (!LIB.exists()) { // .ci/run builds it; built here too for a plain mvn test
			LIB.getParentFile().mkdirs();
			assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-o", LIB.getPath(),
					"stubs/libusb/libusb-stand-in.c").inheritIO().start().waitFor(), "gcc failed");
		}
		try (ServerSocket free = new ServerSocket(0, 1, Loopback.ADDRESS)) {
			sPort = free.getLocalPort();
		}
		sStandIn = Loopback.standIn(options -> {
			options.tcpPort = sPort;
			options.udpPort = 0;
		});
	}

	@AfterAll
	static void stop() {
		sStandIn.stop();
	}

	/** Runs main with this job in a child JVM on the libusb stand-in; returns its output */
	private static String child(String job) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Djna.library.path=" + LIB.getParent(),
				"-cp", System.getProperty("java.class.path"), ComUsbTest.class.getName(), job);
		builder.environment().put("USB_CU_TCP", "127.0.0.1:" + sPort);
		Process process = builder.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
		System.out.print(out);
		return out;
	}

	@Test
	void cuIsDiscoveredOverUsbConnectedAndItsConfigurationRead() throws Exception {
		String out = child("cu");
		assertTrue(out.contains(String.format("found USB bus 1:2, uid %08X, bootloader-capable false",
				sStandIn.getUid())), out);
		assertTrue(out.contains(String.format("configuration SUCCESS, uid %08X", sStandIn.getUid())), out);
	}

	@Test
	void macEditorReadsAMacAddressWritesOneAndReadsItBack() throws Exception {
		String out = child("mac");
		assertTrue(out.contains("get reply CMD_GET_MAC_ADDR"), out);
		assertTrue(out.contains("set reply CMD_SET_MAC_ADDR"), out);
		assertTrue(out.contains("read back 0000C0FFEE42"), out);
	}

	/** The child JVM: "cu" discovers, connects and reads the configuration; "mac" runs MacEditor's exchange */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("mac")) {
			MacEditor editor = new MacEditor();
			ComPacket reply = editor.sendReceive(new ComPacket(ComPacket.CMD.CMD_GET_MAC_ADDR));
			System.out.println("get reply " + (reply == null ? null : reply.getCmd()));
			byte[] set = { 0x2B, (byte) 0xE1, (byte) 0xDF, (byte) 0xAB, 0x00, 0x00, (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0x42 };
			reply = editor.sendReceive(new ComPacket(ComPacket.CMD.CMD_SET_MAC_ADDR, set));
			System.out.println("set reply " + (reply == null ? null : reply.getCmd()));
			reply = editor.sendReceive(new ComPacket(ComPacket.CMD.CMD_GET_MAC_ADDR));
			if (reply != null && reply.getCmd() == ComPacket.CMD.CMD_GET_MAC_ADDR) {
				System.out.printf("read back %012X%n", new java.math.BigInteger(1, java.util.Arrays.copyOf(reply.getData(), 6)));
			}
			System.exit(0);
		}
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		Object listener = Proxy.newProxyInstance(ComUsbTest.class.getClassLoader(),
				new Class<?>[] { Cu.IDiscoverCu.class, Cu.IConfig.class }, (proxy, method, a) -> {
					if (method.getName().equals("onDiscoverCuFound") || method.getName().equals("onConfigGetFinished")) {
						events.add(a[0]);
					}
					return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? 0 : null;
				});
		ComUsb.discover(0x1FC9, 0x7701, List.of((Cu.IDiscoverCu) listener));
		Com com = (Com) events.poll();
		System.out.printf("found %s, uid %08X, bootloader-capable %s%n", com.getConnectionName(),
				com.getDescriptor().getUid(), com.isBootloaderCapable());
		Cu cu = new Cu();
		cu.addListenerConfig((Cu.IConfig) listener);
		cu.connect(com);
		cu.configGet();
		Object result = events.poll(30, TimeUnit.SECONDS);
		CfgSystem cfg = cu.getConfig();
		System.out.printf("configuration %s, uid %08X%n", result, cfg == null ? -1 : cfg.getCu().getUid());
		cu.disconnect();
		System.exit(0);
	}
}
