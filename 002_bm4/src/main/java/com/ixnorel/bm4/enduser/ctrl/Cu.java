package com.ixnorel.bm4.enduser.ctrl;
import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Rtc;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic control of the Control Unit. - Provide discovery of Control unit on USB and TCP port - Support
 * commands and configuration of the control unit.
 */

public class Cu implements Com.ICom, Runnable {
	public interface IDiscoverCu {
		void onDiscoverCuStarted();
		void onDiscoverCuFound(Com com);
		void onDiscoverCuFinished();
		void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor);
	}

	public interface IConnectionCu {
		void onConnectionCuStatusUpdate(StatusCu statusCu);
		void onConnectionCu(Com com, boolean connected);
		void onConnectionCuDisconnected(Com com);
	}

	public interface IConfig {
		void onConfigGetStarted();
		void onConfigGetStatusUpdate(int percent);
		void onConfigGetFinished(ComPacket.RESULT result, CfgSystem cfg);
		void onConfigSetStarted();
		void onConfigSetSendingUpdate(CfgSystem cfg, int index, int total);
		void onConfigSetFinished(ComPacket.RESULT result, CfgSystem cfg);
	}

	public interface IWebserverFile {
		void onWebserverFileWriteStarted();
		void onWebserverFileNextFileStarted(String filename);
		void onWebserverFileWritten(String filename, int written, int total);
		void onWebserverFileWriteFinished(ComPacket.RESULT result);
	}

	public interface IUpdateDevice {
		void onUpdateDeviceStart(long damSerial);
		void onUpdateDeviceFound(long bypassSerialNumber);
		void onUpdateDeviceDataSent(int percentage);
		void onUpdateDeviceCompleted(ComPacket.RESULT result);
	}

	public interface IUpdateCu {
		void onUpdateCuStart();

		void onUpdateCuDataSent(int sent, int total);

		void onUpdateCuCompleted(ComPacket.RESULT result);
	}

	public interface IEthConfig {
		void onEthConfigGetFinished(ComPacket.RESULT result, CfgEth cfg);
		void onEthSetConfigFinished(ComPacket.RESULT result, CfgEth cfg);
	}

	public interface IRtc {
		void onRtcGetStarted();
		void onRtcGetCompleted(ComPacket.RESULT result, Rtc rtc);
		void onRtcSetStarted(Rtc rtc);
		void onRtcSetCompleted(ComPacket.RESULT result, Rtc rtc);
	}

	public interface IDiscoverDams {
		void onDiscoverDamsStartCompleted(ComPacket.RESULT result);
		void onDiscoverDamsInterrupted(ComPacket.RESULT result);
		void onDiscoverDamsStopCompleted(ComPacket.RESULT result);
		void onDiscoverDamsDeviceFound(DeviceType deviceType, BmdamType bmdamSubType, long damSerial, String damFwVersion);
	}

	public interface ISendTestEmailSms {
		void onSendTestEmailFinished(int idResult);
		void onSendTestSmsFinished(int idResult);
	}

	public interface IBmDamStatus {
		void onBmDamStatusGetStart();
		void onBmDamStatusGetFinished(ComPacket.RESULT result, StatusBmDam status);

		void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled data);
		void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled data);
		void onIdamStatusUpdate(BmPktHeader pktHeader, StatusIdam status);
		void onDamStatusUpdate(BmPktHeader pktHeader, StatusDam status);

	}

	public interface IIdamCalibration {
		void onIdamCalibrationDone(long damSerial, boolean success, boolean calibrated);
	}

	public interface IAutoUpdateDevice {
		void onSendFirmwareUpdate(int percentage, int daysLeft);
		void onSendFirmwareFinished(ComPacket.RESULT result);
		void onAutoUpdateDeviceProgress(AutoUpdateProgress progress);
	}

	public interface IDamPerformRi {
		void onDamPerformRiDone(long damSerial, boolean success);
	}
	
	public interface IBmdamSetChannel {
		void onBmdamSetChannel(long damSerial, int channel, boolean success);
	}
	
	public interface IBmdamSleep {
		void onBmdamSleepEnterStart();
		void onBmdamSleepEnterEnd(ComPacket.RESULT result);
		void onBmdamSleepExitStart();
		void onBmdamSleepExitEnd(ComPacket.RESULT result);
	}

	public enum STATUS {
		STATE_CLOSED, STATE_UNCONNECTED, STATE_IDLE, STATE_RTL, STATE_CONFIG, STATE_DISCOVER,
	}

	// Keep data of status
	private STATUS mStatus = STATUS.STATE_CLOSED; // Current status

	private enum TASK_STATE {
		NO_TASK, RUNNING, KILL_REQ, KILLED,
	}

	/**
	 * Volatile because connect(), disconnect() and the keep alive thread read and write it across
	 * threads without locks.
	 */
	private volatile TASK_STATE mThreadStatus = TASK_STATE.NO_TASK;

	private Com mCom = null;

	// Queue for some specific thread
	private BlockingQueue<ComPacket> mMsgQueueConfig = null;
	private BlockingQueue<ComPacket> mMsgQueueRtl = null;
	private BlockingQueue<ComPacket> mMsgQueueRtlGetAlarms = null;
	private final BlockingQueue<ComPacket> mMsgQueueDiscoverDams = null;
	private BlockingQueue<ComPacket> mMsgQueueUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueAutoUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueGetStatus = null;
	private BlockingQueue<ComPacket> mMsgQueueRtc = null;
	private LinkedBlockingQueue<ComPacket> mMsgQueueDataFile = null;
	private BlockingQueue<ComPacket> mMsgQueueWebserverFile = null;
	private BlockingQueue<ComPacket> mMsgQueueBmDamStatus = null;
	private BlockingQueue<ComPacket> mMsgQueueIdamCalibrate = null;
	private BlockingQueue<ComPacket> mMsgQueueDamPerformRi = null;
	private BlockingQueue<ComPacket> mMsgQueueSetChannel = null;
	private BlockingQueue<ComPacket> mMsgQueueSendRf = null;
	private BlockingQueue<ComPacket> mMsgQueueSleep = null;
	private BlockingQueue<ComPacket> mMsgGetBmDamTestInfo = new LinkedBlockingQueue<ComPacket>();

	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");

	private StatusBmDam mStatusBmDam = new StatusBmDam();
	private CfgSystem mCfg = null;
	private final Semaphore mSemaphoreUpdateDevice = new Semaphore(1);
	// Registered listeners
	CopyOnWriteArrayList<IDiscoverCu> mListenersDiscover = new CopyOnWriteArrayList<IDiscoverCu>();
	/**
	 * Listener lists are copy-on-write, so worker threads iterate over a snapshot. Listeners can
	 * be added or removed meanwhile without a ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<IConnectionCu> mListenersConnection = new CopyOnWriteArrayList<IConnectionCu>();
	CopyOnWriteArrayList<IConfig> mListenersConfig = new CopyOnWriteArrayList<IConfig>();
	CopyOnWriteArrayList<IRtc> mListenersRtc = new CopyOnWriteArrayList<IRtc>();
	CopyOnWriteArrayList<IRtl> mListenersRtl = new CopyOnWriteArrayList<IRtl>();
	CopyOnWriteArrayList<IDiscoverDams> mListenersDiscoverDams = new CopyOnWriteArrayList<IDiscoverDams>();
	CopyOnWriteArrayList<IUpdateDevice> mListenersUpdateDevice = new CopyOnWriteArrayList<IUpdateDevice>();
	CopyOnWriteArrayList<IUpdateCu> mListenersUpdateCu = new CopyOnWriteArrayList<IUpdateCu>();
	CopyOnWriteArrayList<IEthConfig> mListenersEthConfig = new CopyOnWriteArrayList<IEthConfig>();
	CopyOnWriteArrayList<IDataFile> mListenersDataFile = new CopyOnWriteArrayList<IDataFile>();
	CopyOnWriteArrayList<IWebserverFile> mListenersWebserverFile = new CopyOnWriteArrayList<IWebserverFile>();
	CopyOnWriteArrayList<IBmDamStatus> mListenersBmDamStatus = new CopyOnWriteArrayList<IBmDamStatus>();
	CopyOnWriteArrayList<IIdamCalibration> mListenersIdamCalibration = new CopyOnWriteArrayList<IIdamCalibration>();
	CopyOnWriteArrayList<IDamPerformRi> mListenersDamPerformRi = new CopyOnWriteArrayList<IDamPerformRi>();
	CopyOnWriteArrayList<IBmdamSetChannel> mListenersBmdamSetChannel = new CopyOnWriteArrayList<IBmdamSetChannel>();
	CopyOnWriteArrayList<IBmdamSleep> mListenersBmdamSleep = new CopyOnWriteArrayList<IBmdamSleep>();
	CopyOnWriteArrayList<ISendTestEmailSms> mListenersSendTestEmailSms = new CopyOnWriteArrayList<ISendTestEmailSms>();
	CopyOnWriteArrayList<IAutoUpdateDevice> mListenersAutoUpdateDevice = new CopyOnWriteArrayList<IAutoUpdateDevice>();

	// Attributes used by the thread
	private int mThreadCounter = 0;
	static final int CONFIG_SEGMENT_SIZE = 512;

	/**
	 * Get the complete config structure saved by last configGet() command. If no valid config can be found, a null is
	 * returned.
	 */
	public CfgSystem getConfig() {
		return mCfg;
	}

	/**
	 * Connect to the specified com and start the keep alive thread. Waits until the thread is running.
	 *
	 * @param com is the communication object of the device
	 */
	public void connect(Com com) {
		disconnect();
		// A unit in bootloader is reported as not connected and is not stored in mCom. The
		// previous device has already been disconnected above.
		if (com.getDescriptor().isBootloader()) {
			for (IConnectionCu l : mListenersConnection) {
				l.onConnectionCu(com, false);
			}
			return;
		}
		mCom = com;
		mCom.addListener(this);
		// The thread is started and awaited only when the link opens. On failure no thread runs
		// and no listener is notified.
		if (mCom.connect()) {
			// Start the thread that supervise the status of the unit
			final Thread thread = new Thread(this);
			thread.setName("CU keep alive");
			// connect() then spins below until run() sets RUNNING, which happens after the
			// connection listeners were told.
			thread.start();
			// Wait for the thread to settle
			while (mThreadStatus != TASK_STATE.RUNNING) {
				QuietWrapper.sleep(10);
			}
		}
	}

	/**
	 * Disconnect from current device. Also called by connect() before connecting.
	 */
	public void disconnect() {
		if (mThreadStatus == TASK_STATE.RUNNING) {
			sLog.log(Level.FINE, "Killing thread");
			// The keep alive thread checks this flag between 100 ms polls and 500 ms sleeps. This
			// wait therefore normally ends within about half a second, plus the time of any send
			// in progress.
			mThreadStatus = TASK_STATE.KILL_REQ;
			while (mThreadStatus == TASK_STATE.KILL_REQ) {
				QuietWrapper.sleep(10);
			}
			sLog.log(Level.FINE, "Killed thread");
		}
		if (mCom != null) {
			mCom.disconnect();
		}
	}

	/**
	 * Returns true if the current communication is connected. In any other case, it returns false.
	 */
	public boolean isConnected() {
		// Connected means a com is set and the keep alive thread is running. After a missed reply
		// the thread exits and this turns false.
		if (mCom == null) {
			return false;
		}
		if (mThreadStatus == TASK_STATE.RUNNING) {
			return true;
		}
		return false;
	}

	/**
	 * Discover control units on USB and Ethernet asynchronously. Listeners are notified of each unit found and,
	 * at the end, by the callback onDiscoverCuFinished().
	 */
	public void discover() {
		for (IDiscoverCu listener : mListenersDiscover) {
			listener.onDiscoverCuStarted();
		}
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Discover on USB, then on Ethernet
				ComUsb.discover(8137, 30465, mListenersDiscover);
				// Runs after the USB scan returns, since both scans are sequential on this thread.
				// onDiscoverCuFinished() fires only after both.
				ComEth.discover(mListenersDiscover);
				for (IDiscoverCu listener : mListenersDiscover) {
					listener.onDiscoverCuFinished();
				}
			}
		});
		thread.setName("CU Discover");
		thread.start();
	}

	public void getDiscoverDescriptor() {
		// Needs a prior connect(), since mCom is null before it.
		ComPacket pktData = new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU, null);
		mCom.sendPacket(pktData);
	}

	/**
	 * Runnable for keep alive thread
	 */
	@Override
	public void run() {
		// n is a per-run id used only to tag the log lines. Each run also creates a fresh status
		// queue, so packets queued for an earlier connection are not read.
		int n = mThreadCounter++, counter = 0;
		boolean procPktOk = true;
		sLog.log(Level.FINE, "Keep alive thread enter, id:" + n);
		// Create the queue to collect status packets
		mMsgQueueGetStatus = new ArrayBlockingQueue<ComPacket>(100);
		// Notify connection
		for (IConnectionCu l : mListenersConnection) {
			l.onConnectionCu(mCom, true);
		}
		procPktOk = true;
		// RUNNING is set only after the connection listeners have run. connect() spins on this
		// value, so those callbacks complete before connect() returns.
		mThreadStatus = TASK_STATE.RUNNING;
		// The loop ends on a kill request, on a failed send, or when the last request got no reply
		// within 10 seconds. After a missed reply the thread still waits the full 10 second pause
		// before it exits.
		while ((mThreadStatus == TASK_STATE.RUNNING) && procPktOk) {
			try {
				int i = 0;
				// Keep alive timer management
				final byte[] ba = new byte[4];
				// The request carries the request counter in 4 bytes; the same counter is logged
				// with the reply.
				DataConvert.setU32(counter, ba, 0);
				if (mCom.sendPacket(new ComPacket(ComPacket.CMD.CMD_GET_CU_STATUS, ba))) {
					sLog.log(Level.FINE, "Get status sent, id:" + n + ", counter:" + counter);
					procPktOk = false;

					// Poll every 100 ms up to 10 seconds
					for (i = 0; i < 100; i++) {
						// Part of 100 polls of 100 ms, which give the 10 second reply window. A
						// kill request ends the wait early.
						if (mThreadStatus != TASK_STATE.RUNNING) {
							break;
						}
						ComPacket rxPkt = mMsgQueueGetStatus.poll(100, TimeUnit.MILLISECONDS);
						if (rxPkt != null) {
							sLog.log(Level.FINE, "Get status recv, id:" + n + ", counter:" + counter);
							procPktOk = true;
							// Interpret status, following structure definition in the firmware
							StatusCu s = new StatusCu();
							s.initFromByteBuffer(rxPkt.getData(), 0);
							sLog.log(Level.FINE, "Get status recv: " + s);
							// Notify listeners of the new status
							for (IConnectionCu l : mListenersConnection) {
								l.onConnectionCuStatusUpdate(s);
							}
							break;
						}
					}
					// A missed reply is logged only when the wait was not cut short by a kill
					// request.
					if (mThreadStatus == TASK_STATE.RUNNING) {
						if (procPktOk == false) {
							sLog.log(Level.INFO, "Get status no reply, id:" + n + ", counter:" + counter);
						}
					}
					counter++;
					// Wait 10 seconds before the next request
					for (i = 0; i < 20; i++) {
						// 20 sleeps of 500 ms make the 10 second period between requests while
						// still reacting to a kill within half a second.
						if (mThreadStatus != TASK_STATE.RUNNING) {
							break;
						}
						QuietWrapper.sleep(500);
					}
				}
				else {
					break;
				}
			} catch (final InterruptedException e) {
				break;
			}
		}
		// The link is closed from this thread as well, so a keep alive failure disconnects without
		// any call to disconnect().
		mCom.disconnect();
		// Notify disconnection
		for (IConnectionCu l : mListenersConnection) {
			l.onConnectionCuDisconnected(mCom);
		}
		sLog.log(Level.INFO, "Keep alive thread exit, id:" + n);
		// Must stay the last step. disconnect() spins until the status leaves KILL_REQ, so setting
		// KILLED earlier would let it return while the link is still being closed.
		mThreadStatus = TASK_STATE.KILLED;
	}

	/**
	 * Make the buzzer beep asynchronously and return immediately.
	 */
	public void bip(int duration) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent from a separate thread so the caller is not blocked by sendPacket().
				final byte[] ba = new byte[2];
				DataConvert.setU16(10, ba, 0);
				final ComPacket pktData = new ComPacket(ComPacket.CMD.CMD_BEEP, ba);
				mCom.sendPacket(pktData);
			}
		}).start();
	}

	/**
	 * Get the communication status
	 */
	public STATUS getStatus() {
		return mStatus;
	}

	private void setStatus(STATUS status) {
		// Setting the same status again is a no-op, so an interruption is never reported twice.
		if (mStatus == status) {
			return;
		}

		// Moving from RTL or DISCOVER to any state but IDLE tells those listeners the activity was
		// interrupted. A move to IDLE counts as a normal end and notifies nobody.
		if (status != STATUS.STATE_IDLE) {
			if (mStatus == STATUS.STATE_RTL) {
				for (IRtl l : mListenersRtl) {
					l.onRtlInterrupted(ComPacket.RESULT.SUCCESS);
				}
			} else if (mStatus == STATUS.STATE_DISCOVER) {
				for (IDiscoverDams l : mListenersDiscoverDams) {
					l.onDiscoverDamsInterrupted(ComPacket.RESULT.SUCCESS);
				}
			}
		}

		mStatus = status;
	}

	public void addListenerDiscover(IDiscoverCu c) {
		// The indexOf check keeps a listener from being registered twice, which would double every
		// callback.
		if (mListenersDiscover.indexOf(c) == -1) {
			mListenersDiscover.add(c);
		}
	}

	public void addListenerConnection(IConnectionCu c) {
		if (mListenersConnection.indexOf(c) == -1) {
			mListenersConnection.add(c);
		}
	}

	public void addListenerConfig(IConfig c) {
		if (mListenersConfig.indexOf(c) == -1) {
			mListenersConfig.add(c);
		}
	}

	public void addListenerRtc(IRtc c) {
		if (mListenersRtc.indexOf(c) == -1) {
			mListenersRtc.add(c);
		}
	}

	public void addListenerRtl(IRtl c) {
		if (mListenersRtl.indexOf(c) == -1) {
			mListenersRtl.add(c);
		}
	}

	public void addListenerDiscoverDams(IDiscoverDams c) {
		if (mListenersDiscoverDams.indexOf(c) == -1) {
			mListenersDiscoverDams.add(c);
		}
	}

	public void addListenerUpdateDevice(IUpdateDevice c) {
		if (mListenersUpdateDevice.indexOf(c) == -1) {
			mListenersUpdateDevice.add(c);
		}
	}
	
	public void addListenerUpdateCu(IUpdateCu c) {
		if (mListenersUpdateCu.indexOf(c) == -1) {
			mListenersUpdateCu.add(c);
		}
	}

	public void addListenerEthConfig(IEthConfig c) {
		if (mListenersEthConfig.indexOf(c) == -1) {
			mListenersEthConfig.add(c);
		}
	}

	public void addListenerDataFile(IDataFile c) {
		if (mListenersDataFile.indexOf(c) == -1) {
			mListenersDataFile.add(c);
		}
	}

	public void addListenerWebserverFile(IWebserverFile c) {
		if (mListenersWebserverFile.indexOf(c) == -1) {
			mListenersWebserverFile.add(c);
		}
	}

	public void addListenerBmDamStatus(IBmDamStatus c) {
		if (mListenersBmDamStatus.indexOf(c) == -1) {
			mListenersBmDamStatus.add(c);
		}
	}

	public void addListenerIdamCalibration(IIdamCalibration c) {
		if (mListenersIdamCalibration.indexOf(c) == -1) {
			mListenersIdamCalibration.add(c);
		}
	}

	public void addListenerDamPerformRi(IDamPerformRi c) {
		if (mListenersDamPerformRi.indexOf(c) == -1) {
			mListenersDamPerformRi.add(c);
		}
	}

	public void addListenerBmdamSetChannel(IBmdamSetChannel c) {
		if (mListenersBmdamSetChannel.indexOf(c) == -1) {
			mListenersBmdamSetChannel.add(c);
		}
	}

	public void addListenerBmdamSleep(IBmdamSleep c) {
		if (mListenersBmdamSleep.indexOf(c) == -1) {
			mListenersBmdamSleep.add(c);
		}
	}

	public void addListenerSendTestEmailSms(ISendTestEmailSms c) {
		if (mListenersSendTestEmailSms.indexOf(c) == -1) {
			mListenersSendTestEmailSms.add(c);
		}
	}

	public void addListenerAutoUpdateDevice(IAutoUpdateDevice c) {
		if (mListenersAutoUpdateDevice.indexOf(c) == -1) {
			mListenersAutoUpdateDevice.add(c);
		}
	}

	public void removeListenerDiscover(IDiscoverCu c) {
		mListenersDiscover.remove(c);
	}

	public void removeListenerConnection(IConnectionCu c) {
		mListenersConnection.remove(c);
	}

	public void removeListenerConfig(IConfig c) {
		mListenersConfig.remove(c);
	}

	public void removeListenerRtc(IRtc c) {
		mListenersRtc.remove(c);
	}

	public void removeListenerRtl(IRtl c) {
		mListenersRtl.remove(c);
	}

	public void removeListenerDiscoverDams(IDiscoverDams c) {
		mListenersDiscoverDams.remove(c);
	}

	public void removeListenerUpdateDevice(IUpdateDevice c) {
		mListenersUpdateDevice.remove(c);
	}
	
	public void removeListenerUpdateCu(IUpdateCu c) {
		mListenersUpdateCu.remove(c);
	}

	public void removeListenerEthConfig(IEthConfig c) {
		mListenersEthConfig.remove(c);
	}

	public void removeListenerDataFile(IDataFile c) {
		mListenersDataFile.remove(c);
	}

	public void removeListenerWebserverFile(IWebserverFile c) {
		mListenersWebserverFile.remove(c);
	}

	public void removeListenerBmDamStatus(IBmDamStatus c) {
		mListenersBmDamStatus.remove(c);
	}

	public void removeListenerIdamCalibration(IIdamCalibration c) {
		mListenersIdamCalibration.remove(c);
	}

	public void removeListenerDamPerformRi(IDamPerformRi c) {
		mListenersDamPerformRi.remove(c);
	}

	public void removeListenerBmdamSetChannel(IBmdamSetChannel c) {
		mListenersBmdamSetChannel.remove(c);
	}

	public void removeListenerBmdamSleep(IBmdamSleep c) {
		mListenersBmdamSleep.remove(c);
	}

	public void removeListenerSendTestEmailSms(ISendTestEmailSms c) {
		mListenersSendTestEmailSms.remove(c);
	}

	public void removeListenerAutoUpdateDevice(IAutoUpdateDevice c) {
		mListenersAutoUpdateDevice.remove(c);
	}

	/**
	 * Put CU in config mode asynchronously
	 */
	public void configStart() {
		// Each call starts its own thread, and concurrent calls are not serialized here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalConfigStart();
			}
		}).start();
	}

	/**
	 * Leave config status and get back to previous operational mode asynchronously
	 */
	public void configStop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalConfigStop();
			}
		}).start();
	}

	/**
	 * Start asynchronously:<br/>
	 * - Put CU in config mode<br/>
	 * - Read eeprom content<br/>
	 * - Leave config mode
	 */
	public void configGet() {
		// Started callbacks run on the caller's thread before the worker starts. Finished
		// callbacks run on the worker thread.
		for (IConfig l : mListenersConfig) {
			l.onConfigGetStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared first, so getConfig() returns null while the read runs and when it fails
				// before a new config is stored.
				mCfg = null;

				ComPacket.RESULT error = ComPacket.RESULT.SUCCESS;
				// Create the queue to collect config packets
				mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
				// The config queue is created just above, before this call, so it exists before
				// any config request is sent.
				error = internalConfigStart();
				if (error == ComPacket.RESULT.SUCCESS) {
					error = internalConfigGet();
				}
				// Config mode is always left, even when entering it or reading failed. Listeners
				// receive the first error that occurred.
				internalConfigStop();
				for (IConfig l : mListenersConfig) {
					l.onConfigGetFinished(error, mCfg);
				}
			}
		}).start();
	}
}
