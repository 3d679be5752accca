/*
 * Parses a device information block from one Offset: a signed RSSI byte, a type byte mapped
 * through DAM_TYPE, then a SampleDataDam. getDamType maps the parsed type onto the shared
 * DeviceType enum. Objects built with the no-argument constructor hold a null type until
 * initFromByteBuffer runs.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.common.lib.DataConvert;

import java.util.TreeMap;

public class DamInfo {

	/**
	 * This is a literal sum, not derived from the reads below, so it must be updated by hand if
	 * the layout changes.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 4+16;
	
	public enum DAM_TYPE {
	    UNDEFINED(0),
	    DAM_H(32),
	    DAM_L(33);
	    
	    private final int mValue;
	    private DAM_TYPE(int value) {
	    	mValue=value;
	    }
	    public int value() {
	    	return mValue;
	    }

	    /**
	     * Filled by the static block below, which runs after all constants exist, so each wire
	     * value maps back to its constant.
	     */
	    private static TreeMap<Integer, DAM_TYPE> mMap = new TreeMap<Integer, DAM_TYPE>();
	    static {
	        for (DAM_TYPE element : values()) {
	        	mMap.put(new Integer(element.value()), element);
	        }
	    }
	    /**
	     * Unknown values fall back to UNDEFINED rather than null; for example, 32 gives DAM_H and
	     * 7 gives UNDEFINED.
	     */
	    public static DAM_TYPE lookup(int value) {
	    	DAM_TYPE element = mMap.get(new Integer(value));
	        if (element==null) return UNDEFINED;
	        return element;
	    }
	    public boolean isBootloader() {
	    	// True only when the numeric value lies between 0x81 and 0x85 inclusive.
	    	if ( (this.mValue>=0x81) && (this.mValue<=0x85) )  {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	}
	
	
	int mRssiCuToDam;
	DAM_TYPE mDamType;
	SampleDataDam mSampleDataDam = new SampleDataDam();
	
	public DamInfo() {
	}

	public DamInfo(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public DamInfo(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset) {
		// Field order here is the wire order: RSSI first, then the type byte, then the sample
		// data.
		mRssiCuToDam      = DataConvert.getS8(msgByteBuffer,offset);
		mDamType = DAM_TYPE.lookup(DataConvert.getU8(msgByteBuffer,offset));
		mSampleDataDam.initFromByteBuffer(msgByteBuffer,offset);
	}

	public int getRssiCuToDam() {
		return mRssiCuToDam;
	}

	public DeviceType getDamType() {
		// initFromByteBuffer must have run first, because switching on a null mDamType throws
		// NullPointerException. UNDEFINED maps to null.
		switch (mDamType) {
	        case UNDEFINED:
	            	return null; 
	        case DAM_H:
	            	return DeviceType.DAM_H;
	        case DAM_L:
	            	return DeviceType.DAM_L;
		}
		return null;
		
	}
	
	public SampleDataDam getSampleDataDam() {
		return mSampleDataDam;
	}

	public String toString() {
		String str="";
		str +="RssiCuToDam="+mRssiCuToDam;
		str +=",Dam type="+mDamType;
		str +=",SampleDataDam="+mSampleDataDam;
		return str;
	}	
}
