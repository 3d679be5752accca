/*
 * Talks to a USB device over libusb bulk transfers, using one libusb context created in the static
 * initializer and shared by every instance. discover finds a vendor and product id match and sets
 * configuration 1 and interface 0. It sends a reset packet, drains stale input and sends a
 * discover packet, and a non-empty reply becomes a ComUsb holding the parsed descriptor and the
 * device pointer. The probe handle is closed first, so callers must call open before sendPkt or
 * recvPkt. Transfers use endpoint 0x02 out and 0x82 in.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.ctrl;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.Pkt;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.libusb.Libusb;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComUsb
{
	private static Logger sLog = Logger.getLogger(ComUsb.class.toString());
	
	//
	// USB context
	//
	private static PointerByReference sRefCtx = null;
	static
	{
		sRefCtx = new PointerByReference();
		Libusb.libusb_init(sRefCtx);
		if (CfgSw.isDevelopperMode())
		{
			Libusb.LibusbVersion version = Libusb.libusb_get_version();
			System.out.println(version);
		}
		if(CfgSw.isDevelopperMode())
			Libusb.libusb_set_debug(sRefCtx.getValue(), 3);
		else
			Libusb.libusb_set_debug(sRefCtx.getValue(), 3);
	}
	
	/**
	 * Returns the first matching device that answers the discover packet, or null if none does.
	 * Devices failing any step are skipped, and a handle that was opened is closed first.
	 */
	public static ComUsb discover(int vid, int pid)
	{
		if (sRefCtx == null)
			return null;
		
		PointerByReference refDevices = new PointerByReference();
		
		
		// Read the USB device list
		int count = Libusb.libusb_get_device_list(sRefCtx.getValue(), refDevices);
		// Iterate over the devices and print some details
		int r=0;
		for (Pointer device : refDevices.getValue().getPointerArray(0, count))
	    {
	        Libusb.UsbDeviceDescriptor descriptor = new Libusb.UsbDeviceDescriptor();
	        r = Libusb.libusb_get_device_descriptor(device, descriptor);
	        if (r != 0)
	            continue;
	        if (CfgSw.isDevelopperMode())
	        	System.out.println("Found device: " + descriptor);
	        //
	        // Check if it is our device
	        //
	        if (descriptor.idVendor != vid || descriptor.idProduct != pid)
	        	continue;
	        //
	        // It is our guy, so interrogate
	        //
	        PointerByReference refHandle = new PointerByReference();
	        r = Libusb.libusb_open(device, refHandle);
	        if (r != 0)
	        	continue;
	        //
	        // Take control of the device at the OS level
	        //
	        r = Libusb.libusb_set_configuration(refHandle.getValue(), 1); //TODO Check the use of Configuration number
	        // After a successful open, every failing step closes the handle before moving to the
	        // next device.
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
	        //
	        // Communication with CU
	        //
	        ComPacket pkt = new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU);
	        IntByReference len = new IntByReference();
	        byte[] rxData = new byte[64];
	                
	        //
	        // Clear all previous pending segments
	        //
            ComPacket pktReset = new ComPacket(ComPacket.CMD.CMD_RESET_CONNECTION);

	        // The reset packet gets a 100 ms timeout; if it fails, the handle is closed and the
	        // device skipped.
	        r = sendData(refHandle.getValue(), ByteBuffer.wrap(pktReset.getBuffer()), pktReset.getBuffer().length, len, 100);
	
            if (r!=0)
            {
                 sLog.log(Level.INFO,"Reset connection error: "+pkt);
                Libusb.libusb_close(refHandle.getValue());
                continue;
            }

            //Je vide le buffer cependant però
            while((r = recvData(refHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, len,100) ) == 0)
            {
                // Each leftover segment is only logged. The loop ends at the first failing read,
                // normally a 100 ms timeout, so stale data cannot be taken as the discover reply.
                sLog.log(Level.FINE,"Old segment, len: "+len.getValue()+", bytes: "+DataConvert.u8ArrayToHexString(rxData, 0, len.getValue()));
            }
	        //
	        // Send Discover packet
	        //
	        r = sendData(refHandle.getValue(), ByteBuffer.wrap(pkt.getBuffer()), pkt.getBuffer().length, len, 1000);
	        if (r!=0)
	        {
	        	Libusb.libusb_close(refHandle.getValue());
	        	continue;
	        }
	        sLog.log(Level.FINE,"Sent "+len.getValue()+"bytes: ");
	        //
	        // Get reply
	        //
	        r = recvData(refHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, len, 100);
	        // The handle is closed whatever the result; open later reopens the device from the
	        // stored pointer.
	        Libusb.libusb_close(refHandle.getValue());
	        sLog.log(Level.FINE,"ERR:"+r+", Recv "+len.getValue()+"bytes: ");

	        // A reply counts only if the read succeeded with at least one byte. The descriptor is
	        // parsed starting at offset 4 of the receive buffer.
	        if (r==0 && len.getValue()>0)
	        {
	        	DiscoverDescriptor desc = new DiscoverDescriptor();
	        	desc.initFromByteBuffer(rxData, 4);
	        	return new ComUsb(desc, device);
	        }
	    }
		return null;
	}
	
	/**
	 * mRefHandle is non-null exactly while the device is open, and open and close keep that rule
	 * under the instance lock.
	 */
	private final Pointer mDevice;
	private final DiscoverDescriptor mDescriptor;
	private PointerByReference mRefHandle;
	
	public ComUsb(DiscoverDescriptor descriptor, Pointer device)
	{
		mDescriptor = descriptor;
		mDevice = device;
		
	}
	

    /**
     * Both are endpoint 2; the 0x80 bit marks the IN direction under the USB standard.
     */
    private static final byte EP_OUT = 0x02;
    private static final byte EP_IN  = (byte) 0x82;

	/**
	 * Returns false without reopening when already open or when no device pointer is held. On any
	 * libusb failure the handle is closed and reset, so the object stays closed.
	 */
	public synchronized boolean open()
	{
		if (mDevice == null)
			return false;
		if (mRefHandle != null)
			return false;
		mRefHandle = new PointerByReference();
        int r = Libusb.libusb_open(mDevice, mRefHandle);
        if (r != 0)
        {
        	mRefHandle = null;
        	return false;
        }
        r = Libusb.libusb_set_configuration(mRefHandle.getValue(), 1); //TODO TEST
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
	
	/**
	 * Repeated calls do nothing once the handle is null.
	 */
	public synchronized void close()
	{
		if (mRefHandle != null)
		{
			Libusb.libusb_close(mRefHandle.getValue());
			mRefHandle=null;
		}
	}

    /**
     * Makes up to two attempts, each draining stale input with 10 ms reads and then writing with a
     * 1000 ms timeout. A failed write closes and reopens the device before retrying. It returns
     * false if reopening fails or the second write also fails.
     */
    public boolean sendPkt(Pkt pkt)
    {
    	if (mRefHandle == null)
    		return false;
    	for (int i = 0; i < 2; ++i)
    	{
	        IntByReference segLen = new IntByReference();
	        byte[] rxData = new byte[64];
	        int r;
	        // Clear all
	        while((r = recvData(mRefHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, segLen, 10)) == 0 )
	        {
	        	sLog.log(Level.FINE,"Old segment, len: "+segLen.getValue()+", bytes: "+DataConvert.u8ArrayToHexString(rxData, 0, segLen.getValue()));
	        }
	        //
	        // Send packet
	        //
	        r = sendData(mRefHandle.getValue(), ByteBuffer.wrap(pkt.getBuffer()), pkt.getBuffer().length, segLen, 1000);
	        if (r==0)
	        {
	        	sLog.log(Level.FINE,"Pkt sent: "+pkt+" [len="+segLen.getValue()+"]");
	        	return true;
	        }
	        else
	        {
	        	sLog.log(Level.INFO,"Pkt send error: "+pkt);
	        	close();
	        	if (!open())
	        		return false;
	        	continue;
	        }
    	}
    	return false;
    }

	//Return null on error
	public synchronized Pkt recvPkt(int timeout)
	{
    	if (mRefHandle == null)
    		return null;
        byte[] rxData = new byte[64];
        IntByReference len = new IntByReference();
		int r = recvData(mRefHandle.getValue(), ByteBuffer.wrap(rxData), rxData.length, len, timeout);
		if (r != 0)
		{
			// -7: libusb timeout error code
			if (r == -7)
				sLog.log(Level.INFO,"Rx timeout");
			else 
				sLog.log(Level.INFO,"Rx error"+r);
			return null;
		}
		return new Pkt(rxData);
	}

    /**
     * sendData and recvData are static synchronized, so transfers from all instances and from
     * discover hold the class lock, one at a time.
     */
    private static synchronized int sendData(Pointer handle, ByteBuffer buffer, int bufferSize, IntByReference actualLen, int timeout)
    {
        return transferData(handle, EP_OUT, buffer, bufferSize, actualLen, timeout);
    }

    
    private static synchronized int recvData(Pointer handle, ByteBuffer buffer, int bufferSize, IntByReference actualLen, int timeout)
    {
        return transferData(handle, EP_IN, buffer, bufferSize, actualLen, timeout);
    }

    /**
     * actualLen receives the number of bytes libusb moved. The return value is 0 on success or a
     * negative libusb error code.
     */
    private static int transferData(Pointer handle, byte endPoint, ByteBuffer buffer, int bufferSize, IntByReference actualLen,int timeout)
    {
        return Libusb.libusb_bulk_transfer(handle, endPoint, buffer, bufferSize, actualLen, timeout);
    }

	@Override
	public String toString()
	{
		// Bus number and device address come from libusb for the stored device pointer.
		return "USB bus "+Libusb.libusb_get_bus_number(mDevice)+":"+Libusb.libusb_get_device_address(mDevice)+", "+mDescriptor.toString();
	}
}
