/*
 * Models one logged event record: an event code, a numeric value and an Rtc timestamp, read from
 * and written to a byte array through DataConvert with a shared Offset cursor. The EVENT_ID enum
 * maps raw codes to constants. The chosen constant decides how the raw value is scaled when read
 * (setValueFromRaw), converted back (getRawFromValue) and shown (getValueString). Because of that,
 * the event id has to be set before the value is decoded. getValueString also reads the Celsius or
 * Fahrenheit choice from CfgSw.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;

import java.util.TreeMap;

public class EventTag
{
    /**
     * Alarm codes run from 1 to 25, link and string events sit in the 0x100 range, device events
     * in the 0x1000 range, and ALARM_SYNC is 0xFFFF. Every constant has a distinct value, so the
     * map below holds exactly one constant per code.
     */
    public enum EVENT_ID
    {
        UNDEFINED(0),
        ALARM_BUFFER_FULL(1),
        ALARM_UNDER_VOLTAGE_START(2),
        ALARM_UNDER_VOLTAGE_END(3),
        ALARM_OVER_VOLTAGE_START(4),
        ALARM_OVER_VOLTAGE_END(5),
        ALARM_UNDER_TEMPERATURE_START(6),
        ALARM_UNDER_TEMPERATURE_END(7),
        ALARM_OVER_TEMPERATURE_START(8),
        ALARM_OVER_TEMPERATURE_END(9),
        ALARM_OVER_CHARGE_CURRENT_START(10),
        ALARM_OVER_CHARGE_CURRENT_END(11),
        ALARM_OVER_DISCHARGE_CURRENT_START(12),
        ALARM_OVER_DISCHARGE_CURRENT_END(13),
        ALARM_POWER_FAILURE_START(14),
        ALARM_POWER_FAILURE_END(15),
        ALARM_SD_CARD_START(16),
        ALARM_SD_CARD_END(17),
        ALARM_RI_TOO_HIGH_START(18),
        ALARM_RI_TOO_HIGH_END(19),
        ALARM_VOLTAGE_UNEVEN_START(20),
        ALARM_VOLTAGE_UNEVEN_END(21),
        ALARM_TEMPERATURE_UNEVEN_START(22),
        ALARM_TEMPERATURE_UNEVEN_END(23),
        ALARM_RI_UNEVEN_START(24),
        ALARM_RI_UNEVEN_END(25),
        EVENT_RF_LINK_DOWN_START(0x100),
        EVENT_RF_LINK_DOWN_END(0x101),
        EVENT_STRING_DISCARGE_START(0x110),
        EVENT_STRING_DISCARGE_END(0x111),
        EVENT_RI_NOT_MEASURED_START(0x112),
        EVENT_RI_NOT_MEASURED_END(0x113),
        EVENT_POWER_ON(0x1000),
        EVENT_POWER_OFF(0x1001),
        EVENT_SD_CARD_REMOVED(0x1002),
        EVENT_SD_CARD_INSERTED(0x1003),
        EVENT_FS_ERROR(0x1004),
        EVENT_SD_CARD_FULL_START(0x1006),
        EVENT_SD_CARD_FULL_END(0x1007),
        EVENT_STRING_RTL_START(0x1008),
        EVENT_STRING_RTL_END(0x1009),
        EVENT_BACKGROUND_UPDATE_START(0x100A),
        EVENT_BACKGROUND_UPDATE_END(0x100B),
        EVENT_DEVICE_REPLACED(0x100C),
        EVENT_BATTERY_REPLACED(0x100D),
        EVENT_RADIO_RESTART(0x1100),
                
        ALARM_SYNC(0xFFFF);

       
        private final int mValue;
        EVENT_ID(int value)
        {
            mValue = value;
        }
        public int value()
        {
            return mValue;
        }
        /**
         * Reverse index from raw value to constant, filled once by the static block below. Enum
         * static fields are initialized after the constants, so values() is already complete when
         * the block runs.
         */
        private static TreeMap<Integer, EVENT_ID> mMap = new TreeMap<Integer, EVENT_ID>();
        static
        {
            for (EVENT_ID e : EVENT_ID.values())
                mMap.put(new Integer(e.value()), e);
        }
        /**
         * Returns the event with the given raw value, or UNDEFINED if none matches.
        */
        public static EVENT_ID lookup(int value)
        {
            EVENT_ID e = mMap.get(new Integer(value));
            // Codes between the defined ones, for example 0x1005, are absent from the map and come
            // back as UNDEFINED.
            if ( e == null )
            {
                return UNDEFINED;
            }
            else
            {
                return e;
            }
        }
    }
    public static final int SIZE_OF_BYTE_BUFFER= 12; // In Byte 
    private EVENT_ID mEventId=EVENT_ID.UNDEFINED; //2 Byte
    private double mValue=0; //  4 Byte
    private Rtc mRtc = new Rtc();        // 4 Byte
    public EventTag()
    {   
    }
    /**
     * The Rtc object is kept as passed, not copied.
     */
    public EventTag(EVENT_ID eventId, double value, Rtc rtc)
    {
        super();
        this.mEventId = eventId;
        this.mValue = value;
        this.mRtc= rtc;
    }
    /**
     * Reads a 16-bit event code, then the value, then the Rtc counter, all through the shared
     * offset. The event id is set first because setValueFromRaw picks its scaling from mEventId;
     * swapping the two calls would decode the value with the previous event's rule. An unknown
     * code becomes UNDEFINED, and its value then keeps only the low 16 bits.
     */
    public void initFromByteBuffer(byte[] array, Offset offset)
    {
        setEventId(EVENT_ID.lookup(DataConvert.getU16(array, offset)));
        offset.increment(2);
        setValueFromRaw(DataConvert.getS32(array, offset));
        setRtc( new Rtc(DataConvert.getU32(array, offset)));
    }
    /**
     * Wraps the plain int offset in a new Offset, so the advances made while reading are not seen
     * by the caller.
     */
    public void initFromByteBuffer(int index, DeviceType deviceType, long sn, byte[] array, int offset)
    {
        initFromByteBuffer(array, new Offset(offset));
    }
    /**
     * Writes the fields in the same order initFromByteBuffer reads them. The value is cast to int,
     * which drops any fraction.
     */
    public void fillBuffer(byte[] array,Offset offset)
    {
        DataConvert.setU16(getEventId().value(),array,offset);
        offset.increment(2);
        DataConvert.setS32((int)getValue(),  array,offset);
        DataConvert.setU32(getRtc().getRtcCounter(),array,offset);
    }
    public EVENT_ID getEventId()
    {
        return mEventId;
    }
    public void setEventId(EVENT_ID eventId)
    {
        this.mEventId = eventId;
    }
    public double getValue()
    {
        return mValue;
    }
    public void setValue(double value)
    {
        this.mValue = value;
    }
    /**
     * Turns a display value back into its raw integer for the given event, the reverse of
     * setValueFromRaw. Voltages are multiplied by 1000, and temperatures and currents by 10, then
     * rounded; every other event is truncated. Example: 3.25 V gives 3250, and -5.5 degrees gives
     * -55.
     */
    public static long  getRawFromValue(EVENT_ID eventId, double value)
    {
        long rawValue =  0;
        switch (eventId)
        {
            case ALARM_BUFFER_FULL:
                    rawValue = (long)value;
            break;
            // 1000*voltage
            case ALARM_UNDER_VOLTAGE_START:
            case ALARM_UNDER_VOLTAGE_END:
            case ALARM_OVER_VOLTAGE_START:
            case ALARM_OVER_VOLTAGE_END:
            case ALARM_VOLTAGE_UNEVEN_START:
            case ALARM_VOLTAGE_UNEVEN_END:
                rawValue = Math.round(1000d*value);
            break;
            // 10*Temperature 
            case ALARM_UNDER_TEMPERATURE_START:
            case ALARM_UNDER_TEMPERATURE_END:
            case ALARM_OVER_TEMPERATURE_START:
            case ALARM_OVER_TEMPERATURE_END:
            case ALARM_TEMPERATURE_UNEVEN_START:
            case ALARM_TEMPERATURE_UNEVEN_END:
                rawValue = Math.round(10d*value);
            break;
            // 10*Current
            case ALARM_OVER_CHARGE_CURRENT_START:
            case ALARM_OVER_CHARGE_CURRENT_END:
            case ALARM_OVER_DISCHARGE_CURRENT_START:
            case ALARM_OVER_DISCHARGE_CURRENT_END:
                rawValue = Math.round(10.0d*value);
                break;
            case UNDEFINED:
            case ALARM_POWER_FAILURE_START:
            case ALARM_POWER_FAILURE_END:
            case ALARM_SD_CARD_START:
            case ALARM_SD_CARD_END:
            case ALARM_RI_TOO_HIGH_START:
            case ALARM_RI_TOO_HIGH_END:
            case ALARM_RI_UNEVEN_START:
            case ALARM_RI_UNEVEN_END:
            case EVENT_RF_LINK_DOWN_START:
            case EVENT_RF_LINK_DOWN_END:
            case EVENT_STRING_DISCARGE_START:
            case EVENT_STRING_DISCARGE_END:
            case EVENT_RI_NOT_MEASURED_START:
            case EVENT_RI_NOT_MEASURED_END:
            case EVENT_POWER_ON:
            case EVENT_POWER_OFF:
            case EVENT_SD_CARD_REMOVED:
            case EVENT_SD_CARD_INSERTED:
            case EVENT_FS_ERROR:
            case EVENT_SD_CARD_FULL_START:
            case EVENT_SD_CARD_FULL_END:
            case EVENT_STRING_RTL_START:
            case EVENT_STRING_RTL_END:
            case EVENT_BACKGROUND_UPDATE_START:
            case EVENT_BACKGROUND_UPDATE_END:
            case EVENT_DEVICE_REPLACED:
            case EVENT_BATTERY_REPLACED:
            case EVENT_RADIO_RESTART:
            case ALARM_SYNC:
                rawValue=(long)value;
                break;
        }
        return rawValue;
    }
    /**
     * Scales a raw value by mEventId, so the event id must already be set. Most cases keep only
     * the low 16 bits, which turns a raw -1 into 65535. Only temperatures keep the full signed
     * value, so a raw -55 becomes -5.5.
     */
    private void setValueFromRaw(long rawValue)
    {
        switch (mEventId)
        {
            case ALARM_BUFFER_FULL:
                mValue = (double)(rawValue & 0xFFFF);
            break;
            // Voltage with a 1000 resolution
            case ALARM_UNDER_VOLTAGE_START:
            case ALARM_UNDER_VOLTAGE_END:
            case ALARM_OVER_VOLTAGE_START:
            case ALARM_OVER_VOLTAGE_END:
            case ALARM_VOLTAGE_UNEVEN_START:
            case ALARM_VOLTAGE_UNEVEN_END:
                // Example: raw 3250 gives 3.25 V.
                mValue = (double)(rawValue & 0xFFFF)/1000d;
            break;
            // Signed temperature with a 0.1 resolution
            case ALARM_UNDER_TEMPERATURE_START:
            case ALARM_UNDER_TEMPERATURE_END:
            case ALARM_OVER_TEMPERATURE_START:
            case ALARM_OVER_TEMPERATURE_END:
            case ALARM_TEMPERATURE_UNEVEN_START:
            case ALARM_TEMPERATURE_UNEVEN_END:
                mValue = (double)(rawValue )/10d;
            break;
            // Current with 0.1 Ampere resolution
            case ALARM_OVER_CHARGE_CURRENT_START:
            case ALARM_OVER_CHARGE_CURRENT_END:
            case ALARM_OVER_DISCHARGE_CURRENT_START:
            case ALARM_OVER_DISCHARGE_CURRENT_END:
                // Example: raw 1234 gives 123.4 A.
                mValue =  (double)(rawValue& 0xFFFF)/10d;
                break;
            // Direct value
            case UNDEFINED:
            case ALARM_POWER_FAILURE_START:
            case ALARM_POWER_FAILURE_END:
            case ALARM_SD_CARD_START:
            case ALARM_SD_CARD_END:
            case ALARM_RI_TOO_HIGH_START:
            case ALARM_RI_TOO_HIGH_END:
            case ALARM_RI_UNEVEN_START:
            case ALARM_RI_UNEVEN_END:
            case EVENT_RF_LINK_DOWN_START:
            case EVENT_RF_LINK_DOWN_END:
            case EVENT_STRING_DISCARGE_START:
            case EVENT_STRING_DISCARGE_END:
            case EVENT_RI_NOT_MEASURED_START:
            case EVENT_RI_NOT_MEASURED_END:
            case EVENT_POWER_ON:
            case EVENT_POWER_OFF:
            case EVENT_SD_CARD_REMOVED:
            case EVENT_SD_CARD_INSERTED:
            case EVENT_FS_ERROR:
            case EVENT_SD_CARD_FULL_START:
            case EVENT_SD_CARD_FULL_END:
            case EVENT_STRING_RTL_START:
            case EVENT_STRING_RTL_END:
            case EVENT_BACKGROUND_UPDATE_START:
            case EVENT_BACKGROUND_UPDATE_END:
            case EVENT_DEVICE_REPLACED:
            case EVENT_BATTERY_REPLACED:
            case EVENT_RADIO_RESTART:
            case ALARM_SYNC:
                mValue=(double)(rawValue & 0xFFFF);
                break;
        }
    }
    /**
     * Builds the value as text with its unit, or an empty string for events that show no value.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public String  getValueString()
    {
        String  valueString="";
        switch (mEventId)
        {
        case UNDEFINED:
            break;
        case ALARM_BUFFER_FULL :
            // For a full-buffer alarm the value is itself an event code and is shown as that
            // constant's name; for example 2 shows ALARM_UNDER_VOLTAGE_START.
            valueString= EVENT_ID.lookup((int)mValue).toString();
            break;
        case ALARM_UNDER_VOLTAGE_START:
        case ALARM_UNDER_VOLTAGE_END:
        case ALARM_OVER_VOLTAGE_START:
        case ALARM_OVER_VOLTAGE_END:
        case ALARM_VOLTAGE_UNEVEN_START:
        case ALARM_VOLTAGE_UNEVEN_END:
            valueString= String.format("%.2fV",mValue);
            break;
        case ALARM_UNDER_TEMPERATURE_START:
        case ALARM_UNDER_TEMPERATURE_END:
        case ALARM_OVER_TEMPERATURE_START:
        case ALARM_OVER_TEMPERATURE_END:
        case ALARM_TEMPERATURE_UNEVEN_START:
        case ALARM_TEMPERATURE_UNEVEN_END:
            // The value is stored in Celsius; it is converted when Fahrenheit is selected.
            if (CfgSw.isShowFahreneit())
            {
                valueString=String.format("%.1f\u00B0F",DataConvert.celsiusToFahreneit(mValue));
            }
            else
            {
                valueString=String.format("%.1f\u00B0C",mValue);
            }
            break;
        case ALARM_OVER_CHARGE_CURRENT_START:
        case ALARM_OVER_CHARGE_CURRENT_END:
        case ALARM_OVER_DISCHARGE_CURRENT_START:
        case ALARM_OVER_DISCHARGE_CURRENT_END:
            valueString= String.format("%.1fA",mValue);
            break;
        case ALARM_RI_TOO_HIGH_START:
        case ALARM_RI_TOO_HIGH_END:
        case ALARM_RI_UNEVEN_START:
        case ALARM_RI_UNEVEN_END:
            // The stored value is divided by 10 here, so 123 shows as 12.3mΩ.
            valueString=String.format("%.1fm\u2126",(mValue/10d));
            break;
        case ALARM_POWER_FAILURE_START:
        case ALARM_POWER_FAILURE_END:
        case ALARM_SD_CARD_START:
        case ALARM_SD_CARD_END:
        case EVENT_RF_LINK_DOWN_START:
        case EVENT_RF_LINK_DOWN_END:
        case EVENT_STRING_DISCARGE_START:
        case EVENT_STRING_DISCARGE_END:
        case EVENT_RI_NOT_MEASURED_START:
        case EVENT_RI_NOT_MEASURED_END:
            break;
        case EVENT_POWER_ON:
            // Example: 42 gives "42cycles", with no space.
            valueString=new String(""+(int)mValue);
            valueString=valueString+"cycles";
            break;
        case EVENT_POWER_OFF:
            break;
        case EVENT_SD_CARD_REMOVED:
            if (mValue > 0)
            {
                valueString = "NOT READY";
            }
            break;
        case EVENT_SD_CARD_INSERTED:
            break;
        case EVENT_FS_ERROR:
            // Concatenating the double keeps its decimal part, so 5 shows as "5.0".
            valueString=(mValue)+"";
            break;
        case EVENT_SD_CARD_FULL_START:
        case EVENT_SD_CARD_FULL_END:
        case EVENT_STRING_RTL_START:
        case EVENT_STRING_RTL_END:
        case EVENT_BACKGROUND_UPDATE_START:
        case EVENT_BACKGROUND_UPDATE_END:
        case EVENT_DEVICE_REPLACED:
        case EVENT_BATTERY_REPLACED:
            break;
        case EVENT_RADIO_RESTART:
            int channel;
            int status;
            
            //Isolate channel related part, bits [15..8] of the 2 Byte value 
            channel = (int)mValue;
            

            // Example: 0x0302 gives channel 3, and the status below takes the low byte, 2.
            channel =  channel >> 8;
            channel = channel & 0x00FF;
            status = (int)mValue;
            status = status >> 0;
            status = status & 0x00FF;
            valueString=String.format("Ch:%d, Status:%d",channel,status);
            break;
        default:
            break;
        }
        return valueString;
    }
    
    public Rtc getRtc()
    {
        return mRtc;
    }

    public void setRtc(Rtc rtc)
    {
        mRtc = rtc;
    }

    /**
     * The text starts with a ", " separator, for example ", Event: EVENT_POWER_ON, Value:
     * 42cycles, RTC: " followed by the Rtc's own text.
     */
    public String toString()
    {
        String s="";
        s+=", Event: "+getEventId();  
        s+=", Value: "+getValueString();  
        s+=", RTC: "+getRtc();  
        return s;
    }
}
