package com.ixnorel.bm4.enduser.model;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Calendar date (no time) on 16 bits, as stored in the CU configuration (battery installation
 * date of CfgDam, written as U16).
 *
 * Layout, as the FAT date: bits 15-9 year - 1980 (1980-2107), bits 8-5 month (1-12), bits 4-0
 * day of the month (1-31). Example: 2016-03-15 is (36 &lt;&lt; 9) | (3 &lt;&lt; 5) | 15 = 0x486F.
 * Dates are taken in the default time zone.
 */
public class ShortDate {
	private static final int YEAR_BASE = 1980;

	private final int mValue;	/// 16-bit coded date

	/**
	 * Constructor. Today.
	 */
	public ShortDate() {
		this(LocalDate.now());
	}

	/**
	 * Constructor.
	 *
	 * @param value	coded date, as read from the CU (only the low 16 bits are kept)
	 */
	public ShortDate(int value) {
		mValue = value & 0xFFFF;
	}

	/**
	 * Constructor. Calendar day of date in the default time zone (null gives today).
	 */
	public ShortDate(Date date) {
		this(date == null ? LocalDate.now()
				: LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault()));
	}

	private ShortDate(LocalDate date) {
		this(encode(date));
	}

	/**
	 * Years before 1980 are coded as 1980, years after 2107 as 2107 (same month and day).
	 */
	private static int encode(LocalDate date) {
		int year = Math.min(Math.max(date.getYear() - YEAR_BASE, 0), 127);
		return (year << 9) | (date.getMonthValue() << 5) | date.getDayOfMonth();
	}

	/**
	 * Decoded date. Out-of-range fields roll over (e.g. the value 0, month 0 day 0, is
	 * 1979-11-30), so any 16-bit value gives a date.
	 */
	private LocalDate getLocalDate() {
		int year = YEAR_BASE + ((mValue >> 9) & 0x7F);
		int month = (mValue >> 5) & 0x0F;
		int day = mValue & 0x1F;
		return LocalDate.of(year, 1, 1).plusMonths(month - 1L).plusDays(day - 1L);
	}

	/**
	 * @return the coded date (0-0xFFFF)
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * @return whole hours from 00:00 of this date (default time zone) until now, 0 if the date is
	 * in the future
	 */
	public long getEllapsedHours() {
		LocalDateTime start = getLocalDate().atStartOfDay();
		long hours = Duration.between(start.atZone(ZoneId.systemDefault()),
				LocalDateTime.now().atZone(ZoneId.systemDefault())).toHours();
		return Math.max(hours, 0);
	}

	/**
	 * @return "dd/MM/yyyy", e.g. "15/03/2016"
	 */
	@Override
	public String toString() {
		LocalDate date = getLocalDate();
		return String.format("%02d/%02d/%04d", date.getDayOfMonth(), date.getMonthValue(), date.getYear());
	}
}
