package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;

import static com.ixnorel.common.lib.DataConvert.getS32;
import static com.ixnorel.common.lib.DataConvert.getU16;
import static com.ixnorel.common.lib.DataConvert.getU32;

import java.util.TreeMap;

/**
 * 12-byte event record: 16-bit event id, 2 skipped bytes, signed 32-bit raw value, 32-bit RTC.
 */
public class EventTag {

	public EventTag() {
	}

	public enum EVENT_ID {
		UNDEFINED(0x00),
		// Alarms
		ALARM_BUFFER_FULL(0x01),
		ALARM_UNDER_VOLTAGE_START(0x02),                       // Alarm start      String voltage 			voltage (V)
		ALARM_UNDER_VOLTAGE_END(0x03),                         // Alarm end        String voltage 			voltage (V)
		ALARM_OVER_VOLTAGE_START(0x04),                        // Alarm start      String voltage 			voltage (V)
		ALARM_OVER_VOLTAGE_END(0x05),                          // Alarm end        String voltage 			voltage (V)
		ALARM_UNDER_TEMPERATURE_START(0x06),                   // Alarm start      String temperature		temperature (°C)
		ALARM_UNDER_TEMPERATURE_END(0x07),                     // Alarm end        String temperature		temperature (°C)
		ALARM_OVER_TEMPERATURE_START(0x08),                    // Alarm start      String temperature		temperature (°C)
		ALARM_OVER_TEMPERATURE_END(0x09),                      // Alarm end        String temperature		temperature (°C)
		ALARM_OVER_CHARGE_CURRENT_START(0x0A),                 // Alarm start      String current			current (A)
		ALARM_OVER_CHARGE_CURRENT_END(0x0B),                   // Alarm end        String current			current (A)
		ALARM_OVER_DISCHARGE_CURRENT_START(0x0C),              // Alarm start      String current			current (A)
		ALARM_OVER_DISCHARGE_CURRENT_END(0x0D),                // Alarm end        String current			current (A)
		ALARM_POWER_FAILURE_START(0x0E),
		ALARM_POWER_FAILURE_END(0x0F),
		ALARM_SD_CARD_START(0x10),
		ALARM_SD_CARD_END(0x11),
		ALARM_RI_TOO_HIGH_START(0x12),							// Alarm start      String number			resistance
		ALARM_RI_TOO_HIGH_END(0x13),							// Alarm end        String number			resistance
	    // Network Events
	    EVENT_RF_LINK_DOWN_START(0x0100),
		EVENT_RF_LINK_DOWN_END(0x0101),
		EVENT_STRING_DISCARGE_START(0x110),
		EVENT_STRING_DISCARGE_END(0x111),
		EVENT_RI_NOT_MEASURED_START(0x112),
		EVENT_RI_NOT_MEASURED_END(0x113),
		// System Events
		EVENT_POWER_ON(0x1000),
		EVENT_POWER_OFF(0x1001),
		EVENT_SD_CARD_REMOVED(0x1002),
		EVENT_SD_CARD_INSERTED(0x1003),
		EVENT_FS_ERROR(0x1004),
		// Set Event
		ALARM_SYNC(0xFFFF);

		private final int mValue;
	    private static TreeMap<Integer, EVENT_ID> mMap = new TreeMap<Integer, EVENT_ID>();

	    private EVENT_ID(int value) { this.mValue = value;}
		public int value() { return mValue; }

	    static {
	        for (EVENT_ID item : EVENT_ID.values())
	            mMap.put(new Integer(item.value()), item);
	    }

	    /**
	     * Unknown codes map to UNDEFINED, never null.
	     */
	    public static EVENT_ID lookup(int val)
	    {
	        EVENT_ID item = mMap.get(new Integer(val));
	        // To avoid NullPointerException
	        if(item == null) return UNDEFINED;
	        return item;
	    }
	}

	private EVENT_ID mEventId;
	private double mValue;
	private Rtc mRtc;

	public void initFromByteBuffer(byte[] array, Offset offset){
		// The event id must be set first, because setValueFromRaw picks the scaling from it.
		setEventId(EVENT_ID.lookup(getU16(array, offset)));
		offset.increment(2);
		setValueFromRaw(getS32(array, offset));
		setRtc(new Rtc(getU32(array, offset)));
	}

	public void initFromByteBuffer(int handle, DeviceType deviceType, long uid, byte[] array, int offset){
		initFromByteBuffer(array, new Offset(offset));
	}

	public EVENT_ID getEventId() {
		return mEventId;
	}

	public void setEventId(EVENT_ID event) {
		this.mEventId = event;
	}

	public double getValue() {
		return mValue;
	}


	public void setValue(double value) {
		this.mValue = value;
	}

