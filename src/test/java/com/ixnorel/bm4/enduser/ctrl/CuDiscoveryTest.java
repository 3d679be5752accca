package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Cu.discover broadcasts on every interface, so it runs only inside the network namespaces of
 * stubs/netns-run.sh, with the CU stand-in in the peer namespace; main is the part that runs there.
 */
class CuDiscoveryTest {

	@Test
	void discoveryFindsTheStandInInsideTheNamespaces() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name"))
				&& (new File("/usr/sbin/ip").canExecute() || new File("/sbin/ip").canExecute()),
				"needs root and iproute2 for the namespaces");
		Process run = new ProcessBuilder("stubs/netns-run.sh", "cu --uid=0x12345678 --log=quiet", "java", "-cp",
				System.getProperty("java.class.path"), CuDiscoveryTest.class.getName()).inheritIO().start();
		assertEquals(0, run.waitFor(), "the probe in the host namespace found no CU 12345678");
	}

	/** Discovers as the program does and exits 0 when the stand-in is found. */
	public static void main(String[] args) throws Exception {
		BlockingQueue<Com> found = new ArrayBlockingQueue<>(10);
		Cu cu = new Cu();
		cu.addListenerDiscover(new Cu.IDiscoverCu() {
			public void onDiscoverCuStarted() {
			}

			public void onDiscoverCuFound(Com com) {
				found.offer(com);
			}

			public void onDiscoverCuFinished() {
			}

			public void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor) {
			}
		});
		cu.discover();
		Com com = found.poll(20, TimeUnit.SECONDS);
		System.out.println("Found: " + (com == null ? null : com.getConnectionName()));
		System.exit(com != null && com.getDescriptor().getUid() == 0x12345678L ? 0 : 1);
	}
}
