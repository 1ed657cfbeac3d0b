package com.melroRen.tjdmain.contr;

/**
 * Holder of the do-not-disturb setting (L4Command.DisturbSet).
 */
public class BracltDisturbSet {
    /**
     * Every field starts at 0; nothing here checks the minute values' range.
     */
    public static class DisturbSetData {
        public int mRw;
        public int mSw;
        public int mStartMinute;
        public int mEndMinute;
    }
}
