package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.QuietWrapper;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Device update procedures share one single-permit semaphore, so only one runs at a time. Each
 * runs on its own thread and reports through the listener lists.
 */
public class Cu implements Com.ICom, Runnable {

	public enum STATUS {
		STATE_CLOSED,
		STATE_UNCONNECTED,
		STATE_IDLE,
		STATE_RTL,
		STATE_CONFIG,
		STATE_DISCOVER;
	}

	private Com mCom = null;

	private BlockingQueue<ComPacket> mMsgQueueConfig = null;
	private BlockingQueue<ComPacket> mMsgQueueRtl = null;
	private BlockingQueue<ComPacket> mMsgQueueUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueAutoUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueBmDamStatus = null;
	
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");
	private CfgSystem mCfg = null;

	private final Semaphore mSemaphoreUpdateDevice = new Semaphore(1);

	
	//**************** Listeners

	// Update device
	public interface IUpdateDevice {
		// the bm is about to be updated
		void onUpdateDeviceStart(long uid);
		// the bm has been found by the base station
		void onUpdateDeviceFound(long uid);
		// the base station writes a sw block
		void onUpdateDeviceDataSent(int offset);
		// the procedure is completed
		void onUpdateDeviceCompleted(RESULT error);
	}
	/**
	 * Copy-on-write lists let listeners be added or removed while worker threads iterate over
	 * them.
	 */
	CopyOnWriteArrayList<IUpdateDevice> mListenersUpdateDevice = new CopyOnWriteArrayList<IUpdateDevice>();

