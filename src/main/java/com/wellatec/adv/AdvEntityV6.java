/*
 * Decodes one scan record into a value object holding four pairs of main and auxiliary 16-bit
 * temperature readings, the service UUIDs as hex text, a 32-bit time value, identity fields and a
 * MAC string with its byte order reversed. The static parse method checks, in order, the record,
 * its flags, its service data, its service UUIDs and its manufacturer data. At the first null or
 * wrongly sized section it logs an error and returns null. Otherwise it decodes fixed offsets into
 * locals and then builds the entity through the setters. Sizes must match exactly, so longer
 * payloads are rejected as well as shorter ones.
 */
package com.wellatec.adv;

import android.util.Log;

import com.wellatec.util.HexUtils;

import java.util.Arrays;

public class AdvEntityV6 {
    private static final String TAG = "AdvEntity_V6";
    /**
     * Byte count of the MAC field at manufacturer offsets 23..28; the reversed copy uses the same
     * size.
     */
    private static final int MAC_LENGTH = 6;
    private static final int SERIAL_LENGTH = 7;
    /**
     * Both packet constants are one larger than the accepted array size: parse requires exactly 22
     * service bytes and 29 manufacturer bytes.
     */
    private static final int SERVICE_PACKET_LENGTH = 23;
    private static final int MANUFACTURE_PACKET_LENGTH = 30;

    /**
     * Signed, so a byte of 0x80 or more is stored as a negative value; -1 is both the unset
     * default and the value of a 0xFF byte.
     */
    private int advType = -1;

    /**
     * Service byte 0, signed; the count at byte 1 does not limit which of the four pairs are
     * decoded.
     */
    private int serviceDataTemperatureIndex = -1;

    private int serviceDataTemperatureNum = -1;

    /**
     * Main and auxiliary readings 1..4 are unsigned little-endian 16-bit values in 0..65535.
     */
    private int serviceDataMainTemperature1 = -1;

    private int serviceDataAuxTemperature1 = -1;

    private int serviceDataMainTemperature2 = -1;

    private int serviceDataAuxTemperature2 = -1;

    private int serviceDataMainTemperature3 = -1;

    private int serviceDataAuxTemperature3 = -1;

    private int serviceDataMainTemperature4 = -1;

    private int serviceDataAuxTemperature4 = -1;

    /**
     * Service data bytes 18..21, one signed byte each.
     */
    private int serviceDataReserved1 = -1;

    private int serviceDataReserved2 = -1;

    private int serviceDataReserved3 = -1;

    private int serviceDataReserved4 = -1;

    /**
     * Hex text of the service UUID bytes as HexUtils formats them; null until set.
     */
    private String serviceUUID;

    /**
     * Manufacturer byte 1, signed.
     */
    private int manufactureDataBattery = -1;

    /**
     * Manufacturer bytes 2..5 read little-endian into a signed int, so a top byte of 0x80 or more
     * yields a negative value.
     */
    private int manufactureDataTime = -1;

    /**
     * Four bytes from manufacturer offsets 6..9 in a new array; the getter returns that same
     * array.
     */
    private byte[] manufactureDataUniqueID;

    private int manufactureDataDeviceType = -1;

    /**
     * Hex text of seven manufacturer bytes starting at 11.
     */
    private String manufactureDataSN;

    /**
     * Manufacturer bytes 21 (low) and 22 (high), in the range 0..65535.
     */
    private int manufactureDataOemID = -1;

    /**
     * Hex text of manufacturer bytes 23..28, taken last to first.
     */
    private String manufactureDataMac;

    /**
     * Manufacturer bytes 18, 19 and 20, signed.
     */
    private int manufactureDataReserved1 = -1;

    private int manufactureDataReserved2 = -1;

    private int manufactureDataReserved3 = -1;

