/*
 * Parses a device discovery reply: uid, firmware and hardware versions, bootloader flag, a
 * 32-character name, then an optional webserver file version and CU variant. The optional fields
 * are first set to defaults (not available, Full) and then overwritten if the buffer holds them.
 * Any exception while reading them is swallowed, so a shorter reply keeps the defaults. CU_VARIANT
 * maps 32-bit codes to variants through a static map, like DataSlot's type enum.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

import java.util.TreeMap;

public class DiscoverDescriptor {
	public enum CU_VARIANT {
		CU_VARIANT_FULL (0x00000000L, "Full"), 
		CU_VARIANT_LITE (0x79A37BC0L, "Lite"), 
		CU_VARIANT_SNIFFER(0x483954ABL, "Sniffer"), 
		/**
		 * Any code missing from the map resolves to this constant.
		 */
		CU_VARIANT_UNKNOWN(-1L, "Unknown");
		
		private final long mValue;
		private final String mName;
		
		private static TreeMap<Long, CU_VARIANT> mMap = new TreeMap<Long, CU_VARIANT>();

		static {
			for (CU_VARIANT e : CU_VARIANT.values()) {
				mMap.put(new Long(e.value()), e);
			}
		}

		private CU_VARIANT(final long value, final String name) {
			this.mValue = value;
			this.mName = name;
		}

		public long value() {
			return mValue;
		}

		public static CU_VARIANT lookup(final long value) {
			CU_VARIANT o = mMap.get(new Long(value));
			if (o == null) {
				return CU_VARIANT_UNKNOWN;
			}
			return o;
		}
		
		/**
		 * Returns the display name, so a Lite device prints "Lite" rather than the constant name.
		 */
		public String toString () {
	    	return mName;
	    }
	}

	public final static int WEB_SERVER_VERSION_NOT_AVAILABLE = -4;
	private Version mFwVersion = new Version();
	private Version mHwVersion = new Version();
	private long mUid;
	private boolean mIsBootloader;
	private String mName = "";
	/**
	 * Stays null until initFromByteBuffer runs.
	 */
	private CU_VARIANT mVariant;
	public static final int SIZE_OF_BYTE_BUFFER = 43;     
	public final static int WEB_SERVER_VERSION_CHECKING = -3;
	public final static int WEB_SERVER_VERSION_NO_SD = -2;
	public final static int WEB_SERVER_VERSION_NO_FILE = -1;
	int mWebserverFileVersion; 
	// Webserver file version
		// -4: not available
		// -3: checking
		// -2: No SD
		// -1: No file
		// otherwise: version

	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
		setUid(DataConvert.getU32(buffer, offset));
		setFwVersion(new Version(DataConvert.getU8(buffer, offset), DataConvert
				.getU8(buffer, offset)));
		setHwVersion(new Version(DataConvert.getU8(buffer, offset), DataConvert
				.getU8(buffer, offset)));
		setBootloader(DataConvert.getU8(buffer, offset) != 0);
		setName(DataConvert.getString(buffer, offset, 32));
		setWebserverFileVersion(WEB_SERVER_VERSION_NOT_AVAILABLE);
		setVariant (CU_VARIANT.CU_VARIANT_FULL);
		try {
			// One byte is skipped between the name and the signed 16-bit webserver version.
			offset.increment(1);
			// If this read succeeds but the variant read throws, the version is kept while the
			// variant stays Full.
			setWebserverFileVersion(DataConvert.getS16(buffer, offset));
			setVariant (CU_VARIANT.lookup(DataConvert.getU32(buffer, offset)));
		} catch (Exception e) {
			// Webserver file version and variant not available
		}
	}

	public void initFromByteBuffer(byte[] buffer, int offset) {
		initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
	}

	/**
	 * Formats the uid as eight zero-padded hex digits, e.g. 0xABC gives "00000ABC".
	 */
	public String getSerialString() {
		return String.format("%08X", mUid);
	}

	public Version getFwVersion() {
		return mFwVersion;
	}

	public void setFwVersion(Version fwVersion) {
		this.mFwVersion = fwVersion;
	}

	public Version getHwVersion() {
		return mHwVersion;
	}

	public void setHwVersion(Version hwVersion) {
		this.mHwVersion = hwVersion;
	}

	public boolean isBootloader() {
		return mIsBootloader;
	}

	public void setBootloader(boolean isBootloader) {
		this.mIsBootloader = isBootloader;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}

	public int getWebserverFileVersion() {
		return mWebserverFileVersion;
	}
	
	public void setWebserverFileVersion(int webserverFileVersion) {
		this.mWebserverFileVersion = webserverFileVersion;
	}

	public CU_VARIANT getVariant() {
		return mVariant;
	}
	public void setVariant(CU_VARIANT variant) {
		this.mVariant= variant;
	}	
}
