package com.ixnorel.bm4.enduser;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tests' runs inside the network namespaces of stubs/netns-run.sh (root and iproute2), next to a stand-in */
public class NetnsRun {

	/**
	 * A java run with the tests' class path in the host namespace, with the stand-in command in the
	 * peer's; skips the test without root or iproute2
	 */
	public static ProcessBuilder java(String standIn, String... javaArgs) {
		assumeTrue("root".equals(System.getProperty("user.name"))
				&& (new File("/usr/sbin/ip").canExecute() || new File("/sbin/ip").canExecute()),
				"needs root and iproute2 for the namespaces");
		List<String> command = new ArrayList<>(List.of("stubs/netns-run.sh", standIn, "java", "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(javaArgs));
		return new ProcessBuilder(command).inheritIO();
	}
}
