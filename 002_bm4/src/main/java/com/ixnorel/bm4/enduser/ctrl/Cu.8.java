package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import java.util.List;

/**
 * Holds one Com connection and declares the listener interfaces used with it; Com.ICom and
 * Runnable are implemented here as well.
 */
public class Cu implements Com.ICom, Runnable
{
    /**
     * Stays null until assigned, and toString reads it without a check.
     */
    private Com mCom = null;

    @Override
    public String toString() {
        return mCom.toString();
    }

    /**
     * Get and set results arrive through separate callbacks, and IDAM and DAM updates come with
     * the packet header they were read from.
     */
    public interface IBmDamStatus
    {
        void onBmDamStatusGetStart();

        void onBmDamStatusGetFinished(ComPacket.RESULT result, StatusBmDam statusBmDam);

        void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled statusBmDamRtlEnabled);

        void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled statusBmDamAlarmDisabled);

        void onIdamStatusUpdate(BmPktHeader bmPktHeader, StatusIdam statusIdam);

        void onDamStatusUpdate(BmPktHeader bmPktHeader, StatusDam statusDam);
    }

    public interface IDamPerformRi
    {
        void onDamPerformRiDone(long devIdMask, boolean getResult);
    }

    /**
     * Entering and leaving sleep each have a start call and an end call, and only the end call
     * carries a ComPacket result.
     */
    public interface IBmdamSleep
    {
        void onBmdamSleepEnterStart();

        void onBmdamSleepEnterEnd(ComPacket.RESULT result);

        void onBmdamSleepExitStart();

        void onBmdamSleepExitEnd(ComPacket.RESULT result);
    }

    public interface IDiscoverCu
    {
        void onDiscoverCuStarted();

        void onDiscoverCuFound(Com com);

        void onDiscoverCuFinished();

        void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor discoverDescriptor);
    }

    public interface IConnectionCu
    {
        void onConnectionCu(Com com, boolean done);

        void onConnectionCuStatusUpdate(StatusCu statusCu);

        void onConnectionCuDisconnected(Com com);
    }

    public interface IAutoUpdateDevice
    {
        void onSendFirmwareUpdate(int fileSize, int sentBytes);

        void onSendFirmwareFinished(ComPacket.RESULT result);

        void onAutoUpdateDeviceProgress(AutoUpdateProgress autoUpdateProgress);
    }

    /**
     * Get progress is a percentage, while set progress is an index measured against sendingTotal.
     */
    public interface IConfig
    {
        void onConfigGetStarted();

        void onConfigGetStatusUpdate(int percentage);

        void onConfigGetFinished(ComPacket.RESULT result, CfgSystem cfgSystem);

        void onConfigSetStarted();

        void onConfigSetSendingUpdate(CfgSystem cfgSystem, int idx, int sendingTotal);

        void onConfigSetFinished(ComPacket.RESULT result, CfgSystem cfgSystem);
    }

    public interface IDataFile
    {
        void onDataFileGetListStarted();

        void onDataFileGetListFileFound(DataFile dataFile);

        void onDataFileGetListFinished(ComPacket.RESULT result);

        void onDataFileDeleteStarted(DataFile dataFile);

        void onDataFileDeleteFinished(ComPacket.RESULT result, DataFile dataFile);

        void onDataFileGetConfigStarted(DataFile dataFile);

        void onDataFileGetConfigStatusUpdate(int handleIdx, int totalSize);

        void onDataFileGetConfigFinished(ComPacket.RESULT result, DataFile dataFile, CfgSystem cfgSystem);

        void onDataFileGetDataStarted(DataFile dataFile, long startTime, long totalDurationMS);

        /**
         * bytesReceived over totalToBeReceived gives the progress, so 512 of 2048 is a quarter.
         */
        void onDataFileGetDataReceived(DataFile dataFile, List<DataSlot> dataSlots, byte[] data, long timestamp, long bytesReceived, long totalToBeReceived);

        void onDataFileGetDataFinished(ComPacket.RESULT result);

        void onDataFileCreateNewStarted();

        void onDataFileCreateNewFinished(ComPacket.RESULT result);

        void onDataFileGetCurrent(String objectId);
    }

    public interface IBmdamSetChannel
    {
        void onBmdamSetChannel(long devMask, int ch, boolean result);
    }
}
