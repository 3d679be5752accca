/*
 * Holds two alarm flags decoded from the low bits of an integer or set directly, with an any-alarm
 * test, a flag-by-flag comparison and a tag string listing active alarms.
 */
package com.ixnorel.bm4.enduser.model;

public class AlarmsCu {

	private boolean	mAlarmPowerDown	= false;
	private boolean	mAlarmSdCard	= false;

	public AlarmsCu() {
	}

	/**
	 * Bit 0 is power down and bit 1 SD card; flags 3 sets both, and higher bits are ignored.
	 */
	public AlarmsCu(int flags) {
		setAlarmPowerDown((flags & (1 << 0)) != 0);
		setAlarmSdCard((flags & (1 << 1)) != 0);
	}

	public boolean isAlarmPowerDown() {
		return mAlarmPowerDown;
	}

	public void setAlarmPowerDown(boolean alarmPowerDown) {
		this.mAlarmPowerDown = alarmPowerDown;
	}

	// true if any alarm was set
	public boolean isAlarm() {
		return isAlarmPowerDown() || isAlarmSdCard();
	}

	public boolean isEqual(AlarmsCu alarms) {
		if (mAlarmPowerDown != alarms.mAlarmPowerDown)
			return false;
		if (mAlarmSdCard != alarms.mAlarmSdCard)
			return false;
		return true;
	}

	public boolean isAlarmSdCard() {
		return mAlarmSdCard;
	}

	public void setAlarmSdCard(boolean alarmSdCard) {
		this.mAlarmSdCard = alarmSdCard;
	}

	@Override
	public String toString() {
		String ret = "";
		if (isAlarm()) {
			if (isAlarmPowerDown())
				ret += "POWER DOWN; ";
			if (isAlarmSdCard())
				ret += "SD CARD FAILURE; ";
		} else
			ret += "NO ALARM; ";
		return ret;
	}
}
