/*
 * Manages one CU connection. Most operations start a worker thread, send a command through the
 * shared Com, and wait on a per-operation reply queue. onPacketReceived fills that queue by
 * command code, and the worker then reports progress and a RESULT to the matching listener list. A
 * keep-alive thread started by connect() polls the CU status about every ten seconds and tears the
 * link down when a poll gets no reply. Configuration, device update and webserver file jobs wrap
 * their work in a config start and stop, which also move the local STATUS, while CU firmware
 * updates and CfgEth settings use the Com broadcast channel instead of the queues. Unsolicited
 * packets such as live data, events and alarm updates are decoded and delivered to listeners
 * straight from onPacketReceived.
 */
package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.BOOTLOADER_RF_CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.ComException;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.enduser.model.RtlDataDam;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDamTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdamTag;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.bm4.enduser.model.StreamResource;
import com.ixnorel.common.lib.DataConvert;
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
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls the CU and represents the connection of the CU device
 */
public class Cu implements Com.ICom, Runnable {
    // Status
    public enum STATUS {
        STATE_CLOSED,
        STATE_UNCONNECTED,
        STATE_IDLE,
        STATE_RTL,
        STATE_CONFIG,
        STATE_DISCOVER
    }
    /**
     * Local operating state, changed only through setStatus so that leaving RTL or discovery can
     * notify listeners; connect and disconnect never touch it, so it is not a measure of link
     * health.
     */
    private STATUS mStatus = STATUS.STATE_CLOSED;
    /**
     * Handshake between the keep-alive thread and disconnect(): NO_TASK before any thread ran,
     * RUNNING written by the thread once it is set up, KILL_REQ written by disconnect(), and
     * KILLED written by the thread as its very last step.
     */
    private enum TASK_STATE {
        NO_TASK,
        RUNNING,
        KILL_REQ,
        KILLED
    }

    /**
     * Volatile because connect(), disconnect() and the keep-alive thread read and write it from
     * different threads without locks; each side waits on it by spinning with short sleeps.
     */
    private volatile TASK_STATE mThreadStatus = TASK_STATE.NO_TASK;

    private Com mCom = null;
    /**
     * Each reply queue is replaced by a fresh one when an operation of its family starts.
     * onPacketReceived offers replies, and error packets for those commands, to whichever queue
     * the field holds at that moment; a null field means such replies are dropped.
     */
    private BlockingQueue<ComPacket> mMsgQueueConfig = null;
    private BlockingQueue<ComPacket> mMsgQueueRtl = null;
    private BlockingQueue<ComPacket> mMsgQueueRtlGetAlarms = null;
    private BlockingQueue<ComPacket> mMsgQueueDiscoverDams = null;
    private BlockingQueue<ComPacket> mMsgQueueUpdateDevice = null;
    private BlockingQueue<ComPacket> mMsgQueueGetStatus = null;
    private BlockingQueue<ComPacket> mMsgQueueRtc = null;
    /**
     * Unbounded, unlike the other queues, so the streamed list, config and data transfers never
     * make onPacketReceived wait even when many segments arrive before the worker polls.
     */
    private LinkedBlockingQueue<ComPacket> mMsgQueueDataFile = null;
    private BlockingQueue<ComPacket> mMsgQueueWebserverFile = null;
    private BlockingQueue<ComPacket> mMsgQueueBmDamStatus = null;

    private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");

    /**
     * Last configuration read from or written to the CU. It is null before the first configGet or
     * configSet finishes and again while a configGet is running, so readers must handle null.
     */
    private CfgSystem mCfg = null;

    /**
     * Returns the cached copy without contacting the device.
     */
    public CfgSystem getConfig() {
        return mCfg;
    }

    /**
     * Opens nothing; connect() sets up the link and the keep-alive thread.
     */
    public Cu() {
    }

    // Working functions
    public void connect(Com com) {
        // Tears down any previous link first, so a second connect stops the earlier keep-alive
        // thread before a new one is started on the new Com.
        disconnect();

        // A device reporting a bootloader descriptor is not adopted: mCom keeps its previous
        // value, no keep-alive thread starts, and connection listeners are told connected is
        // false.
        if(com.getDescriptor().isBootloader()) {
            for(IConnectionCu listener : mListenersConnection) {
                listener.onConnectionCu(com, false);
            }
        } else {
            mCom = com;
            // Registering before connect() lets onPacketReceived see packets that arrive as soon
            // as the link opens.
            mCom.addListener(this);
            // If the link fails to open nothing more happens here: no thread is started and no
            // listener is called.
            if(mCom.connect()) {
                Thread thread = new Thread(this);
                thread.setName("CU keep alive");
                thread.start();
                // Blocks the caller until run() publishes RUNNING, which it does after calling
                // onConnectionCu(true) on the listeners; without this wait a disconnect() right
                // after connect() would see NO_TASK and skip stopping the thread.
                while(mThreadStatus != TASK_STATE.RUNNING) {
                    QuietWrapper.sleep(10);
                }
            }
        }
    }

    /**
     * Disconnects from the device and stops the keep alive thread.
     */
    public void disconnect() {
        // Stopping is a handshake: this side moves RUNNING to KILL_REQ and spins until the
        // keep-alive thread writes KILLED. The thread rechecks the state between its 500 ms sleeps
        // and 100 ms polls, so it notices the request at the next slice; if it already left its
        // loop after a lost reply, it is parked waiting for exactly this change.
        if(mThreadStatus == TASK_STATE.RUNNING) {
            sLog.log(Level.FINE, "Killing thread");
            mThreadStatus = TASK_STATE.KILL_REQ;
            while (mThreadStatus == TASK_STATE.KILL_REQ) {
                QuietWrapper.sleep(10);
            }
            sLog.log(Level.FINE, "Killed thread");
        }
        // Runs even when no thread was running, for example after a failed connect; the keep-alive
        // thread also disconnects mCom on its way out.
        if(mCom != null) {
            mCom.disconnect();
        }
    }

