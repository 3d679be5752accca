package com.ixnorel.bm4.enduser.ctrl;
import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.common.lib.Crc16;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Rtc;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Cu implements Com.ICom, Runnable
{
	/**
	 * Interface for notification that updateCu() progresses
	 */
	public interface IUpdateCu
	{
		public abstract void onUpdateCuStart();
		public abstract void onUpdateCuDataSent(int total, int sent);
		public abstract void onUpdateCuCompleted(RESULT result);
	}
	/**
	 * Interface for notification that calibrateIdamZeroI() completed
	 */
	public interface IIdamCalibration
	{
		public abstract void onIdamCalibrationDone(long deviceUid, boolean calibrateInternal, boolean success);
	}
	public interface IDamPerformRi
	{
		public abstract void onDamPerformRiDone(long deviceUid, boolean success);
	}
	public interface IBmdamSetChannel
	{
		public abstract void onBmdamSetChannel(long deviceUid, int channel, boolean success);
	}
	public interface IBmdamSleep
	{
		public abstract void onBmdamSleepEnterStart();
		public abstract void onBmdamSleepEnterEnd(RESULT result);
		public abstract void onBmdamSleepExitStart();
		public abstract void onBmdamSleepExitEnd(RESULT result);
	}	
	public interface IAutoUpdateDevice
	{
		public abstract void onAutoUpdateDeviceProgress(AutoUpdateProgress progress);
		public abstract void onSendFirmwareUpdate(int sent, int total);
		public abstract void onSendFirmwareFinished(RESULT result);
	}
	private Com mCom = null;
	
	private BlockingQueue<ComPacket> mMsgQueueAutoUpdateDevice = null;
	private BlockingQueue<ComPacket> mMsgQueueIdamCalibrate = null;
	private BlockingQueue<ComPacket> mMsgQueueDamPerformRi = null;	
	private BlockingQueue<ComPacket> mMsgQueueSetChannel = null;
	private BlockingQueue<ComPacket> mMsgQueueSleep = null;
	
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");


	private final Semaphore mSemaphoreUpdateDevice = new Semaphore(1);
	
	/**
	 * Copy-on-write lets the worker threads iterate these lists while listeners are added or
	 * removed from other threads.
	 */
	CopyOnWriteArrayList<IUpdateCu> mListenersUpdateCu = new CopyOnWriteArrayList<IUpdateCu>();
	CopyOnWriteArrayList<IIdamCalibration> mListenersIdamCalibration = new CopyOnWriteArrayList<IIdamCalibration>();
	CopyOnWriteArrayList<IDamPerformRi> mListenersDamPerformRi = new CopyOnWriteArrayList<IDamPerformRi>();
	CopyOnWriteArrayList<IBmdamSetChannel> mListenersBmdamSetChannel = new CopyOnWriteArrayList<IBmdamSetChannel>();
	CopyOnWriteArrayList<IBmdamSleep> mListenersBmdamSleep = new CopyOnWriteArrayList<IBmdamSleep>();
	CopyOnWriteArrayList<IAutoUpdateDevice> mListenersAutoUpdateDevice = new CopyOnWriteArrayList<IAutoUpdateDevice>();


	/**
	 * Send the firmware using ComPacket.CMD.CU_CMD_AUTO_UPDATE_DEVICE_SEND_FW_DATA in blocking way. Sends a 32 kbytes image, split in 512 bytes payloads that 
	 * are sent sequentially. An event is notified for each packet sent.
	 * Each payload starts with the device type and the offset in the image, 2 bytes each.
	 *  
	 * @param firmware Firmware is a binary image with the firmware
	 */
	private RESULT internalAutoUpdateSendFirmware(byte[] firmware)
	{
		byte[] buffer = new byte[32768]; 
		// The image must leave room in the 32 KiB buffer, so anything over 32764 bytes is rejected
		// before any packet is sent.
		if (firmware.length > (buffer.length - 4)) return RESULT.WRONG_PARAMETER;
		
		FwInfo fwInfo = new FwInfo();
		// The device type is read from the image itself and then placed in every chunk header.
		// Only CHAN_IDAM and BMDAM images are accepted.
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
		// The trailer layout is 0xff padding, a 4-byte magic number at 32760, a 2-byte image
		// length at 32764 and a 2-byte CRC at 32766. The CRC covers every byte before it,
		// including the padding, the magic number and the length, so those must be written first.
		crc.update(buffer, 0, buffer.length-2);
		DataConvert.setU16(crc.getValue(),  buffer,  buffer.length - 2);
		
		// This second pass runs over all 32768 bytes, including the stored CRC. Its value is only
		// printed and is never sent.
		crc.reset();
		crc.update(buffer, 0, buffer.length);
		System.out.println("CRC: "+crc.getValue());
		
		int total = buffer.length;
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
				// This reports the start offset of the chunk just sent, so it goes 0, 512, …
				// 32256. The call after the loop then reports the full 32768.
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
		try
		{
			byte[] buffer = new byte[1];
			DataConvert.setBool(force, buffer, 0);
			
			internalSendCmd(CMD.CU_CMD_AUTO_UPDATE_DEVICE_START, buffer,mMsgQueueAutoUpdateDevice, 500);
		}
		catch(ComException e){return e.getError();}	
		return RESULT.SUCCESS;
	}
	
	public void calibrateIdamZeroI(long id, boolean calibrateInternal)
	{
		sendCalibrateIdamZeroI(id, calibrateInternal);
	}
	
	/**
	 * synchronized covers only creating and starting the thread. The reply queue is replaced
	 * inside the thread, so overlapping calls share whichever queue was set last.
	 */
	private synchronized void sendCalibrateIdamZeroI(final long uid, final boolean internal)
	{
		new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						mMsgQueueIdamCalibrate = new ArrayBlockingQueue<ComPacket>(100);

						// The payload is a 4-byte uid plus the internal flag. Up to 5 attempts are
						// made with 1 s each. A reply counts only if it echoes both the uid and
						// the flag. Otherwise, and on any ComException, the attempt is repeated.
						for (int i=0; i<5; ++i)
						{
							try
							{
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
						// This is reached only after all 5 attempts fail.
						for (IIdamCalibration listener : mListenersIdamCalibration) listener.onIdamCalibrationDone(uid, internal, false);
					}
				}, "Calibrate IDAM zero I").start();
	}
	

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

						// Up to 5 attempts are made with 1 s each. A reply counts only if it
						// echoes the uid, and listeners get false after the fifth failure.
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
	 * The caller blocks for up to timeoutMs. The result is false on timeout, on any ComException,
	 * or when the reply carries a different uid. The channel is sent as a single byte.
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
							// A reply carrying another uid reports failure to listeners, with no
							// retry.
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
						mMsgQueueSleep = new ArrayBlockingQueue<ComPacket>(100);
						
						RESULT error = RESULT.SUCCESS;

						// A failure here is still reported if every sleep packet is acknowledged,
						// because only an exception in the loop overwrites it.
						error = internalConfigStart();
						byte send_counter = 0;
						// The command repeats about every 10 ms until 5 s pass when entering or 20
						// s when exiting. The do-while guarantees at least one send. The first
						// missing reply stops the loop and reports NOREPLY.
						long msEnd = System.currentTimeMillis() + (state ? 5000 : 20000);
						do
						{
							byte[] buffer = new byte[2];
							// Bit 0 selects exit and bit 1 sets "any". For example, enter with any
							// gives 2 and exit with any gives 3.
							DataConvert.setU8((state ? 0 : 1) + (any ? 2 : 0), buffer, 0);
							DataConvert.setU8(send_counter, buffer, 1);
							// The counter cycles 0..3 only while entering sleep. Exit packets
							// always carry 0.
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
						mSemaphoreUpdateDevice.release();
					}
				}, "Update Device").start();
	}	
	
	/**
	 * A ComException is only printed, and the caller gets no indication of failure.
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
	
	public void updateCu(byte[] firmware)
	{
		updateCu(mCom, firmware);
	}
	
	public void updateCu(final Com com, final byte[] firmware)
	{
		// The start callback runs on the caller's thread. The completion callback runs on the
		// worker thread.
		for (IUpdateCu listener: mListenersUpdateCu) listener.onUpdateCuStart();
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RESULT error = RESULT.SUCCESS;
				
				// The CU is reset and reprogrammed through broadcast packets on the given Com.
				disconnect();
				
				// Send the CU reset command twice, then flush the RX buffer
				byte[] buffer = new byte[4];
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
				ComPacket pkt = new ComPacket(CMD.CMD_RESET_CU, buffer);
				// The reset is broadcast twice, 30 ms apart. Everything received afterwards is
				// drained, so stale packets are not read as replies to the enquiry.
				com.sendPacketBroadcast(pkt);
				QuietWrapper.sleep(30);
				com.sendPacketBroadcast(pkt);
				QuietWrapper.sleep(30);				
				while (com.recvPacketBroadcast(100) != null) ; // Discard every packet
				
				// Each step runs only if every earlier step succeeded. Listeners receive the error
				// of the first step that failed. The erase is sent twice, 100 ms apart. The result
				// of starting the user code is not checked.
				if (error == RESULT.SUCCESS) error = internalUpdateCuEnquiry(com);
				if (error == RESULT.SUCCESS) error = internalUpdateCuEraseUserCode(com);
				QuietWrapper.sleep(100);
				if (error == RESULT.SUCCESS) error = internalUpdateCuEraseUserCode(com);
				if (error == RESULT.SUCCESS) error = internalUpdateCuSendData(com, firmware);
				if (error == RESULT.SUCCESS) internalUpdateCuStartUserCode(com);
				
				for (IUpdateCu listener: mListenersUpdateCu) listener.onUpdateCuCompleted(error);
			}
		}).start();
	}
	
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
				// This allows 7 attempts in total. The return value is the last error recorded,
				// not SUCCESS.
				if (errorCount >  6) return result;

				switch (ce.getError())
				{
				case WRONG_REPLY:
					// WRONG_REPLY is recorded only while no other error is stored, and it gets a
					// shorter pause than the other errors.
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
				// This allows 6 attempts in total, and each attempt first drains stale replies.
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
	
	private RESULT internalUpdateCuSendData(Com com, byte[] firmware)
	{
		RESULT result = RESULT.SUCCESS;
		if (firmware.length > 450560)
		{
			return RESULT.FILE_TOO_BIG;
		}
		int errorCount = 0;
		int addr = 0;
		// The sequence number starts at 56 and is incremented only after a verified echo. A retry
		// therefore resends the same chunk with the same sequence number and address.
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
				// The device must echo the command and all 268 bytes unchanged. Any difference
				// counts as WRONG_REPLY and the same chunk is retried.
				if (pkt.getCmd() != CMD.CMD_UPDATE_CU_DATA) throw new ComException(RESULT.WRONG_REPLY);
				if (pkt.getLen() != buffer.length)throw new ComException(RESULT.WRONG_REPLY);
				byte[] data = pkt.getData();
				for (int j = 0; j < buffer.length; ++j)
				{
					if (buffer[j] != data[j]) throw new ComException(RESULT.WRONG_REPLY);
				}
				addr += toSend;
				++seqNum;
				// The error counter resets after each acknowledged chunk, so the limit is 6
				// consecutive failures per chunk, not per image.
				errorCount = 0;
				result = RESULT.SUCCESS;
				for (IUpdateCu listener: mListenersUpdateCu) listener.onUpdateCuDataSent(firmware.length, addr);
				// Empty firmware still sends one packet carrying no data. It then returns, because
				// 0 >= 0.
				if (addr >= firmware.length) return result;
			}
			catch (ComException ce)
			{
				sLog.log(Level.INFO, "Update CU send data error: " + ce.getError());

				++errorCount;
				// Six consecutive failures on one chunk end the transfer and return the last error
				// recorded.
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
	
}
