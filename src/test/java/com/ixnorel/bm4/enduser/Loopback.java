package com.ixnorel.bm4.enduser;

import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.stubs.CuStandIn;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.Consumer;

/** What the tests that need no broadcast run against: the CU stand-in on loopback, the embedded database. */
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

	/** The program's database setting pointed at the embedded engine */
	public static void embeddedDatabase() {
		CfgSw.setDbConnectionString(DB);
		CfgSw.setDbUser("sa");
		CfgSw.setDbPass("");
	}
}
