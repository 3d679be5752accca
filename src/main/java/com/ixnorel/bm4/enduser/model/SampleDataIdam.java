/*
 * Holds IDAM current samples and, optionally, temperature samples, all decoded from a byte buffer
 * as signed tenths. The two-argument parser reads four currents and leaves the temperature fields
 * as they were. The three-argument parser reads either that same block or the one that carries
 * temperature, and records whether the temperature is valid. setSampleData copies every field, and
 * toString shows only the currents.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

public class SampleDataIdam {
	/** Raw temperature that stands for "no temperature sensor" */
	public static final int INVALID_TEMPERATURE_VALUE = 0x7FFF;

	private double mCurrentMin;
	private double mCurrentMax;
	private double mCurrentAverage;
	private double mCurrentActual;
	private double mTemperatureMin;
	private double mTemperatureMax;
	private double mTemperatureAverage;
	private boolean mTemperatureValid;
	
	/**
	 * The constructor does not set the temperature fields, so they start at 0.0 with validity
	 * false until a temperature block is parsed.
	 */
	public SampleDataIdam() {
		setCurrentMin(0.0);
		setCurrentMax(0.0);
		setCurrentAverage(0.0);
		setCurrentActual(0.0);
	}

	/**
	 * Reads 8 bytes: minimum, maximum, average and actual current, so a raw -123 becomes -12.3.
	 * The temperature values and the validity flag are left unchanged.
	 */
	public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
	{
		this.setCurrentMin( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		this.setCurrentMax( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		this.setCurrentAverage( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		this.setCurrentActual( DataConvert.getS16(byteBuffer, offset) / 10.0 );

		return;
	}

	public void initFromByteBuffer(byte [] byteBuffer, int offset)
	{
		initFromByteBuffer(byteBuffer, new Offset(offset));
		return;
	}

	/**
	 * With temperature the block is 12 bytes: current min, max and average, then temperature min,
	 * max and average, all signed 16-bit in tenths; the actual values are the averages. A
	 * temperature average of INVALID_TEMPERATURE_VALUE marks the temperature invalid.
	 */
	public void initFromByteBuffer(byte [] byteBuffer, Offset offset, boolean withTemperature)
	{
		// Not the 2-argument method: a subclass adds its tag there.
		setCurrentMin( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		setCurrentMax( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		setCurrentAverage( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		// Without temperature, the layout matches the two-argument parser at 8 bytes. Any earlier
		// temperature values stay in place but are flagged invalid.
		if (!withTemperature) {
			setCurrentActual( DataConvert.getS16(byteBuffer, offset) / 10.0 );
			setTemperatureInvalid();
			return;
		}
		setCurrentActual( getCurrentAverage() );
		mTemperatureMin = DataConvert.getS16(byteBuffer, offset) / 10.0;
		mTemperatureMax = DataConvert.getS16(byteBuffer, offset) / 10.0;
		// The raw value is kept as an int so the sentinel check is exact. A raw 32767 still
		// becomes an average of 3276.7, but it marks the temperature invalid.
		int rawAverage = DataConvert.getS16(byteBuffer, offset);
		mTemperatureAverage = rawAverage / 10.0;
		mTemperatureValid = rawAverage != INVALID_TEMPERATURE_VALUE;
	}

	/**
	 * The validity flag is copied with the values, so a copy of an invalid reading stays invalid.
	 */
	public void setSampleData(SampleDataIdam src) {
		this.mCurrentMin = src.mCurrentMin;
		this.mCurrentMax = src.mCurrentMax;
		this.mCurrentAverage = src.mCurrentAverage;
		this.mCurrentActual = src.mCurrentActual;
		this.mTemperatureMin = src.mTemperatureMin;
		this.mTemperatureMax = src.mTemperatureMax;
		this.mTemperatureAverage = src.mTemperatureAverage;
		this.mTemperatureValid = src.mTemperatureValid;
	}

	public double getTemperatureMin() {
		return mTemperatureMin;
	}

	public double getTemperatureMax() {
		return mTemperatureMax;
	}

	public double getTemperatureAverage() {
		return mTemperatureAverage;
	}

	public double getTemperatureActual() {
		return mTemperatureAverage;
	}

	public boolean isTemperatureValid() {
		return mTemperatureValid;
	}

	/**
	 * Only clears the flag; the temperature numbers keep their last values.
	 */
	public void setTemperatureInvalid() {
		mTemperatureValid = false;
	}

	public double getCurrentMin() {
		return mCurrentMin;
	}	

	public void setCurrentMin(double currentMin) {
		this.mCurrentMin = currentMin;
	}	

	public double getCurrentMax() {
		return mCurrentMax;
	}	

	public void setCurrentMax(double currentMax) {
		this.mCurrentMax = currentMax;
	}	
	
	public double getCurrentAverage() {
		return mCurrentAverage;
	}	

	public void setCurrentAverage(double currentAverage) {
		this.mCurrentAverage = currentAverage;
	}		

	public double getCurrentActual() {
		return mCurrentActual;
	}	
	
	public void setCurrentActual(double currentActual) {
		this.mCurrentActual = currentActual;
	}
	
	public String toString() {
		String dataDescr = "";

		dataDescr += String.format("Current min: %.1f; ", getCurrentMin());
		dataDescr += String.format("Current max: %.1f; ", getCurrentMax());
		dataDescr += String.format("Current average: %.1f; ", getCurrentAverage());
		dataDescr += String.format("Current actual: %.1f; ", getCurrentActual());

		return dataDescr;
	}	
}
