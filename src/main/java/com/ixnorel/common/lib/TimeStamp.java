package com.ixnorel.common.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Limited RTC like object with minimal data conversion facility
 *
 */
public class TimeStamp {
	// Time values
	private int year;	/// full year (e.g. 2016)
	private int month;	/// month value (1-12)
	private int date;	/// day of the month (1-31)
	private int hours;	/// hour of the day (0-23)
	private int minutes;/// minute in the hour (0-59)
	private int seconds;/// second in the minute (0-59)

	/**
	 * Constructor. Create a TimeStamp from field values
	 * 
	 * @param year		full year (e.g. 2016)
	 * @param month		month value (1-12)
	 * @param date		day of the month (1-31)
	 * @param hours		hour of the day (0-23)
	 * @param minutes	minute in the hour (0-59)
	 * @param seconds	second in the minute (0-59)
	 */
	public TimeStamp(int year, int month, int date, int hours, int minutes, int seconds) {
		this.year = year;
		this.month = month;
		this.date = date;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}
	
	/**
	 * Constructor. Get a TimeStamp from a RTC value
	 * 
	 * @param rtc
	 */
	public TimeStamp(Rtc rtc) {
		year = rtc.getYear();
		month = rtc.getMonth();
		date = rtc.getDayOfMonth();
		hours = rtc.getHour();
		minutes = rtc.getMin();
		seconds = rtc.getSec();
	}
	
	public TimeStamp(long value) {
		setValue(value);
	}

	/**
	 * Create a TimeStamp from coded value
	 * 
	 * Code is a 32bit unsigned value. Max year = 2000+63
	 * 
	 * @param value		long containing time and date in format:<br>
	 * -> seconds	11 112233 445566<br>
	 * -> minutes	22 223344 556600<br>
	 * -> hours		33 334455 660011<br>
	 * -> date		44 445566 001122<br>
	 * -> month		55 556600 112233<br>
	 * -> year		56 660011 223344
	 */
	public void setValue(long value) {
		// Unpacks 32 bits: seconds in bits 0-5, minutes 6-11, hours 12-16, date 17-21, month 22-25
		// and year minus 2000 in 26-31. Bits above 31 are ignored.
		seconds = (int)(value & 63);
		minutes = (int)((value>>6) & 63);
		hours = (int)((value>>12) & 31);
		date = (int)((value>>17) & 31);
		month = (int)((value>>22) & 15);
		// Only six year bits are read, so the decoded year is always between 2000 and 2063.
		year = (int)(((value>>26) & 63)+2000);
	}

	/**
	 * Get coded value
	 * 
	 * Code is a 32bit unsigned value. Max year = 2000+63
	 * 
	 * @return  long containing time and date in format:<br>
	 * -> seconds	11 112233 445566<br>
	 * -> minutes	22 223344 556600<br>
	 * -> hours	33 334455 660011<br>
	 * -> date	44 445566 001122<br>
	 * -> month	55 556600 112233<br>
	 * -> year	56 660011 223344
	 */
	public long getValue() {
		// Fields are added, not masked. A value wider than its slot carries into the next field,
		// and a year outside 2000-2063 does not survive a round trip through setValue.
		long value = 0;
		value += seconds;
		value += (long)minutes << 6;
		value += (long)hours << 12;
		value += (long)date  << 17;
		value += (long)month << 22;
		// Example: 2016-03-15 10:20:30 gives (16<<26)+(3<<22)+(15<<17)+(10<<12)+(20<<6)+30 =
		// 1088333086.
		value += (long)(year-2000) << 26;
		return value;
	}	
	
	/**
	 * Convert to RTC
	 * 
	 * @return RTC object
	 */
	public Rtc getRtc() {
		Rtc rtc = new Rtc();
		rtc.setDate(hours, minutes, seconds, date, month, year);
		return rtc;
	}
	
	/**
	 * Convert to Gregorian Calendar
	 * 
	 * @return Equivalent Gregorian Calendar object
	 */
	public GregorianCalendar getGregorianCalendar() {
		// GregorianCalendar months are zero-based, hence month-1. Its default lenient mode rolls
		// out-of-range fields over instead of rejecting them.
		return new GregorianCalendar(year,month-1,date,hours,minutes,seconds);
	}

	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getDate() {
		return date;
	}
	public void setDate(int date) {
		this.date = date;
	}
	public int getHours() {
		return hours;
	}
	public void setHours(int hours) {
		this.hours = hours;
	}
	public int getMinutes() {
		return minutes;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getTimeAndDateString() {
		String str = "";

		str = String.format("%02dh:%02dm:%02ds - %02d/%02d/%04d",hours, minutes, seconds, date, month, year);

		return str;
	}

	@Override
	public String toString() {
		// Uses the default time zone and locale, so day and month names follow the platform
		// locale.
		Calendar cal = new GregorianCalendar(year,month-1,date,hours,minutes,seconds);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy @ HH'h'mm'm'ss's'");
		
		return dateFormatter.format(cal.getTime());
	}
}
