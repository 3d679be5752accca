package com.ixnorel.bm4.test.ctrl;

import com.ixnorel.bm4.test.model.Pkt;

/**
 * The test fixture's USB link: the second generation's
 * {@link com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb}, handing over this generation's
 * packets.
 */
public class ComUsb {

	private final com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb mCom;

	/** @param com the fixture found and opened */
	public ComUsb(com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb com) {
		mCom = com;
	}

	public boolean sendPkt(Pkt pkt) {
		return mCom.sendPkt(pkt);
	}

	/** @return the packet received, null on error or timeout */
	public Pkt recvPkt(int timeout) {
		com.ixnorel.bm4.test.bmdam.manufacturing.model.Pkt pkt = mCom.recvPkt(timeout);
		return pkt == null ? null : new Pkt(pkt.getBuffer());
	}
}