    /**
     * Returns null, after one error log, as soon as the record, its flags, service data, service
     * UUIDs or manufacturer data is null. It also returns null when the service data is not
     * exactly 22 bytes or the manufacturer data is not exactly 29. A record without flags is
     * therefore rejected even if every other section is valid. On success every field of the
     * result is set.
     */
    public static AdvEntityV6 parse(ScanRecord record) {
        int serviceDataTemperatureIndex = -1;
        int serviceDataTemperatureNum = -1;
        int serviceDataMainTemperature1 = -1;
        int serviceDataAuxTemperature1 = -1;
        int serviceDataMainTemperature2 = -1;
        int serviceDataAuxTemperature2 = -1;
        int serviceDataMainTemperature3 = -1;
        int serviceDataAuxTemperature3 = -1;
        int serviceDataMainTemperature4 = -1;
        int serviceDataAuxTemperature4 = -1;
        int serviceDataReserved1 = -1;
        int serviceDataReserved2 = -1;
        int serviceDataReserved3 = -1;
        int serviceDataReserved4 = -1;
        if (null == record) {
            Log.e(TAG, "传入的广播参数信息为null");
            return null;
        }
        /*******解析广播类型*********/
        byte[] advTypeData = record.getFlags();
        if (null == advTypeData) {
            Log.e(TAG, "解析后的广播类型数据为null");
            return null;
        }
        byte advType = advTypeData[0];
        /*******解析服务数据*********/
        byte[] serviceData = record.getServiceData();
        if (null == serviceData) {
            Log.e(TAG, "解析后的服务数据为null");
            return null;
        }
        // This is an exact match, not a minimum: 22 bytes are indexes 0..21, and every one of them
        // is read below, so both shorter and longer service data are rejected.
        if (serviceData.length != SERVICE_PACKET_LENGTH - 1) {
            Log.e(TAG, "解析后的服务数据长度不是: " + SERVICE_PACKET_LENGTH);
            return null;
        }

        serviceDataTemperatureIndex = serviceData[0];
        serviceDataTemperatureNum = serviceData[1];

        // The odd index is the high byte: [2]=0x2C and [3]=0x01 give 0x012C = 300. The 0xff00 and
        // 0xff masks keep a byte of 0x80 or more from sign-extending into a negative result.
        serviceDataMainTemperature1 = ((serviceData[3] << 8) & 0xff00) | (serviceData[2] & 0xff);
        serviceDataAuxTemperature1 = ((serviceData[5] << 8) & 0xff00) | (serviceData[4] & 0xff);

        serviceDataMainTemperature2 = ((serviceData[7] << 8) & 0xff00) | (serviceData[6] & 0xff);
        serviceDataAuxTemperature2 = ((serviceData[9] << 8) & 0xff00) | (serviceData[8] & 0xff);

        serviceDataMainTemperature3 = ((serviceData[11] << 8) & 0xff00) | (serviceData[10] & 0xff);
        serviceDataAuxTemperature3 = ((serviceData[13] << 8) & 0xff00) | (serviceData[12] & 0xff);

        // Pair k (0..3) uses main bytes 2+4k and 3+4k and auxiliary bytes 4+4k and 5+4k, so pair
        // four ends at 17.
        serviceDataMainTemperature4 = ((serviceData[15] << 8) & 0xff00) | (serviceData[14] & 0xff);
        serviceDataAuxTemperature4 = ((serviceData[17] << 8) & 0xff00) | (serviceData[16] & 0xff);

        // The four reserved bytes at 18..21 are sign-extended to int.
        serviceDataReserved1 = serviceData[18];
        serviceDataReserved2 = serviceData[19];
        serviceDataReserved3 = serviceData[20];
        serviceDataReserved4 = serviceData[21];
        /*******解析服务UUID*********/
        String serviceUUID;
        // The UUID bytes are checked only after the service data is decoded, and a null here still
        // discards the whole record.
        byte[] ids = record.getServiceUuids();
        if (null == ids) {
            Log.e(TAG, "解析后的服务UUID为null");
            return null;
        }
        // The UUID bytes are kept only as HexUtils text; their raw bytes are not stored on the
        // entity.
        serviceUUID = HexUtils.toHexString(ids);

        /******解析厂商数据*******/
        byte[] manufactureData = record.getManufacturerData();
        if (null == manufactureData) {
            Log.e(TAG, "解析后的厂商数据为null");
            return null;
        }
        // The length must match exactly again: 29 bytes are indexes 0..28, and the 6-byte MAC copy
        // from offset 23 ends exactly at 28.
        if (manufactureData.length != MANUFACTURE_PACKET_LENGTH - 1) {
            Log.e(TAG, "解析后的厂商数据长度不是: " + MANUFACTURE_PACKET_LENGTH);
            return null;
        }
        // the advertised type stored in the entity comes from the manufacturer data
        int manufactureDataAdvType = manufactureData[0];
        // Battery is a single signed byte at index 1.
        int manufactureDataBattery = manufactureData[1];
        // Byte 2 is the lowest and byte 5 the highest; each shifted byte is masked so its sign
        // bits do not leak into higher bytes. For [2..5] = 0x78, 0x56, 0x34, 0x12 the value is
        // 0x12345678 = 305419896, and with [5] = 0x80 the int is negative.
        int manufactureDataTime = ((manufactureData[5] << 24) & 0xff000000) |
                ((manufactureData[4] << 16) & 0xff0000) |
                ((manufactureData[3] << 8) & 0xff00) |
                (manufactureData[2] & 0xff);
        // The unique ID is four bytes here, from offsets 6..9, copied into a new array separate
        // from the manufacturer array.
        byte[] manufactureDataUniqueID = new byte[4];
        System.arraycopy(manufactureData, 6, manufactureDataUniqueID, 0, 4);
        int manufactureDataDeviceType = manufactureData[10];
        // Serial text from HexUtils with start 11 and length SERIAL_LENGTH (7), ending just before
        // reserved 1 at index 18.
        String manufactureDataSN = HexUtils.toHexString(manufactureData, 11, SERIAL_LENGTH);
        int manufactureDataReserved1 = manufactureData[18];
        int manufactureDataReserved2 = manufactureData[19];
        int manufactureDataReserved3 = manufactureData[20];
        // The OEM ID follows the three reserved bytes, with its low byte at 21 and high byte at
        // 22.
        int manufactureDataOemID = ((manufactureData[22] << 8) & 0xff00) | (manufactureData[21] & 0xff);
        String manufactureDataMac = null;

        byte[] mac = new byte[MAC_LENGTH];
        System.arraycopy(manufactureData, 23, mac, 0, mac.length);

        // The loop writes mac[5 - i] to position i, so bytes 01 02 03 04 05 06 at offsets 23..28
        // become 06 05 04 03 02 01 before hex formatting.
        byte[] reversedMac = new byte[MAC_LENGTH];

        for (int i = 0; i < reversedMac.length; i++) {
            reversedMac[i] = mac[MAC_LENGTH - i - 1];
        }
        manufactureDataMac = HexUtils.toHexString(reversedMac);

        // Built only after all checks, so a rejected record never produces a partly filled entity.
        AdvEntityV6 result = new AdvEntityV6();
        result.setAdvType(manufactureDataAdvType);

        result.setServiceDataTemperatureIndex(serviceDataTemperatureIndex);
        result.setServiceDataTemperatureNum(serviceDataTemperatureNum);
        result.setServiceDataMainTemperature1(serviceDataMainTemperature1);
        result.setServiceDataAuxTemperature1(serviceDataAuxTemperature1);
        result.setServiceDataMainTemperature2(serviceDataMainTemperature2);
        result.setServiceDataAuxTemperature2(serviceDataAuxTemperature2);
        result.setServiceDataMainTemperature3(serviceDataMainTemperature3);
        result.setServiceDataAuxTemperature3(serviceDataAuxTemperature3);
        result.setServiceDataMainTemperature4(serviceDataMainTemperature4);
        result.setServiceDataAuxTemperature4(serviceDataAuxTemperature4);
        result.setServiceDataReserved1(serviceDataReserved1);
        result.setServiceDataReserved2(serviceDataReserved2);
        result.setServiceDataReserved3(serviceDataReserved3);
        result.setServiceDataReserved4(serviceDataReserved4);

        result.setServiceUUID(serviceUUID);

        result.setManufactureDataBattery(manufactureDataBattery);
        result.setManufactureDataTime(manufactureDataTime);
        result.setManufactureDataDeviceType(manufactureDataDeviceType);
        result.setManufactureDataMac(manufactureDataMac);
        result.setManufactureDataOemID(manufactureDataOemID);
        result.setManufactureDataSN(manufactureDataSN);
        result.setManufactureDataUniqueID(manufactureDataUniqueID);
        result.setManufactureDataReserved1(manufactureDataReserved1);
        result.setManufactureDataReserved2(manufactureDataReserved2);
        result.setManufactureDataReserved3(manufactureDataReserved3);
        return result;
    }

