/*
 * Decodes a device discovery reply from a byte array: a 32-bit uid, firmware and hardware versions
 * of two bytes each, a bootloader flag, a 32-character name field and, in the newer layout, a
 * signed 16-bit web server file version. Which layout applies depends on how many bytes remain
 * after the start offset. The negative constants are sentinel web server versions; the decoder
 * itself sets only WEB_SERVER_VERSION_NOT_AVAILABLE, and only for the old layout.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Version;

import static com.ixnorel.common.lib.DataConvert.getS16;
import static com.ixnorel.common.lib.DataConvert.getString;
import static com.ixnorel.common.lib.DataConvert.getU32;
import static com.ixnorel.common.lib.DataConvert.getU8;

public class DiscoverDescriptor {

    public static final int WEB_SERVER_VERSION_NOT_AVAILABLE = -4; // Old CUs doesn't support this query
    public static final int WEB_SERVER_VERSION_CHECKING = -3;
    public static final int WEB_SERVER_VERSION_NO_SD = -2;
    public static final int WEB_SERVER_VERSION_NO_FILE = -1;

	public static final int SIZE_OF_BYTE_BUFFER = 43;   // 43 = new format, 41 = old format

	private long mUid;                      // 32 bit
    private Version mFwVersion = new Version();
    private Version mHwVersion = new Version();
    private boolean mIsBootloader;
	private String mName = "";
	int mWebserverFileVersion;

	public void initFromByteBuffer(byte[] array, Offset offset){
		// Old layout is recognised only when exactly 41 bytes remain, so the record must end the
		// array; any other remaining length, such as 43, takes the new-format branch.
		final boolean isOldCuVersion = (array.length - offset.getValue() == 41);
		setUid(getU32(array, offset));
		setFwVersion(new Version(getU8(array, offset), getU8(array, offset)));
		setHwVersion(new Version(getU8(array, offset), getU8(array, offset)));
		// Any nonzero byte counts as bootloader mode.
		setBootloader(getU8(array, offset) != 0);
		setName(getString(array, offset, 32));
		// For new CU version we have the field that contains the Web server version
		if (isOldCuVersion) {
			setWebserverFileVersion(WEB_SERVER_VERSION_NOT_AVAILABLE);
		} else {
			// One byte after the name is skipped before the signed version is read.
			offset.increment(1);
			setWebserverFileVersion(getS16(array, offset));
		}
	}

	public void initFromByteBuffer(byte[] array, int offset){
		initFromByteBuffer(array, new Offset(offset));
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long serial) {
		mUid = serial;
	}

	public String getSerialString(){
		// Eight upper-case hex digits, zero-padded, e.g. uid 0xABC gives "00000ABC".
		return String.format("%08X", mUid);
	}

	public Version getFwVersion() {
		return mFwVersion;
	}

	public void setFwVersion(Version fwVersion) {
		mFwVersion = fwVersion;
	}

	public Version getHwVersion() {
		return mHwVersion;
	}

	public void setHwVersion(Version hwVersion) {
		mHwVersion = hwVersion;
	}

	public boolean isBootloader() {
		return mIsBootloader;
	}

	public void setBootloader(boolean isBootloader) {
		mIsBootloader = isBootloader;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getWebserverFileVersion() {
		return mWebserverFileVersion;
	}

	public void setWebserverFileVersion(int webserverFileVersion) {
		mWebserverFileVersion = webserverFileVersion;
	}
}
