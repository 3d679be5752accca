package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Class ComPacket
 * </p>
 * <p>
 * java representation of a packet
 */
public class ComPacket {
	/**
	 * Every constructor replaces this buffer. Layout: command as U16 at byte 0, data length as U16
	 * at byte 2, then the data from byte 4.
	 */
	private byte[] mBuffer = new byte[4];
	private static Logger log = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.ComPacket"); //$NON-NLS-1$

	public static enum RESULT {
		// Generic
		SUCCESS(0x0000), MAX_CLIENT_REACHED(0x0001),

		CLIENT_NOT_FOUND(0x0002), IN_CONFIG_STATE(0x0003), NOT_IN_CONFIG_STATE(0x0004), NOT_IN_RTL_STATE(0x0005), NO_CONFIGURATION(
				0x0006), NOREPLY(0x0007), WRONG_REPLY(0x0008), WRONG_PARAMETER(0x0009), IN_DISCOVER_STATE(0x000A), NOT_IN_DISCOVER_STATE(
				0x000B),

		NOT_SUPORTED(0x000C), CMD_NOT_IMPLEMENTED(0x000D), DF_NOT_READY(0x000E), DF_FILE_NOT_FOUND(0x000F), DF_ACCESS_DENIED(
				0x0010), TX_ERROR(0x0011), WEB_FILE_NOT_FOUND(0x0012), WEB_FILE_IO_ERROR(0x0013),

		WRONG_DEVICE_TYPE(0x0100), FILE_NOT_FOUND(0x0101), FILE_TOO_BIG(0x0102), FILE_IO_EXCEPTION(0x0103), EXCEPTION_QUEUE_INTERRUPTED(
				0x0104), INVALID_FILE(0x0105), WRONG_DEVICE_UID(0x0106),

		// Device update (radio bootloader)
		REPLY_TIMEOUT(0x0014), NO_DEVICE(0x0015), LIST_OVERRUN(0x0016), FREQUENCY_PROBLEM(0x0017), SEQ_ERR(0x0018),
		UPDATE_LOCKED(0x0107),
		;
		private final int mValue;
		private static TreeMap<Integer, RESULT> mMap = new TreeMap<Integer, RESULT>();
		static {
			// Codes are unique, so each constant gets its own key. A repeated code would leave
			// only the later constant reachable by lookup.
			for (RESULT e : RESULT.values()) {
				mMap.put(new Integer(e.value()), e);
			}
		}

		RESULT(int e_value) {
			mValue = e_value;
		}

		public int value() {
			return mValue;
		}

		/**
		 * A code missing from the table returns SUCCESS, so callers cannot tell an unlisted error
		 * from success.
		 */
		public static RESULT lookup(int value) {
			RESULT res = mMap.get(new Integer(value));
			if (res == null) {
				return SUCCESS;
			}
			return res;
		}
	}

	public static class ComException extends Exception {
		private static final long serialVersionUID = -1241486703599551285L;
		private final RESULT mError;

		public ComException(RESULT error) {
			mError = error;
		}

		public RESULT getError() {
			return mError;
		}
	}

	public static enum CMD {
		// Generic IO Commands
		CMD_NOP(0x0000), CMD_DISCOVER_CU(0x0001), CMD_RESET_CU(0x0002), CMD_RESET_DEVICE(0x0003), CMD_GET_CU_STATUS(0x0004), CMD_GET_BMDAM_STATUS(
				0x0005), CMD_BMDAM_STATUS_UPDATE(0x0006), CMD_BEEP(0x0007), CMD_SET_ETH_CONFIG(0x0008), CMD_GET_ETH_CONFIG(
				0x0009), CMD_SET_RTC(0x000A), CMD_GET_RTC(0x000B), CMD_SET_MAC_ADDR(0x000C), CMD_GET_MAC_ADDR(0x000D), CMD_RESET_CONNECTION(
				0x000E),

		// IDAM/DAM settings
		CMD_SET_BMDAM_RTL_ENABLED(0x0010), CMD_IDAM_CALIBRATE_ZERO_I(0x0011), CMD_DAM_PERFORM_RI(0x0012), CMD_BMDAM_SET_CHANNEL(
				0x0013), CMD_SET_BMDAM_ALARM_DISABLED(0x0014),