	// The scale of value depends on the event id
	private void setValueFromRaw(long rawValue){
		// Most cases keep only the low 16 bits, giving 0..65535. Temperatures keep the full signed
		// 32-bit value.
		switch (mEventId) {

		case ALARM_OVER_CHARGE_CURRENT_START:
		case ALARM_OVER_CHARGE_CURRENT_END:
		case ALARM_OVER_DISCHARGE_CURRENT_START:
		case ALARM_OVER_DISCHARGE_CURRENT_END:
            // e.g. raw 1234 gives 123.4 A. Raw -1 is masked to 65535 and gives 6553.5 A.
            mValue = (rawValue & 0xFFFF) / 10.0; // Amperes (signed but they are unsigned)
            break;

		case ALARM_UNDER_VOLTAGE_START:                             // Std format 1: any voltage (V)
		case ALARM_UNDER_VOLTAGE_END:
		case ALARM_OVER_VOLTAGE_START:
		case ALARM_OVER_VOLTAGE_END:
			// e.g. raw 12500 gives 12.5 V.
			mValue = (rawValue & 0xFFFF) / (1.0 * 1000); // Volts
            break;

		case ALARM_UNDER_TEMPERATURE_START:                         // Std format 2: any temperature (Celsius)
		case ALARM_UNDER_TEMPERATURE_END:
		case ALARM_OVER_TEMPERATURE_START:
		case ALARM_OVER_TEMPERATURE_END:
            // e.g. raw -55 gives -5.5.
            mValue = rawValue / (1.0 * 10); // Celsius (signed)
		    break;
        case EVENT_POWER_ON:
            mValue = rawValue & 0xFFFF;
            break;

		case ALARM_BUFFER_FULL:
		case ALARM_SYNC:
		case EVENT_POWER_OFF:
		case EVENT_RF_LINK_DOWN_START:
		case EVENT_RF_LINK_DOWN_END:
		case EVENT_STRING_DISCARGE_START:
		case EVENT_STRING_DISCARGE_END:
		case EVENT_RI_NOT_MEASURED_START:
		case EVENT_RI_NOT_MEASURED_END:
		case EVENT_FS_ERROR:
			mValue = (rawValue & 0xFFFF); // Value in hexadecimal format represented as double
			break;
        case ALARM_RI_TOO_HIGH_START:
        case ALARM_RI_TOO_HIGH_END:
        case EVENT_SD_CARD_REMOVED:
        case EVENT_SD_CARD_INSERTED:
        case ALARM_POWER_FAILURE_START:
        case ALARM_POWER_FAILURE_END:
        case ALARM_SD_CARD_START:
        case ALARM_SD_CARD_END:
		case UNDEFINED:
		default:
			// Stored unscaled. RI alarms are divided by 10 only when formatted.
			mValue = (rawValue & 0x0000FFFF); // Format according to alarm format k (any signed or unsigned numeric value)
			break;
		}
	}

	public String getValueString(){
		// Formatting must match the scaling chosen in setValueFromRaw for the same id.
		switch (mEventId) {

		case ALARM_BUFFER_FULL:                                 // Value holds the id of another event
			// The value holds at most the low 16 bits, so the int cast is exact. An unknown id
			// prints UNDEFINED.
			return EVENT_ID.lookup((int) mValue).toString();

		case ALARM_UNDER_VOLTAGE_START:                         // Std format 1: any voltage (V)
		case ALARM_UNDER_VOLTAGE_END:
		case ALARM_OVER_VOLTAGE_START:
		case ALARM_OVER_VOLTAGE_END:
			return String.format("%.2fV", mValue);

		case ALARM_UNDER_TEMPERATURE_START:                     // Std format 2: any temperature (Celsius)
		case ALARM_UNDER_TEMPERATURE_END:
		case ALARM_OVER_TEMPERATURE_START:
		case ALARM_OVER_TEMPERATURE_END:
		    // The value is stored in Celsius; the flag selects conversion to Fahrenheit for display.
		    if(CfgSw.isShowFahreneit())
		        return String.format("%.1f\u00b0F", mValue * 9.0 / 5.0 + 32.0);
		    else
		        return String.format("%.1f\u00b0C", mValue);

		case ALARM_OVER_CHARGE_CURRENT_START:
		case ALARM_OVER_CHARGE_CURRENT_END:
		case ALARM_OVER_DISCHARGE_CURRENT_START:
		case ALARM_OVER_DISCHARGE_CURRENT_END:
			return String.format("%.1fA", mValue);

		case ALARM_RI_TOO_HIGH_START:                           // Std format 3: any measure (Ω)
		case ALARM_RI_TOO_HIGH_END:
			// e.g. stored 253 becomes 25.3 and prints as "25mΩ" with no decimals.
			return String.format("%.0fm\u2126", mValue /10.0); // Data is provided in 100uOhms, converted to mOhms

        case EVENT_POWER_ON:
            // No space before the unit, e.g. "42cycles".
            return "" + (int) mValue + "cycles";

        case EVENT_RF_LINK_DOWN_START:
        case EVENT_RF_LINK_DOWN_END:
            return "";
		case EVENT_STRING_DISCARGE_START:
		case EVENT_STRING_DISCARGE_END:
		case EVENT_RI_NOT_MEASURED_START:
		case EVENT_RI_NOT_MEASURED_END:
		case EVENT_POWER_OFF:
			return "";

		case EVENT_SD_CARD_REMOVED:
			// Any nonzero value prints "NOT READY".
			return mValue > 0 ? "NOT READY" : "";


		case EVENT_FS_ERROR:
			// Default double text, e.g. 3 gives "3.0".
			return new StringBuilder().append(mValue).toString(); // Generic double representation

		case ALARM_SYNC:
			// This is a synchronization event.
			return "";

		case ALARM_POWER_FAILURE_START:
		case ALARM_POWER_FAILURE_END:
		case ALARM_SD_CARD_START:
		case ALARM_SD_CARD_END:
		case UNDEFINED:
		default:
			return "";
		}
	}

	public Rtc getRtc() {
		return mRtc;
	}

	public void setRtc(Rtc rtc) {
		this.mRtc = rtc;
	}

	@Override
	public String toString() {
		String str = "";
		// Starts with a separator; DataSlot.toString appends this text after its own " - " prefix.
		str += ", Event: " + getEventId();
		str += ", Value: " + getValueString();
		str += ", RTC: " + getRtc();
		return str;
	}
}
