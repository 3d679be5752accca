/*
 * Drives one control unit over a Com link. A keep-alive thread polls the unit's status, and each
 * operation sends command packets and waits for the matching replies. Replies come in through
 * onPacketReceived, which routes each packet by command to the reply-queue field its operation
 * set, or decodes unsolicited packets (real-time data, events, alarms, status updates) straight
 * into listener callbacks. Most public operations start a worker thread, run one or more
 * internalSendCmd steps and report the result to a copy-on-write listener list. The CU firmware
 * update and the Ethernet configuration use the broadcast calls of the given Com instead of the
 * queues. mStatus tracks config, RTL and discover modes, and mSemaphoreUpdateDevice keeps device
 * updates, bootloader checks and sleep commands from overlapping.
 */
package com.ixnorel.bm4.enduser.ctrl;
import com.ixnorel.bm4.enduser.ctrl.Com.ICom;
import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgEmail;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgSms;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.enduser.model.RtlDataDam;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDamTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdamTag;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamLinkDown;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.bm4.enduser.model.StreamResource;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.bm4.test.model.PktDamInfo;
import com.ixnorel.bm4.test.model.PktIdamInfo;
import com.ixnorel.common.lib.Crc16;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.Version;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
 * <p>
 * Drives a CU through Com. Most public operations run their command sequence on a new thread and
 * report the outcome to the listener lists.
 * <p>
 * Each public operation runs on its own thread and reports only through the listener lists.
 * Copy-on-write lists let listeners be added or removed while a worker thread is iterating over
 * them.
 * <p>
 * Holds one Com connection and declares the listener interfaces used with it; Com.ICom and
 * Runnable are implemented here as well.
 * <p>
 * Being Runnable, an instance can be handed to a Thread as well as serve as a Com.ICom.
 */

