/*
 * Holds the configuration record of one string and converts it to and from a fixed 24-byte binary
 * layout through DataConvert. Reading and writing share one Offset that each field advances, so a
 * caller can parse or write many records back to back with a single pointer. The three currents
 * travel as tenths of a unit in 16-bit fields, while the uid, time and range index travel as raw
 * integers. Any change to the field order must be made the same way in both initFromByteBuffer and
 * setByteBuffer, or records written by one will be misread by the other.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

public class CfgString {

    // constant
    static public final int SIZE_OF_BYTE_BUFFER = 6 * 4;
    static public String[] CURRENT_RANGE_STRINGS = { "-40A : 40A", "-300A : 300A" };

    // Attributes
    private long mUid = 0;
    private float mDischargeCurrent = 0;
    private int mDischargeTime = 0;
    private float mOverChargeCurrent = 0;
    private float mOverDischargeCurrent = 0;
    private int mCurrentRange = 0;

    public CfgString() {
    }

    // Initializes this object from a byte buffer, at offset ptr
    public void initFromByteBuffer(byte[] buff, DataConvert.Offset ptr) {

        // Parse buff
        setUid(DataConvert.getU32(buff, ptr));
        // The stored value is in tenths, so a raw 125 becomes 12.5.
        setDischargeCurrent((float) ((double) DataConvert.getU16(buff, ptr) / (double) 10));
        setDischargeTime(DataConvert.getU16(buff, ptr));
        setOverChargeCurrent((float) ((double) DataConvert.getU16(buff, ptr) / (double) 10));
        setOverDischargeCurrent((float) ((double) DataConvert.getU16(buff, ptr) / (double) 10));
        setCurrentRange(DataConvert.getU16(buff, ptr));
        // skip the remaining bytes of the record
        ptr.increment(10);
    }

    // Initializes this object from a byte buffer, at offset offsetInBuff
    public void initFromByteBuffer(byte[] buff, int offsetInBuff) {
        // A fresh Offset starting at offsetInBuff, so the caller never sees where parsing ended.
        DataConvert.Offset ptr = new DataConvert.Offset(offsetInBuff);
        // Parse buff
        initFromByteBuffer(buff, ptr);
    }

    // Writes this object into a byte buffer buff, at offset ptr
    public void setByteBuffer(byte[] buff, DataConvert.Offset ptr) {
        // Write variables into buff
        DataConvert.setU32(getUid(), buff, ptr);
        // The (int) cast truncates rather than rounds: 12.37 is stored as 123 and reads back as
        // 12.3.
        DataConvert.setU16((int) (getDischargeCurrent() * 10), buff, ptr);
        DataConvert.setU16(getDischargeTime(), buff, ptr);
        DataConvert.setU16((int) (getOverChargeCurrent() * 10), buff, ptr);
        DataConvert.setU16((int) (getOverDischargeCurrent() * 10), buff, ptr);
        DataConvert.setU16(getCurrentRange(), buff, ptr);
        // skip the remaining bytes of the record
        ptr.increment(10);
    }

    // parse the new object into Byte Buffer
    public byte[] getBytes() {
        // The buffer is exactly one record long, written from offset 0.
        byte[] buff = new byte[SIZE_OF_BYTE_BUFFER];
        setByteBuffer(buff, new DataConvert.Offset(0));
        return buff;
    }

    // Getter / Setter

    public long getUid() {
        return mUid;
    }

    public void setUid(long uid) {
        mUid = uid;
    }

    public float getDischargeCurrent() {
        return mDischargeCurrent;
    }

    public void setDischargeCurrent(float dischCurrent) {
        this.mDischargeCurrent = dischCurrent;
    }

    public int getDischargeTime() {
        return mDischargeTime;
    }

    public void setDischargeTime(int dischTime) {
        this.mDischargeTime = dischTime;
    }

    public float getOverChargeCurrent() {
        return mOverChargeCurrent;
    }

    public void setOverChargeCurrent(float overChargeCurrent) {
        this.mOverChargeCurrent = overChargeCurrent;
    }

    public float getOverDischargeCurrent() {
        return mOverDischargeCurrent;
    }

    public void setOverDischargeCurrent(float overDischargeCurrent) {
        this.mOverDischargeCurrent = overDischargeCurrent;
    }

    public int getCurrentRange() {
        return mCurrentRange;
    }

    public String getCurrentRangeString() {
        int val = getCurrentRange();
        // Index 0 gives the ±40A label and index 1 the ±300A label; any other value, such as one
        // read from a device, falls back to UNKNOWN.
        if (val >= 0 && val < CURRENT_RANGE_STRINGS.length) {
            return CURRENT_RANGE_STRINGS[val];
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * No range check is done here; getCurrentRangeString handles values outside the table.
     */
    public void setCurrentRange(int currentRange) {
        this.mCurrentRange = currentRange;
    }

}
