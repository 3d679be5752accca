/*
 * Decodes a DAM record from a byte buffer: a signed RSSI byte, a type byte mapped through
 * BmdamType.lookup, a SampleDataDam block, then an optional two-byte version. Every buffer
 * constructor and the int-offset overload end in the Offset-based initFromByteBuffer, which reads
 * these fields in fixed order from one shared Offset, so each read starts where the previous one
 * ended.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

public class DamInfo {
    public static final int SIZE_OF_BYTE_BUFFER = 20;
    int mRssiCuToDam;
    BmdamType mDamType;
    SampleDataDam mSampleDataDam = new SampleDataDam();
    /**
     * Kept when the buffer has no room for the version bytes, so such a record reports 1.6; the
     * no-argument constructor also leaves it.
     */
    Version mVersion = new Version(1, 6);
    
    public DamInfo() {}
    
    public DamInfo( byte[] buffer, DataConvert.Offset offset) {
        initFromByteBuffer(buffer,offset);
    }

    public DamInfo( byte[] buffer, int offset) {
        initFromByteBuffer(buffer,offset);
    }
        
    public void initFromByteBuffer(byte[] buffer, int offset) {
        initFromByteBuffer(buffer, new DataConvert.Offset(offset));
    }
    
    public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
        mRssiCuToDam = DataConvert.getS8(buffer,offset);
        mDamType = BmdamType.lookup(DataConvert.getU8(buffer,offset));
        mSampleDataDam.initFromByteBuffer(buffer,offset);
        // Reads the version only if two bytes remain: in a 20-byte buffer with the offset at 18,
        // 20 >= 20 and both bytes are read; at 19 the default stays.
        if(buffer.length>=offset.getValue()+2) {
            int verHi = DataConvert.getU8(buffer,offset);
            int verLo = DataConvert.getU8(buffer,offset);
            mVersion = new Version(verHi,verLo);
        }
    }

    public int getRssiCuToDam() {
        return mRssiCuToDam;
    }
    
    public BmdamType getDamType() {
        return mDamType;
    }   
    
    public SampleDataDam getSampleDataDam() {
        return mSampleDataDam;
    }    
    
    public Version getVersion() {
        return mVersion;
    }    
    
    public String toString() {
        String str = "";
        str+="RssiCuToDam="+mRssiCuToDam;
        str+=",Dam type="+mDamType;
        str+=",SampleDataDam="+mSampleDataDam;
        str+=",Version="+mVersion;
        return str;
    }
}
