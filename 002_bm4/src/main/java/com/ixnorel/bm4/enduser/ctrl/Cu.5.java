package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.StreamResource;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.QuietWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each public operation runs on its own thread and reports only through the listener lists.
 * Copy-on-write lists let listeners be added or removed while a worker thread is iterating over
 * them.
 */
public class Cu implements Com.ICom, Runnable {
	private Com mCom = null;
	private BlockingQueue<ComPacket> mMsgQueueConfig = null;
	private LinkedBlockingQueue<ComPacket> mMsgQueueDataFile = null;
	private BlockingQueue<ComPacket> mMsgQueueWebserverFile = null;
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");
	private static volatile int[] $SWITCH_TABLE$com$ixnorel$bm4$enduser$model$ComPacket$RESULT;

	CopyOnWriteArrayList<IEthConfig> mListenersEthConfig= new CopyOnWriteArrayList<Cu.IEthConfig>();
	public static interface IEthConfig {
		public void onEthConfigGetFinished(RESULT error, CfgEth cfg);
		public void onEthSetConfigFinished(RESULT error, CfgEth cfg);
	}
	
	CopyOnWriteArrayList<IDataFile> mListenersDataFile= new CopyOnWriteArrayList<Cu.IDataFile>();

	CopyOnWriteArrayList<IWebserverFile> mListenersWebserverFile= new CopyOnWriteArrayList<Cu.IWebserverFile>();
	public static interface IWebserverFile {
		public void onWebserverFileWriteStarted();
		public void onWebserverFileNextFileStarted(String name);
		public void onWebserverFileWritten(String name, int filesize, int writtenBytes);
		public void onWebserverFileWriteFinished(RESULT error);
	}

