/*
 * Decodes a CU status record: unit ID, GSM signal strength, client state, operator name, a battery
 * voltage stored in hundredths of a volt (raw 1234 becomes 12.34), and up to three optional
 * trailing values (id, total and free SD size). The layout is chosen from how many bytes remain at
 * the start offset. Each trailing field is read only if four bytes are left, so shorter records
 * still parse. CLIENT_STATE maps the raw state byte to an enum, and getSignalStrengthString turns
 * the stored strength into a coarse label.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

import java.util.TreeMap;

public class StatusCu {

	public static final int SIZE_OF_BYTE_BUFFER = 48;

	// Unit ID (UID) (32-bit)
	private long mUid;
	// GSM signal strength
	private int mGsmSignalStrengthDbm;
	// Client status
	private CLIENT_STATE mClientState;
	// GSM operator name
	private String mGsmOperatorName;
	// CU supplying voltage (V)
	private double mVbat;
	// CU id
	private long mId;
	// Total size of the storage card, in kB
	private long mSdTotSizeKb;
	// Free size of the storage card, in kB
	private long mSdFreeSizeKb;

	public enum CLIENT_STATE {
		STATE_UNCONNECTED(0), STATE_IDLE(1), STATE_RTL(2), STATE_CONFIG(3), STATE_UNDEFINED(-1);
		private final int mValue;
		/**
		 * Filled once by the static block from values() and keyed by each state's wire value,
		 * including -1 for STATE_UNDEFINED.
		 */
		private static TreeMap<Integer, CLIENT_STATE> mMap;

		static {

			mMap = new TreeMap<Integer, CLIENT_STATE>();
			for (CLIENT_STATE state : values()) {
				mMap.put(new Integer(state.value()), state);
			}
		}

		CLIENT_STATE(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}

		/**
		 * Codes with no entry fall back to STATE_UNDEFINED instead of null; for example a state
		 * byte of 7 yields STATE_UNDEFINED.
		 */
		public static CLIENT_STATE lookup(int value) {
			CLIENT_STATE state = mMap.get(new Integer(value));
			if (state == null) {
				return CLIENT_STATE.STATE_UNDEFINED;
			} else {
				return state;
			}
		}
	}

	/**
	 * The old-format check must run before any read because it compares against the bytes
	 * remaining at the start offset. Exactly 72 remaining selects the 64-byte operator name, and
	 * any other length selects the 32-byte one, which moves every later field.
	 */
	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {

		// An old CU sends exactly 72 remaining bytes
		boolean isOldCuVersion = (buffer.length - (offset.getValue())) == 72;

		// Change unit id from unsigned int to long
		this.setUid(DataConvert.getU32(buffer, offset));

		this.setGsmSignalStrengthDbm(DataConvert.getU8(buffer, offset));

		// Change from int to symbolic enumeration type
		this.setClientState(CLIENT_STATE.lookup(DataConvert.getU8(buffer, offset)));

		// Old CU has longer gsm operator name
		if (isOldCuVersion) {
			this.setGsmOperatorName(DataConvert.getString(buffer, offset, 64));
		} else {
			this.setGsmOperatorName(DataConvert.getString(buffer, offset, 32));
		}

		// Vbat
		this.setVbat((double) DataConvert.getU16(buffer, offset) / 100.0);

		// id
		if ((buffer.length - (offset.getValue())) >= 4) {
			// When fewer than four bytes remain, each optional field keeps its earlier value,
			// which is 0 on a fresh object. The checks run in order, so a short record drops
			// fields from the end: the free SD size goes first, then the total size, then the id.
			this.setId(DataConvert.getU32(buffer, offset));
		}

		// Total SD size
		if ((buffer.length - (offset.getValue())) >= 4) {
			this.setSdTotSizeKb(DataConvert.getU32(buffer, offset));
		}

		// Free SD size
		if ((buffer.length - (offset.getValue())) >= 4) {
			this.setSdFreeSizeKb(DataConvert.getU32(buffer, offset));
		}
	}

	public void initFromByteBuffer(byte[] buffer, int offset) {
		this.initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}
	
	// Setters and getters

	public int getGsmSignalStrengthDbm() {
		return mGsmSignalStrengthDbm;
	}

	public void setGsmSignalStrengthDbm(final int gsmSignalStrengthDbm) {
		this.mGsmSignalStrengthDbm = gsmSignalStrengthDbm;
	}

	/**
	 * Returns signal strength text string
	 */
	public String getSignalStrengthString() {

		// A larger stored value means a weaker signal, and each threshold is strict: 90 gives
		// "Average", 113 gives "Poor", 114 gives "No signal", and 75 or less gives "Excellent".
		if (this.mGsmSignalStrengthDbm > 113)
			return "No signal";
		else if (this.mGsmSignalStrengthDbm > 95)
			return "Poor";
		else if (this.mGsmSignalStrengthDbm > 85)
			return "Average";
		else if (this.mGsmSignalStrengthDbm > 75)
			return "Good";
		else
			return "Excellent";
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
	}

	public CLIENT_STATE getClientState() {
		return mClientState;
	}

	public void setClientState(CLIENT_STATE clientStatus) {
		this.mClientState = clientStatus;
	}

	public String getGsmOperatorName() {
		return mGsmOperatorName;
	}

	public void setGsmOperatorName(String gsmOperatorName) {
		this.mGsmOperatorName = gsmOperatorName;
	}

	public double getVbat() {
		return mVbat;
	}

	public void setVbat(final double vbat) {
		mVbat = vbat;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public long getSdTotSizeKb() {
		return mSdTotSizeKb;
	}

	public void setSdTotSizeKb(long sdTotSizeKb) {
		this.mSdTotSizeKb = sdTotSizeKb;
	}

	public long getSdFreeSizeKb() {
		return mSdFreeSizeKb;
	}

	public void setSdFreeSizeKb(long sdFreeSizeKb) {
		this.mSdFreeSizeKb = sdFreeSizeKb;
	}

	// Debug
	@Override
	public String toString() {
		return "ID=" + getId() + ". Client state=" + getClientState() + ", GSM signal strenght=" + getGsmSignalStrengthDbm()
				+ ", GsmOperator name=" + getGsmOperatorName() + ", SD tot size= " + getSdTotSizeKb() + "kB" + ", SD free size= "
				+ getSdFreeSizeKb() + "kB";
	}
}
