/*
 * Packs pairs of processed temperature samples into one 16-byte AES-encrypted block and delivers
 * it through RVMBLEDataService.onWellatecInfo. Each sample becomes an 8-byte little-endian packet
 * from buildPacket. The first packet waits in a static buffer, and the second completes the
 * buffer, which is then encrypted and sent. The buffer and its state flag are static, so all
 * callers share one pairing sequence. logRawData reverses the process for the first sample in a
 * block.
 */
package com.wellatec.util;

import android.util.Log;

import com.wellatec.callback.RVMBLEDataService;

/**
 * 数据工具类<br/>
 */
public class TemperatureDataUtils {

    /**
     * Two 8-byte packets exactly fill one 16-byte AES block, which NoPadding encryption requires.
     */
    private static byte[] buffer = new byte[16];
    /**
     * Toggles between 0 and 1 with each accepted sample; rejected samples leave it unchanged, so
     * the pairing does not shift.
     */
    private static int bufferState = 0; //当前缓存的状态 0--缓存为空；1--缓存了一包数据；
    private static final String TAG = "DataUtils";

    /**
     * 添加一包或者半包数据，<br/>
     * 如果有缓存的另一半，将凑成一包经Aes加密后交与RVMBLEDataService回调
     *
     * @param time                时间
     * @param processedTemperature1 经过后台算法处理后的温度1
     * @param processedTemperature2 经过后台算法处理后的温度2
     * @param callback            RVMBLEDataService的回调
     */
    public static void addTemperatureSample(int time, int processedTemperature1 , int processedTemperature2, RVMBLEDataService callback) {

        // Returning before buildPacket keeps an unusable call from filling half of the shared
        // buffer.
        if(callback == null) {
            Log.d(TAG, "传入的参数callback为null");
            return;
        }

        if(time < 0){
            Log.d(TAG, "传入的时间time参数小于0");
            return;
        }

        if(processedTemperature1 < 0){
            Log.d(TAG, "传入的温度参数temperature1参数小于0");
            return;
        }

        if(processedTemperature2 < 0){
            Log.d(TAG, "传入的温度参数temperature2参数小于0");
            return;
        }



        //数据组包
        byte[] packet = TemperatureDataUtils.buildPacket(time, processedTemperature1 , processedTemperature2);
        if (packet != null) {
            // Example: a sample at time 10 fills bytes 0-7, and a sample at time 11 fills bytes
            // 8-15. The 16 encrypted bytes are then sent with time 11, the time of the second
            // sample.
            if (bufferState == 0) {  //缓存为空
                System.arraycopy(packet, 0, buffer, 0, 8);
                bufferState = 1;
            } else if (bufferState == 1) { //缓存非空
                System.arraycopy(packet, 0, buffer, 8, 8);
                // If encryption throws, the pair is dropped and the state still resets to 0, so
                // the next sample starts a new pair.
                try {
                    callback.onWellatecInfo(time, AesCrypto.encrypt(buffer));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bufferState = 0;
            }
        }
    }


    /**
     * 工具方法：解密得到原始数据并打印log
     *
     * @param encryptedData
     */
    private static void logRawData(byte[] encryptedData) {
        // Decodes only bytes 0-7 of the decrypted block, which is the first sample in the pair;
        // the second sample is not logged.
        try {
            byte[] decryptedData = AesCrypto.decrypt(encryptedData);

            //小端
            int time = decryptedData[0] & 0xFF |
                    decryptedData[1] << 8 & 0xFF00 |
                    decryptedData[2] << 16 & 0xFF0000 |
                    decryptedData[3] << 24 & 0xFF000000;

            // Each temperature is read back as an unsigned 16-bit value, matching the two bytes
            // buildPacket writes.
            int temperature1 = decryptedData[4] & 0xFF |
                    decryptedData[5] << 8 & 0xFF00;

            int temperature2 = decryptedData[6] & 0xFF |
                    decryptedData[7] << 8 & 0xFF00;

            Log.e(TAG, "原始的温度数据为, time: " + time + " ,temperature1: " + temperature1 +" ,temperature2: "+temperature2);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * 工具方法：制作8个字节长的数据包, 小端
     *
     * @param time
     * @param temperature1
     * @param temperature2
     * @return
     */
    private static byte[] buildPacket(long time, int temperature1, int temperature2) {

        // The checks repeat those in addTemperatureSample, so a negative value reaching this
        // method directly yields null instead of a packet.
        if(time < 0){
            Log.d(TAG, "传入的时间time参数小于0");
            return null;
        }

        if(temperature1 < 0){
            Log.d(TAG, "传入的温度参数temperature1参数小于0");
            return null;
        }

        if(temperature2 < 0){
            Log.d(TAG, "传入的温度参数temperature2参数小于0");
            return null;
        }

        // Example: time 0x01020304 is stored as 04 03 02 01, and temperature 36500 (0x8E94) as 94
        // 8E. Only the low 32 bits of time and the low 16 bits of each temperature are kept.
        byte[] data = new byte[8];  //小端：低位字节在数组的低地址
        data[0] = (byte) (time & 0xFF); //最右8位   Least byte
        data[1] = (byte) ((time >> 8) & 0xFF);  //次右8位
        data[2] = (byte) ((time >> 16) & 0xFF);
        data[3] = (byte) ((time >> 24) & 0xFF);
        data[4] = (byte) (temperature1 & 0xFF);
        data[5] = (byte) ((temperature1 >> 8) & 0xFF);
        data[6] = (byte) (temperature2 & 0xFF); //最右8位
        data[7] = (byte) ((temperature2 >> 8) & 0xFF); //次右8位



        return data;

    }

}
