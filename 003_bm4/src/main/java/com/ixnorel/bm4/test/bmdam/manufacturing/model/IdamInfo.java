/*
 * Decodes an IDAM record the same way as the DAM one: a signed RSSI byte, a type byte mapped
 * through BmdamType.lookup, a SampleDataIdam block read with its flag set to true, then an
 * optional high and low version pair. Every buffer constructor ends in the Offset-based
 * initFromByteBuffer, whose reads share and advance one Offset.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

public class IdamInfo {
    int mRssiCuToDam;
    BmdamType mIdamType;
    SampleDataIdam mSampleDataIdam = new SampleDataIdam();
    /**
     * Default kept when fewer than two bytes follow the sample data, so such records report 1.10;
     * the no-argument constructor also leaves it.
     */
    Version mVersion = new Version(1,10);
    
    public IdamInfo() {}
    
    public IdamInfo( byte[] buffer, DataConvert.Offset offset) {
        initFromByteBuffer(buffer,offset);
    }

    public IdamInfo( byte[] buffer, int offset) {
        initFromByteBuffer(buffer,offset);
    }
    
    public void initFromByteBuffer(byte[] buffer, int offset) {
        initFromByteBuffer(buffer, new DataConvert.Offset(offset));
    }
    
    public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
        mRssiCuToDam = DataConvert.getS8(buffer,offset);
        mIdamType = BmdamType.lookup(DataConvert.getU8(buffer,offset));
        mSampleDataIdam.initFromByteBuffer(buffer,offset,true);
        // The version is read high byte first, and a buffer that ends right after the sample data
        // leaves the default in place.
        if(buffer.length>=offset.getValue()+2) {
            int verHi = DataConvert.getU8(buffer,offset);
            int verLo = DataConvert.getU8(buffer,offset);
            mVersion = new Version(verHi,verLo);
        }
    }

    public int getRssiCuToDam() {
        return mRssiCuToDam;
    }   
    
    public SampleDataIdam getSampleDataIdam() {
        return mSampleDataIdam;
    }    
    
    public BmdamType getIdamType() {
        return mIdamType;
    }   
    
    public Version getVersion() {
        return mVersion;
    }   
    
    public String toString() {
        String str = "";
        str+="RssiCuToDam="+mRssiCuToDam;
        str+=",Idam type="+mIdamType;
        str+=",SampleDataIdam="+mSampleDataIdam;
        str+=",Version="+mVersion;
        return str;
    }
}
