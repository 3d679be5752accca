/*
 * Holds two forced-output settings, an LED mode and a temperature-switch mode, each stored on the
 * wire as one unsigned byte. initFromByteBuffer decodes them in order through the enums' lookup
 * tables, and setByteBuffer writes them back in the same order, so the two methods must stay
 * mirrored. Both settings start as UNDEFINED until a constructor or a parse sets them.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.common.lib.DataConvert;

import java.util.TreeMap;

public class ForceIo {

	/**
	 * One byte per setting.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 2;
	
	public enum LedState {
		AUTOMATIC(0),
		FORCE_OFF(1),
		FORCE_ON(2),
		FORCE_BLINK(3),
		UNDEFINED(255);
		
		private final int mValue;
	    private LedState(int value) {
	    	mValue=value;
	    }
	    public int value() {
	    	return mValue;
	    }
	    private static TreeMap<Integer, LedState> mMap = new TreeMap<Integer, LedState>();
	    static {
	        for (LedState element : values()) {
	        	mMap.put(new Integer(element.value()), element);
	        }
	    }
	    /**
	     * Any byte without a constant, such as 7, becomes UNDEFINED, whose value 255 is what
	     * setByteBuffer would later write.
	     */
	    public static LedState lookup(int value) {
	    	LedState element = mMap.get(new Integer(value));
	        if (element==null) return UNDEFINED;
	        return element;
	    }
	}

	public enum TempSwitchState {
		AUTOMATIC(0),
		FORCE_INTERNAL(1),
		FORCE_EXTERNAL(2),
		UNDEFINED(255);
		
		private final int mValue;
	    private TempSwitchState(int value) {
	    	mValue=value;
	    }
	    public int value() {
	    	return mValue;
	    }
	    private static TreeMap<Integer, TempSwitchState> mMap = new TreeMap<Integer, TempSwitchState>();
	    static {
	        for (TempSwitchState element : values()) {
	        	mMap.put(new Integer(element.value()), element);
	        }
	    }
	    /**
	     * Same fallback as LedState: both 3 and 200 decode to UNDEFINED.
	     */
	    public static TempSwitchState lookup(int value) {
	    	TempSwitchState element = mMap.get(new Integer(value));
	        if (element==null) return UNDEFINED;
	        return element;
	    }
	}

	LedState mLedState=LedState.UNDEFINED;
	TempSwitchState mTempSwitchState=TempSwitchState.UNDEFINED;
	
	public ForceIo() {
	}	

	/**
	 * The arguments are stored as given; a null here would make setByteBuffer fail when it calls
	 * value().
	 */
	public ForceIo(LedState pLedState, 	TempSwitchState pTempSwitchState ) {
		mLedState 		=pLedState;
		mTempSwitchState=pTempSwitchState;
	}	

	public ForceIo(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public ForceIo(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset)  {
		mLedState = LedState.lookup(DataConvert.getU8(msgByteBuffer, offset));
		mTempSwitchState = TempSwitchState.lookup(DataConvert.getU8(msgByteBuffer, offset));
	}
	/**
	 * Writes the LED byte before the switch byte, matching the read order. For example, FORCE_ON
	 * with FORCE_EXTERNAL writes 2 and then 2.
	 */
	public void setByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset)  {
		DataConvert.setU8(mLedState.value(),msgByteBuffer, offset);
		DataConvert.setU8(mTempSwitchState.value(),msgByteBuffer, offset);
	}

	public String toString() {
		return "";
	}
}
