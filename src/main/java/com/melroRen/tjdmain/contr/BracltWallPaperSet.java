package com.melroRen.tjdmain.contr;

/**
 * Holder of the dial and wallpaper setting (L4Command.DialInfoSet, WallPaperInfoSet).
 */
public class BracltWallPaperSet {
    /**
     * All six ints start at 0, and nothing here limits their values.
     */
    public static class WallPaperSetData {
        public int timePosition;
        public int timeTop;
        public int timeBottom;
        public int ContentColor;
        public int DialSelect;
        public int DefaultBg;
    }
}
