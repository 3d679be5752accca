/*
 * Holds eight alarm flags, which can be set one at a time or unpacked from an integer bit mask
 * where each of bits 0 to 7 drives one flag. isAlarm reports whether any flag is raised. isEqual
 * compares all eight flags field by field. toString turns the raised flags into a summary
 * separated by semicolons, or a single no-alarm text when none is set.
 */
package com.ixnorel.bm4.enduser.model;

public class AlarmsDam
{
    /**
     * Every flag starts false, so an instance from the no-argument constructor reports no alarm
     * until a setter raises one.
     */
    private boolean mAlarmUnderVoltage = false;
    private boolean mAlarmOverVoltage = false;
    private boolean mAlarmUnderTemperature = false;
    private boolean mAlarmOverTemperature = false;
    private boolean mAlarmRiTooHigh = false;
    private boolean mAlarmVoltageUneven = false;
    private boolean mAlarmTemperatureUneven = false;
    private boolean mAlarmRiUneven = false;

    public AlarmsDam()
    {
        super();
    }

    /**
     * Only the low byte of alarms is read, one bit per flag. For example, 0x21 sets under-voltage
     * (0x01) and voltage-uneven (0x20) and clears the other six. Bits above 0x80 are ignored, so
     * 0x101 decodes exactly like 0x01.
     */
    public AlarmsDam(int alarms)
    {
        super();

        setAlarmUnderVoltage((alarms & 0x01) != 0);
        setAlarmOverVoltage((alarms & 0x02) != 0);
        setAlarmUnderTemperature((alarms & 0x04) != 0);
        setAlarmOverTemperature((alarms & 0x08) != 0);
        setAlarmRiTooHigh((alarms & 0x10) != 0);
        setAlarmVoltageUneven((alarms & 0x20) != 0);
        setAlarmTemperatureUneven((alarms & 0x40) != 0);
        setAlarmRiUneven((alarms & 0x80) != 0);
    }

    public boolean isAlarmUnderVoltage()
    {
        return mAlarmUnderVoltage;
    }

    public void setAlarmUnderVoltage(boolean alarmUnderVoltage)
    {
        mAlarmUnderVoltage = alarmUnderVoltage;
    }

    public boolean isAlarmOverVoltage()
    {
        return mAlarmOverVoltage;
    }

    public void setAlarmOverVoltage(boolean alarmOverVoltage)
    {
        mAlarmOverVoltage = alarmOverVoltage;
    }

    public boolean isAlarmUnderTemperature()
    {
        return mAlarmUnderTemperature;
    }

    public void setAlarmUnderTemperature(boolean alarmUnderTemperature)
    {
        mAlarmUnderTemperature = alarmUnderTemperature;
    }

    public boolean isAlarmOverTemperature()
    {
        return mAlarmOverTemperature;
    }

    public void setAlarmOverTemperature(boolean alarmOverTemperature)
    {
        mAlarmOverTemperature = alarmOverTemperature;
    }

    public boolean isAlarmRiTooHigh()
    {
        return mAlarmRiTooHigh;
    }

    public void setAlarmRiTooHigh(boolean alarmRiTooHigh)
    {
        mAlarmRiTooHigh = alarmRiTooHigh;
    }

    public void setAlarmVoltageUneven(boolean alarmVoltageUneven)
    {
        mAlarmVoltageUneven = alarmVoltageUneven;
    }

    public boolean isAlarmVoltageUneven()
    {
        return mAlarmVoltageUneven;
    }

    public boolean isAlarmTemperatureUneven()
    {
        return mAlarmTemperatureUneven;
    }

    public void setAlarmTemperatureUneven(boolean alarmTemperatureUneven)
    {
        mAlarmTemperatureUneven = alarmTemperatureUneven;
    }

    public boolean isAlarmRiUneven()
    {
        return mAlarmRiUneven;
    }

    public void setAlarmRiUneven(boolean alarmRiUneven)
    {
        mAlarmRiUneven = alarmRiUneven;
    }

    /**
     * Returns true as soon as one of the eight flags is set, and false only when all are clear.
     * toString relies on this result to choose between listing the flags and printing the no-alarm
     * text.
     */
    public boolean isAlarm()
    {
        return (mAlarmUnderVoltage
                || mAlarmOverVoltage
                || mAlarmUnderTemperature
                || mAlarmOverTemperature
                || mAlarmRiTooHigh
                || mAlarmVoltageUneven
                || mAlarmTemperatureUneven
                || mAlarmRiUneven);
    }

    /**
     * Checks the eight flags in bit order and returns false at the first mismatch. The argument
     * must not be null, because its fields are read directly. This does not override equals, so
     * equals() and hash-based collections still compare instances by identity.
     */
    public boolean isEqual(AlarmsDam alarms)
    {
        if (mAlarmUnderVoltage != alarms.mAlarmUnderVoltage)
        {
            return false;
        }

        if (mAlarmOverVoltage != alarms.mAlarmOverVoltage)
        {
            return false;
        }

        if (mAlarmUnderTemperature != alarms.mAlarmUnderTemperature)
        {
            return false;
        }

        if (mAlarmOverTemperature != alarms.mAlarmOverTemperature)
        {
            return false;
        }

        if (mAlarmRiTooHigh != alarms.mAlarmRiTooHigh)
        {
            return false;
        }

        if (mAlarmVoltageUneven != alarms.mAlarmVoltageUneven)
        {
            return false;
        }

        if (mAlarmTemperatureUneven != alarms.mAlarmTemperatureUneven)
        {
            return false;
        }

        if (mAlarmRiUneven != alarms.mAlarmRiUneven)
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        // Each raised flag appends its tag plus "; " in fixed bit order, so a mask of 0x05 yields
        // "UV ERROR; UT ERROR; " with a trailing separator.
        String str="";

        if (isAlarm())
        {
            if (isAlarmUnderVoltage())
            {
                str = str + "UV ERROR; ";
            }
            if (isAlarmOverVoltage())
            {
                str = str + "OV ERROR; ";
            }
            if (isAlarmUnderTemperature())
            {
                str = str + "UT ERROR; ";
            }
            if (isAlarmOverTemperature())
            {
                str = str + "OT ERROR; ";
            }
            if (isAlarmRiTooHigh())
            {
                str = str + "Ri HIGH; ";
            }
            if (isAlarmVoltageUneven())
            {
                str = str + "Voltage uneven; ";
            }
            if (isAlarmTemperatureUneven())
            {
                str = str + "Temperature uneven; ";
            }
            if (isAlarmRiUneven())
            {
                str = str + "Ri uneven; ";
            }
        }
        else
        {
            // Reached only when isAlarm is false, so a zero mask still produces a non-empty
            // string.
            str = str + "NO ALARM; ";
        }

        return str;
    }
}
