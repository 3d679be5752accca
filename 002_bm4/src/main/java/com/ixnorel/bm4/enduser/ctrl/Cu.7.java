package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.bm4.enduser.model.RtlDataDam;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDamTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdamTag;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamLinkDown;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles packets that Com delivers through ICom. Each reply goes to one of two places. It goes
 * either to the queue of the operation waiting for it, or straight to the registered listeners on
 * the calling thread. A packet whose command has neither is dropped or only logged.
 */
public class Cu implements Com.ICom, Runnable {

    private Com mCom = null;
    // Message queues
    private BlockingQueue<ComPacket> mMsgQueueConfig = null;
    private BlockingQueue<ComPacket> mMsgQueueRtl = null;
    private BlockingQueue<ComPacket> mMsgQueueRtlGetAlarms = null;
    private final BlockingQueue<ComPacket> mMsgQueueDiscoverDams = null;
    private BlockingQueue<ComPacket> mMsgQueueUpdateDevice = null;
    private BlockingQueue<ComPacket> mMsgQueueAutoUpdateDevice = null;
    private BlockingQueue<ComPacket> mMsgQueueGetStatus = null;
    private BlockingQueue<ComPacket> mMsgQueueRtc = null;
    private LinkedBlockingQueue<ComPacket> mMsgQueueDataFile = null;
    private BlockingQueue<ComPacket> mMsgQueueWebserverFile = null;
    private BlockingQueue<ComPacket> mMsgQueueBmDamStatus = null;
    private BlockingQueue<ComPacket> mMsgQueueIdamCalibrate = null;
    private BlockingQueue<ComPacket> mMsgQueueDamPerformRi = null;
    private BlockingQueue<ComPacket> mMsgQueueSetChannel = null;
    private BlockingQueue<ComPacket> mMsgQueueSendRf = null;
    private BlockingQueue<ComPacket> mMsgQueueSleep = null;
    private BlockingQueue<ComPacket> mMsgGetBmDamTestInfo = new LinkedBlockingQueue<ComPacket>();

    private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.Cu");

    /**
     * One shared instance. The RTL-enabled and alarm-disabled replies overwrite its parts in
     * place. Listeners and the getters below get these same objects, so a later reply changes what
     * earlier callers hold.
     */
    private StatusBmDam mStatusBmDam = new StatusBmDam();

    // Lazily built lookup tables used to dispatch on the enum ordinals
    private static volatile int[] $SWITCH_TABLE$com$ixnorel$bm4$enduser$model$DeviceType;
    /**
     * Also used to route error packets by the command they answer. The same case number therefore
     * means the same command in both switches.
     */
    private static volatile int[] $SWITCH_TABLE$com$ixnorel$bm4$enduser$model$ComPacket$CMD;

    /**
     * Needs mCom to be set, since it starts as null. The same applies to getName.
     */
    public Version getHwVersion() {
        return this.mCom.getDescriptor().getHwVersion();
    }
    public String getName() {
        return this.mCom.getDescriptor().getName();
    }
    public StatusBmDamRtlEnabled getStatusBmDamRtlEnabled() {
        return mStatusBmDam.getRtlEnabled();
    }
    public StatusBmDamLinkDown getStatusBmDamLinkDown() {
        return mStatusBmDam.getLinkDown();
    }
    public StatusBmDamAlarmDisabled getStatusBmDamAlarmDisabled() {
        return mStatusBmDam.getAlarmDisabled();
    }

    // Listeners
    CopyOnWriteArrayList<IDiscoverCu> mListenersDiscover = new CopyOnWriteArrayList<IDiscoverCu>();
    CopyOnWriteArrayList<IRtl> mListenersRtl = new CopyOnWriteArrayList<IRtl>();
    CopyOnWriteArrayList<IDiscoverDams> mListenersDiscoverDams = new CopyOnWriteArrayList<IDiscoverDams>();
    CopyOnWriteArrayList<IBmDamStatus> mListenersBmDamStatus = new CopyOnWriteArrayList<IBmDamStatus>();
    CopyOnWriteArrayList<ISendTestEmailSms> mListenersSendTestEmailSms = new CopyOnWriteArrayList<ISendTestEmailSms>();
    CopyOnWriteArrayList<IAutoUpdateDevice> mListenersAutoUpdateDevice = new CopyOnWriteArrayList<IAutoUpdateDevice>();

