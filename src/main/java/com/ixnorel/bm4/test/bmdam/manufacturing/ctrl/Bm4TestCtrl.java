package com.ixnorel.bm4.test.bmdam.manufacturing.ctrl;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.AnalogValues;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.ForceIo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.Pkt;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktAnnounce;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.common.lib.DataConvert;

import java.io.IOException;

/**
 * Test commands to the fixture over its USB link, as the first generation's
 * {@code test.ctrl.Bm4TestCtrl}: one packet sent, one reply awaited. Methods taking a uid carry a
 * radio request to the module in CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF.
 */
public class Bm4TestCtrl
{
    private final ComUsb mCom;

    public Bm4TestCtrl(ComUsb com)
    {
        mCom = com;
    }

    /**
     * One byte per output, 1 or 0, in parameter order.
     */
    public void setOutputs(boolean pwrEn, boolean pwr12En, boolean meas12En, boolean duEn, boolean clampInmOn, boolean clampNInOn, boolean clampPInOn, boolean rtuRiOn, boolean isRiShortCircuit) throws IOException
    {
        boolean[] outputs = { pwrEn, pwr12En, meas12En, duEn, clampInmOn, clampNInOn, clampPInOn, rtuRiOn, isRiShortCircuit };
        byte[] data = new byte[outputs.length];
        for (int i = 0; i < outputs.length; i++)
        {
            data[i] = outputs[i] ? (byte) 0x01 : (byte) 0x00;
        }
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SET_OUTPUT, data));

        if (mCom.recvPkt(200 + 50) == null)
        {
            throw new IOException("No reply");
        }
    }

    /**
     * Null when no reply or a short one.
     */
    public AnalogValues getAnalogValues() throws IOException
    {
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_GET_ANALOG));

        Pkt pkt = mCom.recvPkt(200 + 50);
        if (pkt == null || pkt.getData().length < AnalogValues.SIZE_OF_BYTE_BUFFER)
        {
            return null;
        }
        return new AnalogValues(pkt.getData(), 0);
    }

    public PktTestDamInfo getDamInfo(final long uid) throws IOException
    {
        Pkt pkt = sendRecvRf(uid, BmPktHeader.CMD.CMD_TEST_GET_DAM_INFO, new byte[0], 44);
        return new PktTestDamInfo(pkt.getData(), 0);
    }

    public PktTestIdamInfo getIdamInfo(final long uid) throws IOException
    {
        // RF and BM headers, RSSI, type and the 12 bytes of IDAM sample data with temperature
        Pkt pkt = sendRecvRf(uid, BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO, new byte[0], 38);
        return new PktTestIdamInfo(pkt.getData(), 0);
    }

    /**
     * Waits up to 6 s for the module in the fixture to announce itself.
     */
    public PktAnnounce discoverDevice() throws IOException
    {
        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_DISCOVER_DEVICE));

        final Pkt pkt = mCom.recvPkt(6000);
        if (pkt == null)
        {
            throw new IOException("No reply");
        }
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
        byte[] payload = new byte[ForceIo.SIZE_OF_BYTE_BUFFER];
        new ForceIo(ledState, tempSwitchState).setByteBuffer(payload, new DataConvert.Offset());
        sendRecvRf(uid, BmPktHeader.CMD.CMD_TEST_FORCE_IO, payload, 26);
    }

    public void startRiMeasurement(long uid) throws IOException
    {
        sendRecvRf(uid, BmPktHeader.CMD.CMD_START_RI_MEAS, new byte[0], 24);
    }

    /**
     * Writes the serial into the module, as the CU does (Cu.testBmDamSetSerial): the key word
     * 0xAEF12AC0, then the serial in a 24-byte field.
     */
    public void writeSerial(long uid, String serial) throws IOException
    {
        byte[] payload = new byte[28];
        DataConvert.Offset offset = new DataConvert.Offset();
        DataConvert.setU32(0xAEF12AC0L, payload, offset);
        DataConvert.setString(serial, payload, offset, 24);
        sendRecvRf(uid, BmPktHeader.CMD.CMD_SET_SERIAL, payload, 24);
    }

    /**
     * Sends uid, BM header and payload to the module and returns the reply, which must hold at
     * least minLength data bytes and, after its RF header, a BM header of the same command.
     */
    private Pkt sendRecvRf(long uid, BmPktHeader.CMD cmd, byte[] payload, int minLength) throws IOException
    {
        byte[] buff = new byte[4 + BmPktHeader.SIZE_OF_BYTE_BUFFER + payload.length];
        DataConvert.Offset offset = new DataConvert.Offset();
        DataConvert.setU32(uid, buff, offset);
        new BmPktHeader(cmd, payload.length).setByteBuffer(buff, offset);
        System.arraycopy(payload, 0, buff, offset.getValue(), payload.length);

        mCom.sendPkt(new Pkt(Pkt.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buff));

        final Pkt pkt = mCom.recvPkt(250 + 250);
        if (pkt == null)
        {
            throw new IOException("No reply");
        }
        if (pkt.getData().length < minLength)
        {
            throw new IOException("Wrong reply");
        }
        offset = new DataConvert.Offset();
        new RfPktHeader(pkt.getData(), offset);
        if (new BmPktHeader(pkt.getData(), offset).getCmd() != cmd)
        {
            throw new IOException("Wrong reply");
        }
        return pkt;
    }
}
