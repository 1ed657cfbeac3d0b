/*
 * Writes a night's sleep summary as one SleepDay row, replacing any row with the same device and
 * date.
 */
package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class SleepDayStore {

    public void save(ConnectInfo.SleepDay r) {
        StoreDb.save("SleepDay", "mAE_DevCode", r.mAE_DevCode, "mStartTime", r.mStartTime, "mDate", r.mDate,
                "mTime", r.mTime, "mAllTimLen", r.mAllTimLen, "mTurnNum", r.mTurnNum, "mSlpLevel", r.mSlpLevel);
    }
}
