package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * Battery configuration, kept as a fixed block of SIZE_OF_BYTE_BUFFER bytes. It holds three
 * 64-byte strings, nine 16-bit values and 46 reserved bytes: 192 + 18 + 46 = 256.
 */
public class CfgBattery {

	public static final int SIZE_OF_BYTE_BUFFER = 0x100;

	private String 	mDescription	= "";			// description, free text, shown to user
	private String	mVendor			= "";			// vendor, free text
	private String	mModel			= "";			// model, free text
	private float	mVnom			= 0;			// volt, nominal voltage
	private float	mVmin			= 0;			// volt, minimum voltage
	private float	mVmax			= 0;			// volt, maximum voltage
	private float	mCapNom			= 0;			// nominal capacity, stored in tenths
	private int		mRiNom			= 0;			// nominal Ri
	private int 	mCyclesMax		= 0;			// number of max. cycles
    private int 	mLifeSpan		= 0;			// life span
    private float	mTemperatureMin	= 0;			// min temperature, stored in tenths
    private float	mTemperatureMax	= 0;			// max temperature, stored in tenths

	/**
	 * initialize class members from byte buffer
	 *
	 * @param buf byte buffer with content to initialize
	 * @param offset offset of start of content to initialize class members with
	 * 		  Note: successive calls should use this to initialize additional class members
	 */
	public void initFromByteBuffer(byte[] buf, Offset offset) {
		// Field order and widths must match setByteBuffer exactly. Offset advances past each field
		// and ends 256 bytes after its start.
		setDescription(DataConvert.getString(buf, offset, 64));
		setVendor(DataConvert.getString(buf, offset, 64));
		setModel(DataConvert.getString(buf, offset, 64));
		// Voltages arrive as unsigned thousandths of a volt. 12600 reads as 12.6, and the top
		// value 65535 reads as 65.535.
		setVnom(DataConvert.getU16(buf, offset) / 1E3f);
		setVmin(DataConvert.getU16(buf, offset) / 1E3f);
		setVmax(DataConvert.getU16(buf, offset) / 1E3f);
		// Capacity arrives as unsigned tenths. 725 reads as 72.5, and the top value is 6553.5.
		setCapNom(DataConvert.getU16(buf, offset) / 1E1f);
		setRiNom(DataConvert.getU16(buf, offset));
		setCyclesMax(DataConvert.getU16(buf, offset));
		setLifeSpan(DataConvert.getU16(buf, offset));
		// Temperatures are signed tenths. -255 reads as -25.5, giving a range of -3276.8 to
		// 3276.7.
		setTemperatureMin(DataConvert.getS16(buf, offset) / 1E1f);
		setTemperatureMax(DataConvert.getS16(buf, offset) / 1E1f);

		//skip reserved bytes
		offset.increment(46);
	}

	/**
	 * initialize class members from byte buffer
	 *
	 * @param buf byte buffer with content to initialize
	 * @param offs offset of start of content to initialize class members with
	 * 		  Note: successive calls should use this to initialize additional class members
	 */
	public void initFromByteBuffer(byte[] buf, int offs) {
		this.initFromByteBuffer(buf, new Offset(offs));
	}

	/**
	 * copy class members to byte buffer
	 *
	 * @param buf byte buffer to copy class members to
	 * @param offset offset of start in byte buffer to copy class members to
	 * 		  Note: successive calls will overwrite previous content
	 */
	public void setByteBuffer(byte[] buf, Offset offset) {
		DataConvert.setString(getDescription(), buf, offset, 64);
		DataConvert.setString(getVendor(), buf, offset, 64);
		DataConvert.setString(getModel(), buf, offset, 64);
		// The int cast truncates toward zero, so a value that scales to 12599.9 is stored as
		// 12599. A 16-bit field holds only 0 to 65535.
		DataConvert.setU16((int)(getVnom() * 1E3f), buf, offset);
		DataConvert.setU16((int)(getVmin() * 1E3f), buf, offset);
		DataConvert.setU16((int)(getVmax() * 1E3f), buf, offset);
		DataConvert.setU16((int)(getCapNom() * 1E1f), buf, offset);
		DataConvert.setU16(getRiNom(), buf, offset);
		DataConvert.setU16(getCyclesMax(), buf, offset);
		DataConvert.setU16(getLifeSpan(), buf, offset);
		// Truncation is toward zero here as well, so -25.57 becomes -255, not -256.
		DataConvert.setS16((int)(getTemperatureMin() * 1E1f), buf, offset);
		DataConvert.setS16((int)(getTemperatureMax() * 1E1f), buf, offset);

		//skip reserved bytes
		offset.increment(46);
	}

	/**
	 * convenience function, which accesses setByteBuffer
	 *
	 * @return allocated byte buffer with content of class members
	 */
	public byte[] getBytes() {
		// The size equals what setByteBuffer covers. The reserved tail is never written and stays
		// zero, as new arrays start zeroed.
		byte[] buf = new byte[SIZE_OF_BYTE_BUFFER];
		this.setByteBuffer(buf, new Offset(0));
		return buf;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * @return the vendor
	 */
	public String getVendor() {
		return mVendor;
	}

	/**
	 * @param vendor the vendor to set
	 */
	public void setVendor(String vendor) {
		this.mVendor = vendor;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return mModel;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		this.mModel = model;
	}

	/**
	 * @return the volt
	 */
	public float getVnom() {
		return mVnom;
	}

	/**
	 * @param vnom the volt to set
	 */
	public void setVnom(float vnom) {
		this.mVnom = vnom;
	}

	/**
	 * @return the volt
	 */
	public float getVmin() {
		return mVmin;
	}

	/**
	 * @param vmin the volt to set
	 */
	public void setVmin(float vmin) {
		this.mVmin = vmin;
	}

	/**
	 * @return the volt
	 */
	public float getVmax() {
		return mVmax;
	}

	/**
	 * @param vmax the volt to set
	 */
	public void setVmax(float vmax) {
		this.mVmax = vmax;
	}

	/**
	 * @return the nominal capacity
	 */
	public float getCapNom() {
		return mCapNom;
	}

	/**
	 * @param capNom the nominal capacity to set
	 */
	public void setCapNom(float capNom) {
		this.mCapNom = capNom;
	}

	/**
	 * @return the nominal Ri
	 */
	public int getRiNom() {
		return mRiNom;
	}

	/**
	 * @param riNom the nominal Ri to set
	 */
	public void setRiNom(int riNom) {
		this.mRiNom = riNom;
	}

	/**
	 * @return the cycles
	 */
	public int getCyclesMax() {
		return mCyclesMax;
	}

	/**
	 * @param cyclesMax the cycles to set
	 */
	public void setCyclesMax(int cyclesMax) {
		this.mCyclesMax = cyclesMax;
	}

	/**
	 * @return the life span
	 */
	public int getLifeSpan() {
		return mLifeSpan;
	}

	/**
	 * @param lifeSpan the life span to set
	 */
	public void setLifeSpan(int lifeSpan) {
		this.mLifeSpan = lifeSpan;
	}

	/**
	 * @return the degrees
	 */
	public float getTemperatureMin() {
		return mTemperatureMin;
	}

	/**
	 * @param temperatureMin the degrees to set
	 */
	public void setTemperatureMin(float temperatureMin) {
		this.mTemperatureMin = temperatureMin;
	}

	/**
	 * @return the  degrees
	 */
	public float getTemperatureMax() {
		return mTemperatureMax;
	}

	/**
	 * @param temperatureMax the degrees to set
	 */
	public void setTemperatureMax(float temperatureMax) {
		this.mTemperatureMax = temperatureMax;
	}
}
