package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.RtlDataDam;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDamTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdamTag;
import com.ixnorel.common.lib.Rtc;

/**
 * Being Runnable, an instance can be handed to a Thread as well as serve as a Com.ICom.
 */
public class Cu implements Com.ICom, Runnable {

    public interface IDiscoverDams {
        void onDiscoverDamsStartCompleted(ComPacket.RESULT result);
        void onDiscoverDamsInterrupted(ComPacket.RESULT result);
        void onDiscoverDamsStopCompleted(ComPacket.RESULT result);
        void onDiscoverDamsDeviceFound(DeviceType deviceType, BmdamType bmdamType, long sn, String boardName);
    }

    public interface IEthConfig {
        void onEthConfigGetFinished(ComPacket.RESULT result, CfgEth cfgEth);
        void onEthSetConfigFinished(ComPacket.RESULT result, CfgEth cfgEth);
    }

    public interface IIdamCalibration {
        void onIdamCalibrationDone(long sn, boolean allDone, boolean required);
    }

    public interface IRtc {
        void onRtcGetStarted();
        void onRtcGetCompleted(ComPacket.RESULT result, Rtc rtc);
        void onRtcSetStarted(Rtc rtc);
        void onRtcSetCompleted(ComPacket.RESULT result, Rtc rtc);
    }

    public interface IRtl {
        void onRtlStartCompleted(ComPacket.RESULT result);
        void onRtlInterrupted(ComPacket.RESULT result);
        void onRtlStopCompleted(ComPacket.RESULT result);
        void onRtlDataIDamReceived(BmPktHeader receivedHeader, RtlDataIdam data);
        void onRtlDataDamReceived(BmPktHeader receivedHeader, RtlDataDam data);
        void onRtlLogDataIDamReceived(BmPktHeader receivedHeader, SampleDataIdamTag data);
        void onRtlLogDataDamReceived(BmPktHeader receivedHeader, SampleDataDamTag data);
        void onRtlEventReceived(Event event);
        void onRtlGetAlarmStart();
        void onRtlGetAlarmFinished(ComPacket.RESULT result);
        void onRtlAlarmsCuUpdate(int currentCycle, AlarmsCu alarmsCu);
        void onRtlAlarmsIdamUpdate(int currentCycle, AlarmsIdam alarmsIdam);
        void onRtlAlarmsDamUpdate(int currentCycle, AlarmsDam alarmsDam);
        void onRtlCurrentIdamMeasures(int currentCycle, Rtc rtc, float currentA, float currentB);
        void onRtlCurrentDamMeasures(int currentCycle, Rtc rtc, float currentA, float currentB, float currentC);
    }

    public interface ISendTestEmailSms {
        /**
         * These report a plain int, not ComPacket.RESULT, so the result is read differently from
         * the other completion callbacks.
         */
        void onSendTestEmailFinished(int result);
        void onSendTestSmsFinished(int result);
    }

    public interface IUpdateCu {
        void onUpdateCuStart();
        /**
         * A progress fraction is totalSent / totalSize; for example 512 of 2048 is 25%. Check for
         * a totalSize of 0 before dividing.
         */
        void onUpdateCuDataSent(int totalSent, int totalSize);
        void onUpdateCuCompleted(ComPacket.RESULT result);
    }

    public interface IUpdateDevice {
        void onUpdateDeviceStart(long serialNumber);
        void onUpdateDeviceFound(long serialNumber);
        /**
         * Unlike IUpdateCu, this reports only the running total, with no total size to derive a
         * percentage from.
         */
        void onUpdateDeviceDataSent(int totalSent);
        void onUpdateDeviceCompleted(ComPacket.RESULT result);
    }

    public interface IWebserverFile {
        void onWebserverFileWriteStarted();
        void onWebserverFileNextFileStarted(String fileName);
        void onWebserverFileWritten(String fileName, int totalSent, int totalSize);
        void onWebserverFileWriteFinished(ComPacket.RESULT result);
    }

    /**
     * The same ordering rule holds here: add new states at the end if ordinals are ever stored or
     * compared.
     */
    public enum STATUS {
        STATE_CLOSED,
        STATE_UNCONNECTED,
        STATE_IDLE,
        STATE_RTL,
        STATE_CONFIG,
        STATE_DISCOVER
    }

    /**
     * Declaration order fixes ordinal() and compareTo() for these constants, so inserting or
     * reordering one changes those values.
     */
    private enum TASK_STATE {NO_TASK, RUNNING, KILL_REQ, KILLED}
}
