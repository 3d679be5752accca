/*
 * Decodes one logged event record from a byte buffer into an event type, a value and an Rtc
 * timestamp, and formats that value with units for display. The EVENT_ID enum maps each 16-bit
 * code to a constant through a static TreeMap, so lookup turns any unknown code into UNDEFINED.
 * initFromByteBuffer must set the event id before the value, because setValueFromRaw chooses its
 * scale by switching on it. getValueString picks the unit text from the same id, and
 * getRawFromValuie turns a scaled value back into a raw integer for the scaled kinds.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;

import java.util.TreeMap;

public class EventTag {

    /**
     * Each constant carries its own wire code, and the codes must stay distinct: the reverse map
     * holds one constant per code, so a repeated code would hide the earlier constant.
     */
    public static enum EVENT_ID
    {
        UNDEFINED (0x0000),
        ALARM_BUFFER_FULL (0x0001), // value=type
        ALARM_UNDER_VOLTAGE_START (0x0002),
        ALARM_UNDER_VOLTAGE_END (0x0003),
        ALARM_OVER_VOLTAGE_START (0x0004),
        ALARM_OVER_VOLTAGE_END (0x0005),
        ALARM_UNDER_TEMPERATURE_START (0x0006),
        ALARM_UNDER_TEMPERATURE_END (0x0007),
        ALARM_OVER_TEMPERATURE_START (0x0008),
        ALARM_OVER_TEMPERATURE_END (0x0009),
        ALARM_OVER_CHARGE_CURRENT_START (0x000A),
        ALARM_OVER_CHARGE_CURRENT_END (0x000B),
        ALARM_OVER_DISCHARGE_CURRENT_START (0x000C),
        ALARM_OVER_DISCHARGE_CURRENT_END (0x000D),
        ALARM_POWER_FAILURE_START (0x000E),
        ALARM_POWER_FAILURE_END (0x000F),
        ALARM_SD_CARD_START (0x0010),
        ALARM_SD_CARD_END (0x0011),
        ALARM_RI_TOO_HIGH_START (0x0012),
        ALARM_RI_TOO_HIGH_END (0x0013),
        ALARM_VOLTAGE_UNEVEN_START (0x0014),
        ALARM_VOLTAGE_UNEVEN_END (0x0015),


        EVENT_RF_LINK_DOWN_START (0x0100),
        EVENT_RF_LINK_DOWN_END (0x0101),

        EVENT_STRING_DISCARGE_START (0x0110),
        EVENT_STRING_DISCARGE_END (0x0111),
        EVENT_RI_NOT_MEASURED_START (0x0112),
        EVENT_RI_NOT_MEASURED_END (0x0113),
        EVENT_POWER_ON (0x1000),        // value=# cycles
        EVENT_POWER_OFF (0x1001),
        EVENT_SD_CARD_REMOVED (0x1002),
        EVENT_SD_CARD_INSERTED (0x1003),
        EVENT_FS_ERROR (0x1004),
        EVENT_SD_CARD_FULL_START (0x1006),
        EVENT_SD_CARD_FULL_END (0x1007),
        EVENT_STRING_RTL_START (0x1008),
        EVENT_STRING_RTL_END (0x1009),
        
        
        
        ALARM_SYNC (0xFFFF),
        ;

        private final int mValue;
        /**
         * Filled once by the static block below and only read afterwards. That block runs after
         * every constant has been created, so values() already returns all of them.
         */
        private static TreeMap<Integer, EventTag.EVENT_ID> mMap;

        static {
            mMap = new TreeMap<Integer, EventTag.EVENT_ID>();
            for ( EVENT_ID value : EVENT_ID.values () ) {
                mMap.put ( new Integer (value.value () ), value );
            }
        }

        EVENT_ID (int value)
        {
            mValue = value;
        }

        public int value ()
        {
            return mValue;
        }

        public static EVENT_ID lookup (int value)
        {
            // Codes with no constant give UNDEFINED rather than null, for example 0x0016 or
            // 0x1005, so callers can switch on the result directly.
            EVENT_ID res = mMap.get ( new Integer (value) );
            if ( res == null ) {
                res = EVENT_ID.UNDEFINED;
            }
            return res;
        }
    }
    
    /**
     * Reads through the shared offset: a 16-bit unsigned event code, then a signed 32-bit raw
     * value, then an unsigned 32-bit timestamp.
     */
    public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
        setEventId (EVENT_ID.lookup ( DataConvert.getU16 (buffer, offset) ) );
        // Moves the offset two bytes on before the value is read. Removing or moving this step
        // changes which bytes become the value and the timestamp.
        offset.increment (2);
        setValueFromRaw ( DataConvert.getS32 (buffer, offset) );
        setRtc (new Rtc ( DataConvert.getU32 (buffer, offset) ) );
    }
    
    /**
     * Ignores handle, deviceType and uid and starts reading at the given index with a fresh
     * Offset, so the caller never learns how far reading advanced.
     */
    public void initFromByteBuffer (int handle, DeviceType deviceType, long uid, byte[] buffer, int offset)
    {
        initFromByteBuffer ( buffer, new DataConvert.Offset (offset) );
    }
    
    private EVENT_ID mEventId;

    public EVENT_ID getEventId ()
    {
        return mEventId;
    }

    public void setEventId (EVENT_ID eventId)
    {
        this.mEventId = eventId;
    }
    
    
    /**
     * For voltage, current and temperature events this holds the scaled number, not the raw
     * integer from the buffer. The other kinds keep the masked raw count.
     */
    private double mValue;

    /**
     * Get the scaled value
     */
    public double getValue ()
    {
        return mValue;
    }

    public void setValue (double value)
    {
        this.mValue = value;
    }
    
    /**
     * Reverses the scaling in setValueFromRaw. Voltages are multiplied by 1000, and currents and
     * temperatures by 10, each rounded to the nearest integer: 3.2996 V gives round(3299.6) =
     * 3300. Every other kind is truncated by the cast, so 2.9 gives 2, and no 16-bit mask is
     * applied here.
     */
    public static long getRawFromValuie (EVENT_ID eid, double value )
    {
        long rawVal=0;
        switch (eid) {
            default :
                 break;
            case ALARM_BUFFER_FULL :
            case ALARM_SYNC :
                 rawVal = (long) value;
                 break;
            case ALARM_UNDER_VOLTAGE_START :
            case ALARM_UNDER_VOLTAGE_END :
            case ALARM_OVER_VOLTAGE_START :
            case ALARM_OVER_VOLTAGE_END :     
            case ALARM_VOLTAGE_UNEVEN_START :
            case ALARM_VOLTAGE_UNEVEN_END :
                 rawVal = (long) ( Math.round (value * 1000.0) );
                 break;
            case ALARM_OVER_CHARGE_CURRENT_START :
            case ALARM_OVER_CHARGE_CURRENT_END :
            case ALARM_OVER_DISCHARGE_CURRENT_START :
            case ALARM_OVER_DISCHARGE_CURRENT_END :
                 rawVal = (long) ( Math.round (value * 10.0) );
                 break;
            case ALARM_UNDER_TEMPERATURE_START :
            case ALARM_UNDER_TEMPERATURE_END :
            case ALARM_OVER_TEMPERATURE_START :
            case ALARM_OVER_TEMPERATURE_END :
                 rawVal = (long) ( Math.round (value * 10.0) );
                 break;
            case UNDEFINED :
            case ALARM_RI_TOO_HIGH_START : 
            case ALARM_RI_TOO_HIGH_END :
            case EVENT_RI_NOT_MEASURED_START :
            case EVENT_POWER_OFF :
            case EVENT_POWER_ON :
            case EVENT_SD_CARD_INSERTED :
            case EVENT_SD_CARD_REMOVED :
            case EVENT_FS_ERROR :
            case EVENT_RF_LINK_DOWN_START :
            case EVENT_RF_LINK_DOWN_END :
            case EVENT_STRING_DISCARGE_START :
            case EVENT_STRING_DISCARGE_END :
            case ALARM_SD_CARD_START :
            case ALARM_SD_CARD_END :
            case ALARM_POWER_FAILURE_START :
            case ALARM_POWER_FAILURE_END :
            case EVENT_SD_CARD_FULL_START :
            case EVENT_SD_CARD_FULL_END :
            case EVENT_STRING_RTL_START :
            case EVENT_STRING_RTL_END :
            case EVENT_RI_NOT_MEASURED_END :
                 rawVal = (long) value;
                 break;
        }
        return rawVal;
    }
    /**
     * Scales the raw value according to the event type.
     */
    private void setValueFromRaw (long value)
    {
        // Every constant is listed in some case. A null mEventId makes this switch throw
        // NullPointerException.
        switch (mEventId) {
            default :
                 break;
            case ALARM_BUFFER_FULL :
                 mValue = value & 0xFFFF;
                 break;
            case ALARM_SYNC :
                 mValue = value & 0xFFFF;
                 break;
            
            case ALARM_UNDER_VOLTAGE_START :
            case ALARM_UNDER_VOLTAGE_END :
            case ALARM_OVER_VOLTAGE_START :
            case ALARM_OVER_VOLTAGE_END :
            case ALARM_VOLTAGE_UNEVEN_START :
            case ALARM_VOLTAGE_UNEVEN_END :
                 // Only the low 16 bits count: raw 0x00010CE4 keeps 0x0CE4 = 3300, which gives
                 // 3.3.
                 mValue = (value & 0xFFFF) / 1000.0;
                 break;
            case ALARM_OVER_CHARGE_CURRENT_START :
            case ALARM_OVER_CHARGE_CURRENT_END :
            case ALARM_OVER_DISCHARGE_CURRENT_START :
            case ALARM_OVER_DISCHARGE_CURRENT_END :
                 // For example, raw 125 gives 12.5.
                 mValue = (value & 0xFFFF) / 10.0;
                 break;
            case ALARM_UNDER_TEMPERATURE_START :
            case ALARM_UNDER_TEMPERATURE_END :
            case ALARM_OVER_TEMPERATURE_START :
            case ALARM_OVER_TEMPERATURE_END :
                 // Temperatures are not masked, so a negative raw reading such as -55 stays
                 // negative and becomes -5.5.
                 mValue = value / 10.0;
                 break;
            case ALARM_RI_TOO_HIGH_START : 
            case ALARM_RI_TOO_HIGH_END :
                 // Stored unscaled; getValueString divides it by 10 only when formatting.
                 mValue = value & 0xFFFF;
                 break;
            case UNDEFINED :
            case EVENT_RF_LINK_DOWN_START :
            case EVENT_RF_LINK_DOWN_END :
            case EVENT_STRING_DISCARGE_START :
            case EVENT_STRING_DISCARGE_END :
            case ALARM_SD_CARD_START :
            case ALARM_SD_CARD_END :
            case ALARM_POWER_FAILURE_START :
            case ALARM_POWER_FAILURE_END :
            case EVENT_POWER_OFF :
            case EVENT_SD_CARD_INSERTED :
            case EVENT_SD_CARD_REMOVED :
            case EVENT_FS_ERROR :
            case EVENT_SD_CARD_FULL_START :
            case EVENT_SD_CARD_FULL_END :
            case EVENT_STRING_RTL_START :
            case EVENT_STRING_RTL_END :
            case EVENT_RI_NOT_MEASURED_START :
            case EVENT_RI_NOT_MEASURED_END :
                 mValue = value & 0xFFFF;
                 break;
            case EVENT_POWER_ON : 
                 mValue = value & 0xFFFF;
                 break;
        }
    }
    
    /**
     * Requires mEventId to be set. Numbers keep their scaled form, except temperatures shown in
     * Fahrenheit; only the unit text depends on the event.
     */
    public String getValueString ()
    {
        String valString;
        // Kinds with no meaningful number, and the default branch, yield an empty string.
        switch (mEventId) {
            default :
            case UNDEFINED :
            case ALARM_POWER_FAILURE_START :
            case ALARM_POWER_FAILURE_END :
            case ALARM_SD_CARD_START :
            case ALARM_SD_CARD_END :
            case EVENT_RF_LINK_DOWN_START :
            case EVENT_RF_LINK_DOWN_END :
            case EVENT_STRING_DISCARGE_START :
            case EVENT_STRING_DISCARGE_END :
            case EVENT_RI_NOT_MEASURED_START :
            case EVENT_RI_NOT_MEASURED_END :
            case EVENT_POWER_OFF :
            case EVENT_SD_CARD_INSERTED :
            case EVENT_SD_CARD_FULL_START :
            case EVENT_SD_CARD_FULL_END :
            case EVENT_STRING_RTL_START :
            case EVENT_STRING_RTL_END :
                 valString = "";
                 break;
            case ALARM_BUFFER_FULL :
                 // Here the value holds another event code: 2 prints ALARM_UNDER_VOLTAGE_START,
                 // and an unknown code prints UNDEFINED.
                 valString = EVENT_ID.lookup ((int)mValue).toString ();
                 break;
            case ALARM_SYNC :
                 valString = "";
                 break;
            case ALARM_UNDER_VOLTAGE_START :
            case ALARM_UNDER_VOLTAGE_END :
            case ALARM_OVER_VOLTAGE_START :
            case ALARM_OVER_VOLTAGE_END :      
            case ALARM_VOLTAGE_UNEVEN_START :
            case ALARM_VOLTAGE_UNEVEN_END :
                 // For example, 3.3 prints as 3.30V. String.format uses the default locale, so the
                 // decimal separator can vary.
                 valString = String.format ("%.2fV", mValue);
                 break;
            case ALARM_OVER_CHARGE_CURRENT_START :
            case ALARM_OVER_CHARGE_CURRENT_END :
            case ALARM_OVER_DISCHARGE_CURRENT_START :
            case ALARM_OVER_DISCHARGE_CURRENT_END :
                 valString = String.format ("%.1fA", mValue);
                 break;
            case ALARM_UNDER_TEMPERATURE_START :
            case ALARM_UNDER_TEMPERATURE_END :
            case ALARM_OVER_TEMPERATURE_START :
            case ALARM_OVER_TEMPERATURE_END :
                 // The stored value is Celsius; it is converted when Fahrenheit is selected.
                 if ( CfgSw.isShowFahreneit () ) {
                     // For example, -5.5 °C gives -5.5 * 9 / 5 + 32 = 22.1, printed as 22.1°F.
                     valString = String.format ("%.1f\u00b0F", mValue * 9.0 / 5.0 + 32.0);
                 }
                 else {
                     valString = String.format ("%.1f\u00b0C", mValue);
                 }
                 break;
            case ALARM_RI_TOO_HIGH_START :
            case ALARM_RI_TOO_HIGH_END :
                 // The stored raw count is divided by 10 and shown with no decimals: 253 becomes
                 // 25.3 and prints as 25mΩ.
                 valString = String.format ("%.0fm\u2126", mValue/10.0);
                 break;
            case EVENT_POWER_ON : 
                 // No space goes before the unit, and the cast drops any fraction: 42 gives
                 // 42cycles.
                 valString = new StringBuilder ("").append ( (int)mValue).append ("cycles").toString ();
                 break;
            case EVENT_SD_CARD_REMOVED :
                 // Any positive value shows NOT READY, and zero or below shows nothing.
                 valString = mValue > 0 ? "NOT READY":"";
                 break;
            case EVENT_FS_ERROR :
                 // Appends the double as it stands, so 3 prints as 3.0.
                 valString = new StringBuilder ("").append (mValue).toString ();
                 break;
        }
        return valString;
    }


    /**
     * Built from the unsigned 32-bit field that initFromByteBuffer reads last.
     */
    private Rtc mRtc;
    public Rtc getRtc ()
    {
        return mRtc;
    }

    public void setRtc (Rtc rtc)
    {
        this.mRtc = rtc;
    }

    @Override
    public String toString ()
    {
        // The text starts with a leading comma, for example ", Event: EVENT_POWER_ON, Value:
        // 42cycles, RTC: ...". It calls getValueString, so it throws when no event id is set.
        String desc="";
        desc += ", Event: " + getEventId ();
        desc += ", Value: " + getValueString ();
        desc += ", RTC: " + getRtc ();
        return desc;
    }

}
