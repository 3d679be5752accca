/*
 * Holds five independent alarm flags, each decoded from one bit of an integer or set through its
 * own setter. isAlarm folds them into a single result, isEqual compares two sets flag by flag, and
 * toString renders the active flags as a semicolon-separated tag string.
 */
package com.ixnorel.bm4.enduser.model;

public class AlarmsDam {

	private boolean	mAlarmUnderVoltage;
	private boolean	mAlarmOverVoltage;
	private boolean	mAlarmUnderTemperature;
	private boolean	mAlarmOverTemperature;
	private boolean	mAlarmRiTooHigh;

	public AlarmsDam() {
	}

	/**
	 * Bit 0 sets under voltage, bit 1 over voltage, bit 2 under temperature, bit 3 over
	 * temperature and bit 4 Ri too high; higher bits are ignored. For example, flags 0x12 (binary
	 * 10010) sets only over voltage and Ri too high.
	 */
	public AlarmsDam(int flags) {
		setAlarmUnderVoltage((flags & (1 << 0)) != 0);
		setAlarmOverVoltage((flags & (1 << 1)) != 0);
		setAlarmUnderTemperature((flags & (1 << 2)) != 0);
		setAlarmOverTemperature((flags & (1 << 3)) != 0);
		setAlarmRiTooHigh((flags & (1 << 4)) != 0);
	}

	public boolean isAlarmUnderVoltage() {
		return mAlarmUnderVoltage;
	}

	public void setAlarmUnderVoltage(boolean alarmUnderVoltage) {
		this.mAlarmUnderVoltage = alarmUnderVoltage;
	}

	public boolean isAlarmOverVoltage() {
		return mAlarmOverVoltage;
	}

	public void setAlarmOverVoltage(boolean alarmOverVoltage) {
		this.mAlarmOverVoltage = alarmOverVoltage;
	}

	public boolean isAlarmUnderTemperature() {
		return mAlarmUnderTemperature;
	}

	public void setAlarmUnderTemperature(boolean alarmUnderTemperature) {
		this.mAlarmUnderTemperature = alarmUnderTemperature;
	}

	public boolean isAlarmOverTemperature() {
		return mAlarmOverTemperature;
	}

	public void setAlarmOverTemperature(boolean alarmOverTemperature) {
		this.mAlarmOverTemperature = alarmOverTemperature;
	}

	public boolean isAlarmRiTooHigh() {
		return mAlarmRiTooHigh;
	}

	public void setAlarmRiTooHigh(boolean alarmRiTooHigh) {
		this.mAlarmRiTooHigh = alarmRiTooHigh;
	}

	// true if any alarm was set
	public boolean isAlarm() {
		return isAlarmUnderVoltage() || isAlarmOverVoltage() || isAlarmUnderTemperature() || isAlarmOverTemperature() || isAlarmRiTooHigh();
	}

	/**
	 * Returns true only when all five flags match; a null argument throws NullPointerException on
	 * the first field access.
	 */
	public boolean isEqual(AlarmsDam alarms) {
		if (mAlarmUnderVoltage != alarms.mAlarmUnderVoltage)
			return false;
		if (mAlarmOverVoltage != alarms.mAlarmOverVoltage)
			return false;
		if (mAlarmUnderTemperature != alarms.mAlarmUnderTemperature)
			return false;
		if (mAlarmOverTemperature != alarms.mAlarmOverTemperature)
			return false;
		if (mAlarmRiTooHigh != alarms.mAlarmRiTooHigh)
			return false;
		return true;
	}

	/**
	 * Tags are appended in bit order and each ends with "; ", so flags 0x05 yield "UV ERROR; UT
	 * ERROR; "; with no flag set the result is "NO ALARM; ".
	 */
	public String toString() {
		String ret = "";
		if (isAlarm()) {
			if (isAlarmUnderVoltage())
				ret += "UV ERROR; ";
			if (isAlarmOverVoltage())
				ret += "OV ERROR; ";
			if (isAlarmUnderTemperature())
				ret += "UT ERROR; ";
			if (isAlarmOverTemperature())
				ret += "OT ERROR; ";
			if (isAlarmRiTooHigh())
				ret += "Ri HIGH; ";
		} else
			ret += "NO ALARM; ";
		return ret;
	}
}
