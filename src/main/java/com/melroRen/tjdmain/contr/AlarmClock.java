package com.melroRen.tjdmain.contr;

/**
 * Holder of one alarm clock setting (L4Command.AlarmClockSet).
 */
public class AlarmClock {
    /**
     * No defaults or checks here: the ints start at 0 and weeks starts null.
     */
    public static class AlarmClockData {
        public int clockId_int;
        public int clock_switch;
        public int interval;
        public byte[] weeks;
        public int hours;
        public int minutes;
    }
}