	// Bm dam status get
	public interface IBmDamStatus {
		void onBmDamStatusGetStart();
		void onBmDamStatusGetFinished(RESULT error, StatusBmDam status);
		void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled status);
		void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled status);
		//cmd interface
		void onIdamStatusUpdate(BmPktHeader hdr, StatusIdam payload);
		void onDamStatusUpdate(BmPktHeader hdr, StatusDam payload);
	}
	CopyOnWriteArrayList<IBmDamStatus> mListenersBmDamStatus = new CopyOnWriteArrayList<IBmDamStatus>();

	// Auto update 
	public interface IAutoUpdateDevice {
		// PC send a new block of sw to the device
		void onSendFirmwareUpdate(int offset, int size);
		// sending of the firmware is finished
		void onSendFirmwareFinished(RESULT error);
		// update device report
		void onAutoUpdateDeviceProgress(AutoUpdateProgress stats);
	}
	CopyOnWriteArrayList<IAutoUpdateDevice> mListenersAutoUpdateDevice = new CopyOnWriteArrayList<IAutoUpdateDevice>();
	
	//**************** Listeners 
	
	/**
	 * Return bm dam status
	 **/
	public void bmDamStatusGet() {
		
		// call listeners
		for(IBmDamStatus l: mListenersBmDamStatus) {
			l.onBmDamStatusGetStart();
		}
		
		// Each call starts its own thread and queue. Listeners are called on that thread, not the
		// caller's.
		new Thread(new Runnable() {	
			public void run() { 
				RESULT error = RESULT.SUCCESS;

				mMsgQueueBmDamStatus = new ArrayBlockingQueue<ComPacket>(100);
				ComPacket pkt;
				try {
					// A reply must arrive within 3000 ms. It is parsed from data offset 0.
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
	
	public void bmDamRtlEnabledSet(StatusBmDamRtlEnabled status) {
		// Fixed 136-byte payload. The packet is sent without waiting for a reply.
		byte[] buffer = new byte[136];
		status.setByteBuffer(buffer, new Offset());
		ComPacket packet = new ComPacket(CMD.CMD_SET_BMDAM_RTL_ENABLED, buffer);
		mCom.sendPacket(packet);
	}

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
			return false;
		}
		
		// save the old status
		STATUS previousStatus = getStatus();
		
		// The new queue replaces any previous one, so replies for this enquiry go only to it.
		mMsgQueueUpdateDevice = new ArrayBlockingQueue<ComPacket>(100);
		RESULT error = RESULT.SUCCESS;

		// Notify the BM about the start of the update operation
		if (previousStatus != STATUS.STATE_DISCOVER) {
			try {
				internalSendCmd(CMD.CMD_CONFIG_START, null, mMsgQueueConfig, 10000);
			} catch (ComException e) {
				sLog.log(Level.FINE, "Start config error: " + e.getError());
				error = e.getError();
			} 
		}
				
		// get back the boot protocol enquiry
		int retries = 1;
		if (error == RESULT.SUCCESS)
			// request the enquiry
			error = internalUpdateDeviceEnquiry(deviceType, uid, retries);
			
		// Stop and RTL restart run even after a failed enquiry. Their errors overwrite the enquiry
		// result.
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
			l.onUpdateDeviceStart(uid);
		}
		// append the position from the configuration if available
		String pos = ((mCfg != null) ? mCfg.getBmDamPositionFromUid(uid) : "");
		// log
		sLog.log(Level.INFO, String.format("Updating %s %s - %08X", 
				deviceType.toString(), pos, uid));

		// start a new thread for the update not to block the caller
		new Thread(new Runnable() {	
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
					l.onUpdateDeviceCompleted(error);
				}
				
				// ready to update a new bm
				mSemaphoreUpdateDevice.release();
			}
		}, "Update Device").start(); 
	}
	
	/**
	 * Sends a boot-loader enquiry to uid and waits 1000 ms per attempt. Returns SUCCESS or the
	 * error kept from the last failed attempt.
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
					// A transmission error ends the enquiry at once. In the erase and
					// start-user-code loops it falls into default and is retried.
					case TX_ERROR:
						// exit with error
						return RESULT.TX_ERROR;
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
	 * Erase waits up to 2000 ms per attempt, with 15 retries.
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
				// Pause after a successful erase before firmware data is sent.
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

	private RESULT internalUpdateDeviceSendData(final long uid, final byte[] firmware) {
		int retries = 200;
		int i = 0;
		RESULT error = RESULT.SUCCESS;
		// The sequence starts at 234 and rises by one per accepted block. It is written as U16,
		// and the reply must echo it at data index 6.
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
				// The length byte counts seq, offset and data but not the 6-byte header: a full
				// block gives 32 + 2 + 4 = 38.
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
				
				int seqRecv = DataConvert.getU16(pkt.getData(), 6);
				// A mismatched seq may be a stale reply to an earlier attempt. Only one more
				// queued packet is tried, within 200 ms, and it must match command, uid, BL_DATA
				// and seq.
				if (seqRecv != seq ) {
					sLog.log(Level.INFO, "Wrong sequence recv:" + seqRecv + ", sent:" + seq);
					try {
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
					l.onUpdateDeviceDataSent(offset);
				}
				
				// normal exit from the loop
				if (offset >= firmware.length) {
					return error;
				}
			} catch (ComException e) {
				sLog.log(Level.INFO, "Update send data: " + e.getError() 
						+ ", seq=" + seq + ", retries="+i);
				i++;
				// exit from the loop if too many retries
				if (i <= retries) {
					// check for various errors
					switch(e.getError()) {
					// WRONG_REPLY retries at once with no pause, unlike the other errors.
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
					// The loop ends only by a return or here, when retries + 1 failures in a row
					// have been seen for one block.
					break;
				}
			} // catch
		}
		// return the error of the last failed attempt
		return error;
	}

	/**
	 * Start of user code waits 500 ms per attempt, with 20 retries.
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
		// IDAM firmware is sent before DAM firmware, and the auto update starts only if both
		// succeed.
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
					// Listeners hear of the firmware send whether or not it succeeded.
					l.onSendFirmwareFinished(error);
				}

				if (error == RESULT.SUCCESS)
					error = internalAutoUpdateStart(force);
				
				// Config is stopped on every path, including a failed config start.
				internalConfigStop();
			}},"AUTO UPDATE SEND FIRMWARE").start();
	}	

	/**
	 * Stop the autoupdate procedure
	 */
	public synchronized void autoUpdateDeviceStop() {
		try {
			// No queue is given, so no reply is read. Errors are ignored.
			internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_END, null, null, 500);
		} catch (ComException e) {}
	}	

	/**
	 * Request the auto update progress from the CU device
	 */
	public synchronized void autoUpdateDeviceForceGetProgress() {
		try {
			internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_ON_PROGRESS, null, null, 500);
		} catch (ComException e) {}
	}
	
	

}
