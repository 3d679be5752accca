/*
 * Holds the over-charge and over-discharge current alarms decoded from an integer bit field, with
 * an any-alarm test, a flag-by-flag comparison and a tag string.
 */
package com.ixnorel.bm4.enduser.model;

public class AlarmsIdam {

	private boolean	mAlarmOverDischargeCurrent	= false;
	private boolean	mAlarmOverChargeCurrent		= false;

	public AlarmsIdam() {
	}

	/**
	 * Bit 0 is over charge and bit 1 over discharge, the reverse of the field order; flags 0x02
	 * sets only over discharge.
	 */
	public AlarmsIdam(int flags) {
		setAlarmOverChargeCurrent((flags & (1 << 0)) != 0);
		setAlarmOverDischargeCurrent((flags & (1 << 1)) != 0);
	}

	public boolean isAlarmOverDischargeCurrent() {
		return mAlarmOverDischargeCurrent;
	}

	public void setAlarmOverDischargeCurrent(boolean alarmOverDischargeCurrent) {
		this.mAlarmOverDischargeCurrent = alarmOverDischargeCurrent;
	}

	public boolean isAlarmOverChargeCurrent() {
		return mAlarmOverChargeCurrent;
	}

	public void setAlarmOverChargeCurrent(boolean alarmOverChargeCurrent) {
		this.mAlarmOverChargeCurrent = alarmOverChargeCurrent;
	}

	// true if any alarm was set
	public boolean isAlarm() {
		return isAlarmOverDischargeCurrent() || isAlarmOverChargeCurrent();
	}

	public boolean isEqual(AlarmsIdam alarms) {
		if (mAlarmOverDischargeCurrent != alarms.mAlarmOverDischargeCurrent)
			return false;
		if (mAlarmOverChargeCurrent != alarms.mAlarmOverChargeCurrent)
			return false;
		return true;
	}

	/**
	 * Over charge is listed before over discharge, so flags 3 yields "OVER CHARGE ERROR; OVER
	 * DISCHARGE ERROR; ".
	 */
	public String toString() {
		String ret = "";
		if (isAlarm()) {
			if (isAlarmOverChargeCurrent())
				ret += "OVER CHARGE ERROR; ";
			if (isAlarmOverDischargeCurrent())
				ret += "OVER DISCHARGE ERROR; ";
		} else
			ret += "NO ALARM; ";
		return ret;
	}
}
