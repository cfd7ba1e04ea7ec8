/*
 * Holds UUID constants named for Bluetooth services and characteristics. Short identifiers are
 * built with the two-long constructor and share one low half, while the longer identifiers are
 * parsed from their text form. As static finals, all of them are created once, when the class is
 * first initialised.
 */
package com.wellatec.uuid;

import java.util.UUID;

/**
 * The class has only static final constants and no instance state.
 */
public class BleUuids {
    /**
     * This is the shared low 64 bits of every UUID built with the two-long constructor; only the
     * high half tells those UUIDs apart.
     */
    public static final long BASE_LSB = -9223371485494954757L;
    /**
     * Short UUIDs expand into the base UUID. The high half is (16-bit id << 32) | 0x1000, so a new
     * id s needs s * 4294967296 + 4096 here.
     */
    public static final UUID CHARACTERISTIC_USER_DESCRIPTION = new UUID(45084271710208L, BASE_LSB);
    /**
     * This value is one step of 4294967296 above the entry before it, so its short id is one
     * greater.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = new UUID(45088566677504L, BASE_LSB);
    public static final UUID DEVICE_INFO_SERVICE_UUID = new UUID(26431228743680L, BASE_LSB);
    /**
     * From here through the regulatory entry, each line rises by 4294967296, which means the short
     * ids are consecutive.
     */
    public static final UUID SYSTEM_ID_UUID = new UUID(46329812226048L, BASE_LSB);
    public static final UUID MODEL_NUMBER_UUID = new UUID(46334107193344L, BASE_LSB);
    public static final UUID SERIAL_NUMBER_UUID = new UUID(46338402160640L, BASE_LSB);
    public static final UUID FIRMWARE_REV_UUID = new UUID(46342697127936L, BASE_LSB);
    public static final UUID HARDWARE_REV_UUID = new UUID(46346992095232L, BASE_LSB);
    public static final UUID SOFTWARE_REV_UUID = new UUID(46351287062528L, BASE_LSB);
    public static final UUID MANUFACTURER_NAME_UUID = new UUID(46355582029824L, BASE_LSB);
    public static final UUID REGULATORY_CERT_DATA_UUID = new UUID(46359876997120L, BASE_LSB);
    /**
     * This value is 38 steps of 4294967296 above the regulatory entry, so it is not part of the
     * run before it.
     */
    public static final UUID PNP_ID_UUID = new UUID(46523085754368L, BASE_LSB);
    /**
     * UUID.fromString throws IllegalArgumentException on malformed text. Here that would make
     * class initialisation fail, and none of the constants would be usable.
     */
    public static final UUID DEBUG_SERVICE_UUID = UUID.fromString("A72435C3-D797-44ED-A625-CF29D84AA64C");
    public static final UUID UNIQUE_ID_FIRST_UUID = UUID.fromString("5869CF77-A8EA-47D8-A239-CD2100FA30A1");
    public static final UUID UNIQUE_ID_SECOND_UUID = UUID.fromString("56F326B1-F576-4A49-8B76-24F04CA05BE8");
    public static final UUID UNIQUE_ID_THIRD_UUID = UUID.fromString("76815891-2C04-43EA-A5B0-78B0B2897D72");
    public static final UUID UNIQUE_ID_WRITE_UUID = UUID.fromString("EC0D7B73-71FC-496F-90D6-90A54700CCC5");
    public static final UUID FULL_UUID_S = UUID.fromString("A8740486-ED3B-4FC6-9741-93B03C61A950");
    public static final UUID FULL_UUID_T = UUID.fromString("DB765158-8854-48AA-A228-ADD88374EAE9");
    public static final UUID FULL_UUID_U = UUID.fromString("E9A2825D-6AAB-438A-AC95-A914A36036E6");
    public static final UUID FULL_UUID_V = UUID.fromString("874A9717-352E-11E2-89B6-7FB28BC8D12D");
    /**
     * Hex case does not matter to fromString, so lower-case, upper-case and mixed-case strings
     * with the same digits give equal UUIDs. The four storage entries share every group except the
     * first.
     */
    public static final UUID STORAGE_DATA_SERVICE_UUID = UUID.fromString("9869c505-8610-11e2-a2eb-7bc9455e1a3a");
    public static final UUID STORAGE_TIME_UUID = UUID.fromString("a44d0105-8610-11e2-82ba-7bc9455e1a3a");
    public static final UUID FULL_UUID_Y = UUID.fromString("953fdb2b-5edb-11e2-b924-830bfec0ff5f");
    public static final UUID STORAGE_ACK_UUID = UUID.fromString("d717ea19-8610-11e2-8e39-7bc9455e1a3a");
    public static final UUID STORAGE_DATA_UUID = UUID.fromString("e7d6818f-8610-11e2-8412-7bc9455e1a3a");
    public static final UUID FIRMWARE_SERVICE_UUID = UUID.fromString("581D9EFC-7214-4606-B929-EC2350ADC058");
    public static final UUID OTA_STATUS_UUID = UUID.fromString("30D2A3E8-F1CD-4F80-900D-65578C3AF84B");
    public static final UUID OTA_FIRMWARE_INFO_UUID = UUID.fromString("5B8604BE-097A-428B-8D0C-C135D925B62D");
    public static final UUID OTA_FIRMWARE_DATA_UUID = UUID.fromString("028C3D3A-447D-43CB-938C-698E01E3E385");
    public static final UUID OTA_BATTERY_VOLUME_UUID = UUID.fromString("F09AA8BE-213C-49DC-8B5A-97FA298C0EEA");
    public static final UUID FULL_UUID_AG = UUID.fromString("29a59c78-ccc0-11e2-b493-14cf921ae45d");
    public static final UUID THERMOMETER_SERVICE_UUID = UUID.fromString("4393afa6-823a-11e2-8eed-970ecf516aac");
    public static final UUID REALTIME_TEMPERATURE_CHARACTERISTIC = UUID.fromString("46b17614-823a-11e2-83c8-970ecf516aac");
    public static final UUID FULL_UUID_AJ = UUID.fromString("48cc12f4-8ba1-11e2-8087-14cf921ae45d");
    public static final UUID FULL_UUID_AK = UUID.fromString("defdc94e-cc00-11e2-857b-14cf921ae45d");
    public static final UUID FULL_UUID_AL = UUID.fromString("70436BE4-1713-455E-A8E0-BCA0AA4E6132");
    public static final UUID FULL_UUID_AM = UUID.fromString("71D0523C-A40D-40FF-B635-CE9BF35DF8AC");
    public static final UUID FULL_UUID_AN = UUID.fromString("7BF6AF4E-AC2F-4A16-A9B0-4CCDEFACE5D0");
    public static final UUID USER_INFO_SERVICE_UUID = UUID.fromString("03f1bec7-6067-11e2-8305-3716a36c39f8");
    public static final UUID USER_UUID_CHARACTERISTIC = UUID.fromString("071d5db8-6462-11e2-b9c2-cd700a5349bc");
    /**
     * These four share their trailing groups and differ only in the last digit of the first group.
     */
    public static final UUID CC_SERVICE_UUID = UUID.fromString("F000CCC0-0451-4000-B000-000000000000");
    public static final UUID CONN_PARAM_UPDATE_UUID = UUID.fromString("F000CCC1-0451-4000-B000-000000000000");
    public static final UUID CONN_PARAM_WRITE_UUID = UUID.fromString("F000CCC2-0451-4000-B000-000000000000");
    public static final UUID CONN_PARAM_READ_UUID = UUID.fromString("F000CCC3-0451-4000-B000-000000000000");
    /**
     * Mixed case inside one string, as here and in the next three lines, parses the same as all
     * upper or all lower case.
     */
    public static final UUID EXTRA_SERVICE_UUID = UUID.fromString("42F65AE6-D822-4dbc-A315-B9D48F647BEF");
    public static final UUID PASSIVE_FIRST_UUID = UUID.fromString("B857035D-850C-458d-B2FE-32F4EDFE1757");
    public static final UUID PASSIVE_SECOND_UUID = UUID.fromString("5e119bb0-bf09-11e3-b1b6-0800200c9a66");
    public static final UUID PASSIVE_THIRD_UUID = UUID.fromString("BF7A1506-DCF2-410a-B4B2-8829EB93D423");
}
