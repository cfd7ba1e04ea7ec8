/*
 * Decodes a device advertisement, already split into typed fields by ScanRecord, into device
 * identity values and a list of TemperatureEntity readings. parse checks the flags, service data,
 * service UUIDs and manufacturer data in turn, and returns null at the first one that is absent or
 * has the wrong length. Service data yields a little-endian base time and fixed 3-byte temperature
 * slots. Manufacturer data yields values at fixed offsets. createTemperature unpacks two 12-bit
 * values from each slot, and the fields are filled only inside parse, then exposed through
 * getters.
 */
package com.wellatec.adv;

import android.util.Log;

import com.wellatec.util.HexUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播数据实体
 *
 */
public class AdvEntity {
    private static final String LOG_TAG               = "AdvEntity_V8";
    /**
     * The serial number occupies manufacturer-data bytes 11 to 17.
     */
    private static final int    NAME_LENGTH           = 7;                           // 序列号长度
    private static final int    MAC_LENGTH            = 6;                           // MAC
    private static final int    TOKEN_LENGTH          = 4;                           // Token长度
    /**
     * parse compares the service data with one less than this value, so exactly 22 bytes are
     * expected: a 4-byte base time plus six 3-byte slots.
     */
    private static final int    SERVICE_DATA_LENGTH   = 23;                          // 服务数据字段长度
    /**
     * This is also compared minus one, so manufacturer data must be exactly 29 bytes, and bytes 0
     * to 28 are all read at fixed offsets.
     */
    private static final int    FACTORY_DATA_LENGTH   = 30;                         // 厂商数据字段长度

    /**
     * Stays -1 unless parse gets through every check. parse stores the raw byte, so type values of
     * 0x80 and above become negative ints, as hardwareVersion and status do.
     */
    private int                 deviceType            = -1;                          // 设备类型

    private int                 hardwareVersion;                                      // 硬件版本号
    private int                 uptime;                                               // 开机时长
    private byte[]              deviceId;                                             // 设备ID
    private int                 status;                                               // 设备状态(数据存储状态)
    private String              serialNumber;                                         // 设备序列号

    private byte[]              reserved;                                             // 保留字节
    private int                 productId;                                            // 产品码
    private String              macAddress;                                           // 设备MAC地址

    private int                 version;                                              // 协议版本号

    /**
     * A raw List of TemperatureEntity objects that only parse fills. getTemperatures returns this
     * same list, so callers share it.
     */
    private List                temperatures          = new ArrayList();             // 体温数据

    /**
     * 构造方法
     *
     */
    public AdvEntity() {
    }