    public int getAdvType() {
        return advType;
    }

    public void setAdvType(int advType) {
        this.advType = advType;
    }

    public int getServiceDataTemperatureIndex() {
        return serviceDataTemperatureIndex;
    }

    public void setServiceDataTemperatureIndex(int serviceDataTemperatureIndex) {
        this.serviceDataTemperatureIndex = serviceDataTemperatureIndex;
    }

    public int getServiceDataTemperatureNum() {
        return serviceDataTemperatureNum;
    }

    public void setServiceDataTemperatureNum(int serviceDataTemperatureNum) {
        this.serviceDataTemperatureNum = serviceDataTemperatureNum;
    }

    public int getServiceDataMainTemperature1() {
        return serviceDataMainTemperature1;
    }

    public void setServiceDataMainTemperature1(int serviceDataMainTemperature1) {
        this.serviceDataMainTemperature1 = serviceDataMainTemperature1;
    }

    public int getServiceDataAuxTemperature1() {
        return serviceDataAuxTemperature1;
    }

    public void setServiceDataAuxTemperature1(int serviceDataAuxTemperature1) {
        this.serviceDataAuxTemperature1 = serviceDataAuxTemperature1;
    }

    public int getServiceDataMainTemperature2() {
        return serviceDataMainTemperature2;
    }

