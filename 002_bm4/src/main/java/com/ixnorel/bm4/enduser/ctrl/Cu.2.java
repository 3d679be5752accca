package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.ctrl.Com.ICom;
import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives a CU through Com. Most public operations run their command sequence on a new thread and
 * report the outcome to the listener lists.
 */
public class Cu implements ICom, Runnable {
	private Com mCom = null;
	private BlockingQueue<ComPacket> mMsgQueueConfig = null;
	private BlockingQueue<ComPacket> mMsgQueueRtl = null;
	private BlockingQueue<ComPacket> mMsgQueueRtlGetAlarms = null;
	private BlockingQueue<ComPacket> mMsgQueueRtc = null;
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");
	private CfgSystem mCfg = null;
	CopyOnWriteArrayList<IConfig> mListenersConfig = new CopyOnWriteArrayList<IConfig>();
	CopyOnWriteArrayList<IRtc> mListenersRtc = new CopyOnWriteArrayList<IRtc>();
	CopyOnWriteArrayList<IRtl> mListenersRtl = new CopyOnWriteArrayList<IRtl>();
	/**
	 * Copy-on-write lists let listeners be added or removed while worker threads iterate over
	 * them.
	 */
	CopyOnWriteArrayList<IDiscoverDams> mListenersDiscoverDams = new CopyOnWriteArrayList<IDiscoverDams>();

