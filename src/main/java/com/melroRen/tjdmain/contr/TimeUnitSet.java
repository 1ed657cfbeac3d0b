package com.melroRen.tjdmain.contr;

/**
 * Holder of the language and time settings (L4Command.Brlt_LANGSet).
 */
public class TimeUnitSet {
    /**
     * Sett1 to Sett3 start at 0; this holder gives them no meaning or range.
     */
    public static class TimeUnitSetData {
        public int Sett1;
        public int Sett2;
        public int Sett3;
    }
}
