package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

public class CfgSystem {

    // Constants
    static public final int MAX_STRING = 64;
    static public final int MAX_DAM = 1024;
    static public final int MAX_BATTERY = 8;
    static public final int MAX_EMAIL = 2;
    static public final int MAX_SMS = 3;
    static public final int MAX_RF_CHANNELS = 3;
    static public final int STRING_NAME_LENGTH = 25;
    /**
     * This must cover every section written by setByteBuffer. The strings alone take 64 × 24 =
     * 1536 bytes; after the SMS come the 64 string names and 4 reserved bytes.
     */
    static public final int SIZE_OF_BYTE_BUFFER = 19780;
    static public final int SIZE_ON_FILE = 32 * 1024;

    // Attributes
    private CfgCu mCu = new CfgCu();
    private final CfgString[] mStrings = new CfgString[MAX_STRING];
    private final CfgDam[] mDams = new CfgDam[MAX_DAM];
    private final CfgBattery[] mBatteries = new CfgBattery[MAX_BATTERY];
    private final CfgEmail[] mEmail = new CfgEmail[MAX_EMAIL];
    private final CfgSms[] mSms = new CfgSms[MAX_SMS];
    private final String[] mStringNames = new String[MAX_STRING];

    public CfgSystem() {
        int i;
        // Every slot is filled, so array entries are never null, even beyond the counts held in
        // Cu.
        for (i = 0; i < MAX_STRING; i++) {
            mStrings[i] = new CfgString();
        }
        for (i = 0; i < MAX_DAM; i++) {
            mDams[i] = new CfgDam();
        }
        for (i = 0; i < MAX_BATTERY; i++) {
            mBatteries[i] = new CfgBattery();
        }
        for (i = 0; i < MAX_EMAIL; i++) {
            mEmail[i] = new CfgEmail();
        }
        for (i = 0; i < MAX_SMS; i++) {
            mSms[i] = new CfgSms();
        }
        java.util.Arrays.fill(mStringNames, "");
    }

    // Special constructor that initialize the new object from of a Byte buffer
    public CfgSystem(byte[] buff, DataConvert.Offset ptr) {
        // Sections must be read in the order setByteBuffer writes them: Cu, strings, dams,
        // batteries, emails, SMS. The shared offset advances through each one in turn.
        mCu.initFromByteBuffer(buff, ptr);
        for (int i = 0; i < MAX_STRING; i++) {
            mStrings[i] = new CfgString();
            mStrings[i].initFromByteBuffer(buff, ptr);
        }
        for (int i = 0; i < MAX_DAM; i++) {
            mDams[i] = new CfgDam();
            mDams[i].initFromByteBuffer(buff, ptr);
        }
        for (int i = 0; i < MAX_BATTERY; i++) {
            mBatteries[i] = new CfgBattery();
            mBatteries[i].initFromByteBuffer(buff, ptr);
        }
        for (int i = 0; i < MAX_EMAIL; i++) {
            mEmail[i] = new CfgEmail();
            mEmail[i].initFromByteBuffer(buff, ptr);
        }
        for (int i = 0; i < MAX_SMS; i++) {
            mSms[i] = new CfgSms();
            mSms[i].initFromByteBuffer(buff, ptr);
        }
        for (int i = 0; i < MAX_STRING; i++) {
            mStringNames[i] = DataConvert.getString(buff, ptr, STRING_NAME_LENGTH);
        }
        ptr.increment(4);
    }

    // Simple constructor that calls the previous method
    public CfgSystem(byte[] buff, int offsetInBuff) {
        this(buff, new DataConvert.Offset(offsetInBuff));
    }

    // Writes this object into a byte buffer buff, at offset ptr
    public void setByteBuffer(byte[] buff, DataConvert.Offset ptr) {
        int i;
        // The write order mirrors the buffer constructor. Changing either one alone shifts every
        // later section.
        mCu.setByteBuffer(buff, ptr);
        for (i = 0; i < MAX_STRING; i++) {
            mStrings[i].setByteBuffer(buff, ptr);
        }
        for (i = 0; i < MAX_DAM; i++) {
            mDams[i].setByteBuffer(buff, ptr);
        }
        for (i = 0; i < MAX_BATTERY; i++) {
            mBatteries[i].setByteBuffer(buff, ptr);
        }
        for (i = 0; i < MAX_EMAIL; i++) {
            mEmail[i].setByteBuffer(buff, ptr);
        }
        for (i = 0; i < MAX_SMS; i++) {
            mSms[i].setByteBuffer(buff, ptr);
        }
        for (i = 0; i < MAX_STRING; i++) {
            DataConvert.setString(mStringNames[i], buff, ptr, STRING_NAME_LENGTH);
        }
        ptr.increment(4);
    }

    public void setByteBuffer(byte[] buff, int offsetInBuff) {
        setByteBuffer(buff, new DataConvert.Offset(offsetInBuff));
    }

    // parse the new object into Byte Buffer
    public byte[] getBytes() {
        byte[] buff = new byte[SIZE_OF_BYTE_BUFFER];
        setByteBuffer(buff, new DataConvert.Offset(0));
        return buff;
    }