    public void setServiceDataMainTemperature2(int serviceDataMainTemperature2) {
        this.serviceDataMainTemperature2 = serviceDataMainTemperature2;
    }

    public int getServiceDataAuxTemperature2() {
        return serviceDataAuxTemperature2;
    }

    public void setServiceDataAuxTemperature2(int serviceDataAuxTemperature2) {
        this.serviceDataAuxTemperature2 = serviceDataAuxTemperature2;
    }

    public int getServiceDataMainTemperature3() {
        return serviceDataMainTemperature3;
    }

    public void setServiceDataMainTemperature3(int serviceDataMainTemperature3) {
        this.serviceDataMainTemperature3 = serviceDataMainTemperature3;
    }

    public int getServiceDataAuxTemperature3() {
        return serviceDataAuxTemperature3;
    }

    public void setServiceDataAuxTemperature3(int serviceDataAuxTemperature3) {
        this.serviceDataAuxTemperature3 = serviceDataAuxTemperature3;
    }

    public int getServiceDataMainTemperature4() {
        return serviceDataMainTemperature4;
    }

    public void setServiceDataMainTemperature4(int serviceDataMainTemperature4) {
        this.serviceDataMainTemperature4 = serviceDataMainTemperature4;
    }

    public int getServiceDataAuxTemperature4() {
        return serviceDataAuxTemperature4;
    }

