/*
 * Holds one real-time reading from an IDAM unit: an RTC counter, recorded statistics, the latest
 * current samples and the RSSI in each direction between CU and DAM. initFromByteBuffer reads
 * these in that sequence and passes the same Offset to StatisticIdam and SampleDataIdam, so each
 * part reads from the position the previous part reached.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;

public class RtlDataIdam {
	

    /**
     * This object is created once and kept. setRtcCounter updates it in place, so an Rtc obtained
     * from getRtc shows later reads.
     */
    private final Rtc mRtc;

    private int mRssiCuToDam;
    private int mRssiDamToCu;

    /**
     * These objects are final and owned here. The parsers fill them in place instead of replacing
     * them, so references returned by the getters stay current.
     */
    private final StatisticIdam mStatistic;
    private final SampleDataIdam mSamples; //latest samples

    public RtlDataIdam() {
        mRtc = new Rtc();
        setRssiCuToDam(0);
        setRssiDamToCu(0);
        mStatistic = new StatisticIdam();
        mSamples = new SampleDataIdam();
    }

    /**
     * The samples use the two-argument SampleDataIdam parser, which reads currents only, so the
     * temperature fields are not touched. Both RSSI values that follow are signed bytes.
     */
    public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
    {
        //Extract RTC info
        this.setRtcCounter(DataConvert.getU32(byteBuffer, offset));
        //Extract statistic recorded during RTL
        this.mStatistic.initFromByteBuffer(byteBuffer, offset);
        //Extract samples from IDAM
        this.mSamples.initFromByteBuffer(byteBuffer, offset);
        //Extract RSSI
        this.setRssiCuToDam(DataConvert.getS8(byteBuffer, offset));
        this.setRssiDamToCu(DataConvert.getS8(byteBuffer, offset));

        return;
    }

    public void initFromByteBuffer(byte [] byteBuffer, int offset)
    {
        initFromByteBuffer(byteBuffer, new Offset(offset));
        return;
    }

    public int getRssiCuToDam() {
        return mRssiCuToDam;
    }

    public void setRssiCuToDam(int rssiCuToDam) {
        this.mRssiCuToDam = rssiCuToDam;
    }

    public int getRssiDamToCu() {
        return mRssiDamToCu;
    }

    public void setRssiDamToCu(int rssiDamToCu) {
        this.mRssiDamToCu = rssiDamToCu;
    }

    public StatisticIdam getStatistic() {
        return mStatistic;
    }

    public SampleDataIdam getSamples() {
        return mSamples;
    }

    public Rtc getRtc() {
        return mRtc;
    }

    public long getRtcCounter() {
        return mRtc.getRtcCounter();
    }

    public void setRtcCounter(long rtc) {
        mRtc.setRtcCounter(rtc);
    }


    public String toString() {
        String dataDescr = "";

        dataDescr += String.format("RTC: %s; ", getRtc().toString());
        dataDescr += ", " + mSamples.toString();
        dataDescr += String.format("RSSI cu to dam: %d; ", getRssiCuToDam());
        dataDescr += String.format("RSSI dam to cu: %d; ", getRssiDamToCu());
        dataDescr += mStatistic.toString();
        return dataDescr;
    }
}
