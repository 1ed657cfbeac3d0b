package com.melroRen.tjdmain.contr;

/**
 * Holder of the weather forecast (L4Command.SynTjdWeatherSet, SynWeatherSet).
 */
public class BracltWeatherSet {
    /**
     * The ints start at 0 and wCityName starts null; no field is range-checked here.
     */
    public static class WeatherSetData {
        public int wType;
        public int wCurrent;
        public int wMegathermal;
        public int wHypothermia;
        public int wAverage;
        public String wCityName;
    }
}
