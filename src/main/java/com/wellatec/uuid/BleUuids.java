package com.wellatec.uuid;

import java.util.UUID;

/**
 * UUID constants built once at class load. UUID equality compares the bits, so upper- and
 * lower-case literals below match device values the same way.
 */
public class BleUuids {
    /**
     * Low 64 bits of the Bluetooth base UUID, 0x800000805F9B34FB. It is written as a negative long
     * because the top bit is set.
     */
    public static final long BASE_LSB = -9223371485494954757L;
    /**
     * Short UUIDs expand into the base UUID. The high half is (16-bit id << 32) | 0x1000, so a new
     * id s needs s * 4294967296 + 4096 here. Each line repeats BASE_LSB as a literal, so those
     * values must be kept equal by hand.
     */
    public static final UUID SHORT_UUID_B = new UUID(45084271710208L,-9223371485494954757L);
    public static final UUID SHORT_UUID_C = new UUID(45088566677504L,-9223371485494954757L);
    public static final UUID SHORT_UUID_D = new UUID(26431228743680L,-9223371485494954757L);
    public static final UUID SHORT_UUID_E = new UUID(46329812226048L,-9223371485494954757L);
    public static final UUID SHORT_UUID_F = new UUID(46334107193344L,-9223371485494954757L);
    public static final UUID SHORT_UUID_G = new UUID(46338402160640L,-9223371485494954757L);
    public static final UUID SHORT_UUID_H = new UUID(46342697127936L,-9223371485494954757L);
    public static final UUID SHORT_UUID_I = new UUID(46346992095232L,-9223371485494954757L);
    public static final UUID SHORT_UUID_J = new UUID(46351287062528L,-9223371485494954757L);
    public static final UUID SHORT_UUID_K = new UUID(46355582029824L,-9223371485494954757L);
    public static final UUID SHORT_UUID_L = new UUID(46359876997120L,-9223371485494954757L);
    public static final UUID SHORT_UUID_M = new UUID(46523085754368L,-9223371485494954757L);
    /**
     * fromString throws IllegalArgumentException on a malformed string. That would fail
     * initialization of this class on first use, so every literal here must stay well-formed.
     */
    public static final UUID FULL_UUID_N = UUID.fromString("A72435C3-D797-44ED-A625-CF29D84AA64C");
    public static final UUID FULL_UUID_O = UUID.fromString("5869CF77-A8EA-47D8-A239-CD2100FA30A1");
    public static final UUID FULL_UUID_P = UUID.fromString("56F326B1-F576-4A49-8B76-24F04CA05BE8");
    public static final UUID FULL_UUID_Q = UUID.fromString("76815891-2C04-43EA-A5B0-78B0B2897D72");
    public static final UUID FULL_UUID_R = UUID.fromString("EC0D7B73-71FC-496F-90D6-90A54700CCC5");
    public static final UUID FULL_UUID_S = UUID.fromString("A8740486-ED3B-4FC6-9741-93B03C61A950");
    public static final UUID FULL_UUID_T = UUID.fromString("DB765158-8854-48AA-A228-ADD88374EAE9");
    public static final UUID FULL_UUID_U = UUID.fromString("E9A2825D-6AAB-438A-AC95-A914A36036E6");
    public static final UUID FULL_UUID_V = UUID.fromString("874A9717-352E-11E2-89B6-7FB28BC8D12D");
    /**
     * Case is not part of the value, so these lower-case strings parse the same as upper-case
     * ones.
     */
    public static final UUID FULL_UUID_W = UUID.fromString("9869c505-8610-11e2-a2eb-7bc9455e1a3a");
    public static final UUID FULL_UUID_X = UUID.fromString("a44d0105-8610-11e2-82ba-7bc9455e1a3a");
    public static final UUID FULL_UUID_Y = UUID.fromString("953fdb2b-5edb-11e2-b924-830bfec0ff5f");
    public static final UUID FULL_UUID_Z = UUID.fromString("d717ea19-8610-11e2-8e39-7bc9455e1a3a");
    public static final UUID FULL_UUID_AA = UUID.fromString("e7d6818f-8610-11e2-8412-7bc9455e1a3a");
    public static final UUID FULL_UUID_AB = UUID.fromString("581D9EFC-7214-4606-B929-EC2350ADC058");
    public static final UUID FULL_UUID_AC = UUID.fromString("30D2A3E8-F1CD-4F80-900D-65578C3AF84B");
    public static final UUID FULL_UUID_AD = UUID.fromString("5B8604BE-097A-428B-8D0C-C135D925B62D");
    public static final UUID FULL_UUID_AE = UUID.fromString("028C3D3A-447D-43CB-938C-698E01E3E385");
    public static final UUID FULL_UUID_AF = UUID.fromString("F09AA8BE-213C-49DC-8B5A-97FA298C0EEA");
    public static final UUID FULL_UUID_AG = UUID.fromString("29a59c78-ccc0-11e2-b493-14cf921ae45d");
    public static final UUID FULL_UUID_AH = UUID.fromString("4393afa6-823a-11e2-8eed-970ecf516aac");
    public static final UUID FULL_UUID_AI = UUID.fromString("46b17614-823a-11e2-83c8-970ecf516aac");
    public static final UUID FULL_UUID_AJ = UUID.fromString("48cc12f4-8ba1-11e2-8087-14cf921ae45d");
    public static final UUID FULL_UUID_AK = UUID.fromString("defdc94e-cc00-11e2-857b-14cf921ae45d");
    public static final UUID FULL_UUID_AL = UUID.fromString("70436BE4-1713-455E-A8E0-BCA0AA4E6132");
    public static final UUID FULL_UUID_AM = UUID.fromString("71D0523C-A40D-40FF-B635-CE9BF35DF8AC");
    public static final UUID FULL_UUID_AN = UUID.fromString("7BF6AF4E-AC2F-4A16-A9B0-4CCDEFACE5D0");
    public static final UUID FULL_UUID_AO = UUID.fromString("03f1bec7-6067-11e2-8305-3716a36c39f8");
    public static final UUID FULL_UUID_AP = UUID.fromString("071d5db8-6462-11e2-b9c2-cd700a5349bc");
    /**
     * These four share every digit except the last one of the first group, CCC0 to CCC3.
     */
    public static final UUID FULL_UUID_AQ = UUID.fromString("F000CCC0-0451-4000-B000-000000000000");
    public static final UUID FULL_UUID_AR = UUID.fromString("F000CCC1-0451-4000-B000-000000000000");
    public static final UUID FULL_UUID_AS = UUID.fromString("F000CCC2-0451-4000-B000-000000000000");
    public static final UUID FULL_UUID_AT = UUID.fromString("F000CCC3-0451-4000-B000-000000000000");
    public static final UUID FULL_UUID_AU = UUID.fromString("42F65AE6-D822-4dbc-A315-B9D48F647BEF");
    public static final UUID FULL_UUID_AV = UUID.fromString("B857035D-850C-458d-B2FE-32F4EDFE1757");
    public static final UUID FULL_UUID_AW = UUID.fromString("5e119bb0-bf09-11e3-b1b6-0800200c9a66");
    public static final UUID FULL_UUID_AX = UUID.fromString("BF7A1506-DCF2-410a-B4B2-8829EB93D423");
    /**
     * The names the services and their handlers use.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = SHORT_UUID_C;
    public static final UUID DEVICE_INFO_SERVICE_UUID = SHORT_UUID_D;
    public static final UUID MODEL_NUMBER_UUID = SHORT_UUID_F;
    public static final UUID SERIAL_NUMBER_UUID = SHORT_UUID_G;
    public static final UUID FIRMWARE_REV_UUID = SHORT_UUID_H;
    public static final UUID HARDWARE_REV_UUID = SHORT_UUID_I;
    public static final UUID SOFTWARE_REV_UUID = SHORT_UUID_J;
    public static final UUID MANUFACTURER_NAME_UUID = SHORT_UUID_K;
    public static final UUID DEBUG_SERVICE_UUID = FULL_UUID_N;
    public static final UUID UNIQUE_ID_FIRST_UUID = FULL_UUID_O;
    public static final UUID UNIQUE_ID_SECOND_UUID = FULL_UUID_P;
    public static final UUID UNIQUE_ID_THIRD_UUID = FULL_UUID_Q;
    public static final UUID UNIQUE_ID_WRITE_UUID = FULL_UUID_R;
    public static final UUID STORAGE_DATA_SERVICE_UUID = FULL_UUID_W;
    public static final UUID STORAGE_TIME_UUID = FULL_UUID_X;
    public static final UUID STORAGE_ACK_UUID = FULL_UUID_Z;
    public static final UUID STORAGE_DATA_UUID = FULL_UUID_AA;
    public static final UUID FIRMWARE_SERVICE_UUID = FULL_UUID_AB;
    public static final UUID OTA_STATUS_UUID = FULL_UUID_AC;
    public static final UUID OTA_FIRMWARE_INFO_UUID = FULL_UUID_AD;
    public static final UUID OTA_FIRMWARE_DATA_UUID = FULL_UUID_AE;
    public static final UUID OTA_BATTERY_VOLUME_UUID = FULL_UUID_AF;
    public static final UUID THERMOMETER_SERVICE_UUID = FULL_UUID_AH;
    public static final UUID REALTIME_TEMPERATURE_CHARACTERISTIC = FULL_UUID_AI;
    public static final UUID USER_INFO_SERVICE_UUID = FULL_UUID_AO;
    public static final UUID USER_UUID_CHARACTERISTIC = FULL_UUID_AP;
    public static final UUID CC_SERVICE_UUID = FULL_UUID_AQ;
    public static final UUID CONN_PARAM_UPDATE_UUID = FULL_UUID_AR;
    public static final UUID CONN_PARAM_WRITE_UUID = FULL_UUID_AS;
    public static final UUID CONN_PARAM_READ_UUID = FULL_UUID_AT;
    public static final UUID EXTRA_SERVICE_UUID = FULL_UUID_AU;
    public static final UUID PASSIVE_FIRST_UUID = FULL_UUID_AV;
    public static final UUID PASSIVE_SECOND_UUID = FULL_UUID_AW;
    public static final UUID PASSIVE_THIRD_UUID = FULL_UUID_AX;
}
