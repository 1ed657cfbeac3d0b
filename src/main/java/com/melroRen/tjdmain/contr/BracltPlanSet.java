/*
 * Carries one reminder's date, time, repeat, index and title in public fields; nothing here checks
 * ranges, and mTitle starts null.
 */
package com.melroRen.tjdmain.contr;

/**
 * Holder of one schedule reminder (L4Command.PlanSend).
 */
public class BracltPlanSet {
    public static class PlanSetData {
        public int mYear;
        public int mMonth;
        public int mDay;
        public int mHour;
        public int mMinute;
        public int mRepeat;
        public int mIndex;
        public int mEm;
        public String mTitle;
    }
}
