/*
 * Adds an RTC timestamp to an IDAM sample. Each parser first reads a 32-bit counter into a new
 * Rtc, then passes the same Offset to the SampleDataIdam parser for the sample values.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;

public class SampleDataIdamTag extends SampleDataIdam {
	
    /**
     * Stays null until a parser or setRtc runs, and toString dereferences it, so a parse must come
     * first.
     */
    private Rtc mRtc;
    
    public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
    {
        //Extract Rtc
        this.setRtc(new Rtc(DataConvert.getU32(byteBuffer, offset)));

        //Extract the rest
        super.initFromByteBuffer(byteBuffer, offset);

        return;
    }

    /**
     * The RTC counter, then the samples with or without temperature.
     */
    public void initFromByteBuffer(byte [] byteBuffer, Offset offset, boolean withTemperature)
    {
        // A fresh Rtc is created on each parse, so an Rtc obtained earlier from getRtc keeps the
        // old time.
        this.setRtc(new Rtc(DataConvert.getU32(byteBuffer, offset)));
        super.initFromByteBuffer(byteBuffer, offset, withTemperature);
    }

    public void initFromByteBuffer(byte [] byteBuffer, int offset)
    {
        initFromByteBuffer(byteBuffer, new Offset(offset));
        return;
    }

	public Rtc getRtc() {
		return mRtc;
	}

	public void setRtc(Rtc rtc) {
		this.mRtc = rtc;
	}
    public String toString() {
    	String returnValue = mRtc.toString();
    	returnValue += ", " + super.toString();
    	return returnValue;
    }   
}
