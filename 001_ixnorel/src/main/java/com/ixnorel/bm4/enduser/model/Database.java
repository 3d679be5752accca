/*
 * Holds a named database's configuration plus summary figures (oldest and newest timestamps,
 * sample and event counts), which refeshCounters loads from a DatabaseConnector by name. Until a
 * refresh, both timestamps are the construction time and both counts are zero. isSameContent and
 * copyContent compare and transfer only these figures, so a caller can detect a change and update
 * an existing instance in place.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.common.lib.Rtc;

import java.sql.SQLException;
import java.util.Date;

public class Database {

	private String mName;
	private CfgSystem mCfg;
	Rtc mOlder = new Rtc(new Date());
	Rtc mYounger = new Rtc(new Date());
	long mSamplesCount = 0;
	long mEventsCount = 0;

	// --- Constructor ---
	public Database(String name, CfgSystem cfg){
		mName = name;
		mCfg = cfg;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public CfgSystem getCfg() {
		return mCfg;
	}
	public void setCfg(CfgSystem cfg) {
		mCfg = cfg;
	}

	public Rtc getOlder() {
		return mOlder;
	}

	public Rtc getYounger() {
		return mYounger;
	}

	public long getSamplesCount() {
		return mSamplesCount;
	}

	public long getEventsCount() {
		return mEventsCount;
	}

	// Delegated CfgSystem calls
	public int getStringCount() {
		return getCfg().getCu().getStringCount();
	}
	public int getDamCount() {
		return getCfg().getCu().getDamCount();
	}

	public String getDescription(){
		return getCfg().getCu().getStringCount() + " strings, " + getCfg().getCu().getDamCount() + "dams";
	}

	public void refeshCounters(DatabaseConnector dbConnection) {
		try {
			// On SQLException the remaining queries are skipped and the exception is swallowed, so
			// fields already assigned keep their new values while later ones keep their old ones.
			mOlder = dbConnection.getOlderTimestamp(mName);
			mYounger = dbConnection.getYoungerTimestamp(mName);
			mSamplesCount = dbConnection.getSamplesCount(mName);
			mEventsCount = dbConnection.getEventCount(mName);
		} catch (SQLException e) {
		}
	}

	@Override
	public String toString() {
		return mName;
	}

	public boolean isSameName (Database db) {
		if(mName.compareTo(db.mName) == 0)return true;
		else return false;
	}

	public boolean isSameContent (Database db) {
		// Compares raw RTC counters and counts only, not names, so databases with different names
		// can match here.
		if(this.mOlder.getRtcCounter() != db.mOlder.getRtcCounter()) return false;
		if(this.mYounger.getRtcCounter() != db.mYounger.getRtcCounter()) return false;
		if(this.mSamplesCount != db.mSamplesCount) return false;
		if(this.mEventsCount != db.mEventsCount) return false;
		return true;
	}

	public void copyContent (Database db) {
		// Writes into this instance's own Rtc objects instead of taking db's references.
		mOlder.setRtcCounter(db.mOlder.getRtcCounter());
		mYounger.setRtcCounter(db.mYounger.getRtcCounter());
		mSamplesCount = db.mSamplesCount;
		mEventsCount = db.mEventsCount;
	}

}
