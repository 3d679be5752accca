/*
 * Holds one battery-string configuration record and converts it to and from a fixed 24-byte
 * layout. The three currents are kept as floats but travel as whole tenths: reading divides the
 * raw value by 10, and writing multiplies by 10 and truncates. Both directions skip four trailing
 * reserved bytes, so an Offset shared across several records stays aligned. getCurrentRangeString
 * turns the stored range index into a label from CURRENT_RANGE_STRINGS.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

public class CfgString

{
	public static final int SIZE_OF_BYTE_BUFFER = 24;
	/**
	 * Position in this array is the stored current range index, so reordering entries changes
	 * which label each stored value shows.
	 */
	public static String[] CURRENT_RANGE_STRINGS = 
	{
		"APPA30T: -40A ... 40A",
		"APPA30T: -300A ... 300A",
		"APPA32: -100A ... 100A", 
		"APPA32: -600A ... 600A", 
	};
	
	private long					mUid 					= 0;
	private float 					mDischargeCurrent 		= 0;
	private int 					mDischargeTime 			= 0;
	private float 					mOverChargeCurrent 		= 0;
	private float 					mOverDischargeCurrent 	= 0;
	/**
	 * Has no initializer, so a fresh object holds 0 and getCurrentRangeString returns the first
	 * label until a value is set or read.
	 */
	private int 					mCurrentRange;

	
	private int						mAutoRtlCurrent			= 0;
	private int						mAutoRtlTimer			= 0;
	private int 					mVoltageVariationMax	= 0;

	//======  R E A D  =======
	public void initFromByteBuffer(byte[] byteBuffer,DataConvert.Offset offset)
	{
		setUid(DataConvert.getU32(byteBuffer,offset));
		// Raw tenths become a float: a stored 125 gives 12.5.
		setDischargeCurrent((float)(DataConvert.getU16(byteBuffer,offset)/10.0));
		setDischargeTime(DataConvert.getU16(byteBuffer,offset));
		setOverChargeCurrent((float)(DataConvert.getU16(byteBuffer,offset)/10.0));
		setOverDischargeCurrent((float)(DataConvert.getU16(byteBuffer,offset)/10.0));
		setCurrentRange(DataConvert.getU16(byteBuffer,offset));
		setAutoRtlCurrent(DataConvert.getU16(byteBuffer,offset));
		setAutoRtlTimer(DataConvert.getU16(byteBuffer,offset));
		setVoltageVariationMax(DataConvert.getU16(byteBuffer,offset));
		// 4 reserved bytes
		offset.increment(4);
	}

	public void initFromByteBuffer(byte[] byteBuffer,int offset)
	{
		initFromByteBuffer(byteBuffer,new DataConvert.Offset(offset));
	}

	//======  W R I T E  =======
	public void setByteBuffer(byte[] byteBuffer,DataConvert.Offset offset)
	{
		DataConvert.setU32(getUid(),byteBuffer,offset);
		// Scaling then casting truncates toward zero. 12.5 becomes 125, but 12.34 becomes 123, so
		// a value with more than one decimal loses precision on write.
		DataConvert.setU16((int)(getDischargeCurrent()*10f),byteBuffer,offset);
		DataConvert.setU16(getDischargeTime(),byteBuffer,offset);
		DataConvert.setU16((int)(getOverChargeCurrent()*10f),byteBuffer,offset);
		DataConvert.setU16((int)(getOverDischargeCurrent()*10f),byteBuffer,offset);
		DataConvert.setU16(getCurrentRange(),byteBuffer,offset);
		DataConvert.setU16(getAutoRtlCurrent(),byteBuffer,offset);
		DataConvert.setU16(getAutoRtlTimer(),byteBuffer,offset);
		DataConvert.setU16(getVoltageVariationMax(),byteBuffer,offset);
		// Advances past the four reserved bytes without writing them, so whatever the caller's
		// array already holds there is left as is. getBytes gets zeros there from its new array.
		offset.increment(4);
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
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

    public void setOverChargeCurrent(float overChargeCurrent) 
    {
        this.mOverChargeCurrent = overChargeCurrent;
    }
    public float getOverDischargeCurrent() {
        return mOverDischargeCurrent;
    }

    public void setOverDischargeCurrent(float overDischargeCurrent) {
        this.mOverDischargeCurrent = overDischargeCurrent;
    }
    
    public int getCurrentRange() 
    {
    	return mCurrentRange;
    }
    
    public String getCurrentRangeString() 
    {
    	int currentRange = getCurrentRange();
    	// Any index outside the table, including negative values, yields UNKNOWN. With four
    	// labels, 2 gives the APPA32 -100A ... 100A entry and 4 gives UNKNOWN.
    	if(currentRange>=0 && currentRange < CURRENT_RANGE_STRINGS.length)
    	{
    		return CURRENT_RANGE_STRINGS[currentRange];
    	}
    	return "UNKNOWN";
    }

    public void setCurrentRange(int currentRange) 
    {
		this.mCurrentRange = currentRange;
    }

    public int getAutoRtlCurrent() {
        return mAutoRtlCurrent;
    }

    public void setAutoRtlCurrent(int autoRtlCurrent) {
        this.mAutoRtlCurrent = autoRtlCurrent;
    }

    public int getAutoRtlTimer() {
        return mAutoRtlTimer;
    }

    public void setAutoRtlTimer(int autoRtlTimer) {
        this.mAutoRtlTimer = autoRtlTimer;
    }

    public int getVoltageVariationMax() {
        return mVoltageVariationMax;
    }

    public void setVoltageVariationMax(int voltageVariationMax) 
    {
        this.mVoltageVariationMax = voltageVariationMax;
    }
    public byte[] getBytes() {
		byte[] bytes = new byte[SIZE_OF_BYTE_BUFFER];
		setByteBuffer(bytes,new DataConvert.Offset(0));
		return bytes;
	}
}
