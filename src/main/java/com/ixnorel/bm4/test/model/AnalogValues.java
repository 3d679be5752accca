/*
 * Decodes four unsigned 16-bit readings from a byte buffer into physical values and formats them
 * for display. Each constructor delegates to initFromByteBuffer, which reads the readings in field
 * order from one shared Offset. The getters then return the scaled doubles.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.common.lib.DataConvert;

public class AnalogValues {

	/**
	 * Four 16-bit readings, two bytes each.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 8;
	
	//Measure voltage reference
	private static final double VREF = 3.3;
	
	//Max measured current Idam
	private static final double IDAM_I_FULL_SCALE = 0.2;
	
	//Clamp voltage scale factor
	private static final double CLAMP_U_FULL_SCALE = 4.3;
	
	private double mDamLMeasI;
	private double mDamHMeasI;
	private double mIdamMeasI;
	private double mClampMeasU;
	
	public AnalogValues(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public AnalogValues(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	
	
	public void initFromByteBuffer(byte[] msgByteBuffer, DataConvert.Offset offset) {
		// Each raw value is multiplied by the full-scale constant and VREF, then divided by 4095.
		// For example, a raw 4095 here gives 0.2*4095*3.3/4095 = 0.66, and a raw 2048 in the clamp
		// line gives about 7.097. The statement order fixes which buffer position feeds which
		// field.
		mDamLMeasI    = IDAM_I_FULL_SCALE *DataConvert.getU16(msgByteBuffer,offset)*VREF/4095;
		mDamHMeasI = IDAM_I_FULL_SCALE *DataConvert.getU16(msgByteBuffer,offset)*VREF/4095;
		mIdamMeasI    = IDAM_I_FULL_SCALE *DataConvert.getU16(msgByteBuffer,offset)*VREF/4095;
		mClampMeasU   = CLAMP_U_FULL_SCALE*DataConvert.getU16(msgByteBuffer,offset)*VREF/4095;
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer, int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	
	public double getDamLMeasI() {
		return mDamLMeasI;
	}
	
	public double getDamHMeasI() {
		return mDamHMeasI;
	}
	
	public double getIdamMeasI() {
		return mIdamMeasI;
	}
	
	public double getClampMeasU() {
		return mClampMeasU;
	}
	

	public String toString() {
		String str="";
		// Currents are multiplied by 1000 and printed without decimals, so 0.66 shows as "660mA".
		str += String.format("DAM_L_I=%.0fmA",mDamLMeasI*1000);
		str += String.format(", DAM_H_I=%.0fmA",mDamHMeasI*1000);
		str += String.format(", IDAM_I=%.0fmA",mIdamMeasI*1000);	
		str += String.format(", CLAMP_U=%.3fV",mClampMeasU);
		return str;
	}
}
