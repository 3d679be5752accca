package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * SMS alarm settings, kept as a fixed block of SIZE_OF_BYTE_BUFFER bytes: a 32-byte phone number,
 * the alarm level and the enabled flag, then reserved bytes.
 */
public class CfgSms {

	public static final int SIZE_OF_BYTE_BUFFER = 64;

	String	mPhoneNumber	= "";
	int		mLevel			= 0;
	boolean	mEnabled;

	public void initFromByteBuffer(byte[] buf, Offset offset) {
		setPhoneNumber(DataConvert.getString(buf, offset, 32));
		setLevel(DataConvert.getU8(buf, offset));
		setEnabled(DataConvert.getBool(buf, offset));
		//skip reserved bytes
		offset.increment(30);
	}

	public void setByteBuffer(byte[] buf, Offset offset) {
		DataConvert.setString(getPhoneNumber(), buf, offset, 32);
		DataConvert.setU8(getLevel(), buf, offset);
		DataConvert.setBool(isEnabled(), buf, offset);
		//skip reserved bytes
		offset.increment(30);
	}

	public byte[] getBytes() {
		byte[] buf = new byte[SIZE_OF_BYTE_BUFFER];
		this.setByteBuffer(buf, new Offset(0));
		return buf;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}
	public int getLevel() {
		return mLevel;
	}
	public void setLevel(int level) {
		this.mLevel = level;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}
}
