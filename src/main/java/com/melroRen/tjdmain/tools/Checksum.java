/*
 * Covers every byte by passing b.length as the count; a null array throws.
 */
package com.melroRen.tjdmain.tools;

import com.evdeno.comm.utils.PhoneNumberFormatter;

public class Checksum {

    // XOR of all bytes.
    public static byte calculate(byte[] b) {
        return PhoneNumberFormatter.checksum(b, b.length);
    }
}
