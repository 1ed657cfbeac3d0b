/*
 * Writes a heart-rate record as one HeartRate row, replacing any row with the same device and
 * measuring time.
 */
package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class HeartRateStore {

    public void save(ConnectInfo.HeartRate r) {
        StoreDb.save("HeartRate", "mAE_DevCode", r.mAE_DevCode, "mMsrTime", r.mMsrTime, "mDate", r.mDate,
                "mTime", r.mTime, "mHrtRate", r.mHrtRate);
    }
}
