/*
 * Checks DataConvert's little-endian field writers and readers, with a moving Offset or a fixed
 * int position. Also checks its fixed-size string fields and its conversion of Intel HEX text into
 * a byte image.
 */
package com.ixnorel.common.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ixnorel.common.lib.DataConvert.Offset;

class DataConvertTest {

	@Test
	void writesLittleEndianAndAdvancesOffset() {
		byte[] buf = new byte[24];
		Offset offset = new Offset(2);
		DataConvert.setU8(0xAB, buf, offset);
		DataConvert.setU16(0x1234, buf, offset);
		DataConvert.setU32(0xDEADBEEFL, buf, offset);
		DataConvert.setS16(-2, buf, offset);
		DataConvert.setS32(-100000, buf, offset);
		DataConvert.setString("AB", buf, offset, 4);
		assertEquals(2 + 1 + 2 + 4 + 2 + 4 + 4, offset.getValue());
		// -2 as S16 is FE FF, and -100000 (0xFFFE7960) is 60 79 FE FF. The 2-character string is
		// padded with NULs to 4 bytes, and bytes 19 to 23 stay untouched.
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xAB, 0x34, 0x12, (byte) 0xEF, (byte) 0xBE, (byte) 0xAD,
				(byte) 0xDE, (byte) 0xFE, (byte) 0xFF, 0x60, 0x79, (byte) 0xFE, (byte) 0xFF, 'A', 'B', 0, 0, 0, 0, 0,
				0, 0 }, buf);

		// Back to the first field, so each getter reads what its setter wrote and moves the offset
		// by the same 17 bytes.
		offset.setValue(2);
		assertEquals(0xAB, DataConvert.getU8(buf, offset));
		assertEquals(0x1234, DataConvert.getU16(buf, offset));
		assertEquals(0xDEADBEEFL, DataConvert.getU32(buf, offset));
		assertEquals(-2, DataConvert.getS16(buf, offset));
		assertEquals(-100000, DataConvert.getS32(buf, offset));
		assertEquals("AB", DataConvert.getString(buf, offset, 4));
		assertEquals(19, offset.getValue());

		// int positions read the same bytes without moving anything; S8 is signed, U8 is not
		assertEquals(0xFFFE, DataConvert.getU16(buf, 9));
		assertEquals(-2, DataConvert.getS8(buf, new Offset(9)));
		assertEquals(0xFE, DataConvert.getU8(buf[9]));
	}

	@Test
	void stringFieldIsTruncatedAndPadded() {
		byte[] buf = { 9, 9, 9, 9, 9 };
		// Six characters in a 3-byte field keep only ABC, with no NUL after them.
		DataConvert.setString("ABCDEF", buf, 0, 3);
		DataConvert.setString("", buf, 3, 2);
		assertArrayEquals(new byte[] { 'A', 'B', 'C', 0, 0 }, buf);
		assertEquals("ABC", DataConvert.getString(buf, 0, 3));
		// A read stops at the first NUL, so the C after it is not returned.
		assertEquals("AB", DataConvert.getString(new byte[] { 'A', 'B', 0, 'C' }, 0, 4));
		byte[] request = new byte[6]; // as Cu's data-file requests: the field runs to the buffer's end
		// The field size passed is 6, but only 4 bytes follow offset 2, so the write stops at the
		// buffer's end.
		DataConvert.setString("LONGNAME.DAT", request, 2, request.length);
		assertArrayEquals(new byte[] { 0, 0, 'L', 'O', 'N', 'G' }, request);
	}

	@Test
	void intelHexToByteArrayBuildsImageFromStart() {
		String hex = ":020000040800F2\n" // upper address 0x0800
				+ ":0410000001020304E2\n" // 0x08001000: 01 02 03 04
				+ ":01100600AA3F\n" // 0x08001006: AA (0x08001004-5 stay 0xFF)
				+ ":00000001FF\n";
		// The image is 7 bytes long, ending at the last data byte, although 0x7400 would be
		// allowed.
		byte[] image = DataConvert.intelHexToByteArray(
				new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)), 0x08001000L, 0x7400L);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA }, image);

		// Starting one byte in, with a cap of 2 bytes, keeps only 02 03.
		byte[] capped = DataConvert.intelHexToByteArray(
				new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)), 0x08001001L, 2L);
		assertArrayEquals(new byte[] { 2, 3 }, capped);
		assertNull(DataConvert.intelHexToByteArray(null, 0, 16));
	}
}
