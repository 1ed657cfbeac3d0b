/*
 * Writes a timed step, distance and calorie entry as one PedoTime row, replacing any row with the
 * same device and mDateTime.
 */
package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class PedoTimeStore {

    public void save(ConnectInfo.PedoTime r) {
        StoreDb.save("PedoTime", "mAE_DevCode", r.mAE_DevCode, "mDateTime", r.mDateTime, "mDate", r.mDate,
                "mTime", r.mTime, "mStep", r.mStep, "mDistance", r.mDistance, "mCalorie", r.mCalorie);
    }
}
