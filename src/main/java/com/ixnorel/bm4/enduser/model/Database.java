/*
 * Holds a named database's cached statistics (oldest and newest timestamps, sample and event
 * counts, whether an RTL column exists) along with its system configuration. refeshCounters
 * reloads these through a DatabaseConnector when onModification was called after the last refresh
 * or, on PostgreSQL and MySQL, once more than five seconds have passed. isSameContent and
 * copyContent compare and transfer the cached timestamps and counts between instances.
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
	private long mLatestModificationMs = 0;
	/**
	 * Starts below the modification time of 0, so the first refeshCounters call reloads on any
	 * backend, because 0 > -1.
	 */
	private long mLatestRefreshMs = -1;

	boolean mHasRtlColumn = false; 
	
	public Database(String name, CfgSystem cfg) {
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

	public int getStringCount() {
		return mCfg.getCu().getStringCount();
	}

	public int getDamCount() {
		return mCfg.getCu().getDamCount();
	}

	public String getDescription() {
		return mCfg.getCu().getStringCount() + " strings, "
				+ mCfg.getCu().getDamCount() + "dams";
	}

	// Return true if counters have been refreshed.
	public boolean refeshCounters(DatabaseConnector dbConn) {
		// For PostgreSQL and MySQL, another process may have modified the database,
		//  so the statistics are refreshed every 5 seconds
		boolean isTimeToRefresh = false;
		if (dbConn.getDbType() == DatabaseConnector.DbType.POSTGREESQL || dbConn.getDbType() == DatabaseConnector.DbType.MYSQL) {
			if (System.currentTimeMillis() - mLatestRefreshMs > 5000)
				isTimeToRefresh = true;
		}

		if (isTimeToRefresh == true || mLatestModificationMs > mLatestRefreshMs) {
			// Saved so a failed SQL read restores it, leaving the next call free to retry.
			long previousRefreshMs = mLatestRefreshMs;
			try {
				// Stamped before the queries, so an onModification call made while they run leaves
				// the modification time ahead and triggers another refresh.
				mLatestRefreshMs = System.currentTimeMillis();
				mOlder = dbConn.getOlderTimestamp(mName);
				mYounger = dbConn.getYoungerTimestamp(mName);
				mSamplesCount = dbConn.getSamplesCount(mName);
				mEventsCount = dbConn.getEventCount(mName);
				mHasRtlColumn = dbConn.hasRtlColumn(mName); 
			} catch (SQLException e) {
				mLatestRefreshMs = previousRefreshMs;
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	public String toString() {
		return mName;
	}

	// Return true if name is the same
	public boolean isSameName(Database that) {
		// Case-insensitive, so "Plant" and "PLANT" count as the same name.
		if (this.mName.compareToIgnoreCase(that.mName) == 0) {
			return true;
		}
		return false;
	}

	// Return true if content is the same
	public boolean isSameContent(Database that) {
		// Only the two timestamps and the two counts are compared; name, configuration and the RTL
		// flag are ignored.
		if (this.mOlder.getRtcCounter() != that.mOlder.getRtcCounter()) {
			return false;
		}
		if (this.mYounger.getRtcCounter() != that.mYounger.getRtcCounter()) {
			return false;
		}
		if (this.mSamplesCount != that.mSamplesCount) {
			return false;
		}
		if (this.mEventsCount != that.mEventsCount) {
			return false;
		}
		return true;
	}

	public void copyContent(Database that) {
		// Copies counter values into this instance's own Rtc objects instead of sharing the
		// other's, and leaves the RTL flag untouched.
		this.mOlder.setRtcCounter(that.mOlder.getRtcCounter());
		this.mYounger.setRtcCounter(that.mYounger.getRtcCounter());
		this.mSamplesCount = that.mSamplesCount;
		this.mEventsCount = that.mEventsCount;
	}

	public void onModification() {
		mLatestModificationMs = System.currentTimeMillis();
	}

	public boolean isCompatibleWith(CfgSystem cfgSystem) {
		// Compatibility is asked of the passed configuration, with this database's configuration
		// as the argument.
		return cfgSystem.isCompatibleWith(mCfg);
	}

	public boolean hasRtlColumn () {
		return mHasRtlColumn;
	}
}
