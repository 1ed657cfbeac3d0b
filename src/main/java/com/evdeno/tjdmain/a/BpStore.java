/*
 * Writes a blood-pressure record as one BpRecord row, replacing any row with the same device and
 * measuring time.
 */
package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class BpStore {

    public void save(ConnectInfo.BpRecord r) {
        StoreDb.save("BpRecord", "mAE_DevCode", r.mAE_DevCode, "mMsrTime", r.mMsrTime, "mDate", r.mDate,
                "mHPress", r.mHPress, "mLPress", r.mLPress);
    }
}
