/*
 * Groups the SDK's record types with its current-record slots: each record is a bag of public
 * String fields that start as empty strings, never null, and each static slot holds the one record
 * of its kind in use, shared across the process without any locking.
 */
package com.evdeno.tjdmain.icentre;

import com.evdeno.tjdmain.data.DevListInfoDO;

/**
 * The records the parsers fill and the stores save, and the ones currently in use.
 */
public class ConnectInfo {
    public static class DeviceInfo {
        public String address = "";
        public String macAddress = "";
        public String deviceCode = "";
        public String name = "";
    }

    public static class PersonInfo {
        public String userId = "";
        public String paramOne = "";
        public String paramTwo = "";
        public String paramThree = "";
    }

    /**
     * Every measurement record carries mAE_DevCode, the code of the device the entry belongs to,
     * and keeps numbers and timestamps alike as text, so readers parse them themselves.
     */
    public static class PedoDay {
        public String mAE_DevCode = "";
        public String mDateTime = "";
        public String mDate = "";
        public String mStep = "";
        public String mDistance = "";
        public String mCalorie = "";
    }

    public static class SleepDay {
        public String mAE_DevCode = "";
        public String mStartTime = "";
        public String mDate = "";
        public String mTime = "";
        public String mAllTimLen = "";
        public String mTurnNum = "";
        public String mSlpLevel = "";
    }

    public static class HeartRate {
        public String mAE_DevCode = "";
        public String mMsrTime = "";
        public String mDate = "";
        public String mTime = "";
        public String mHrtRate = "";
    }

    public static class PedoTime {
        public String mAE_DevCode = "";
        public String mDateTime = "";
        public String mDate = "";
        public String mTime = "";
        public String mStep = "";
        public String mDistance = "";
        public String mCalorie = "";
    }

    public static class SleepTime {
        public String mAE_DevCode = "";
        public String mStartTime = "";
        public String mDate = "";
        public String mTime = "";
        public String mTimeLen = "";
        public String mSlpLevel = "";
    }

    public static class BpRecord {
        public String mAE_DevCode = "";
        public String mMsrTime = "";
        public String mDate = "";
        public String mHPress = "";
        public String mLPress = "";
    }

    /**
     * These slots stay null until something assigns them, so a reader must check before use; once
     * a record exists its own fields are non-null unless set to null.
     */
    public static DeviceInfo deviceInfo;
    /**
     * The only slot created up front, so its fields can be written at once without a null check.
     */
    public static DeviceInfo deviceState = new DeviceInfo();
    public static PersonInfo currentPerson;
    public static PedoDay pedoDay;
    public static SleepDay sleepDay;
    public static HeartRate heartRate;
    public static PedoTime pedoTime;
    public static SleepTime sleepTime;
    public static BpRecord bpRecord;
    public static DevListInfoDO info;
    public static DevListInfoDO curDevInfo;
}
