package com.melroRen.tjdmain.contr;

/**
 * Holder of the user parameters (L4Command.Brlt_UserParaSet).
 */
public class BrltUserParaSet {
    /**
     * All four ints start at 0; no unit or range is enforced here.
     */
    public static class UserParaSetData {
        public int mGender;
        public int mHeight;
        public int mWeight;
        public int mAge;
    }
}
