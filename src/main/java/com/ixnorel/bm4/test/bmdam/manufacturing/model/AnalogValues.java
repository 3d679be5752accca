/*
 * Turns two consecutive unsigned 16-bit readings, current first and clamp voltage second, into
 * scaled doubles read through a shared Offset.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.common.lib.DataConvert;

public class AnalogValues {
    public static final int SIZE_OF_BYTE_BUFFER = 4;
    private double mMeasI;
    private double mClampMeasU;
    
    public AnalogValues( byte[] buffer, DataConvert.Offset offset) {
        initFromByteBuffer(buffer,offset);
    }

    public AnalogValues( byte[] buffer, int offset) {
        initFromByteBuffer(buffer,offset);
    }
    
    public void initFromByteBuffer(byte[] buffer,DataConvert.Offset offset) {
        // Both fields scale the raw value by 3.3/4095 times a factor, so a raw 4095 gives 0.2*3.3
        // = 0.66 here and 4.3*3.3 = 14.19 on the next line.
        mMeasI = 0.2*DataConvert.getU16(buffer, offset)*3.3/4095;
        mClampMeasU = 4.3*DataConvert.getU16(buffer, offset)*3.3/4095;
    }

    public void initFromByteBuffer(byte[] buffer,int offset) {
        initFromByteBuffer(buffer, new DataConvert.Offset(offset));
    }
       
    public double getMeasI() {
        return mMeasI;
    }

    public double getClampMeasU() {
        return mClampMeasU;
    }
    
    public String toString() {
        String str = "";
        // mMeasI is multiplied by 1000 and printed without decimals, so 0.66 shows as 660mA.
        str+=String.format(", MEAS_I=%.0fmA", mMeasI*1000);
        str+=String.format(", CLAMP_U=%.3fV", mClampMeasU);
        return str;
    }
}
