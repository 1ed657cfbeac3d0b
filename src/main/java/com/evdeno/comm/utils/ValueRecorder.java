/*
 * Turns a live heart-rate or blood-pressure reading into a record and hands it to the matching
 * store. The record is keyed by the bound device's stored address and the current local time, and
 * the store's replace means a later reading with the same device and second overwrites the earlier
 * row.
 */
package com.evdeno.comm.utils;

import com.evdeno.tjdmain.a.BpStore;
import com.evdeno.tjdmain.a.HeartRateStore;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.icentre.ConnectInfo;

// Saves a live reading as a record of the connected device, stamped now.
public class ValueRecorder {
    private static HeartRateStore heartRateStore = new HeartRateStore();
    private static BpStore bpStore = new BpStore();

    public static void saveHeartRate(String rate) {
        // The time is read once and then split, so mDate and mTime always agree with mMsrTime.
        String now = TimeUtils.nowFormatted("yyyy-MM-dd HH:mm:ss");
        ConnectInfo.HeartRate record = new ConnectInfo.HeartRate();
        record.mAE_DevCode = AddressStore.getAddress();
        record.mMsrTime = now;
        // The split turns "2024-05-03 08:05:03" into the date "2024-05-03" and the time
        // "08:05:03".
        record.mDate = now.split(" ")[0];
        record.mTime = now.split(" ")[1];
        record.mHrtRate = rate;
        heartRateStore.save(record);
    }

    public static void saveBloodPressure(String high, String low) {
        String now = TimeUtils.nowFormatted("yyyy-MM-dd HH:mm:ss");
        ConnectInfo.BpRecord record = new ConnectInfo.BpRecord();
        record.mAE_DevCode = AddressStore.getAddress();
        record.mMsrTime = now;
        record.mDate = now.split(" ")[0];
        record.mHPress = high;
        record.mLPress = low;
        bpStore.save(record);
    }
}
