/*
 * Writes a day's step, distance and calorie totals as one PedoDay row, replacing any row with the
 * same device and date.
 */
package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class PedoDayStore {

    public void save(ConnectInfo.PedoDay r) {
        StoreDb.save("PedoDay", "mAE_DevCode", r.mAE_DevCode, "mDateTime", r.mDateTime, "mDate", r.mDate,
                "mStep", r.mStep, "mDistance", r.mDistance, "mCalorie", r.mCalorie);
    }
}
