/*
 * Drives a test fixture over a USB link, one request and one reply per call. Commands for the
 * fixture itself go straight into a Pkt. Commands for a device over radio are built in a byte
 * buffer as the device uid, then a BmPktHeader and optional payload, and are wrapped in a
 * send-and-receive RF packet. Each method sends, takes the next packet recvPkt returns within a
 * fixed wait limit, checks its length and echoed command, and throws IOException on no or wrong
 * reply; getAnalogValues alone returns null instead. Nothing here serializes calls on the shared
 * mCom.
 */
package com.ixnorel.bm4.test.ctrl;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.test.model.AnalogValues;
import com.ixnorel.bm4.test.model.ForceIo;
import com.ixnorel.bm4.test.model.Pkt;
import com.ixnorel.bm4.test.model.PktAnnounce;
import com.ixnorel.bm4.test.model.PktDamInfo;
import com.ixnorel.bm4.test.model.PktForceIo;
import com.ixnorel.bm4.test.model.PktIdamInfo;
import com.ixnorel.common.lib.DataConvert;

import java.io.IOException;

public class Bm4TestCtrl
{
    private final ComUsb   mCom;
    
    public Bm4TestCtrl( ComUsb com )
    {
        mCom = com;
    }

    /**
     * Sends nine bytes, one per argument in parameter order, 0x01 for true and 0x00 for false;
     * with only pwrOn and extNtc10k true the payload is 01 00 00 00 00 00 00 00 01.
     */
    public void setOutputs(boolean pwrOn, boolean spare, boolean clampVoutSelN1, boolean clampVoutSelN2, boolean clampVoutSelP1, boolean clampVoutSelP2, boolean damSupply100m, boolean damSupply0m, boolean extNtc10k) throws IOException
    {
        byte[] data = new byte[9];
        data[0] = pwrOn ? (byte) 0x01 : (byte) 0x00;
        data[1] = spare ? (byte) 0x01 : (byte) 0x00;
        data[2] = clampVoutSelN1 ? (byte) 0x01 : (byte) 0x00;
        data[3] = clampVoutSelN2 ? (byte) 0x01 : (byte) 0x00;
        data[4] = clampVoutSelP1 ? (byte) 0x01 : (byte) 0x00;
        data[5] = clampVoutSelP2 ? (byte) 0x01 : (byte) 0x00;
        data[6] = damSupply100m ? (byte) 0x01 : (byte) 0x00;
        data[7] = damSupply0m ? (byte) 0x01 : (byte) 0x00;
        data[8] = extNtc10k ? (byte) 0x01 : (byte) 0x00;

        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SET_OUTPUT, data));

        // Only the arrival of a reply is checked; its content is ignored, so any packet counts as
        // success.
        Pkt pkt = mCom.recvPkt(200+50);
        if (pkt == null)
        {
            throw new IOException("No reply");
        }
    }

    public AnalogValues getAnalogValues() throws IOException
    {
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_GET_ANALOG));

        Pkt pkt = mCom.recvPkt(200 + 50);

        // Unlike the other methods, a missing or short reply yields null rather than an exception,
        // so callers must test for null.
        if (pkt == null)
        {
            return null;
        }

        if (pkt.getData().length < AnalogValues.SIZE_OF_BYTE_BUFFER)
        {
            return null;
        }

        return new AnalogValues(pkt.getData(), 0);
    }

    public PktDamInfo getDamInfo(final long uid) throws IOException
    {
        // Send command
        byte[] buff = new byte[16]; // RF packet size
        DataConvert.Offset offset = new DataConvert.Offset();

        // The target uid goes first; the same Offset object is then handed to the header write, so
        // the header lands after the uid.
        DataConvert.setU32(uid, buff, offset);

        // ------------------------------
        // BM4
        // ------------------------------
        final BmPktHeader bmPktHeaderReq = new BmPktHeader(BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO, 0);
        // Header length 0 means no payload follows the header; the unused rest of the 16-byte
        // buffer stays zero.
        bmPktHeaderReq.setByteBuffer(buff, offset);
        // ------------------------------

        // Get reply
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buff));


        // The wait limit here is 500, twice the 250 used by the direct fixture commands.
        final Pkt pkt = mCom.recvPkt(250 + 250);
        
        if (pkt == null)
        {
            throw new IOException("No reply");
        }

        // Check reply
        if (pkt.getData().length < PktDamInfo.SIZE_OF_BYTE_BUFFER)
        {
            throw new IOException("Wrong reply");
        }

        // Parsing starts at index 0 of the reply data and runs only after the length check above.
        // A reply whose header echoes a different command is rejected, so a stray reply to another
        // request is not mistaken for this one.
        PktDamInfo pktDamInfo = new PktDamInfo(pkt.getData(), 0);

        if (pktDamInfo.getBmPktHeader().getCmd() != BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO)
        {
            throw new IOException("Wrong reply");
        }

        return pktDamInfo;
    }
    
    /**
     * Same exchange as getDamInfo, differing only in the request command, the reply type and the
     * expected echoed command.
     */
    public PktIdamInfo getIdamInfo(final long uid) throws IOException
    {
        // Send command
        byte[] buff = new byte[16]; // RF packet size
        DataConvert.Offset offset = new DataConvert.Offset();

        DataConvert.setU32(uid, buff, offset);

        // ------------------------------
        // BM4
        // ------------------------------
        final BmPktHeader bmPktHeaderReq = new BmPktHeader(BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO, 0);
        bmPktHeaderReq.setByteBuffer(buff, offset);
        // ------------------------------

        // Get reply
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buff));


        final Pkt pkt = mCom.recvPkt(250 + 250);
        
        if (pkt == null)
        {
            throw new IOException("No reply");
        }

        // Check reply
        if (pkt.getData().length < PktIdamInfo.SIZE_OF_BYTE_BUFFER)
        {
            throw new IOException("Wrong reply");
        }

        PktIdamInfo pktIdamInfo = new PktIdamInfo(pkt.getData(), 0);

        if (pktIdamInfo.getBmPktHeader().getCmd() != BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO)
        {
            throw new IOException("Wrong reply");
        }

        return pktIdamInfo;
    }
    

    public PktAnnounce discoverDevice() throws IOException
    {
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_DISCOVER_DEVICE));

        // Discovery sends no uid and uses the longest wait, 6000. The reply must carry
        // CMD_ANNOUNCE rather than an echo of the request.
        final Pkt pkt = mCom.recvPkt(6000);
        
        if (pkt == null)
        {
            throw new IOException("No reply");
        }

        // Check reply
        if (pkt.getData().length < PktAnnounce.SIZE_OF_BYTE_BUFFER)
        {
            throw new IOException("Wrong reply");
        }

        PktAnnounce pktAnnounce = new PktAnnounce(pkt.getData(), 0);

        if (pktAnnounce.getBmPktHeader().getCmd() != BmPktHeader.CMD.CMD_ANNOUNCE)
        {
            throw new IOException("Wrong reply");
        }

        return pktAnnounce;
    }

    public void forceIo(long uid, ForceIo.LedState ledState, ForceIo.TempSwitchState tempSwitchState) throws IOException
    {

        // The buffer is larger than the 16 bytes of the payload-free requests so the ForceIo
        // payload fits after the header.
        byte[] buff = new byte[18]; // RF packet size
        DataConvert.Offset offset = new DataConvert.Offset();

        DataConvert.setU32(uid, buff, offset);

        // ------------------------------
        // BM4
        // ------------------------------
        final BmPktHeader bmPktHeaderReq = new BmPktHeader(BmPktHeader.CMD.CMD_TEST_FORCE_IO, ForceIo.SIZE_OF_BYTE_BUFFER);
        // The header's length field is ForceIo.SIZE_OF_BYTE_BUFFER, announcing the payload that
        // the next write places using the same offset.
        bmPktHeaderReq.setByteBuffer(buff, offset);
        // ------------------------------
        new ForceIo(ledState, tempSwitchState).setByteBuffer(buff, offset);
        // Get reply
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buff));

        final Pkt pkt = mCom.recvPkt(500);
        
        if (pkt == null)
        {
            throw new IOException("No reply");
        }

        // Check reply

        if (pkt.getData().length < PktForceIo.SIZE_OF_BYTE_BUFFER)
        {
            throw new IOException("Wrong reply");
        }

        // A fresh Offset starts parsing at the first byte of the reply. The parsed packet serves
        // only the command check below, and nothing is returned.
        PktForceIo pktForceIo = new PktForceIo(pkt.getData(), new DataConvert.Offset());

        if (pktForceIo.getBmPktHeader().getCmd() != BmPktHeader.CMD.CMD_TEST_FORCE_IO)
        {
            throw new IOException("Wrong reply");
        }
    }

    public void startRiMeasurement(long uid) throws IOException
    {
        byte[] buff = new byte[16]; // RF packet size
        DataConvert.Offset offset = new DataConvert.Offset();

        DataConvert.setU32(uid, buff, offset);

        // ------------------------------
        // BM4
        // ------------------------------
        final BmPktHeader bmPktHeaderReq = new BmPktHeader(BmPktHeader.CMD.CMD_START_RI_MEAS, 0);
        bmPktHeaderReq.setByteBuffer(buff, offset);
        // ------------------------------

        // Get reply
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buff));

        final Pkt pkt = mCom.recvPkt(500);
        
        if (pkt == null)
        {
            throw new IOException("No reply");
        }

        // Check reply

        if (pkt.getData().length < 24)
        {
            throw new IOException("Wrong reply");
        }

        offset = new DataConvert.Offset();
        // Parsed only to move the offset past the RF header
        new RfPktHeader(pkt.getData(), offset);
        // Only the BM header's command is checked; any bytes after it in the reply are ignored.
        BmPktHeader bmPktHeaderRep = new BmPktHeader(pkt.getData(), offset);

        if (bmPktHeaderRep.getCmd() != BmPktHeader.CMD.CMD_START_RI_MEAS)
        {
            throw new IOException("Wrong reply");
        }
    }
}
