/*
 * Seven public boolean switches that all start false on a new instance; no logic, storage or
 * validation lives here.
 */
package com.melroRen.tjdmain.contr;

/**
 * Holder of the bracelet's UI switches (L4Command.BractletSetUI).
 */
public class BractletUISet {
    public static class UISetData {
        public boolean mSW_step;
        public boolean mSW_dis;
        public boolean mSW_kal;
        public boolean mSW_hear;
        public boolean mSW_pree;
        public boolean mSW_find;
        public boolean mSW_mac;
    }
}
