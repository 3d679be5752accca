/*
 * Version.isNewer(other) is true when the argument is higher and false when it is equal or lower.
 * The high part decides before the low one, and toString writes the low part with two digits.
 */
package com.ixnorel.common.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void isNewerTellsWhetherTheArgumentIsNewer() {
		Version installed = new Version(1, 19);
		assertTrue(installed.isNewer(new Version(1, 25)));
		assertTrue(installed.isNewer(new Version(2, 0)));
		assertFalse(installed.isNewer(new Version(1, 19)));
		assertFalse(installed.isNewer(new Version(1, 3)));
		assertFalse(installed.isNewer(new Version(0, 99)));
		assertTrue(new Version().isNewer(new Version(0, 1)));
		assertEquals("1.03", new Version(1, 3).toString());
	}
}
