/*
 * Rebuilds a time series from one scan record. The service data holds an older batch of 3-byte
 * samples, and the manufacturer data holds an ID, a sample interval, the time of the newest sample
 * and a newer batch. parse checks each section, logs an error and returns null on failure, then
 * walks both batches oldest first. It turns each 3-byte group into a TemperatureEntity through
 * buildSample and appends it to the list made by the constructor.
 */
package com.wellatec.adv;

import android.util.Log;

import com.wellatec.util.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvEntityV7 {
    private static final String TAG = "AdvEntity_V7";
    private static final int UNIQUE_ID_LENGTH = 4;
    private static final int SERVICE_PACKET_LENGTH = 23;
    private static final int MANUFACTURE_PACKET_LENGTH = 30;
    private List temperatures;
    private String serviceUUID;
    private int advType = -1;
    private byte[] uniqueID;

    public AdvEntityV7() {
        temperatures = new ArrayList();
    }

    public static AdvEntityV7 parse(ScanRecord scanRecord) {
        if (null == scanRecord) {
            Log.e(TAG, "传入的广播参数信息为null");
            return null;
        }
        /*******解析广播类型*********/
        byte[] advTypeData = scanRecord.getFlags();
        if (null == advTypeData) {
            Log.e(TAG, "解析后的广播类型数据为null");
            return null;
        }
        byte advType = advTypeData[0];
        /*******解析服务数据*********/
        byte[] serviceData = scanRecord.getServiceData();
        if (null == serviceData) {
            Log.e(TAG, "解析后的服务数据为null");
            return null;
        }
        if (serviceData.length != SERVICE_PACKET_LENGTH - 1) {
            Log.e(TAG, "解析后的服务数据长度不是: " + SERVICE_PACKET_LENGTH);
            return null;
        }
        /*******解析服务UUID*********/
        String serviceUUID;
        byte[] ids = scanRecord.getServiceUuids();
        if (null == ids) {
            Log.e(TAG, "解析后的服务UUID为null");
            return null;
        }
        serviceUUID = HexUtils.toHexString(ids);
        /******解析厂商数据*******/
        byte[] manufactureData = scanRecord.getManufacturerData();
        if (null == manufactureData) {
            Log.e(TAG, "解析后的厂商数据为null");
            return null;
        }
        if (manufactureData.length != MANUFACTURE_PACKET_LENGTH - 1) {
            Log.e(TAG, "解析后的厂商数据长度不是: " + MANUFACTURE_PACKET_LENGTH);
            return null;
        }
        int manufactureDataAdvType = manufactureData[0];
        byte[] uniqueID = new byte[UNIQUE_ID_LENGTH];
        System.arraycopy(manufactureData, 1, uniqueID, 0, uniqueID.length);

        // 29 - 1 - 4 = 24 bytes follow the advType and ID: the interval at 0, the timestamp at
        // 1..4, the count at 5, then 3-byte samples from 6.
        int temperaturesLength = manufactureData.length - 1 - UNIQUE_ID_LENGTH;
        byte[] temperatures = new byte[temperaturesLength];
        System.arraycopy(manufactureData, 1 + UNIQUE_ID_LENGTH, temperatures, 0, temperatures.length);

        /**最老一组时间间隔**/
        int timeInterval = temperatures[0] & 0xff;
        /**最新一组时间戳**/
        int timestamp = ((temperatures[4] << 24) & 0xff000000) | ((temperatures[3] << 16) & 0xff0000) | ((temperatures[2] << 8) & 0xff00) | (temperatures[1] & 0xff);
        byte newlyNum = temperatures[5];

        AdvEntityV7 advEntity = new AdvEntityV7();
        advEntity.advType = manufactureDataAdvType;
        advEntity.uniqueID = uniqueID;
        advEntity.serviceUUID = serviceUUID;

        byte oldNum = serviceData[0];
        // Old samples need 1 + 3n ≤ 22, so there are at most 7; new ones need 6 + 3n ≤ 24, so
        // there are at most 6. A negative count passes this check and its loop runs zero times.
        if (1 + oldNum * 3 > serviceData.length || 6 + newlyNum * 3 > temperatures.length) {
            Log.e(TAG, "广播中的温度组数超出数据长度");
            return null;
        }
        // The newest old sample sits one interval before the oldest new one. With timestamp 1000,
        // interval 10, 2 new samples and 3 old, the times are 960, 970, 980, 990, 1000. Each loop
        // reads its groups from the last one in the buffer back to the first.
        int oldTimestamp = timestamp - timeInterval * newlyNum;
        for (int i = oldNum; i > 0; i--) {
            TemperatureEntity temperatureEntity = buildSample(oldTimestamp - timeInterval * (i - 1), serviceData[1 + (i - 1) * 3], serviceData[1 + (i - 1) * 3 + 1], serviceData[1 + (i - 1) * 3 + 2]);
            advEntity.temperatures.add(temperatureEntity);
        }
        for (int i = newlyNum; i > 0; i--) {
            TemperatureEntity temperatureEntity = buildSample(timestamp - timeInterval * (i - 1), temperatures[6 + (i - 1) * 3], temperatures[6 + (i - 1) * 3 + 1], temperatures[6 + (i - 1) * 3 + 2]);
            advEntity.temperatures.add(temperatureEntity);
        }
        return advEntity;
    }

    private static TemperatureEntity buildSample(int sampleTime, byte byte0, byte byte1,
                                                 byte byte2) {
        // byte1 is split: its high nibble becomes main's low 4 bits and its low nibble becomes
        // aux's high 4 bits. For bytes 0x34, 0x12, 0xAB, main = 0xAB1 = 2737 and aux = 0x234 =
        // 564, giving (2737 + 500) * 10 = 32370 and 10640. Results lie in 5000..45950.
        int main = (((byte2 << 4) & 0xff0) | ((byte1 & 0xff) >> 4)) & 0xfff;
        int auxi = ((byte0 & 0xff) | ((byte1 << 8) & 0xf00));
        int mainR = (main + 500) * 10;
        int auxiR = (auxi + 500) * 10;
        return new TemperatureEntity(sampleTime, mainR, auxiR);
    }

    /**
     * Returns the list itself, oldest sample first.
     */
    public List getTemperatures() {
        return temperatures;
    }

    public int getAdvType() {
        return advType;
    }

    public byte[] getUniqueID() {
        return uniqueID;
    }

    @Override
    public String toString() {
        return "AdvEntity_V7{" +
                "temperatures=" + temperatures +
                ", serviceUUID='" + serviceUUID + '\'' +
                ", advType=" + advType +
                ", uniqueID=" + Arrays.toString(uniqueID) +
                '}';
    }
}
