/*
 * Drives a Cu against a CuStandIn over Loopback, with the test class itself registered as the
 * connection, config and RTC listener. Each callback offers its outcome to a queue, and each test
 * starts a Cu operation and then blocks in next() until the matching callback has posted, so the
 * assertions run on the test thread in arrival order. Setup waits for the connected flag and a
 * first status report before any test runs, and teardown disconnects the Cu before stopping the
 * CuStandIn.
 */
package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.stubs.CuStandIn;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Cu link against the CU stand-in on loopback. */
class CuLinkTest implements Cu.IConnectionCu, Cu.IConfig, Cu.IRtc {

	/**
	 * Callback outcomes in arrival order: connected flags, the "disconnected" marker, RESULT
	 * values and a read Rtc.
	 */
	private final BlockingQueue<Object> mEvents = new ArrayBlockingQueue<>(100);
	/**
	 * Status reports are kept apart so they cannot sit between the events that next() expects.
	 */
	private final BlockingQueue<StatusCu> mStatus = new ArrayBlockingQueue<>(100);
	private CuStandIn mStandIn;
	private Cu mCu;

	@BeforeEach
	void connect() throws Exception {
		mStandIn = Loopback.standIn(options -> { });
		mCu = new Cu();
		mCu.addListenerConnection(this);
		mCu.addListenerConfig(this);
		mCu.addListenerRtc(this);
		// The listeners are added before connect so that neither the connected event nor the first
		// status report can be missed.
		mCu.connect(Loopback.com(new DiscoverDescriptor()));
		assertEquals(Boolean.TRUE, next("connected"));
		// The first status report shows that the link carries the CuStandIn's own uid.
		StatusCu status = mStatus.poll(30, TimeUnit.SECONDS);
		assertEquals(mStandIn.getUid(), status.getUid());
		assertTrue(mCu.isConnected());
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
	}

	/**
	 * Waits at most 30 seconds for one event, and fails with the name of the step that produced
	 * none.
	 */
	private Object next(String what) throws InterruptedException {
		Object event = mEvents.poll(30, TimeUnit.SECONDS);
		assertNotNull(event, "no " + what);
		return event;
	}

	@Test
	void configurationIsReadChangedWrittenAndReadBack() throws Exception {
		// configGet only starts the read; its result arrives through onConfigGetFinished.
		mCu.configGet();
		assertEquals(ComPacket.RESULT.SUCCESS, next("config read"));
		CfgSystem cfg = mCu.getConfig();
		assertEquals(mStandIn.getUid(), cfg.getCu().getUid());
		assertEquals(0, cfg.getCu().getStringCount());

		cfg.getCu().setStringCount(1);
		cfg.getCu().setSiteName("Plant 7");
		cfg.getStrings()[0].setUid(0x40000001L);
		mCu.configSet(cfg, false, true);
		assertEquals(ComPacket.RESULT.SUCCESS, next("config written"));

		mCu.configGet();
		assertEquals(ComPacket.RESULT.SUCCESS, next("config read again"));
		assertEquals("Plant 7", mCu.getConfig().getCu().getSiteName());
		// The uid given to the first string resolves to position "#1" in the configuration read
		// back.
		assertEquals("#1", mCu.getConfig().getBmDamPositionFromUid(0x40000001L));
	}

	@Test
	void clockIsSetAndRead() throws Exception {
		Rtc rtc = new Rtc();
		rtc.setDate(8, 0, 0, 1, 6, 2030);
		mCu.rtcSet(rtc);
		assertEquals(ComPacket.RESULT.SUCCESS, next("clock set"));
		mCu.rtcGet();
		assertEquals(ComPacket.RESULT.SUCCESS, next("clock read"));
		// onRtcGetCompleted posts the result first and then the Rtc, so the clock follows SUCCESS.
		Rtc read = (Rtc) next("clock");
		assertEquals(2030, read.getYear());
		// The counters may differ by up to 2 to allow for the time that passes between setting and
		// reading.
		assertTrue(Math.abs(read.getRtcCounter() - rtc.getRtcCounter()) <= 2);
	}

	@Test
	void lostConnectionIsReported() throws Exception {
		// The Cu is still connected here, so stopping the CuStandIn must raise
		// onConnectionCuDisconnected.
		mStandIn.stop();
		assertEquals("disconnected", next("disconnection"));
	}

	@Test
	void anAlarmQueryTheCuRefusesEndsWithItsError() throws Exception {
		mCu.configGet();
		assertEquals(ComPacket.RESULT.SUCCESS, next("config read"));
		mCu.getConfig().getCu().setStringCount(1); // edited here, not yet written to the CU
		mCu.addListenerRtl(Loopback.events(Cu.IRtl.class, mEvents, "onRtlGetAlarmFinished"));
		mCu.rtlGetAlarmStatus();
		assertEquals(ComPacket.RESULT.WRONG_PARAMETER, next("alarm query end"));
	}

	@Test
	void connectReturnsWhenTheLinkDropsAtOnce() {
		// A separate Cu with no listeners is used, so mCu and its events are not involved.
		Com refusing = new Loopback.NoDevice();
		Cu cu = new Cu();
		// The calls run on a thread of their own and are abandoned after 10 seconds, so a connect
		// that never returns fails the test instead of stalling the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			for (int i = 0; i < 3; i++) { // the keep-alive thread ends at its first send
				cu.connect(refusing);
			}
		});
	}

	@Override
	public void onConnectionCuStatusUpdate(StatusCu statusCu) {
		// offer never blocks the Cu's callback thread; a report is dropped if the queue is full.
		mStatus.offer(statusCu);
	}

	@Override
	public void onConnectionCu(Com com, boolean connected) {
		mEvents.offer(connected);
	}

	@Override
	public void onConnectionCuDisconnected(Com com) {
		mEvents.offer("disconnected");
	}

	@Override
	public void onConfigGetFinished(ComPacket.RESULT result, CfgSystem cfg) {
		mEvents.offer(result);
	}

	@Override
	public void onConfigSetFinished(ComPacket.RESULT result, CfgSystem cfg) {
		mEvents.offer(result);
	}

	@Override
	public void onRtcGetCompleted(ComPacket.RESULT result, Rtc rtc) {
		mEvents.offer(result);
		// Without an Rtc only the result is posted, and the next event is then not a clock.
		if (rtc != null) {
			mEvents.offer(rtc);
		}
	}

	@Override
	public void onRtcSetCompleted(ComPacket.RESULT result, Rtc rtc) {
		mEvents.offer(result);
	}

	/**
	 * The progress callbacks are required by the listener interfaces but carry nothing these tests
	 * check.
	 */
	@Override
	public void onConfigGetStarted() {
	}

	@Override
	public void onConfigGetStatusUpdate(int percent) {
	}

	@Override
	public void onConfigSetStarted() {
	}

	@Override
	public void onConfigSetSendingUpdate(CfgSystem cfg, int index, int total) {
	}

	@Override
	public void onRtcGetStarted() {
	}

	@Override
	public void onRtcSetStarted(Rtc rtc) {
	}
}
