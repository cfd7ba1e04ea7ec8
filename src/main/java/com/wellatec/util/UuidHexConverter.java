/*
 * Converts UUIDs between hex text, with or without dashes, and 16-byte arrays. hexToBytes strips
 * dashes, upper-cases, and pairs characters into bytes. bytesToHex prints each byte as two
 * uppercase hex digits, inserting dashes in the standard 8-4-4-4-12 grouping.
 */
package com.wellatec.util;

import android.util.Log;

/**
 * UUID包含不同的表达形式，这个工具类主要是在UUID的HEX String与byte array之间进行转换。
 */
public class UuidHexConverter {

    private static final String TAG = UuidHexConverter.class.getName();

    /**
     * "B62A8433D9064185929080E71030C914" 或者 "B62A8433-D906-4185-9290-80E71030C914" <br/>
     * ↓<br/>
     * byte[]{-74, 42, -124, 51, -39 , 6, 65, -123, -110, -112, -128, -25, 16, 48, -55, 20}
     *
     * @param hashHex uuid的16进制形式
     * @return UUID 字节数组形式
     */
    public static byte[] hexToBytes(String hashHex) {

        // Dashes are removed before the empty check, so an input made only of dashes becomes ""
        // and returns null.
        String hexStr = hashHex.replaceAll("-", "");

        if (hexStr == null || hexStr.equals("")) {
            return null;
        }

        // Upper-casing lets lowercase input parse, since hexCharToValue only matches 0-9 and A-F.
        hexStr = hexStr.toUpperCase();
        Log.d(TAG, hexStr);
        final int len = hexStr.length() / 2;

        char[] hexChars = hexStr.toCharArray();

        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            int index = i * 2;
            bytes[i] = (byte) ((hexCharToValue(hexChars[index]) << 4) | (hexCharToValue(hexChars[index + 1])));
        }

        return bytes;
    }

    /**
     * byte[]{-74, 42, -124, 51, -39 , 6, 65, -123, -110, -112, -128, -25, 16, 48, -55, 20} <br/>
     * ↓<br/>
     * "B62A8433-D906-4185-9290-80E71030C914"
     *
     * @param uuidBytes uuid的byte array
     * @return uuid
     */
    public static String bytesToHex(byte[] uuidBytes) {
        return toDashedHex(uuidBytes);
    }

    private static String toDashedHex(byte[] bytes) {
        String result = "";
        for (int x = 0; x < bytes.length; x++) {
            // Dashes go before bytes 4, 6, 8 and 10, which gives the 8-4-4-4-12 character grouping
            // for a 16-byte array.
            if (x == 4 || x == 6 || x == 8 || x == 10)
                result += "-";
            // %02X prints a Byte as unsigned, so -74 becomes "B6".
            result += String.format("%02X", bytes[x]);
        }
        return result;
    }

    /**
     * hex character to number
     *
     * @param cHex HEX
     * @return number
     */
    private static byte hexCharToValue(char cHex) {
        return (byte) "0123456789ABCDEF".indexOf(cHex);
    }
}
