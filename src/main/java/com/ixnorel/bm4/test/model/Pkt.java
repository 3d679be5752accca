package com.ixnorel.bm4.test.model;

/**
 * A packet to or from the test fixture: the second generation's
 * {@link com.ixnorel.bm4.test.bmdam.manufacturing.model.Pkt} (the CU's framing and commands).
 */
public class Pkt extends com.ixnorel.bm4.test.bmdam.manufacturing.model.Pkt {

	public Pkt(CMD cmd) {
		super(cmd);
	}

	public Pkt(CMD cmd, byte[] data) {
		super(cmd, data);
	}

	public Pkt(byte[] buffer) {
		super(buffer);
	}
}
