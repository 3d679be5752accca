/*
 * Implements the CU link over USB using libusb bulk transfers on endpoint 2. A static initializer
 * creates one libusb context that every instance shares. discover() scans devices with the given
 * vendor and product ids, resets and flushes each free one, sends a discovery request and wraps
 * each reply in a new ComUsb. connect() opens the device, drains stale input and starts run(),
 * which rebuilds packets from 32-byte reads and hands them to listeners. The broadcast methods
 * open and close the handle around each call, so they fail while a connection holds it.
 */
package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.libusb.Libusb;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComUsb extends Com implements Runnable
	{
	// libusb handles
	private static PointerByReference sRefCtx = null;
	/**
	 * Non-null exactly while the device is open. openDevice() refuses to open again while it is
	 * set, and closeDevice() clears it.
	 */
	private PointerByReference mRefHandle;

	// used to keep references of enumerated devices
	private final Pointer mDevice;

	// Own logger
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.ComUsb");

	// packet decoder state machine
	private static final int RX_STATE_INIT = 0;
	private static final int RX_STATE_GET_CMD_AND_LEN = 1;
	private static final int RX_STATE_GET_DATA = 2;
	/**
	 * Touched only by the reader thread in run(), so it needs no synchronization.
	 */
	private int mRxState;

	// libusb Bulk endpoint defs
	private static final byte EP_OUT = (byte) 0x02;
	/**
	 * Bit 7 set marks an IN endpoint (device to host) in USB endpoint addressing, so both
	 * constants name endpoint 2 in opposite directions.
	 */
	private static final byte EP_IN = (byte) 0x82;

	// USB receive buffer size
	private static final int RECV_BUFF_SIZE = 64;

	// Task control
	private enum TASK_STATE {NO_TASK, RUNNING, KILL_REQ, KILLED};
	/**
	 * connect() and disconnect() spin-wait on this value while the reader thread changes it, so it
	 * must be volatile.
	 */
	private volatile TASK_STATE mThreadStatus = TASK_STATE.NO_TASK;

	// Library init code, called once by Java VM at class initialization
	//------------------------------------------------------------------------------------------------------------------
	static
		{
		// Static code of class called once before instantiation of methods to init libusb
		sRefCtx = new PointerByReference();
		// Fills sRefCtx once per class load; every later libusb call passes sRefCtx.getValue() as
		// the context.
		Libusb.libusb_init(sRefCtx);

		// Print libusb version in dev mode
		if( CfgSw.isDevelopperMode() )
			{
			Libusb.LibusbVersion version = Libusb.libusb_get_version();
			System.out.println(version);
			}

		// Set libusb debug level
		if (CfgSw.isDevelopperMode())
			Libusb.libusb_set_debug(sRefCtx.getValue(), 3);
		else
			Libusb.libusb_set_debug(sRefCtx.getValue(), 3);
		}

	// Discover all computer cards
	//------------------------------------------------------------------------------------------------------------------
	public static void discover(int vendorId, int productId, List<Cu.IDiscoverCu> listeners)
		{
		int r;

		// Returns without calling any listener, so listeners see no device in this case.
		if (sRefCtx == null)
			return;

		// Get the list of USB devices visible on the system
		PointerByReference refDevices = new PointerByReference();

		// cnt is the number of entries, and getPointerArray reads exactly that many pointers from
		// the returned list.
		int cnt = Libusb.libusb_get_device_list(sRefCtx.getValue(), refDevices);

		Pointer devices[] = refDevices.getValue().getPointerArray(0, cnt);

		for (Pointer device : devices)
			{
			Libusb.UsbDeviceDescriptor descriptor = new Libusb.UsbDeviceDescriptor();
			r = Libusb.libusb_get_device_descriptor(device, descriptor);
			if (r != 0)
				continue;

			// Only our vendor / product id
			if (descriptor.idVendor != vendorId || descriptor.idProduct != productId)
				continue;

			// Open device to check if it's free
			PointerByReference refHandle = new PointerByReference();
			// A device that cannot be opened, for example one already claimed by another handle,
			// is skipped without notice.
			r = Libusb.libusb_open(device, refHandle);
			if (r != 0)
				continue;

			// Configuration 1 and interface 0 must be set and claimed before any bulk transfer on
			// the handle.
			r = Libusb.libusb_set_configuration(refHandle.getValue(), 1);
			if (r != 0)
				{
				Libusb.libusb_close(refHandle.getValue());
				continue;
				}

			r = Libusb.libusb_claim_interface(refHandle.getValue(), 0);
			if (r != 0)
				{
				Libusb.libusb_close(refHandle.getValue());
				continue;
				}

			// ask card descriptor
			ComPacket pkt = new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU);

			IntByReference len = new IntByReference();
			byte[] rxData = new byte[RECV_BUFF_SIZE];
			
			// Remove old segments
			ComPacket pktReset = new ComPacket(ComPacket.CMD.CMD_RESET_CONNECTION);
			// The reset is sent first so the CU drops partly received data. The loop below then
			// reads and logs stale segments until a 100 ms read fails.
			r = sendData(refHandle.getValue(), ByteBuffer.wrap(pktReset.getBuffer()), pktReset.getBuffer().length, len, 100);
			if (r != 0)
				{
				sLog.log(Level.INFO, "Reset connection error: " + pkt);
				Libusb.libusb_close(refHandle.getValue());
				continue;
				}
			while (recvData(refHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, len, 100) == 0)
					sLog.log(Level.FINE, "Old segment, len: " + len.getValue() + ", bytes: " + DataConvert.u8ArrayToHexString(rxData, 0, len.getValue()));
			
			// The discovery request gets a 1000 ms send timeout, longer than the 100 ms used for
			// the reset.
			r = sendData(refHandle.getValue(), ByteBuffer.wrap(pkt.getBuffer()), pkt.getBuffer().length, len, 1000);
			if (r != 0)
				{
				Libusb.libusb_close(refHandle.getValue());
				continue;
				}

			sLog.log(Level.FINE, "Sent " + len.getValue() + "bytes: ");

			// Only this one read of up to 64 bytes is used. The descriptor is decoded from index
			// 4, past the 4-byte command and length header that run() also parses.
			r = recvData(refHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, len, 100);

			// Closed before the reply is examined; the ComUsb created below opens the device again
			// through connect() or the broadcast methods.
			Libusb.libusb_close(refHandle.getValue());

			sLog.log(Level.FINE, "ERR:" + r + ", Recv " + len.getValue() + "bytes: ");

			if (r == 0 && len.getValue() > 0)
				{
				DiscoverDescriptor desc = new DiscoverDescriptor();

				desc.initFromByteBuffer(rxData, 4);

				// Every listener gets its own ComUsb instance, all sharing the same device
				// pointer.
				for (Cu.IDiscoverCu listener : listeners)
						listener.onDiscoverCuFound(new ComUsb(desc, device));
				}
			}
		}

	// Class constructor
	//------------------------------------------------------------------------------------------------------------------
	public ComUsb(DiscoverDescriptor descriptor, Pointer device)
		{
		super(descriptor);
		mDevice = device;
		}

	// Connect device (also reconnect if needed)
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized boolean connect()
		{
		// Make sure to disconnect before
		disconnect();

		// Fails while a handle is still held, because disconnect() above closes the handle only
		// when the reader thread is running.
		if (!openDevice())
			return false;

		// Flush old data that were not received
		IntByReference len = new IntByReference();
		byte[] rxData = new byte[RECV_BUFF_SIZE];
		// Each read waits 100 ms, so the drain ends after the first 100 ms with no data.
		while (ComUsb.recvData(mRefHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, len, 100) == 0)
				sLog.log(Level.FINE, "Old segment, len: " + len.getValue() + ", bytes: " + DataConvert.u8ArrayToHexString(rxData, 0, len.getValue()));
		
		// Task init & launch
		Thread thread = new Thread(this);
		thread.setName("USB " + getConnectionName());
		thread.start();

		// Wait until listener thread is started
		while (mThreadStatus != TASK_STATE.RUNNING)
				QuietWrapper.sleep(10);

		return true;
		}

	// Disconnect a device, close all handles
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized void disconnect()
		{
		// Check if thread is started
		if (mThreadStatus != TASK_STATE.RUNNING)
			return;

		// Kill polling thread
		mThreadStatus = TASK_STATE.KILL_REQ;
		// run() sets KILLED on exit. Reads time out after 100 ms, so the wait normally ends within
		// about that, or about 1 s after a read error. The handle is closed only afterwards, so no
		// read runs on a closed handle.
		while (mThreadStatus == TASK_STATE.KILL_REQ)
				QuietWrapper.sleep(10);

		// Close device handle
		closeDevice();
		}

	//------------------------------------------------------------------------------------------------------------------
	private synchronized boolean openDevice()
		{
		if (mDevice == null)
			return false;

		if (mRefHandle != null)
			return false;

		// Open device
		mRefHandle = new PointerByReference();
		int r = Libusb.libusb_open(mDevice, mRefHandle);
		if (r != 0)
			{
			// Cleared on each failure path so that a later openDevice() can try again.
			mRefHandle = null;
			return false;
			}

		// Init device
		r = Libusb.libusb_set_configuration(mRefHandle.getValue(), 1);
		if (r != 0)
			{
			Libusb.libusb_close(mRefHandle.getValue());
			mRefHandle = null;
			return false;
			}

		r = Libusb.libusb_claim_interface(mRefHandle.getValue(), 0);
		if (r != 0)
			{
			Libusb.libusb_close(mRefHandle.getValue());
			mRefHandle = null;
			return false;
			}

		return true;
		}

	//------------------------------------------------------------------------------------------------------------------
	private synchronized void closeDevice()
		{
		// Safe to call twice; a second call finds the handle null and does nothing.
		if (mRefHandle != null)
			{
			Libusb.libusb_close(mRefHandle.getValue());
			mRefHandle = null;
			}
		}

	// Send a packet
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized boolean sendPacket(ComPacket pkt)
		{
		int r;
		IntByReference actualLen = new IntByReference();

		// Check if connection is established
		PointerByReference handle = mRefHandle;
		// A local copy is used so the whole send works on one handle reference.
		if (handle == null)
			return false;

		// A null packet sends nothing and counts as success.
		if (pkt == null)
			return true;

		// Send packet on comm port
		//---------------------------------------------------
		int txSourceIndex = 0;
		int txRemainCount = pkt.getBuffer().length - txSourceIndex;
		int txTryCount = 0;
		// Sized for the full packet; each pass copies only the unsent tail to its start. For a
		// 100-byte packet after 64 bytes went out, the next pass copies the last 36 bytes from
		// index 64.
		byte[] txData = new byte[txRemainCount];
		while (txRemainCount > 0)
			{
			// Copy current tx packet segment
			System.arraycopy(pkt.getBuffer(), txSourceIndex, txData, 0, txRemainCount);

			// Transmit it
			r = sendData(handle.getValue(), ByteBuffer.wrap(txData), txRemainCount, actualLen, 1000);
			// On a hard error the bytes libusb reports as moved still count, and the attempt is
			// charged to the try budget.
			if (r != 0 && r != -7) // LIBUSB_ERROR_TIMEOUT
				{
				sLog.log(Level.INFO, "Pkt send error " + r + ": " + pkt);
				txRemainCount -= actualLen.getValue();
				txSourceIndex += actualLen.getValue();
				// The post-increment compares the old value, so the loop breaks on the seventh
				// counted failure (value 6).
				if (txTryCount++ > 5)
					break;
				}
			else
				{
				// A timeout that moved no bytes shares the same try budget; a timeout that moved
				// some bytes just advances.
				if (r == -7 && actualLen.getValue() == 0 && txTryCount++ > 5)
					break;
				if (actualLen.getValue() != txRemainCount)
					sLog.log(Level.INFO, "Pkt send len error [" + r + "]: send " + actualLen.getValue() + ", tried " + txRemainCount);
				else
					sLog.log(Level.FINE, "Pkt segment sent:  [len=" + actualLen.getValue() + "]");

				txRemainCount -= actualLen.getValue();
				txSourceIndex += actualLen.getValue();
				}
			// Wait a bit for CU to process transmitted data
			if (txRemainCount > 0)
					QuietWrapper.sleep(10);
			}

		// Any unsent bytes make the call fail, even after partial progress.
		if (txRemainCount > 0)
			return false;

		// Transmission OK
		sLog.log(Level.FINE, "Pkt sent: " + pkt);
		return true;
		}

	// bootloaderCapable()
	// Returns False: this connection cannot be used by a bootloader
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isBootloaderCapable()
		{
		return false;
		}
	
	
	// sendPacketBroadcast() : opens the device, flushes old data and sends a single packet
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean sendPacketBroadcast(ComPacket pkt)
	    {
		// Fails while connect() holds the handle, since openDevice() refuses an open handle.
		if (!openDevice())
			return false;

		IntByReference segLen = new IntByReference();
		
		// Reset connection and flush old data that were not received
		ComPacket pktReset = new ComPacket(ComPacket.CMD.CMD_RESET_CONNECTION);
		// Same reset and drain as discover(), but each drain read waits 1000 ms, so the drain
		// lasts at least one second.
		int r = sendData(mRefHandle.getValue(), ByteBuffer.wrap(pktReset.getBuffer()), pktReset.getBuffer().length, segLen, 1000);
		if (r != 0)
			{
			sLog.log(Level.INFO, "Pkt send error: " + pkt);
			closeDevice();
			return false;
			}
		
		byte[] rxData = new byte[RECV_BUFF_SIZE];
		while (ComUsb.recvData(mRefHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, segLen, 1000) == 0)
				sLog.log(Level.FINE, "Old segment, len: " + segLen.getValue() + ", bytes: " + DataConvert.u8ArrayToHexString(rxData, 0, segLen.getValue()));
		
		// Send complete packet
		r = sendData(mRefHandle.getValue(), ByteBuffer.wrap(pkt.getBuffer()), pkt.getBuffer().length, segLen, 1000);
		if (r != 0)
			{
			sLog.log(Level.INFO, "Pkt send error: " + pkt);
			closeDevice();
			return false;
			}

		// Transmission OK
		closeDevice();
		sLog.log(Level.FINE, "Pkt sent: " + pkt + " [len=" + segLen.getValue() + "]");
		return true;
	    }

	// recvPacketBroadcast() : receives a single data segment
	// Returns null on timeout or receive error
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public ComPacket recvPacketBroadcast(int timeout)
		{
		if (!openDevice())
			return null;
		
		byte[] rxData = new byte[RECV_BUFF_SIZE];
		IntByReference segLen = new IntByReference();
		// A single read of up to 64 bytes, waiting the caller's timeout.
		int r = recvData(mRefHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, segLen, timeout);
		if (r != 0)
			{
			if (r == -7) // LIBUSB_ERROR_TIMEOUT
					sLog.log(Level.INFO, "Rx timeout");
			else
					sLog.log(Level.INFO, "Rx error" + r);

			closeDevice();
			return null;
			}
		closeDevice();

		// The whole 64-byte array is passed, including any bytes past segLen.
		return new ComPacket(rxData);
		}

	//------------------------------------------------------------------------------------------------------------------
	private static synchronized int sendData(Pointer handle, ByteBuffer buffer, int bufferSize, IntByReference actualLen, int timeout)
		{
		// static synchronized locks on ComUsb.class, so sends and reads of every instance,
		// including the reader thread, run one at a time; a send blocked up to 1000 ms delays all
		// reads.
		return transferData(handle, EP_OUT, buffer, bufferSize, actualLen, timeout);
		}

	//------------------------------------------------------------------------------------------------------------------
	private static synchronized int recvData(Pointer handle, ByteBuffer buffer, int bufferSize, IntByReference actualLen, int timeout)
		{
		return transferData(handle, EP_IN, buffer, bufferSize, actualLen, timeout);
		}

	//------------------------------------------------------------------------------------------------------------------
	private static int transferData(Pointer handle, byte endPoint, ByteBuffer buffer, int bufferSize, IntByReference actualLen, int timeout)
		{
		// Returns 0 on success or a negative libusb error code; actualLen receives the number of
		// bytes moved.
		return Libusb.libusb_bulk_transfer(handle, endPoint, buffer, bufferSize, actualLen, timeout);
		}

	// Receiver thread during started wait
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void run()
		{
		int segLenLeft;
		int dataLen = 0, dataWritten = 0;
		byte[] rxData;
		IntByReference transfered;
		ByteArrayOutputStream arrayOut = null;

		// Reset at each thread start so a partial packet from an earlier connection is not
		// continued.
		mRxState = RX_STATE_INIT;
		List<ComPacket> historyPackets = new ArrayList<>();
		List<byte[]> historySegments = new ArrayList<>();
		// Set only after the locals are ready; connect() waits for this value before returning.
		mThreadStatus = TASK_STATE.RUNNING;
		while(mThreadStatus == TASK_STATE.RUNNING)
			{
			// receive USB data. Blocks until rx has finished or if a timeout occurs.
			rxData = new byte[RECV_BUFF_SIZE/2];
			transfered = new IntByReference();
			int r = recvData(mRefHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, transfered, 100);
			if(CfgSw.isDevelopperMode())
				{
				historySegments.add(rxData);
				// Keeps at most the latest 65535 entries. Each read buffer is recorded, including
				// ones where nothing arrived.
				if(historySegments.size() > 65535)
					{
					historySegments.remove(0);
					}
				}
			// After a hard error the loop pauses 1 s, but any bytes reported with the error are
			// still parsed.
			if (r != 0 && r != -7) // LIBUSB_ERROR_TIMEOUT
				{
				sLog.log(Level.INFO, "Pkt recv error " + r);
				QuietWrapper.sleep(1000);
				if (transfered.getValue() <= 0)
					continue;
				}
			else if (transfered.getValue() <= 0)
				{
				// A timeout with no data just loops after 1 ms, so the status check runs about
				// every 100 ms.
				QuietWrapper.sleep(1);
				continue;
				}

			// Receive ok, at least one byte read
			segLenLeft = transfered.getValue();

			if(segLenLeft <= 0)
				continue;

			sLog.log(Level.FINE, "Received " + segLenLeft + "bytes: " + DataConvert.u8ArrayToHexString(rxData, 0, segLenLeft));

			// Receiver FSM
			//---------------------------------------------------
			int index = 0;
			// Example: a packet whose header says 36 data bytes spans 40 bytes. A 32-byte read
			// gives the 4 header bytes plus 28 data bytes, leaving the FSM in GET_DATA with
			// dataWritten 28, and the next read supplies the last 8.
			while (segLenLeft > 0)
				{
				switch (mRxState)
					{
					// Consumes no bytes; it only starts a new buffer, and the loop goes on with
					// the same bytes.
					case RX_STATE_INIT:
						arrayOut = new ByteArrayOutputStream();
						mRxState = RX_STATE_GET_CMD_AND_LEN;
						break;

					case RX_STATE_GET_CMD_AND_LEN:
						// The header may be split across reads; the else branch stores the partial
						// header and waits for the next segment.
						if (4 - arrayOut.size() <= segLenLeft)
							{
							// Get 4 first bytes : command and data length
							int toWrite = 4 - arrayOut.size();
							arrayOut.write(rxData, index, toWrite);
							segLenLeft -= toWrite;
							index += toWrite;

							// The data length is the U16 at header bytes 2 and 3.
							dataLen = DataConvert.getU16(arrayOut.toByteArray(), 2);
							dataWritten = 0;
							// A zero-length packet is complete with its header and is delivered at
							// once.
							if (dataLen == 0)
								{
								// no data follows, finish reception
								ComPacket pkt = new ComPacket(arrayOut.toByteArray());
								if(CfgSw.isDevelopperMode())
									{
									historyPackets.add(pkt);
									if(historyPackets.size() > 65535)
										{
										historyPackets.remove(0);
										}
									}
								// Listeners run on this reader thread, so a slow listener delays
								// further reads.
								for (Com.ICom listener : mListeners)
										listener.onPacketReceived(pkt);
								sLog.log(Level.FINE, "Pkt recv: " + pkt);

								mRxState = RX_STATE_INIT;
								}
							else
									mRxState = RX_STATE_GET_DATA;
							}
						else
							{
							// mRxBuffer must not receive more than 4 bytes
							arrayOut.write(rxData, index, segLenLeft);
							segLenLeft = 0;
							}
						break;

					case RX_STATE_GET_DATA:
						// Bytes after the end of this packet stay counted in segLenLeft and begin
						// the next packet in the same loop.
						if (dataLen - dataWritten <= segLenLeft)
							{
							// Last data, finish reception
							int toWrite = dataLen - dataWritten;
							arrayOut.write(rxData, index, toWrite);
							segLenLeft -= toWrite;
							index += toWrite;

							mRxState = RX_STATE_INIT;
							ComPacket pkt = new ComPacket(arrayOut.toByteArray());
							if(CfgSw.isDevelopperMode())
								{
								historyPackets.add(pkt);
								if(historyPackets.size() > 65535)
									{
									historyPackets.remove(0);
									}
								}
							for (Com.ICom listener : mListeners)
									listener.onPacketReceived(pkt);
							sLog.log(Level.FINE, "Pkt recv: " + pkt);
							}
						else
							{
							// mRxBuffer will not receive more data than expected
							arrayOut.write(rxData, index, segLenLeft);
							dataWritten += segLenLeft;
							segLenLeft = 0;
							}
						break;

					default:
						mRxState = RX_STATE_GET_CMD_AND_LEN;
						break;
					}
				}
			}

		// Setting KILLED releases disconnect(), which spins while the state is KILL_REQ.
		mThreadStatus = TASK_STATE.KILLED;
		}

	@Override
	public String getConnectionName()
		{
		// The name is built from the device's bus number and address.
		return "USB bus " + Libusb.libusb_get_bus_number(mDevice) + ":" + Libusb.libusb_get_device_address(mDevice);
		}
	
	@Override
	public String toString()
		{
		// getResource returns null when the icon is not on the classpath, so toString requires
		// that resource.
		String iconPath = getClass().getResource("/com/ixnorel/bm4/resources/images/usb.png").toString();
		return DataConvert.getHtmlIconWithTextOrizontal(iconPath, getConnectionName());
		}
	}
