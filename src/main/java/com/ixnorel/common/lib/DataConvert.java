package com.ixnorel.common.lib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between Java values and the byte buffers exchanged with the CU.
 *
 * All multi-byte values are little-endian: the low byte comes first (the packet header
 * [U16 cmd][U16 len] reads cmd = b[0] | b[1] << 8).
 * Getters and setters taking an {@link Offset} read or write at its value and advance it by the
 * size of the field; those taking an int position leave the caller's position as it is.
 */
public class DataConvert {

	/**
	 * Mutable read/write position in a byte buffer, advanced by the getters and setters.
	 */
	public static class Offset {
		private int mValue;

		public Offset() {
			this(0);
		}

		public Offset(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public void setValue(int value) {
			mValue = value;
		}

		/**
		 * Move the position forward
		 *
		 * @param count	number of bytes to skip (may be negative to go back)
		 */
		public void increment(int count) {
			mValue += count;
		}

		@Override
		public String toString() {
			return Integer.toString(mValue);
		}
	}

	/// Hex digits used by u8ArrayToHexString
	private static final char[] sHexDigits = "0123456789ABCDEF".toCharArray();

	private DataConvert() {
	}

	//======  R E A D  =======

	/**
	 * @return the unsigned value (0-255) of one byte
	 */
	public static int getU8(byte b) {
		return b & 0xFF;
	}

	public static int getU8(byte[] buf, int pos) {
		return buf[pos] & 0xFF;
	}

	public static int getU8(byte[] buf, Offset offset) {
		int value = getU8(buf, offset.getValue());
		offset.increment(1);
		return value;
	}

	public static int getS8(byte[] buf, Offset offset) {
		int value = buf[offset.getValue()];
		offset.increment(1);
		return value;
	}

	public static int getU16(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
	}

	public static int getU16(byte[] buf, Offset offset) {
		int value = getU16(buf, offset.getValue());
		offset.increment(2);
		return value;
	}

	public static int getS16(byte[] buf, int pos) {
		return (short) getU16(buf, pos);
	}

	public static int getS16(byte[] buf, Offset offset) {
		int value = getS16(buf, offset.getValue());
		offset.increment(2);
		return value;
	}

	/**
	 * @return the unsigned 32-bit value (0 to 0xFFFFFFFF) at pos
	 */
	public static long getU32(byte[] buf, int pos) {
		return getS32(buf, pos) & 0xFFFFFFFFL;
	}

	public static long getU32(byte[] buf, Offset offset) {
		long value = getU32(buf, offset.getValue());
		offset.increment(4);
		return value;
	}

	private static int getS32(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8)
				| ((buf[pos + 2] & 0xFF) << 16) | ((buf[pos + 3] & 0xFF) << 24);
	}

	public static int getS32(byte[] buf, Offset offset) {
		int value = getS32(buf, offset.getValue());
		offset.increment(4);
		return value;
	}

	/**
	 * One byte, true when not 0
	 */
	public static boolean getBool(byte[] buf, Offset offset) {
		return getU8(buf, offset) != 0;
	}

