package com.melroRen.tjdmain.contr;

/**
 * Holder of the drinking reminder setting (L4Command.DrinkSet).
 */
public class BractletDrinkSet {
    public static class DrinkSetData {
        /**
         * Starts at 0; any int is accepted, and nothing here bounds it.
         */
        public int allminutes;
    }
}