public class Cu implements Com.ICom, Runnable {
	/**
	 * Callbacks of discover(): started is called on the caller's thread, found is reported by the
	 * USB and Ethernet discovery code, which gets this whole list, and finished comes after both
	 * searches. The descriptor callback is separate: onPacketReceived calls it for each
	 * CMD_DISCOVER_CU reply, such as the one requested by getDiscoverDescriptor().
	 */
	public interface IDiscoverCu {
		void onDiscoverCuStarted();
		void onDiscoverCuFound(Com com);
		void onDiscoverCuFinished();
		void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor);
	}

	/**
	 * onConnectionCu(com, true) is called by run() before the keep-alive loop starts, and
	 * onConnectionCu(com, false) by connect() when the descriptor reports a bootloader. Each
	 * keep-alive reply gives one status update, and the disconnected callback comes once when
	 * run() ends, whatever ended it.
	 */
	public interface IConnectionCu {
		void onConnectionCuStatusUpdate(StatusCu statusCu);
		void onConnectionCu(Com com, boolean connected);
		void onConnectionCuDisconnected(Com com);
	}

	/**
	 * Callbacks of configGet() and configSet(). The started callbacks run on the caller's thread
	 * before the worker starts, and the finished callbacks run on the worker after the config
	 * session has been stopped.
	 */
	public interface IConfig {
		void onConfigGetStarted();
		/**
		 * The percent is computed from the offset before each 512-byte piece is added, so for the
		 * 19780-byte config it runs 0, 2, 5 and so on up to 98; for example offset 10240 gives
		 * 100*10240/19780 = 51.
		 */
		void onConfigGetStatusUpdate(int percent);
		void onConfigGetFinished(ComPacket.RESULT result, CfgSystem cfg);
		void onConfigSetStarted();
		/**
		 * index is the number of config bytes acknowledged so far and total is the length of the
		 * serialized config, so the last call has index equal to total.
		 */
		void onConfigSetSendingUpdate(CfgSystem cfg, int index, int total);
		void onConfigSetFinished(ComPacket.RESULT result, CfgSystem cfg);
	}

	/**
	 * Callbacks of webserverFileWrite(): one NextFileStarted per file, one Written after each
	 * 512-byte segment with cumulative bytes against the size that available() gave before
	 * reading, and one WriteFinished for the whole batch.
	 */
	public interface IWebserverFile {
		void onWebserverFileWriteStarted();
		void onWebserverFileNextFileStarted(String filename);
		void onWebserverFileWritten(String filename, int total, int written);
		void onWebserverFileWriteFinished(ComPacket.RESULT result);
	}

	/**
	 * Callbacks of updateDevice(). onUpdateDeviceFound receives the uid given to the enquiry once
	 * the bootloader answered, and onUpdateDeviceDataSent receives the firmware byte offset
	 * reached after each acknowledged block, not a percentage; for a 100-byte image it gets 32,
	 * 64, 96 and 100.
	 */
	public interface IUpdateDevice {
		// the bm is about to be updated
		void onUpdateDeviceStart(long damSerial);
		// the bm has been found by the base station
		void onUpdateDeviceFound(long bypassSerialNumber);
		// the base station writes a sw block
		void onUpdateDeviceDataSent(int percentage);
		// the procedure is completed
		void onUpdateDeviceCompleted(ComPacket.RESULT result);
	}

	/**
	 * Interface for notification that updateCu() progresses
	 */
	public interface IUpdateCu {
		/**
		 * Called on the caller's thread of updateCu(), before the worker thread disconnects the
		 * unit.
		 */
		void onUpdateCuStart();

		/**
		 * total is the firmware length and sent is the byte address reached after each block the
		 * CU echoed back; a 1000-byte image reports 256, 512, 768 and 1000.
		 */
		void onUpdateCuDataSent(int total, int sent);

		/**
		 * Called once on the worker with the first error that ended the sequence, or SUCCESS; the
		 * result of the final start-user-code step is not included.
		 */
		void onUpdateCuCompleted(ComPacket.RESULT result);
	}

	/**
	 * Callbacks of ethConfigGet() and ethConfigSet(). On a uid mismatch the getter reports
	 * WRONG_REPLY with an empty CfgEth, after an exception it reports null, and the setter always
	 * hands back the cfg it sent.
	 */
	public interface IEthConfig {
		void onEthConfigGetFinished(ComPacket.RESULT result, CfgEth cfg);
		void onEthSetConfigFinished(ComPacket.RESULT result, CfgEth cfg);
	}

    /**
     * Callbacks of the data-file operations. Each operation calls its Started method on the
     * caller's thread (except dataFileGetCurrent) and its Finished method once on its worker.
     */
    public interface IDataFile
    {
        void onDataFileGetListStarted();

        void onDataFileGetListFileFound(DataFile dataFile);

        void onDataFileGetListFinished(ComPacket.RESULT result);

        void onDataFileDeleteStarted(DataFile dataFile);

        void onDataFileDeleteFinished(ComPacket.RESULT result, DataFile dataFile);

        void onDataFileGetConfigStarted(DataFile dataFile);

        /**
         * handleIdx receives the number of config bytes copied so far and totalSize the 19780-byte
         * buffer length, once per received segment.
         */
        void onDataFileGetConfigStatusUpdate(int handleIdx, int totalSize);

        void onDataFileGetConfigFinished(ComPacket.RESULT result, DataFile dataFile, CfgSystem cfgSystem);

        /**
         * startTime and totalDurationMS receive the start and end arguments of dataFileGetData
         * unchanged.
         */
        void onDataFileGetDataStarted(DataFile dataFile, long startTime, long totalDurationMS);

        /**
         * data is the whole payload of the segment, including any bytes past the last complete
         * 32-byte slot; timestamp is the start argument, bytesReceived the running byte count and
         * totalToBeReceived the end argument.
         */
        void onDataFileGetDataReceived(DataFile dataFile, List<DataSlot> dataSlots, byte[] data, long timestamp, long bytesReceived, long totalToBeReceived);

        void onDataFileGetDataFinished(ComPacket.RESULT result);

        void onDataFileCreateNewStarted();

        void onDataFileCreateNewFinished(ComPacket.RESULT result);

        /**
         * objectId receives the path string read from the whole reply payload of
         * CMD_DF_GET_CURRENT.
         */
        void onDataFileGetCurrent(String objectId);
    }

	/**
	 * Callbacks of rtcGet() and rtcSet(); on failure rtcGet reports a null Rtc when the exchange
	 * failed before the reply was decoded.
	 */
	public interface IRtc {
		void onRtcGetStarted();
		void onRtcGetCompleted(ComPacket.RESULT result, Rtc rtc);
		void onRtcSetStarted(Rtc rtc);
		void onRtcSetCompleted(ComPacket.RESULT result, Rtc rtc);
	}

    /**
     * Real-time callbacks: start, stop and get-alarm results come from worker threads, while data,
     * log data, events and alarm updates are decoded by onPacketReceived as packets arrive.
     */
    public interface IRtl {
        void onRtlStartCompleted(ComPacket.RESULT result);
        void onRtlInterrupted(ComPacket.RESULT result);
        void onRtlStopCompleted(ComPacket.RESULT result);
        void onRtlDataIDamReceived(BmPktHeader receivedHeader, RtlDataIdam data);
        void onRtlDataDamReceived(BmPktHeader receivedHeader, RtlDataDam data);
        void onRtlLogDataIDamReceived(BmPktHeader receivedHeader, SampleDataIdamTag data);
        void onRtlLogDataDamReceived(BmPktHeader receivedHeader, SampleDataDamTag data);
        void onRtlEventReceived(Event event);
        void onRtlGetAlarmStart();
        void onRtlGetAlarmFinished(ComPacket.RESULT result);
        /**
         * For alarm updates currentCycle carries a handle: the device index sent by
         * rtlGetAlarmStatus (0 for the CU), or the U16 handle of an unsolicited
         * CMD_RTL_ALARMS_UPDATE.
         */
        void onRtlAlarmsCuUpdate(int currentCycle, AlarmsCu alarmsCu);
        void onRtlAlarmsIdamUpdate(int currentCycle, AlarmsIdam alarmsIdam);
        void onRtlAlarmsDamUpdate(int currentCycle, AlarmsDam alarmsDam);
        /**
         * rtlGetAlarmStatus passes the IDAM reply's value at byte 8 as currentA and the value at
         * byte 10 as currentB, both S16 scaled by 0.1.
         */
        void onRtlCurrentIdamMeasures(int currentCycle, Rtc rtc, float currentA, float currentB);
        /**
         * rtlGetAlarmStatus passes the DAM reply's U16 at byte 8 times 0.001, S16 at byte 10 times
         * 0.1 and U16 at byte 12 times 0.1 in that order.
         */
        void onRtlCurrentDamMeasures(int currentCycle, Rtc rtc, float currentA, float currentB, float currentC);
    }

	/**
	 * Callbacks of discoverDamStart() and discoverDamStop(); each found device comes from a
	 * CMD_DAM_DISCOVER_DEVICE_FOUND packet, and interrupted is sent by setStatus when discover
	 * mode is left for a mode other than idle.
	 */
	public interface IDiscoverDams {
		void onDiscoverDamsStartCompleted(ComPacket.RESULT result);
		void onDiscoverDamsInterrupted(ComPacket.RESULT result);
		void onDiscoverDamsStopCompleted(ComPacket.RESULT result);
		/**
		 * damFwVersion receives the 24-byte string read from byte 6 of the packet, or an empty
		 * string when the packet is 29 bytes or shorter.
		 */
		void onDiscoverDamsDeviceFound(DeviceType deviceType, BmdamType bmdamSubType, long damSerial, String damFwVersion);
	}

	/**
	 * idResult is the first byte of the CU's reply to testEmail() or testSms(), read as an
	 * unsigned value.
	 */
	public interface ISendTestEmailSms {
		void onSendTestEmailFinished(int idResult);
		void onSendTestSmsFinished(int idResult);
	}

	/**
	 * The Get callbacks come from bmDamStatusGet(), the Set callbacks from replies to
	 * bmDamRtlEnabledSet() and bmDamAlarmDisableSet(), and the Idam/Dam status updates from
	 * unsolicited CMD_BMDAM_STATUS_UPDATE packets, chosen by the device type in their header.
	 */
	public interface IBmDamStatus {
		void onBmDamStatusGetStart();
		void onBmDamStatusGetFinished(ComPacket.RESULT result, StatusBmDam status);

		void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled data);
		void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled data);
		//cmd interface
		void onIdamStatusUpdate(BmPktHeader pktHeader, StatusIdam status);
		void onDamStatusUpdate(BmPktHeader pktHeader, StatusDam status);

	}

	/**
	 * Interface for notification that calibrateIdamZeroI() completed
	 */
	public interface IIdamCalibration {
		/**
		 * sendCalibrateIdamZeroI passes its internal flag as success and the outcome of the
		 * exchange as calibrated.
		 */
		void onIdamCalibrationDone(long damSerial, boolean success, boolean calibrated);
	}

	/**
	 * Callbacks of autoUpdateDeviceStart(). onSendFirmwareUpdate receives a byte offset and the
	 * 32768-byte image size: (0, 32768) first, then the start offset of each 512-byte chunk once
	 * it is acknowledged, then (32768, 32768); onAutoUpdateDeviceProgress comes from
	 * CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS packets.
	 */
	public interface IAutoUpdateDevice {
		// PC send a new block of sw to the device
		void onSendFirmwareUpdate(int percentage, int daysLeft);
		// sending of the firmware is finished
		void onSendFirmwareFinished(ComPacket.RESULT result);
		// update device report
		void onAutoUpdateDeviceProgress(AutoUpdateProgress progress);
	}

	/**
	 * Reports whether a CMD_DAM_PERFORM_RI reply echoing damSerial arrived within five one-second
	 * attempts.
	 */
	public interface IDamPerformRi {
		void onDamPerformRiDone(long damSerial, boolean success);
	}

	/**
	 * Reply of getIdamInfo / getDamInfo: the module's info, or null when no valid reply came.
	 */
	public interface IBmdamGetInfo {
		/**
		 * Unlike the other callbacks this listener is passed to each call rather than registered,
		 * and it is called once from the worker thread.
		 */
		void onIdamInfoReceived(PktIdamInfo pktIdamInfo);
		void onDamInfoReceived(PktDamInfo pktDamInfo);
	}
	
	/**
	 * success is true only when the reply echoes damSerial in its first four bytes.
	 */
	public interface IBmdamSetChannel {
		void onBmdamSetChannel(long damSerial, int channel, boolean success);
	}
	
	/**
	 * Start callbacks run on the caller's thread of bmdamSetSleep(), end callbacks on its worker
	 * after config mode is left.
	 */
	public interface IBmdamSleep {
		void onBmdamSleepEnterStart();
		void onBmdamSleepEnterEnd(ComPacket.RESULT result);
		void onBmdamSleepExitStart();
		void onBmdamSleepExitEnd(ComPacket.RESULT result);
	}

	/**
	 * setStatus is called with IDLE, CONFIG, RTL and DISCOVER; the instance starts in
	 * STATE_CLOSED.
	 */
	public enum STATUS {
		STATE_CLOSED, STATE_UNCONNECTED, STATE_IDLE, STATE_RTL, STATE_CONFIG, STATE_DISCOVER,
	}

	// Keep data of status
	private STATUS mStatus = STATUS.STATE_CLOSED; // Current status

	/**
	 * State handshake of the keep-alive thread: run() moves NO_TASK to RUNNING, disconnect() asks
	 * for an exit with KILL_REQ, and run() sets KILLED when it has finished.
	 */
	private enum TASK_STATE {
		NO_TASK, RUNNING, KILL_REQ, KILLED,
	}

	/**
	 * Volatile because connect() and disconnect() spin on this field from another thread while
	 * run() changes it.
	 */
	private volatile TASK_STATE mThreadStatus = TASK_STATE.NO_TASK;

	/**
	 * Set by connect(); most commands use it, so they need connect() to have been called first.
	 */
	private Com mCom = null;

	// Queue for some specific thread
	private BlockingQueue<ComPacket> mMsgQueueConfig = null;
	/**
	 * Each reply-queue field is replaced by its operation before sending, and onPacketReceived
	 * offers matching replies to whichever queue the field holds when they arrive; replacing a
	 * field drops whatever the old queue still held.
	 */
	private BlockingQueue<ComPacket> mMsgQueueRtl = null;
	private BlockingQueue<ComPacket> mMsgQueueRtlGetAlarms = null;
	private final BlockingQueue<ComPacket> mMsgQueueDiscoverDams = null;
	private BlockingQueue<ComPacket> mMsgQueueUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueAutoUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueGetStatus = null;
	private BlockingQueue<ComPacket> mMsgQueueRtc = null;
	/**
	 * Unbounded, because list and data transfers stream many reply packets for one request.
	 */
	private LinkedBlockingQueue<ComPacket> mMsgQueueDataFile = null;
	private BlockingQueue<ComPacket> mMsgQueueWebserverFile = null;
	private BlockingQueue<ComPacket> mMsgQueueBmDamStatus = null;
	private BlockingQueue<ComPacket> mMsgQueueIdamCalibrate = null;
	private BlockingQueue<ComPacket> mMsgQueueDamPerformRi = null;
	private BlockingQueue<ComPacket> mMsgQueueSetChannel = null;
	private BlockingQueue<ComPacket> mMsgQueueSendRf = null;
	private BlockingQueue<ComPacket> mMsgQueueSleep = null;
	/**
	 * Created once and shared by both single-packet test queries, which clear it before each
	 * request.
	 */
	private BlockingQueue<ComPacket> mMsgGetBmDamTestInfo = new LinkedBlockingQueue<ComPacket>();

	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");

	/**
	 * Updated in place by onPacketReceived from the RTL-enabled and alarm-disabled replies, and
	 * read by the getStatusBmDam getters.
	 */
	private StatusBmDam mStatusBmDam = new StatusBmDam();
	/**
	 * Set by configGet() (null while the fetch runs) and by configSet(), which stores the config
	 * it sent whatever the result.
	 */
	private CfgSystem mCfg = null;
	/**
	 * One permit shared by updateDevice(), isDeviceInBootloaderBlocking() and bmdamSetSleep(); the
	 * first two fail at once when it is taken, while bmdamSetSleep waits for it.
	 */
	private final Semaphore mSemaphoreUpdateDevice = new Semaphore(1);
	// Registered listeners
	CopyOnWriteArrayList<IDiscoverCu> mListenersDiscover = new CopyOnWriteArrayList<IDiscoverCu>();
	/**
	 * Package-private lists iterated by worker threads and by onPacketReceived; add and remove may
	 * run at the same time.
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
		// After a config with more than 64 strings or 1024 DAMs this still returns the config,
		// with those counts set to 0.
		return mCfg;
	}

	/**
	 * Connect to the specified com and start the keep alive thread. Waits until the thread is running.
	 *
	 * @param com is the communication object of the device
	 */
	public void connect(Com com) {
		// Stops any running keep-alive thread and closes the old link before mCom is replaced.
		disconnect();
		// A unit in bootloader mode is reported as not connected and mCom keeps its previous
		// value.
		if (com.getDescriptor().isBootloader()) {
			for (IConnectionCu l : mListenersConnection) {
				l.onConnectionCu(com, false);
			}
			return;
		}
		mCom = com;
		// Registered before connecting, so any packet that arrives right after connect() already
		// reaches onPacketReceived.
		mCom.addListener(this);
		// If the link cannot be opened no thread starts and isConnected() stays false.
		if (mCom.connect()) {
			// Start the thread that supervise the status of the unit
			final Thread thread = new Thread(this);
			thread.setName("CU keep alive");
			// connect() then spins below until run() moves the status off NO_TASK, which happens
			// after the connection listeners were told.
			mThreadStatus = TASK_STATE.NO_TASK;
			thread.start();
			// Wait for the thread to settle
			while (mThreadStatus == TASK_STATE.NO_TASK) {
				QuietWrapper.sleep(10);
			}
		}
	}

	/**
	 * Disconnect from current device. Also called by connect() before connecting.
	 */
	public void disconnect() {
		// Only a running thread is stopped; the spin ends when run() sets KILLED, which can take
		// up to one 500 ms sleep or 100 ms poll.
		if (mThreadStatus == TASK_STATE.RUNNING) {
			sLog.log(Level.FINE, "Killing thread");
			mThreadStatus = TASK_STATE.KILL_REQ;
			while (mThreadStatus == TASK_STATE.KILL_REQ) {
				QuietWrapper.sleep(10);
			}
			sLog.log(Level.FINE, "Killed thread");
		}
		// Closes the link even when no keep-alive thread was running.
		if (mCom != null) {
			mCom.disconnect();
		}
	}

	/**
	 * Returns true if the current communication is connected. In any other case, it returns false.
	 */
	public boolean isConnected() {
		// True only while the keep-alive thread is in its loop, so a link that opened but stopped
		// answering status requests counts as disconnected.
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
		// Listeners hear the start on the caller's thread; the searches run on their own thread.
		for (IDiscoverCu listener : mListenersDiscover) {
			listener.onDiscoverCuStarted();
		}
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Discover on USB, then on Ethernet
				ComUsb.discover(8137, 30465, mListenersDiscover);
				ComEth.discover(mListenersDiscover);
				for (IDiscoverCu listener : mListenersDiscover) {
					listener.onDiscoverCuFinished();
				}
			}
		});
		thread.setName("CU Discover");
		thread.start();
	}

	/**
	 * Only sends the request; the descriptor arrives later through onPacketReceived as
	 * onDiscoverCuGetDiscoverDescriptor.
	 */
	public void getDiscoverDescriptor() {
		ComPacket pktData = new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU, null);
		mCom.sendPacket(pktData);
	}

	/**
	 * Runnable for keep alive thread
	 */
	@Override
	public void run() {
		// n tags this thread in the log; counter is sent with each status request and increases by
		// one per request.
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
		mThreadStatus = TASK_STATE.RUNNING;
		// The loop only goes on while the previous request got a reply, so one request left
		// without an answer for 10 s ends the thread and disconnects the unit.
		while ((mThreadStatus == TASK_STATE.RUNNING) && procPktOk) {
			try {
				int i = 0;
				// Keep alive timer management
				final byte[] ba = new byte[4];
				// The request counter is sent as a U32, so the fifth request carries 4.
				DataConvert.setU32(counter, ba, 0);
				// A failed send leaves the loop at once and goes on to disconnect.
				if (mCom.sendPacket(new ComPacket(ComPacket.CMD.CMD_GET_CU_STATUS, ba))) {
					sLog.log(Level.FINE, "Get status sent, id:" + n + ", counter:" + counter);
					procPktOk = false;

					// Poll every 100 ms up to 10 seconds
					for (i = 0; i < 100; i++) {
						// A kill request is noticed within one 100 ms poll.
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
					// The no-reply message is only logged while still running, so a kill request
					// does not produce it.
					if (mThreadStatus == TASK_STATE.RUNNING) {
						if (procPktOk == false) {
							sLog.log(Level.INFO, "Get status no reply, id:" + n + ", counter:" + counter);
						}
					}
					counter++;
					// Wait 10 seconds before the next request
					for (i = 0; i < 20; i++) {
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
		// Reached on every way out of the loop: kill request, send failure, missing reply or
		// interrupt.
		mCom.disconnect();
		// Notify disconnection
		for (IConnectionCu l : mListenersConnection) {
			l.onConnectionCuDisconnected(mCom);
		}
		sLog.log(Level.INFO, "Keep alive thread exit, id:" + n);
		// Set last, so disconnect() returns only after the listeners were told of the
		// disconnection.
		mThreadStatus = TASK_STATE.KILLED;
	}

	/**
	 * Make the buzzer beep asynchronously and return immediately.
	 */
	public void bip(int duration) {
		// Sends CMD_BEEP with a two-byte U16 payload from its own thread and does not wait; a
		// reply is ignored by onPacketReceived.
		new Thread(new Runnable() {
			@Override
			public void run() {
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
		// Reflects only transitions made through this class; it is not read back from the unit.
		return mStatus;
	}

	/**
	 * Setting the current state again does nothing, so no interrupted callback repeats.
	 */
	private void setStatus(STATUS status) {
		if (mStatus == status) {
			return;
		}

		// Leaving RTL or discover mode for any state other than idle reports an interruption; for
		// example configStart() during RTL calls onRtlInterrupted(SUCCESS), while rtlStop() goes
		// to idle silently.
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

	/**
	 * Each add method skips a listener already in its list, compared by equals, so one listener
	 * gets each callback at most once.
	 */
	public void addListenerDiscover(IDiscoverCu c) {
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

	/**
	 * Each remove method removes one equal entry if present; removing an absent listener does
	 * nothing.
	 */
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
		// Runs internalConfigStart on its own thread and reports no result. If no earlier
		// operation created mMsgQueueConfig, internalSendCmd gets a null queue and returns as soon
		// as the packet is sent.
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
		// Runs internalConfigStop on its own thread; the state becomes idle even when the stop
		// command fails.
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
		// Listeners are told before the worker starts, on the caller's thread.
		for (IConfig l : mListenersConfig) {
			l.onConfigGetStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared first, so getConfig() returns null while the fetch runs and after a
				// failed one.
				mCfg = null;

				ComPacket.RESULT error = ComPacket.RESULT.SUCCESS;
				// Create the queue to collect config packets
				mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
				// The config is read only if config mode was entered.
				error = internalConfigStart();
				if (error == ComPacket.RESULT.SUCCESS) {
					error = internalConfigGet();
				}
				// Stop is sent even after a failed start or read, and its own error does not
				// change the reported result.
				internalConfigStop();
				for (IConfig l : mListenersConfig) {
					l.onConfigGetFinished(error, mCfg);
				}
			}
		}).start();
	}

	/**
	 * Runs start, set and store in order on a worker, each step only after the previous one
	 * succeeded, and always stops the session. createNewDataFile goes to the store command,
	 * updateConfigId decides whether the config id is reset.
	 */
	public void configSet(final CfgSystem config, final boolean createNewDataFile, final boolean updateConfigId) {
		for (IConfig listener : mListenersConfig) {
			listener.onConfigSetStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				RESULT error = RESULT.SUCCESS;
				mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
				// Start configuration session
				error = internalConfigStart();
				if (error == RESULT.SUCCESS) {
					// Set
					error = internalConfigSet(config, updateConfigId);
				}
				if (error == RESULT.SUCCESS) {
					error = internalConfigStore(config, createNewDataFile);
				}

				// Stop configuration session
				mCfg = config;
				internalConfigStop();

				for (IConfig listener : mListenersConfig) {
					listener.onConfigSetFinished(error, config);
				}
			}
		}).start();
	}

	/**
	 * Waits up to 10 s for the reply; the state changes to config only on success, so a failed
	 * start leaves the mode unchanged.
	 */
	private RESULT internalConfigStart() {
		RESULT error = RESULT.SUCCESS;
		try {
			internalSendCmd(CMD.CMD_CONFIG_START, null, mMsgQueueConfig, 10000);
			setStatus(STATUS.STATE_CONFIG);
		} catch (ComException e) {
			sLog.log(Level.FINE, "Start config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}

	/**
	 * The state is set to idle before sending, so it is idle even when the stop command fails; a
	 * move to idle never reports an interruption.
	 */
	private RESULT internalConfigStop() {
		RESULT error = RESULT.SUCCESS;
		setStatus(STATUS.STATE_IDLE);
		try {
			internalSendCmd(CMD.CMD_CONFIG_STOP, null, mMsgQueueConfig, 10000);
		} catch (ComException e) {
			sLog.log(Level.FINE, "Stop config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}

	/**
	 * Reads the config in 512-byte pieces, each request carrying its U32 offset. 19780 bytes are
	 * 38 full pieces plus 324, so 39 requests are sent and the last one, at offset 19456, copies
	 * 324 bytes.
	 */
	private RESULT internalConfigGet() {
		RESULT error = RESULT.SUCCESS;
		final int PKT_SIZE = 512;
		byte[] configBuffer = new byte[19780];
		byte txData[] = null;
		int offset = 0;

		try {
			do {
				txData = DataConvert.u32ToByteArray(offset);
				ComPacket pkt = internalSendCmd(CMD.CMD_CONFIG_GET, txData, mMsgQueueConfig, 10000);
				for (IConfig listener : mListenersConfig) {
					// Reported before the piece is copied, so the last value is 98 rather than
					// 100.
					listener.onConfigGetStatusUpdate(100*offset/configBuffer.length);
				}
				int nbBytes = PKT_SIZE;
				if ((offset + PKT_SIZE) >= configBuffer.length) {
					nbBytes = configBuffer.length - offset;
				}
				// The first 4 bytes of each reply are skipped; the piece starts at byte 4.
				System.arraycopy(pkt.getData(), 4, configBuffer, offset, nbBytes);
				offset += nbBytes;
			} while (offset < configBuffer.length);

			CfgSystem cfg = new CfgSystem(configBuffer, 0);
			// check configuration validity
			if (cfg.getCu().getStringCount() > 64) {
				cfg.getCu().setStringCount(0);
				error = RESULT.INVALID_FILE;
			}
			if (cfg.getCu().getDamCount() > 1024) {
				cfg.getCu().setDamCount(0);
				error = RESULT.INVALID_FILE;
			}
			// Stored even when marked invalid; only a ComException leaves mCfg unset.
			mCfg = cfg;
		} catch (ComException e) {
			sLog.log(Level.INFO, "Get config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}


	/**
	 * Writes into the caller's config object: the config id when asked, and always the uid of the
	 * connected unit.
	 */
	private RESULT internalConfigSet(final CfgSystem config, final boolean updateConfigId) {

		if (updateConfigId) {
			// update the configid to the current time
			config.getCu().setConfigId(System.currentTimeMillis());
		}

		// Update uid to the uid of the CU to which we are connected, as this
		// uid is not editable in the App.
		config.getCu().setUid(mCom.getDescriptor().getUid());
		
		RESULT error = RESULT.SUCCESS;
		final int PKT_SIZE = 512;
		byte[] configBuffer = config.getBytes();
		// Reused for every packet, so each packet carries the full 520-byte buffer: the offset at
		// bytes 0 to 3 and the chunk from byte 4, of which only nbBytes are new.
		byte txData[] = new byte[PKT_SIZE+8];
		int offset = 0;

		try {
			do {
				DataConvert.setU32(offset, txData, 0);
				int nbBytes = PKT_SIZE;
				// Same split as the read: a 19780-byte config goes out as 38 chunks of 512 and one
				// of 324.
				if ((offset + PKT_SIZE) >= configBuffer.length) {
					nbBytes = configBuffer.length - offset;
				}
				sLog.log(Level.FINE, "Sending offset: " + offset + ", length: " + nbBytes);
				System.arraycopy(configBuffer, offset, txData, 4, nbBytes);
				ComPacket pkt = internalSendCmd(CMD.CMD_CONFIG_SET, txData, mMsgQueueConfig, 10000);
				// Don't use txData.length below, as the last packet will not
				// necessarily have this size.
				// Use nbBytes (number of bytes sent) instead
				if (DataConvert.getU32(pkt.getData(), 0) != offset) {
					error = RESULT.WRONG_PARAMETER;
					break;
				}
				offset += nbBytes;
				for (IConfig listener : mListenersConfig) {
					// Example: after the third packet the listeners get index 1536.
					listener.onConfigSetSendingUpdate(config, offset, configBuffer.length);
				}
			} while (offset < configBuffer.length);

		} catch (ComException e) {
			sLog.log(Level.INFO, "Set config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}

	/**
	 * Sends one boolean byte telling the unit whether to start a new data file while storing.
	 */
	private RESULT internalConfigStore(CfgSystem config, boolean createNewDataFile) {
		RESULT error = RESULT.SUCCESS;
		try {
			byte[] txData = new byte[1];
			DataConvert.setBool(createNewDataFile, txData, 0);	
			internalSendCmd(CMD.CMD_CONFIG_STORE, txData, mMsgQueueConfig, 10000);
		} catch (ComException e) {
			sLog.log(Level.INFO, "Store config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}
	
	
	/**
	 * This uses the given Com, not mCom. It connects, registers its own listener and queue, waits
	 * up to 2000 ms for a CMD_CONFIG_SET_VARIANT reply, then disconnects. A missing reply or an
	 * interrupt gives NOREPLY, a CMD_ERROR reply its code, and another command gives WRONG_REPLY.
	 */
	public RESULT setVariant(Com com, DiscoverDescriptor.CU_VARIANT variant, long key) {
		// Unlike the other commands, this one works on the given Com, with its own listener and
		// queue.
		RESULT result = RESULT.SUCCESS;
		try {
			if (result == RESULT.SUCCESS) {
				byte[] buffer = new byte[8];
				// Payload: U32 key at byte 0, U32 variant value at byte 4.
				DataConvert.setU32(key, buffer, 0);
				DataConvert.setU32(variant.value(), buffer, 4);
				com.connect();
				final BlockingQueue<ComPacket> queue = new ArrayBlockingQueue<ComPacket>(100);
				ICom listener = new ICom() {
					@Override
					public void onPacketReceived(ComPacket pkt) {
						queue.offer(pkt);
					}
				};
				com.addListener(listener);
				// Send packet
				if (com.sendPacket(new ComPacket(CMD.CMD_CONFIG_SET_VARIANT, buffer)) == false) {
					com.removeListener(listener);
					com.disconnect();
					throw new ComException(RESULT.TX_ERROR);
				}
				// Wait reply 
				ComPacket pkt = null;
				try {
					pkt = queue.poll(2000, TimeUnit.MILLISECONDS);
					// poll returns null when no reply arrived in time
					if (pkt == null) {
						result = RESULT.NOREPLY;
					} else if (pkt.getCmd() == CMD.CMD_ERROR) {
						result = pkt.getErrorCode();
					} else if (pkt.getCmd() != CMD.CMD_CONFIG_SET_VARIANT) {
						result = RESULT.WRONG_REPLY;
					}
				} catch (InterruptedException e) {
					result = RESULT.NOREPLY;
				}
				com.removeListener(listener);
				// The Com is disconnected after the exchange whatever the result.
				com.disconnect();
			}	
		} catch (ComException e) {
			sLog.log(Level.INFO, "Set variant error: " + e.getError());
			result = e.getError();
		}
		return result;
	}

	/**
	 * Payload is 6 bytes: a U32 key, then value and index as one byte each, placed by the shared
	 * Offset. It is sent with no reply queue, and onPacketReceived ignores the reply.
	 */
	public void setCuRfPaTable(int value, int index) {
		byte[] data = new byte[6];
		// set the key
		Offset offset = new Offset();
		DataConvert.setU32(882852618L, data, offset);
		// increment offset by DWORD size.
		// set the value
		DataConvert.setU8(value, data, offset);
		// increment offset by BYTE size.
		// set the index
		DataConvert.setU8(index, data, offset);
		try {
			internalSendCmd(CMD.CMD_SET_RF_PA_TABLE, data, null, 0);
		} catch (ComException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Runs on a worker with a fresh RTC queue and waits up to 5 s; the Rtc reported on failure is
	 * null when the exchange itself failed.
	 */
	public void rtcGet() {
		for (IRtc listener : mListenersRtc) {
			listener.onRtcGetStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				mMsgQueueRtc = new ArrayBlockingQueue<ComPacket>(100);
				Rtc rtc = null;
				try {
					ComPacket pkt = internalSendCmd(CMD.CMD_GET_RTC, null, mMsgQueueRtc, 5000);
					rtc = new Rtc();
					rtc.initFromByteBuffer(pkt.getData(), 0);
					sLog.log(Level.FINE, "Got CU RTC: " + rtc + " - " + pkt);
					// Notify listeners
					for (IRtc listener : mListenersRtc) {
						listener.onRtcGetCompleted(RESULT.SUCCESS, rtc);
					}
				} catch (ComException e) {
					sLog.log (Level.INFO, "Get RTL error: " + e.getError());	
					// Notify Listeners
					for (IRtc listener : mListenersRtc) {
						listener.onRtcGetCompleted(e.getError(), rtc);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends the Rtc's own byte buffer and reports success or the error with the same Rtc object.
	 */
	public void rtcSet(final Rtc rtc) {
		for (IRtc listener : mListenersRtc) {
			listener.onRtcSetStarted(rtc);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				sLog.log (Level.FINE, "Set rtc " + rtc.getFullDate());	 
				mMsgQueueRtc = new ArrayBlockingQueue<ComPacket>(100);
				try {
					internalSendCmd(CMD.CMD_SET_RTC, rtc.getByteBuffer(), mMsgQueueRtc, 5000);
					for (IRtc listener : mListenersRtc) {
						listener.onRtcSetCompleted(RESULT.SUCCESS, rtc);
					}
				} catch (ComException e) {
					sLog.log (Level.INFO, "Get RTL error: " + e.getError());	
					for (IRtc listener : mListenersRtc) {
						listener.onRtcSetCompleted(e.getError(), rtc);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs internalRtlStart on its own thread; the result arrives through onRtlStartCompleted.
	 */
	public void rtlStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalRtlStart();
			}
		}).start();
	}

	/**
	 * Runs internalRtlStop on its own thread; the result arrives through onRtlStopCompleted.
	 */
	public void rtlStop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalRtlStop();
			}
		}).start();
	}


	/**
	 * A fresh queue each time, 5 s reply wait; RTL mode is set only on success, but listeners
	 * always get the result.
	 */
	private void internalRtlStart() {
		RESULT error = RESULT.SUCCESS;
		mMsgQueueRtl = new ArrayBlockingQueue<ComPacket>(100);
		try {
			internalSendCmd(CMD.CMD_RTL_START, null, mMsgQueueRtl, 5000);
			setStatus(STATUS.STATE_RTL);
		} catch (ComException e) {
			sLog.log (Level.INFO, "Start RTL error: " + e.getError());	
			error = e.getError();
		}
		for (IRtl listener : mListenersRtl) {
			listener.onRtlStartCompleted(error);
		}
	}

	/**
	 * Idle is set before the stop is sent, so the local state leaves RTL even if the stop fails.
	 */
	private void internalRtlStop() {
		RESULT error = RESULT.SUCCESS;
		mMsgQueueRtl = new ArrayBlockingQueue<ComPacket>(100);
		setStatus(STATUS.STATE_IDLE);
		try {
			internalSendCmd(CMD.CMD_RTL_STOP, null, mMsgQueueRtl, 5000);
		} catch (ComException e) {
			sLog.log (Level.INFO, "Stop RTL error: " + e.getError());	
			error = e.getError();
		}
		for (IRtl listener : mListenersRtl) {
			listener.onRtlStopCompleted(error);
		}
	}

	/**
	 * Queries the CU first, then each IDAM handle below the string count, then each DAM handle
	 * below the DAM count; without a stored config only the CU is queried. Each request is 4
	 * bytes: U16 handle, U8 device type and one unused zero byte.
	 */
	public void rtlGetAlarmStatus() {
		for (IRtl listener : mListenersRtl) {
			listener.onRtlGetAlarmStart();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				CfgSystem cfg = null;
				try {
					// Only Get alarms and measures if we have a
					// configuration
					cfg = mCfg;
					mMsgQueueRtlGetAlarms = new ArrayBlockingQueue<ComPacket>(100);
					byte[] txdata = new byte[4];
					ComPacket pkt;
					// CU
					DataConvert.setU16(0, txdata, 0);
					DataConvert.setU8(DeviceType.CU.value(), txdata, 2);
					pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS_AND_MEASURES, txdata, mMsgQueueRtlGetAlarms, 5000);
					// The reply's first three bytes must echo the handle and type; a mismatch ends
					// the whole query with WRONG_REPLY and the remaining devices are skipped.
					for (int i=0; i<3; i++) {
						if (txdata[i] != pkt.getData()[i]) {
							throw new ComException(RESULT.WRONG_REPLY);
						}
					}
					for (IRtl listener : mListenersRtl) {
						// The CU's alarm byte is at offset 3 of the reply; the CU is reported with
						// handle 0.
						listener.onRtlAlarmsCuUpdate(0, new AlarmsCu(pkt.getData()[3]));
					}
					// IDAMs
					if (cfg != null) {
						for (int handle=0; handle<cfg.getCu().getStringCount(); handle++) {
							DataConvert.setU16(handle, txdata, 0);
							DataConvert.setU8(DeviceType.IDAM.value(), txdata, 2);
							pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS_AND_MEASURES, txdata, mMsgQueueRtlGetAlarms, 5000);
							for (int i=0; i<3; i++) {
								if (txdata[i] != pkt.getData()[i]) {
									throw new ComException(RESULT.WRONG_REPLY);
								}
							}
							AlarmsIdam alarms = new AlarmsIdam(pkt.getData()[3]);
							Rtc rtc = new Rtc(DataConvert.getU32(pkt.getData(), 4));
							// S16 values are scaled by 0.1, so a raw 123 becomes 12.3 and a raw
							// -50 becomes -5.0.
							float current = (float) (DataConvert.getS16(pkt.getData(), 8) * 0.1);
							float temperature = (float) (DataConvert.getS16(pkt.getData(), 10) * 0.1);

							for (IRtl listener : mListenersRtl) {
								listener.onRtlAlarmsIdamUpdate(handle, alarms);
								listener.onRtlCurrentIdamMeasures(handle, rtc, current, temperature);
							}
						}
						// DAMs
						for (int handle=0; handle<cfg.getCu().getDamCount(); handle++) {
							DataConvert.setU16(handle, txdata, 0);
							DataConvert.setU8(DeviceType.DAM.value(), txdata, 2);
							pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS_AND_MEASURES, txdata, mMsgQueueRtlGetAlarms, 5000);

							for (int i=0; i<3; i++) {
								if (txdata[i] != pkt.getData()[i]) {
									throw new ComException(RESULT.WRONG_REPLY);
								}
							}
							AlarmsDam alarms = new AlarmsDam(pkt.getData()[3]);
							Rtc rtc = new Rtc(DataConvert.getU32(pkt.getData(), 4));
							// The U16 at byte 8 is scaled by 0.001, so a raw 12650 becomes 12.65;
							// the values at 10 and 12 are scaled by 0.1.
							float voltage = (float) (DataConvert.getU16(pkt.getData(), 8) * 0.001);
							float temperature = (float) (DataConvert.getS16(pkt.getData(), 10) * 0.1);
							float ri = (float) (DataConvert.getU16(pkt.getData(), 12) * 0.1);

							for (IRtl listener : mListenersRtl) {
								listener.onRtlAlarmsDamUpdate(handle, alarms);
								listener.onRtlCurrentDamMeasures(handle, rtc, voltage, temperature, ri);
							}
						}
					}
					for (IRtl listener : mListenersRtl) {
						listener.onRtlGetAlarmFinished(RESULT.SUCCESS);
					}
				} catch (ComException e) {
					for (IRtl listener : mListenersRtl) {
						listener.onRtlGetAlarmFinished(e.getError());
					}
				}
			}
		}).start();
	}

	/**
	 * Returns only whether the request was sent; onPacketReceived ignores the reply. Payload: U32
	 * uid then U16 handle.
	 */
	public boolean rtlRequestDeviceStatus(long uid, int handle) {
		boolean result = false;
		// Create packet and send it
		byte[] data = new byte[6];
		Offset offset = new Offset();
		DataConvert.setU32(uid, data, offset);
		DataConvert.setU16(handle, data, offset);
		ComPacket pkt = new ComPacket(CMD.CMD_RTL_REQUEST_STATUS, data);
		result = mCom.sendPacket(pkt);
		return result;
	}

	/**
	 * Enters discover mode on its own thread and reports through onDiscoverDamsStartCompleted;
	 * each device found then arrives as a CMD_DAM_DISCOVER_DEVICE_FOUND packet.
	 */
	public void discoverDamStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Start configuration session
				RESULT error = internalDiscoverStart();

				for (IDiscoverDams listener : mListenersDiscoverDams) {
					listener.onDiscoverDamsStartCompleted(error);
				}
			}
		}).start();
	}

	public void discoverDamStop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Send stop configuration packet
				RESULT error = internalDiscoverStop();

				for (IDiscoverDams listener : mListenersDiscoverDams) {
					listener.onDiscoverDamsStopCompleted(error);
				}
			}
		}).start();
	}

	/**
	 * Uses the same CMD_CONFIG_START exchange and queue as config mode, but marks the state as
	 * discover.
	 */
	private RESULT internalDiscoverStart() {
		RESULT error = RESULT.SUCCESS;
		try {
			internalSendCmd(CMD.CMD_CONFIG_START, null, mMsgQueueConfig, 10000);
			setStatus(STATUS.STATE_DISCOVER);
		} catch (ComException e) {
			sLog.log(Level.FINE, "Start config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}

	/**
	 * Idle is set before the stop is sent, as in internalConfigStop.
	 */
	private RESULT internalDiscoverStop() {
		RESULT error = RESULT.SUCCESS;
		setStatus(STATUS.STATE_IDLE);
		try {
			internalSendCmd(CMD.CMD_CONFIG_STOP, null, mMsgQueueConfig, 10000);
		} catch (ComException e) {
			sLog.log(Level.FINE, "Stop config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}


	/**
	 * Return bm dam status
	 **/
	public void bmDamStatusGet() {
		
		// call listeners
		for(IBmDamStatus l: mListenersBmDamStatus) {
			// Called on the caller's thread before the worker starts.
			l.onBmDamStatusGetStart();
		}
		
		new Thread(new Runnable() {	
			public void run() { 
				RESULT error = RESULT.SUCCESS;

				mMsgQueueBmDamStatus = new ArrayBlockingQueue<ComPacket>(100);
				ComPacket pkt;
				try {
					// Waits up to 3 s; the status is decoded from byte 0 of the reply.
					pkt = internalSendCmd(CMD.CMD_GET_BMDAM_STATUS, 
						   						   null, mMsgQueueBmDamStatus, 3000);
					StatusBmDam status = new StatusBmDam();
					status.initFromByteBuffer(pkt.getData(), 0);
					// call listeners
					for(IBmDamStatus l: mListenersBmDamStatus) {
						l.onBmDamStatusGetFinished(error, status);
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "Get BmDam status error: " + e.getError());
					// call listeners
					error = e.getError();
					for(IBmDamStatus l: mListenersBmDamStatus) {
						l.onBmDamStatusGetFinished(error, null);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Serializes the status into a 136-byte buffer and sends it without waiting; the reply updates
	 * mStatusBmDam and calls onBmDamSetRtlEnabledFinished from onPacketReceived.
	 */
	public void bmDamRtlEnabledSet(StatusBmDamRtlEnabled status) {
		byte[] buffer = new byte[136];
		status.setByteBuffer(buffer, new Offset());
		ComPacket packet = new ComPacket(CMD.CMD_SET_BMDAM_RTL_ENABLED, buffer);
		mCom.sendPacket(packet);
	}

	/**
	 * Same as bmDamRtlEnabledSet for the alarm-disabled flags; the reply calls
	 * onBmDamSetAlarmDisabledFinished.
	 */
	public void bmDamAlarmDisableSet(StatusBmDamAlarmDisabled status) {
		byte[] buffer = new byte[136];
		status.setByteBuffer(buffer, new Offset());
		ComPacket packet = new ComPacket(CMD.CMD_SET_BMDAM_ALARM_DISABLED, buffer);
		mCom.sendPacket(packet);
	}

	/**
	 * Check if one device is in bootloader.
	 * The action block the caller
	 * @param deviceType
	 * @param uid
	 */
	public synchronized boolean isDeviceInBootloaderBlocking(DeviceType deviceType, long uid) {
		// a config operation is in progress
		if (mSemaphoreUpdateDevice.tryAcquire() == false) {
			// Returns false at once when an update or sleep operation holds the semaphore, so
			// false can also mean busy.
			return false;
		}
		
		// save the old status
		STATUS previousStatus = getStatus();
		
		mMsgQueueUpdateDevice = new ArrayBlockingQueue<ComPacket>(100);
		RESULT error = RESULT.SUCCESS;

		// Notify the BM about the start of the update operation
		if (previousStatus != STATUS.STATE_DISCOVER) {
			// In discover mode the unit already went through CMD_CONFIG_START, so it is not sent
			// again here, and the stop below is skipped as well.
			try {
				internalSendCmd(CMD.CMD_CONFIG_START, null, mMsgQueueConfig, 10000);
			} catch (ComException e) {
				sLog.log(Level.FINE, "Start config error: " + e.getError());
				error = e.getError();
			} 
		}
				
		// get back the boot protocol enquiry
		int retries = 1;
		// With retries set to 1 the enquiry is tried at most twice; a reply to the enquiry is what
		// makes the result true.
		if (error == RESULT.SUCCESS)
			// request the enquiry
			error = internalUpdateDeviceEnquiry(deviceType, uid, retries);
			
		if (previousStatus != STATUS.STATE_DISCOVER) {
			try {
				internalSendCmd(CMD.CMD_CONFIG_STOP, null, mMsgQueueConfig, 10000);
			} catch (ComException e) {
				sLog.log(Level.FINE, "Stop config error: " + e.getError());
				error = e.getError();
			}
		}
		
		// restart rtl if it was running before
		if (previousStatus == STATUS.STATE_RTL) {
			try {
				internalSendCmd(CMD.CMD_RTL_START, null, mMsgQueueRtl, 5000);
			} catch (ComException e) {
				sLog.log(Level.INFO, "Start RTL error: " + e.getError());
				error = e.getError();
			} 
		}

		// end of the update
		mSemaphoreUpdateDevice.release();
		// An error from the stop or from restarting RTL turns the result false too, even when the
		// enquiry succeeded.
		return (error == RESULT.SUCCESS) ? true : false;
	}

	
	/**
	 * Update the device software
	 * The procedure will be notified by the event interface
	 * @param deviceType
	 * @param uid
	 * @param firmware
	 */
	public synchronized void updateDevice(final DeviceType deviceType, final long uid, final byte[] firmware) {

		// notify the listeners
		for(IUpdateDevice l: mListenersUpdateDevice) {
			// Called on the caller's thread, before the worker checks whether another update is
			// running.
			l.onUpdateDeviceStart(uid);
		}
		// append the position from the configuration if available
		String pos = ((mCfg != null) ? mCfg.getBmDamPositionFromUid(uid) : "");
		// log
		sLog.log(Level.INFO, String.format("Updating %s %s - %08X", 
				deviceType.toString(), pos, uid));

		// start a new thread for the update not to block the caller
		new Thread(new Runnable() {	
			// Order on the worker: config start, reset, enquiry, erase, data, start user code,
			// config stop; each later step runs only if all earlier ones succeeded, except reset
			// and stop, which always run.
			public void run() {
				
				// The update device procedure can't be started twice
				if (mSemaphoreUpdateDevice.tryAcquire() == false) {
					// a mutual exclusive update device proc is in progress
					for(IUpdateDevice l: mListenersUpdateDevice) {
						l.onUpdateDeviceCompleted(RESULT.UPDATE_LOCKED);
					}
					return;
				}
				
				// set the message queue for communication with managed devices
				mMsgQueueUpdateDevice = new ArrayBlockingQueue<ComPacket>(100);
				
				// Notify the BM about the start of the update operation by starting the config
				RESULT error = internalConfigStart();
				
				// reset the device
				resetDevice(uid);
								
				// do the enquiry with many retries
				if (error == RESULT.SUCCESS)
					// request the enquiry
					error = internalUpdateDeviceEnquiry(deviceType, uid, 20);
				
				// With 20 retries the enquiry above was tried up to 21 times.
				if (error == RESULT.SUCCESS)
					// send an erase user code cmd
					error = internalUpdateDeviceEraseUserCode(uid);
				
				// send the firmware body with many retries
				if (error == RESULT.SUCCESS)
					error = internalUpdateDeviceSendData(uid, firmware);

				// now startup the user code area
				if (error == RESULT.SUCCESS)
					internalUpdateDeviceStartUserCode(uid);

				// stop the config
				internalConfigStop();
				
				// call listeners
				for(IUpdateDevice l: mListenersUpdateDevice) {
					// The error from starting the user code is not part of the reported result.
					l.onUpdateDeviceCompleted(error);
				}
				
				// ready to update a new bm
				mSemaphoreUpdateDevice.release();
			}
		}, "Update Device").start(); 
	}
	
	/**
	 * Sends the 6-byte bootloader packet (U32 uid, enquiry command byte, zero length byte) and
	 * waits 1 s; internalSendCmd also checks that the reply echoes the uid and command. With
	 * retries r there are up to r + 1 attempts, and the error of the last failure is returned.
	 */
	private RESULT internalUpdateDeviceEnquiry(final DeviceType deviceType, final long uid, int retries) {
		int i = 0;
		RESULT error = RESULT.SUCCESS;
		do {
			try {
				// allocate the packet: uid, cmd and length
				byte[] buffer = new byte[6];
				// Offset
				Offset off = new Offset();
				// send the cmd
				DataConvert.setU32(uid, buffer, off);
				DataConvert.setU8(BmPktHeader.CMD.CMD_BL_ENQUIRY.value(), buffer, off);
				DataConvert.setU8(0, buffer, off);

				// sent the packet
				internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 1000);
				
				// call listeners
				for(IUpdateDevice l: mListenersUpdateDevice) {
					l.onUpdateDeviceFound(uid);
				}
				
				// exit from the loop
				error = RESULT.SUCCESS;
				break;
			
			} catch (ComException e) {
				
				sLog.log(Level.FINE, "Update enquiry error: " + e.getError() + ", retries="+i);
				// Counts failures; after failure number retries + 1 the loop ends with the error
				// recorded so far.
				i++;
				// exit from the loop if too many retries
				if (i <= retries) {
					// check for various errors
					switch(e.getError()) {
					case WRONG_REPLY:
						// an earlier error is kept
						if (error == RESULT.SUCCESS) error = e.getError();
						QuietWrapper.sleep(100);
						break;
					case TX_ERROR:
						// exit with error
						return RESULT.TX_ERROR;
					// internalSendCmd reports a missing reply as NOREPLY, which falls to the
					// default branch below.
					case REPLY_TIMEOUT:
						// the reply may simply have a delay
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					case NO_DEVICE:
					case LIST_OVERRUN:
					case FREQUENCY_PROBLEM:
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					default:
						// other errors are meaningful
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					}
				// return the error from this failed enquiry
				} else {
					break;
				}
			} // catch
		} while (i <= retries);
		// return error - in case of success it is by default RESULT.SUCCESS
		return error;
	}

	/**
	 * Up to 16 attempts of 2 s each, with 100 ms or 300 ms between them; success is followed by a
	 * 1 s pause before returning.
	 */
	private RESULT internalUpdateDeviceEraseUserCode(final long uid) {
		int retries = 15;
		int i = 0;
		RESULT error = RESULT.SUCCESS;
		do {
			try {
				// allocate the packet: uid, cmd and length
				byte[] buffer = new byte[6];
				// Offset
				Offset off = new Offset();
				// send the cmd
				DataConvert.setU32(uid, buffer, off);
				DataConvert.setU8(BmPktHeader.CMD.CMD_BL_ERASE_USER_CODE.value(), buffer, off);
				DataConvert.setU8(0, buffer, off);

				// sent the packet
				// wait for the erase operation
				internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 2000);
				
				// exit from the loop after a pause
				error = RESULT.SUCCESS;
				QuietWrapper.sleep(1000);
				break;
			
			} catch (ComException e) {
				
				sLog.log(Level.FINE, "Update erase user code: " + e.getError() + ", retries="+i);
				i++;
				// exit from the loop if too many retries
				if (i <= retries) {
					// check for various errors
					switch(e.getError()) {
					case WRONG_REPLY:
						// an earlier error is kept
						if (error == RESULT.SUCCESS) error = e.getError();
						QuietWrapper.sleep(100);
						break;
					case REPLY_TIMEOUT:
						// the reply may simply have a delay
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					case NO_DEVICE:
					case LIST_OVERRUN:
					case FREQUENCY_PROBLEM:
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					default:
						// other errors are meaningful
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					}
				// return the error from this failed erase
				} else {
					break;
				}
			} // catch
		} while (i <= retries);
		// return error - in case of success it is by default RESULT.SUCCESS
		return error;
	}

	/**
	 * Sends the image in 32-byte blocks, each packet holding U32 uid, data command byte, length
	 * byte (data + 6), U16 sequence starting at 234, U32 offset and the data. A 100-byte image
	 * goes out as 32, 32, 32 and 4 bytes; the last packet is 16 bytes with length 10.
	 */
	private RESULT internalUpdateDeviceSendData(final long uid, final byte[] firmware) {
		int retries = 200;
		int i = 0;
		RESULT error = RESULT.SUCCESS;
		int seq = 234;
		int offset = 0;
		int dataSize = 32;
		// main loop for sending firmware data
		while (true) {
			try {
				// check the size of the last block of data
				if (dataSize > firmware.length - offset) {
					dataSize = firmware.length - offset;
				}

				// allocate the packet
				byte[] buffer = new byte[/* header */6 + /* seq */2 + /* offset */4 + dataSize];
				// Offset
				Offset off = new Offset();
				// write the packet for update device procedure
				DataConvert.setU32(uid, buffer, off);
				DataConvert.setU8(BmPktHeader.CMD.CMD_BL_DATA.value(), buffer, off);
				DataConvert.setU8(dataSize + /* seq */2 + /* offset */4, buffer, off);
				DataConvert.setU16(seq, buffer, off);
				DataConvert.setU32(offset, buffer, off);
				System.arraycopy(firmware, offset, buffer, off.getValue(), dataSize);

				// sent the packet
				ComPacket pkt = internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 100);

				// wait for the reply
				// check the minimum size
				if (pkt.getData().length < 8) {
					sLog.log(Level.INFO, "Wrong reply, data too short" + seq);
					throw new ComException(RESULT.WRONG_REPLY );
				}
				
				// The echoed sequence number is read as a U16 at byte 6 of the reply.
				int seqRecv = DataConvert.getU16(pkt.getData(), 6);
				if (seqRecv != seq ) {
					sLog.log(Level.INFO, "Wrong sequence recv:" + seqRecv + ", sent:" + seq);
					try {
						// A reply with another sequence number may be a late answer to an earlier
						// block, so one more packet is awaited for 200 ms and must pass every
						// check.
						pkt = mMsgQueueUpdateDevice.poll(200, TimeUnit.MILLISECONDS);
						// check reply for the packet
						if (pkt == null) {
							sLog.log(Level.INFO, "Wrong sequence no other packet");
							throw new ComException(RESULT.WRONG_REPLY);
						} 
						// packet the minimum size
						if (pkt.getData().length < 8)
							throw new ComException(RESULT.WRONG_REPLY );
						if (pkt.getCmd() != CMD.CMD_UPDATE_DEVICE)
							throw new ComException(RESULT.WRONG_REPLY );
						// check if the reply is from the right BM4
						long uidRecv = DataConvert.getU32(pkt.getData(), 0);
						if (uid != uidRecv) 
							throw new ComException(RESULT.WRONG_REPLY );
						// check the command from the header
						BmPktHeader.CMD cmdRecv = BmPktHeader.CMD.lookup(pkt.getData()[4] & 0xff);
						if (BmPktHeader.CMD.CMD_BL_DATA != cmdRecv) {
							throw new ComException(RESULT.WRONG_REPLY );
						}
						seqRecv = DataConvert.getU16(pkt.getData(), 6);
						if (seqRecv != seq )
							throw new ComException(RESULT.WRONG_REPLY );
						sLog.log(Level.INFO, "Received good sequence");
					} catch (InterruptedException e2) {
						// flush the queue
						try {
							while (mMsgQueueUpdateDevice.poll(10, TimeUnit.MILLISECONDS) != null);
						} catch (InterruptedException e3) { }
						// An interrupt drains the queue with 10 ms polls before failing, so stale
						// replies do not answer the resend.
						throw new ComException(RESULT.WRONG_REPLY);
					}
				} else {
					sLog.log(Level.FINE, "Recv " + seq);
				}

				// the next packet
				offset += dataSize;
				seq++;
				// reset the retry counter
				i = 0;
				
				// call listeners
				error = RESULT.SUCCESS;
				for(IUpdateDevice l: mListenersUpdateDevice) {
					// The listener receives the byte offset reached, as explained at the
					// interface.
					l.onUpdateDeviceDataSent(offset);
				}
				
				// normal exit from the loop
				if (offset >= firmware.length) {
					return error;
				}
			} catch (ComException e) {
				sLog.log(Level.INFO, "Update send data: " + e.getError() 
						+ ", seq=" + seq + ", retries="+i);
				// After 201 failures of the same block the loop ends and the last recorded error
				// is returned.
				i++;
				// exit from the loop if too many retries
				if (i <= retries) {
					// check for various errors
					switch(e.getError()) {
					case WRONG_REPLY:
						// an earlier error is kept
						if (error == RESULT.SUCCESS) error = e.getError();
						break;
					case TX_ERROR:
						// exit on transmission error
						return e.getError();
					case REPLY_TIMEOUT:
						// the reply may simply have a delay
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					case NO_DEVICE:
					case LIST_OVERRUN:
					case FREQUENCY_PROBLEM:
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					default:
						// other errors are meaningful
						// in case of problem don't exit from the loop but retries more
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					}
				// return from the loop
				} else {
					break;
				}
			} // catch
		}
		// return the error of the last failed attempt
		return error;
	}

	/**
	 * Up to 21 attempts with a 500 ms reply wait; updateDevice ignores the returned result.
	 */
	private RESULT internalUpdateDeviceStartUserCode(final long uid) {
		int retries = 20;
		int i = 0;
		RESULT error = RESULT.SUCCESS;
		do {
			try {
				// allocate the packet: uid, cmd and length
				byte[] buffer = new byte[6];
				// Offset
				Offset off = new Offset();
				// send the cmd
				DataConvert.setU32(uid, buffer, off);
				DataConvert.setU8(BmPktHeader.CMD.CMD_BL_START_USER_CODE.value(), buffer, off);
				DataConvert.setU8(0, buffer, off);

				// sent the packet
				internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 500);
				
				// exit from the loop
				error = RESULT.SUCCESS;
				break;
			
			} catch (ComException e) {
				// flush the queue
				try {
					while (mMsgQueueUpdateDevice.poll(10, TimeUnit.MILLISECONDS) != null);
				} catch (InterruptedException e2) { }
			
				
				sLog.log(Level.INFO, "Update start user code error: " + e.getError() + ", retries="+i);
				i++;
				// exit from the loop if too many retries
				if (i <= retries) {
					// check for various errors
					switch(e.getError()) {
					case WRONG_REPLY:
						// an earlier error is kept
						if (error == RESULT.SUCCESS) error = e.getError();
						QuietWrapper.sleep(100);
						break;
					case REPLY_TIMEOUT:
						// the reply may simply have a delay
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					default:
						// other errors are meaningful
						error = e.getError();
						QuietWrapper.sleep(300);
						break;
					}
				// return the error from this failed start
				} else {
					break;
				}
			} // catch
		} while (i <= retries);
		// return error - in case of success it is by default RESULT.SUCCESS
		return error;
	}

	/**
	 * The reset is sent twice 30 ms apart, without waiting for replies; send errors are ignored.
	 */
	public void resetDevice(long uid) {
		try {
			// allocate the packet
			byte[] buffer = new byte[4];
			DataConvert.setU32(uid, buffer, 0);
			// send directly to the device without a queue: no reply is awaited
			internalSendCmd(CMD.CMD_RESET_DEVICE, buffer, null, 0);
			QuietWrapper.sleep(30);
			// send a second time
			internalSendCmd(CMD.CMD_RESET_DEVICE, buffer, null, 0);
			QuietWrapper.sleep(30);
		} catch (ComException e) {
		}
	}
	
	/**
	 * Start the autoupdate procedure
	 * @param force - force the update
	 */
	public synchronized void autoUpdateDeviceStart(boolean force) {
		// Worker order: config start, IDAM image, DAM image, one onSendFirmwareFinished, then the
		// start command only if both images went through, then config stop. The result of the
		// start command is not reported; progress later arrives as
		// CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS packets.
		new Thread(new Runnable() {	
			public void run() { 
				mMsgQueueAutoUpdateDevice = new ArrayBlockingQueue<ComPacket>(100);
				RESULT error;
				error = internalConfigStart();
				if (error == RESULT.SUCCESS)
					error = internalAutoUpdateSendFirmware(Info.getIdamFw());
				if (error == RESULT.SUCCESS)
					error = internalAutoUpdateSendFirmware(Info.getDamFw());
				// call listeners
				for(IAutoUpdateDevice l: mListenersAutoUpdateDevice) {
					l.onSendFirmwareFinished(error);
				}

				if (error == RESULT.SUCCESS)
					error = internalAutoUpdateStart(force);
				
				internalConfigStop();
			}},"AUTO UPDATE SEND FIRMWARE").start();
	}	

	/**
	 * Stop the autoupdate procedure
	 */
	public synchronized void autoUpdateDeviceStop() {
		// Sent with no reply queue, so this returns right after sending; a send error is ignored.
		try {
			internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_END, null, null, 500);
		} catch (ComException e) {}
	}	

	/**
	 * Request the auto update progress from the CU device
	 */
	public synchronized void autoUpdateDeviceForceGetProgress() {
		// The answer is decoded by onPacketReceived and reaches onAutoUpdateDeviceProgress.
		try {
			internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS, null, null, 500);
		} catch (ComException e) {}
	}

	/**
	 * Send the firmware using ComPacket.CMD.CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA in blocking way. Sends a 32 kbytes image, split in 512 bytes payloads that 
	 * are sent sequentially. An event is notified for each packet sent.
	 * Each payload starts with the device type and the offset in the image, 2 bytes each.
	 *  
	 * @param firmware Firmware is a binary image with the firmware
	 */
	private RESULT internalAutoUpdateSendFirmware(byte[] firmware)
	{
		// The image goes into a 32768-byte buffer, leaving the last 8 bytes for the trailer.
		byte[] buffer = new byte[32768]; 
		// The image must leave room for the trailer in the 32 KiB buffer, so anything over 32760
		// bytes is rejected before any packet is sent.
		if (firmware.length > (buffer.length - 8)) return RESULT.WRONG_PARAMETER;
		
		FwInfo fwInfo = new FwInfo();
		// The firmware's own info block is read to get its device type; only the IDAM and BMDAM
		// types are accepted.
		fwInfo.initFromByteBuffer(firmware, 268, 134221824L);
	
		switch (fwInfo.getDeviceType())
		{
		case CHAN_IDAM:
		case BMDAM:
			break;
		default:
			return RESULT.WRONG_PARAMETER;		
		}
		
		//[fw_data][magic number][fw_len][CRC]
		//set 0xff all buffer
		for (int b=0; b< buffer.length; ++b) buffer[b] = (byte)0xff;
		//copy firmware on buffer
		System.arraycopy(firmware, 0, buffer, 0, firmware.length);
		//set magic number
		DataConvert.setU32(1445569437L,buffer,buffer.length-8);
		///set length
		DataConvert.setU16(firmware.length, buffer, buffer.length - 4);
		//set CRC
		Crc16 crc = new Crc16();
		// The CRC covers bytes 0 to 32765, that is everything except the CRC itself.
		crc.update(buffer, 0, buffer.length-2);
		DataConvert.setU16(crc.getValue(),  buffer,  buffer.length - 2);
		
		// This second CRC over the whole buffer is only printed.
		crc.reset();
		crc.update(buffer, 0, buffer.length);
		System.out.println("CRC: "+crc.getValue());
		
		int total = buffer.length;
		// Reported before the first chunk, so offset 0 is reported twice.
		for (IAutoUpdateDevice listener : mListenersAutoUpdateDevice) listener.onSendFirmwareUpdate(0, total);		
		try
		{
			int sent = 0;

			//send the buffer in chunk of 512 bytes
			for(int i = 0; i < buffer.length; i+=512)
			{
				byte[] newBuffer = new byte[512 + 2 + 2];
				DataConvert.setU16(fwInfo.getDeviceType().value(), newBuffer, 0);
				DataConvert.setU16(i, newBuffer,2);
				System.arraycopy(buffer, i, newBuffer, 4, 512);
				internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA, newBuffer,mMsgQueueAutoUpdateDevice, 500);
				sent+=512;
				// Reports the start offset of the chunk just acknowledged, e.g. 4608 after the
				// tenth chunk.
				for (IAutoUpdateDevice listener : mListenersAutoUpdateDevice) listener.onSendFirmwareUpdate(i, total);
			}
			for (IAutoUpdateDevice listener : mListenersAutoUpdateDevice) listener.onSendFirmwareUpdate(sent, total);
		}
		catch(ComException e)
		{
			return e.getError();
		}				
		return RESULT.SUCCESS;
	}
	
	/**
	 * Tell the connected device to start the "auto update"
	 * 
	 * @param force force update
	 */
	private RESULT internalAutoUpdateStart(boolean force)
	{
		// Sends one boolean byte and waits 500 ms for the acknowledgement.
		try
		{
			byte[] buffer = new byte[1];
			DataConvert.setBool(force, buffer, 0);
			
			internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_START, buffer,mMsgQueueAutoUpdateDevice, 500);
		}
		catch(ComException e){return e.getError();}	
		return RESULT.SUCCESS;
	}
	
	/**
	 * Returns at once; the outcome arrives through onIdamCalibrationDone.
	 */
	public void calibrateIdamZeroI(long id, boolean calibrateInternal)
	{
		sendCalibrateIdamZeroI(id, calibrateInternal);
	}
	
	/**
	 * Synchronized only while the thread is created; calibrations can still run at the same time
	 * and share mMsgQueueIdamCalibrate.
	 */
	private synchronized void sendCalibrateIdamZeroI(final long uid, final boolean internal)
	{
		new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						mMsgQueueIdamCalibrate = new ArrayBlockingQueue<ComPacket>(100);

						// Up to five 1 s attempts; an error or a reply that does not echo both the
						// uid and the flag just tries again, and only success stops early.
						for (int i=0; i<5; ++i)
						{
							try
							{
								// Payload: U32 uid then one boolean byte.
								byte[] buffer = new byte[5];
								DataConvert.setU32(uid, buffer, 0);
								DataConvert.setBool(internal, buffer, 4);
								ComPacket pkt = internalSendCmd(CMD.CMD_IDAM_CALIBRATE_ZERO_I, buffer, mMsgQueueIdamCalibrate, 1000);
								
								DataConvert.Offset offset = new DataConvert.Offset();
								long srcUid = DataConvert.getU32(pkt.getData(), offset);
								boolean srcInternal = DataConvert.getBool(pkt.getData(), offset);
								
								if ((srcUid == uid) && (internal == srcInternal))
								{
									for (IIdamCalibration listener : mListenersIdamCalibration) listener.onIdamCalibrationDone(uid, internal, true);
									return;
								}
							}
							catch (ComException e)
							{
							}	
						}
						for (IIdamCalibration listener : mListenersIdamCalibration) listener.onIdamCalibrationDone(uid, internal, false);
					}
				}, "Calibrate IDAM zero I").start();
	}
	

	/**
	 * Returns at once; the outcome arrives through onDamPerformRiDone.
	 */
	public void damPerformRi(long id)
	{
		sendDamPerformRi(id);
	}
	
	private synchronized void sendDamPerformRi(final long uid)
	{
		new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						mMsgQueueDamPerformRi = new ArrayBlockingQueue<ComPacket>(100);

						// Up to five 1 s attempts with a 4-byte uid payload; success needs the uid
						// echoed in the first four bytes of the reply.
						for (int i=0; i<5; ++i)
						{
							try
							{
								byte[] buffer = new byte[4];
								DataConvert.setU32(uid, buffer, 0);
								ComPacket pkt = internalSendCmd(CMD.CMD_DAM_PERFORM_RI, buffer, mMsgQueueDamPerformRi, 1000);
								
								DataConvert.Offset offset = new DataConvert.Offset();
								long srcUid = DataConvert.getU32(pkt.getData(), offset);
								
								if (srcUid == uid)
								{
									for (IDamPerformRi listener : mListenersDamPerformRi) listener.onDamPerformRiDone(uid, true);
									return;
								}
							}
							catch (ComException e)
							{
							}	
						}
						for (IDamPerformRi listener : mListenersDamPerformRi) listener.onDamPerformRiDone(uid, false);
					}
				}, "Perform Ri").start();
	}
	
	
	/**
	 * Blocks the caller for up to timeoutMs. Payload: U32 id then the channel as one byte; true
	 * only when the reply echoes the id.
	 */
	public boolean bmdamSetChannelBlocking(long id, int channel, int timeoutMs)
	{
		mMsgQueueSetChannel = new ArrayBlockingQueue<ComPacket>(100);
		try
		{
			byte[] buffer = new byte[5];
			DataConvert.setU32(id, buffer, 0);
			DataConvert.setU8(channel, buffer, 4);
			
			//sync send
			ComPacket pkt = internalSendCmd(CMD.CMD_BMDAM_SET_CHANNEL, buffer, mMsgQueueSetChannel, timeoutMs);
			DataConvert.Offset offset = new DataConvert.Offset();
			long uid = DataConvert.getU32(pkt.getData(), offset);
			if (uid != id) return false;
			return true;
		}
		catch (ComException e)
		{
			e.printStackTrace();
		}	
		
		return false;
	}
	
	/**
	 * Returns at once; one 3 s attempt runs on a worker and the outcome goes to onBmdamSetChannel.
	 */
	public void bmdamSetChannel(long id, int channel)
	{
		sendBmdamSetChannel(id, channel);
	}
	
	private synchronized void sendBmdamSetChannel(final long uid, final int channel)
	{
		new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						mMsgQueueSetChannel = new ArrayBlockingQueue<ComPacket>(100);
						try
						{
							byte[] buffer = new byte[5];
							DataConvert.setU32(uid, buffer, 0);
							DataConvert.setU8(channel, buffer, 4);
							
							//sync send
							ComPacket pkt = internalSendCmd(CMD.CMD_BMDAM_SET_CHANNEL, buffer, mMsgQueueSetChannel, 3000);
							DataConvert.Offset offset = new DataConvert.Offset();
							long srcUid = DataConvert.getU32(pkt.getData(), offset);
							if (srcUid == uid) 
							{
								for (IBmdamSetChannel listener : mListenersBmdamSetChannel) listener.onBmdamSetChannel(uid, channel, true);
								return;
							}
						}
						catch (ComException e)
						{
							e.printStackTrace();
						}
						
						for (IBmdamSetChannel listener : mListenersBmdamSetChannel) listener.onBmdamSetChannel(uid, channel, false);
					}
				}, "BMDAM set channel").start();
	}	
	
	/**
	 * Send BMDAM sleep command 
	 * @param state true = enter sleep, false = exit sleep
	 * @param any true = set the "any" flag in the command
	 */
	public void bmdamSetSleep(final boolean state, final boolean any)
	{
		// Logs to standard output and tells listeners on the caller's thread before the worker
		// starts.
		if (state) System.out.println("Sleep start enter");
		else System.out.println("Sleep exit enter");
		for (IBmdamSleep listener : mListenersBmdamSleep)
		{
			if (state) listener.onBmdamSleepEnterStart();
			else listener.onBmdamSleepExitStart();
		}
				
		new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// released at the end, as by the device update
						mSemaphoreUpdateDevice.acquireUninterruptibly();
						mMsgQueueSleep = new ArrayBlockingQueue<ComPacket>(100);
						
						RESULT error = RESULT.SUCCESS;

						// A failed config start does not stop the loop; its error is reported
						// unless a missing reply replaces it with NOREPLY.
						error = internalConfigStart();
						byte send_counter = 0;
						// The command is repeated for 5 s when entering sleep and for 20 s when
						// leaving it.
						long msEnd = System.currentTimeMillis() + (state ? 5000 : 20000);
						do
						{
							byte[] buffer = new byte[2];
							// Mode byte: enter is 0 and exit is 1, plus 2 when any is set, so exit
							// with any sends 3.
							DataConvert.setU8((state ? 0 : 1) + (any ? 2 : 0), buffer, 0);
							DataConvert.setU8(send_counter, buffer, 1);
							// When entering, the second byte cycles 0, 1, 2, 3, 0, and so on; when
							// leaving it stays 0.
							if (state) send_counter = (byte)((send_counter + 1) % 4);
							try
							{
								//sync send
								internalSendCmd(CMD.CU_CMD_DAM_IDAM_SEND_SLEEP_CMD, buffer, mMsgQueueSleep, 2000);
							}
							catch (ComException e)
							{
								e.printStackTrace();
								error = RESULT.NOREPLY;
								System.out.println("bmdamSetSleep no reply");
								break;
							}
							QuietWrapper.sleep(10); 
						}
						while (System.currentTimeMillis() <= msEnd);
						
						internalConfigStop();
														
						for (IBmdamSleep listener : mListenersBmdamSleep)
						{
							if (state) listener.onBmdamSleepEnterEnd(error);
							else listener.onBmdamSleepExitEnd(error);
						}
						if (state) System.out.println("Sleep start exit");
						else System.out.println("Sleep exit exit");
						// Released after the listeners were told, so a queued update starts only
						// once the sleep sequence is complete.
						mSemaphoreUpdateDevice.release();
					}
				}, "Update Device").start();
	}	
	
	/**
	 * Builds the event and sends it without waiting; onPacketReceived ignores CMD_LOG_EVENT
	 * replies.
	 */
	public void logEvent(long uid, DeviceType device, int channel, EventTag.EVENT_ID code, double value, Rtc timestamp)
	{
		Event event = new Event(uid, device, channel, code, value, timestamp);
		try
		{
			internalSendCmd(CMD.CMD_LOG_EVENT, event.toByteBuffer(), null, 0);
		}
		catch(ComException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the connected unit through mCom.
	 */
	public void updateCu(byte[] firmware)
	{
		updateCu(mCom, firmware);
	}
	
	/**
	 * Listeners hear the start on the caller's thread; the update runs on a worker.
	 */
	public void updateCu(final Com com, final byte[] firmware)
	{
		for (IUpdateCu listener: mListenersUpdateCu) listener.onUpdateCuStart();
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RESULT error = RESULT.SUCCESS;
				
				// Stops the keep-alive thread and closes the link before the update; nothing
				// reconnects afterwards, so connect() must be called again.
				disconnect();
				
				// Send the CU reset command twice, then flush the RX buffer
				byte[] buffer = new byte[4];
				// Every CU update command carries this uid as its first four bytes.
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
				ComPacket pkt = new ComPacket(CMD.CMD_RESET_CU, buffer);
				com.sendPacketBroadcast(pkt);
				QuietWrapper.sleep(30);
				com.sendPacketBroadcast(pkt);
				QuietWrapper.sleep(30);				
				while (com.recvPacketBroadcast(100) != null) ; // Discard every packet
				
				if (error == RESULT.SUCCESS) error = internalUpdateCuEnquiry(com);
				if (error == RESULT.SUCCESS) error = internalUpdateCuEraseUserCode(com);
				// The erase is sent twice, with a 100 ms pause that happens even if the first
				// erase failed.
				QuietWrapper.sleep(100);
				if (error == RESULT.SUCCESS) error = internalUpdateCuEraseUserCode(com);
				if (error == RESULT.SUCCESS) error = internalUpdateCuSendData(com, firmware);
				if (error == RESULT.SUCCESS) internalUpdateCuStartUserCode(com);
				
				for (IUpdateCu listener: mListenersUpdateCu) listener.onUpdateCuCompleted(error);
			}
		}).start();
	}
	
	/**
	 * Up to seven attempts with a 2 s reply wait each. The seventh failure returns before its
	 * error is recorded, so the result holds the error from the sixth.
	 */
	private RESULT internalUpdateCuEnquiry(Com com)
	{
		RESULT result = RESULT.SUCCESS;
		int errorCount = 0;
		while (true)
		{
			try
			{
				byte[] buffer = new byte[4];
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
				internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_ENQUIRY, buffer, 2000);
				result = RESULT.SUCCESS;
				return result;
			}
			catch (ComException ce)
			{
				sLog.log(Level.FINE, "Update CU enquiry error error: " + ce.getError());

				++errorCount;
				if (errorCount >  6) return result;

				switch (ce.getError())
				{
				case WRONG_REPLY:
					// WRONG_REPLY is only recorded when no other error was; later failures of
					// other kinds overwrite it.
					if (result == RESULT.SUCCESS) result = ce.getError();
					// Pause for a while before retrying
					QuietWrapper.sleep(100);
					break;
				case NOREPLY:
					result = ce.getError(); 
					QuietWrapper.sleep(300);
					break;
				case SEQ_ERR:
					result = ce.getError();
					QuietWrapper.sleep(300);
					break;
				default:
					// Unknown error
					result = ce.getError();
					QuietWrapper.sleep(300);
					break;
				}
			}
		}		
	}
	
	/**
	 * Up to six attempts; the broadcast receive buffer is drained with 5 ms polls before each one.
	 */
	private RESULT internalUpdateCuEraseUserCode(Com com)
	{
		RESULT result = RESULT.SUCCESS;
		int errorCount = 0;
		while (true)
		{
			try
			{
				// Flush all RX buffers
				while (com.recvPacketBroadcast(5) != null);
				byte[] buffer = new byte[4];
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
				internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_ERASE_USER_CODE, buffer, 2000);
				result = RESULT.SUCCESS;
				return result;
			}
			catch (ComException ce)
			{
				sLog.log(Level.INFO, "Update CU erase user code error: " + ce.getError());

				++errorCount;
				if (errorCount >  5) return result;

				switch (ce.getError())
				{
				case WRONG_REPLY:
					if (result == RESULT.SUCCESS) result = ce.getError();
					// Pause for a while before retrying
					QuietWrapper.sleep(100);
					break;
				case NOREPLY:
					result = ce.getError(); 
					QuietWrapper.sleep(300);
					break;
				case SEQ_ERR:
					result = ce.getError();
					QuietWrapper.sleep(300);
					break;
				default:
					// Unknown error
					result = ce.getError();
					QuietWrapper.sleep(300);
					break;
				}
			}
		}		
	}
	
	/**
	 * Accepts images up to 450560 bytes (440 KiB). Sends 256-byte blocks with U32 uid, U32
	 * sequence starting at 56 and U32 address; the CU must echo the whole packet. A 1000-byte
	 * image goes out as 256, 256, 256 and 232 bytes.
	 */
	private RESULT internalUpdateCuSendData(Com com, byte[] firmware)
	{
		RESULT result = RESULT.SUCCESS;
		if (firmware.length > 450560)
		{
			return RESULT.FILE_TOO_BIG;
		}
		int errorCount = 0;
		int addr = 0;
		int seqNum = 56;
		while (true)
		{
			try
			{
				// Empty RX buffer before each attempt
				while (com.recvPacketBroadcast(5) != null);
				int toSend = 256;
				if (toSend > firmware.length - addr) toSend = firmware.length - addr;
				// uid, sequence number and address (4 bytes each) followed by up to 256 bytes of data
				byte[] buffer = new byte[12 + 256];
				DataConvert.Offset offset = new DataConvert.Offset();
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, offset);
				DataConvert.setU32(seqNum, buffer, offset);
				DataConvert.setU32(addr, buffer, offset);
				System.arraycopy(firmware, addr, buffer, offset.getValue(), toSend);
				ComPacket pkt = internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_DATA, buffer, 2000);
				// The reply must be the same command, the same length and byte for byte the same
				// payload, else the block is sent again.
				if (pkt.getCmd() != CMD.CMD_UPDATE_CU_DATA) throw new ComException(RESULT.WRONG_REPLY);
				if (pkt.getLen() != buffer.length)throw new ComException(RESULT.WRONG_REPLY);
				byte[] data = pkt.getData();
				for (int j = 0; j < buffer.length; ++j)
				{
					if (buffer[j] != data[j]) throw new ComException(RESULT.WRONG_REPLY);
				}
				addr += toSend;
				++seqNum;
				// The error count is reset on every echoed block, so each block gets up to six
				// attempts.
				errorCount = 0;
				result = RESULT.SUCCESS;
				for (IUpdateCu listener: mListenersUpdateCu) listener.onUpdateCuDataSent(firmware.length, addr);
				if (addr >= firmware.length) return result;
			}
			catch (ComException ce)
			{
				sLog.log(Level.INFO, "Update CU send data error: " + ce.getError());

				++errorCount;
				// The sixth failure of the same block ends the transfer with the error recorded on
				// the fifth.
				if (errorCount >  5) return result;

				switch (ce.getError())
				{
				case WRONG_REPLY:
					if (result == RESULT.SUCCESS) result = ce.getError();
					// Pause for a while before retrying
					QuietWrapper.sleep(100);
					break;
				case NOREPLY:
					result = ce.getError(); 
					QuietWrapper.sleep(300);
					break;
				case SEQ_ERR:
					result = ce.getError();
					QuietWrapper.sleep(300);
					break;
				default:
					// Unknown error
					result = ce.getError();
					QuietWrapper.sleep(300);
					break;
				}
			}
		}
	}

	///////////////////////////////
	// UPDATE
	///////////////////////////////
	private ComPacket.RESULT internalUpdateCuStartUserCode(Com com) {
		// Up to six attempts; a success drops out of the try block to return SUCCESS.
		RESULT error = RESULT.SUCCESS;
		int retries = 0;
		while (true) {
			try {
				// Drop any pending broadcast packet before sending the command.
				while (com.recvPacketBroadcast(5) != null) {
				}
				byte[] buffer = new byte[4];
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
				internalSendCmdBroadcast(com, ComPacket.CMD.CMD_UPDATE_CU_START_USER_CODE, buffer, 2000);
				error = RESULT.SUCCESS;
			} catch (ComException e) {
				sLog.log(Level.INFO, "Update CU start user code error: " + e.getError());
				if (++retries <= 5) {
					switch (e.getError()) {
					// A missing reply is recorded only if no earlier error was, with a shorter 100
					// ms pause.
					case NOREPLY:
						if (error == RESULT.SUCCESS) {
							error = e.getError();
						}
						QuietWrapper.sleep(100L);
						continue;
					default:
						error = e.getError();
						QuietWrapper.sleep(300L);
						continue;
					}
				}
			}
			return error;
		}
	}

	///////////////////////////////
	// ETH CONFIG
	///////////////////////////////
	public void ethConfigGet(Com com) {
		// Works on the given Com through the broadcast path, so it does not need connect(); one
		// attempt with a 1 s wait.
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					RESULT error = RESULT.SUCCESS;
					ComPacket pkt;
					
					byte[] buffer = new byte[4];
					DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
					pkt= internalSendCmdBroadcast(com, ComPacket.CMD.CMD_GET_ETH_CONFIG, buffer, 1000);
					
					CfgEth cfg = new CfgEth();
					// The reply's first U32 must match the Com's uid; the config is parsed from
					// byte 4.
					if (DataConvert.getU32(pkt.getData(), 0) == com.getDescriptor().getUid()) {
						cfg.initFromByteBuffer(pkt.getData(), 4);
					} else {
						error= RESULT.WRONG_REPLY;
					}
					for (IEthConfig listener: mListenersEthConfig) {
						listener.onEthConfigGetFinished(error, cfg);
					}
				} catch (ComException e) {
					for (IEthConfig listener: mListenersEthConfig) {
						listener.onEthConfigGetFinished(e.getError(), null);
					}
				}
			}
		}).start();
	}

	public void ethConfigSet(Com com, CfgEth cfg) {
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					RESULT error = RESULT.SUCCESS;
					ComPacket pkt;
					
					// 53 bytes: the U32 uid followed by the config's own serialization.
					byte[] buffer = new byte[53];
					DataConvert.Offset offset = new DataConvert.Offset();
					DataConvert.setU32(com.getDescriptor().getUid(), buffer, offset);
					cfg.setByteBuffer(buffer, offset);
					pkt= internalSendCmdBroadcast(com, ComPacket.CMD.CMD_SET_ETH_CONFIG, buffer, 1000);
					
					// A successful reply only has its UID checked. Listeners get the cfg that was sent,
					// as after a ComException.
					if (DataConvert.getU32(pkt.getData(), 0) != com.getDescriptor().getUid()) {
						error= RESULT.WRONG_REPLY;
					}
					for (IEthConfig listener: mListenersEthConfig) {
						listener.onEthSetConfigFinished(error, cfg);
					}
				} catch (ComException e) {
					for (IEthConfig listener: mListenersEthConfig) {
						listener.onEthSetConfigFinished(e.getError(), cfg);
					}
				}
			}
		}).start();
	}

	///////////////////////////////
	// DATA FILE
	///////////////////////////////
	public void dataFileGetList() {
		// Listeners are told on the caller's thread before the worker starts.
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileGetListStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A fresh unbounded queue, since the list arrives as many packets after one
				// request.
				mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
				ComPacket pktRx;
				DataFile dataFile;
				
				try {
					// The first entry may take up to 10 s; after that each entry has 4 s.
					pktRx = internalSendCmd(ComPacket.CMD.CMD_DF_GET_LIST, null, mMsgQueueDataFile, 10000);
					if (pktRx == null) {
						sLog.log(Level.INFO, "No reply");
					}
					// Each entry packet is a U32 size followed by len-4 bytes of path, and a
					// zero-length packet ends the list. If no reply arrives, or 4 s pass with no
					// next entry, listeners get onDataFileGetListFinished with NOREPLY.
					while (true) {
						if (pktRx == null) {
							throw new ComException(RESULT.NOREPLY);
						}
						if (pktRx.getLen() > 0) {
							long size = DataConvert.getU32(pktRx.getData(), 0);
							// A packet of length 20 gives a U32 size and a 16-byte path.
							String path = DataConvert.getString(pktRx.getData(), 4, pktRx.getLen() - 4);
							dataFile = new DataFile(path, size);
							sLog.log(Level.FINE, "DB found: " + path + ", size: " + size);
							for (IDataFile listener: mListenersDataFile) {
								listener.onDataFileGetListFileFound(dataFile);
							}
						} else {
							break;
						}
						pktRx = mMsgQueueDataFile.poll(4000, TimeUnit.MILLISECONDS);
					}
					sLog.log(Level.FINE, "Get dataFile list finished");
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileGetListFinished(ComPacket.RESULT.SUCCESS);
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "Get dataFile list error: " + e.getMessage());
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileGetListFinished(e.getError());
					}
				} catch (InterruptedException e1) {
					for (IDataFile listener: mListenersDataFile) {
						// An interrupted wait is reported as EXCEPTION_QUEUE_INTERRUPTED instead
						// of a communication error.
						listener.onDataFileGetListFinished(ComPacket.RESULT.EXCEPTION_QUEUE_INTERRUPTED);
					}
					return;
				}
			}
		}).start();
	}

	/**
	 * Uses mMsgQueueDataFile as the last data-file operation left it. Failures are only logged,
	 * and listeners hear nothing in that case.
	 */
	public void dataFileGetCurrent() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ComPacket pktRx;
				try {
					pktRx = internalSendCmd(ComPacket.CMD.CMD_DF_GET_CURRENT, null, mMsgQueueDataFile, 10000);
					if (pktRx==null) {
						sLog.log(Level.INFO, "No reply");
					}
					// The whole reply payload is read as the path.
					String path= DataConvert.getString(pktRx.getData(), 0, pktRx.getLen());
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileGetCurrent(path);
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "Datafile get current error: " + e.getError());
				}
			}
		}).start();
	}

	/**
	 * Listeners are told on the caller's thread; the delete uses the current data-file queue and
	 * waits up to 10 s.
	 */
	public void dataFileDelete(final DataFile dataFile) {
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileDeleteStarted(dataFile);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] txBuffer;
				try {
					// One byte longer than the name to leave room for a terminator.
					txBuffer = new byte[dataFile.getName().length() + 1];
					DataConvert.setString(dataFile.getName(), txBuffer, 0, txBuffer.length);
					internalSendCmd(ComPacket.CMD.CMD_DF_DELETE, txBuffer, mMsgQueueDataFile, 10000);
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileDeleteFinished(ComPacket.RESULT.SUCCESS, dataFile);
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "Delete dataFile error: " + e.getError());
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileDeleteFinished(e.getError(), dataFile);
					}
				}
			}
		}).start();
	}

	/**
	 * Blocks the caller: sends the request directly (no queue clearing, no send check) and
	 * collects CMD_DF_GET_CONFIG segments, waiting up to 10 s for each. Returns null on any error.
	 */
	public CfgSystem dataFileGetConfigBlocking(final DataFile dataFile) {
		
		mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
		byte[] configBuffer;

		// Request: U32 start offset, U32 byte count and the name plus one byte.
		byte[] txBuffer = new byte[4 + 4 + dataFile.getName().length() + 1];
		Offset txOffset = new Offset();

		// Read the whole configuration in a single request.
		DataConvert.setU32(0L, txBuffer, txOffset);
		DataConvert.setU32(19780L, txBuffer, txOffset);
		DataConvert.setString(dataFile.getName(), txBuffer, txOffset, txBuffer.length);

		try {
			ComPacket pktTx = new ComPacket(ComPacket.CMD.CMD_DF_GET_CONFIG, txBuffer);
			mCom.sendPacket(pktTx);
			int length;
			int offset = 0;
			configBuffer = new byte[19780];
			int left = configBuffer.length;
			// Stops when 19780 bytes arrived or an empty segment came first; in the second case
			// the rest of the buffer stays zero. With 512-byte segments, 38 full ones and one of
			// 324 fill it.
			while (left > 0) {
				ComPacket pktRx;
				try {
					pktRx = mMsgQueueDataFile.poll(10000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					throw new ComException(ComPacket.RESULT.NOREPLY);
				}
				if (pktRx == null) {
					throw new ComException(ComPacket.RESULT.NOREPLY);
				}
				if (pktRx.getCmd() != ComPacket.CMD.CMD_DF_GET_CONFIG) {
					throw new ComException(ComPacket.RESULT.WRONG_REPLY);
				}
				length = pktRx.getLen();
				if (length == 0) {
					// An empty segment ends the transfer.
					break;
				}
				// A segment that is longer than the space left or than its own data ends the
				// transfer with WRONG_REPLY.
				if (length < 0 || length > left || length > pktRx.getData().length) {
					throw new ComException(ComPacket.RESULT.WRONG_REPLY);
				}
				System.arraycopy(pktRx.getData(), 0, configBuffer, offset, length);
				offset += length;
				left -= length;
				sLog.log(Level.FINE, "Got config segment, len=" + length + ", left=" + left + ", offset=" + offset);
			}
			
			CfgSystem cfg = new CfgSystem(configBuffer, 0);
			return cfg;			
		} catch (ComException e) {
			sLog.log(Level.INFO, "DataFile request error: " + e.getError());
			return null;
		}
	}	

	
	/**
	 * The same transfer as dataFileGetConfigBlocking, run on a worker and reporting each segment
	 * and the result to the listeners.
	 */
	public void dataFileGetConfig(final DataFile dataFile) {
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileGetConfigStarted(dataFile);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
				byte[] configBuffer;

				byte[] txBuffer = new byte[4 + 4 + dataFile.getName().length() + 1];
				Offset txOffset = new Offset();

				// Read the whole configuration in a single request.
				DataConvert.setU32(0L, txBuffer, txOffset);
				DataConvert.setU32(19780L, txBuffer, txOffset);
				DataConvert.setString(dataFile.getName(), txBuffer, txOffset, txBuffer.length);

				try {
					ComPacket pktTx = new ComPacket(ComPacket.CMD.CMD_DF_GET_CONFIG, txBuffer);
					mCom.sendPacket(pktTx);
					int length;
					int offset = 0;
					configBuffer = new byte[19780];
					int left = configBuffer.length;
					while (left > 0) {
						// The callback is called when each segment of config
						// arrive.
						ComPacket pktRx;
						try {
							pktRx = mMsgQueueDataFile.poll(10000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							throw new ComException(ComPacket.RESULT.NOREPLY);
						}
						if (pktRx == null) {
							throw new ComException(ComPacket.RESULT.NOREPLY);
						}
						if (pktRx.getCmd() != ComPacket.CMD.CMD_DF_GET_CONFIG) {
							throw new ComException(ComPacket.RESULT.WRONG_REPLY);
						}
						length = pktRx.getLen();
						if (length == 0) {
							// An empty segment ends the transfer.
							break;
						}
						if (length < 0 || length > left || length > pktRx.getData().length) {
							throw new ComException(ComPacket.RESULT.WRONG_REPLY);
						}
						System.arraycopy(pktRx.getData(), 0, configBuffer, offset, length);
						offset += length;
						left -= length;
						sLog.log(Level.INFO, "Got config segment, len=" + length + ", left=" + left + ", offset=" + offset);
						for (IDataFile listener: mListenersDataFile) {
							// Reports bytes received so far against 19780.
							listener.onDataFileGetConfigStatusUpdate(offset, configBuffer.length);
						}
					}
					CfgSystem cfg = new CfgSystem(configBuffer, 0);
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileGetConfigFinished(RESULT.SUCCESS, dataFile, cfg);
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "DataFile request error: " + e.getError());
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileGetConfigFinished(e.getError(), dataFile, null);
					}
				}
			}
		}).start();
	}



	/**
	 * Requests records between start and end, both sent as U32, and streams them to listeners
	 * until an empty segment arrives. There is no overall time limit, only 10 s between segments.
	 */
	public void dataFileGetData(final DataFile dataFile, final long start, final long end) {
		System.out.println("Getting data from " + start + " to " + end);
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileGetDataStarted(dataFile, start, end);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
				byte[] txBuffer = new byte[4 + 4 + dataFile.getName().length() + 1];
				Offset txOffset = new Offset();

				DataConvert.setU32(start, txBuffer, txOffset);
				DataConvert.setU32(end, txBuffer, txOffset);
				DataConvert.setString(dataFile.getName(), txBuffer, txOffset, txBuffer.length);

				try {
					ComPacket pktTx = new ComPacket(ComPacket.CMD.CMD_DF_GET_DATA, txBuffer);
					mCom.sendPacket(pktTx);
					int length;
					int offset = 0;
					while (true) {
						// The callback is called when each segment of data
						// arrive.
						// Check for timeout or error about last received
						// packet.
						ComPacket pktRx;
						try {
							pktRx = mMsgQueueDataFile.poll(10000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							throw new ComException(RESULT.NOREPLY);
						}
						if (pktRx == null) {
							throw new ComException(RESULT.NOREPLY);
						}
						if (pktRx.getCmd() != ComPacket.CMD.CMD_DF_GET_DATA) {
							throw new ComException(RESULT.WRONG_REPLY);
						}

						length = pktRx.getLen();
						if (length == 0) {
							// Transfer finished.
							for (IDataFile listener: mListenersDataFile) {
								listener.onDataFileGetDataFinished(RESULT.SUCCESS);
							}
							break;
						} else {
							// Process received data.
							offset += length;
							sLog.log(Level.FINE, "Got data segment, len=" + length + ", offset=" + offset);
							// Each full 32 bytes form one slot; a 100-byte segment gives 3 slots,
							// and its last 4 bytes appear only in the raw data.
							int slotsCount = length / 32;
							List<DataSlot> slots = new ArrayList<DataSlot>();
							for (int i = 0; i < slotsCount; ++i) {
								DataSlot slot = new DataSlot();
								slot.initFromByteBuffer(pktRx.getData(), i * 32);
								slots.add(slot);
								sLog.log(Level.FINE, "Slot rcv: " + slot);
							}
							for (IDataFile listener: mListenersDataFile) {
								listener.onDataFileGetDataReceived(dataFile, slots, pktRx.getData(), start, offset, end);
							}
						}
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "DataFile request error: " + e.getError());
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileGetDataFinished(e.getError());
					}
				}
			}
		}).start();
	}

	/**
	 * Sends the request and returns; onPacketReceived ignores the reply.
	 */
	public void dataFileTerminateTransfer() {
		ComPacket pktTx;
		pktTx = new ComPacket(ComPacket.CMD.CMD_DF_TERMINATE_TRANSFER);
		mCom.sendPacket(pktTx);
	}

	/**
	 * Uses the current data-file queue and waits up to 10 s for the unit's answer.
	 */
	public void dataFileCreateNew() {
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileCreateNewStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					internalSendCmd(ComPacket.CMD.CMD_DF_CREATE_NEW, null, mMsgQueueDataFile, 10000);
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileCreateNewFinished(ComPacket.RESULT.SUCCESS);
					}
				} catch (ComException e) {
					sLog.log(Level.INFO, "Create new dataFile error: " + e.getError());
					for (IDataFile listener: mListenersDataFile) {
						listener.onDataFileCreateNewFinished(e.getError());
					}
				}
			}
		}).start();
	}

	///////////////////////////////
	// WEBSERVER FILE
	///////////////////////////////

	public void webserverFileWrite(final List<StreamResource> files) {
		// Enters config mode, then for each file sends CREATE with the name, WRITE segments of up
		// to 512 bytes, and CLOSE; config mode is left at the end whatever happened.
		for (IWebserverFile listener: mListenersWebserverFile) {
			listener.onWebserverFileWriteStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				RESULT result, transferError = RESULT.SUCCESS;
				mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
				result = internalConfigStart();
				if (result == RESULT.SUCCESS) {
					try {
						byte[] txBuffer;
						int length;
						mMsgQueueWebserverFile = new ArrayBlockingQueue<ComPacket>(100);
						// A failure on any file ends the whole batch; the remaining files are not
						// sent.
						for (StreamResource file : files) {
							for (IWebserverFile listener: mListenersWebserverFile) {
								listener.onWebserverFileNextFileStarted(file.getName());
							}
							System.out.println("Send file " + file.getName());
							txBuffer = new byte[file.getName().length() + 1];	// The length of the file name string
							DataConvert.setString(file.getName(), txBuffer, 0, txBuffer.length);
							internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_CREATE, txBuffer, mMsgQueueWebserverFile, 10000);
							int available, filesize, writtenBytes;
							try {
								// The reported size comes from available() before reading, so it
								// can differ from the bytes that end up sent.
								available = file.getInputStream().available();
								filesize = available;
								writtenBytes = 0;
								while (true) {
									byte[] buffer = new byte[512];
									// A 1300-byte file goes out as 512, 512 and 276 bytes,
									// reporting 512, 1024 and 1300.
									length = file.getInputStream().read(buffer);
									if (length < 0) {
										// End of file reached.
										break;
									}
									// Send file data segment.
									txBuffer = new byte[length];
									System.arraycopy(buffer, 0, txBuffer, 0, length);
									internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_WRITE, txBuffer, mMsgQueueWebserverFile, 10000);
									writtenBytes += length;
									for (IWebserverFile listener: mListenersWebserverFile) {
										listener.onWebserverFileWritten(file.getName(), filesize, writtenBytes);
									}
								}
							} catch (IOException e) {
								// Abort opeations.
								internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_CLOSE, null, mMsgQueueWebserverFile, 10000);
								throw new ComException(RESULT.WEB_FILE_IO_ERROR);
							}
							internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_CLOSE, null, mMsgQueueWebserverFile, 10000);
						}
					} catch (ComException e) {
						sLog.log(Level.INFO, "Webserver file get version: " + e.getError());
						transferError = e.getError();
					}
				}
				// Listeners get onWebserverFileWriteFinished once: with a transfer error, else
				// with the stop result.
				result = internalConfigStop();
				if (transferError != RESULT.SUCCESS) {
					result = transferError;
				}
				for (IWebserverFile listener: mListenersWebserverFile) {
					listener.onWebserverFileWriteFinished(result);
				}
			}
		}).start();
	}


    /**
     * Sends the email settings and returns; the result code arrives later through
     * onSendTestEmailFinished.
     */
    public void testEmail(final CfgEmail cfg) {
        final ComPacket packet = new ComPacket(ComPacket.CMD.CU_CMD_SEND_TEST_EMAIL, cfg.getBytes());
        mCom.sendPacket(packet);
    }

    /**
     * Sends the SMS settings and returns; the result code arrives later through
     * onSendTestSmsFinished.
     */
    public void testSms(final CfgSms cfg) {
        final ComPacket packet = new ComPacket(ComPacket.CMD.CU_CMD_SEND_TEST_SMS, cfg.getBytes());
        mCom.sendPacket(packet);
    }

    /**
     * Blocks the caller up to 10 s while a worker sends the request and puts one answer into the
     * local queue. Failures put an empty PktTestIdamInfo, which isValid() turns into null here.
     */
    public PktTestIdamInfo getTestIdamInfo(final long uid, final boolean currentChannelOnly) {
        final ArrayBlockingQueue<PktTestIdamInfo> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                // 16 bytes: U32 uid then the header with the IDAM info command.
                byte[] buffer = new byte[16];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO, DeviceType.CU, 0, 0);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                // Chooses whether the CU queries on its current radio channel only or on all
                // channels.
                if (currentChannelOnly) {
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF_CURRENT_CHANNEL, buffer));
                } else {
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
                }
                ComPacket pkt = null;
                try {
                    // The reply has 1 s to arrive in the shared RF test queue.
                    pkt = mMsgQueueSendRf.poll(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    try {
                        queue.put(new PktTestIdamInfo()); // failed poll
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (pkt == null) {
                    try {
                        queue.put(new PktTestIdamInfo());
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                try {
                    if (pkt.getData().length > 0) {
                        PktTestIdamInfo pktIdamInfo = new PktTestIdamInfo(pkt.getData(), 0);
                        // A reply whose inner command is not the IDAM info command counts as a
                        // wrong reply.
                        if (pktIdamInfo.getBmPktHeader().getCmd() == BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO) {
                            try {
                                queue.put(pktIdamInfo);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        } else { // wrong reply
                            try {
                                queue.put(new PktTestIdamInfo());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Wrong reply from getIdamInfo");
                }
                try {
                    queue.put(new PktTestIdamInfo());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }, "Get Idam info");
        t.start();
        try {
            PktTestIdamInfo info = queue.poll(10, TimeUnit.SECONDS);
            if (!info.isValid()) {
                return null;
            }
            return info;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same exchange as getTestIdamInfo, with the DAM info command and result type.
     */
    public PktTestDamInfo getTestDamInfo(final long uid, final boolean currentChannelOnly) {
        final ArrayBlockingQueue<PktTestDamInfo> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                byte[] buffer = new byte[16];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO, DeviceType.CU, 0, 0);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                if (currentChannelOnly) {
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF_CURRENT_CHANNEL, buffer));
                } else {
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
                }
                ComPacket pkt = null;
                try {
                    pkt = mMsgQueueSendRf.poll(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    try {
                        queue.put(new PktTestDamInfo()); // failed poll
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (pkt == null) {
                    try {
                        queue.put(new PktTestDamInfo());
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                try {
                    if (pkt.getData().length > 0) {
                        PktTestDamInfo pktDamInfo = new PktTestDamInfo(pkt.getData(), 0);
                        if (pktDamInfo.getBmPktHeader().getCmd() == BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO) {
                            try {
                                queue.put(pktDamInfo);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        } else { // wrong reply
                            try {
                                queue.put(new PktTestDamInfo());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Wrong reply from getDamInfo");
                }
                try {
                    queue.put(new PktTestDamInfo());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }, "Get Dam info");
        t.start();
        try {
            PktTestDamInfo info = queue.poll(10, TimeUnit.SECONDS);
            if (!info.isValid()) {
                return null;
            }
            return info;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks an IDAM for its info over radio on a thread of its own, with the exchange of
     * getTestIdamInfo; the listener gets the reply as PktIdamInfo, or null.
     */
    public void getIdamInfo(final long uid, final IBmdamGetInfo listener) {
        // Runs the request on its own thread and calls the given listener once, with the decoded
        // info or null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PktIdamInfo info = null;
                ComPacket pkt = sendTestGetInfo(uid, BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO);
                try {
                    info = pkt == null ? null : new PktIdamInfo(pkt.getData(), 0);
                    if (info != null) // the reply carries getTestIdamInfo's values (with temperature), not test.model's four currents
                        info.getIdamInfo().getSampleDataIdam().setSampleData(new PktTestIdamInfo(pkt.getData(), 0).getIdamInfo().getSampleDataIdam());
                } catch (RuntimeException e) {
                    System.out.println("Wrong reply from getIdamInfo");
                }
                // null when no reply came, the reply could not be parsed, or its inner command is
                // not the IDAM info command.
                listener.onIdamInfoReceived(info == null || info.getBmPktHeader().getCmd() != BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO ? null : info);
            }
        }, "Get Idam info").start();
    }

    /**
     * Same as getIdamInfo, for a DAM: the exchange of getTestDamInfo, the reply as PktDamInfo.
     */
    public void getDamInfo(final long uid, final IBmdamGetInfo listener) {
        // Runs on its own thread; the listener gets null for no reply, a parse failure or a reply
        // with another inner command.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PktDamInfo info = null;
                ComPacket pkt = sendTestGetInfo(uid, BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO);
                try {
                    info = pkt == null ? null : new PktDamInfo(pkt.getData(), 0);
                } catch (RuntimeException e) {
                    System.out.println("Wrong reply from getDamInfo");
                }
                listener.onDamInfoReceived(info == null || info.getBmPktHeader().getCmd() != BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO ? null : info);
            }
        }, "Get Dam info").start();
    }

    /**
     * The request of getTestIdamInfo / getTestDamInfo (uid + BmPktHeader with cmd) on all
     * channels; the reply within 1000 ms, or null.
     */
    private ComPacket sendTestGetInfo(final long uid, final BmPktHeader.CMD cmd) {
        // Runs on the caller's thread and replaces the shared RF test queue; always asks on all
        // channels.
        mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
        byte[] buffer = new byte[16];
        DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
        DataConvert.setU32(uid, buffer, dataConvertOffset);
        new BmPktHeader(cmd, DeviceType.CU, 0, 0).setByteBuffer(buffer, dataConvertOffset);
        mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
        try {
            ComPacket pkt = mMsgQueueSendRf.poll(1000, TimeUnit.MILLISECONDS);
            // An empty reply counts as no reply.
            return pkt == null || pkt.getData().length == 0 ? null : pkt;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Blocks up to 10 s; the worker sends a zero-length RI measurement header and accepts a reply
     * whose inner header, after the RF header, carries the same command.
     */
    public boolean testForceDamRi(final long uid) {
        final ArrayBlockingQueue<BmPktHeader> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                byte[] buffer = new byte[16];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_START_RI_MEAS, 0);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
                ComPacket pkt = null;
                try {
                    pkt = mMsgQueueSendRf.poll(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    try {
                        queue.put(new BmPktHeader()); // failed poll
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (pkt == null) {
                    try {
                        queue.put(new BmPktHeader());
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                try {
                    if (pkt.getData().length > 0) {
                        dataConvertOffset.setValue(0);
                        // The reply starts with an RF header; reading it advances the shared
                        // offset to the inner BmPktHeader.
                        final RfPktHeader rfHeader = new RfPktHeader(pkt.getData(), dataConvertOffset);
                        sLog.log(Level.FINE, "testForceDamRi recv rf header: " + rfHeader);
                        final BmPktHeader bmPktHeader = new BmPktHeader(pkt.getData(), dataConvertOffset);
                        if (bmPktHeader.getCmd() == BmPktHeader.CMD.CMD_START_RI_MEAS) {
                            try {
                                queue.put(bmPktHeader);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        } else { // wrong reply
                            try {
                                queue.put(new BmPktHeader());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Wrong reply from testForceDamRi");
                }
                try {
                    queue.put(new BmPktHeader());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }, "Get Idam info");
        t.start();
        try {
            BmPktHeader bmHdr = queue.poll(10, TimeUnit.SECONDS);
            if (bmHdr.getCmd() != BmPktHeader.CMD.CMD_START_RI_MEAS) {
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks up to 10 s. 44-byte request: U32 uid, header with length 28, then a U32 constant and
     * the serial in 24 bytes (4 + 24 = 28).
     */
    public boolean testBmDamSetSerial(final long uid, final String serial) {
        final ArrayBlockingQueue<BmPktHeader> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                byte[] buffer = new byte[44];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_SET_SERIAL, 28);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                DataConvert.setU32(-1359926592L, buffer, dataConvertOffset);
                // send the serial to set
                DataConvert.setString(serial, buffer, dataConvertOffset, 24);
                mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
                ComPacket pkt = null;
                try {
                    pkt = mMsgQueueSendRf.poll(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    try {
                        queue.put(new BmPktHeader()); // failed poll
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (pkt == null) {
                    try {
                        queue.put(new BmPktHeader());
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                try {
                    if (pkt.getData().length > 0) {
                        dataConvertOffset.setValue(0);
                        final RfPktHeader rfHeader = new RfPktHeader(pkt.getData(), dataConvertOffset);
                        sLog.log(Level.FINE, "testSetSerial recv rf header: " + rfHeader);
                        final BmPktHeader bmPktHeader = new BmPktHeader(pkt.getData(), dataConvertOffset);
                        // true only when the reply's inner header carries CMD_SET_SERIAL.
                        if (bmPktHeader.getCmd() == BmPktHeader.CMD.CMD_SET_SERIAL) {
                            try {
                                queue.put(bmPktHeader);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        } else { // wrong reply
                            try {
                                queue.put(new BmPktHeader());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Wrong reply from testSetSerial");
                }
                try {
                    queue.put(new BmPktHeader());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }, "BMDAM set serial");
        t.start();
        try {
            BmPktHeader bmHdr = queue.poll(10, TimeUnit.SECONDS);
            if (bmHdr.getCmd() != BmPktHeader.CMD.CMD_SET_SERIAL) {
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks up to 10 s and returns the serial text, or an empty string when the exchange failed.
     */
    public String testBmDamGetSerial(final long uid) {
        final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                byte[] buffer = new byte[16];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_GET_SERIAL, 0);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
                ComPacket pkt = null;
                try {
                    pkt = mMsgQueueSendRf.poll(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    try {
                        queue.put(""); // failed poll
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (pkt == null) {
                    try {
                        queue.put("");
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                try {
                    if (pkt.getData().length > 0) {
                        dataConvertOffset.setValue(0);
                        final RfPktHeader rfHeader = new RfPktHeader(pkt.getData(), dataConvertOffset);
                        sLog.log(Level.FINE, "testSetSerial recv rf header: " + rfHeader);
                        final BmPktHeader bmPktHeader = new BmPktHeader(pkt.getData(), dataConvertOffset);
                        if (bmPktHeader.getCmd() != BmPktHeader.CMD.CMD_SET_SERIAL) {
                            try {
                                // The serial is read as 24 bytes right after the RF and inner
                                // headers.
                                queue.put(DataConvert.getString(pkt.getData(), dataConvertOffset, 24));
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        } else {
                            try {
                                queue.put("");
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Wrong reply from testSetSerial");
                }
                try {
                    queue.put("");
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }, "BMDAM get serial");
        t.start();
        try {
            String serial = queue.poll(10, TimeUnit.SECONDS);
            return serial;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses the CU's single-packet test command and a 100 ms reply window; blocks the caller up to
     * 10 s and returns null unless the reply decodes with the IDAM info command.
     */
    public PktTestIdamInfo getTestIdamInfoSinglePacket(final long uid) {
        final ArrayBlockingQueue<PktTestIdamInfo> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first, since the DAM variant shares this queue and may have left a
                    // reply.
                    mMsgGetBmDamTestInfo.clear();
                    byte[] buffer = new byte[4];
                    DataConvert.setU32(uid, buffer, 0);
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO, buffer));
                    ComPacket pkt = mMsgGetBmDamTestInfo.poll(100, TimeUnit.MILLISECONDS);
                    if (pkt == null || pkt.getData().length <= 0) {
                        // wrong response from CU
                        queue.put(new PktTestIdamInfo());
                    } else {
                        PktTestIdamInfo info = new PktTestIdamInfo(pkt.getData(), 0);
                        if (info.getBmPktHeader().getCmd() == BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO) {
                            queue.put(info);
                        } else {
                            // wrong response from CU
                            queue.put(new PktTestIdamInfo());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        queue.put(new PktTestIdamInfo());
                        return;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        }, "Get Idam info single pkt");
        t.start();
        try {
            PktTestIdamInfo info = queue.poll(10, TimeUnit.SECONDS);
            if (!info.isValid()) {
                return null;
            }
            return info;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DAM counterpart of getTestIdamInfoSinglePacket, sharing the same reply queue.
     */
    public PktTestDamInfo getTestDamInfoSinglePacket(final long uid) {
        final ArrayBlockingQueue<PktTestDamInfo> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mMsgGetBmDamTestInfo.clear();
                    byte[] buffer = new byte[4];
                    DataConvert.setU32(uid, buffer, 0);
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_GET_DAM_INFO, buffer));
                    ComPacket pkt = mMsgGetBmDamTestInfo.poll(100, TimeUnit.MILLISECONDS);
                    if (pkt == null || pkt.getData().length <= 0) {
                        // wrong response from CU
                        queue.put(new PktTestDamInfo());
                    } else {
                        PktTestDamInfo info = new PktTestDamInfo(pkt.getData(), 0);
                        if (info.getBmPktHeader().getCmd() == BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO) {
                            queue.put(info);
                        } else {
                            // wrong response from CU
                            queue.put(new PktTestDamInfo());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        queue.put(new PktTestDamInfo());
                        return;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        }, "Get Idam info single pkt");
        t.start();
        try {
            PktTestDamInfo info = queue.poll(10, TimeUnit.SECONDS);
            if (!info.isValid()) {
                return null;
            }
            return info;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends one command and waits for its reply on the given queue. The queue is cleared first so
     * a stale reply is not taken; a null queue means fire-and-forget and returns null. Failures
     * are thrown as ComException: TX_ERROR, NOREPLY on timeout or interrupt, the unit's error code
     * for CMD_ERROR, WRONG_REPLY for another command.
     */
    private ComPacket internalSendCmd(final ComPacket.CMD cmd, final byte[] parameters, BlockingQueue<ComPacket> queue, int timeout) throws ComPacket.ComException {
        final ComPacket packet = new ComPacket(cmd, parameters);
        sLog.log(Level.FINE, "Send packet:" + packet);
        if (queue != null) {
            queue.clear();
        }

        if (!mCom.sendPacket(packet)) {
            throw new ComPacket.ComException(ComPacket.RESULT.TX_ERROR);
        }
        if (queue == null) return null;
        ComPacket pkt = null;
        try {
            pkt = queue.poll(timeout, TimeUnit.MILLISECONDS); // read the reply from the queue
            if (pkt == null) {
                throw new ComPacket.ComException(ComPacket.RESULT.NOREPLY);
            }
            // Device-update replies must also echo the device uid (bytes 0 to 3) and the
            // bootloader command (byte 4) of the request.
            if (cmd == ComPacket.CMD.CMD_UPDATE_DEVICE) {
                // some sanity checks
                if (pkt.getData().length < 5) {
                    throw new ComPacket.ComException(ComPacket.RESULT.WRONG_REPLY); // wrong reply size
                }
                final long uidSent = DataConvert.getU32(parameters, 0);
                final long uidRecv = DataConvert.getU32(pkt.getData(), 0);
                if (uidSent != uidRecv) {
                    throw new ComPacket.ComException(ComPacket.RESULT.WRONG_DEVICE_UID); // not same UID
                }
                final BmPktHeader.CMD cmdSent = BmPktHeader.CMD.lookup(((int) parameters[4]) & 0xff);
                final BmPktHeader.CMD cmdRecv = BmPktHeader.CMD.lookup(((int) pkt.getData()[4]) & 0xff);
                if (cmdSent != cmdRecv) {
                    throw new ComPacket.ComException(ComPacket.RESULT.WRONG_REPLY); // not same command
                }
            }
        } catch (InterruptedException e) {
            throw new ComPacket.ComException(ComPacket.RESULT.NOREPLY);
        }
        // A CMD_ERROR packet routed to this queue by onPacketReceived becomes an exception
        // carrying the unit's error code.
        if (pkt.getCmd() == ComPacket.CMD.CMD_ERROR) {
            throw new ComPacket.ComException(pkt.getErrorCode());
        }
        if (pkt.getCmd() != cmd) {
            sLog.log(Level.INFO, ComPacket.RESULT.WRONG_REPLY+": expected "+cmd+", received "+pkt.getCmd());
            throw new ComPacket.ComException(ComPacket.RESULT.WRONG_REPLY);
        }
        return pkt;
    }

    /**
     * Broadcast counterpart of internalSendCmd used by the CU update and Ethernet config: the
     * receive buffer is drained with 1 ms polls, the packet is sent without checking the send
     * result, and one reply is awaited for timeout ms.
     */
    private ComPacket internalSendCmdBroadcast(final Com com, final ComPacket.CMD cmd, final byte[] parameters, final int timeout) throws ComPacket.ComException {
        // clean the rx queue
        ComPacket pkt = null;
        do {
            pkt = com.recvPacketBroadcast(1);
        } while (pkt != null);
        final ComPacket packet = new ComPacket(cmd, parameters);
        sLog.log(Level.FINE, "Send packet:" + packet);
        com.sendPacketBroadcast(packet);
        pkt = com.recvPacketBroadcast(timeout);
        if (pkt == null) {
            throw new ComPacket.ComException(ComPacket.RESULT.NOREPLY);
        }
        if (pkt.getCmd() == ComPacket.CMD.CMD_ERROR) {
            // device reported an error
            throw new ComPacket.ComException(pkt.getErrorCode());
        }
        if (pkt.getCmd() != cmd) {
            sLog.log(Level.INFO, ComPacket.RESULT.WRONG_REPLY+": expected "+cmd+", received "+pkt.getCmd());
            throw new ComPacket.ComException(ComPacket.RESULT.WRONG_REPLY);
        }
        return pkt;
    }

    public Com getCom() {
        return mCom;
    }

    /**
     * The only descriptor getter here that handles a missing link; the others need connect() to
     * have set mCom.
     */
    public String getSerial() {
        if (mCom != null) {
            return mCom.getDescriptor().getSerialString();
        }
        return "";
    }

    public Version getFwVersion() {
        return mCom.getDescriptor().getFwVersion();
    }

    public Version getHwVersion() {
        return this.mCom.getDescriptor().getHwVersion();
    }
    public String getName() {
        return this.mCom.getDescriptor().getName();
    }
    /**
     * Hold the last values the unit returned for the set commands, as stored by onPacketReceived.
     */
    public StatusBmDamRtlEnabled getStatusBmDamRtlEnabled() {
        return mStatusBmDam.getRtlEnabled();
    }
    public StatusBmDamLinkDown getStatusBmDamLinkDown() {
        return mStatusBmDam.getLinkDown();
    }
    public StatusBmDamAlarmDisabled getStatusBmDamAlarmDisabled() {
        return mStatusBmDam.getAlarmDisabled();
    }


    /**
     * Called by the Com for every packet. Replies go to the queue field their operation set, using
     * offer with a 100 ms wait, so a full queue drops the packet; unsolicited packets are decoded
     * and passed to listeners. Packets for a queue that is still null are dropped.
     */
    @Override
    public void onPacketReceived(ComPacket pkt) {
        sLog.log(Level.FINE, "Pkt recv:" + pkt);

        // Dispatch packet
        switch (pkt.getCmd()) {
        // Replies to these commands carry nothing that is used and are dropped.
        case CMD_NOP:
        case CMD_RESET_CU:
        case CMD_RESET_DEVICE:
        case CMD_BEEP:
        case CMD_RTL_REQUEST_DATA:
        case CMD_RTL_REQUEST_STATUS:
        case CU_CMD_AUTO_UPDATE_DEVICE_START:
        case CU_CMD_AUTO_UPDATE_DEVICE_END:
        case CMD_DF_TERMINATE_TRANSFER:
        case CMD_SET_RF_PA_TABLE:
        case CMD_LOG_EVENT:
            break;
        case CMD_DISCOVER_CU: {
            DiscoverDescriptor discoverDescriptor = new DiscoverDescriptor();
            discoverDescriptor.initFromByteBuffer(pkt.getData(), 0);
            for (IDiscoverCu listener : mListenersDiscover) {
                listener.onDiscoverCuGetDiscoverDescriptor(discoverDescriptor);
            }

            break;
        }
        // Feeds the keep-alive loop in run().
        case CMD_GET_CU_STATUS:
            sLog.log(Level.FINE, "Get CU status recv: " + pkt);
            if (mMsgQueueGetStatus != null) {
                try {
                    mMsgQueueGetStatus.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;

        case CMD_GET_BMDAM_STATUS:
            sLog.log(Level.FINE, "Get BMDAM status recv: " + pkt);
            if (mMsgQueueBmDamStatus != null) {
                try {
                    mMsgQueueBmDamStatus.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Decoded as a BmPktHeader followed by an IDAM or DAM status, chosen by the header's
        // device type; other types are ignored.
        case CMD_BMDAM_STATUS_UPDATE: {
            sLog.log(Level.FINE, "BmDam status update recv: " + pkt);
            DataConvert.Offset offsetUpdate = new DataConvert.Offset();
            BmPktHeader pktheader = new BmPktHeader();
            pktheader.initFromByteBuffer(pkt.getData(), offsetUpdate);
            switch (pktheader.getDeviceType()) {
            case IDAM:
                StatusIdam statusIdam = new StatusIdam();
                statusIdam.initFromByteBuffer(pkt.getData(), offsetUpdate);
                sLog.log(Level.FINE, "Idam status update recv: " + statusIdam);

                for (IBmDamStatus listener : mListenersBmDamStatus) {
                    listener.onIdamStatusUpdate(pktheader, statusIdam);
                }
                break;
            case DAM:
                StatusDam statusDam = new StatusDam();
                statusDam.initFromByteBuffer(pkt.getData(), offsetUpdate);
                sLog.log(Level.FINE, "Dam status update recv: " + statusDam);

                for (IBmDamStatus listener : mListenersBmDamStatus) {
                    listener.onDamStatusUpdate(pktheader, statusDam);
                }
                break;
            default:
                break;
            }
            break;
        }
        case CMD_SET_RTC:
        case CMD_GET_RTC:
            if (mMsgQueueRtc != null) {
                try {
                    mMsgQueueRtc.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Stores the confirmed flags in mStatusBmDam before telling listeners, so the getters
        // already return them during the callback.
        case CMD_SET_BMDAM_RTL_ENABLED:
            sLog.log(Level.FINE, "Set BMDAM RTL enabled recv: " + pkt);
            mStatusBmDam.getRtlEnabled().initFromByteBuffer(pkt.getData(), 0);
            for (IBmDamStatus listener : mListenersBmDamStatus) {
                listener.onBmDamSetRtlEnabledFinished(mStatusBmDam.getRtlEnabled());
            }
            break;
        case CMD_IDAM_CALIBRATE_ZERO_I:
            if (mMsgQueueIdamCalibrate != null) {
                try {
                    mMsgQueueIdamCalibrate.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CMD_DAM_PERFORM_RI:
            if (mMsgQueueDamPerformRi != null) {
                try {
                    mMsgQueueDamPerformRi.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CMD_BMDAM_SET_CHANNEL:

            if (mMsgQueueSetChannel != null) {
                try {
                    mMsgQueueSetChannel.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }

            break;
        case CMD_SET_BMDAM_ALARM_DISABLED:
            sLog.log(Level.FINE, "Set BMDAM alarm disabled recv: " + pkt);
            mStatusBmDam.getAlarmDisabled().initFromByteBuffer(pkt.getData(), 0);
            for (IBmDamStatus listener : mListenersBmDamStatus) {
                listener.onBmDamSetAlarmDisabledFinished(mStatusBmDam.getAlarmDisabled());
            }
            break;
        case CMD_RTL_START:
        case CMD_RTL_STOP:
            if (mMsgQueueRtl != null) {
                try {
                    mMsgQueueRtl.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // The header's device type chooses the decoder; data from other device types is dropped.
        case CMD_RTL_DATA: {
            DataConvert.Offset offset = new DataConvert.Offset();
            BmPktHeader pktheader = new BmPktHeader();
            pktheader.initFromByteBuffer(pkt.getData(), offset);

            switch (pktheader.getDeviceType()) {
            case IDAM:
                RtlDataIdam rtlDataIdam = new RtlDataIdam();
                rtlDataIdam.initFromByteBuffer(pkt.getData(), offset);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlDataIDamReceived(pktheader, rtlDataIdam);
                }
                break;
            case DAM:
                RtlDataDam rtlDataDam = new RtlDataDam();
                rtlDataDam.initFromByteBuffer(pkt.getData(), offset);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlDataDamReceived(pktheader, rtlDataDam);
                }
                break;
            default:
                break;
            }
            break;
        }
        case CMD_RTL_EVENT: {
            Event event = new Event();
            event.initFromByteBuffer(pkt.getData(), 0);
            sLog.log(Level.FINE, "Event recv: " + event);
            for (IRtl listener : mListenersRtl) {
                listener.onRtlEventReceived(event);
            }
            break;
        }
        // Layout: RF header, BmPktHeader, then an IDAM or DAM sample tag.
        case CMD_RTL_LOG_DATA: {
            DataConvert.Offset offset = new DataConvert.Offset();
            // Only advances the offset past the RF header
            new RfPktHeader(pkt.getData(), offset);
            BmPktHeader pktheader = new BmPktHeader();
            pktheader.initFromByteBuffer(pkt.getData(), offset);
            sLog.log(Level.FINE, "Log data received: " + pktheader);
            switch (pktheader.getDeviceType()) {
            case IDAM:
                SampleDataIdamTag sampleDataIdamTag = new SampleDataIdamTag();
                sampleDataIdamTag.initFromByteBuffer(pkt.getData(), offset, true);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlLogDataIDamReceived(pktheader, sampleDataIdamTag);
                }
                break;
            case DAM:
                SampleDataDamTag sampleDataDamTag = new SampleDataDamTag();
                sampleDataDamTag.initFromByteBuffer(pkt.getData(), offset);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlLogDataDamReceived(pktheader, sampleDataDamTag);
                }
                break;

            default:
                break;
            }

            break;
        }
        case CMD_RTL_GET_ALARMS_AND_MEASURES:
            sLog.log(Level.FINE, "CMD_RTL_GET_ALARMS: " + pkt);

            if (mMsgQueueRtlGetAlarms != null) {
                try {
                    mMsgQueueRtlGetAlarms.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Layout: U16 handle, U8 device type, U8 alarm bits; an undefined type is treated as the
        // CU.
        case CMD_RTL_ALARMS_UPDATE: {

            DataConvert.Offset offset = new DataConvert.Offset();
            int handle = DataConvert.getU16(pkt.getData(), offset);
            DeviceType deviceType = DeviceType.lookup(DataConvert.getU8(pkt.getData(), offset));

            switch (deviceType) {
            case CU:
            case UNDEFINED:

                AlarmsCu alarms = new AlarmsCu(DataConvert.getU8(pkt.getData(), offset));
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlAlarmsCuUpdate(handle, alarms);
                }
                break;
            case IDAM:
                AlarmsIdam alarmsIdam = new AlarmsIdam(DataConvert.getU8(pkt.getData(), offset));
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlAlarmsIdamUpdate(handle, alarmsIdam);
                }
                break;
            case DAM:
                AlarmsDam alarmsDam = new AlarmsDam(DataConvert.getU8(pkt.getData(), offset));
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlAlarmsDamUpdate(handle, alarmsDam);
                }
                break;
            default:
                break;
            }
            break;
        }
        // Layout: U32 uid at 0, type at 4, subtype at 5 when the packet is longer than 5 bytes,
        // and a 24-byte serial from byte 6, which needs at least 30 bytes.
        case CMD_DAM_DISCOVER_DEVICE_FOUND: {
            BmdamType subtype = BmdamType.UNDEFINED;
            if (pkt.getLen() > 5) {
                subtype = BmdamType.lookup(pkt.getData()[5]);
            }
            String serial = "";
            if (pkt.getLen() > 29) {
                serial = DataConvert.getString(pkt.getData(), 6, 24);
            }

            for (IDiscoverDams listener : mListenersDiscoverDams) {
                listener.onDiscoverDamsDeviceFound(
                    DeviceType.lookup(pkt.getData()[4]),
                    subtype,
                    DataConvert.getU32(pkt.getData(), 0),
                    serial);
            }
            break;
        }
        // All config-session replies share one queue, including those of discover mode.
        case CMD_CONFIG_START:
        case CMD_CONFIG_STOP:
        case CMD_CONFIG_GET:
        case CMD_CONFIG_SET:
        case CMD_CONFIG_STORE:
        case CMD_CONFIG_SET_VARIANT:
            if (mMsgQueueConfig != null) {
                try {
                    mMsgQueueConfig.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CMD_UPDATE_DEVICE:
            if (mMsgQueueUpdateDevice != null) {
                try {
                    sLog.log(Level.FINE, "Recv: " + pkt);
                    mMsgQueueUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }

            break;
        case CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA:
            if (mMsgQueueAutoUpdateDevice != null) {
                try {
                    sLog.log(Level.FINE, "Recv: " + pkt);
                    mMsgQueueAutoUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS: {
            AutoUpdateProgress progress = new AutoUpdateProgress();
            progress.initFromByteBuffer(pkt.getData(), 0);
            for (IAutoUpdateDevice listener : mListenersAutoUpdateDevice) {
                listener.onAutoUpdateDeviceProgress(progress);
            }
            break;
        }
        // CU update replies are read through the broadcast path in internalSendCmdBroadcast, so
        // here they are only logged.
        case CMD_UPDATE_CU_ENQUIRY:
        case CMD_UPDATE_CU_ERASE_USER_CODE:
        case CMD_UPDATE_CU_DATA:
        case CMD_UPDATE_CU_START_USER_CODE:
            sLog.log(Level.WARNING, "Update CU shouldn't be received here" + pkt);
            break;
        case CMD_DF_GET_LIST:
        case CMD_DF_GET_CURRENT:
        case CMD_DF_DELETE:
        case CMD_DF_GET_CONFIG:
        case CMD_DF_GET_DATA:
        case CMD_DF_CREATE_NEW:
            if (mMsgQueueDataFile != null) {
                try {
                    mMsgQueueDataFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CU_CMD_WEBSERVER_FILE_CREATE:
        case CU_CMD_WEBSERVER_FILE_WRITE:
        case CU_CMD_WEBSERVER_FILE_CLOSE:
            if (mMsgQueueWebserverFile != null) {
                try {
                    mMsgQueueWebserverFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CU_CMD_SEND_TEST_EMAIL: {
            // The first byte is the result code passed to the listeners.
            int res = DataConvert.getU8(pkt.getData()[0]);
            for (ISendTestEmailSms listener : mListenersSendTestEmailSms) {
                listener.onSendTestEmailFinished(res);
            }
            break;
        }
        case CU_CMD_SEND_TEST_SMS: {
            int res = DataConvert.getU8(pkt.getData()[0]);
            for (ISendTestEmailSms listener : mListenersSendTestEmailSms) {
                listener.onSendTestSmsFinished(res);
            }

            break;
        }
        case CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF:
        case CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF_CURRENT_CHANNEL:
            if (mMsgQueueSendRf != null) {
                try {
                    mMsgQueueSendRf.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Both single-packet test replies go to the one shared queue.
        case CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO:
            if (mMsgGetBmDamTestInfo != null) {
                try {
                    mMsgGetBmDamTestInfo.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CU_CMD_DAM_IDAM_TEST_SEND_GET_DAM_INFO:
            if (mMsgGetBmDamTestInfo != null) {
                try {
                    mMsgGetBmDamTestInfo.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case CU_CMD_DAM_IDAM_SEND_SLEEP_CMD:
            if (mMsgQueueSleep != null) {
                try {
                    mMsgQueueSleep.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Error packets are routed by the command that failed to that command's queue, so the
        // waiting internalSendCmd throws the unit's error code. Errors for commands not listed
        // (status, calibration, RI, channel, firmware chunks, RF tests) are only logged, and their
        // callers see NOREPLY when the wait runs out.
        case CMD_ERROR:
            sLog.log(Level.WARNING, "Error pkt recv:" + pkt);
            switch (pkt.getErrorCmd()) {
            case CMD_NOP:
            case CMD_DISCOVER_CU:
            case CMD_RTL_DATA:
            case CMD_RTL_EVENT:
            case CMD_RTL_LOG_DATA:
            case CMD_RTL_ALARMS_UPDATE:
            case CMD_RTL_REQUEST_DATA:
            case CMD_RTL_REQUEST_STATUS:
            // Sleep errors are dropped, so bmdamSetSleep ends that loop with NOREPLY after its 2 s
            // wait.
            case CU_CMD_DAM_IDAM_SEND_SLEEP_CMD:
                break;
            case CMD_RTL_GET_ALARMS_AND_MEASURES:
                if (mMsgQueueRtlGetAlarms != null) {
                    try {
                        mMsgQueueRtlGetAlarms.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_SET_RTC:
            case CMD_GET_RTC:
                if (mMsgQueueRtc != null) {
                    try {
                        mMsgQueueRtc.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_RTL_START:
            case CMD_RTL_STOP:
                if (mMsgQueueRtl != null) {
                    try {
                        mMsgQueueRtl.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_DAM_DISCOVER_DEVICE_FOUND:
                if (mMsgQueueDiscoverDams != null) {
                    try {
                        mMsgQueueDiscoverDams.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_CONFIG_START:
            case CMD_CONFIG_STOP:
            case CMD_CONFIG_GET:
            case CMD_CONFIG_SET:
            case CMD_CONFIG_STORE:
            case CMD_CONFIG_SET_VARIANT:
                if (mMsgQueueConfig != null) {
                    try {
                        mMsgQueueConfig.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_UPDATE_DEVICE:
                if (mMsgQueueUpdateDevice != null) {
                    try {
                        mMsgQueueUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_UPDATE_CU_ENQUIRY:
            case CMD_UPDATE_CU_ERASE_USER_CODE:
            case CMD_UPDATE_CU_DATA:
            case CMD_UPDATE_CU_START_USER_CODE:
                sLog.log(Level.WARNING, "Update CU error shouldn't be received here" + pkt);
                break;
            case CMD_DF_GET_LIST:
            case CMD_DF_GET_CURRENT:
            case CMD_DF_DELETE:
            case CMD_DF_GET_CONFIG:
            case CMD_DF_GET_DATA:
            case CMD_DF_CREATE_NEW:
                if (mMsgQueueDataFile != null) {
                    try {
                        mMsgQueueDataFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CU_CMD_WEBSERVER_FILE_CREATE:
            case CU_CMD_WEBSERVER_FILE_WRITE:
            case CU_CMD_WEBSERVER_FILE_CLOSE:
                if (mMsgQueueWebserverFile != null) {
                    try {
                        mMsgQueueWebserverFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            default:
                sLog.log(Level.WARNING, "Unknown err pkt recv:" + pkt);
                break;

            }
            break;
        default:
            sLog.log(Level.WARNING, "Unknown pkt recv:" + pkt);
            break;
        }
    }

    /**
     * Delegates to the Com, so it needs connect() to have set mCom.
     */
    @Override
    public String toString() {
        return mCom.toString();
    }
}