		// Cu Real-Time Logging
		CMD_RTL_START(0x0020), CMD_RTL_STOP(0x0021),

		CMD_RTL_DATA(0x0030), CMD_RTL_EVENT(0x0031), CMD_RTL_LOG_DATA(0x0032), CMD_RTL_GET_ALARMS_AND_MEASURES(0x0033), CMD_RTL_ALARMS_UPDATE(
				0x0034), CMD_RTL_REQUEST_DATA(0x0035), CMD_RTL_REQUEST_STATUS(0x0036),

		// DAM Commands
		CMD_DAM_DISCOVER_DEVICE_FOUND(0x0045),

		// Cu Configuration
		CMD_CONFIG_START(0x0060), CMD_CONFIG_STOP(0x0061),

		CMD_CONFIG_GET(0x0070), CMD_CONFIG_SET(0x0071), CMD_CONFIG_STORE(0x0072), CMD_CONFIG_SET_VARIANT(0x0073),

		// Cu Firmware Update
		CMD_UPDATE_DEVICE(0x0080),
		// Cu background update of the devices
		CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA(0x0085), CU_CMD_AUTO_UPDATE_DEVICE_START(0x0086), CU_CMD_AUTO_UPDATE_DEVICE_END(
				0x0087), CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS(0x0088),
		// Cu inner Bootloader commands
		CMD_UPDATE_CU_ENQUIRY(0x0090), CMD_UPDATE_CU_ERASE_USER_CODE(0x0091), CMD_UPDATE_CU_DATA(0x0092), CMD_UPDATE_CU_START_USER_CODE(
				0x0093),

		// Dam File System
		CMD_DF_GET_LIST(0x00A0), CMD_DF_GET_CURRENT(0x00A1), CMD_DF_DELETE(0x00A2), CMD_DF_GET_CONFIG(0x00A4), CMD_DF_GET_DATA(
				0x00A5), CMD_DF_CREATE_NEW(0x00A7), CMD_DF_TERMINATE_TRANSFER(0x00A8),

		// Cu Web Server
		CU_CMD_WEBSERVER_FILE_CREATE(0x00B0), CU_CMD_WEBSERVER_FILE_WRITE(0x00B1), CU_CMD_WEBSERVER_FILE_CLOSE(0x00B2),

		// Cu misc
		CU_CMD_GET_TCP_SOCKETS_STATUS(0x00C0), CMD_SET_RF_PA_TABLE(0x00C1), CMD_LOG_EVENT(0x00C2),

		// Cu tests
		CU_CMD_SEND_TEST_EMAIL(0x00D0), CU_CMD_SEND_TEST_SMS(0x00D1),

		CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF(0x00E0), CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF_CURRENT_CHANNEL(0x00E1),
		CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO(0x00E2), CU_CMD_DAM_IDAM_TEST_SEND_GET_DAM_INFO(0x00E3),
		CU_CMD_DAM_IDAM_SEND_SLEEP_CMD(0x00E4),
		// Production test fixture (a CU board on USB): its outputs, analog inputs and the module found
		CU_CMD_DAM_IDAM_TEST_SET_OUTPUT(0x00E5), CU_CMD_DAM_IDAM_TEST_GET_ANALOG(0x00E6), CU_CMD_DAM_IDAM_TEST_DISCOVER_DEVICE(0x00E7),

		// Generic Error Commands
		CMD_UNKNOWN(0xFFFE), CMD_ERROR(0xFFFF);

		private final int mValue;
		private static TreeMap<Integer, CMD> sMap = new TreeMap<Integer, ComPacket.CMD>();
		static {
			for (CMD e : CMD.values()) {
				sMap.put(new Integer(e.value()), e);
			}
		}

		CMD(int e_value) {
			mValue = e_value;
		}

		public int value() {
			return mValue;
		}

		/**
		 * Codes not in the table map to CMD_UNKNOWN rather than null, so callers can switch on the
		 * result directly.
		 */
		public static CMD lookup(int value) {
			CMD res = sMap.get(new Integer(value));
			if (res == null) {
				return CMD_UNKNOWN;
			}
			return res;
		}
	}

	public static enum BOOTLOADER_RF_CMD {
		// RF Statements
		CMD_ENQUIRY(0x81), CMD_ERASE_USER_CODE(0x83), CMD_SEND_DATA(0x84), CMD_START_USER_CODE(0x85), CMD_UNDEFINED(
				0xFF);

