package com.melroRen.tjdmain.utils;

public class ByteToBits {

    // The eight bits of b, index 0 the most significant.
    public static byte[] toBits(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            // E.g. 0x1C gives 0,0,0,1,1,1,0,0; the "& 1" drops the sign extension of negative
            // bytes.
            bits[i] = (byte) ((b >> (7 - i)) & 1);
        }
        return bits;
    }

    // Returns its argument unchanged; it decodes nothing.
    public static String convert(String s) {
        return s;
    }
}