	/**
	 * Read a fixed-length text field. The text stops at the first 0 byte, or after len bytes.
	 * Bytes are read as ISO-8859-1 (one char per byte).
	 *
	 * @param buf	source buffer
	 * @param pos	first byte of the field
	 * @param len	field length in bytes
	 */
	public static String getString(byte[] buf, int pos, int len) {
		int end = pos;
		while (end < pos + len && end < buf.length && buf[end] != 0) {
			end++;
		}
		return new String(buf, pos, end - pos, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Same as {@link #getString(byte[], int, int)}; the offset advances by the whole field length.
	 */
	public static String getString(byte[] buf, Offset offset, int len) {
		String value = getString(buf, offset.getValue(), len);
		offset.increment(len);
		return value;
	}

	//======  W R I T E  =======

	/**
	 * Write the low byte of value (a byte argument is written as it is)
	 */
	public static void setU8(int value, byte[] buf, int pos) {
		buf[pos] = (byte) value;
	}

	public static void setU8(int value, byte[] buf, Offset offset) {
		setU8(value, buf, offset.getValue());
		offset.increment(1);
	}

	public static void setU16(int value, byte[] buf, int pos) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
	}

	public static void setU16(int value, byte[] buf, Offset offset) {
		setU16(value, buf, offset.getValue());
		offset.increment(2);
	}

	/**
	 * Same bytes as setU16: the low 16 bits of the two's complement value
	 */
	public static void setS16(int value, byte[] buf, Offset offset) {
		setU16(value, buf, offset);
	}

	public static void setU32(long value, byte[] buf, int pos) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
		buf[pos + 2] = (byte) (value >> 16);
		buf[pos + 3] = (byte) (value >> 24);
	}

	public static void setU32(long value, byte[] buf, Offset offset) {
		setU32(value, buf, offset.getValue());
		offset.increment(4);
	}

	public static void setS32(int value, byte[] buf, Offset offset) {
		setU32(value, buf, offset);
	}

	/**
	 * One byte: 1 for true, 0 for false
	 */
	public static void setBool(boolean value, byte[] buf, int pos) {
		buf[pos] = (byte) (value ? 1 : 0);
	}

	public static void setBool(boolean value, byte[] buf, Offset offset) {
		setBool(value, buf, offset.getValue());
		offset.increment(1);
	}

	/**
	 * Write a fixed-length text field: at most len bytes of the text (ISO-8859-1), the rest of the
	 * field filled with 0, up to the buffer's end (the Cu's data-file requests give the whole buffer
	 * length as len). A text of len bytes or more has no terminating 0.
	 *
	 * @param str	text to write (null writes an empty field)
	 * @param buf	destination buffer
	 * @param pos	first byte of the field
	 * @param len	field length in bytes
	 */
	public static void setString(String str, byte[] buf, int pos, int len) {
		byte[] bytes = (str == null) ? new byte[0] : str.getBytes(StandardCharsets.ISO_8859_1);
		int count = Math.min(Math.min(bytes.length, len), buf.length - pos);
		System.arraycopy(bytes, 0, buf, pos, count);
		Arrays.fill(buf, pos + count, Math.min(pos + len, buf.length), (byte) 0);
	}

	/**
	 * Same as {@link #setString(String, byte[], int, int)}; the offset advances by len.
	 */
	public static void setString(String str, byte[] buf, Offset offset, int len) {
		setString(str, buf, offset.getValue(), len);
		offset.increment(len);
	}

	/**
	 * @return a new 4-byte little-endian array holding value
	 */
	public static byte[] u32ToByteArray(int value) {
		byte[] buf = new byte[4];
		setU32(value, buf, 0);
		return buf;
	}

	//======  T E X T  =======

	/**
	 * Hex dump of the bytes from pos to the end of the array, e.g. "01 A2 FF"
	 */
	public static String u8ArrayToHexString(byte[] buf, int pos) {
		return u8ArrayToHexString(buf, pos, (buf == null) ? 0 : buf.length - pos);
	}

	/**
	 * Hex dump of len bytes from pos, two upper-case digits per byte separated by spaces
	 */
	public static String u8ArrayToHexString(byte[] buf, int pos, int len) {
		if (buf == null) {
			return "null";
		}
		StringBuilder str = new StringBuilder();
		for (int i = pos; i < pos + len && i < buf.length; i++) {
			if (i > pos) {
				str.append(' ');
			}
			str.append(sHexDigits[(buf[i] >> 4) & 0x0F]).append(sHexDigits[buf[i] & 0x0F]);
		}
		return str.toString();
	}

	/**
	 * HTML label text: one icon then the text, on one line
	 *
	 * @param icon	icon URL (e.g. from Class.getResource(...).toString())
	 * @param text	plain text, HTML special characters are escaped
	 */
	public static String getHtmlIconWithTextOrizontal(String icon, String text) {
		return buildHtmlIconsWithText(text, icon);
	}

	/**
	 * HTML label text: two icons then the text, on one line
	 */
	public static String getHtmlIconWithTextOrizontal(String icon1, String icon2, String text) {
		return buildHtmlIconsWithText(text, icon1, icon2);
	}

	/**
	 * HTML label text: three icons then the text, on one line
	 */
	public static String getHtmlIconWithTextOrizontal(String icon1, String icon2, String icon3, String text) {
		return buildHtmlIconsWithText(text, icon1, icon2, icon3);
	}

	private static String buildHtmlIconsWithText(String text, String... icons) {
		StringBuilder html = new StringBuilder("<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>");
		for (String icon : icons) {
			// A missing icon leaves no cell rather than a broken image
			if (icon != null) {
				html.append("<td valign=\"middle\"><img src=\"").append(icon).append("\"></td>");
			}
		}
		html.append("<td valign=\"middle\">&nbsp;").append(escapeHtml(text)).append("</td>");
		html.append("</tr></table></html>");
		return html.toString();
	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	//======  N U M B E R S  =======

	public static double celsiusToFahreneit(double celsius) {
		return celsius * 9.0 / 5.0 + 32.0;
	}

	public static double fahreneitToCelsius(double fahrenheit) {
		return (fahrenheit - 32.0) * 5.0 / 9.0;
	}

	/**
	 * @return the smallest multiple of multiple that is >= value (value itself if multiple <= 0)
	 */
	public static double ceilToMultiple(double value, int multiple) {
		if (multiple <= 0) {
			return value;
		}
		return Math.ceil(value / multiple) * multiple;
	}

	/**
	 * @return the largest multiple of multiple that is <= value (value itself if multiple <= 0)
	 */
	public static double floorToMultiple(double value, int multiple) {
		if (multiple <= 0) {
			return value;
		}
		return Math.floor(value / multiple) * multiple;
	}

	//======  F I L E S  =======

	/**
	 * @return the whole content of file, or null if it is null or can't be read
	 */
	public static byte[] getByteArrayFromFile(File file) {
		if (file == null) {
			return null;
		}
		try (InputStream is = new FileInputStream(file)) {
			return getByteArrayFromStream(is);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Read a stream to its end and close it.
	 *
	 * @return the bytes read, or null if is is null or a read fails
	 */
	public static byte[] getByteArrayFromStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try (InputStream in = is) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int len;
			while ((len = in.read(chunk)) != -1) {
				out.write(chunk, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Convert an Intel HEX text into a memory image.
	 *
	 * Byte i of the image is the byte at address start + i. The image ends at the highest address
	 * written, bytes not written are 0xFF, and data outside [start, start + maxSize) is dropped.
	 * Record types handled: 00 data, 01 end of file, 02 extended segment address, 04 extended
	 * linear address; 03 and 05 (start addresses) are ignored. The stream is closed.
	 *
	 * @param is		Intel HEX text (null gives null)
	 * @param start		address of the first byte of the image
	 * @param maxSize	maximum image size in bytes
	 * @return the image, or null if is is null, can't be read or holds a malformed record
	 */
	public static byte[] intelHexToByteArray(InputStream is, long start, long maxSize) {
		if (is == null) {
			return null;
		}
		byte[] image = new byte[(int) Math.max(0, maxSize)];
		Arrays.fill(image, (byte) 0xFF);
		int size = 0;
		long base = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				byte[] rec = parseHexRecord(line);
				if (rec == null) {
					return null;
				}
				int len = rec[0] & 0xFF;
				int addr = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
				int type = rec[3] & 0xFF;
				if (type == 0x00) {
					for (int i = 0; i < len; i++) {
						long index = base + addr + i - start;
						if (index >= 0 && index < image.length) {
							image[(int) index] = rec[4 + i];
							size = Math.max(size, (int) index + 1);
						}
					}
				} else if (type == 0x01) {
					break;
				} else if (type == 0x02 && len == 2) {
					base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) * 16L;
				} else if (type == 0x04 && len == 2) {
					base = (((rec[4] & 0xFFL) << 8) | (rec[5] & 0xFF)) << 16;
				}
			}
		} catch (IOException e) {
			return null;
		}
		return Arrays.copyOf(image, size);
	}

	/**
	 * Decode one ":LLAAAATT<data>CC" record into its bytes (length, address hi/lo, type, data),
	 * without the checksum.
	 *
	 * @return null if the line is not a record or its checksum is wrong
	 */
	private static byte[] parseHexRecord(String line) {
		if (line.charAt(0) != ':' || (line.length() - 1) % 2 != 0 || line.length() < 11) {
			return null;
		}
		int count = (line.length() - 1) / 2;
		byte[] bytes = new byte[count];
		int sum = 0;
		for (int i = 0; i < count; i++) {
			int hi = Character.digit(line.charAt(1 + 2 * i), 16);
			int lo = Character.digit(line.charAt(2 + 2 * i), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
			sum += bytes[i] & 0xFF;
		}
		// Length byte must match, and all bytes including the checksum must add up to 0 (mod 256)
		if ((bytes[0] & 0xFF) != count - 5 || (sum & 0xFF) != 0) {
			return null;
		}
		return Arrays.copyOf(bytes, count - 1);
	}
}