    public interface IDiscoverCu {
        void onDiscoverCuStarted();
        void onDiscoverCuFound(Com cu);
        void onDiscoverCuFinished();
        void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor discoverDescriptor);
    }

    public interface IDiscoverDams {
        void onDiscoverDamsStartCompleted(ComPacket.RESULT result);
        void onDiscoverDamsInterrupted(ComPacket.RESULT result);
        void onDiscoverDamsStopCompleted(ComPacket.RESULT result);
        void onDiscoverDamsDeviceFound(DeviceType deviceType, BmdamType subType, long handle, String serial);
    }

    public interface IBmDamStatus {
        void onBmDamStatusGetStart();
        void onBmDamStatusGetFinished(ComPacket.RESULT result, StatusBmDam statusBmDam);
        void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled statusBmDamRtlEnabled);
        void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled statusBmDamAlarmDisabled);
        void onIdamStatusUpdate(BmPktHeader pktHeader, StatusIdam statusIdam);
        void onDamStatusUpdate(BmPktHeader pktHeader, StatusDam statusDam);
    }

    public interface ISendTestEmailSms {
        void onSendTestEmailFinished(int result);
        void onSendTestSmsFinished(int result);
    }

    public interface IAutoUpdateDevice {
        void onAutoUpdateDeviceProgress(AutoUpdateProgress progress);
        void onSendFirmwareUpdate(int offset,int length);
        void onSendFirmwareFinished(ComPacket.RESULT result);
    }

    @Override
    public void onPacketReceived(ComPacket pkt) {
        sLog.log(Level.FINE, "Pkt recv:" + pkt);

        // Dispatch packet
        switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$ComPacket$CMD()[pkt.getCmd().ordinal()]) {
        // Accepted but deliberately ignored commands; unlike the default, they produce no warning.
        case 1:
        case 3:
        case 4:
        case 8:
        case 30:
        case 31:
        case 41:
        case 42:
        case 54:
        case 59:
        case 60:
            break;
        case 2: {
            DiscoverDescriptor discoverDescriptor = new DiscoverDescriptor();
            discoverDescriptor.initFromByteBuffer(pkt.getData(), 0);
            for (IDiscoverCu listener : mListenersDiscover) {
                listener.onDiscoverCuGetDiscoverDescriptor(discoverDescriptor);
            }

            break;
        }
        case 5:
            sLog.log(Level.FINE, "Get CU status recv: " + pkt);
            if (mMsgQueueGetStatus != null) {
                try {
                    mMsgQueueGetStatus.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;

        case 6:
            sLog.log(Level.FINE, "Get BMDAM status recv: " + pkt);
            if (mMsgQueueBmDamStatus != null) {
                try {
                    mMsgQueueBmDamStatus.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // The header is read first with a shared offset. The status body then starts right after
        // it, so both must use the same Offset object. Device types other than the two handled are
        // dropped silently.
        case 7: {
            sLog.log(Level.FINE, "BmDam status update recv: " + pkt);
            DataConvert.Offset offsetUpdate = new DataConvert.Offset();
            BmPktHeader pktheader = new BmPktHeader();
            pktheader.initFromByteBuffer(pkt.getData(), offsetUpdate);
            switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$DeviceType()[pktheader.getDeviceType().ordinal()]) {
            case 3:
                StatusIdam statusIdam = new StatusIdam();
                statusIdam.initFromByteBuffer(pkt.getData(), offsetUpdate);
                sLog.log(Level.FINE, "Idam status update recv: " + statusIdam);

                for (IBmDamStatus listener : mListenersBmDamStatus) {
                    listener.onIdamStatusUpdate(pktheader, statusIdam);
                }
                break;
            case 4:
                StatusDam statusDam = new StatusDam();
                statusDam.initFromByteBuffer(pkt.getData(), offsetUpdate);
                sLog.log(Level.FINE, "Dam status update recv: " + statusDam);

                for (IBmDamStatus listener : mListenersBmDamStatus) {
                    listener.onDamStatusUpdate(pktheader, statusDam);
                }
                break;
            default:
                break;
            }
            break;
        }
        case 11:
        case 12:
            if (mMsgQueueRtc != null) {
                try {
                    mMsgQueueRtc.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 16:
            sLog.log(Level.FINE, "Set BMDAM RTL enabled recv: " + pkt);
            // Overwrites the shared RTL-enabled object before notifying, so listeners see the new
            // values.
            mStatusBmDam.getRtlEnabled().initFromByteBuffer(pkt.getData(), 0);
            for (IBmDamStatus listener : mListenersBmDamStatus) {
                listener.onBmDamSetRtlEnabledFinished(mStatusBmDam.getRtlEnabled());
            }
            break;
        case 17:
            if (mMsgQueueIdamCalibrate != null) {
                try {
                    mMsgQueueIdamCalibrate.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 18:
            if (mMsgQueueDamPerformRi != null) {
                try {
                    mMsgQueueDamPerformRi.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 19:

            if (mMsgQueueSetChannel != null) {
                try {
                    mMsgQueueSetChannel.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }

            break;
        case 20:
            sLog.log(Level.FINE, "Set BMDAM alarm disabled recv: " + pkt);
            mStatusBmDam.getAlarmDisabled().initFromByteBuffer(pkt.getData(), 0);
            for (IBmDamStatus listener : mListenersBmDamStatus) {
                listener.onBmDamSetAlarmDisabledFinished(mStatusBmDam.getAlarmDisabled());
            }
            break;
        case 23:
        case 24:
            if (mMsgQueueRtl != null) {
                try {
                    mMsgQueueRtl.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Same header-then-body order as the status update: the RTL data parser continues from
        // where BmPktHeader stopped.
        case 25: {
            DataConvert.Offset offset = new DataConvert.Offset();
            BmPktHeader pktheader = new BmPktHeader();
            pktheader.initFromByteBuffer(pkt.getData(), offset);

            switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$DeviceType()[pktheader.getDeviceType().ordinal()]) {
            case 3:
                RtlDataIdam rtlDataIdam = new RtlDataIdam();
                rtlDataIdam.initFromByteBuffer(pkt.getData(), offset);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlDataIDamReceived(pktheader, rtlDataIdam);
                }
                break;
            case 4:
                RtlDataDam rtlDataDam = new RtlDataDam();
                rtlDataDam.initFromByteBuffer(pkt.getData(), offset);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlDataDamReceived(pktheader, rtlDataDam);
                }
                break;
            default:
                break;
            }
            break;
        }
        case 26: {
            Event event = new Event();
            event.initFromByteBuffer(pkt.getData(), 0);
            sLog.log(Level.FINE, "Event recv: " + event);
            for (IRtl listener : mListenersRtl) {
                listener.onRtlEventReceived(event);
            }
            break;
        }
        // Layout here is an RF header, then a BM header, then the sample data, all read through
        // one advancing offset.
        case 27: {
            DataConvert.Offset offset = new DataConvert.Offset();
            // Only advances the offset past the RF header
            new RfPktHeader(pkt.getData(), offset);
            BmPktHeader pktheader = new BmPktHeader();
            pktheader.initFromByteBuffer(pkt.getData(), offset);
            sLog.log(Level.FINE, "Log data received: " + pktheader);
            switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$DeviceType()[pktheader.getDeviceType().ordinal()]) {
            case 3:
                SampleDataIdamTag sampleDataIdamTag = new SampleDataIdamTag();
                // Only the IDAM sample parser takes the extra flag.
                sampleDataIdamTag.initFromByteBuffer(pkt.getData(), offset, true);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlLogDataIDamReceived(pktheader, sampleDataIdamTag);
                }
                break;
            case 4:
                SampleDataDamTag sampleDataDamTag = new SampleDataDamTag();
                sampleDataDamTag.initFromByteBuffer(pkt.getData(), offset);
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlLogDataDamReceived(pktheader, sampleDataDamTag);
                }
                break;

            default:
                break;
            }

            break;
        }
        case 28:
            sLog.log(Level.FINE, "CMD_RTL_GET_ALARMS: " + pkt);

            if (mMsgQueueRtlGetAlarms != null) {
                try {
                    mMsgQueueRtlGetAlarms.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // Layout is a 16-bit handle at bytes 0-1, the device type at byte 2 and one alarm byte at
        // byte 3. The handle is read as unsigned, so it ranges 0-65535.
        case 29: {

            DataConvert.Offset offset = new DataConvert.Offset();
            int handle = DataConvert.getU16(pkt.getData(), offset);
            DeviceType deviceType = DeviceType.lookup(DataConvert.getU8(pkt.getData(), offset));

            switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$DeviceType()[deviceType.ordinal()]) {
            // Both of these device types carry CU-style alarms.
            case 1:
            case 2:

                AlarmsCu alarms = new AlarmsCu(DataConvert.getU8(pkt.getData(), offset));
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlAlarmsCuUpdate(handle, alarms);
                }
                break;
            case 3:
                AlarmsIdam alarmsIdam = new AlarmsIdam(DataConvert.getU8(pkt.getData(), offset));
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlAlarmsIdamUpdate(handle, alarmsIdam);
                }
                break;
            case 4:
                AlarmsDam alarmsDam = new AlarmsDam(DataConvert.getU8(pkt.getData(), offset));
                for (IRtl listener : mListenersRtl) {
                    listener.onRtlAlarmsDamUpdate(handle, alarmsDam);
                }
                break;
            default:
                break;
            }
            break;
        }
        // Layout is a 32-bit handle at bytes 0-3, the device type at byte 4, the subtype at byte 5
        // and a 24-byte serial at bytes 6-29. Short packets fall back to UNDEFINED and an empty
        // serial.
        case 32: {
            BmdamType subtype = BmdamType.UNDEFINED;
            if (pkt.getLen() > 5) {
                subtype = BmdamType.lookup(pkt.getData()[5]);
            }
            String serial = "";
            // A serial needs bytes 6 through 29, i.e. a length of at least 30, hence "> 29".
            if (pkt.getLen() > 29) {
                serial = DataConvert.getString(pkt.getData(), 6, 24);
            }

            for (IDiscoverDams listener : mListenersDiscoverDams) {
                listener.onDiscoverDamsDeviceFound(
                    DeviceType.lookup(pkt.getData()[4]),
                    subtype,
                    DataConvert.getU32(pkt.getData(), 0),
                    serial);
            }
            break;
        }
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            // All six config commands share one queue, so the waiting side must check which
            // command arrived.
            if (mMsgQueueConfig != null) {
                try {
                    mMsgQueueConfig.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 39:
            if (mMsgQueueUpdateDevice != null) {
                try {
                    sLog.log(Level.FINE, "Recv: " + pkt);
                    mMsgQueueUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }

            break;
        case 40:
            if (mMsgQueueAutoUpdateDevice != null) {
                try {
                    sLog.log(Level.FINE, "Recv: " + pkt);
                    mMsgQueueAutoUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 43: {
            AutoUpdateProgress progress = new AutoUpdateProgress();
            progress.initFromByteBuffer(pkt.getData(), 0);
            for (IAutoUpdateDevice listener : mListenersAutoUpdateDevice) {
                listener.onAutoUpdateDeviceProgress(progress);
            }
            break;
        }
        // Update-CU replies are handled outside this dispatcher; here they are only logged and
        // discarded.
        case 44:
        case 45:
        case 46:
        case 47:
            sLog.log(Level.WARNING, "Update CU shouldn't be received here" + pkt);
            break;
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
            if (mMsgQueueDataFile != null) {
                try {
                    mMsgQueueDataFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 55:
        case 56:
        case 57:
            if (mMsgQueueWebserverFile != null) {
                try {
                    mMsgQueueWebserverFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 61: {
            // The result byte is read as unsigned, so a byte of 0xFF reaches listeners as 255, not
            // -1.
            int res = DataConvert.getU8(pkt.getData()[0]);
            for (ISendTestEmailSms listener : mListenersSendTestEmailSms) {
                listener.onSendTestEmailFinished(res);
            }
            break;
        }
        case 62: {
            int res = DataConvert.getU8(pkt.getData()[0]);
            for (ISendTestEmailSms listener : mListenersSendTestEmailSms) {
                listener.onSendTestSmsFinished(res);
            }

            break;
        }
        case 63:
        case 64:
            if (mMsgQueueSendRf != null) {
                try {
                    mMsgQueueSendRf.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 65:
            // Both test-info commands feed one queue, and it is created with the object. Its
            // consumer must tell the two replies apart by command.
            if (mMsgGetBmDamTestInfo != null) {
                try {
                    mMsgGetBmDamTestInfo.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 66:
            if (mMsgGetBmDamTestInfo != null) {
                try {
                    mMsgGetBmDamTestInfo.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        case 67:
            if (mMsgQueueSleep != null) {
                try {
                    mMsgQueueSleep.offer(pkt, 100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            break;
        // An error packet is routed by the command it answers. The operation waiting on that
        // command's queue receives the error packet in place of its reply and must check for it.
        case 70:
            sLog.log(Level.WARNING, "Error pkt recv:" + pkt);
            switch ($SWITCH_TABLE$com$ixnorel$bm4$enduser$model$ComPacket$CMD()[pkt.getErrorCmd().ordinal()]) {
            // Errors for these commands are dropped silently; their replies have no waiting queue
            // above.
            case 1:
            case 2:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 67:
                break;
            case 11:
            case 12:
                if (mMsgQueueRtc != null) {
                    try {
                        mMsgQueueRtc.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case 23:
            case 24:
                if (mMsgQueueRtl != null) {
                    try {
                        mMsgQueueRtl.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case 32:
                if (mMsgQueueDiscoverDams != null) {
                    try {
                        mMsgQueueDiscoverDams.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                if (mMsgQueueConfig != null) {
                    try {
                        mMsgQueueConfig.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case 39:
                if (mMsgQueueUpdateDevice != null) {
                    try {
                        mMsgQueueUpdateDevice.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case 44:
            case 45:
            case 46:
            case 47:
                // As with normal update-CU packets, their errors are only logged here.
                sLog.log(Level.WARNING, "Update CU error shouldn't be received here" + pkt);
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                if (mMsgQueueDataFile != null) {
                    try {
                        mMsgQueueDataFile.offer(pkt, 100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            case 55:
            case 56:
            case 57:
                if (mMsgQueueWebserverFile != null) {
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
            break;
        }
    }

}
