/*
 * Turns one scan record into a flat value object: the first flags byte, six pairs of main and
 * auxiliary 16-bit temperature readings plus single-byte values from the service data, and
 * identity, battery and reserved values from the manufacturer data. The static parse method does
 * all the decoding. It checks each section in turn, logs an error and returns null at the first
 * one that is missing or too short, reads fixed byte offsets into locals, and only then creates
 * the entity and fills it through the setters. Fields start at -1 or null, so an instance built
 * with new and never filled shows which values are unset.
 */
package com.wellatec.adv;

import android.util.Log;

import com.wellatec.util.HexUtils;

import java.util.Arrays;

public class AdvEntityV4 {
    private static final String TAG = "AdvEntity_V4";

    private static final int ADV_TYPE = 0x07;

    /**
     * Holds flags byte 0 sign-extended, so flag bytes 0x80..0xFF come out as -128..-1; a raw 0xFF
     * therefore reads the same as the -1 unset default.
     */
    private int advType = -1;

    /**
     * Service data byte 0, kept signed like every single-byte field here; the count at byte 1 is
     * stored the same way and does not limit which of the six pairs are decoded.
     */
    private int serviceDataTemperatureIndex = -1;

    private int serviceDataTemperatureNum = -1;

    /**
     * Each main and auxiliary reading is an unsigned little-endian 16-bit value in 0..65535, so a
     * decoded reading can never equal the -1 default.
     */
    private int serviceDataMainTemperature1 = -1;

    private int serviceDataAuxTemperature1 = -1;

    private int serviceDataMainTemperature2 = -1;

    private int serviceDataAuxTemperature2 = -1;

    private int serviceDataMainTemperature3 = -1;

    private int serviceDataAuxTemperature3 = -1;

    private int serviceDataMainTemperature4 = -1;

    private int serviceDataAuxTemperature4 = -1;

    private int serviceDataMainTemperature5 = -1;

    private int serviceDataAuxTemperature5 = -1;

    private int serviceDataMainTemperature6 = -1;

    private int serviceDataAuxTemperature6 = -1;

    /**
     * Service data bytes 26, 27 and 28, stored signed, so these three fields lie in -128..127.
     */
    private int serviceDataReserved1 = -1;

    private int serviceDataReserved2 = -1;

    private int serviceDataReserved3 = -1;

    /**
     * Receives manufacturer bytes 1 and 2 combined little-endian (0..65535); parse fills it from
     * its local named manufactureDataVersion.
     */
    private int manufactureDataPackageFlag = -1;

    private int manufactureDataAlgVersion = -1;

    /**
     * Eight bytes taken from manufacturer offsets 4..11; parse puts them in a new array, and the
     * getter and setter pass that array reference as is.
     */
    private byte[] manufactureDataUniqueID;

    private int manufactureDataDeviceType = -1;

    /**
     * Hex text made by HexUtils.toHexString from the manufacturer data with the arguments 13 and
     * 7, which end where the OEM ID at index 20 begins.
     */
    private String manufactureDataSN;

    /**
     * Manufacturer bytes 20 (low) and 21 (high), read as an unsigned 16-bit value.
     */
    private int manufactureDataOemID = -1;

    /**
     * Manufacturer byte 22, signed, so values above 127 read as negative.
     */
    private int manufactureDataBattery = -1;

    private int manufactureDataReserved1 = -1;

    private int manufactureDataReserved2 = -1;

    private int manufactureDataReserved3 = -1;

