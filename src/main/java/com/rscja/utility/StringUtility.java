/*
 * Turns char arrays that hold byte values into upper-case hex text, as used for tag PC and EPC
 * fields.
 */
package com.rscja.utility;

public class StringUtility {

    public static final String b = "";

    /**
     * Two upper-case hex digits for each of the first len chars, each read as one byte.
     */
    public static String chars2HexString(char[] data, int len) {
        StringBuilder hex = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // Only the low byte counts, so char 0x130 prints as 30. A len beyond the array's
            // length throws an index exception.
            hex.append(String.format("%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }
}
