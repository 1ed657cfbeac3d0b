package com.melroRen.tjdmain.contr;

/**
 * Holder of the sedentary reminder setting (L4Command.SedentarySet).
 */
public class BractletSedentarySet {
    public static class SedentarySetData {
        /**
         * Same shape as DrinkSetData: one int, 0 until set, and unbounded here.
         */
        public int allminutes;
    }
}
