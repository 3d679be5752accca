/*
 * Holds one set of DAM samples, decoded from a byte buffer with fixed scale factors: minimum,
 * maximum, average and actual temperature and voltage, plus an actual Ri value. initFromByteBuffer
 * reads nine 16-bit values in order through one Offset, 18 bytes in all. setSampleData copies
 * another instance field by field, and toString formats every value with two decimals.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

public class SampleDataDam {

	private double mTemperatureMin;
	private double mTemperatureMax;
	private double mTemperatureAverage;
	private double mTemperatureActual;
	private double mVoltageMin;
	private double mVoltageMax;
	private double mVoltageAverage;
	private double mVoltageActual;
	private double mRiActual;

	/**
	 * Until the first parse, temperatures read 20.0 and the voltages and Ri read 0.0.
	 */
	public SampleDataDam() {
		//Set default value
		setTemperatureMin(20.0);
		setTemperatureMax(20.0);
		setTemperatureAverage(20.0);
		setTemperatureActual(20.0);
		setVoltageMin(0.0);
		setVoltageMax(0.0);
		setVoltageAverage(0.0);
		setVoltageActual(0.0);
		setRiActual(0.0);
	}

	public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
	{
		// Temperatures are signed tenths, so a raw -55 becomes -5.5 and 235 becomes 23.5.
		this.setTemperatureMin( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		this.setTemperatureMax( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		this.setTemperatureAverage( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		this.setTemperatureActual( DataConvert.getS16(byteBuffer, offset) / 10.0 );
		// Voltages are unsigned thousandths, so a raw 3710 becomes 3.71.
		this.setVoltageMin( DataConvert.getU16(byteBuffer, offset) / 1000.0 );
		this.setVoltageMax( DataConvert.getU16(byteBuffer, offset) / 1000.0 );
		this.setVoltageAverage( DataConvert.getU16(byteBuffer, offset) / 1000.0 );
		this.setVoltageActual( DataConvert.getU16(byteBuffer, offset) / 1000.0 );
		// Ri is in unsigned tenths rather than thousandths like the voltages, so a raw 125 becomes
		// 12.5.
		this.setRiActual( DataConvert.getU16(byteBuffer, offset) / 10.0 );

		return;
	}
	
	/**
	 * The int overload starts a fresh Offset at the given index, so the caller cannot see where
	 * reading stopped.
	 */
	public void initFromByteBuffer(byte [] byteBuffer, int offset)
	{
		initFromByteBuffer(byteBuffer, new Offset(offset));
		return;
	}

	/**
	 * Copies the fields directly rather than through the setters, and src must be non-null. All
	 * fields are primitives, so the two objects share no state afterwards.
	 */
	public void setSampleData(SampleDataDam src) {
		this.mTemperatureMin = src.mTemperatureMin;
		this.mTemperatureMax = src.mTemperatureMax;
		this.mTemperatureAverage = src.mTemperatureAverage;
		this.mTemperatureActual = src.mTemperatureActual;
		this.mVoltageMin = src.mVoltageMin;
		this.mVoltageMax = src.mVoltageMax;
		this.mVoltageAverage = src.mVoltageAverage;
		this.mVoltageActual = src.mVoltageActual;
		this.mRiActual = src.mRiActual;		
	}
	
	public double getTemperatureMin() {
		return mTemperatureMin;
	}
	
	public void setTemperatureMin(double temperatureMin) {
		this.mTemperatureMin = temperatureMin;
	}
	
	public double getTemperatureMax() {
		return mTemperatureMax;
	}
	
	public void setTemperatureMax(double temperatureMax) {
		this.mTemperatureMax = temperatureMax;
	}

	public double getTemperatureAverage() {
		return mTemperatureAverage;
	}
	
	public void setTemperatureAverage(double temperatureAverage) {
		this.mTemperatureAverage = temperatureAverage;
	}

	public double getTemperatureActual() {
		return mTemperatureActual;
	}
	
	public void setTemperatureActual(double temperatureActual) {
		this.mTemperatureActual = temperatureActual;
	}

	public double getVoltageMin() {
		return mVoltageMin;
	}
	
	public void setVoltageMin(double voltageMin) {
		this.mVoltageMin = voltageMin;
	}	

	public double getVoltageMax() {
		return mVoltageMax;
	}
	
	public void setVoltageMax(double voltageMax) {
		this.mVoltageMax = voltageMax;
	}	
	
	public double getVoltageAverage() {
		return mVoltageAverage;
	}
	
	public void setVoltageAverage(double voltageAverage) {
		this.mVoltageAverage = voltageAverage;
	}	

	public double getVoltageActual() {
		return mVoltageActual;
	}
	
	public void setVoltageActual(double voltageActual) {
		this.mVoltageActual = voltageActual;
	}

	public double getRiActual() {
		return mRiActual;
	}

	public void setRiActual(double riActual) {
		this.mRiActual = riActual;
	}
	
	/**
	 * Two decimals drop the third decimal of voltage resolution, so 3.714 prints as 3.71.
	 */
	public String toString() {
		String dataDescr = "";

		dataDescr += String.format("Temp min: %.2f; ", getTemperatureMin());
		dataDescr += String.format("Temp max: %.2f; ", getTemperatureMax());
		dataDescr += String.format("Temp average: %.2f; ", getTemperatureAverage());
		dataDescr += String.format("Temp actual: %.2f; ", getTemperatureActual());
		dataDescr += String.format("Volt min: %.2f; ", getVoltageMin());
		dataDescr += String.format("Volt max: %.2f; ", getVoltageMax());
		dataDescr += String.format("Volt average: %.2f; ", getVoltageAverage());
		dataDescr += String.format("Volt actual: %.2f; ", getVoltageActual());
		dataDescr += String.format("Ri actual: %.2f; ", getRiActual());
		
		return dataDescr;
	}
}
