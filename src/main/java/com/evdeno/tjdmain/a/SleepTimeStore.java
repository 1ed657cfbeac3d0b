/*
 * Writes one sleep segment as a SleepTime row, replacing any row with the same device and start
 * time.
 */
package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class SleepTimeStore {

    public void save(ConnectInfo.SleepTime r) {
        StoreDb.save("SleepTime", "mAE_DevCode", r.mAE_DevCode, "mStartTime", r.mStartTime, "mDate", r.mDate,
                "mTime", r.mTime, "mTimeLen", r.mTimeLen, "mSlpLevel", r.mSlpLevel);
    }
}
