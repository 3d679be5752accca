package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.view.system.DlgUpdate;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.stubs.CuStandIn;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cu as TestInhouse calls it, against the CU stand-in on loopback (modules "3,3": IDAM 40000002 is the farthest). */
class CuInhouseTest implements Cu.IBmdamSetChannel {

	/**
	 * Radio power settings for setCuRfPaTable: with the low one FAR_IDAM goes unheard, and with
	 * the high one it answers again.
	 */
	private static final int PATABLE_N_10 = 0x26, PATABLE_P_10 = 0xC5; // TestInhouse's
	private static final long IDAM = 0x40000001L, FAR_IDAM = 0x40000002L, DAM = 0x21000101L;
	/**
	 * Callbacks use offer, so a full queue drops the event instead of blocking Cu's thread.
	 */
	private final BlockingQueue<Object> mEvents = new ArrayBlockingQueue<>(10);
	private CuStandIn mStandIn;
	private Cu mCu;

	@BeforeEach
	void connect() throws Exception {
		mStandIn = Loopback.standIn(options -> { });
		mCu = new Cu();
		mCu.addListenerBmdamSetChannel(this);
		// An empty descriptor is enough, since the link goes straight to loopback.
		mCu.connect(Loopback.com(new DiscoverDescriptor()));
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
	}

	@Test
	void modulesReportTheirValuesVersionAndSignal() {
		PktTestIdamInfo idam = mCu.getTestIdamInfoSinglePacket(IDAM);
		assertEquals(BmdamType.IDAM_1, idam.getIdamInfo().getIdamType());
		assertEquals("1.00", idam.getIdamInfo().getVersion().toString());
		assertTrue(Math.abs(idam.getIdamInfo().getSampleDataIdam().getTemperatureActual() - 22) <= 2);
		assertEquals(idam.getIdamInfo().getRssiCuToDam(), idam.getRfHeader().getRssi()); // both ways at 10 dBm
		PktTestDamInfo dam = mCu.getTestDamInfoSinglePacket(DAM);
		assertTrue(Math.abs(dam.getDamInfo().getSampleDataDam().getVoltageActual() - 12.6) <= 0.3005); // 12.6 +- 0.3 V, carried in mV
		assertEquals(0.0, dam.getDamInfo().getSampleDataDam().getRiActual()); // no Ri measured yet
		// The forced measurement must show up in the next reading as a positive Ri.
		assertTrue(mCu.testForceDamRi(DAM));
		assertTrue(mCu.getTestDamInfoSinglePacket(DAM).getDamInfo().getSampleDataDam().getRiActual() > 0);
	}

	@Test
	void theCuRadioPowerDecidesWhichModulesHearIt() throws Exception {
		mCu.setCuRfPaTable(PATABLE_N_10, 0);
		// Without the pause, the next request could still go out at the old power.
		Thread.sleep(200); // no reply is awaited
		PktTestIdamInfo near = mCu.getTestIdamInfoSinglePacket(IDAM);
		// At the lower CU power, the module hears the CU 20 below what the CU hears from it. For
		// example, a header RSSI of -50 gives -70.
		assertEquals(near.getRfHeader().getRssi() - 20, near.getIdamInfo().getRssiCuToDam());
		assertNull(mCu.getTestIdamInfoSinglePacket(FAR_IDAM)); // below the modules' sensitivity
		mCu.setCuRfPaTable(PATABLE_P_10, 0);
		Thread.sleep(200);
		assertNotNull(mCu.getTestIdamInfoSinglePacket(FAR_IDAM));
	}

	@Test
	void channelChangeIsAnswered() throws Exception {
		mCu.bmdamSetChannel(DAM, 0);
		// The event is the string that onBmdamSetChannel builds: the serial, a space, then
		// success.
		assertEquals(DAM + " true", mEvents.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void anOlderModuleTakesTheBundledFirmwareThroughAModelessDlgUpdate() throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "needs a display (Xvfb)");
		assertEquals("1.00", mCu.getTestDamInfoSinglePacket(DAM).getDamInfo().getVersion().toString());
		assertEquals("1.10", Info.getDamFwInfo().getVersion().toString()); // newer: TestInhouse updates it
		// modeless: updateDevice returns at once, as TestInhouse's update thread expects
		new DlgUpdate(null, false).updateDevice((error, closed) -> mEvents.offer(error), mCu, null, "DAM", DeviceType.DAM,
				DAM, Info.getDamFw());
		assertEquals(ComPacket.RESULT.SUCCESS, mEvents.poll(60, TimeUnit.SECONDS));
		assertEquals("1.10", mCu.getTestDamInfoSinglePacket(DAM).getDamInfo().getVersion().toString());
	}

	@Test
	void aSleepCommandLeavesOneDeviceUpdateAtATime() throws Exception {
		mCu.addListenerBmdamSleep(Loopback.events(Cu.IBmdamSleep.class, mEvents, "onBmdamSleepEnterEnd"));
		mCu.bmdamSetSleep(true, false);
		assertNotNull(mEvents.poll(30, TimeUnit.SECONDS), "sleep command ended");
		mCu.addListenerUpdateDevice(Loopback.events(Cu.IUpdateDevice.class, mEvents, "onUpdateDeviceCompleted"));
		mCu.updateDevice(DeviceType.DAM, DAM + 1, Info.getDamFw()); // no such module: the first waits for it
		mCu.updateDevice(DeviceType.DAM, DAM + 1, Info.getDamFw());
		// The first completion queued must be the second call's refusal, because the first call is
		// still waiting for its missing module.
		assertEquals(ComPacket.RESULT.UPDATE_LOCKED, mEvents.poll(10, TimeUnit.SECONDS));
	}

	@Override
	public void onBmdamSetChannel(long damSerial, int channel, boolean success) {
		// The channel is left out, so the test checks only the serial and the result.
		mEvents.offer(damSerial + " " + success);
	}
}