    public void setServiceDataAuxTemperature4(int serviceDataAuxTemperature4) {
        this.serviceDataAuxTemperature4 = serviceDataAuxTemperature4;
    }

    public int getServiceDataReserved1() {
        return serviceDataReserved1;
    }

    public void setServiceDataReserved1(int serviceDataReserved1) {
        this.serviceDataReserved1 = serviceDataReserved1;
    }

    public int getServiceDataReserved2() {
        return serviceDataReserved2;
    }

    public void setServiceDataReserved2(int serviceDataReserved2) {
        this.serviceDataReserved2 = serviceDataReserved2;
    }

    public int getServiceDataReserved3() {
        return serviceDataReserved3;
    }

    public void setServiceDataReserved3(int serviceDataReserved3) {
        this.serviceDataReserved3 = serviceDataReserved3;
    }

    public int getServiceDataReserved4() {
        return serviceDataReserved4;
    }

    public void setServiceDataReserved4(int serviceDataReserved4) {
        this.serviceDataReserved4 = serviceDataReserved4;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public int getManufactureDataBattery() {
        return manufactureDataBattery;
    }

    public void setManufactureDataBattery(int manufactureDataBattery) {
        this.manufactureDataBattery = manufactureDataBattery;
    }

    public int getManufactureDataTime() {
        return manufactureDataTime;
    }

    public void setManufactureDataTime(int manufactureDataTime) {
        this.manufactureDataTime = manufactureDataTime;
    }

    public int getManufactureDataDeviceType() {
        return manufactureDataDeviceType;
    }

    public void setManufactureDataDeviceType(int manufactureDataDeviceType) {
        this.manufactureDataDeviceType = manufactureDataDeviceType;
    }

    public int getManufactureDataOemID() {
        return manufactureDataOemID;
    }

    public void setManufactureDataOemID(int manufactureDataOemID) {
        this.manufactureDataOemID = manufactureDataOemID;
    }

    /**
     * Returns the stored array itself; writes into it change this entity.
     */
    public byte[] getManufactureDataUniqueID() {
        return manufactureDataUniqueID;
    }

    /**
     * Stores the caller's array reference, so later writes to that array show through the getter.
     */
    public void setManufactureDataUniqueID(byte[] manufactureDataUniqueID) {
        this.manufactureDataUniqueID = manufactureDataUniqueID;
    }

    public String getManufactureDataSN() {
        return manufactureDataSN;
    }

    public void setManufactureDataSN(String manufactureDataSN) {
        this.manufactureDataSN = manufactureDataSN;
    }

    public String getManufactureDataMac() {
        return manufactureDataMac;
    }

    /**
     * Accepts any string; parse always passes the hex text of the reversed MAC.
     */
    public void setManufactureDataMac(String manufactureDataMac) {
        this.manufactureDataMac = manufactureDataMac;
    }

    public int getManufactureDataReserved1() {
        return manufactureDataReserved1;
    }

    public void setManufactureDataReserved1(int manufactureDataReserved1) {
        this.manufactureDataReserved1 = manufactureDataReserved1;
    }

    public int getManufactureDataReserved2() {
        return manufactureDataReserved2;
    }

    public void setManufactureDataReserved2(int manufactureDataReserved2) {
        this.manufactureDataReserved2 = manufactureDataReserved2;
    }

    public int getManufactureDataReserved3() {
        return manufactureDataReserved3;
    }

    public void setManufactureDataReserved3(int manufactureDataReserved3) {
        this.manufactureDataReserved3 = manufactureDataReserved3;
    }

    /**
     * Writes each argument as its own error-level log line under TAG, so one call produces eleven
     * entries.
     */
    private void logTemperatures(int temperatureIndex, int temperatureNum, int mainTemperature1,
                                 int auxTemperature1, int mainTemperature2, int auxTemperature2,
                                 int mainTemperature3, int auxTemperature3, int mainTemperature4,
                                 int auxTemperature4, int reserved) {
        Log.e(TAG, "temperatureIndex: " + temperatureIndex);
        Log.e(TAG, "temperatureNum: " + temperatureNum);
        Log.e(TAG, "mainTemperature1: " + mainTemperature1);
        Log.e(TAG, "auxTemperature1: " + auxTemperature1);
        Log.e(TAG, "mainTemperature2: " + mainTemperature2);
        Log.e(TAG, "auxTemperature2: " + auxTemperature2);
        Log.e(TAG, "mainTemperature3: " + mainTemperature3);
        Log.e(TAG, "auxTemperature3: " + auxTemperature3);
        Log.e(TAG, "mainTemperature4: " + mainTemperature4);
        Log.e(TAG, "auxTemperature4: " + auxTemperature4);
        Log.e(TAG, "reserved: " + reserved);
    }

    /**
     * Logs the given values one per line at error level; the ID and MAC byte arrays are turned
     * into hex text by HexUtils first.
     */
    private void logManufactureData(int battery, int time, byte[] indentify, int deviceType,
                                    String serialNum, int reserved, int oemid, byte[] mac) {
        Log.e(TAG, "battery: " + battery);
        Log.e(TAG, "time: " + time);
        Log.e(TAG, "indentify: " + HexUtils.toHexString(indentify));
        Log.e(TAG, "deviceType: " + deviceType);
        Log.e(TAG, "serialNum: " + serialNum);
        Log.e(TAG, "reserved: " + reserved);
        Log.e(TAG, "oemid: " + oemid);
        Log.e(TAG, "mac: " + HexUtils.toHexString(mac));
    }

    /**
     * Strings are single-quoted and print null when unset; the unique ID prints as signed decimals
     * via Arrays.toString.
     */
    @Override
    public String toString() {
        return "AdvEntity_V6{" +
                "advType=" + advType +
                ", serviceDataTemperatureIndex=" + serviceDataTemperatureIndex +
                ", serviceDataTemperatureNum=" + serviceDataTemperatureNum +
                ", serviceDataMainTemperature1=" + serviceDataMainTemperature1 +
                ", serviceDataAuxTemperature1=" + serviceDataAuxTemperature1 +
                ", serviceDataMainTemperature2=" + serviceDataMainTemperature2 +
                ", serviceDataAuxTemperature2=" + serviceDataAuxTemperature2 +
                ", serviceDataMainTemperature3=" + serviceDataMainTemperature3 +
                ", serviceDataAuxTemperature3=" + serviceDataAuxTemperature3 +
                ", serviceDataMainTemperature4=" + serviceDataMainTemperature4 +
                ", serviceDataAuxTemperature4=" + serviceDataAuxTemperature4 +
                ", serviceDataReserved1=" + serviceDataReserved1 +
                ", serviceDataReserved2=" + serviceDataReserved2 +
                ", serviceDataReserved3=" + serviceDataReserved3 +
                ", serviceDataReserved4=" + serviceDataReserved4 +
                ", serviceUUID='" + serviceUUID + '\'' +
                ", manufactureDataBattery=" + manufactureDataBattery +
                ", manufactureDataTime=" + manufactureDataTime +
                ", manufactureDataUniqueID=" + Arrays.toString(manufactureDataUniqueID) +
                ", manufactureDataDeviceType=" + manufactureDataDeviceType +
                ", manufactureDataSN='" + manufactureDataSN + '\'' +
                ", manufactureDataOemID=" + manufactureDataOemID +
                ", manufactureDataMac='" + manufactureDataMac + '\'' +
                ", manufactureDataReserved1=" + manufactureDataReserved1 +
                ", manufactureDataReserved2=" + manufactureDataReserved2 +
                ", manufactureDataReserved3=" + manufactureDataReserved3 +
                '}';
    }
}
