package com.evdeno.comm.utils;

import java.nio.charset.StandardCharsets;

// Hex, byte and text conversions. Hex is upper case with no separators.
public class PhoneNumberFormatter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteToHex(byte b) {
        // The right shift keeps the sign, so the mask is what holds the index to 0 to 15: byte
        // 0xAB gives "AB".
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    public static String bytesToHex(byte[] bytes) {
        // Two characters per byte. An empty array gives "" and null throws.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    // "" for no bytes: the push managers test it with TextUtils.isEmpty, and a descriptor write
    // reaches them with null data.
    public static String toHexString(byte[] bytes) {
        return bytes == null ? "" : bytesToHex(bytes);
    }

    // Bytes of hex text in either case; null when the text is not hex.
    public static byte[] hexToBytes(char[] hex) {
        // An odd length is rejected before any byte is built. An empty array gives an empty
        // result.
        if (hex.length % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for a non-hex character, which is how a bad pair is
            // caught.
            int hi = Character.digit(hex[2 * i], 16);
            int lo = Character.digit(hex[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    // Like hexToBytes, with spaces allowed between bytes ("00 20 03").
    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex.replace(" ", "").toCharArray());
    }

    // One byte per element, each element hex text such as "AB".
    public static byte[] hexArrayToBytes(String[] hex) {
        byte[] out = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            // The cast keeps only the low byte: "FF" gives -1, and "1FF" parses to 511 and also
            // gives -1. Non-hex text throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return out;
    }

    public static String stringToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // Eight bits, index 0 the most significant.
    public static byte bitsToByte(byte[] bits) {
        // bits needs at least eight elements, and any non-zero element counts as 1:
        // {1,0,0,0,0,0,0,1} gives 0x81.
        int value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 1) | (bits[i] != 0 ? 1 : 0);
        }
        return (byte) value;
    }

    // XOR of the first len bytes.
    public static byte checksum(byte[] b, int len) {
        // len must not exceed b.length. A len of 0 gives 0.
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }

    // First index of needle in hay; -1 when absent or either is null.
    public static int indexOf(byte[] hay, byte[] needle) {
        if (hay == null || needle == null) {
            return -1;
        }
        // An empty needle matches at 0.
        for (int i = 0; i + needle.length <= hay.length; i++) {
            int j = 0;
            while (j < needle.length && hay[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    // Big-endian unsigned number.
    public static long toDecimal(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // More than eight bytes shift the first ones out: {0x01, 0x02} gives 258.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // Big-endian int, b0 the most significant byte.
    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }
}