		private final int mValue;
		private static TreeMap<Integer, BOOTLOADER_RF_CMD> mMap = new TreeMap<Integer, BOOTLOADER_RF_CMD>();
		static {
			for (BOOTLOADER_RF_CMD e : BOOTLOADER_RF_CMD.values()) {
				mMap.put(new Integer(e.value()), e);
			}
		}

		BOOTLOADER_RF_CMD(int e_value) {
			mValue = e_value;
		}

		public int value() {
			return mValue;
		}

		/**
		 * Unlisted codes map to CMD_UNDEFINED, which also has the code 0xFF, so a real 0xFF and an
		 * unknown byte look the same.
		 */
		public static BOOTLOADER_RF_CMD lookup(int value) {
			BOOTLOADER_RF_CMD res = mMap.get(new Integer(value));
			if (res == null) {
				return CMD_UNDEFINED;
			}
			return res;
		}
	}

	/**
	 * <p>
	 * Method constructor for cmd and data
	 * </p>
	 *
	 * @param e_cmd
	 * @param u8_data
	 */
	public ComPacket(CMD e_cmd, byte[] u8_data) {
		// Null data is treated as empty, which gives a 4-byte packet with length field 0.
		if (u8_data == null) {
			u8_data = new byte[0];
		}
		mBuffer = new byte[u8_data.length + 4];
		DataConvert.setU16(e_cmd.value(), mBuffer, 0);
		// The length field holds only the data size. For 10 data bytes it is 10 and the buffer is
		// 14 bytes.
		DataConvert.setU16(u8_data.length, mBuffer, 2);
		if ((u8_data != null) && (u8_data.length >= u8_data.length)) {
			System.arraycopy(u8_data, 0, mBuffer, 4, u8_data.length);
		}
	}

	/**
	 * <p>
	 * Method constructor for a cmd without data
	 * </p>
	 *
	 * @param e_cmd
	 */
	public ComPacket(CMD e_cmd) {
		mBuffer = new byte[4];
		DataConvert.setU16(e_cmd.value(), mBuffer, 0);
		DataConvert.setU16(0, mBuffer, 2);
	}

	/**
	 * <p>
	 * Method constructor for generating from received data (net packet).
	 * If the len field exceeds the buffer, a CMD_NOP packet is built instead.
	 * </p>
	 *
	 * @param u8_data
	 */
	public ComPacket(byte[] u8_data) {
		// An unknown command is only logged. The packet is still built and getCmd will report
		// CMD_UNKNOWN.
		if (CMD.lookup(DataConvert.getU16(u8_data, 0)) == CMD.CMD_UNKNOWN) {
			log.log(Level.INFO, "Unknows packet received");
		}
		// The total size is the length field plus the 4 header bytes. A field of 10 needs at least
		// 14 received bytes.
		int len= DataConvert.getU16(u8_data, 2) + 4;
		if(u8_data.length < len) {
			mBuffer = new byte[4];
			DataConvert.setU16(CMD.CMD_NOP.value(), mBuffer, 0);
			DataConvert.setU16(0, mBuffer, 2);
			log.log(Level.WARNING, "Packet len field longer then buffer len");
		} else {
			// Bytes after the declared length are dropped, so the buffer length always matches the
			// length field and getData agrees with getLen.
			mBuffer = new byte[len];
			System.arraycopy(u8_data, 0, mBuffer, 0, len);
		}
	}

	/**
	 * <p>
	 * Method getBuffer will return the whole packet buffer (cmd, len and data
	 * fields, to be used on tx)
	 * </p>
	 *
	 * @return Buffer
	 */
	public byte[] getBuffer() {
		// This returns the internal array itself, so writing into it changes this packet.
		return mBuffer;
	}

	/**
	 * <p>
	 * Method getCmd will return the command code of the packet
	 * </p>
	 *
	 * @return command as enum CMD
	 */
	public CMD getCmd() {
		int u16 = DataConvert.getU16(mBuffer, 0);
		return CMD.lookup(u16);
	}

	/**
	 * <p>
	 * Method getCmdFromInt maps a raw command code to its CMD
	 * </p>
	 *
	 * @param u16
	 * @return command as enum CMD
	 */
	static public CMD getCmdFromInt(int u16) {
		return CMD.lookup(u16);
	}

