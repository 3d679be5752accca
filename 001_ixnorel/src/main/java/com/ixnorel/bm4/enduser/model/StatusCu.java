/*
 * Parses a status record from a byte buffer into an identifier, a signal strength, a client state,
 * an operator name, a battery voltage and an optional id, and turns the signal strength into a
 * text label. initFromByteBuffer picks one of two record layouts from the bytes remaining, then
 * reads the fields in a fixed order through one shared Offset. CLIENT_STATE.lookup maps the raw
 * state byte to an enum value.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

import java.util.TreeMap;

public class StatusCu {

	/**
	 * With a 32-byte operator name, the fields before the id take 4+1+1+32+2 = 40 bytes, and the
	 * trailing 4-byte id makes 44.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 44;
	
	public static enum CLIENT_STATE {
		STATE_UNCONNECTED(0),
		STATE_IDLE(1),
		STATE_RTL(2),
		STATE_CONFIG(3),
		STATE_UNDEFINED(-1);

		private final int mValue;
		CLIENT_STATE(int value) {
			this.mValue = value;
		}

		public int value() {
			return mValue;
		}

		private static TreeMap<Integer, CLIENT_STATE> mMap = new TreeMap<Integer, CLIENT_STATE>();
		static {
			for (StatusCu.CLIENT_STATE event : values()) {
				mMap.put(new Integer(event.value()), event);
			}
		}

		/**
		 * A number that is not in the map, for example 7, yields STATE_UNDEFINED rather than null.
		 */
		public static CLIENT_STATE lookup(int value) {
			CLIENT_STATE event = mMap.get(new Integer(value));
			if (event == null) {
				return STATE_UNDEFINED;
			}
			else {
				return event;
			}
		}
	}
	
	private long mUid;
	private int mGsmSignalStrengthDbm;
	private CLIENT_STATE mClientState;
	private String mGsmOperatorName;
	private double mVbat;
	private long mId;

	public StatusCu() {
	}

	//All integer values are unsigned
	public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
	{
		// The older layout carries a 64-byte name, so its fields total 4+1+1+64+2 = 72 bytes.
		// Exactly 72 remaining bytes select it, and any other length is read with a 32-byte name.
		final boolean OLD_CU_VERSION = ((byteBuffer.length - offset.getValue()) == 72);
		this.setUid(DataConvert.getU32(byteBuffer, offset));
		this.setGsmSignalStrengthDbm(DataConvert.getU8(byteBuffer, offset));
		this.setClientState(CLIENT_STATE.lookup(DataConvert.getU8(byteBuffer, offset)));
		if(OLD_CU_VERSION) {
			this.setGsmOperatorName(DataConvert.getString(byteBuffer, offset, 64));
		} else {
			this.setGsmOperatorName(DataConvert.getString(byteBuffer, offset, 32));
		}
		// Battery voltage arrives in hundredths, so a raw 1234 becomes 12.34.
		this.setVbat( DataConvert.getU16(byteBuffer, offset) / 100.0 );
		// The id is read only when at least four bytes remain. Otherwise mId keeps its previous
		// value, which is 0 on a new object.
		if((byteBuffer.length - offset.getValue()) >= 4) {
			this.setId(DataConvert.getU32(byteBuffer, offset));
		}
		return;
	}

	public void initFromByteBuffer(byte [] byteBuffer, int offset)
	{
		initFromByteBuffer(byteBuffer, new Offset(offset));
	}
	
	public int getGsmSignalStrengthDbm() {
		return mGsmSignalStrengthDbm;
	}

	public void setGsmSignalStrengthDbm(int gsmSignalStrengthDbm) {
		this.mGsmSignalStrengthDbm = gsmSignalStrengthDbm;
	}

	/**
	 * Larger numbers mean a weaker signal: above 113 is no signal, 96 to 113 poor, 86 to 95
	 * average, 76 to 85 good, and 75 or less excellent, so 90 gives "Average".
	 */
	public String getSignalStrengthString() {
		if (mGsmSignalStrengthDbm > 113) {
			return "No signal";
		} else if (mGsmSignalStrengthDbm > 95) {
			return "Poor";
		} else if (mGsmSignalStrengthDbm > 85) {
			return "Average";
		} else if (mGsmSignalStrengthDbm > 75) {
			return "Good";
		} else {
			return "Excellent";
		}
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

	public void setVbat(double vbat) {
		this.mVbat = vbat;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}
	
	@Override
	public String toString() {
		String info = new StringBuilder("ID=").append(getId())
			.append(". Client state=").append(getClientState())
			.append(", GSM signal strenght=").append(getGsmSignalStrengthDbm())
			.append(", GsmOperator name=").append(getGsmOperatorName()).toString();
		return info;
	}	
}
