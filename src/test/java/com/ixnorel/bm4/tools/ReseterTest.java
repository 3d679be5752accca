package com.ixnorel.bm4.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.NetnsRun;
import com.ixnorel.bm4.enduser.ctrl.*;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusCu;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reseter broadcasts, so it runs in the namespaces of stubs/netns-run.sh next to the CU stand-in of
 * its uid; main runs there: a Cu linked to the stand-in, Reseter, then the link the restart drops.
 */
class ReseterTest {

	@Test
	void theResetDatagramRestartsTheStandIn(@TempDir File dir) throws Exception {
		File log = new File(dir, "cu.log");
		ProcessBuilder pb = NetnsRun.java("cu --uid=0x01AA3ED0", getClass().getName());
		pb.environment().put("NETNS_LOG", log.getPath());
		assertEquals(0, pb.start().waitFor(), "the Cu's link to the stand-in did not drop after Reseter");
		assertTrue(Files.readString(log.toPath()).contains("restart (reset)"), "the stand-in did not restart");
	}

	public static void main(String[] args) throws Exception {
		// Listener threads put true or false for a connection and "disconnected" for a drop. offer
		// discards an event when all 100 places are taken.
		BlockingQueue<Object> events = new ArrayBlockingQueue<>(100);
		Cu cu = new Cu();
		cu.addListenerConnection(new Cu.IConnectionCu() {
			public void onConnectionCu(Com com, boolean connected) {
				events.offer(connected);
			}

			public void onConnectionCuDisconnected(Com com) {
				events.offer("disconnected");
			}

			// Status updates are left out, so the queue holds only connection events, in the order
			// they came.
			public void onConnectionCuStatusUpdate(StatusCu status) {
			}
		});
		cu.connect(new ComEth(null, new DiscoverDescriptor(), InetAddress.getByName(System.getenv("NETNS_HOST_ADDR")),
				InetAddress.getByName(System.getenv("NETNS_PEER_ADDR")), "veth-host"));
		// poll gives null after 30 s without an event, and a null here makes the exit code 1.
		Object connected = events.poll(30, TimeUnit.SECONDS);
		Reseter.main(new String[0]);
		Object dropped = events.poll(30, TimeUnit.SECONDS);
		System.out.println("Connected: " + connected + ", after Reseter: " + dropped);
		// Boolean.TRUE.equals also copes with a null first event.
		System.exit(Boolean.TRUE.equals(connected) && "disconnected".equals(dropped) ? 0 : 1);
	}
}
