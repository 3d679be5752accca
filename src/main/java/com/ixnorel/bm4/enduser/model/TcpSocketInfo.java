/*
 * Decodes one TCP socket entry from a byte array: a four-byte IPv4 destination address, source and
 * destination ports, a state byte mapped to STATE, and three padding bytes. After the Offset
 * overload returns, the offset points just past the padding, so a caller can decode consecutive
 * entries with one Offset. Unknown state codes become STATE.UNKNOWN. An address that fails to
 * parse is left unset rather than raising an error.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TreeMap;

public class TcpSocketInfo {
	public static final int SIZE_OF_BYTE_BUFFER = 0xC;

	private InetAddress mDstIpAddress; // destination IP-address
	private int mSrcPort; // source TCP port
	private int mDstPort; // destination TCP port
	private STATE mState;

	// TCP state
	public enum STATE {
		UNINITIALIZED(0), CLOSED(1), LISTEN(2), SYN_SENT(3), SYN_RCVD(4), EST(5), CLOSE_WAIT(6), LAST_ACK(7), FIN_WAIT_1(8), FIN_WAIT_2(
				9), CLOSING(10), RST_REC(11), TIME_WAIT(12), UNKNOWN(0xFF);

		private final int mValue;
		private static TreeMap<Integer, STATE> sMap;

		static {

			sMap = new TreeMap<Integer, STATE>();
			for (STATE state : values()) {
				sMap.put(new Integer(state.value()), state);
			}
		}

		STATE(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}

		/**
		 * Codes with no entry map to UNKNOWN instead of null, as does 0xFF itself; for example 13
		 * yields UNKNOWN.
		 */
		public static STATE lookup(int value) {
			STATE state = sMap.get(new Integer(value));
			if (state == null) {
				return STATE.UNKNOWN;
			} else {
				return state;
			}
		}
	}

	public void initFromByteBuffer(final byte[] buffer, DataConvert.Offset offset) {

		// Get IP address as a string
		String s = "";
		s += DataConvert.getU8(buffer, offset) + ".";
		s += DataConvert.getU8(buffer, offset) + ".";
		s += DataConvert.getU8(buffer, offset) + ".";
		s += DataConvert.getU8(buffer, offset);

		// Extract IpAdress object
		try {
			// If parsing fails the exception is dropped and the address keeps its earlier value,
			// which is null on a fresh object.
			this.setDstIpAddress(InetAddress.getByName(s));
		} catch (UnknownHostException e) {
		}

		this.setSrcPort(DataConvert.getU16(buffer, offset)); // TCP
		this.setDstPort(DataConvert.getU16(buffer, offset)); // TCP

		// Change state from byte to enum
		this.setState(STATE.lookup(DataConvert.getU8(buffer, offset)));

		// Dummy 3 bytes
		offset.increment(3);
	}

	public void initFromByteBuffer(final byte[] buffer, final int offset) {
		this.initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	// Setters and getters
	public InetAddress getDstIpAddress() {
		return mDstIpAddress;
	}

	public void setDstIpAddress(final InetAddress dstIpAddress) {
		this.mDstIpAddress = dstIpAddress;
	}

	public int getSrcPort() {
		return mSrcPort;
	}

	public void setSrcPort(final int srcPort) {
		this.mSrcPort = srcPort;
	}

	public int getDstPort() {
		return mDstPort;
	}

	public void setDstPort(final int dstPort) {
		this.mDstPort = dstPort;
	}

	public STATE getState() {
		return mState;
	}

	public void setState(final STATE state) {
		this.mState = state;
	}

	@Override
	public String toString() {
		String str = "";

		// Prints "null" for the address when none was ever set.
		str += this.getDstIpAddress() + ", ";
		str += this.getSrcPort() + ", ";
		str += this.getDstPort() + ", ";
		str += this.getState();

		return str;
	}
}
