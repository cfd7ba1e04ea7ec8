/*
 * Returns a per-installation 16-byte identifier kept in the private "BLE_SETTING"
 * SharedPreferences. loadOrCreateUniqueId reads the stored UUID string, or creates and saves a new
 * one on first use. parseUniqueId strips the dashes and converts the 32 uppercase hex characters
 * to bytes. getUniqueId returns either all 16 bytes or, for mode 4, only the last 8.
 */
package com.wellatec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

public class UniqueIdStore {
    private static final String TAG = UniqueIdStore.class.getName();
    /**
     * Mode 4 selects the trailing 8 bytes; any other value returns all 16.
     */
    private static final int DEFAULT_MODE = 4;

    /**
     * mode为DEFAULT_MODE时返回unique id的后8个字节，否则返回完整的unique id
     *
     * @return unique id;
     */
    public static byte[] getUniqueId(Context context, int mode) {

        byte[] uuidBytes = loadOrCreateUniqueId(context);

        if (mode == DEFAULT_MODE) {
            byte[] lastBytes = new byte[8];
            // Copies bytes 8-15, which are the last two dash-separated groups of the UUID string.
            System.arraycopy(uuidBytes, 8, lastBytes, 0, 8);
            return lastBytes;
        }
        return uuidBytes;
    }

    /**
     * 读取保存的unique id，没有时生成并保存一个新的
     *
     * @return unique id;
     */
    public static byte[] loadOrCreateUniqueId(Context context) {

        SharedPreferences settings = context.getSharedPreferences("BLE_SETTING", Context.MODE_PRIVATE);

        // A fresh random UUID is generated on every call and used as the default for getString.
        // Upper-casing is required because hexCharToValue only recognises A-F.
        String uniqueIdCreated = UUID.randomUUID().toString().toUpperCase(Locale.CHINESE);

        String uuidStr = settings.getString("unique_id", uniqueIdCreated);

        // getString returns the default only when nothing is stored, so equality marks first use;
        // only then is the new value saved, and later calls return the same stored ID.
        if (uniqueIdCreated.equals(uuidStr)) {
            SharedPreferences.Editor editor = settings.edit();
            // apply writes asynchronously, but the in-memory preferences already hold the value,
            // so an immediate second call reads it.
            editor.putString("unique_id", uniqueIdCreated);
            editor.apply();
        }

        return parseUniqueId(uuidStr);
    }


    /**
     * HEX格式的字符串转成byte数组
     *
     * @param hexStr hex
     * @return byte
     */
    private static byte[] hexStringToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }

        Log.i(TAG, hexStr);
        // A 32-character hex string yields 16 bytes; a trailing odd character would be ignored.
        final int len = hexStr.length() / 2;

        char[] hexChars = hexStr.toCharArray();

        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            int index = i * 2;
            bytes[i] = (byte) (hexCharToValue(hexChars[index]) << 4 | hexCharToValue(hexChars[index + 1]));
        }

        return bytes;
    }

    /***
     * hex字符转换成数值
     *
     * @param cHex
     *            char
     * @return byte
     */
    private static byte hexCharToValue(char cHex) {
        return (byte) "0123456789ABCDEF".indexOf(cHex);
    }


    /**
     * uuid as String to byteArray
     *
     * @param uniqueIdStr uuid as string
     * @return uuid as byte Array
     */
    private static byte[] parseUniqueId(String uniqueIdStr) {
        // Removing the four dashes leaves 32 hex characters, for example "B62A8433-D906-..."
        // becomes "B62A8433D906...".
        String hexStr = uniqueIdStr.replaceAll("-", "");
        Log.i(TAG, "HexStr: " + hexStr);

        return hexStringToBytes(hexStr);
    }
}
