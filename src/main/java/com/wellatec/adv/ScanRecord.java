package com.wellatec.adv;

import android.util.Log;

import com.wellatec.util.HexUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 自解析广播数据
 * 
 *
 */
public class ScanRecord {
    private static final String LOG_TAG       =
                                                  "ScanRecord-> ";

    /**
     * Length of bytes for a complete scan record array.
     */
    private static final int    RECORD_LENGTH = 62;

    private byte[]              localName;

    private byte[]              flags;

    // Service uuids.
    private byte[]              serviceUuids;

    private byte[]              serviceData;

    // Manufacturer specific data.
    private byte[]              manufacturerData;

    /**
     * Returns the manufacturer specific data, or {@code null} if it is not present.
     */
    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    /**
     * Returns the complete local name of the device.
     */
    public byte[] getLocalName() {
        return localName;
    }

    /**
     * Returns the service data byte array.
     */
    public byte[] getServiceData() {
        return serviceData;
    }

    /**
     * Returns the service uuids within the advertisement that are used to identify the
     * bluetooth GATT services.
     */
    public byte[] getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Returns Flags
     * 
     * @return the flags
     */
    public byte[] getFlags() {
        return flags;
    }

    /**
     * Constructor
     * 
     * @param rawData 原始广播参数
     */
    public ScanRecord(byte[] rawData) {
        parseRecord(rawData);
    }

    /**
     * 校验原始的广播数据
     * 
     * @param rawData 被解析的原始广播数据字节数组
     */
    private void parseRecord(byte[] rawData) {
        // Null throws. Any length other than 62 only logs and leaves every field null, which
        // AdvEntity.parse then rejects.
        if (rawData == null) {
            throw new NullPointerException("传入的原始的广播数据包为null");
        }

        // 广播数据长度必须是62
        int rawDataLength = rawData.length;
        if (rawDataLength != RECORD_LENGTH) {
            Log.e(LOG_TAG, "原始的广播包数据的长度长度为: " + rawDataLength + ",不符合规则");
            return;
        }

        // 开始解析数据
        parseFields(rawData);
    }

    /**
     * 解析广播数据，简单反向设计
     * 
     * @param payload 被解析的原始广播数据字节数组
     */
    private void parseFields(byte[] payload) {
        Map map = new HashMap();

        int position = 0;
        Log.d(LOG_TAG, "原始的广播包数为: " + HexUtils.toHexString(payload));
        // Each structure is a length byte, a type byte and length-1 data bytes, and the next one
        // starts length+1 bytes on. A zero length (padding) ends the scan. A length above 127
        // reads as negative and stops it too.
        while (position < RECORD_LENGTH) {
            byte len = payload[position];
            if (len <= 0) {
                Log.d(LOG_TAG, "获取到的长度不合法为: " + len);
                break;
            }
            // Keeps the type byte and data inside the 62 bytes. At position 60 only length 1 fits
            // (61 + 1 = 62).
            if (position + 1 + len > payload.length) {
                Log.d(LOG_TAG, "获取到的长度超出广播数据范围: " + len);
                break;
            }
            int type = payload[position + 1] & 0xFF;
            // The mask gives 0..255, so only type 0 stops here.
            if (type <= 0) {
                Log.d(LOG_TAG, "获取到的类型不合法为: " + type);
                break;
            }

            // Length 1 yields an empty data array.
            byte tempData[] = new byte[len - 1];
            System.arraycopy(payload, position + 2, tempData, 0, len - 1);

            position += len + 1;

            // A repeated type replaces the earlier data; only the last occurrence is kept.
            map.put(type, tempData);
        }

        Set set = map.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            // Retrive key from map
            int key = ((Integer)iter.next()).intValue();

            dispatchField(key, map);
        }
    }

    /**
     * 调用外部设置的属性字段
     * 
     * @param type 广播数据的类型
     * @param map 属性域映射
     */
    private void dispatchField(int type, Map map) {
        if (map == null) {
            Log.d(LOG_TAG, "如果传入的数据为空，直接返回");
            return;
        }

        // Type codes as in BLE advertising: 1 flags, 3 service UUID list, 9 local name, 22 (0x16)
        // service data, 255 manufacturer data. Others are logged and dropped.
        switch (type) {
            case 1: // Flags
                flags = (byte[])map.get(1);
                break;
            case 3: // Services
                serviceUuids = (byte[])map.get(3);
                break;

            case 9:
                localName = (byte[])map.get(9);
                break;
            case 22: // Service data
                serviceData = (byte[])map.get(22);
                break;
            case 255: // Manufacturing specific data
                manufacturerData = (byte[])map.get(255);
                break;
            default:
                Log.d(LOG_TAG, "没有解析的广播类型字段: " + type);
                break;
        }
    }
}
