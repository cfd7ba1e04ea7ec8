/*
 * Static conversions of byte arrays to hex strings and ASCII text, used for log lines and
 * advertisement fields.
 */
package com.wellatec.util;

import java.nio.charset.StandardCharsets;

/**
 * Hex and text forms of byte arrays: two upper-case hex digits a byte.
 */
public class HexUtils {

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // %02X on a byte gives two digits even for negative values: {0x0A, (byte) 0xFF}
            // becomes "0AFF".
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * The bytes as text, such as the serial number of an advertisement.
     */
    public static String bytesToString(byte[] bytes, int offset, int length) {
        // Bytes above 0x7F are not ASCII and decode to the replacement character.
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * The hex digits of every byte, joined by ':'.
     */
    public static String format(byte[] bytes) {
        return ByteUtils.formatHex(bytes, bytes.length);
    }
}
