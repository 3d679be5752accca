/*
 * Checks ShortDate's 16-bit date: encoding from a Date, decoding to dd/MM/yyyy, dropping bits
 * above the low 16, and the hours elapsed since a stored day.
 */
package com.ixnorel.bm4.enduser.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ShortDateTest {

	@Test
	void encodesFatDateLayout() {
		// 2016-03-15 in the afternoon: (2016-1980) << 9 | 3 << 5 | 15, the time is dropped
		Date date = Date.from(LocalDateTime.of(2016, 3, 15, 17, 45).atZone(ZoneId.systemDefault()).toInstant());
		assertEquals(0x486F, new ShortDate(date).getValue());
		assertEquals("15/03/2016", new ShortDate(0x486F).toString());
		// Every field at its maximum: year bits 127 give 2107, month 12, day 31.
		assertEquals("31/12/2107", new ShortDate(0xFF9F).toString());
		// A value with bit 16 set keeps only its low 16 bits.
		assertEquals(0x486F, new ShortDate(0x1486F).getValue());

		LocalDate yesterday = LocalDate.now().minusDays(1);
		// Yesterday's date encoded by hand in the same layout.
		int value = ((yesterday.getYear() - 1980) << 9) | (yesterday.getMonthValue() << 5) | yesterday.getDayOfMonth();
		long hours = new ShortDate(value).getEllapsedHours();
		// From yesterday 00:00 until now is 24 to just under 48 hours; the bounds allow one hour
		// more on each side.
		assertTrue(hours >= 23 && hours <= 49, "hours since yesterday 00:00: " + hours);
	}
}
