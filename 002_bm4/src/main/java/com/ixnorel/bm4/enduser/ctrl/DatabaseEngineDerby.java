package com.ixnorel.bm4.enduser.ctrl;

/**
 * Main class for the Derby database server.<br>
 * No Derby server is bundled with this program (the Derby jars are not among its libraries), so
 * this engine only says so and exits. DatabaseConnector starts it, like DatabaseEngineH2, in its
 * own JVM when the connection string names Derby and the first connection fails; a Derby network
 * server must then be started apart from this program.
 */
public class DatabaseEngineDerby {

	/**
	 * Standalone mode entry point
	 * @param args command line arguments (developperMode, dbDataPath path), unused
	 */
	public static void main(String[] args) {
		System.err.println("No Derby database server is bundled: start a Derby network server "
				+ "for the configured connection string");
		System.exit(1);
	}
}
