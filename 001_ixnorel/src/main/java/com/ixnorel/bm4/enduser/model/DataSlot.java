/*
 * Decodes one fixed 32-byte slot record from a byte array into a typed entry: a header of type id,
 * device type, handle and uid, followed by a payload handled by one of three tag classes chosen by
 * the type id. initFromByteBuffer reads the header through a shared Offset and passes that same
 * Offset to the chosen tag's parser. It then moves the Offset to exactly 32 bytes past the start,
 * so callers can read consecutive slots. Only the tag matching the type id is created by decoding,
 * and toString prints the header plus that tag.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert.Offset;

import static com.ixnorel.common.lib.DataConvert.getU16;
import static com.ixnorel.common.lib.DataConvert.getU32;
import static com.ixnorel.common.lib.DataConvert.getU8;

import java.util.TreeMap;

public class DataSlot {

	/**
	 * Maps wire codes to constants; lookup returns UNDEFINED for any unlisted code, e.g.
	 * lookup(0x0004) gives UNDEFINED, so callers never receive null.
	 */
	public enum TYPE_ID {
		EVENT(0x0001),
		IDAM_SAMPLE_DATA(0x0002),
		DAM_SAMPLE_DATA(0x0003),
		UNDEFINED(0xFFFF);

	    private final int mValue;
	    /**
	     * Filled once by the static block below; the four values are distinct, so each key maps to
	     * exactly one constant.
	     */
	    private static TreeMap<Integer, TYPE_ID> mMap = new TreeMap<Integer, TYPE_ID>();

	    private TYPE_ID(int value) { this.mValue = value;}
		public int value() { return mValue; }

	    static {
	        for (TYPE_ID item : TYPE_ID.values())
	            mMap.put(new Integer(item.value()), item);
	    }

	    public static TYPE_ID lookup(int val)
		    {
		        TYPE_ID item = mMap.get(new Integer(val));
		        // To avoid NullPointerException
		        if(item == null) return UNDEFINED;
		        return item;
		    }
	}

	/**
	 * Fixed slot stride: initFromByteBuffer always leaves the offset this many bytes after where
	 * it started.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 32;

	private TYPE_ID mTypeId = TYPE_ID.UNDEFINED;
	DeviceType mDeviceType;
	private int mHandle;
	private long mUid;

	private EventTag mEventTag;

	private SampleDataIdamTag mSampleDataStringTag;

	private SampleDataDamTag mSampleDataDamTag;


	// Create new DataSlot from another DataSlot (Clone)
	public DataSlot(DataSlot toClone){
		// Field-by-field copy of references, so the tag objects are shared with the source and
		// changes made through a tag are seen by both slots.
		mTypeId = toClone.mTypeId;
		mDeviceType = toClone.mDeviceType;
		mHandle = toClone.mHandle;
		mUid = toClone.mUid;
		mEventTag = toClone.mEventTag;
		mSampleDataStringTag = toClone.mSampleDataStringTag;
		mSampleDataDamTag = toClone.mSampleDataDamTag;
	}

	public DataSlot() {
	}

	public void initFromByteBuffer(byte[] array, Offset offset){
		// Saved so the final seek is measured from the slot start, whatever number of bytes the
		// header and tag actually consumed.
		final int startOffset = offset.getValue();

		// mTypeId must be set here, before the switch below reads it.
		setTypeId(DataSlot.TYPE_ID.lookup(getU8(array, offset)));
		setDeviceType(DeviceType.lookup(getU8(array, offset)));

		setHandle(getU16(array, offset));
		setUid(getU32(array, offset));

		// Only the payload for the decoded type is parsed; for UNDEFINED nothing past the header
		// is read, and on a reused instance the tag fields not chosen keep their earlier objects.
		switch(mTypeId){
		case DAM_SAMPLE_DATA:
			mSampleDataDamTag = new SampleDataDamTag();
			mSampleDataDamTag.initFromByteBuffer(array, offset);
			break;
		case EVENT:
			mEventTag = new EventTag();
			mEventTag.initFromByteBuffer(array, offset);
			break;
		case IDAM_SAMPLE_DATA:
			mSampleDataStringTag = new SampleDataIdamTag();
			mSampleDataStringTag.initFromByteBuffer(array, offset);
			break;
		default:
			break;
		}

		// Consumes the full 32 byte buffer even if it is only partially used
		offset.setValue(startOffset + SIZE_OF_BYTE_BUFFER);
	}

	/**
	 * The Offset created here is not returned, so a caller using this overload cannot see where
	 * the slot ended.
	 */
	public void initFromByteBuffer(byte[] array, int offset){
		initFromByteBuffer(array, new Offset(offset));
	}

	public EventTag getEventTag() {
		return mEventTag;
	}

	public void setEventTag(EventTag eventTag) {
		mEventTag = eventTag;
	}

	public TYPE_ID getTypeId() {
		return mTypeId;
	}

	public void setTypeId(TYPE_ID typeId) {
		mTypeId = typeId;
	}

	public int getHandle() {
		return mHandle;
	}

	public void setHandle(int handle) {
		mHandle = handle;
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		mUid = uid;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		mDeviceType = deviceType;
	}

	public SampleDataIdamTag getSampleDataStringTag() {
		return mSampleDataStringTag;
	}

	public void setSampleDataStringTag(SampleDataIdamTag sampleDataStringTag) {
		mSampleDataStringTag = sampleDataStringTag;
	}

	public SampleDataDamTag getSampleDataDamTag() {
		return mSampleDataDamTag;
	}

	public void setSampleDataDamTag(SampleDataDamTag sampleDataDamTag) {
		mSampleDataDamTag = sampleDataDamTag;
	}

	@Override
	public String toString() {
		String str = "";
		// The uid is shown as 8 upper-case hex digits, e.g. 0xABC prints as "00000ABC".
		str += mTypeId + " " + mDeviceType + String.format(" %08X", getUid()) + " - ";
		// Appends only the tag that matches the type id; if that tag was never set, it prints as
		// "null".
		switch(mTypeId){
		case EVENT:
        	str += mEventTag;
        	break;
        case IDAM_SAMPLE_DATA:
        	str += mSampleDataStringTag;
        	break;
        case DAM_SAMPLE_DATA:
        	str += mSampleDataDamTag;
        	break;
        default:
        	// UNDEFINED buffer type - Data is void
            break;
    	}
		return str;
	}

}
