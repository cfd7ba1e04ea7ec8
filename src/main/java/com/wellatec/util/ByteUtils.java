/*
 * Static helpers that split shorts and ints into bytes, join bytes back together, and format bytes
 * as colon-separated hex. They keep no state, and each one masks with 0xFF so that signed bytes do
 * not sign-extend into higher bits.
 */
package com.wellatec.util;

import java.util.Formatter;

/**
 * 字节(byte)类型的转换
 */
public class ByteUtils {

    /**
     * 取short的低位字节
     *
     * @param s short
     * @return 低位字节
     */
    public static byte lowByte(short s) {
        return (byte) (s & 0x00FF);
    }

    /**
     * 取short的高位字节
     *
     * @param s short
     * @return 高位字节
     */
    public static byte highByte(short s) {
        // The arithmetic shift copies the sign bit, and the mask removes it: for 0x8E94, (short)
        // 0x8E94 >> 8 keeps only 0x8E.
        return (byte) ((s >> 8) & 0x00FF);

    }


    /**
     * 二字节转换为short
     *
     * @param highByte 高八位
     * @param lowByte  低八位
     * @return short
     */
    public static short bytesToShort(byte highByte, byte lowByte) {
        // Masking the low byte matters. High 0x01 with low (byte) 0xB6 gives 256 + 182 = 438,
        // while without the mask it would give 256 - 74 = 182.
        return (short) ((highByte << 8) + (lowByte & 0x00FF));
    }

    /**
     * 取int的某八位字节
     *
     * @param intValue int
     * @param index    0--低位；3--高位
     * @return 某一位（8bit）字节
     */
    public static byte byteOfInt(int intValue, int index) {
        // index 0 selects bits 0-7 and index 3 selects bits 24-31; for 0x01020304, index 0 gives
        // 0x04.
        return (byte) ((intValue >> (8 * index)) & 0xFF);
    }

    /**
     * bytes转换为int
     * 目前为小端模式
     *
     * @param b0 低八位
     * @param b1 第二个八位
     * @param b2 第三个八位
     * @param b3 高八位
     * @return int
     */
    private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Little-endian: b0 fills the lowest byte, and each later byte is shifted up and masked so
        // a negative byte cannot spill into other positions.
        return (b0 & 0xFF) |  // 低八位
                (b1 << 8 & 0xFF00) | // 第二个八位
                (b2 << 16 & 0xFF0000) | // 第三个八位
                (b3 << 24 & 0xFF000000); // 高八位
    }


    /**
     * 将字节数组的前count个字节转换为2位十六进制数字组成的字符串，然后以":"分开
     *
     * @param bytes byte array
     * @param count 转换的字节数
     * @return Hex String
     */
    static String formatHex(byte[] bytes, int count) {

        // count must not exceed bytes.length, or the loop throws ArrayIndexOutOfBoundsException;
        // count 0 returns an empty string.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        Formatter formatter = new Formatter(sb);

        for (int i = 0; i < count; i++) {
            // The colon goes after every byte except the last, so {0x0A, (byte) 0xFF} with count 2
            // gives "0A:FF"; %02X prints a Byte as its unsigned value.
            if (i < count - 1) {
                formatter.format("%02X:", bytes[i]);
            } else {
                formatter.format("%02X", bytes[i]);
            }
        }
        formatter.close();
        return sb.toString();
    }

}