	///////////////////////////////
	// UPDATE
	///////////////////////////////
	private ComPacket.RESULT internalUpdateCuStartUserCode(Com com) {
		RESULT error = RESULT.SUCCESS;
		int retries = 0;
		// A successful send returns SUCCESS. A ComException is retried up to five more times.
		// After the sixth failure its error is only logged, and the value returned is the one
		// recorded on earlier attempts.
		while (true) {
			try {
				// Drop any pending broadcast packet before sending the command.
				while (com.recvPacketBroadcast(5) != null) {
				}
				// The payload is the descriptor UID as a U32, so the broadcast reply can be
				// matched to this unit.
				byte[] buffer = new byte[4];
				DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
				internalSendCmdBroadcast(com, ComPacket.CMD.CMD_UPDATE_CU_START_USER_CODE, buffer, 2000);
				// Reset after a retried attempt succeeds, so an error recorded by an earlier
				// attempt is not returned.
				error = RESULT.SUCCESS;
			} catch (ComException e) {
				sLog.log(Level.INFO, "Update CU start user code error: " + e.getError());
				if (++retries <= 5) {
					// Case 8 keeps the first error already recorded and retries after 100 ms. Any
					// other error overwrites it and retries after 300 ms.
					switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$ComPacket$RESULT()[e.getError().ordinal()]) {
					case 8:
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
					// The reply starts with the U32 UID, and the config follows from offset 4. On
					// a UID mismatch, listeners get WRONG_REPLY together with an empty CfgEth. On
					// a ComException they get null instead.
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
					
					// 4 bytes of UID leave 49 bytes for the fields written by cfg.setByteBuffer.
					byte[] buffer = new byte[53];
					DataConvert.Offset offset = new DataConvert.Offset();
					DataConvert.setU32(com.getDescriptor().getUid(), buffer, offset);
					cfg.setByteBuffer(buffer, offset);
					pkt= internalSendCmdBroadcast(com, ComPacket.CMD.CMD_SET_ETH_CONFIG, buffer, 1000);
					
					// A successful reply only has its UID checked. Listeners then get this freshly
					// built CfgEth. After a ComException they get the cfg that was sent.
					CfgEth cfgReply = new CfgEth();
					if (DataConvert.getU32(pkt.getData(), 0) != com.getDescriptor().getUid()) {
						error= RESULT.WRONG_REPLY;
					}
					for (IEthConfig listener: mListenersEthConfig) {
						listener.onEthSetConfigFinished(error, cfgReply);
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
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileGetListStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each list request starts a new queue, so packets left over from an earlier
				// transfer are not read as entries.
				mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
				ComPacket pktRx;
				DataFile dataFile;
				
				try {
					pktRx = internalSendCmd(ComPacket.CMD.CMD_DF_GET_LIST, null, mMsgQueueDataFile, 10000);
					if (pktRx == null) {
						sLog.log(Level.INFO, "No reply");
					}
					// Each entry packet is a U32 size followed by len-4 bytes of path, and a
					// zero-length packet ends the list. If no reply arrives, or 4 s pass with no
					// next entry, the method returns without calling onDataFileGetListFinished.
					while (true) {
						if (pktRx == null) {
							return;
						}
						if (pktRx.getLen() > 0) {
							long size = DataConvert.getU32(pktRx.getData(), 0);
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
						listener.onDataFileGetListFinished(ComPacket.RESULT.EXCEPTION_QUEUE_INTERRUPTED);
					}
					return;
				}
			}
		}).start();
	}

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

	public void dataFileDelete(final DataFile dataFile) {
		for (IDataFile listener: mListenersDataFile) {
			listener.onDataFileDeleteStarted(dataFile);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] txBuffer;
				try {
					// The buffer is one byte longer than the name's character count.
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
	 * Runs on the caller's thread, calls no listeners, and returns null on any ComException.
	 */
	public CfgSystem dataFileGetConfigBlocking(final DataFile dataFile) {
		
		mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
		byte[] configBuffer;

		// The request layout is U32 start, U32 end, then the name plus one byte. For example, a
		// 4-character name gives 4 + 4 + 5 = 13 bytes.
		byte[] txBuffer = new byte[4 + 4 + dataFile.getName().length() + 1];
		Offset txOffset = new Offset();

		// Read the whole configuration in a single request.
		DataConvert.setU32(0L, txBuffer, txOffset);
		// The requested end must match the size of configBuffer below. Change both together here
		// and in dataFileGetConfig.
		DataConvert.setU32(19780L, txBuffer, txOffset);
		DataConvert.setString(dataFile.getName(), txBuffer, txOffset, txBuffer.length);

		try {
			ComPacket pktTx = new ComPacket(ComPacket.CMD.CMD_DF_GET_CONFIG, txBuffer);
			mCom.sendPacket(pktTx);
			int length;
			int offset = 0;
			configBuffer = new byte[19780];
			int left = configBuffer.length;
			// Segments are appended in arrival order. The loop ends when all 19780 bytes are
			// filled, for example 8192 + 8192 + 3396, or when an empty segment arrives, which
			// leaves the unfilled tail as zeros.
			while (left > 0) {
				ComPacket pktRx;
				try {
					// The timeout applies to each segment, not to the whole transfer. An interrupt
					// is reported as NOREPLY.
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
				// Rejects a segment larger than the space left or than its own data array, so the
				// arraycopy cannot overrun.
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
	 * Same protocol as dataFileGetConfigBlocking, but runs on its own thread. Listeners get a
	 * progress update after every segment.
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
					// There is no size limit here: the loop runs until an empty segment arrives.
					// offset counts the bytes received so far and is passed to listeners along
					// with start and end.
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
							// Slots are parsed in 32-byte steps. Leftover bytes are only in the
							// raw data passed to listeners: a 100-byte segment gives 3 slots plus
							// 4 bytes.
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
	 * Sends the command without waiting for a reply and without replacing the data-file queue.
	 */
	public void dataFileTerminateTransfer() {
		ComPacket pktTx;
		pktTx = new ComPacket(ComPacket.CMD.CMD_DF_TERMINATE_TRANSFER);
		mCom.sendPacket(pktTx);
	}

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
		for (IWebserverFile listener: mListenersWebserverFile) {
			listener.onWebserverFileWriteStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				RESULT result;
				// Every write session starts with new 100-entry queues. internalConfigStop runs
				// whether the start succeeded or a file failed.
				mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
				result = internalConfigStart();
				if (result == RESULT.SUCCESS) {
					try {
						byte[] txBuffer;
						int length;
						mMsgQueueWebserverFile = new ArrayBlockingQueue<ComPacket>(100);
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
								// InputStream.available() is only an estimate of the bytes
								// readable without blocking, so filesize reported to listeners can
								// differ from writtenBytes.
								available = file.getInputStream().available();
								filesize = available;
								writtenBytes = 0;
								while (true) {
									// The file is sent in chunks of up to 512 bytes, each as a
									// separate WRITE command. For example, a 1300-byte file goes
									// as 512, 512 and 276.
									byte[] buffer = new byte[512];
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
						for (IWebserverFile listener: mListenersWebserverFile) {
							listener.onWebserverFileWriteFinished(e.getError());
						}
					}
				}
				// After a ComException, listeners have already had onWebserverFileWriteFinished
				// with that error. They are called again here with the stop result.
				result = internalConfigStop();
				for (IWebserverFile listener: mListenersWebserverFile) {
					listener.onWebserverFileWriteFinished(result);
				}
			}
		}).start();
	}
}
