package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgEmail;
import com.ixnorel.bm4.enduser.model.CfgSms;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends test commands and device queries through mCom. Each test exchange runs on its own
 * short-lived thread and hands exactly one result back through a local queue. The caller waits up
 * to 10 s for it, while the thread waits only 1000 ms (or 100 ms) for the reply. Only one RF
 * exchange should be in flight at a time, because each one replaces the shared mMsgQueueSendRf.
 */
public class Cu implements Com.ICom, Runnable {

    private Com mCom = null;
    private BlockingQueue<ComPacket> mMsgQueueSendRf = null;
    /**
     * Created once and cleared before every single-packet request, so a reply left over from an
     * earlier request is not taken as the answer.
     */
    private BlockingQueue<ComPacket> mMsgGetBmDamTestInfo = new LinkedBlockingQueue<>();

    /**
     * Log configuration must target this exact name; it does not match the package name.
     */
    private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");

    /**
     * Fire-and-forget: no reply is awaited and the send result is not checked.
     */
    public void testEmail(final CfgEmail cfg) {
        final ComPacket packet = new ComPacket(ComPacket.CMD.CU_CMD_SEND_TEST_EMAIL, cfg.getBytes());
        mCom.sendPacket(packet);
    }

    public void testSms(final CfgSms cfg) {
        final ComPacket packet = new ComPacket(ComPacket.CMD.CU_CMD_SEND_TEST_SMS, cfg.getBytes());
        mCom.sendPacket(packet);
    }

