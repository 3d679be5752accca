/*
 * Connects a Cu to a CuStandIn over a loopback ComEth and calls it the way tools do: a variant
 * change, DAM and IDAM information queries, and an Ri measurement. The variant change returns its
 * result directly. Every other answer comes through a callback that offers it to mReplies, which
 * the tests poll with a timeout. A null information reply is turned into "none" because an
 * ArrayBlockingQueue does not accept null.
 */
package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.test.model.PktDamInfo;
import com.ixnorel.bm4.test.model.PktIdamInfo;
import com.ixnorel.stubs.CuStandIn;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cu as Varianter and Striper call it, against the CU stand-in on loopback. */
class CuToolsTest implements Cu.IBmdamGetInfo, Cu.IDamPerformRi {

	/**
	 * The DAM serial that is queried and measured; its information reply carries it as the source.
	 */
	private static final long DAM = 0x21000101L;
	private final BlockingQueue<Object> mReplies = new ArrayBlockingQueue<>(10);
	private CuStandIn mStandIn;
	private Cu mCu;
	/**
	 * Kept in a field because setVariant takes the Com as an argument.
	 */
	private ComEth mCom;

	@BeforeEach
	void connect() throws Exception {
		mStandIn = Loopback.standIn(options -> { });
		mCom = Loopback.com(new DiscoverDescriptor());
		mCu = new Cu();
		// Only the Ri listener is registered here; the information queries take their listener
		// with each call.
		mCu.addListenerDamPerformRi(this);
		mCu.connect(mCom);
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
	}

	@Test
	void variantChangeWithoutTheKeyIsRefused() {
		// as Varianter calls it: no key, so the CU's check refuses
		assertEquals(ComPacket.RESULT.WRONG_PARAMETER,
				mCu.setVariant(mCom, DiscoverDescriptor.CU_VARIANT.CU_VARIANT_LITE, 0));
	}

	@Test
	void damInfoShowsTheRiMeasuredOnRequest() throws Exception {
		// The first reply shows the state before any measurement: Ri 0 and a voltage near 12.6 V.
		mCu.getDamInfo(DAM, this);
		PktDamInfo before = (PktDamInfo) mReplies.poll(10, TimeUnit.SECONDS);
		assertEquals(DAM, before.getRfHeader().getSrc());
		assertEquals(0.0, before.getDamInfo().getSampleDataDam().getRiActual());
		assertTrue(Math.abs(before.getDamInfo().getSampleDataDam().getVoltageActual() - 12.6) <= 0.3005); // 12.6 +- 0.3 V, carried in mV

		// onDamPerformRiDone posts true only for this serial and a successful measurement.
		mCu.damPerformRi(DAM);
		assertEquals(Boolean.TRUE, mReplies.poll(10, TimeUnit.SECONDS));
		mCu.getDamInfo(DAM, this);
		double ri = ((PktDamInfo) mReplies.poll(10, TimeUnit.SECONDS)).getDamInfo().getSampleDataDam().getRiActual();
		assertTrue(ri >= 4 && ri <= 7, "Ri " + ri + " mOhm, around 1.1 x the nominal 5");
	}

	@Test
	void idamInfoIsReadAndAnAbsentModuleGivesNull() throws Exception {
		mCu.getIdamInfo(0x40000001L, this);
		assertInstanceOf(PktIdamInfo.class, mReplies.poll(10, TimeUnit.SECONDS));
		// This serial gets a null reply, which onDamInfoReceived turns into "none".
		mCu.getDamInfo(0x21009999L, this);
		assertEquals("none", mReplies.poll(10, TimeUnit.SECONDS));
	}

	@Override
	public void onIdamInfoReceived(PktIdamInfo pktIdamInfo) {
		// A null reply is mapped to a marker because ArrayBlockingQueue.offer rejects null.
		mReplies.offer(pktIdamInfo == null ? "none" : pktIdamInfo);
	}

	@Override
	public void onDamInfoReceived(PktDamInfo pktDamInfo) {
		mReplies.offer(pktDamInfo == null ? "none" : pktDamInfo);
	}

	@Override
	public void onDamPerformRiDone(long damSerial, boolean success) {
		// A reply for another serial, or a failed measurement, posts false.
		mReplies.offer(damSerial == DAM && success);
	}
}
