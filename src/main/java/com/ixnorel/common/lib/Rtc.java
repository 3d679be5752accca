package com.ixnorel.common.lib;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Real-time clock value of the CU.
 *
 * The counter is the number of seconds since 2000-01-01 00:00:00 of the wall clock, counted on
 * the wall clock (no time zone, no DST jump), carried as a U32 little-endian on the wire. The CU
 * runs on local time, so the PC reads the counter as a wall-clock time in its default time zone:
 * getHour(), getYear()... show the CU's local time, and getDate() is the instant that wall-clock
 * time stands for in the default zone (a time skipped by a DST change moves forward by the gap, a
 * repeated one takes its first occurrence).
 * Counter 0 is 2000-01-01 00:00:00, 0xFFFFFFFF is 2136-02-07 06:28:15.
 */
public class Rtc {
	/// Wall-clock time of counter 0
	private static final LocalDateTime sEpoch = LocalDateTime.of(2000, 1, 1, 0, 0, 0);

	private static final DateTimeFormatter sFormatShort = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	private static final DateTimeFormatter sFormatFull = DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy HH:mm:ss");

	/// Source of the creation numbers returned by getIncremental()
	private static final AtomicLong sIncrementalCounter = new AtomicLong();

	private long mRtcCounter;			/// seconds since sEpoch
	private final long mIncremental;	/// creation order of this object

	/**
	 * Constructor. Current time of the PC.
	 */
	public Rtc() {
		this(new Date());
	}

	/**
	 * Constructor.
	 *
	 * @param rtcCounter	seconds since 2000-01-01 00:00:00 (wall clock)
	 */
	public Rtc(long rtcCounter) {
		mRtcCounter = rtcCounter;
		mIncremental = sIncrementalCounter.incrementAndGet();
	}

	/**
	 * Constructor. Wall-clock time of date in the default time zone; milliseconds are dropped.
	 */
	public Rtc(Date date) {
		this(convertUnixEpocToCounter(date.getTime()));
	}

	//======  C O N V E R S I O N  =======

	/**
	 * @param rtcCounter	RTC counter
	 * @return the instant (ms since 1970-01-01 UTC) of that wall-clock time in the default zone
	 */
	public static double convertCounterToUnixEpoc(long rtcCounter) {
		return toLocalDateTime(rtcCounter).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * @param unixEpocMs	instant in ms since 1970-01-01 UTC
	 * @return the RTC counter of its wall-clock time in the default zone (whole seconds, floor)
	 */
	public static long convertUnixEpocToCounter(long unixEpocMs) {
		LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(unixEpocMs), ZoneId.systemDefault());
		return toCounter(local);
	}

	private static LocalDateTime toLocalDateTime(long rtcCounter) {
		return sEpoch.plusSeconds(rtcCounter);
	}

	private static long toCounter(LocalDateTime local) {
		// Floor to the whole second, also before the epoch
		return Math.floorDiv(Duration.between(sEpoch, local).toMillis(), 1000L);
	}

	private LocalDateTime getLocalDateTime() {
		return toLocalDateTime(mRtcCounter);
	}

	private void setLocalDateTime(LocalDateTime local) {
		mRtcCounter = toCounter(local);
	}

	//======  B U F F E R  =======

	/**
	 * @return the counter as 4 bytes, U32 little-endian
	 */
	public byte[] getByteBuffer() {
		byte[] buffer = new byte[4];
		DataConvert.setU32(mRtcCounter, buffer, 0);
		return buffer;
	}

	/**
	 * Read the counter, U32 little-endian at offset
	 */
	public void initFromByteBuffer(byte[] buffer, int offset) {
		mRtcCounter = DataConvert.getU32(buffer, offset);
	}

	//======  G E T / S E T  =======

	public long getRtcCounter() {
		return mRtcCounter;
	}

	public void setRtcCounter(long rtcCounter) {
		mRtcCounter = rtcCounter;
	}

	/**
	 * Creation number of this object, increasing with each new Rtc. Orders values with the same
	 * counter in the order they were built (e.g. events received within one second).
	 */
	public long getIncremental() {
		return mIncremental;
	}

	/**
	 * @return the instant of this wall-clock time in the default time zone
	 */
	public Date getDate() {
		return new Date((long) convertCounterToUnixEpoc(mRtcCounter));
	}

	/**
	 * Set all fields of the wall-clock time. Out-of-range values roll over (e.g. second 60 is
	 * the next minute).
	 *
	 * @param hour		hour of the day (0-23)
	 * @param min		minute in the hour (0-59)
	 * @param sec		second in the minute (0-59)
	 * @param day		day of the month (1-31)
	 * @param month		month (1-12)
	 * @param year		full year (e.g. 2016)
	 */
	public void setDate(int hour, int min, int sec, int day, int month, int year) {
		setLocalDateTime(LocalDateTime.of(year, 1, 1, 0, 0, 0)
				.plusMonths(month - 1L).plusDays(day - 1L)
				.plusHours(hour).plusMinutes(min).plusSeconds(sec));
	}

	/**
	 * @return full year (e.g. 2016)
	 */
	public int getYear() {
		return getLocalDateTime().getYear();
	}

	/**
	 * @return month (1-12)
	 */
	public int getMonth() {
		return getLocalDateTime().getMonthValue();
	}

	/**
	 * @return day of the month (1-31)
	 */
	public int getDayOfMonth() {
		return getLocalDateTime().getDayOfMonth();
	}

	public int getHour() {
		return getLocalDateTime().getHour();
	}

	public int getMin() {
		return getLocalDateTime().getMinute();
	}

	public int getSec() {
		return getLocalDateTime().getSecond();
	}

	/**
	 * @param hour	hour of the day (0-23), the other fields are kept
	 */
	public void setHour(int hour) {
		setLocalDateTime(getLocalDateTime().withHour(hour));
	}

	/**
	 * @param min	minute in the hour (0-59), the other fields are kept
	 */
	public void setMin(int min) {
		setLocalDateTime(getLocalDateTime().withMinute(min));
	}

	/**
	 * @param sec	second in the minute (0-59), the other fields are kept
	 */
	public void setSec(int sec) {
		setLocalDateTime(getLocalDateTime().withSecond(sec));
	}

	//======  T E X T  =======

	/**
	 * @return long form with the day name and the counter, e.g.
	 * "Tuesday 15 March 2016 10:20:30 (511352430)" (names in the default locale)
	 */
	public String getFullDate() {
		return getLocalDateTime().format(sFormatFull) + " (" + mRtcCounter + ")";
	}

	/**
	 * @return "dd/MM/yyyy HH:mm:ss", e.g. "15/03/2016 10:20:30" (no comma: written to CSV files)
	 */
	@Override
	public String toString() {
		return getLocalDateTime().format(sFormatShort);
	}
}