    /**
     * Starts CU discovery
     */
    public void discover() {
        // Notify discovery started
        for(IDiscoverCu listener : mListenersDiscover) {
            // Started is reported on the caller's thread before the worker exists, so listeners
            // always see it before any found device.
            listener.onDiscoverCuStarted();
        }

        // Start discovery in a separate thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // ComUsb discovery runs to completion before ComEth discovery starts; both report
                // found devices through the same listener list, and finished fires once after both
                // return.
                ComUsb.discover(mListenersDiscover);
                ComEth.discover(mListenersDiscover);
                for (IDiscoverCu listener : mListenersDiscover) {
                    listener.onDiscoverCuFinished();
                }
            }
        });
        thread.setName("CU Discover");
        thread.start();
    }

    public void getDiscoverDescriptor() {
        // Fire and forget: no queue waits for the reply. onPacketReceived decodes the
        // CMD_DISCOVER_CU answer into a DiscoverDescriptor and hands it to the discover listeners,
        // and mCom must already have been set by connect().
        ComPacket packet = new ComPacket(CMD.CMD_DISCOVER_CU, null);
        mCom.sendPacket(packet);
    }

    /**
     * Numbers keep-alive threads for the log lines only; each run() takes the next value.
     */
    private int mThreadCounter = 0;
    /**
     * Implements the communication's keep alive task
     */
    @Override
    public void run() {
        int threadId = mThreadCounter++;
        int counter = 0;
        sLog.log(Level.FINE, "Keep alive thread enter, id:" + threadId);

        // A fresh status queue per keep-alive thread, so a status reply left over from an earlier
        // connection cannot satisfy the first poll of this one.
        mMsgQueueGetStatus = new ArrayBlockingQueue<ComPacket>(100);

        // Listeners hear of the connection from this thread, before RUNNING is set and therefore
        // before connect() returns.
        for(IConnectionCu listener : mListenersConnection) {
            listener.onConnectionCu(mCom, true);
        }

        // Starts true so the loop is entered; each round sets it false before waiting, and only a
        // received status reply sets it back.
        boolean isReplyOk = true;

        mThreadStatus = TASK_STATE.RUNNING;
        while(mThreadStatus == TASK_STATE.RUNNING && isReplyOk) {
            try {
                // Waits about ten seconds between polls (20 × 500 ms) but rechecks the state every
                // half second, so a kill request is not held up for the whole interval.
                for(int i = 0; i < 20 && mThreadStatus == TASK_STATE.RUNNING; i++) {
                    QuietWrapper.sleep(500);
                }

                // The 4-byte request carries the poll counter: 0 for the first poll, 1 for the
                // next, and so on. The reply is not matched against it; the first status packet
                // that arrives in the window counts.
                byte[] buffer = new byte[4];
                DataConvert.setU32(counter, buffer, 0);
                // A failed send ends the loop at once and leads to the same teardown as a missing
                // reply.
                if(mCom.sendPacket(new ComPacket(CMD.CMD_GET_CU_STATUS, buffer))) {
                    sLog.log(Level.FINE, "Get status sent, id:" + threadId + ", counter:" + counter);

                    isReplyOk = false;
                    // Waits up to 10 seconds in 100 ms polls (100 × 100 ms) for the reply that
                    // onPacketReceived queues. A kill request ends the wait early with isReplyOk
                    // still false, which also ends the outer loop.
                    for(int i = 0; i < 100 && mThreadStatus == TASK_STATE.RUNNING; i++) {
                        ComPacket rxPkt = mMsgQueueGetStatus.poll(100, TimeUnit.MILLISECONDS);
                        if(rxPkt != null) {
                            sLog.log(Level.FINE, "Get status recv, id:" + threadId + ", counter:" + counter);
                            isReplyOk = true;
                            StatusCu status = new StatusCu();
                            // The whole reply payload from index 0 is decoded into a StatusCu and
                            // passed to every connection listener.
                            status.initFromByteBuffer(rxPkt.getData(), 0);
                            sLog.log(Level.FINE, "Get status recv: " + status);
                            for (IConnectionCu listener : mListenersConnection) {
                                listener.onConnectionCuStatusUpdate(status);
                            }
                            break;
                        }
                    }

                    // Logs a missing reply only while the thread is still meant to run, so a kill
                    // request is not reported as a lost reply.
                    if(mThreadStatus == TASK_STATE.RUNNING) {
                        if (!isReplyOk) {
                            sLog.log(Level.INFO, "Get status no reply, id:" + threadId + ", counter:" + counter);
                        }
                    }
                } else {
                    break;
                }
                counter++;
            } catch (InterruptedException e) {
                // An interrupt while polling the queue ends the loop just like a lost link.
                break;
            }
        }
        // Reached on a lost reply, a failed send, an interrupt or a kill request; listeners get
        // onConnectionCuDisconnected in every case, including a deliberate disconnect().
        mCom.disconnect();
        for(IConnectionCu listener : mListenersConnection) {
            listener.onConnectionCuDisconnected(mCom);
        }
        // After an exit nobody requested, the state is still RUNNING. The thread then parks here,
        // polling every 100 ms, until disconnect() moves it to KILL_REQ, and only then does it
        // write KILLED and end.
        while(mThreadStatus == TASK_STATE.RUNNING) {
            QuietWrapper.sleep(100);
        }
        sLog.log(Level.FINE, "Keep alive thread exit, id:" + threadId);
        // Writing KILLED releases disconnect() from its wait loop.
        mThreadStatus = TASK_STATE.KILLED;
    }

    /**
     * Asks the CU to make a beep sound
     * @param ms ignored, a fixed length is sent
     */
    public void bip(final int ms) {
        // The beep is sent from a throwaway thread, so the caller never waits on the link; the
        // 2-byte payload holds 10 and no reply is awaited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2];
                DataConvert.setU16(10, buffer, 0);
                ComPacket packet = new ComPacket(CMD.CMD_BEEP, buffer);
                mCom.sendPacket(packet);
            }
        }).start();
    }

    /**
     * Reflects the last setStatus call; it is not read back from the device.
     */
    public STATUS getStatus() {
        return mStatus;
    }

    private void setStatus(STATUS status) {
        // Setting the current state again is a no-op, so an interrupted callback never fires twice
        // for the same move.
        if(mStatus == status) {
            return;
        }

        // Leaving RTL or discovery for any state other than IDLE counts as an interruption. For
        // example, configGet during RTL moves to CONFIG and every RTL listener gets
        // onRtlInterrupted(SUCCESS), while rtlStop moves to IDLE and fires nothing here.
        if(status != STATUS.STATE_IDLE) {
            if (mStatus == STATUS.STATE_RTL) {
                for (Cu.IRtl listener : mListenersRtl) {
                    listener.onRtlInterrupted(RESULT.SUCCESS);
                }
            } else if (mStatus == STATUS.STATE_DISCOVER) {
                for (Cu.IDiscoverDams listener : mListenersDiscoverDams) {
                    listener.onDiscoverDamsInterrupted(RESULT.SUCCESS);
                }
            }
        }

        mStatus = status;
    }

    // Discover:
    public interface IDiscoverCu {
        void onDiscoverCuStarted();
        void onDiscoverCuFound(Com com);
        void onDiscoverCuFinished();
        void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor);
    }
    /**
     * CopyOnWriteArrayList lets callbacks run on worker threads while listeners are added or
     * removed elsewhere; each loop iterates a snapshot and never throws
     * ConcurrentModificationException.
     */
    CopyOnWriteArrayList<IDiscoverCu> mListenersDiscover = new CopyOnWriteArrayList<IDiscoverCu>();

    // Connection callbacks
    public interface IConnectionCu {
        void onConnectionCu(Com com, boolean connected);
        void onConnectionCuStatusUpdate(StatusCu status);
        void onConnectionCuDisconnected(Com com);
    }
    /**
     * Notified from the keep-alive thread for connect, status and disconnect events, and from
     * connect() itself when a bootloader device is refused.
     */
    CopyOnWriteArrayList<IConnectionCu> mListenersConnection = new CopyOnWriteArrayList<IConnectionCu>();

    public void addListenerDiscover(IDiscoverCu listener) {
        // Adds only when indexOf finds no equal listener, the same test as the other add methods,
        // so one listener is never registered or called twice per event.
        if(!(mListenersDiscover.indexOf(listener) != -1)) {
            mListenersDiscover.add(listener);
        }
    }
    public void addListenerConnection(IConnectionCu listener) {
        if(mListenersConnection.indexOf(listener) == -1) {
            mListenersConnection.add(listener);
        }
    }
    public void addListenerConfig(IConfig listener) {
        if(mListenersConfig.indexOf(listener) == -1) {
            mListenersConfig.add(listener);
        }
    }
    public void addListenerRtc(IRtc listener) {
        if(mListenersRtc.indexOf(listener) == -1) {
            mListenersRtc.add(listener);
        }
    }
    public void addListenerRtl(IRtl listener) {
        if(mListenersRtl.indexOf(listener) == -1) {
            mListenersRtl.add(listener);
        }
    }
    public void addListenerDiscoverDams(IDiscoverDams listener) {
        if(mListenersDiscoverDams.indexOf(listener) == -1) {
            mListenersDiscoverDams.add(listener);
        }
    }
    public void addListenerUpdateDevice(IUpdateDevice listener) {
        if(mListenersUpdateDevice.indexOf(listener) == -1) {
            mListenersUpdateDevice.add(listener);
        }
    }
    public void addListenerUpdateCu(IUpdateCu listener) {
        if(mListenersUpdateCu.indexOf(listener) == -1) {
            mListenersUpdateCu.add(listener);
        }
    }
    public void addListenerEthConfig(IEthConfig listener) {
        if(mListenersEthConfig.indexOf(listener) == -1) {
            mListenersEthConfig.add(listener);
        }
    }
    public void addListenerDataFile(IDataFile listener) {
        if(mListenersDataFile.indexOf(listener) == -1) {
            mListenersDataFile.add(listener);
        }
    }
    public void addListenerWebserverFile(IWebserverFile listener) {
        if(mListenersWebserverFile.indexOf(listener) == -1) {
            mListenersWebserverFile.add(listener);
        }
    }
    public void addListenerBmDamStatus(IBmDamStatus listener) {
        if(mListenersBmDamStatus.indexOf(listener) == -1) {
            mListenersBmDamStatus.add(listener);
        }
    }
    public void removeListenerDiscover(IDiscoverCu listener) {
        // Removing an absent listener does nothing. A removal during a callback loop takes effect
        // from the next event, because the running loop holds a snapshot.
        mListenersDiscover.remove(listener);
    }
    public void removeListenerConnection(IConnectionCu listener) {
        mListenersConnection.remove(listener);
    }
    public void removeListenerConfig(IConfig listener) {
        mListenersConfig.remove(listener);
    }
    public void removeListenerRtc(IRtc listener) {
        mListenersRtc.remove(listener);
    }
    public void removeListenerRtl(IRtl listener) {
        mListenersRtl.remove(listener);
    }
    public void removeListenerDiscoverDams(IDiscoverDams listener) {
        mListenersDiscoverDams.remove(listener);
    }
    public void removeListenerUpdateDevice(IUpdateDevice listener) {
        mListenersUpdateDevice.remove(listener);
    }
    public void removeListenerUpdateCu(IUpdateCu listener) {
        mListenersUpdateCu.remove(listener);
    }
    public void removeListenerEthConfig(IEthConfig listener) {
        mListenersEthConfig.remove(listener);
    }
    public void removeListenerDataFile(IDataFile listener) {
        mListenersDataFile.remove(listener);
    }
    public void removeListenerWebserverFile(IWebserverFile listener) {
        mListenersWebserverFile.remove(listener);
    }
    public void removeListenerBmDamStatus(IBmDamStatus listener) {
        mListenersBmDamStatus.remove(listener);
    }

    // Config callbacks
    public interface IConfig {
        void onConfigGetStarted();
        void onConfigGetStatusUpdate(int progress);
        void onConfigGetFinished(RESULT error, CfgSystem cfg);

        void onConfigSetStarted();
        void onConfigSetSendingUpdate(CfgSystem config, final int offset, final int length);
        void onConfigSetFinished(RESULT error, CfgSystem config);
    }
    CopyOnWriteArrayList<IConfig> mListenersConfig = new CopyOnWriteArrayList<IConfig>();
    /**
     * Bytes of configuration carried per CMD_CONFIG_GET reply and per CMD_CONFIG_SET request.
     */
    static final int CONFIG_SEGMENT_SIZE = 512;
    public void configGet() {
        // Started fires on the caller's thread; the transfer and the finished callback run on a
        // new worker thread.
        for(IConfig listener : mListenersConfig) {
            listener.onConfigGetStarted();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared first so getConfig() returns null while the read is in progress, and it
                // stays null if the read fails before parsing.
                mCfg = null;

                RESULT error = RESULT.SUCCESS;

                // A fresh queue for this job; CMD_CONFIG_* replies and their error packets are
                // routed into whichever queue this field holds when they arrive.
                mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);

                // The read runs only after the CU acknowledged config start. Stop is sent either
                // way, and its own result is discarded, so the reported error is the start or read
                // failure.
                error = internalConfigStart();
                if(error == RESULT.SUCCESS) {
                    error = internalConfigGet();
                }

                internalConfigStop();

                for(IConfig listener : mListenersConfig) {
                    // Listeners receive mCfg, which is null after a transfer error and non-null
                    // but with zeroed counts after INVALID_FILE.
                    listener.onConfigGetFinished(error, mCfg);
                }
            }
        }).start();
    }

    /**
     * Runs start, upload and store in that order, each only if the previous one succeeded, and
     * always sends stop at the end; the caller's config object is modified in place (config id and
     * UID) before the upload.
     */
    public void configSet(final CfgSystem config, final boolean createNewDataFile, final boolean updateConfigId) {
        for(IConfig listener : mListenersConfig) {
            listener.onConfigSetStarted();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RESULT error = RESULT.SUCCESS;
                mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);

                error = internalConfigStart();
                if(error == RESULT.SUCCESS) {
                    error = internalConfigSet(config, updateConfigId);
                }
                if(error == RESULT.SUCCESS) {
                    error = internalConfigStore(config, createNewDataFile);
                }

                mCfg = config;

                internalConfigStop();

                for(IConfig listener : mListenersConfig) {
                    listener.onConfigSetFinished(error, config);
                }
            }
        }).start();
    }

    private RESULT internalConfigStart() {
        // STATE_CONFIG is set only after CMD_CONFIG_START is acknowledged within 10 seconds. On
        // NOREPLY, TX_ERROR or a device error the local state is left unchanged, and the error is
        // returned instead of thrown.
        RESULT error = RESULT.SUCCESS;
        try {
            internalSendCmd(CMD.CMD_CONFIG_START, null, mMsgQueueConfig,10000);

            setStatus(STATUS.STATE_CONFIG);

        } catch(ComPacket.ComException e) {
            sLog.log(Level.FINE, "Start config error: " + e.getError());
            error = e.getError();
        }

        return error;
    }

    private RESULT internalConfigStop() {
        RESULT error = RESULT.SUCCESS;

        // The local state drops to IDLE before the stop command is sent, so it is IDLE even if the
        // CU never confirms; moving to IDLE never fires interrupted callbacks.
        setStatus(STATUS.STATE_IDLE);

        try {
            internalSendCmd(CMD.CMD_CONFIG_STOP, null, mMsgQueueConfig,10000);
        } catch(ComPacket.ComException e) {
            sLog.log(Level.FINE, "Stop config error: " + e.getError());
            error = e.getError();
        }

        return error;
    }

    private RESULT internalConfigGet() {
        RESULT error = RESULT.SUCCESS;

        // 18176 bytes is the full configuration image. With 512-byte segments that takes 36
        // requests: 35 full ones at offsets 0 to 17408, and a last one at 17920 that copies only
        // 256 bytes.
        byte[] configBuffer = new byte[18176];

        int offset = 0;
        try {
            do {
                // Each request carries only the byte offset as a 32-bit value, and the CU answers
                // with one segment.
                ComPacket pkt = internalSendCmd(CMD.CMD_CONFIG_GET, DataConvert.u32ToByteArray(offset), mMsgQueueConfig, 10000);
                for (IConfig listener : mListenersConfig) {
                    // Progress is computed before the copy, so it runs 0, 2, 5 and so on; the last
                    // update is 98 (100 × 17920 / 18176, truncated), and 100 is never reported
                    // here.
                    listener.onConfigGetStatusUpdate(100 * offset / configBuffer.length);
                }

                int toCopy = CONFIG_SEGMENT_SIZE;
                if (offset + toCopy >= configBuffer.length) {
                    toCopy = configBuffer.length - offset;
                }

                // The first four bytes of each reply payload are skipped; the segment data starts
                // at index 4.
                System.arraycopy(pkt.getData(), 4, configBuffer, offset, toCopy);
                offset += toCopy;

            } while (offset < configBuffer.length);

            CfgSystem cfg = new CfgSystem(configBuffer, 0);

            // A string count above 64 or a DAM count above 1024 makes the image invalid: the count
            // is zeroed and INVALID_FILE is returned. The object is still cached below, so later
            // loops such as rtlGetAlarmStatus see zero instead of the bad count.
            if(cfg.getCu().getStringCount() > 64) {
                cfg.getCu().setStringCount(0);
                error = RESULT.INVALID_FILE;
            }
            if(cfg.getCu().getDamCount() > 1024) {
                cfg.getCu().setDamCount(0);
                error = RESULT.INVALID_FILE;
            }

            mCfg = cfg;
        } catch(ComPacket.ComException e) {
            sLog.log(Level.INFO, "Get config error: " + e.getError());
            error = e.getError();
        }
        return error;
    }

    private RESULT internalConfigSet(CfgSystem config, boolean updateConfigId) {
        // With updateConfigId, the config id becomes the current time in milliseconds, so each
        // such upload gets a new id. The UID is always overwritten with the connected device's
        // UID.
        if(updateConfigId) {
            config.getCu().setConfigId(System.currentTimeMillis());
        }
        config.getCu().setUid(mCom.getDescriptor().getUid());

        RESULT error = RESULT.SUCCESS;

        // Serialized once; its length decides how many segments go out.
        byte[] configBuffer = config.getBytes();
        // One 520-byte array is reused and sent for every segment: bytes 0 to 3 hold the offset
        // and data is copied from index 4.
        byte[] txData = new byte[CONFIG_SEGMENT_SIZE + 4 + 4];

        int offset = 0;
        try {
            do {
                DataConvert.setU32(offset, txData, 0);
                int toCopy = CONFIG_SEGMENT_SIZE;
                // The last segment is shortened. For an image of 18176 bytes, the request at
                // offset 17920 copies 256 bytes.
                if (offset + toCopy >= configBuffer.length) {
                    toCopy = configBuffer.length - offset;
                }
                sLog.log(Level.FINE, "Sending offset: " + offset + ", length: " + toCopy);
                System.arraycopy(configBuffer, offset, txData, 4, toCopy);

                // Send configuration
                ComPacket pkt = internalSendCmd(CMD.CMD_CONFIG_SET, txData, mMsgQueueConfig, 10000);

                // The CU must echo the offset in the first 32 bits of its reply. A mismatch stops
                // the upload with WRONG_PARAMETER, and the segment is not resent.
                if(DataConvert.getU32(pkt.getData(), 0) != offset) {
                    error = RESULT.WRONG_PARAMETER;
                    break;
                }

                offset += toCopy;
                // Progress reports the end offset of the segment just acknowledged, so the last
                // update equals the total length.
                for(IConfig listener : mListenersConfig) {
                    listener.onConfigSetSendingUpdate(config, offset, configBuffer.length);
                }
            } while(offset < configBuffer.length);

        } catch (ComException e) {
            sLog.log(Level.INFO, "Set config error: " + e.getError());
            error = e.getError();
        }
        return error;
    }

    private RESULT internalConfigStore(CfgSystem config, boolean createNewDataFile) {
        // A single boolean byte carries createNewDataFile with the store command, with a 10-second
        // reply wait.
        RESULT error = RESULT.SUCCESS;
        try {
            // Store configuration
            byte[] buffer = new byte[1];
            DataConvert.setBool(createNewDataFile, buffer, 0);
            internalSendCmd(CMD.CMD_CONFIG_STORE, buffer, mMsgQueueConfig, 10000);

        } catch (ComException e) {
            sLog.log(Level.INFO, "Store config error: " + e.getError());
            error = e.getError();
        }
        return error;
    }

    // RTC callbacks
    public interface IRtc {
        void onRtcGetStarted();
        void onRtcGetCompleted(RESULT error, Rtc rtc);
        void onRtcSetStarted(Rtc rtc);
        void onRtcSetCompleted(RESULT error, Rtc rtc);
    }
    CopyOnWriteArrayList<IRtc> mListenersRtc = new CopyOnWriteArrayList<IRtc>();

    public void rtcGet() {
        for(IRtc listener : mListenersRtc) {
            listener.onRtcGetStarted();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh queue for each request; replies and error packets for both RTC commands
                // land in mMsgQueueRtc.
                mMsgQueueRtc = new ArrayBlockingQueue<ComPacket>(100);
                Rtc rtc = null;
                try {
                    ComPacket pkt = internalSendCmd(CMD.CMD_GET_RTC, null, mMsgQueueRtc, 5000);
                    // The Rtc is created only after a valid reply, so on failure listeners receive
                    // null.
                    rtc = new Rtc();
                    rtc.initFromByteBuffer(pkt.getData(), 0);

                    sLog.log(Level.FINE, "Got CU RTC: " + rtc + " - " + pkt);

                    for(IRtc listener : mListenersRtc) {
                        listener.onRtcGetCompleted(RESULT.SUCCESS, rtc);
                    }
                } catch (ComException e) {
                    sLog.log(Level.INFO, "Get RTL error: " + e.getError());

                    for(IRtc listener : mListenersRtc) {
                        listener.onRtcGetCompleted(e.getError(), rtc);
                    }
                }
            }
        }).start();
    }

    public void rtcSet(final Rtc rtc) {
        for(IRtc listener : mListenersRtc) {
            listener.onRtcSetStarted(rtc);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                sLog.log(Level.FINE, "Set rtc " + rtc.getFullDate());
                mMsgQueueRtc = new ArrayBlockingQueue<ComPacket>(100);
                try {
                    // The Rtc's byte form is the whole payload. Success only means a CMD_SET_RTC
                    // reply arrived within 5 seconds; the reply content is not read.
                    ComPacket pkt = internalSendCmd(CMD.CMD_SET_RTC, rtc.getByteBuffer(), mMsgQueueRtc, 5000);
                    for(IRtc listener : mListenersRtc) {
                        listener.onRtcSetCompleted(RESULT.SUCCESS, rtc);
                    }
                } catch (ComException e) {
                    sLog.log(Level.INFO, "Get RTL error: " + e.getError());

                    for(IRtc listener : mListenersRtc) {
                        listener.onRtcSetCompleted(e.getError(), rtc);
                    }
                }
            }
        }).start();
    }

    // RTL callbacks
    public interface IRtl {
        void onRtlStartCompleted(RESULT error);
        void onRtlInterrupted(RESULT error);
        void onRtlStopCompleted(RESULT error);
        void onRtlDataIDamReceived(BmPktHeader header, RtlDataIdam data);
        void onRtlDataDamReceived(BmPktHeader header, RtlDataDam data);
        void onRtlLogDataIDamReceived(BmPktHeader header, SampleDataIdamTag data);
        void onRtlLogDataDamReceived(BmPktHeader header, SampleDataDamTag data);
        void onRtlEventReceived(Event event);

        void onRtlGetAlarmStart();
        void onRtlGetAlarmFinished(RESULT error);
        void onRtlAlarmsCuUpdate(int handle, AlarmsCu alarms);
        void onRtlAlarmsIdamUpdate(int handle, AlarmsIdam alarms);
        void onRtlAlarmsDamUpdate(int handle, AlarmsDam alarms);
    }
    CopyOnWriteArrayList<IRtl> mListenersRtl = new CopyOnWriteArrayList<IRtl>();

    public void rtlStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No started callback is sent. The state becomes RTL only if CMD_RTL_START is
                // acknowledged within 5 seconds, and listeners get the result either way.
                RESULT error = RESULT.SUCCESS;

                mMsgQueueRtl = new ArrayBlockingQueue<ComPacket>(100);
                try {
                    ComPacket pkt = internalSendCmd(CMD.CMD_RTL_START, null, mMsgQueueRtl, 5000);
                    setStatus(STATUS.STATE_RTL);
                } catch (ComException e) {
                    sLog.log(Level.INFO, "Start RTL error: " + e.getError());
                    error = e.getError();
                }

                for(IRtl listener : mListenersRtl) {
                    listener.onRtlStartCompleted(error);
                }
            }
        }).start();
    }

    public void rtlStop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RESULT error = RESULT.SUCCESS;

                // The state drops to IDLE before the stop is sent, so it is IDLE even if the CU
                // does not confirm, and setStatus fires no interrupted callback for this move.
                mMsgQueueRtl  = new ArrayBlockingQueue<ComPacket>(100);
                setStatus(STATUS.STATE_IDLE);
                try {
                    ComPacket pkt = internalSendCmd(CMD.CMD_RTL_STOP, null, mMsgQueueRtl, 5000);
                } catch (ComException e) {
                    sLog.log(Level.INFO, "Stop RTL error: " + e.getError());
                    error = e.getError();
                }

                for(IRtl listener : mListenersRtl) {
                    listener.onRtlStopCompleted(error);
                }
            }
        }).start();
    }

    public void rtlGetAlarmStatus() {
        // Polls alarms one device at a time: the CU first, then each IDAM handle, then each DAM
        // handle, each with its own 5-second reply wait. With 2 strings and 3 DAMs in the cached
        // config that makes 1 + 2 + 3 = 6 requests, and the first failure skips the rest.
        for(IRtl listener : mListenersRtl) {
            listener.onRtlGetAlarmStart();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A snapshot of the cached config, so a configGet that clears mCfg meanwhile
                    // does not change the loop counts below. Without a config, only the CU is
                    // queried.
                    CfgSystem cfg = mCfg;

                    mMsgQueueRtlGetAlarms = new ArrayBlockingQueue<ComPacket>(100);
                    // Request layout: 16-bit handle at byte 0, device type byte at 2, and byte 3
                    // left zero. The same buffer is rewritten for each device, and its first three
                    // bytes double as the expected echo.
                    byte[] txBuffer = new byte[4];
                    DataConvert.setU16(0, txBuffer, 0);
                    DataConvert.setU8(DeviceType.CU.value(), txBuffer, 2);
                    ComPacket pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS, txBuffer, mMsgQueueRtlGetAlarms, 5000);

                    // Check reply
                    for(int i = 0; i < 3; i++) {
                        // The reply must repeat handle and device type in its first three bytes;
                        // the fourth byte is the alarm value passed to AlarmsCu.
                        if(txBuffer[i] != pkt.getData()[i]) {
                            throw new ComException(RESULT.WRONG_REPLY);
                        }
                    }

                    for(IRtl listener : mListenersRtl) {
                        listener.onRtlAlarmsCuUpdate(0, new AlarmsCu(pkt.getData()[3]));
                    }

                    // IDAMs
                    if(cfg != null) {
                        for(int handle = 0; handle < cfg.getCu().getStringCount(); handle++) {
                            DataConvert.setU16(handle, txBuffer, 0);
                            DataConvert.setU8(DeviceType.IDAM.value(), txBuffer, 2);
                            // The same request and echo check repeats for each IDAM handle, from 0
                            // up to the string count minus one.
                            pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS, txBuffer, mMsgQueueRtlGetAlarms, 5000);

                            // Check reply
                            for (int i = 0; i < 3; i++) {
                                if (txBuffer[i] != pkt.getData()[i]) {
                                    throw new ComException(RESULT.WRONG_REPLY);
                                }
                            }

                            for(IRtl listener : mListenersRtl) {
                                listener.onRtlAlarmsIdamUpdate(handle, new AlarmsIdam(pkt.getData()[3]));
                            }
                        }

                        // DAMs
                        for(int handle = 0; handle < cfg.getCu().getDamCount(); handle++) {
                            // DAM handles run from 0 up to the DAM count minus one, with the same
                            // echo check.
                            DataConvert.setU16(handle, txBuffer, 0);
                            DataConvert.setU8(DeviceType.DAM.value(), txBuffer, 2);
                            pkt = internalSendCmd(CMD.CMD_RTL_GET_ALARMS, txBuffer, mMsgQueueRtlGetAlarms, 5000);

                            // Check reply
                            for (int i = 0; i < 3; i++) {
                                if (txBuffer[i] != pkt.getData()[i]) {
                                    throw new ComException(RESULT.WRONG_REPLY);
                                }
                            }

                            for(IRtl listener : mListenersRtl) {
                                listener.onRtlAlarmsDamUpdate(handle, new AlarmsDam(pkt.getData()[3]));
                            }
                        }
                    }
                    for(IRtl listener : mListenersRtl) {
                        // Finished reports SUCCESS only after every device answered.
                        listener.onRtlGetAlarmFinished(RESULT.SUCCESS);
                    }
                } catch (ComException e) {
                    for(IRtl listener : mListenersRtl) {
                        listener.onRtlGetAlarmFinished(e.getError());
                    }
                }
            }
        }).start();
    }

    public boolean rtlRequestDeviceData(long uid, int handle) {
        // The payload is 6 bytes: the 32-bit uid followed by the 16-bit handle, written in order
        // through the shared Offset. Nothing waits for a reply; the return value only says whether
        // the send succeeded, and onPacketReceived ignores packets with this command code.
        byte[] buffer = new byte[6];
        DataConvert.Offset offset = new DataConvert.Offset();
        DataConvert.setU32(uid, buffer, offset);
        DataConvert.setU16(handle, buffer, offset);
        ComPacket pkt = new ComPacket(CMD.CMD_RTL_REQUEST_DATA, buffer);
        return mCom.sendPacket(pkt);
    }

    public boolean rtlRequestDeviceStatus(long uid, int handle) {
        // Same 6-byte uid-and-handle layout and fire-and-forget send as rtlRequestDeviceData, with
        // the status command code.
        byte[] buffer = new byte[6];
        DataConvert.Offset offset = new DataConvert.Offset();
        DataConvert.setU32(uid, buffer, offset);
        DataConvert.setU16(handle, buffer, offset);
        ComPacket pkt = new ComPacket(CMD.CMD_RTL_REQUEST_STATUS, buffer);
        return mCom.sendPacket(pkt);
    }

    // DiscoverDam callbacks
    public interface IDiscoverDams {
        void onDiscoverDamsStartCompleted(RESULT error);
        void onDiscoverDamsInterrupted(RESULT error);
        void onDiscoverDamsStopCompleted(RESULT error);
        void onDiscoverDamsDeviceFound(DeviceType deviceType, long uid);
    }
    CopyOnWriteArrayList<IDiscoverDams> mListenersDiscoverDams = new CopyOnWriteArrayList<IDiscoverDams>();

    public void discoverDamStart() {
        // Starting and stopping DAM discovery reuse the config start and stop commands, so the
        // local state goes to CONFIG and back to IDLE. They wait on mMsgQueueConfig as the last
        // config job left it, because no queue is created here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RESULT error = internalConfigStart();
                for(IDiscoverDams listener : mListenersDiscoverDams) {
                    listener.onDiscoverDamsStartCompleted(error);
                }
            }
        }).start();
    }
    public void discoverDamStop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RESULT error = internalConfigStop();
                for(IDiscoverDams listener : mListenersDiscoverDams) {
                    listener.onDiscoverDamsStopCompleted(error);
                }
            }
        }).start();
    }

    // BmDamStatus callbacks
    public interface IBmDamStatus {
        void onBmDamStatusGetStart();
        void onBmDamStatusGetFinished(RESULT error, StatusBmDam status);
        void onIdamStatusUpdate(BmPktHeader header, StatusIdam status);
        void onDamStatusUpdate(BmPktHeader header, StatusDam status);
    }
    CopyOnWriteArrayList<IBmDamStatus> mListenersBmDamStatus = new CopyOnWriteArrayList<IBmDamStatus>();

    public void bmDamStatusGet() {
        for(IBmDamStatus listener : mListenersBmDamStatus) {
            listener.onBmDamStatusGetStart();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                RESULT error = RESULT.SUCCESS;

                // The reply must arrive within 3 seconds; the whole payload from index 0 is
                // decoded into a StatusBmDam.
                mMsgQueueBmDamStatus  = new ArrayBlockingQueue<ComPacket>(100);
                try {
                    ComPacket pkt = internalSendCmd(CMD.CMD_GET_BMDAM_STATUS, null, mMsgQueueBmDamStatus, 3000);

                    StatusBmDam status = new StatusBmDam();
                    status.initFromByteBuffer(pkt.getData(), 0);

                    for(IBmDamStatus listener : mListenersBmDamStatus) {
                        listener.onBmDamStatusGetFinished(error, status);
                    }
                    // Returning here keeps the null-status callback below for the exception path
                    // only.
                    return;

                } catch (ComException e) {
                    sLog.log(Level.INFO, "Get BmDam status error: " + e.getError());
                    error = e.getError();
                }

                for(IBmDamStatus listener : mListenersBmDamStatus) {
                    listener.onBmDamStatusGetFinished(error, null);
                }
            }
        }).start();
    }

    // UpdateDevice callbacks
    public interface IUpdateDevice {
        void onUpdateDeviceStart(long uid);
        void onUpdateDeviceFound(long uid);
        void onUpdateDeviceDataSent(int offset);
        void onUpdateDeviceCompleted(RESULT error);
    }
    CopyOnWriteArrayList<IUpdateDevice> mListenersUpdateDevice = new CopyOnWriteArrayList<IUpdateDevice>();

    public void updateDevice(final DeviceType deviceType, final long uid, final byte[] firmware) {
        // Started and the log line come from the caller's thread; the update itself runs on a
        // thread named Update Device.
        for(IUpdateDevice listener : mListenersUpdateDevice) {
            listener.onUpdateDeviceStart(uid);
        }
        // %08X prints the uid as eight hexadecimal digits with leading zeros.
        sLog.log(Level.INFO, String.format("Updating %s - %08X", deviceType.toString(), uid));

        new Thread(new Runnable() {
            @Override
            public void run() {
                RESULT error = RESULT.SUCCESS;

                // Both queues are fresh: bootloader replies arrive as CMD_UPDATE_DEVICE, while the
                // surrounding config start and stop use the config queue.
                mMsgQueueUpdateDevice  = new ArrayBlockingQueue<ComPacket>(100);
                mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);

                // Start
                error = internalConfigStart();

                // Enquiry the device
                if(error == RESULT.SUCCESS) {
                    // Each step runs only if every earlier one returned SUCCESS: enquiry, erase,
                    // data transfer, then start of user code.
                    error = internalUpdateDeviceEnquiry(deviceType, uid);
                }

                // Erase user code
                if(error == RESULT.SUCCESS) {
                    error = internalUpdateDeviceEraseUserCode(uid);
                }

                // Send data
                if(error == RESULT.SUCCESS) {
                    error = internalUpdateDeviceSendData(uid, firmware);
                }

                // Start user code
                if(error == RESULT.SUCCESS) {
                    // The start-user-code result is not stored in error, so the reported result
                    // covers the steps up to the data transfer.
                    internalUpdateDeviceStartUserCode(uid);
                }

                // Stop
                internalConfigStop();

                // Config stop runs whatever happened before, and its own result is not reported;
                // listeners get the update result only.
                for(IUpdateDevice listener : mListenersUpdateDevice) {
                    listener.onUpdateDeviceCompleted(error);
                }
            }
        }, "Update Device").start();
    }

    private RESULT internalUpdateDeviceEnquiry(DeviceType deviceType, long uid) {
        // Retries until an enquiry succeeds or 21 attempts have failed. Each attempt first resets
        // the device (two reset commands, each followed by a 30 ms pause). It then sends a 6-byte
        // bootloader request (32-bit uid, CMD_ENQUIRY byte, zero byte) and waits 2 seconds for a
        // reply, which internalSendCmd checks for a matching uid and bootloader command.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        while(true) {
            try {
                byte[] buffer = new byte[6];
                DataConvert.Offset offset = new DataConvert.Offset();

                // Reset
                this.resetDevice(uid);

                DataConvert.setU32(uid, buffer, offset);
                DataConvert.setU8(ComPacket.BOOTLOADER_RF_CMD.CMD_ENQUIRY.value(), buffer, offset);
                DataConvert.setU8(0, buffer, offset);

                ComPacket pkt = internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 2000);

                for (IUpdateDevice listener : mListenersUpdateDevice) {
                    listener.onUpdateDeviceFound(uid);
                }
                error = RESULT.SUCCESS;
                break;

            } catch (ComException e) {
                sLog.log(Level.FINE, "Update enquiry error: " + e.getError());

                // i counts failures: failures 1 to 20 are followed by a pause and another try, and
                // the 21st breaks out and returns the error recorded by the earlier failures.
                i++;
                if(i <= 20) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        // NOREPLY only replaces SUCCESS, so an earlier, more specific error is
                        // what the caller finally sees; for example, WRONG_DEVICE_UID followed by
                        // two timeouts still returns WRONG_DEVICE_UID. The pause is 100 ms instead
                        // of 300.
                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case WRONG_DEVICE_UID:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    private RESULT internalUpdateDeviceEraseUserCode(long uid) {
        // Same retry scheme as the enquiry but without a reset: up to 16 attempts, each a 6-byte
        // request with CMD_ERASE_USER_CODE and a 2-second reply wait.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        while(true) {
            try {
                byte[] buffer = new byte[6];
                DataConvert.Offset offset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, offset);
                DataConvert.setU8(ComPacket.BOOTLOADER_RF_CMD.CMD_ERASE_USER_CODE.value(), buffer, offset);
                DataConvert.setU8(0, buffer, offset);

                ComPacket pkt = internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 2000);

                error = RESULT.SUCCESS;
                break;

            } catch (ComException e) {
                sLog.log(Level.FINE, "Update erase user code: " + e.getError());
                i++;
                // Failures 1 to 15 retry; the 16th returns the error kept so far.
                if(i <= 15) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case WRONG_DEVICE_UID:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    private RESULT internalUpdateDeviceSendData(long uid, byte[] firmware) {
        // Streams the image in chunks of up to 32 bytes and waits at most 1 second for each
        // acknowledgement; a failed chunk is resent with the same offset and sequence number.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        boolean continueLoop = true;
        int dataOffset = 0;
        // Sequence numbers start at 0xEA and rise by one per acknowledged chunk. A 70-byte image
        // goes out as 32, 32 and 6 bytes, with sequences 0xEA, 0xEB and 0xEC.
        int seqNum = 0xEA;
        while (continueLoop) {
            try {
                // The final chunk carries whatever is left, so bytesToSend never exceeds the
                // remaining length.
                int bytesToSend = 32;
                if(bytesToSend > firmware.length - dataOffset) {
                    bytesToSend = firmware.length - dataOffset;
                }
                // 12-byte header: 32-bit uid, CMD_SEND_DATA byte, length byte, 16-bit sequence,
                // 32-bit offset. The length byte counts the data plus 6, so a full 32-byte chunk
                // says 38.
                byte[] sendBuffer = new byte[bytesToSend + 12];
                DataConvert.Offset sendOffset = new DataConvert.Offset();
                DataConvert.setU32(uid, sendBuffer, sendOffset);
                DataConvert.setU8(BOOTLOADER_RF_CMD.CMD_SEND_DATA.value(), sendBuffer, sendOffset);
                DataConvert.setU8(bytesToSend + 6, sendBuffer, sendOffset);
                DataConvert.setU16(seqNum, sendBuffer, sendOffset);
                DataConvert.setU32(dataOffset, sendBuffer, sendOffset);
                System.arraycopy(firmware, dataOffset, sendBuffer, sendOffset.getValue(), bytesToSend);

                ComPacket pkt = internalSendCmd(CMD.CMD_UPDATE_DEVICE, sendBuffer, mMsgQueueUpdateDevice, 1000);

                // internalSendCmd only guarantees 5 data bytes for this command, but the sequence
                // echo is read at bytes 6 and 7, so at least 8 are required.
                if(pkt.getData().length < 8) {
                    sLog.log(Level.INFO, "Wrong reply, data too short" + seqNum);
                    throw new ComException(RESULT.WRONG_REPLY);
                }

                int recvSeq = DataConvert.getU16(pkt.getData(), 6);
                // On a sequence mismatch, that reply is set aside and one more packet is awaited
                // for up to 1 second. It must be at least 8 bytes long and be a CMD_UPDATE_DEVICE
                // reply with the same uid, CMD_SEND_DATA and this sequence; otherwise the chunk
                // counts as WRONG_REPLY.
                if(recvSeq != seqNum) {
                    sLog.log(Level.INFO, "Wrong sequence recv:" + recvSeq + ", sent:" + seqNum);
                    try {
                        pkt = mMsgQueueUpdateDevice.poll(1000, TimeUnit.MILLISECONDS);
                        if (pkt == null) {
                            sLog.log(Level.INFO, "Wrong sequence no other packet");
                            throw new ComException(RESULT.WRONG_REPLY);
                        } else {
                            if(pkt.getData().length < 8) {
                                throw new ComException(RESULT.WRONG_REPLY);
                            }
                            if(pkt.getCmd() != CMD.CMD_UPDATE_DEVICE) {
                                throw new ComException(RESULT.WRONG_REPLY);
                            }
                            long uidRecv = DataConvert.getU32(pkt.getData(), 0);
                            if(uid != uidRecv) {
                                throw new ComException(RESULT.WRONG_REPLY);
                            }
                            BOOTLOADER_RF_CMD cmdRecv  = BOOTLOADER_RF_CMD.lookup(pkt.getData()[4] & 0xFF);
                            if(BOOTLOADER_RF_CMD.CMD_SEND_DATA != cmdRecv) {
                                throw new ComException(RESULT.WRONG_REPLY);
                            }
                            recvSeq = DataConvert.getU16(pkt.getData(), 6);
                            if(recvSeq != seqNum) {
                                throw new ComException(RESULT.WRONG_REPLY);
                            }
                            sLog.log(Level.INFO, "Received good sequence");
                        }
                    } catch (InterruptedException e) {
                        throw new ComException(RESULT.WRONG_REPLY);
                    }

                } else {
                    sLog.log(Level.FINE, "Recv " + seqNum);
                }

                // Only an acknowledged chunk advances offset and sequence. Clearing i makes the
                // retry budget apply to each chunk separately.
                dataOffset += bytesToSend;
                seqNum = (seqNum + 1);
                i = 0;

                error = RESULT.SUCCESS;
                // Progress reports the number of bytes acknowledged so far, ending with the image
                // length.
                for (IUpdateDevice listener : mListenersUpdateDevice) {
                    listener.onUpdateDeviceDataSent(dataOffset);
                }

                // An empty image still sends one zero-length chunk before this check ends the
                // loop.
                if(dataOffset >= firmware.length) {
                    break;
                }

            } catch (ComException e) {
                sLog.log(Level.INFO, "Update send data: " + e.getError() + ", seq=" + seqNum);

                i++;
                // Up to 30 consecutive failures per chunk are retried; the 31st ends the transfer
                // with the error kept so far.
                if(i <= 30) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        // After a timeout the chunk is resent at once with no pause, and NOREPLY
                        // still only replaces SUCCESS.
                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        // A failed send on the local link ends the transfer immediately, without
                        // retries.
                        case TX_ERROR:
                            return e.getError();

                        case WRONG_DEVICE_UID:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    private RESULT internalUpdateDeviceStartUserCode(long uid) {
        // Up to 6 attempts of a 6-byte CMD_START_USER_CODE request, with a 500 ms reply wait each;
        // failures 1 to 5 pause and retry, and the 6th returns the error kept.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        while(true) {
            try {
                byte[] buffer = new byte[6];
                DataConvert.Offset offset = new DataConvert.Offset();
                DataConvert.setU32(uid, buffer, offset);
                DataConvert.setU8(ComPacket.BOOTLOADER_RF_CMD.CMD_START_USER_CODE.value(), buffer, offset);
                DataConvert.setU8(0, buffer, offset);

                ComPacket pkt = internalSendCmd(CMD.CMD_UPDATE_DEVICE, buffer, mMsgQueueUpdateDevice, 500);
                error = RESULT.SUCCESS;
                break;

            } catch (ComException e) {
                sLog.log(Level.INFO, "Update enquiry error: " + e.getError());

                i++;
                if(i <= 5) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    public void resetDevice(long uid) {
        try {
            // Sent twice, each followed by a 30 ms pause, with no reply queue, so internalSendCmd
            // returns right after each send. A ComException such as a failed send is swallowed,
            // and the method returns normally.
            byte[] buffer = new byte[4];
            DataConvert.setU32(uid, buffer, 0);

            internalSendCmd(CMD.CMD_RESET_DEVICE, buffer, null, 0);
            QuietWrapper.sleep(30);
            internalSendCmd(CMD.CMD_RESET_DEVICE, buffer, null, 0);
            QuietWrapper.sleep(30);

        } catch (ComException e) {
        }
    }

    // UpdateCu callbacks
    public interface IUpdateCu {
        void onUpdateCuStart();
        void onUpdateCuDataSent(int size, int offset);
        void onUpdateCuCompleted(RESULT error);
    }
    CopyOnWriteArrayList<IUpdateCu> mListenersUpdateCu = new CopyOnWriteArrayList<IUpdateCu>();

    /**
     * Uses the connected Com. The two-argument form accepts any Com, including one that connect()
     * did not adopt.
     */
    public void updateCu(final byte[] firmware) {
        updateCu(mCom, firmware);
    }

    public void updateCu(final Com com, final byte[] firmware) {
        for(IUpdateCu listener : mListenersUpdateCu) {
            listener.onUpdateCuStart();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Everything here goes over the Com broadcast channel through
                // internalSendCmdBroadcast, not through onPacketReceived and the reply queues.
                RESULT error = RESULT.SUCCESS;

                // Disconnect
                disconnect();

                // Reset CUs
                byte[] buffer = new byte[4];
                // Before this, the keep-alive thread is stopped and mCom closed. The reset is then
                // broadcast twice, 30 ms apart, with the target UID in a 4-byte payload. Nothing
                // reconnects afterwards.
                DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
                ComPacket pkt = new ComPacket(CMD.CMD_RESET_CU, buffer);
                com.sendPacketBroadcast(pkt);
                QuietWrapper.sleep(30);
                com.sendPacketBroadcast(pkt);
                // The following reads drain every broadcast packet until 100 ms pass without one,
                // so nothing received before the enquiry can be taken as its reply.
                QuietWrapper.sleep(30);

                // Flush buffer
                while(com.recvPacketBroadcast(100) != null);

                // Enquiry
                if(error == RESULT.SUCCESS) {
                    // error is still SUCCESS at this point; each later step runs only if all
                    // earlier ones succeeded.
                    error = internalUpdateCuEnquiry(com);
                }

                // Erase user code
                if(error == RESULT.SUCCESS) {
                    error = internalUpdateCuEraseUserCode(com);
                }

                // Send data
                if(error == RESULT.SUCCESS) {
                    error = internalUpdateCuSendData(com, firmware);
                }

                // Start user code
                if(error == RESULT.SUCCESS) {
                    // As with device updates, the start-user-code result is not folded into the
                    // reported error.
                    internalUpdateCuStartUserCode(com);
                }

                for (IUpdateCu listener : mListenersUpdateCu) {
                    listener.onUpdateCuCompleted(error);
                }
            }
        }). start();
    }

    private RESULT internalUpdateCuEnquiry(Com com) {
        // The 4-byte payload is the target UID. Up to 7 attempts with a 2-second wait each;
        // failures 1 to 6 pause before retrying.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        while(true) {
            try {
                byte[] buffer = new byte[4];
                DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);

                internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_ENQUIRY, buffer, 2000);
                error = RESULT.SUCCESS;
                break;

            } catch (ComException e) {
                sLog.log(Level.FINE, "Update CU enquiry error error: " + e.getError());

                i++;
                if(i <= 6) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }


    private RESULT internalUpdateCuEraseUserCode(Com com) {
        // Same 4-byte UID payload with the erase command: up to 6 attempts with 2 seconds each,
        // using the same error-keeping rules.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        while(true) {
            try {
                byte[] buffer = new byte[4];
                DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);

                internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_ERASE_USER_CODE, buffer, 2000);

                error = RESULT.SUCCESS;
                break;

            } catch (ComException e) {
                sLog.log(Level.INFO, "Update CU erase user code error: " + e.getError());

                i++;
                if(i <= 5) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    private RESULT internalUpdateCuSendData(Com com, byte[] firmware) {
        RESULT error = RESULT.SUCCESS;

        // The image may not exceed 128 × 3520 = 450560 bytes; a larger one returns FILE_TOO_BIG
        // before anything is sent.
        int i = 0;
        boolean continueLoop = true;
        // Sanity check
        if(firmware.length > (128 * 3520)) {
            return (RESULT.FILE_TOO_BIG);
        }
        int dataOffset = 0;
        // Sequence numbers start at 0x38 and rise per acknowledged 256-byte chunk. A 600-byte
        // image goes out as 256, 256 and 88 bytes, with sequences 0x38, 0x39 and 0x3A.
        int seqNum = 0x38;
        while (continueLoop) {
            try {
                int bytesToSend = 256;
                if(bytesToSend > firmware.length - dataOffset) {
                    bytesToSend = firmware.length - dataOffset;
                }
                // Always 268 bytes: 32-bit UID, 32-bit sequence, 32-bit offset and a 256-byte data
                // area. A short last chunk leaves the rest of the area zero, because the array is
                // new on each pass.
                byte[] sendBuffer = new byte[268];
                DataConvert.Offset sendOffset = new DataConvert.Offset();
                DataConvert.setU32(com.getDescriptor().getUid(), sendBuffer, sendOffset);
                DataConvert.setU32(seqNum, sendBuffer, sendOffset);
                DataConvert.setU32(dataOffset, sendBuffer, sendOffset);
                System.arraycopy(firmware, dataOffset, sendBuffer, sendOffset.getValue(), bytesToSend);

                ComPacket pkt = internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_DATA, sendBuffer, 2000);
                if(pkt.getCmd() != CMD.CMD_UPDATE_CU_DATA) {
                    throw new ComException(RESULT.WRONG_REPLY);
                }

                // Compare packet data
                for(int j = 0; j < bytesToSend; j++) {
                    // The reply must echo the request: the first bytesToSend bytes of the sent
                    // buffer are compared with the reply's raw buffer from index 4, and any
                    // difference counts as WRONG_REPLY.
                    if(sendBuffer[j] != pkt.getBuffer()[j + 4]) {
                        throw new ComException(RESULT.WRONG_REPLY);
                    }
                }

                dataOffset += bytesToSend;
                seqNum = (seqNum + 1);
                // A success resets the failure counter, so each chunk gets its own retries.
                i = 0;

                error = RESULT.SUCCESS;
                for (IUpdateCu listener : mListenersUpdateCu) {
                    listener.onUpdateCuDataSent(firmware.length, dataOffset);
                }

                if(dataOffset >= firmware.length) {
                    break;
                }

            } catch (ComException e) {
                sLog.log(Level.INFO, "Update CU send data error: " + e.getError());

                i++;
                // Failures 1 to 5 pause and resend the same chunk; the 6th ends the transfer with
                // the error kept so far.
                if(i <= 5) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    private RESULT internalUpdateCuStartUserCode(Com com) {
        // Up to 6 attempts with a 2-second wait each, using the same retry and error-keeping rules
        // as the other CU steps.
        RESULT error = RESULT.SUCCESS;

        int i = 0;
        while(true) {
            try {
                byte[] buffer = new byte[4];
                DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);

                internalSendCmdBroadcast(com, CMD.CMD_UPDATE_CU_START_USER_CODE, buffer, 2000);

                error = RESULT.SUCCESS;
                break;

            } catch (ComException e) {
                sLog.log(Level.INFO, "Update CU start user code error: " + e.getError());

                i++;
                if(i <= 5) {
                    switch (e.getError()) {
                        case NOT_IN_CONFIG_STATE:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        case NOREPLY:
                            if(error == RESULT.SUCCESS) {
                                error = e.getError();
                            }
                            QuietWrapper.sleep(100);
                            break;

                        case WRONG_REPLY:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;

                        default:
                            error = e.getError();
                            QuietWrapper.sleep(300);
                            break;
                    }
                } else {
                    break;
                }
            }
        }
        return error;
    }

    // getEthConfig callbacks
    public interface IEthConfig {
        void onEthConfigGetFinished(RESULT error, CfgEth cfg);
        void onEthSetConfigFinished(RESULT error, CfgEth cfg);
    }
    CopyOnWriteArrayList<IEthConfig> mListenersEthConfig = new CopyOnWriteArrayList<IEthConfig>();

    public void ethConfigGet(final Com com) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sent over the given Com's broadcast channel, so any Com can be queried, not only
                // mCom. The reply must start with the same 32-bit UID before its CfgEth is decoded
                // from byte 4.
                try {
                    RESULT error = RESULT.SUCCESS;
                    byte[] buffer = new byte[4];
                    DataConvert.setU32(com.getDescriptor().getUid(), buffer, 0);
                    ComPacket pkt = internalSendCmdBroadcast(com, CMD.CMD_GET_ETH_CONFIG, buffer, 1000);

                    CfgEth cfg = new CfgEth();
                    if(DataConvert.getU32(pkt.getData(), 0) == com.getDescriptor().getUid()) {
                        cfg.initFromByteBuffer(pkt.getData(), 4);

                    } else {
                        // On a UID mismatch, listeners still get a CfgEth object, but one never
                        // filled from the reply, together with WRONG_REPLY.
                        error = RESULT.WRONG_REPLY;
                    }

                    for(IEthConfig listener : mListenersEthConfig) {
                        listener.onEthConfigGetFinished(error, cfg);
                    }

                } catch (ComException e) {
                    // On a timeout or device error the config passed to listeners is null.
                    for(IEthConfig listener : mListenersEthConfig) {
                        listener.onEthConfigGetFinished(e.getError(), null);
                    }
                }
            }
        }).start();
    }

    public void ethConfigSet(final Com com, final CfgEth cfg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RESULT error = RESULT.SUCCESS;
                    // 53 bytes: the 32-bit UID at byte 0, then the CfgEth bytes, written from the
                    // Offset that setU32 advanced to 4.
                    byte[] buffer = new byte[53];
                    DataConvert.Offset offset = new DataConvert.Offset();
                    DataConvert.setU32(com.getDescriptor().getUid(), buffer, offset);
                    cfg.setByteBuffer(buffer, offset);

                    ComPacket pkt = internalSendCmdBroadcast(com, CMD.CMD_SET_ETH_CONFIG, buffer, 1000);

                    // Success needs only the UID echo in the reply's first 32 bits; listeners get
                    // the caller's cfg back either way.
                    if(DataConvert.getU32(pkt.getData(), 0) != com.getDescriptor().getUid()) {
                        error = RESULT.WRONG_REPLY;
                    }

                    for(IEthConfig listener : mListenersEthConfig) {
                        listener.onEthSetConfigFinished(error, cfg);
                    }

                } catch (ComException e) {
                    for(IEthConfig listener : mListenersEthConfig) {
                        listener.onEthSetConfigFinished(e.getError(), cfg);
                    }
                }
            }
        }).start();
    }

    // DataFile callbacks
    public interface IDataFile {
        void onDataFileGetListStarted();
        void onDataFileGetListFileFound(DataFile dataFile);
        void onDataFileGetListFinished(RESULT result);
        void onDataFileDeleteStarted(DataFile dataFile);
        void onDataFileDeleteFinished(RESULT result, DataFile dataFile);
        void onDataFileGetConfigStarted(DataFile dataFile);
        void onDataFileGetConfigStatusUpdate(int offset, final int size);
        void onDataFileGetConfigFinished(RESULT result, DataFile dataFile, CfgSystem cfg);
        void onDataFileGetDataStarted(DataFile dataFile, long start, long size);
        void onDataFileGetDataReceived(List<DataSlot> slots, final byte[] data, long start, long offset, long size);
        void onDataFileGetDataFinished(RESULT result);
        void onDataFileCreateNewStarted();
        void onDataFileCreateNewFinished(RESULT result);
    }
    CopyOnWriteArrayList<IDataFile> mListenersDataFile = new CopyOnWriteArrayList<IDataFile>();

    public void dataFileGetList() {
        for(IDataFile listener : mListenersDataFile) {
            listener.onDataFileGetListStarted();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh unbounded queue, because the CU answers one list request with a series
                // of packets that may pile up before they are read.
                mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();

                try {
                    // The first entry may take up to 10 seconds and each later one up to 4
                    // seconds; a longer gap ends the list with NOREPLY.
                    ComPacket pkt = internalSendCmd(CMD.CMD_DF_GET_LIST, null, mMsgQueueDataFile, 10000);

                    if(pkt == null) {
                        sLog.log(Level.INFO, "No reply");
                    }

                    while(true) {
                        if(pkt == null) {
                            throw new ComException(RESULT.NOREPLY);
                        }
                        // A packet with no data ends the list. For example, after three entries, a
                        // fourth, empty packet makes the method report SUCCESS.
                        if(pkt.getLen() <= 0) {
                            break;
                        }

                        // Extract DataFile params, then callback
                        long fileSize = DataConvert.getU32(pkt.getData(), 0);
                        // Each entry is a 32-bit file size followed by the name, which fills the
                        // rest of the payload (length minus 4).
                        String fileName = DataConvert.getString(pkt.getData(), 4, pkt.getLen() - 4);
                        DataFile dataFile = new DataFile(fileName, fileSize);
                        sLog.log(Level.FINE, "DB found: " + fileName + ", size: " + fileSize);

                        for(IDataFile listener : mListenersDataFile) {
                            listener.onDataFileGetListFileFound(dataFile);
                        }

                        // Check next packet
                        pkt = mMsgQueueDataFile.poll(4000, TimeUnit.MILLISECONDS);
                    }

                    sLog.log(Level.FINE, "Get dataFile list finished");

                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetListFinished(RESULT.SUCCESS);
                    }

                } catch (ComException e) {
                    sLog.log(Level.INFO, "Get dataFile list error: " + e.getMessage());

                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetListFinished(e.getError());
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting is reported as EXCEPTION_QUEUE_INTERRUPTED rather
                    // than a ComException result.
                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetListFinished(RESULT.EXCEPTION_QUEUE_INTERRUPTED);
                    }
                }
            }
        }).start();
    }

    public void dataFileDelete(final DataFile dataFile) {
        for(IDataFile listener : mListenersDataFile) {
            listener.onDataFileDeleteStarted(dataFile);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name is copied into a buffer with one extra byte beyond its length.
                    byte[] txBuffer = new byte[dataFile.getName().length() + 1];
                    DataConvert.setString(dataFile.getName(), txBuffer, 0, txBuffer.length);

                    // No queue is created here; the 10-second wait uses whatever data-file queue
                    // an earlier list, config or data request left in the field.
                    internalSendCmd(CMD.CMD_DF_DELETE, txBuffer, mMsgQueueDataFile, 10000);

                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileDeleteFinished(RESULT.SUCCESS, dataFile);
                    }

                } catch (ComException e) {
                    sLog.log(Level.INFO, "Delete dataFile error: " + e.getError());

                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileDeleteFinished(e.getError(), dataFile);
                    }
                }
            }
        }).start();
    }

    public void dataFileGetConfig(final DataFile dataFile) {
        for(IDataFile listener : mListenersDataFile) {
            listener.onDataFileGetConfigStarted(dataFile);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
                // Request: 32-bit start 0, 32-bit length 18176 (the same image size as
                // internalConfigGet), then the file name with one extra byte.
                byte[] txBuffer = new byte[8 + dataFile.getName().length() + 1];
                DataConvert.Offset txOffset = new DataConvert.Offset();
                DataConvert.setU32(0, txBuffer, txOffset);
                DataConvert.setU32(18176, txBuffer, txOffset);
                DataConvert.setString(dataFile.getName(), txBuffer, txOffset, txBuffer.length);

                try {
                    ComPacket pkt = new ComPacket(CMD.CMD_DF_GET_CONFIG, txBuffer);

                    // Sent directly instead of through internalSendCmd, because the answer is a
                    // stream of segments collected below.
                    mCom.sendPacket(pkt);

                    byte[] configBuffer = new byte[18176];
                    int left = configBuffer.length;
                    int offset = 0;
                    // Collects segments until 18176 bytes have arrived or an empty packet ends the
                    // stream early, allowing up to 10 seconds per segment. After two 512-byte
                    // segments, for example, left is 17152 and progress reports 1024 of 18176.
                    while(left > 0) {
                        try {
                            pkt = mMsgQueueDataFile.poll(10000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            throw new ComPacket.ComException(ComPacket.RESULT.NOREPLY);
                        }
                        if(pkt == null) {
                            throw new ComPacket.ComException(ComPacket.RESULT.NOREPLY);
                        }
                        // Anything else, including a CMD_ERROR packet routed to this queue, counts
                        // as WRONG_REPLY.
                        if(pkt.getCmd() != ComPacket.CMD.CMD_DF_GET_CONFIG) {
                            throw new ComPacket.ComException(ComPacket.RESULT.WRONG_REPLY);
                        }

                        int dataLen = pkt.getLen();

                        if(dataLen == 0) {
                            break;
                        }

                        System.arraycopy(pkt.getData(), 0, configBuffer, offset, dataLen);
                        offset += dataLen;
                        left -= dataLen;
                        sLog.log(Level.FINE, "Got config segment, len=" + dataLen + ", left=" + left + ", offset=" + offset);

                        for(IDataFile listener : mListenersDataFile) {
                            listener.onDataFileGetConfigStatusUpdate(offset, configBuffer.length);
                        }
                    }

                    // Parsed from the full 18176-byte buffer even if the stream ended early; in
                    // that case the tail is still zero.
                    CfgSystem cfg =  new CfgSystem(configBuffer, 0);

                    // Callback
                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetConfigFinished(RESULT.SUCCESS, dataFile, cfg);
                    }

                } catch (ComException e) {
                    sLog.log(Level.INFO, "DataFile request error: " + e.getError());

                    for (IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetConfigFinished(e.getError(), dataFile, null);
                    }
                }
            }
        }).start();
    }

    public void dataFileGetData(final DataFile dataFile, final long start, final long size, final boolean reachEof) {
        for(IDataFile listener : mListenersDataFile) {
            listener.onDataFileGetDataStarted(dataFile, start, size);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                mMsgQueueDataFile = new LinkedBlockingQueue<ComPacket>();
                // Request: 32-bit start, 0xFFFFFFFF as the 32-bit length, then the file name with
                // one extra byte. The size argument only travels to the listeners.
                byte[] txBuffer = new byte[8 + dataFile.getName().length() + 1];
                DataConvert.Offset txOffset = new DataConvert.Offset();
                DataConvert.setU32(start, txBuffer, txOffset);
                DataConvert.setU32(0xFFFFFFFF, txBuffer, txOffset);
                DataConvert.setString(dataFile.getName(), txBuffer, txOffset, txBuffer.length);

                try {
                    ComPacket pkt = new ComPacket(CMD.CMD_DF_GET_DATA, txBuffer);

                    mCom.sendPacket(pkt);

                    // Counts bytes received in this transfer, relative to start, and is passed to
                    // listeners as the running offset.
                    int offset = 0;
                    while(true) {
                        try {
                            pkt = mMsgQueueDataFile.poll(10000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            throw new ComPacket.ComException(RESULT.NOREPLY);
                        }
                        if(pkt == null) {
                            throw new ComPacket.ComException(RESULT.NOREPLY);
                        }
                        if(pkt.getCmd() != CMD.CMD_DF_GET_DATA) {
                            throw new ComPacket.ComException(RESULT.WRONG_REPLY);
                        }

                        int dataLen = pkt.getLen();

                        // An empty packet marks the end of the data; nothing else limits the
                        // number of segments, and each may take up to 10 seconds.
                        if(dataLen == 0) {
                            break;
                        }

                        offset += dataLen;
                        sLog.log(Level.FINE, "Got data segment, len=" + dataLen + ", offset=" + offset);

                        // Extract slots
                        int slotsCount = dataLen / 32;
                        // Each full 32 bytes of the payload becomes one DataSlot. A 100-byte
                        // segment gives 3 slots from bytes 0 to 95, and the remaining 4 bytes
                        // reach listeners only through the raw data array.
                        List<DataSlot> slots = new ArrayList<DataSlot>();
                        for(int i = 0; i < slotsCount; i++) {
                            DataSlot slot = new DataSlot();
                            slot.initFromByteBuffer(pkt.getData(), i * 32);
                            slots.add(slot);
                            sLog.log(Level.FINE, "Slot rcv: " + slot);
                        }

                        // Callback
                        for(IDataFile listener : mListenersDataFile) {
                            listener.onDataFileGetDataReceived(slots, pkt.getData(), start, offset, size);
                        }
                    }

                    // Callback
                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetDataFinished(RESULT.SUCCESS);
                    }

                } catch (ComException e) {
                    sLog.log(Level.INFO, "DataFile request error: " + e.getError());

                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileGetDataFinished(e.getError());
                    }
                }
            }
        }).start();
    }

    public void dataFileCreateNew() {
        for(IDataFile listener : mListenersDataFile) {
            listener.onDataFileCreateNewStarted();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Like dataFileDelete, waits up to 10 seconds on the data-file queue currently
                    // in the field.
                    internalSendCmd(CMD.CMD_DF_CREATE_NEW, null, mMsgQueueDataFile, 10000);
                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileCreateNewFinished(RESULT.SUCCESS);
                    }
                } catch (ComException e) {
                    sLog.log(Level.INFO, "Create new dataFile error: " + e.getError());

                    for(IDataFile listener : mListenersDataFile) {
                        listener.onDataFileCreateNewFinished(e.getError());
                    }
                }
            }
        }).start();
    }

    // WebserverFile callbacks
    public interface IWebserverFile {
        void onWebserverFileWriteStarted();
        void onWebserverFileNextFileStarted(String fileName);
        void onWebserverFileWritten(String fileName, int size, int written);
        void onWebserverFileWriteFinished(RESULT error);
    }
    CopyOnWriteArrayList<IWebserverFile> mListenersWebserverFile = new CopyOnWriteArrayList<IWebserverFile>();

    public void webserverFileWrite(final List<StreamResource> files) {
        for(IWebserverFile listener : mListenersWebserverFile) {
            listener.onWebserverFileWriteStarted();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Files are written inside a config session: config start; then, for each file, a
                // create, a series of writes and a close on a fresh webserver-file queue; then
                // config stop.
                mMsgQueueConfig = new ArrayBlockingQueue<ComPacket>(100);
                RESULT error = internalConfigStart();
                // Kept apart from error so that a transfer failure takes precedence over the
                // result of the closing config stop.
                RESULT transferError = RESULT.SUCCESS;

                if(error == RESULT.SUCCESS) {
                    try {
                        mMsgQueueWebserverFile = new ArrayBlockingQueue<ComPacket>(100);
                        for(StreamResource file : files) {
                            for(IWebserverFile listener : mListenersWebserverFile) {
                                listener.onWebserverFileNextFileStarted(file.getName());
                            }
                            System.out.println("Send file " + file.getName());

                            // Send file name
                            byte[] txBuffer = new byte[file.getName().length() + 1];
                            DataConvert.setString(file.getName(), txBuffer, 0, txBuffer.length);
                            // Create carries the file name with one extra byte and must be
                            // acknowledged within 10 seconds before any data goes out.
                            internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_CREATE, txBuffer, mMsgQueueWebserverFile, 10000);

                            try {
                                // available() is only an estimate of the bytes readable without
                                // blocking, so the size given to listeners may differ from the
                                // bytes finally written.
                                int fileSize = file.getInputStream().available();
                                int written = 0;
                                while (true) {
                                    byte[] buffer = new byte[512];
                                    // A read may return fewer than 512 bytes, and exactly the
                                    // bytes read are sent. A 1300-byte stream read in full blocks
                                    // goes out as 512, 512 and 276 bytes before read returns -1.
                                    int len = file.getInputStream().read(buffer);
                                    if (len < 0) {
                                        break;
                                    }

                                    txBuffer = new byte[len];
                                    System.arraycopy(buffer, 0, txBuffer, 0, len);
                                    internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_WRITE, txBuffer, mMsgQueueWebserverFile, 10000);
                                    written += len;

                                    for (IWebserverFile listener : mListenersWebserverFile) {
                                        listener.onWebserverFileWritten(file.getName(), fileSize, written);
                                    }
                                }
                            } catch(IOException e) {
                                // Force close file
                                internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_CLOSE, null, mMsgQueueWebserverFile, 10000);
                                // A read failure first closes the file on the CU, then aborts all
                                // remaining files with WEB_FILE_IO_ERROR.
                                throw (new ComPacket.ComException(ComPacket.RESULT.WEB_FILE_IO_ERROR));
                            }

                            // Send end of file
                            internalSendCmd(ComPacket.CMD.CU_CMD_WEBSERVER_FILE_CLOSE, null, mMsgQueueWebserverFile, 10000);
                        }

                    } catch (ComPacket.ComException e) {
                        sLog.log(Level.INFO, "Webserver file get version: " + e.getError());

                        transferError = e.getError();
                    }
                }
                // Config stop is sent even when config start failed; its result is reported only
                // if the transfer itself succeeded.
                error = internalConfigStop();
                if(transferError != RESULT.SUCCESS) {
                    error = transferError;
                }

                for(IWebserverFile listener : mListenersWebserverFile) {
                    listener.onWebserverFileWriteFinished(error);
                }
            }
        }).start();
    }


    // Data handling
    private ComPacket internalSendCmd(CMD cmd, byte[] parameters, BlockingQueue<ComPacket> queue, int timeout) throws ComPacket.ComException {
        // Sends one command and, given a queue, waits up to timeout ms for the reply that
        // onPacketReceived routes into it; a null queue makes this a plain send that returns null.
        // A failed send throws TX_ERROR, a timeout or interrupt throws NOREPLY, an error packet
        // throws its own code, and a reply to another command throws WRONG_REPLY.
        ComPacket packet = new ComPacket(cmd, parameters);
        ComPacket pkt = null;
        sLog.log(Level.FINE, "Send packet:" + packet);

        if(mCom.sendPacket(packet)) {
            if(queue == null) {
                pkt = null;
            } else {
                try {
                    pkt = queue.poll(timeout, TimeUnit.MILLISECONDS);
                    if (pkt == null) {
                        throw new ComException(RESULT.NOREPLY);
                    }
                    // Bootloader replies get extra checks: at least 5 data bytes, the same 32-bit
                    // uid as the request's first four bytes (else WRONG_DEVICE_UID), and the same
                    // bootloader command at byte 4. These run before the error-packet test below,
                    // so an error reply for this command has to pass them too.
                    if(cmd == CMD.CMD_UPDATE_DEVICE) {
                        if(pkt.getData().length < 5) {
                            throw new ComException(RESULT.WRONG_REPLY);
                        }
                        long uidSent = DataConvert.getU32(parameters, 0);
                        long uidRecv = DataConvert.getU32(pkt.getData(), 0);
                        if(uidSent != uidRecv) {
                            throw new ComException(RESULT.WRONG_DEVICE_UID);
                        }
                        BOOTLOADER_RF_CMD cmdSent = BOOTLOADER_RF_CMD.lookup(parameters[4] & 0xFF);
                        BOOTLOADER_RF_CMD cmdRecv = BOOTLOADER_RF_CMD.lookup(pkt.getData()[4] & 0xFF);
                        if(cmdSent != cmdRecv) {
                            throw new ComException(RESULT.WRONG_REPLY);
                        }
                    }
                } catch (InterruptedException e) {
                    throw new ComException(RESULT.NOREPLY);
                }

                // Error packets are queued by the command they answer, so the waiting operation
                // receives them here and throws with the device's error code.
                if (pkt.getCmd() == CMD.CMD_ERROR) {
                    throw new ComException(pkt.getErrorCode());
                } else if (pkt.getCmd() != cmd) {
                    sLog.log(Level.INFO, RESULT.WRONG_REPLY + ": expected " + cmd + ", received " + pkt.getCmd());

                    throw new ComException(RESULT.WRONG_REPLY);
                }
            }
        } else {
            throw new ComException(RESULT.TX_ERROR);
        }

        return pkt;
    }

    private ComPacket internalSendCmdBroadcast(Com com, CMD cmd, byte[] parameters, int timeout) throws ComPacket.ComException {
        // Works on the given Com's broadcast channel without queues. Pending packets are drained
        // with 1 ms reads first, so the reply read afterwards belongs to this command; the send
        // result is not checked, so a lost send shows up as NOREPLY after timeout ms.
        ComPacket pkt;
        do {
            pkt = com.recvPacketBroadcast(1);
        } while(pkt != null);

        ComPacket packet = new ComPacket(cmd, parameters);
        sLog.log(Level.FINE, "Send packet:" + packet);

        com.sendPacketBroadcast(packet);

        pkt = com.recvPacketBroadcast(timeout);
        if (pkt == null) {
            throw new ComException(RESULT.NOREPLY);
        }
        if (pkt.getCmd() == CMD.CMD_ERROR) {
            throw new ComException(pkt.getErrorCode());
        } else if (pkt.getCmd() != cmd) {
            sLog.log(Level.INFO, RESULT.WRONG_REPLY + ": expected " + cmd + ", received " + pkt.getCmd());

            throw new ComException(RESULT.WRONG_REPLY);
        }

        return pkt;
    }

    public Com getCom() {
        return mCom;
    }

    public String getSerial() {
        // Returns an empty string before the first connect; the other getters below dereference
        // mCom directly and need a prior connect().
        if(mCom != null) {
            return  mCom.getDescriptor().getSerialString();
        } else {
            return "";
        }
    }

    public Version getFwVersion() {
        return mCom.getDescriptor().getFwVersion();
    }

    public Version getHwVersion() {
        return mCom.getDescriptor().getHwVersion();
    }

    public String getName() {
        return mCom.getDescriptor().getName();
    }

    // ComPacket listeners
    @Override
    public void onPacketReceived(ComPacket pkt) {
        // Receives each packet Com delivers to this listener. Replies to request-response commands
        // are offered to their family's queue field, waiting at most 100 ms; the packet is dropped
        // if the field is null or the queue stays full. Unsolicited packets are decoded here and
        // passed straight to listeners.
        sLog.log(Level.FINE, "Pkt recv:" + pkt);

        switch(pkt.getCmd()) {
            case CMD_NOP:
                break;
            case CMD_RESET_CU:
            case CMD_RESET_DEVICE:
            case CMD_BEEP:
                break;
            case CMD_DISCOVER_CU:
                DiscoverDescriptor descriptor = new DiscoverDescriptor();
                descriptor.initFromByteBuffer(pkt.getData(), 0);
                for(IDiscoverCu listener : mListenersDiscover) {
                    listener.onDiscoverCuGetDiscoverDescriptor(descriptor);
                }
                break;
            case CMD_GET_CU_STATUS:
                sLog.log(Level.FINE, "Get CU status recv: " + pkt);
                // A null queue means no keep-alive thread has run yet, so the reply is dropped.
                if(mMsgQueueGetStatus != null) {
                    try {
                        mMsgQueueGetStatus.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_GET_BMDAM_STATUS:
                sLog.log(Level.FINE, "Get BMDAM status recv: " + pkt);
                if(mMsgQueueBmDamStatus != null) {
                    try {
                        mMsgQueueBmDamStatus.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_BMDAM_STATUS_UPDATE:
                sLog.log(Level.FINE, "BmDam status update recv: " + pkt);
                // The BmPktHeader is read first and advances offset, so the status body is decoded
                // from where the header ends. The header's device type selects IDAM or DAM
                // decoding, and CU or other types are ignored.
                DataConvert.Offset offset = new DataConvert.Offset();
                BmPktHeader header = new BmPktHeader();
                header.initFromByteBuffer(pkt.getData(), offset);
                switch(header.getDeviceType()) {
                    case IDAM:
                        StatusIdam idamStatus = new StatusIdam();
                        idamStatus.initFromByteBuffer(pkt.getData(), offset);
                        sLog.log(Level.FINE, "Idam status update recv: " + idamStatus);
                        for(IBmDamStatus listener : mListenersBmDamStatus) {
                            listener.onIdamStatusUpdate(header, idamStatus);
                        }
                        break;
                    case DAM:
                        StatusDam damStatus = new StatusDam();
                        damStatus.initFromByteBuffer(pkt.getData(), offset);
                        sLog.log(Level.FINE, "Dam status update recv: " + damStatus);
                        for(IBmDamStatus listener : mListenersBmDamStatus) {
                            listener.onDamStatusUpdate(header, damStatus);
                        }
                        break;
                    case CU:
                        break;
                    default:
                        break;
                }
                break;
            case CMD_GET_RTC:
            case CMD_SET_RTC:
                // Answers to both RTC commands share one queue, as do RTL start and stop below.
                if(mMsgQueueRtc != null) {
                    try {
                        mMsgQueueRtc.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_RTL_START:
            case CMD_RTL_STOP:
                if(mMsgQueueRtl != null) {
                    try {
                        mMsgQueueRtl.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_RTL_DATA:
                offset = new DataConvert.Offset();
                header = new BmPktHeader();
                header.initFromByteBuffer(pkt.getData(), offset);
                switch(header.getDeviceType()) {
                    case IDAM:
                        RtlDataIdam rtlDataIdam = new RtlDataIdam();
                        rtlDataIdam.initFromByteBuffer(pkt.getData(), offset);
                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlDataIDamReceived(header, rtlDataIdam);
                        }
                        break;
                    case DAM:
                        RtlDataDam rtlDataDam = new RtlDataDam();
                        rtlDataDam.initFromByteBuffer(pkt.getData(), offset);
                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlDataDamReceived(header, rtlDataDam);
                        }
                        break;
                    case CU:
                        break;
                    default:
                        break;
                }
                break;
            // Replies to the fire-and-forget request commands are dropped.
            case CMD_RTL_REQUEST_DATA:
                break;
            case CMD_RTL_REQUEST_STATUS:
                break;
            case CMD_RTL_EVENT:
                Event event = new Event();
                event.initFromByteBuffer(pkt.getData(), 0);
                sLog.log(Level.FINE, "Event recv: " + event);
                for(IRtl listener : mListenersRtl) {
                    listener.onRtlEventReceived(event);
                }
                break;
            case CMD_RTL_LOG_DATA:
                // Log data carries an RfPktHeader before the BmPktHeader; both advance the same
                // offset before the sample body is decoded.
                offset = new DataConvert.Offset();
                RfPktHeader rfHeader = new RfPktHeader();
                rfHeader.initFromByteBuffer(pkt.getData(), offset);
                header = new BmPktHeader();
                header.initFromByteBuffer(pkt.getData(), offset);
                sLog.log(Level.FINE, "Log data received: " + header);

                switch(header.getDeviceType()) {
                    case IDAM:
                        SampleDataIdamTag sampleDataIdam = new SampleDataIdamTag();
                        sampleDataIdam.initFromByteBuffer(pkt.getData(), offset);

                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlLogDataIDamReceived(header, sampleDataIdam);
                        }
                        break;
                    case DAM:
                        SampleDataDamTag sampleDataDam = new SampleDataDamTag();
                        sampleDataDam.initFromByteBuffer(pkt.getData(), offset);

                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlLogDataDamReceived(header, sampleDataDam);
                        }
                        break;
                    case CU:
                        break;
                    default:
                        break;
                }
                break;
            case CMD_RTL_GET_ALARMS:
                sLog.log(Level.FINE, "CMD_RTL_GET_ALARMS: " + pkt);
                if(mMsgQueueRtlGetAlarms != null) {
                    try {
                        mMsgQueueRtlGetAlarms.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_RTL_ALARMS_UPDATE:
                // Layout: 16-bit handle, device type byte, alarm byte; UNDEFINED is handled like
                // CU.
                offset = new DataConvert.Offset();
                int handle = DataConvert.getU16(pkt.getData(), offset);
                DeviceType deviceType = DeviceType.lookup(DataConvert.getU8(pkt.getData(), offset));
                switch(deviceType) {
                    case CU:
                    case UNDEFINED:
                        AlarmsCu alarmsCu = new AlarmsCu(DataConvert.getU8(pkt.getData(), offset));
                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlAlarmsCuUpdate(handle, alarmsCu);
                        }
                        break;
                    case IDAM:
                        AlarmsIdam alarmsIdam = new AlarmsIdam(DataConvert.getU8(pkt.getData(), offset));
                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlAlarmsIdamUpdate(handle, alarmsIdam);
                        }
                        break;
                    case DAM:
                        AlarmsDam alarmsDam = new AlarmsDam(DataConvert.getU8(pkt.getData(), offset));
                        for(IRtl listener : mListenersRtl) {
                            listener.onRtlAlarmsDamUpdate(handle, alarmsDam);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CMD_DAM_DISCOVER_DEVICE_FOUND:
                // The device type comes from byte 4 and the uid from the first 32 bits; each found
                // device is reported at once instead of being queued.
                for(IDiscoverDams listener : mListenersDiscoverDams) {
                    listener.onDiscoverDamsDeviceFound(DeviceType.lookup(pkt.getData()[4]), DataConvert.getU32(pkt.getData(), 0));
                }
                break;
            case CMD_CONFIG_START:
            case CMD_CONFIG_STOP:
            case CMD_CONFIG_GET:
            case CMD_CONFIG_SET:
            case CMD_CONFIG_STORE:
                if(mMsgQueueConfig != null) {
                    try {
                        mMsgQueueConfig.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_UPDATE_DEVICE:
                if(mMsgQueueUpdateDevice != null) {
                    try {
                        sLog.log(Level.FINE, "Recv: " + pkt);
                        mMsgQueueUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_UPDATE_CU_ENQUIRY:
            case CMD_UPDATE_CU_ERASE_USER_CODE:
            case CMD_UPDATE_CU_DATA:
            case CMD_UPDATE_CU_START_USER_CODE:
                // CU firmware replies are read from the broadcast channel by
                // internalSendCmdBroadcast, so one arriving here is only logged.
                sLog.log(Level.WARNING, "Update CU shouldn't be received here" + pkt);
                break;
            case CMD_DF_GET_LIST:
            case CMD_DF_GET_CURRENT:
            case CMD_DF_DELETE:
            case CMD_DF_GET_CONFIG:
            case CMD_DF_GET_DATA:
            case CMD_DF_CREATE_NEW:
                // List, config and data transfer replies share one unbounded queue, so offer never
                // waits here.
                if(mMsgQueueDataFile != null) {
                    try {
                        mMsgQueueDataFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CU_CMD_WEBSERVER_FILE_CREATE:
            case CU_CMD_WEBSERVER_FILE_WRITE:
            case CU_CMD_WEBSERVER_FILE_CLOSE:
                if(mMsgQueueWebserverFile != null) {
                    try {
                        mMsgQueueWebserverFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case CMD_ERROR:
                sLog.log(Level.WARNING, "Error pkt recv:" + pkt);
                // Error packets are routed by the command they answer, to the same queue as its
                // normal reply. Errors for commands handled without a queue, such as RTL data, are
                // dropped, and commands not listed, such as the CU and BmDam status queries, are
                // only logged as unknown.
                switch(pkt.getErrorCmd()) {
                    case CMD_NOP:
                        break;
                    case CMD_DISCOVER_CU:
                        break;
                    case CMD_GET_RTC:
                    case CMD_SET_RTC:
                        if(mMsgQueueRtc != null) {
                            try {
                                mMsgQueueRtc.offer(pkt, 100, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;
                    case CMD_RTL_START:
                    case CMD_RTL_STOP:
                        if(mMsgQueueRtl != null) {
                            try {
                                mMsgQueueRtl.offer(pkt, 100, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;
                    case CMD_RTL_DATA:
                        break;
                    case CMD_RTL_REQUEST_DATA:
                        break;
                    case CMD_RTL_REQUEST_STATUS:
                        break;
                    case CMD_RTL_EVENT:
                        break;
                    case CMD_RTL_LOG_DATA:
                        break;
                    case CMD_RTL_GET_ALARMS:
                        if(mMsgQueueRtlGetAlarms != null) {
                            try {
                                mMsgQueueRtlGetAlarms.offer(pkt, 100, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;
                    case CMD_RTL_ALARMS_UPDATE:
                        break;
                    case CMD_DAM_DISCOVER_DEVICE_FOUND:
                        if(mMsgQueueDiscoverDams != null) {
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
                        if(mMsgQueueConfig != null) {
                            try {
                                mMsgQueueConfig.offer(pkt, 100, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;
                    case CMD_UPDATE_DEVICE:
                        if(mMsgQueueUpdateDevice != null) {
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
                        if(mMsgQueueDataFile != null) {
                            try {
                                mMsgQueueDataFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                        break;
                    case CU_CMD_WEBSERVER_FILE_CREATE:
                    case CU_CMD_WEBSERVER_FILE_WRITE:
                    case CU_CMD_WEBSERVER_FILE_CLOSE:
                        if(mMsgQueueWebserverFile != null) {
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
        }
    }

    @Override
    public String toString() {
        // Delegates to the connected Com, so it needs a prior connect().
        return mCom.toString();
    }
}
