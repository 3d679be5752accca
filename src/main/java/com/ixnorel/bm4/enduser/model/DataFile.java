package com.ixnorel.bm4.enduser.model;

import java.util.Date;

/**
 * A data file recorded on the CU's card, as listed by the CU: its name and size in bytes.
 */
public class DataFile {
	private final String mName;
	private final long mSize;

	public DataFile(String name, long size) {
		mName = name;
		mSize = size;
	}

	public String getName() {
		return mName;
	}

	public long getSize() {
		return mSize;
	}

	/**
	 * The CU names each file after its creation time as a hexadecimal RTC counter; null when the
	 * name is not one.
	 */
	public Date getFileCreationDate() {
		try {
			String name = mName.contains(".") ? mName.substring(0, mName.indexOf('.')) : mName;
			return new com.ixnorel.common.lib.Rtc(Long.parseLong(name, 16)).getDate();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String toString() {
		return mName;
	}
}
