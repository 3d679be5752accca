/*
 * Checks Rtc's counter, the seconds since 2000-01-01 on the local wall clock, against a Date, the
 * Unix epoch in ms and the per-field setters. Also checks its U32 little-endian byte form.
 */
package com.ixnorel.common.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RtcTest {

	/// 2016-03-15 10:20:30 = 5918 days and 37230 s after 2000-01-01 00:00:00
	private static final long COUNTER = 5918L * 86400 + 37230;

	@Test
	void counterIsSecondsSince2000OnTheLocalWallClock() {
		Date local = Date.from(LocalDateTime.of(2016, 3, 15, 10, 20, 30).atZone(ZoneId.systemDefault()).toInstant());
		Rtc rtc = new Rtc(local);
		assertEquals(COUNTER, rtc.getRtcCounter());
		assertEquals(local, new Rtc(COUNTER).getDate());
		assertEquals(local.getTime(), Rtc.convertCounterToUnixEpoc(COUNTER));
		// 999 ms more still gives COUNTER: the milliseconds are dropped, not rounded.
		assertEquals(COUNTER, Rtc.convertUnixEpocToCounter(local.getTime() + 999));
		assertEquals("15/03/2016 10:20:30", rtc.toString());

		Rtc fields = new Rtc(0L);
		fields.setDate(10, 20, 30, 15, 3, 2016);
		assertEquals(COUNTER, fields.getRtcCounter());
		fields.setHour(23);
		fields.setMin(59);
		fields.setSec(58);
		// 23:59:58 is 13 h 39 min 28 s after 10:20:30 on the same day.
		assertEquals(COUNTER + 13 * 3600 + 39 * 60 + 28, fields.getRtcCounter());
		assertEquals(2016, fields.getYear());
		assertEquals(3, fields.getMonth());
		assertEquals(15, fields.getDayOfMonth());
	}

	@Test
	void byteBufferIsU32LittleEndian() {
		// Counter 4294967294 s lies about 136 years after 2000, in 2136.
		Rtc rtc = new Rtc(0xFFFFFFFEL);
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, rtc.getByteBuffer());
		assertEquals(2136, rtc.getYear());

		Rtc read = new Rtc();
		// Read from index 1, skipping the leading 0: 0x1E7A9E6E is 511352430, which is COUNTER.
		read.initFromByteBuffer(new byte[] { 0, 0x6E, (byte) 0x9E, 0x7A, 0x1E }, 1);
		assertEquals(COUNTER, read.getRtcCounter());
		assertArrayEquals(new byte[] { 0x6E, (byte) 0x9E, 0x7A, 0x1E }, read.getByteBuffer());
	}
}