    /**
     * 解析广播数据
     * 
     * @param scanRecord 被解析的广播数据
     * @return 解析后的广播数据实体，解析失败时为null
     *
     */
    public static AdvEntity parse(ScanRecord scanRecord) {
        if (scanRecord == null) {
            Log.e(LOG_TAG, "传入的广播参数信息为null");
            return null;
        }
        AdvEntity advEntity = new AdvEntity();
        // 获取Flags
        byte[] flags = scanRecord.getFlags();
        // Flags must be present and non-empty, but their bytes are not read any further.
        if (flags == null || flags.length == 0) {
            Log.e(LOG_TAG, "解析后的广播类型数据为null");
            return null;
        }

        // 获取解析后的服务数据
        byte[] serviceData = scanRecord.getServiceData();
        if (serviceData == null) {
            Log.e(LOG_TAG, "解析后的服务数据为null");
            return null;
        }
        // 获取服务数据长度
        int sdLength = serviceData.length;
        // A wrong length rejects the whole advertisement, including any temperature data it holds.
        if (sdLength != (SERVICE_DATA_LENGTH - 1)) {
            Log.e(LOG_TAG, "解析后的服务数据长度不是: " + SERVICE_DATA_LENGTH + " ,长度为: " + sdLength);
            return null;
        }

        // 获取服务数据中的时间戳(小端序)
        int baseTime = (serviceData[3] << 24) & 0xFF000000 | (serviceData[2] << 16) & 0xFF0000
            | (serviceData[1] << 8) & 0xFF00 | (serviceData[0]) & 0xFF;

        // 体温数据，前4个字节之后每3个字节是一条体温
        int temperatureCount = (sdLength - 4) / 3;
        // Slots are walked from last to first, so the list ends in ascending time. Slot i sits at
        // offset 4 + 3*(i-1) with time baseTime - 16*(i-1). For example, slot 6 is at offset 19 with
        // time baseTime - 80, and slot 1 is at offset 4 with time baseTime.
        int i;
        // With 22 bytes, temperatureCount is (22-4)/3 = 6. baseTime above is built little-endian
        // from bytes 0 to 3, and the mask after each shift removes the sign bits that a negative
        // byte carries once promoted to int.
        for (i = temperatureCount; i > 0 // 这里相当于temperatureCount > 0
            ; i--) {
            int time = baseTime - (16 * (i - 1));
            byte b1 = serviceData[4 + (3 * (i - 1))];
            byte b2 = serviceData[4 + (3 * (i - 1)) + 1];
            byte b3 = serviceData[4 + (3 * (i - 1)) + 2];
            // An all-zero slot counts as no reading and is dropped, so the list can hold fewer
            // than six entries and their times need not be evenly spaced.
            if (b1 == 0 && b2 == 0 && b3 == 0) {
                continue;
            }

            TemperatureEntity entity = createTemperature(time, b1, b2, b3);
            // Entries are added before the UUID and manufacturer checks below. If those checks
            // fail, the entity and its list are discarded together.
            advEntity.temperatures.add(entity);
        }

        // Service UUIDs
        byte[] serviceUuids = scanRecord.getServiceUuids();
        // Service UUIDs must be present, but their content is not used.
        if (serviceUuids == null) {
            Log.e(LOG_TAG, "解析后的服务UUID为null");
            return null;
        }

        // 获取解析后的制商数据
        byte[] manufacturerData = scanRecord.getManufacturerData();
        if (manufacturerData == null) {
            Log.e(LOG_TAG, "解析后的厂商数据为null");
            return null;
        }

        // 校验制商数据长度
        if (manufacturerData.length != (FACTORY_DATA_LENGTH - 1)) { // 减少部分原始数据长度为29
            Log.e(LOG_TAG, "解析后的厂商数据长度不是: " + (FACTORY_DATA_LENGTH) + "");
            return null;
        }

        byte type = manufacturerData[0];
        byte hardwareVersion = manufacturerData[1];
        // Uptime comes from bytes 2 to 5, assembled little-endian in the same way as the base
        // time.
        int upTime = (manufacturerData[5] << 24) & 0xFF000000 | (manufacturerData[4] << 16) & 0xFF0000
            | (manufacturerData[3] << 8) & 0xFF00 | (manufacturerData[2]) & 0xFF;
        // 获取设备id
        byte[] deviceId = new byte[TOKEN_LENGTH];
        System.arraycopy(manufacturerData, 6, deviceId, 0, TOKEN_LENGTH);

        byte status = manufacturerData[10];
        String name = HexUtils.bytesToString(manufacturerData, 11, NAME_LENGTH);
        byte[] reserved = new byte[3];
        System.arraycopy(manufacturerData, 18, reserved, 0, 3);
        // Little-endian from bytes 21 and 22: 0x34 then 0x12 gives 0x1234 = 4660.
        int productId = (manufacturerData[21]) & 0xFF | ((manufacturerData[22] << 8) & 0xFF00);

        // 获取解析数据中的MAC地址(字节顺序是反的)
        byte[] macByte = new byte[MAC_LENGTH];
        System.arraycopy(manufacturerData, 23, macByte, 0, MAC_LENGTH);
        // 反转字节顺序
        byte[] reversedMac = new byte[MAC_LENGTH];
        for (int j = 0; j < MAC_LENGTH; j++) {
            // Byte 28 becomes the first byte, so the hex string starts with the last MAC byte in
            // the packet.
            reversedMac[j] = macByte[MAC_LENGTH - j - 1];
        }
        String macAddress = HexUtils.toHexString(reversedMac);

        // 封装解析后的数据
        advEntity.deviceType = type;
        advEntity.hardwareVersion = hardwareVersion;
        advEntity.uptime = upTime;
        advEntity.deviceId = deviceId;
        advEntity.status = status;
        advEntity.serialNumber = name;
        advEntity.reserved = reserved;
        advEntity.productId = productId;
        advEntity.macAddress = macAddress;

        return advEntity;
    }

    /**
     * 创建体温数据实体
     * 
     * @param time 时间戳
     * @param b1 byte1
     * @param b2 byte2
     * @param b3 byte3
     * @return 体温数据实体
     *
     */
    private static TemperatureEntity createTemperature(int time, byte b1, byte b2, byte b3) {
        // main is 12 bits: all of b3 above the high nibble of b2, with 0xFF0 removing b3's sign
        // extension. For b3=0x10 and b2=0x25 this gives 0x100|0x2 = 258, and (258+500)*10 = 7580.
        int main = b3;
        main <<= 4;
        main &= 0xFF0;
        int c = b2;
        c &= 0xFF;
        c >>= 4;
        main |= c;
        main &= 0xFFF;

        // Both values get the same offset and scale, so a 12-bit input of 0 to 4095 maps to 5000
        // through 45950.
        main += 500;
        main *= 10;

        // aux puts the low nibble of b2 above all of b1. With b1=0x34 and b2=0x25 it is 0x534 =
        // 1332, which becomes (1332+500)*10 = 18320.
        int aux1 = b1;
        aux1 &= 0xFF;
        int aux2 = b2;
        aux2 <<= 8;
        aux2 &= 0xF00;
        int aux = aux1 | aux2;
        aux += 500;
        aux *= 10;

        return new TemperatureEntity(time, main, aux);
    }

    /**
     * @return the temperatures
     */
    public List getTemperatures() {
        return temperatures;
    }

    /**
     * @return the deviceType
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * @return the hardwareVersion
     */
    public int getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * @return the uptime
     */
    public int getUptime() {
        return uptime;
    }

    /**
     * @return the deviceId
     */
    public byte[] getDeviceId() {
        // The array itself is returned, so changes made by a caller show up in this entity.
        // getReserved works the same way.
        return deviceId;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return the reserved
     */
    public byte[] getReserved() {
        return reserved;
    }

    /**
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * @return the macAddress
     */
    public String getMacAddress() {
        return macAddress;
    }
}
