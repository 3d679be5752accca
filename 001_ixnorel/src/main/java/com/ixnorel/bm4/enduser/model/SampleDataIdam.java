package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

public class SampleDataIdam {
	private double mCurrentMin;
	private double mCurrentMax;
	private double mCurrentAverage;
	private double mCurrentActual;
	
	public SampleDataIdam() {
		setCurrentMin(0.0);
		setCurrentMax(0.0);
		setCurrentAverage(0.0);
		setCurrentActual(0.0);
	}

	/**
	 * Reads 8 bytes: four signed 16-bit currents in tenths. For example, -125 gives -12.5. The
	 * range is -3276.8 to 3276.7.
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
	 * Copies all four values from src. src must not be null.
	 */
	public void setSampleData(SampleDataIdam src) {
		this.mCurrentMin = src.mCurrentMin;
		this.mCurrentMax = src.mCurrentMax;
		this.mCurrentAverage = src.mCurrentAverage;
		this.mCurrentActual = src.mCurrentActual;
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
	
	/**
	 * One decimal matches the tenth resolution of the values read.
	 */
	public String toString() {
		String dataDescr = "";

		dataDescr += String.format("Current min: %.1f; ", getCurrentMin());
		dataDescr += String.format("Current max: %.1f; ", getCurrentMax());
		dataDescr += String.format("Current average: %.1f; ", getCurrentAverage());
		dataDescr += String.format("Current actual: %.1f; ", getCurrentActual());

		return dataDescr;
	}	
}