	public interface IConfig {
		public void onConfigGetStarted();
		public void onConfigGetStatusUpdate(int percent);
		public void onConfigGetFinished(ComPacket.RESULT result, CfgSystem cfg);
		public void onConfigSetStarted();
		public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int total);
		public void onConfigSetFinished(ComPacket.RESULT result, CfgSystem cfg);
	}

	public interface IDiscoverDams {
		public void onDiscoverDamsStartCompleted(ComPacket.RESULT comResult);
		public void onDiscoverDamsInterrupted(ComPacket.RESULT comResult);
		public void onDiscoverDamsStopCompleted(ComPacket.RESULT comResult);
		public void onDiscoverDamsDeviceFound(DeviceType deviceType, BmdamType bmdamType, long uid, String version);
	}

	public enum STATUS {
		STATE_CLOSED,
		STATE_UNCONNECTED,
		STATE_IDLE,
		STATE_RTL,
		STATE_CONFIG,
		STATE_DISCOVER
	}


	/**
	 * This returns at once. onConfigSetStarted is called on the caller's thread, then the session
	 * runs on a new thread, and the finished callback comes from that thread.
	 */
	public void configSet(final CfgSystem config, final boolean createNewDataFile, final boolean updateConfigId) {
		for (IConfig listener : mListenersConfig) {
			listener.onConfigSetStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				RESULT error = RESULT.SUCCESS;
				// Each session starts with a fresh, empty reply queue.
				mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
				// Start configuration session
				error = internalConfigStart();
				// Set runs only if the session started, and store only if set succeeded, so the
				// first error is the one reported. The stop result is not reported.
				if (error == RESULT.SUCCESS) {
					// Set
					error = internalConfigSet(config, updateConfigId);
				}
				if (error == RESULT.SUCCESS) {
					error = internalConfigStore(config, createNewDataFile);
				}

				// Stop configuration session
				mCfg = config;
				// Stop is sent and mCfg replaced whatever the outcome, so mCfg holds the
				// configuration that was attempted even when sending it failed.
				internalConfigStop();

				for (IConfig listener : mListenersConfig) {
					listener.onConfigSetFinished(error, config);
				}
			}
		}).start();
	}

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

	private RESULT internalConfigStop() {
		RESULT error = RESULT.SUCCESS;
		// Status goes to idle before the stop command is sent, so it stays idle even if the stop
		// fails.
		setStatus(STATUS.STATE_IDLE);
		try {
			internalSendCmd(CMD.CMD_CONFIG_STOP, null, mMsgQueueConfig, 10000);
		} catch (ComException e) {
			sLog.log(Level.FINE, "Stop config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}

	private RESULT internalConfigGet() {
		RESULT error = RESULT.SUCCESS;
		final int PKT_SIZE = 512;
		byte[] configBuffer = new byte[19780];
		byte txData[] = null;
		int offset = 0;

		try {
			// The buffer is read in 512-byte chunks addressed by offset. For 19780 bytes that is
			// 38 full chunks (19456 bytes) plus a last one of 324.
			do {
				txData = DataConvert.u32ToByteArray(offset);
				ComPacket pkt = internalSendCmd(CMD.CMD_CONFIG_GET, txData, mMsgQueueConfig, 10000);
				for (IConfig listener : mListenersConfig) {
					// Progress is reported before the chunk is added, so for this buffer size it
					// runs from 0 to 98 and never reports 100 here.
					listener.onConfigGetStatusUpdate(100*offset/configBuffer.length);
				}
				int nbBytes = PKT_SIZE;
				if ((offset + PKT_SIZE) >= configBuffer.length) {
					nbBytes = configBuffer.length - offset;
				}
				// Each reply carries four bytes ahead of the configuration data, so copying starts
				// at index 4. The last chunk is shortened so the copy never runs past the end of
				// configBuffer.
				System.arraycopy(pkt.getData(), 4, configBuffer, offset, nbBytes);
				offset += nbBytes;
			} while (offset < configBuffer.length);

			CfgSystem cfg = new CfgSystem(configBuffer, 0);
			// check configuration validity
			if (cfg.getCu().getStringCount() > 64) {
				// Out-of-range counts are reset to 0 so that loops driven by these counts, such as
				// the alarm scan, do nothing. The configuration is still stored in mCfg, with
				// INVALID_FILE returned.
				cfg.getCu().setStringCount(0);
				error = RESULT.INVALID_FILE;
			}
			if (cfg.getCu().getDamCount() > 1024) {
				cfg.getCu().setDamCount(0);
				error = RESULT.INVALID_FILE;
			}
			mCfg = cfg;
		} catch (ComException e) {
			sLog.log(Level.INFO, "Get config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}


	private RESULT internalConfigSet(final CfgSystem config, final boolean updateConfigId) {

		// This changes the caller's CfgSystem object itself, and so does the uid update below.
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
		// Each request holds a U32 offset at byte 0 and up to 512 data bytes from byte 4.
		byte txData[] = new byte[PKT_SIZE+8];
		int offset = 0;

		try {
			do {
				DataConvert.setU32(offset, txData, 0);
				int nbBytes = PKT_SIZE;
				if ((offset + PKT_SIZE) >= configBuffer.length) {
					nbBytes = configBuffer.length - offset;
				}
				sLog.log(Level.FINE, "Sending offset: " + offset + ", length: " + nbBytes);
				System.arraycopy(configBuffer, offset, txData, 4, nbBytes);
				// The device must echo the offset of the chunk it received as a U32 at the start
				// of its reply. Any other value ends the transfer with WRONG_PARAMETER.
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
					listener.onConfigSetSendingUpdate(config, offset, configBuffer.length);
				}
			} while (offset < configBuffer.length);

		} catch (ComException e) {
			sLog.log(Level.INFO, "Set config error: " + e.getError());
			error = e.getError();
		}
		return error;
	}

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
	 * interrupt gives NOREPLY, and another command gives WRONG_REPLY.
	 */
	public RESULT setVariant(Com com, DiscoverDescriptor.CU_VARIANT variant, long key) {
		RESULT result = RESULT.SUCCESS;
		try {
			if (result == RESULT.SUCCESS) {
				// The key is written as a U32 at byte 0 and the variant as a U32 at byte 4.
				byte[] buffer = new byte[8];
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
					throw new ComException(RESULT.TX_ERROR);
				}
				// Wait reply 
				ComPacket pkt = null;
				try {
					pkt = queue.poll(2000, TimeUnit.MILLISECONDS);
					// poll returns null when no reply arrived in time
					if (pkt == null) {
						result = RESULT.NOREPLY;
					} else if (pkt.getCmd() != CMD.CMD_CONFIG_SET_VARIANT) {
						result = RESULT.WRONG_REPLY;
					}
				} catch (InterruptedException e) {
					result = RESULT.NOREPLY;
				}
				com.removeListener(listener);
				com.disconnect();
			}	
		} catch (ComException e) {
			sLog.log(Level.INFO, "Set variant error: " + e.getError());
			result = e.getError();
		}
		return result;
	}

	public interface IRtc {
		public void onRtcGetStarted();
		public void onRtcGetCompleted(ComPacket.RESULT result, Rtc rtc);
		public void onRtcSetStarted(Rtc rtc);
		public void onRtcSetCompleted(ComPacket.RESULT result, Rtc rtc);
	}

	public void setCuRfPaTable(int value, int index) {
		// The buffer holds four key bytes, then one value byte and one index byte. Each set call
		// advances the shared Offset.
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

	public void rtcGet() {
		for (IRtc listener : mListenersRtc) {
			listener.onRtcGetStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				mMsgQueueRtc = new ArrayBlockingQueue<ComPacket>(100);
				// This stays null when the command fails, so listeners then receive a null Rtc
				// together with the error.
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

	public void rtlStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalRtlStart();
			}
		}).start();
	}

	public void rtlStop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalRtlStop();
			}
		}).start();
	}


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
					// cfg is read from mCfg once, so the IDAM and DAM counts stay fixed for the
					// whole scan even if mCfg is replaced meanwhile. Without a configuration only
					// the CU is queried.
					mMsgQueueRtlGetAlarms = new ArrayBlockingQueue<ComPacket>(100);
					// The request holds a U16 handle at byte 0 and a U8 device type at byte 2.
					// Byte 3 is left at zero and txdata is reused for every device.
					byte[] txdata = new byte[4];
					ComPacket pkt;
					// CU
					DataConvert.setU16(0, txdata, 0);
					DataConvert.setU8(DeviceType.CU.value(), txdata, 2);
					pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS_AND_MEASURES, txdata, mMsgQueueRtlGetAlarms, 5000);
					// The reply must echo handle and device type in its first three bytes. A
					// mismatch aborts the whole scan with WRONG_REPLY, and no further devices are
					// queried.
					for (int i=0; i<3; i++) {
						if (txdata[i] != pkt.getData()[i]) {
							throw new ComException(RESULT.WRONG_REPLY);
						}
					}
					for (IRtl listener : mListenersRtl) {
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
							// The reply holds an alarm byte at 3 and a U32 timestamp at 4, then
							// signed tenths: current at 8 and temperature at 10. A raw -125 gives
							// -12.5.
							AlarmsIdam alarms = new AlarmsIdam(pkt.getData()[3]);
							Rtc rtc = new Rtc(DataConvert.getU32(pkt.getData(), 4));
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
							// Voltage is read unsigned in thousandths, so a raw 3300 gives 3.3. Ri
							// is read unsigned in tenths.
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
	 * The packet is sent without waiting for a reply, so the return value only tells whether Com
	 * accepted it.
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
	 * Discovery opens the device with the same CMD_CONFIG_START used for configuration and shares
	 * the config queue. Only the status set afterwards differs.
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

}
