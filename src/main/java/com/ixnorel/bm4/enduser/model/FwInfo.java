package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Version;

import static com.ixnorel.common.lib.DataConvert.getU32;
import static com.ixnorel.common.lib.DataConvert.getU8;

/**
 * 8-byte record: 2 version bytes, a device type byte, a reserved byte and a 32-bit check word.
 */
public class FwInfo {

	public static final int SIZE_OF_BYTE_BUFFER = 8;

	private static final long KEY = 0x452AB4F9L;

	private Version mVersion;
	private DeviceType mDeviceType;
	private boolean mIsValid;
	private String mDate = "";
	private String mTime = "";

	public void initFromByteBuffer(byte[] array, Offset offset){
		setVersion(new Version(getU8(array, offset), getU8(array, offset)));
		setDeviceType(DeviceType.lookup(getU8(array, offset)));

		offset.increment(1); // Reserved

		// Valid only when the check word equals KEY exactly. Version and device type are set even
		// when it does not match.
		setValid(getU32(array, offset) == KEY);
	}

	public void initFromByteBuffer(byte[] array, int offset){
		initFromByteBuffer(array, new Offset(offset));
	}

	/**
	 * In a firmware image the word at offset holds the flash address of the info record, which is
	 * followed by the build date (12 bytes, "Mmm dd yyyy") and time (9 bytes, "hh:mm:ss"). The
	 * image starts at imageStartAddress. A missing image or address leaves the info invalid.
	 */
	public void initFromByteBuffer(byte[] image, int offset, long imageStartAddress){
		setVersion(new Version());
		setDeviceType(DeviceType.UNDEFINED);
		if (image == null || offset + 4 > image.length) {
			return;
		}
		long index = getU32(image, offset) - imageStartAddress;
		if (index < 0 || index + SIZE_OF_BYTE_BUFFER + 21 > image.length) {
			return;
		}
		Offset recordOffset = new Offset((int) index);
		initFromByteBuffer(image, recordOffset);
		mDate = DataConvert.getString(image, recordOffset, 12);
		mTime = DataConvert.getString(image, recordOffset, 9);
	}

	public String getDate() {
		return mDate;
	}

	public String getTime() {
		return mTime;
	}

	public Version getVersion() {
		return mVersion;
	}

	public void setVersion(Version version) {
		mVersion = version;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		mDeviceType = deviceType;
	}

	public boolean isValid() {
		return mIsValid;
	}

	public void setValid(boolean isValid) {
		mIsValid = isValid;
	}

	@Override
	public String toString() {
		return mVersion + " " + mDeviceType + " " + mDate + " " + mTime;
	}
}
