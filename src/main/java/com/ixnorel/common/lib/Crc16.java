package com.ixnorel.common.lib;

/**
 * 16-bit CRC, variant CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, bits not
 * reflected, no final XOR (check value of "123456789" is 0x29B1).
 * Used for the CRC of the firmware trailer sent to the devices.
 */
public class Crc16 {
	private static final int POLYNOMIAL = 0x1021;
	private static final int INITIAL_VALUE = 0xFFFF;

	private int mCrc = INITIAL_VALUE;

	public Crc16() {
	}

	/**
	 * Add bytes to the CRC
	 *
	 * @param buf	data
	 * @param off	first byte
	 * @param len	number of bytes
	 */
	public void update(byte[] buf, int off, int len) {
		int crc = mCrc;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ POLYNOMIAL : crc << 1;
			}
			crc &= 0xFFFF;
		}
		mCrc = crc;
	}

	/**
	 * @return the CRC of the bytes added since creation or reset (0-0xFFFF)
	 */
	public int getValue() {
		return mCrc;
	}

	/**
	 * Start a new CRC
	 */
	public void reset() {
		mCrc = INITIAL_VALUE;
	}
}