	/**
	 * <p>
	 * Method getLen will return the len field of the packet. The packet len is
	 * considered without the first 4 bytes (cmd, len fields)
	 * </p>
	 *
	 * @return the data len
	 */
	public int getLen() {
		return DataConvert.getU16(mBuffer, 2);
	}

	/**
	 * <p>
	 * Method getData will return the data part of the packet
	 * </p>
	 *
	 * @return Data
	 */
	public byte[] getData() {
		// The data size comes from the buffer length, which every constructor keeps equal to the
		// length field.
		byte[] u8_data = new byte[mBuffer.length - 4];
		System.arraycopy(mBuffer, 4, u8_data, 0, u8_data.length);

		return u8_data;
	}

	/**
	 * <p>
	 * Method getErrorCmd will return the command that caused the error if the
	 * packet is an error packet (CMD == CMD_ERROR), otherwise CMD_NOP
	 * </p>
	 *
	 * @return the causing command
	 */
	public CMD getErrorCmd() {
		if (getCmd() != CMD.CMD_ERROR) {
			return CMD.CMD_NOP;
		}
		// In an error packet, data bytes 0-1 hold the command that failed and bytes 2-3 hold the
		// RESULT code.
		return CMD.lookup(DataConvert.getU16(getData(), 0));

	}

	/**
	 * <p>
	 * Method getErrorCode will return the error code of an error packet,
	 * otherwise SUCCESS
	 *
	 * @return the error code
	 */
	public RESULT getErrorCode() {
		if (getCmd() != CMD.CMD_ERROR) {
			return RESULT.SUCCESS;
		}
		return RESULT.lookup(DataConvert.getU16(getData(), 2));
	}

	/**
	 * <p>
	 * Method toString
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String str = ""; //$NON-NLS-1$
		switch (getCmd()) {
		case CMD_UPDATE_DEVICE:
			str = "Cmd: " + getCmd(); //$NON-NLS-1$
			// The fields are read in order through one shared offset: uid U32, RF command U8, and
			// for CMD_SEND_DATA also len U8, seq U16 and offset U32. Changing the order of the
			// reads changes which bytes each label shows.
			DataConvert.Offset offset = new DataConvert.Offset();
			byte[] u8_Data = getData();

			long u32_uid = DataConvert.getU32(u8_Data, offset);
			// %8X pads with spaces, not zeros, so a uid of 0x1F prints as six spaces followed by
			// 1F.
			str += ", Uid=" + String.format("%8X", u32_uid); //$NON-NLS-1$ //$NON-NLS-2$

			BOOTLOADER_RF_CMD cmd = BOOTLOADER_RF_CMD.lookup(DataConvert.getU8(u8_Data, offset));
			str += ", CMD=" + cmd; //$NON-NLS-1$
			if (cmd == BOOTLOADER_RF_CMD.CMD_SEND_DATA) {
				str += ", len=" + DataConvert.getU8(u8_Data, offset); //$NON-NLS-1$
				str += ", seq=" + DataConvert.getU16(u8_Data, offset); //$NON-NLS-1$
				str += ", offset=" + DataConvert.getU32(u8_Data, offset); //$NON-NLS-1$
			}
			break;

		case CMD_ERROR:
			str = "Cmd: " + getCmd() + ", Len: " + getLen() + ", Error=" + getErrorCode() + ", Cause=" + getErrorCmd(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			break;
		case CMD_GET_CU_STATUS:
			// 44 bytes: full status record, 4 bytes: id only
			if (getLen() == 44) {
				StatusCu status = new StatusCu();
				status.initFromByteBuffer(getData(), 0);
				str = "Cmd: " + getCmd() + ", Len: " + getLen() + ", Id: " + status.getId();
			} else if (getLen() == 4) {
				str = "Cmd: " + getCmd() + ", Len: " + getLen() + ", Id: " + DataConvert.getU32(getData(), 0);
			} else {
				str = "Cmd: " + getCmd() + ", Len: " + getLen() + ", Data: " + DataConvert.u8ArrayToHexString(getData(), 0);
			}
			break;
		default:
			str = "Cmd: " + getCmd() + ", Len: " + getLen() + ", Data: " + DataConvert.u8ArrayToHexString(getData(), 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			break;
		}
		return str;
	}
}
