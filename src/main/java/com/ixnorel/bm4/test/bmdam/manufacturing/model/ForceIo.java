/*
 * Holds two override settings, a LED state and a temperature switch state, each stored in one
 * byte. initFromByteBuffer reads them LED first, and setByteBuffer writes them back in the same
 * order, so a buffer written by one instance decodes into equal states. Each enum maps raw byte
 * values to its constants through a TreeMap filled in a static block. Its lookup returns UNDEFINED
 * rather than null for an unknown value.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.common.lib.DataConvert;

import java.util.TreeMap;

public class ForceIo {
    public static final int SIZE_OF_BYTE_BUFFER = 2; 
    
    public enum LedState {
        AUTOMATIC(0),
        FORCE_OFF(1),
        FORCE_ON(2),
        FORCE_BLINK(3),
        
        /**
         * 0xFF is both the value written for an unset state and the fallback of lookup, so reading
         * 0xFF and reading an unknown byte such as 7 both yield UNDEFINED.
         */
        UNDEFINED(0xFF);
        
        private final int mValue;
        private LedState(int value) {
            this.mValue = value;
        }
        public int value() {
            return this.mValue;
        }
        
        private static TreeMap<Integer,LedState> mMap = new TreeMap<Integer,LedState>();
        
        static {
            for (LedState element : LedState.values()) {
                mMap.put(new Integer(element.value()), element);
            }           
        }
        
        public static LedState lookup(int value) {
            LedState element = mMap.get(new Integer(value));
            if (element == null) {
                // not found: return UNDEFINED instead of null
                return LedState.UNDEFINED;
            } else {
                return element;    
            }
        }
    }
    
    public enum TempSwitchState {
        AUTOMATIC(0),
        FORCE_INTERNAL(1),
        FORCE_EXTERNAL(2),
        
        UNDEFINED(0xFF);
        
        private final int mValue;
        private TempSwitchState(int value) {
            this.mValue = value;
        }
        public int value() {
            return this.mValue;
        }
        
        private static TreeMap<Integer,TempSwitchState> mMap = new TreeMap<Integer,TempSwitchState>();
        
        static {
            for (TempSwitchState element : TempSwitchState.values()) {
                mMap.put(new Integer(element.value()), element);
            }           
        }
        
        /**
         * Same fallback as LedState: 3 is valid for LedState but not for this enum, so it returns
         * UNDEFINED here.
         */
        public static TempSwitchState lookup(int value) {
            TempSwitchState element = mMap.get(new Integer(value));
            if (element == null) {
                // not found: return UNDEFINED instead of null
                return TempSwitchState.UNDEFINED;
            } else {
                return element;    
            }
        }
    }
    
    /**
     * Both start as UNDEFINED, so setByteBuffer on an instance built with no arguments writes 0xFF
     * twice.
     */
    LedState mLedState = LedState.UNDEFINED;   
    TempSwitchState mTempSwitchState = TempSwitchState.UNDEFINED;
    
    public ForceIo() {}
    
    public ForceIo( LedState ledState, TempSwitchState tempSwitchState ) {
        this.mLedState = ledState;
        this.mTempSwitchState = tempSwitchState;
    }
    
    public ForceIo( byte[] buffer, DataConvert.Offset offset) {
        initFromByteBuffer(buffer,offset);
    }

    public ForceIo( byte[] buffer, int offset) {
        initFromByteBuffer(buffer,offset);
    }
    
    
    public void initFromByteBuffer(byte[] buffer, int offset) {
        initFromByteBuffer(buffer, new DataConvert.Offset(offset));
    }
    
    public void initFromByteBuffer(byte[] buffer,DataConvert.Offset offset) {
        mLedState = LedState.lookup(DataConvert.getU8(buffer,offset));
        mTempSwitchState = TempSwitchState.lookup(DataConvert.getU8(buffer,offset));
    }
    
    /**
     * Writes value() of each state as one byte, two writes in all to match SIZE_OF_BYTE_BUFFER, so
     * an UNDEFINED state goes out as 0xFF.
     */
    public void setByteBuffer(byte[] buffer,DataConvert.Offset offset) {
        DataConvert.setU8(mLedState.value(),buffer,offset);
        DataConvert.setU8(mTempSwitchState.value(),buffer,offset);
    }
    
    public String toString() {
        return "";
    }
}