    /**
     * Returns a fully filled entity, or null after writing one error line to the log. Bytes past
     * the lengths checked below are ignored, and only byte 0 of the flags is read. Every field of
     * the result is set, so none keeps its -1 default after a successful parse.
     */
    public static AdvEntityV4 parse(ScanRecord record) {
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
        int serviceDataMainTemperature5 = -1;
        int serviceDataAuxTemperature5 = -1;
        int serviceDataMainTemperature6 = -1;
        int serviceDataAuxTemperature6 = -1;
        int serviceDataReserved1 = -1;
        int serviceDataReserved2 = -1;
        int serviceDataReserved3 = -1;


        if (null == record) {
            Log.e(TAG, "传入的广播参数信息为null");
            return null;
        }

        // Flags are checked before service data, so a record that lacks them is rejected even when
        // every later section is valid.
        byte[] advTypeData = record.getFlags(); // 解析广播类型
        if (null == advTypeData) {
            Log.e(TAG, "解析后的广播类型数据为null");
            return null;
        }
        // Stays a signed byte; setAdvType widens it to int and keeps the sign, so 0x06 stays 6 and
        // 0xFF becomes -1.
        byte advType = advTypeData[0];

        byte[] serviceData = record.getServiceData();
        if (null == serviceData) {
            Log.e(TAG, "解析后的服务数据为null");
            return null;
        }
        // 29 is the smallest size that covers index 28, the last service byte read below; a
        // shorter array would otherwise throw ArrayIndexOutOfBoundsException.
        if (serviceData.length < 29) {
            Log.e(TAG, "解析后的服务数据长度不足");
            return null;
        }

        // Single bytes are sign-extended when assigned to int, so these two values lie in
        // -128..127.
        serviceDataTemperatureIndex = serviceData[0];
        serviceDataTemperatureNum = serviceData[1];

        // The odd index is the high byte and the even index the low one. Masking with 0xff00 and
        // 0xff strips the sign bits Java adds when a byte is promoted: [2]=0x10 and [3]=0xFE give
        // (0xFFFFFE00 & 0xFF00) | 0x10 = 0xFE10 = 65040, not a negative number.
        serviceDataMainTemperature1 = ((serviceData[3] << 8) & 0xff00) | (serviceData[2] & 0xff);
        serviceDataAuxTemperature1 = ((serviceData[5] << 8) & 0xff00) | (serviceData[4] & 0xff);

        serviceDataMainTemperature2 = ((serviceData[7] << 8) & 0xff00) | (serviceData[6] & 0xff);
        serviceDataAuxTemperature2 = ((serviceData[9] << 8) & 0xff00) | (serviceData[8] & 0xff);

        serviceDataMainTemperature3 = ((serviceData[11] << 8) & 0xff00) | (serviceData[10] & 0xff);
        serviceDataAuxTemperature3 = ((serviceData[13] << 8) & 0xff00) | (serviceData[12] & 0xff);

        serviceDataMainTemperature4 = ((serviceData[15] << 8) & 0xff00) | (serviceData[14] & 0xff);
        serviceDataAuxTemperature4 = ((serviceData[17] << 8) & 0xff00) | (serviceData[16] & 0xff);

        serviceDataMainTemperature5 = ((serviceData[19] << 8) & 0xff00) | (serviceData[18] & 0xff);
        serviceDataAuxTemperature5 = ((serviceData[21] << 8) & 0xff00) | (serviceData[20] & 0xff);

        // Pairs repeat every four bytes: main at 2+4k and 3+4k, auxiliary at 4+4k and 5+4k for k =
        // 0..5, so pair six ends at index 25.
        serviceDataMainTemperature6 = ((serviceData[23] << 8) & 0xff00) | (serviceData[22] & 0xff);
        serviceDataAuxTemperature6 = ((serviceData[25] << 8) & 0xff00) | (serviceData[24] & 0xff);

        // The three reserved bytes follow the last pair and are kept signed.
        serviceDataReserved1 = serviceData[26];
        serviceDataReserved2 = serviceData[27];
        serviceDataReserved3 = serviceData[28];


        // Manufacturer data is checked only after the service data has been fully decoded; those
        // decoded values are dropped if this check fails.
        byte[] manufactureData = record.getManufacturerData();
        if (null == manufactureData) {
            Log.e(TAG, "解析后的服务数据为null");
            return null;
        }
        // 26 bytes cover indexes 0..25, the last being reserved 3; byte 0 is not read by this
        // method.
        if (manufactureData.length < 26) {
            Log.e(TAG, "解析后的厂商数据长度不足");
            return null;
        }

        // Uses the same masked little-endian decoding as the temperatures, so [1]=0x02 and
        // [2]=0x01 give 0x0102 = 258.
        int manufactureDataVersion = ((manufactureData[2] << 8) & 0xff00) | (manufactureData[1] & 0xff);
        int manufactureDataAlgVersion = manufactureData[3];
        // A new 8-byte array receives offsets 4..11, so the stored ID is separate from the
        // manufacturer array the record returned.
        byte[] manufactureDataUniqueID = new byte[8];
        System.arraycopy(manufactureData, 4, manufactureDataUniqueID, 0, 8);
        // The device type at 12 sits between the unique ID and the serial number.
        int manufactureDataDeviceType = manufactureData[12];
        String manufactureDataSN = HexUtils.toHexString(manufactureData, 13, 7);
        // The low byte is at 20 and the high byte at 21, so [20]=0xE8 and [21]=0x03 give 1000.
        int manufactureDataOemID = ((manufactureData[21] << 8) & 0xff00) | (manufactureData[20] & 0xff);
        // Battery at 22 and the reserved bytes at 23..25 are single signed bytes.
        int manufactureDataBattery = manufactureData[22];
        int manufactureDataReserved1 = manufactureData[23];
        int manufactureDataReserved2 = manufactureData[24];
        int manufactureDataReserved3 = manufactureData[25];


        // The entity is made only after every check has passed, so a rejected record never yields
        // a partly filled object.
        AdvEntityV4 result = new AdvEntityV4();

        result.setAdvType(advType);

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
        result.setServiceDataMainTemperature5(serviceDataMainTemperature5);
        result.setServiceDataAuxTemperature5(serviceDataAuxTemperature5);
        result.setServiceDataMainTemperature6(serviceDataMainTemperature6);
        result.setServiceDataAuxTemperature6(serviceDataAuxTemperature6);
        result.setServiceDataReserved1(serviceDataReserved1);
        result.setServiceDataReserved2(serviceDataReserved2);
        result.setServiceDataReserved3(serviceDataReserved3);

        // The 16-bit value from bytes 1..2 goes into the package-flag field.
        result.setManufactureDataPackageFlag(manufactureDataVersion);
        result.setManufactureDataAlgVersion(manufactureDataAlgVersion);
        result.setManufactureDataBattery(manufactureDataBattery);
        result.setManufactureDataDeviceType(manufactureDataDeviceType);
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

    public int getServiceDataMainTemperature5() {
        return serviceDataMainTemperature5;
    }

    public void setServiceDataMainTemperature5(int serviceDataMainTemperature5) {
        this.serviceDataMainTemperature5 = serviceDataMainTemperature5;
    }

    public int getServiceDataAuxTemperature5() {
        return serviceDataAuxTemperature5;
    }

    public void setServiceDataAuxTemperature5(int serviceDataAuxTemperature5) {
        this.serviceDataAuxTemperature5 = serviceDataAuxTemperature5;
    }

    public int getServiceDataMainTemperature6() {
        return serviceDataMainTemperature6;
    }

    public void setServiceDataMainTemperature6(int serviceDataMainTemperature6) {
        this.serviceDataMainTemperature6 = serviceDataMainTemperature6;
    }

    public int getServiceDataAuxTemperature6() {
        return serviceDataAuxTemperature6;
    }

    public void setServiceDataAuxTemperature6(int serviceDataAuxTemperature6) {
        this.serviceDataAuxTemperature6 = serviceDataAuxTemperature6;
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

    public int getManufactureDataPackageFlag() {
        return manufactureDataPackageFlag;
    }

    public void setManufactureDataPackageFlag(int manufactureDataPackageFlag) {
        this.manufactureDataPackageFlag = manufactureDataPackageFlag;
    }

    public int getManufactureDataAlgVersion() {
        return manufactureDataAlgVersion;
    }

    public void setManufactureDataAlgVersion(int manufactureDataAlgVersion) {
        this.manufactureDataAlgVersion = manufactureDataAlgVersion;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes this
     * entity.
     */
    public byte[] getManufactureDataUniqueID() {
        return manufactureDataUniqueID;
    }

    /**
     * Keeps the caller's array reference; later writes to that array show through the getter and
     * toString.
     */
    public void setManufactureDataUniqueID(byte[] manufactureDataUniqueID) {
        this.manufactureDataUniqueID = manufactureDataUniqueID;
    }

    public int getManufactureDataDeviceType() {
        return manufactureDataDeviceType;
    }

    public void setManufactureDataDeviceType(int manufactureDataDeviceType) {
        this.manufactureDataDeviceType = manufactureDataDeviceType;
    }

    public String getManufactureDataSN() {
        return manufactureDataSN;
    }

    public void setManufactureDataSN(String manufactureDataSN) {
        this.manufactureDataSN = manufactureDataSN;
    }

    public int getManufactureDataOemID() {
        return manufactureDataOemID;
    }

    public void setManufactureDataOemID(int manufactureDataOemID) {
        this.manufactureDataOemID = manufactureDataOemID;
    }

    public int getManufactureDataBattery() {
        return manufactureDataBattery;
    }

    public void setManufactureDataBattery(int manufactureDataBattery) {
        this.manufactureDataBattery = manufactureDataBattery;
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
     * The unique ID goes through Arrays.toString, so its bytes print as signed decimals such as
     * [-1, 16]. The serial number is wrapped in single quotes and shows null when unset.
     */
    @Override
    public String toString() {
        return "AdvEntity_V4{" +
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
                ", serviceDataMainTemperature5=" + serviceDataMainTemperature5 +
                ", serviceDataAuxTemperature5=" + serviceDataAuxTemperature5 +
                ", serviceDataMainTemperature6=" + serviceDataMainTemperature6 +
                ", serviceDataAuxTemperature6=" + serviceDataAuxTemperature6 +
                ", serviceDataReserved1=" + serviceDataReserved1 +
                ", serviceDataReserved2=" + serviceDataReserved2 +
                ", serviceDataReserved3=" + serviceDataReserved3 +
                ", manufactureDataPackageFlag=" + manufactureDataPackageFlag +
                ", manufactureDataAlgVersion=" + manufactureDataAlgVersion +
                ", manufactureDataUniqueID=" + Arrays.toString(manufactureDataUniqueID) +
                ", manufactureDataDeviceType=" + manufactureDataDeviceType +
                ", manufactureDataSN='" + manufactureDataSN + '\'' +
                ", manufactureDataOemID=" + manufactureDataOemID +
                ", manufactureDataBattery=" + manufactureDataBattery +
                ", manufactureDataReserved1=" + manufactureDataReserved1 +
                ", manufactureDataReserved2=" + manufactureDataReserved2 +
                ", manufactureDataReserved3=" + manufactureDataReserved3 +
                '}';
    }
}