    /**
     * Returns null when there is no reply within 1000 ms, the reply is empty or cannot be parsed,
     * or it carries a different command.
     */
    public PktTestIdamInfo getTestIdamInfo(final long uid, final boolean currentChannelOnly) {
        final ArrayBlockingQueue<PktTestIdamInfo> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh queue is installed before sending, so packets left in the previous queue
                // are never read for this request.
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                // Layout: the uid as a U32 in the first 4 bytes, then the BmPktHeader written at
                // the advanced offset.
                byte[] buffer = new byte[16];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_TEST_GET_IDAM_INFO, DeviceType.CU, 0, 0);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                if (currentChannelOnly) {
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF_CURRENT_CHANNEL, buffer));
                } else {
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_RECV_RF, buffer));
                }
                ComPacket pkt = null;
                // Every outcome (reply, timeout, interruption, wrong command, parse error) ends in
                // one queue.put. An empty PktTestIdamInfo marks failure, so the caller never has
                // to tell the cases apart.
                try {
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
                // An empty reply skips this block and falls through to the failure put below. Any
                // parse exception does the same.
                try {
                    if (pkt.getData().length > 0) {
                        // The reply data is parsed from offset 0 as a whole PktTestIdamInfo.
                        PktTestIdamInfo pktIdamInfo = new PktTestIdamInfo(pkt.getData(), 0);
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
            // The empty placeholder the worker puts on failure is mapped to null here.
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
     * Same exchange as getTestIdamInfo, but expects a CMD_TEST_GET_DAM_INFO reply and returns
     * PktTestDamInfo.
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
     * Returns true only when a reply arrives whose BmPktHeader command is CMD_START_RI_MEAS. The
     * request carries no payload (length 0), only the uid and the header.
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
                        // The offset was advanced while building the request, so it is reset
                        // before parsing. The reply starts with an RfPktHeader, and the
                        // BmPktHeader follows at the offset it leaves.
                        dataConvertOffset.setValue(0);
                        final RfPktHeader mRfHeader = new RfPktHeader(pkt.getData(), dataConvertOffset);
                        sLog.log(Level.FINE, "testForceDamRi recv rf header: " + mRfHeader);
                        final BmPktHeader mBmPktHeader = new BmPktHeader(pkt.getData(), dataConvertOffset);
                        if (mBmPktHeader.getCmd() == BmPktHeader.CMD.CMD_START_RI_MEAS) {
                            try {
                                queue.put(mBmPktHeader);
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
            // Success is judged only by the returned command; failure placeholders are default
            // BmPktHeader instances.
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
     * Returns true only when the reply's BmPktHeader command is CMD_SET_SERIAL.
     */
    public boolean testBmDamSetSerial(final long uid, final String serial) {
        final ArrayBlockingQueue<BmPktHeader> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueSendRf = new ArrayBlockingQueue<>(100);
                // Layout: uid (4 bytes), BmPktHeader, one U32 value, then the serial in a 24-byte
                // field. The 28 given to the header is 4 + 24, the bytes after it, which leaves 44
                // - 4 - 28 = 12 bytes for the header.
                byte[] buffer = new byte[44];
                DataConvert.Offset dataConvertOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, dataConvertOffset);
                final BmPktHeader bmHeader = new BmPktHeader(BmPktHeader.CMD.CMD_SET_SERIAL, 28);
                bmHeader.setByteBuffer(buffer, dataConvertOffset);
                // This value must be written after the header and before the serial; the reader
                // expects that order.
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
                        final RfPktHeader mRfHeader = new RfPktHeader(pkt.getData(), dataConvertOffset);
                        sLog.log(Level.FINE, "testSetSerial recv rf header: " + mRfHeader);
                        final BmPktHeader mBmPktHeader = new BmPktHeader(pkt.getData(), dataConvertOffset);
                        if (mBmPktHeader.getCmd() == BmPktHeader.CMD.CMD_SET_SERIAL) {
                            try {
                                queue.put(mBmPktHeader);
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
     * Returns the serial string, or "" on timeout, interruption, an empty or unparsable reply, or
     * the rejected command case below.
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
                        // The reply is read like the other RF replies: an RfPktHeader, then a
                        // BmPktHeader, then the payload.
                        dataConvertOffset.setValue(0);
                        final RfPktHeader mRfHeader = new RfPktHeader(pkt.getData(), dataConvertOffset);
                        sLog.log(Level.FINE, "testSetSerial recv rf header: " + mRfHeader);
                        final BmPktHeader mBmPktHeader = new BmPktHeader(pkt.getData(), dataConvertOffset);
                        if (mBmPktHeader.getCmd() != BmPktHeader.CMD.CMD_SET_SERIAL) {
                            try {
                                // The serial follows the BmPktHeader in a 24-byte field, the same
                                // width used when setting it.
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
            // The worker puts "" on every failure path, so "" rather than null signals a failed
            // read here.
            String serial = queue.poll(10, TimeUnit.SECONDS);
            return serial;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The request uses a dedicated command and reply queue, and only the 4-byte uid with no
     * BmPktHeader. The reply must arrive within 100 ms.
     */
    public PktTestIdamInfo getTestIdamInfoSinglePacket(final long uid) {
        final ArrayBlockingQueue<PktTestIdamInfo> queue = new ArrayBlockingQueue<>(100);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared before sending so only a reply to this request can be polled.
                    mMsgGetBmDamTestInfo.clear();
                    byte[] buffer = new byte[4];
                    DataConvert.setU32(uid, buffer, 0);
                    mCom.sendPacket(new ComPacket(ComPacket.CMD.CU_CMD_DAM_IDAM_TEST_SEND_GET_IDAM_INFO, buffer));
                    ComPacket pkt = mMsgGetBmDamTestInfo.poll(100, TimeUnit.MILLISECONDS);
                    // A missing or empty reply counts as a failure and is reported with an empty
                    // PktTestIdamInfo.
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
     * Same as getTestIdamInfoSinglePacket, but for the DAM info command and PktTestDamInfo.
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
     * Sends cmd and, when queue is given, waits up to timeout ms for the reply on it. With a null
     * queue the call returns null once the send succeeds. A failed send throws TX_ERROR, and a
     * missing reply or an interruption throws NOREPLY.
     */
    private ComPacket internalSendCmd(final ComPacket.CMD cmd, final byte[] parameters, BlockingQueue<ComPacket> queue, int timeout) throws ComPacket.ComException {
        final ComPacket packet = new ComPacket(cmd, parameters);
        sLog.log(Level.FINE, "Send packet:" + packet);
        // Clearing before the send keeps a stale reply from being matched to this command.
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
            // For CMD_UPDATE_DEVICE, parameters must hold at least 5 bytes: the uid in bytes 0 to
            // 3 and the BmPktHeader command in byte 4. The reply must repeat both.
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
                // The & 0xff turns the signed byte into 0..255 before lookup; a byte of -1 becomes
                // 255.
                final BmPktHeader.CMD cmdSent = BmPktHeader.CMD.lookup(((int) parameters[4]) & 0xff);
                final BmPktHeader.CMD cmdRecv = BmPktHeader.CMD.lookup(((int) pkt.getData()[4]) & 0xff);
                if (cmdSent != cmdRecv) {
                    throw new ComPacket.ComException(ComPacket.RESULT.WRONG_REPLY); // not same command
                }
            }
        } catch (InterruptedException e) {
            throw new ComPacket.ComException(ComPacket.RESULT.NOREPLY);
        }
        // CMD_ERROR is checked before the command match. An error reply carries a different
        // command, so swapping the order would report device errors as WRONG_REPLY and lose their
        // code.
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
     * Broadcast variant using the given com rather than mCom. It returns the first reply that
     * matches cmd, throws the device's own code on CMD_ERROR, and throws NOREPLY after timeout.
     */
    private ComPacket internalSendCmdBroadcast(final Com com, final ComPacket.CMD cmd, final byte[] parameters, final int timeout) throws ComPacket.ComException {
        // clean the rx queue
        ComPacket pkt = null;
        // Drains pending broadcast packets with a 1 ms wait each until one read returns nothing,
        // so an old packet is not taken as the reply.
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
     * Returns "" when no Com is attached.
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
}