    // Getters Setters

    public CfgCu getCu() {
        return mCu;
    }

    public void setCu(CfgCu cu) {
        this.mCu = cu;
    }

    /**
     * Getters return the internal arrays, so changes made through them change this configuration.
     */
    public CfgString[] getStrings() {
        return mStrings;
    }

    public CfgDam[] getDams() {
        return mDams;
    }

    public CfgBattery[] getBatteries() {
        return mBatteries;
    }

    public CfgEmail[] getEmail() {
        return mEmail;
    }

    public CfgSms[] getSms() {
        return mSms;
    }

    /**
     * return the position in the string of a measward
     * 
     * @param handle
     *            : index of the measward
     * @return String : position in string of the measward "" if Handle doesn't correspond to a Measward
     */
    public String getDamPositionFromHandle(int handle) {

        int idxString = 0;
        // Dams are numbered within their string. The count restarts at 1 whenever a dam's string
        // index differs from the previous one, so string indexes 0, 0, 1 give #1.1, #1.2, #2.1.
        int idxDam = 1;

        // Only the first getDamCount entries count. Any other handle gives an empty string.
        if (handle >= 0 && handle < mCu.getDamCount()) {
            for (int i = 0; i < mCu.getDamCount(); i++) {
                if (idxString != mDams[i].getStringIndex()) {
                    idxString = mDams[i].getStringIndex();
                    idxDam = 1;
                }
                if (i == handle) {
                    return "#" + (idxString + 1) + "." + idxDam;
                }
                idxDam++;
            }
        }
        return "";
    }

    /**
     * return the position of a string
     * 
     * @param handle
     *            : index of the string
     * @return String : position of the string "" if Handle doesn't correspond to a string
     */
    public String getIDamPositionFromHandle(int handle) {
        if (handle >= 0 && handle < mCu.getStringCount()) {
            return "#" + (handle + 1);
        }
        return "";
    }

    public String getDamPositionFromUid(long uid) {

        int idxString = 0;
        int idxDam = 1;

        // This uses the same numbering as getDamPositionFromHandle, and the first dam with a
        // matching uid wins.
        for (int i = 0; i < mCu.getDamCount(); i++) {
            if (idxString != mDams[i].getStringIndex()) {
                idxString = mDams[i].getStringIndex();
                idxDam = 1;
            }
            if (uid == mDams[i].getUid()) {
                return "#" + (idxString + 1) + "." + idxDam;
            }
            idxDam++;
        }
        return "";
    }

    public String getIDamPositionFromUid(long uid) {

        // Only the first getStringCount strings are searched. The position is the one-based array
        // index.
        for (int i = 0; i < mCu.getStringCount(); i++) {
            if (uid == mStrings[i].getUid()) {
                return "#" + (i + 1);
            }
        }
        return "";
    }

    public String getIDamPositionFromHandleShort(int handle) {
        return getIDamPositionFromHandle(handle);
    }

    public String getDamPositionFromHandleShort(int handle) {
        return getDamPositionFromHandle(handle);
    }

    /**
     * @return the position of the IDAM or DAM with this uid, "" if none
     */
    public String getBmDamPositionFromUid(long uid) {
        String position = getIDamPositionFromUid(uid);
        return position.isEmpty() ? getDamPositionFromUid(uid) : position;
    }

    /**
     * @return "IDAM #1" or "DAM #1.2" for the module with this uid, "" if none
     */
    public String getBmDamNameAndPositionFromUid(long uid) {
        String position = getIDamPositionFromUid(uid);
        if (!position.isEmpty()) {
            return "IDAM " + position;
        }
        position = getDamPositionFromUid(uid);
        return position.isEmpty() ? "" : "DAM " + position;
    }

    public String getStringName(int index) {
        return mStringNames[index];
    }

    /**
     * @return the string's name, or its position when it has none
     */
    public String getStringShortName(int index) {
        return mStringNames[index].isEmpty() ? getIDamPositionFromHandle(index) : mStringNames[index];
    }

    /**
     * Each refresh period the CU records one 32-byte slot per string and per DAM.
     */
    public double getBytesPerSecond() {
        return (mCu.getStringCount() + mCu.getDamCount()) * (double) DataSlot.SIZE_OF_BYTE_BUFFER
                / Math.max(1, mCu.getRefreshTime());
    }

    /**
     * Data recorded with the other configuration can go into the same database when both hold the
     * same strings and DAMs: same counts, uids and string of each DAM.
     */
    public boolean isCompatibleWith(CfgSystem other) {
        if (other.mCu.getStringCount() != mCu.getStringCount() || other.mCu.getDamCount() != mCu.getDamCount()) {
            return false;
        }
        for (int i = 0; i < mCu.getStringCount(); i++) {
            if (other.mStrings[i].getUid() != mStrings[i].getUid()) {
                return false;
            }
        }
        for (int i = 0; i < mCu.getDamCount(); i++) {
            if (other.mDams[i].getUid() != mDams[i].getUid()
                    || other.mDams[i].getStringIndex() != mDams[i].getStringIndex()) {
                return false;
            }
        }
        return true;
    }
}
