/*
 * Computes a 16-bit CRC bit by bit over the first length bytes of an array.
 */
package com.wellatec.util;

/**
 * CRC of the device's frames: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no
 * reflection, no final XOR). Frames carry it low byte first.
 */
public class Crc {

    /**
     * @return the CRC-16 of the first length bytes of data, 0..0xFFFF
     */
    public static int calculate(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // crc grows past 16 bits as it shifts, but only bit 15 steers each step, so masking once
        // at the end is enough. A length of 0 returns 0xFFFF.
        return crc & 0xFFFF;
    }
}
