/*
 * Holds the CU configuration block and converts it to and from a byte array, reading or writing
 * each field in a fixed order at a shared Offset that every call advances, so callers can chain
 * several blocks in one buffer. initFromByteBuffer and setByteBuffer must keep the same field
 * order and widths, or values read back shift into the wrong fields.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * CU part of the system configuration, a fixed block of SIZE_OF_BYTE_BUFFER bytes: uid,
 * configuration id, string and DAM counts, refresh time (seconds), Ri sampling period (minutes),
 * a 64-byte site name and a 256-byte address, then reserved bytes.
 */
public class CfgCu {

	/**
	 * The fields take 4 + 4 + 4 × 2 + 64 + 256 = 336 bytes, and adding the 752 reserved bytes
	 * gives 1088.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 1088;

	private long	mUid;
	private long	mConfigId;
	private int		mStringCount;
	private int		mDamCount;
	/**
	 * These defaults hold only until a buffer is read: 60 seconds here, and 24 × 60 = 1440 minutes
	 * (one day) for the sampling period below.
	 */
	private int		mRefreshTime = 60;
	private int		mRiSamplingPeriod = 24 * 60;
	private String	mSiteName = "";
	private String	mAddress = "";

	public void initFromByteBuffer(byte[] buf, Offset offset) {
		setUid(DataConvert.getU32(buf, offset));
		setConfigId(DataConvert.getU32(buf, offset));
		setStringCount(DataConvert.getU16(buf, offset));
		setDamCount(DataConvert.getU16(buf, offset));
		setRefreshTime(DataConvert.getU16(buf, offset));
		setRiSamplingPeriod(DataConvert.getU16(buf, offset));
		setSiteName(DataConvert.getString(buf, offset, 64));
		setAddress(DataConvert.getString(buf, offset, 256));
		//skip reserved bytes
		offset.increment(752);
	}

	/**
	 * The 752 reserved bytes in buf are left as they were, not cleared, but offset still moves
	 * past them, so each call covers exactly 1088 bytes.
	 */
	public void setByteBuffer(byte[] buf, Offset offset) {
		DataConvert.setU32(getUid(), buf, offset);
		DataConvert.setU32(mConfigId, buf, offset);
		DataConvert.setU16(getStringCount(), buf, offset);
		DataConvert.setU16(getDamCount(), buf, offset);
		DataConvert.setU16(getRefreshTime(), buf, offset);
		DataConvert.setU16(getRiSamplingPeriod(), buf, offset);
		DataConvert.setString(getSiteName(), buf, offset, 64);
		DataConvert.setString(getAddress(), buf, offset, 256);
		//skip reserved bytes
		offset.increment(752);
	}

	public long getUid() {
		return mUid;
	}
	public void setUid(long uid) {
		this.mUid = uid;
	}
	public long getConfigId() {
		return mConfigId;
	}
	public void setConfigId(long configId) {
		this.mConfigId = configId;
	}
	public int getStringCount() {
		return mStringCount;
	}
	public void setStringCount(int stringCount) {
		this.mStringCount = stringCount;
	}
	public int getDamCount() {
		return mDamCount;
	}
	public void setDamCount(int damCount) {
		this.mDamCount = damCount;
	}
	public int getRefreshTime() {
		return mRefreshTime;
	}
	public void setRefreshTime(int refreshTime) {
		this.mRefreshTime = refreshTime;
	}
	public int getRiSamplingPeriod() {
		return mRiSamplingPeriod;
	}
	public void setRiSamplingPeriod(int riSamplingPeriod) {
		this.mRiSamplingPeriod = riSamplingPeriod;
	}
	public String getSiteName() {
		return mSiteName;
	}
	public void setSiteName(String siteName) {
		this.mSiteName = siteName;
	}
	public String getAddress() {
		return mAddress;
	}
	public void setAddress(String address) {
		this.mAddress = address;
	}
}
