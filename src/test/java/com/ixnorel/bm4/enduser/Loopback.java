package com.ixnorel.bm4.enduser;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.stubs.CuStandIn;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

/**
 * What the tests that need no broadcast run against: the CU stand-in on loopback, a link that
 * reaches no device, the embedded database; and listeners that queue what the Cu tells them.
 */
public class Loopback {

	public static final InetAddress ADDRESS = InetAddress.getLoopbackAddress();
	/** The embedded engine, as config.json chooses it; one for all tests: DatabaseConnector lists the databases of the first engine it reaches in a JVM */
	public static final String DB = "jdbc:h2:mem:system;DB_CLOSE_DELAY=-1";

	/** The CU stand-in on loopback, quiet unless the options say otherwise, started */
	public static CuStandIn standIn(Consumer<CuStandIn.Options> options) throws IOException {
		CuStandIn.Options o = new CuStandIn.Options();
		o.tcpBind = o.udpBind = ADDRESS;
		o.logLevel = 0;
		options.accept(o);
		CuStandIn standIn = new CuStandIn(o);
		standIn.start();
		return standIn;
	}

	/** A link to the stand-in on loopback, as a discovered CU's */
	public static ComEth com(DiscoverDescriptor descriptor) {
		return new ComEth(null, descriptor, ADDRESS, ADDRESS, "lo");
	}

	/** A link that connects but reaches no device: every send fails and nothing is received */
	public static class NoDevice extends Com {
		public NoDevice() { super(new DiscoverDescriptor()); }
		public boolean connect() { return true; }
		public void disconnect() { }
		public boolean sendPacket(ComPacket pkt) { return false; }
		public boolean sendPacketBroadcast(ComPacket pkt) { return false; }
		public ComPacket recvPacketBroadcast(int timeout) { return null; }
		public boolean isBootloaderCapable() { return false; }
		public String getConnectionName() { return "no device"; }
	}

	/** A listener that queues the first argument of the named callbacks */
	public static <T> T events(Class<T> type, BlockingQueue<Object> events, String... callbacks) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) { // equals, hashCode, toString
				return method.getName().equals("equals") ? proxy == args[0]
						: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
			}
			if (Arrays.asList(callbacks).contains(method.getName())) {
				events.offer(args[0]);
			}
			return null;
		}));
	}

	/** The program's database setting pointed at the embedded engine */
	public static void embeddedDatabase() {
		CfgSw.setDbConnectionString(DB);
		CfgSw.setDbUser("sa");
		CfgSw.setDbPass("");
	}
}
