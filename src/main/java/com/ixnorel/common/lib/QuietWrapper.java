package com.ixnorel.common.lib;

/**
 * Wrappers of blocking calls that swallow their checked exceptions.
 */
public class QuietWrapper {

	private QuietWrapper() {
	}

	/**
	 * Thread.sleep without the InterruptedException: an interrupt only ends the sleep early.
	 * The interrupt flag is not set again, so a polling loop of sleeps keeps its pace.
	 *
	 * @param ms	time to sleep in milliseconds
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Ignored on purpose
		}
	}
}
