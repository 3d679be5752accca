package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.ComPacket;

/**
 * A packet to or from the test fixture, which talks the CU's framing: command U16, length U16, data
 * (see {@link ComPacket}); {@code Pkt.CMD} are the CU's commands.
 */
public class Pkt extends ComPacket {

	public Pkt(CMD cmd) {
		super(cmd);
	}

	public Pkt(CMD cmd, byte[] data) {
		super(cmd, data);
	}

	/** A received packet: the bytes after its length field are dropped */
	public Pkt(byte[] buffer) {
		super(buffer);
	}
}
