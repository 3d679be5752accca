/*
 * Decodes one fixed-size slot record from a byte buffer: a header holding the type byte,
 * device-type byte, 16-bit handle and 32-bit uid, then a payload whose parser is chosen by the
 * type. On a freshly built slot, only the tag field matching the type gets filled and the other
 * two stay null. The caller's Offset is set to the slot's end however many bytes the payload
 * parser read, so slots can be decoded back to back. toString uses the same type switch to print
 * the matching tag.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

import java.util.TreeMap;

public class DataSlot {
	// Slot type identifiers
	public enum TYPE_ID {
		/**
		 * Each constant pairs its wire code with an RTL flag; RTL and non-RTL codes share one
		 * payload parser and differ only in isRtl().
		 */
		EVENT(1, false), 
		IDAM_SAMPLE_DATA_WITHOUT_TEMP(2, false), 
		DAM_SAMPLE_DATA(3, false), 
		IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP(4, true), 
		DAM_SAMPLE_DATA_RTL(5, true), 
		IDAM_SAMPLE_DATA_WITH_TEMP(6, false),
		IDAM_SAMPLE_DATA_RTL_WITH_TEMP(7, true),
		/**
		 * Unknown codes map to this constant, so a type byte of 9 yields UNDEFINED: no tag is
		 * built, but the offset still advances by a full slot.
		 */
		UNDEFINED(0xFFFF, false); 

		private final int mValue;
		private final boolean mIsRtl;
		/**
		 * Filled once from values() in the static block below, so every constant, UNDEFINED
		 * included, can be found by its code.
		 */
		private static TreeMap<Integer, TYPE_ID> mMap = new TreeMap<Integer, TYPE_ID>();

		static {
			for (TYPE_ID e : TYPE_ID.values()) {
				mMap.put(new Integer(e.value()), e);
			}
		}

		private TYPE_ID(final int value, final boolean isRtl) {
			this.mValue = value;
			this.mIsRtl = isRtl;
		}

		public int value() {
			return mValue;
		}

		public static TYPE_ID lookup(final int value) {
			TYPE_ID o = mMap.get(new Integer(value));
			if (o == null) {
				return UNDEFINED;
			}
			return o;
		}
		
		public boolean isRtl () {
	    	return mIsRtl;
	    }
	}

	private TYPE_ID mTypeId = TYPE_ID.UNDEFINED;
	DeviceType mDeviceType;
	private int mHandle;
	private long mUid;
	private EventTag mEventTag;
	private SampleDataIdamTag mSampleDataStringTag;
	private SampleDataDamTag mSampleDataDamTag;

	public static final int SIZE_OF_BYTE_BUFFER = 32;

	public DataSlot() {

	}

	/**
	 * Shallow copy: the tag objects are shared by reference between this slot and the source slot.
	 */
	public DataSlot(DataSlot toClone) {
		this.mTypeId = toClone.mTypeId;
		this.mDeviceType = toClone.mDeviceType;
		this.mHandle = toClone.mHandle;
		this.mUid = toClone.mUid;
		this.mEventTag = toClone.mEventTag;
		this.mSampleDataStringTag = toClone.mSampleDataStringTag;
		this.mSampleDataDamTag = toClone.mSampleDataDamTag;
	}

	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
		// Captured before the header reads so the final jump is measured from the slot start, not
		// from wherever the payload parser stopped.
		int startOffset = offset.getValue();
		setTypeId(DataSlot.TYPE_ID.lookup(DataConvert.getU8(buffer, offset)));
		setDeviceType(DeviceType.lookup(DataConvert.getU8(buffer, offset)));
		setHandle(DataConvert.getU16(buffer, offset));
		setUid(DataConvert.getU32(buffer, offset));

		// Only the two WITH_TEMP types pass true to the Idam tag parser; the other Idam types pass
		// false.
		switch (mTypeId) {
		case EVENT:
			mEventTag = new EventTag();
			mEventTag.initFromByteBuffer(buffer, offset);
			break;
		case IDAM_SAMPLE_DATA_WITHOUT_TEMP:
			mSampleDataStringTag = new SampleDataIdamTag();
			mSampleDataStringTag.initFromByteBuffer(buffer, offset, false);
			break;
		case DAM_SAMPLE_DATA:
			mSampleDataDamTag = new SampleDataDamTag();
			mSampleDataDamTag.initFromByteBuffer(buffer, offset);
			break;
		case IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP:
			mSampleDataStringTag = new SampleDataIdamTag();
			mSampleDataStringTag.initFromByteBuffer(buffer, offset, false);
			break;
		case DAM_SAMPLE_DATA_RTL:
			mSampleDataDamTag = new SampleDataDamTag();
			mSampleDataDamTag.initFromByteBuffer(buffer, offset);
			break;
		case IDAM_SAMPLE_DATA_WITH_TEMP:
			mSampleDataStringTag = new SampleDataIdamTag();
			mSampleDataStringTag.initFromByteBuffer(buffer, offset, true);
			break;
		case IDAM_SAMPLE_DATA_RTL_WITH_TEMP:
			mSampleDataStringTag = new SampleDataIdamTag();
			mSampleDataStringTag.initFromByteBuffer(buffer, offset, true);
				break;			
		}
		// Always move to the end of the slot, whatever its type.
		offset.setValue(startOffset + SIZE_OF_BYTE_BUFFER);
	}

	/**
	 * The int is wrapped in a new Offset, so the caller never sees the advanced position.
	 */
	public void initFromByteBuffer(byte[] buffer, int offset) {
		initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	public TYPE_ID getTypeId() {
		return mTypeId;
	}

	public void setTypeId(TYPE_ID typeId) {
		this.mTypeId = typeId;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.mDeviceType = deviceType;
	}

	public int getHandle() {
		return mHandle;
	}

	public void setHandle(int handle) {
		this.mHandle = handle;
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
	}

	public EventTag getEventTag() {
		return mEventTag;
	}

	public void setEventTag(EventTag eventTag) {
		this.mEventTag = eventTag;
	}

	public SampleDataIdamTag getSampleDataStringTag() {
		return mSampleDataStringTag;
	}

	public void setSampleDataStringTag(SampleDataIdamTag sampleDataStringTag) {
		this.mSampleDataStringTag = sampleDataStringTag;
	}

	public SampleDataDamTag getSampleDataDamTag() {
		return mSampleDataDamTag;
	}

	public void setSampleDataDamTag(SampleDataDamTag sampleDataDamTag) {
		this.mSampleDataDamTag = sampleDataDamTag;
	}

	public String toString() {
		String str = "";

		// The uid is printed as eight zero-padded hex digits, e.g. 0x1A2B gives "00001A2B".
		str += mTypeId + " " + mDeviceType + String.format(" %08X", getUid())
				+ " - ";

		switch (mTypeId) {
		case EVENT:
			str += mEventTag;
			break;
		case IDAM_SAMPLE_DATA_WITHOUT_TEMP:
			str += mSampleDataStringTag;
			break;
		case DAM_SAMPLE_DATA:
			str += mSampleDataDamTag;
			break;
		case IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP:
			str += mSampleDataStringTag;
			break;
		case DAM_SAMPLE_DATA_RTL:
			str += mSampleDataDamTag;
			break;
		case IDAM_SAMPLE_DATA_WITH_TEMP:
			str += mSampleDataStringTag;
			break;
		case IDAM_SAMPLE_DATA_RTL_WITH_TEMP:
			str += mSampleDataStringTag;
			break;
		// UNDEFINED lands here and appends nothing, so the text ends with " - ".
		default:
		}
		return str;
	}
}
