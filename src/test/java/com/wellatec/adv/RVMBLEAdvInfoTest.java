/*
 * Builds 62-byte advertising records section by section and checks what RVMBLEAdvInfo and the
 * per-version AdvEntity parsers read from them. There is one case per layout version, plus one for
 * malformed input. record lays out [length, type, data] sections and pads with zeros, and range
 * fills known byte runs so each field can be traced by its value. v8Manufacturer supplies the
 * manufacturer data shared by the V8 cases. A later parseAdvPack on an existing RVMBLEAdvInfo
 * shows how a known device is updated.
 */
package com.wellatec.adv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adverts of each layout decoded through RVMBLEAdvInfo, built from the layouts in the code. */
@RunWith(RobolectricTestRunner.class)
public class RVMBLEAdvInfoTest {
    private static final byte[] FLAGS = {0x06};
    private static final byte[] UUIDS = {0x0A, 0x18};

    /**
     * One remote device from Robolectric's default adapter serves every record in the class.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    /** A 62-byte record of the given [type, data] sections, padded with zeros. */
    static byte[] record(Object... sections) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < sections.length; i += 2) {
            byte[] data = (byte[]) sections[i + 1];
            // The length byte counts the type byte too, so record(1, FLAGS) starts 02 01 06.
            out.write(data.length + 1);
            // The type arrives boxed as an Integer; write keeps its low 8 bits, so 0xFF stays one
            // byte.
            out.write((Integer) sections[i]);
            out.write(data, 0, data.length);
        }
        byte[] record = new byte[62];
        // Sections longer than 62 bytes in total make this copy throw; shorter ones leave zeros
        // after them.
        System.arraycopy(out.toByteArray(), 0, record, 0, out.size());
        return record;
    }

    static byte[] range(int from, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // range(0x61, 4) gives 61 62 63 64, so each field's expected value shows where it came
            // from.
            b[i] = (byte) (from + i);
        }
        return b;
    }

    static byte[] v8Manufacturer() {
        byte[] m = new byte[29];
        m[0] = 8;
        m[1] = 80;                                        // battery
        System.arraycopy(range(0x61, 4), 0, m, 6, 4);     // device id
        m[10] = 1;                                        // status: device type
        System.arraycopy("A123456".getBytes(StandardCharsets.US_ASCII), 0, m, 11, 7);
        m[21] = 0x34;
        m[22] = 0x12;                                     // product id 0x1234
        // Written as 11..16 and read back reversed as "161514131211" by AdvEntity.
        System.arraycopy(range(0x11, 6), 0, m, 23, 6);    // MAC reversed
        return m;
    }

    @Test
    public void v8RecordGivesSerialTypeBatteryIdOemAndTemperatures() {
        byte[] service = new byte[22];
        service[0] = (byte) 0xE8;
        // Low byte first: 0xE8 + 0x03 * 256 = 1000.
        service[1] = 0x03;                                // timestamp 1000
        service[4] = 0x2C;
        service[5] = 0x01;
        service[6] = 0x0F;                                // slot 1: main 7400, aux 8000
        service[7] = 0x2C;
        service[8] = 0x01;
        service[9] = 0x0F;                                // slot 2, 16 s earlier
        RVMBLEAdvInfo info = new RVMBLEAdvInfo(device,
                record(1, FLAGS, 3, UUIDS, 0x16, service, 0xFF, v8Manufacturer()), -60);

        assertEquals(8, info.getAdvVersion());
        assertEquals("A123456", info.getSerialNum());
        assertEquals(1, info.getDeviceType());
        assertEquals(80, info.getBatteryVolume());
        assertEquals(0x1234, info.getOemId());
        assertArrayEquals(range(0x61, 4), info.getUniqueCodeID());
        assertEquals(-60, info.getRssi());
        assertEquals(2, info.getTemperatures().size());
        // Temperatures are oldest first: index 1 is the newest slot at the timestamp 1000, and
        // index 0 the older slot at 1000 - 16 = 984.
        TemperatureEntity last = (TemperatureEntity) info.getTemperatures().get(1);
        assertEquals(1000, last.getTime());
        assertEquals(7400, last.getMainTemperature());
        assertEquals(8000, last.getAuxTemperature());
        assertEquals(984, ((TemperatureEntity) info.getTemperatures().get(0)).getTime());

        // AdvEntity itself also reads the MAC, reversed, and the product id.
        AdvEntity entity = AdvEntity.parse(new ScanRecord(record(1, FLAGS, 3, UUIDS, 0x16, service, 0xFF, v8Manufacturer())));
        assertEquals("161514131211", entity.getMacAddress());
    }

    @Test
    public void malformedRecordsLeaveFieldsUnsetOrUnchanged() {
        byte[] good = record(1, FLAGS, 3, UUIDS, 0x16, new byte[22], 0xFF, v8Manufacturer());
        // One byte under the 62-byte length rejects an otherwise good V8 record, and the getters
        // then report their unset values: null, -1 and 0.
        byte[] shortRecord = new byte[61];
        System.arraycopy(good, 0, shortRecord, 0, 61);
        RVMBLEAdvInfo info = new RVMBLEAdvInfo(device, shortRecord, -50);
        assertNull(info.getSerialNum());
        assertEquals(-1, info.getDeviceType());
        assertEquals(0, info.getAdvVersion());

        // A V8 record whose service data is one byte short is rejected by AdvEntity.parse.
        RVMBLEAdvInfo shortSection = new RVMBLEAdvInfo(device,
                record(1, FLAGS, 3, UUIDS, 0x16, new byte[21], 0xFF, v8Manufacturer()), -50);
        assertNull(shortSection.getSerialNum());
        assertEquals(-1, shortSection.getBatteryVolume());

        // Re-parsing a known device with a bad record keeps what the last good one gave.
        RVMBLEAdvInfo known = new RVMBLEAdvInfo(device, good, -50);
        // The RSSI is taken from the call even though the record is rejected.
        known.parseAdvPack(-70, shortRecord);
        assertEquals("A123456", known.getSerialNum());
        assertEquals(8, known.getAdvVersion());
        assertEquals(-70, known.getRssi());

        // V6 and V7 want exact section lengths too; V2 and V4 a minimum one.
        byte[] v6 = new byte[28];
        // 28 manufacturer bytes with version 6, one short of the 29 that the V6 case uses.
        v6[0] = 6;
        assertNull(AdvEntityV6.parse(new ScanRecord(record(1, FLAGS, 3, UUIDS, 0x16, new byte[22], 0xFF, v6))));
        assertNull(AdvEntityV7.parse(new ScanRecord(record(1, FLAGS, 3, UUIDS, 0x16, new byte[22], 0xFF, new byte[28]))));
        // Service data of 28 bytes, one under the 29 of the V4 case, falls below the V4 minimum.
        assertNull(AdvEntityV4.parse(new ScanRecord(record(1, FLAGS, 0x16, new byte[28], 0xFF, new byte[26]))));
        assertNull(AdvEntityV2.fromPacket(new ScanRecord(record(1, FLAGS, 0x16, new byte[5], 0xFF, new byte[26]))));
        // A bare 52-byte array gives no V0 entity.
        assertNull(AdvEntityV0.fromBytes(new byte[52]));
    }

    /** V0 and V1 read fixed offsets of the raw record: unique id 6..21, serial 22..28 (V1: MAC 22..27), OEM 28..29. */
    private byte[] rawV0V1(int version) {
        byte[] manufacturer = new byte[25];
        manufacturer[0] = (byte) version;
        // Manufacturer byte 0 lands at raw offset 5, after the 3-byte flags section and this
        // section's length and type bytes. So range(0x40, 24) fills raw 6..29 with 0x40..0x57.
        System.arraycopy(range(0x40, 24), 0, manufacturer, 1, 24);   // raw bytes 6..29
        byte[] name = new byte[30];
        // The name section's length and type sit at raw 30 and 31, so name[0] is raw 32 and the
        // text starts at 33. The three sections take 3 + 27 + 32 bytes, which fill the record
        // exactly.
        System.arraycopy("Taro".getBytes(StandardCharsets.US_ASCII), 0, name, 1, 4); // raw 33..
        return record(1, FLAGS, 0xFF, manufacturer, 9, name);
    }

    @Test
    public void v0AndV1RecordsGiveUniqueIdOemAndSerial() {
        RVMBLEAdvInfo v0 = new RVMBLEAdvInfo(device, rawV0V1(0), -40);
        assertEquals(0, v0.getAdvVersion());
        assertArrayEquals(range(0x40, 16), v0.getUniqueCodeID());
        // Raw 22..28 hold 0x50..0x56, and V0 reports them as hex digits, not as ASCII text.
        assertEquals("50515253545556", v0.getSerialNum());
        // Raw 28 and 29, 0x56 and 0x57, are read low byte first; raw 28 is shared with the serial.
        assertEquals(0x5756, v0.getOemId());
        assertEquals("Taro", AdvEntityV0.fromBytes(rawV0V1(0)).getUserName().trim());

        RVMBLEAdvInfo v1 = new RVMBLEAdvInfo(device, rawV0V1(1), -40);
        assertEquals(1, v1.getAdvVersion());
        assertArrayEquals(range(0x40, 16), v1.getUniqueCodeID());
        assertEquals(0x5756, v1.getOemId());
        // V1 carries a MAC where V0 has its serial, so no serial is reported.
        assertNull(v1.getSerialNum());
        // Raw 22..27, 0x50..0x55, come out in their own order, unlike the reversed MAC of V6 and
        // V8.
        assertEquals("505152535455", AdvEntityV1.fromBytes(rawV0V1(1)).getMacAddress());
    }

    @Test
    public void v2RecordGivesUniqueIdSerialAndOem() {
        byte[] service = {0x02, 0x00, 0x01, 0x00, 90};
        byte[] manufacturer = new byte[26];
        manufacturer[0] = 2;
        System.arraycopy(range(0x20, 16), 0, manufacturer, 1, 16);
        System.arraycopy(range(0x01, 7), 0, manufacturer, 17, 7);
        manufacturer[24] = 0x78;
        // OEM bytes 0x78 and 0x56, read low byte first, give 0x5678.
        manufacturer[25] = 0x56;
        byte[] raw = record(1, FLAGS, 0x16, service, 9, new byte[]{'T', 'M'}, 0xFF, manufacturer);
        RVMBLEAdvInfo info = new RVMBLEAdvInfo(device, raw, -40);
        assertEquals(2, info.getAdvVersion());
        assertArrayEquals(range(0x20, 16), info.getUniqueCodeID());
        assertEquals("01020304050607", info.getSerialNum());
        assertEquals(0x5678, info.getOemId());
        AdvEntityV2 entity = AdvEntityV2.fromPacket(new ScanRecord(raw));
        assertEquals(2, entity.getDeviceType());
        assertEquals(90, entity.getBatteryVolume());
        // The local name comes back as the hex of its bytes: 'T' and 'M' are 0x54 and 0x4D.
        assertEquals("544D", entity.getLocalName());
    }

    @Test
    public void v4RecordGivesIdTypeSerialOemAndBattery() {
        byte[] service = new byte[29];
        service[2] = 0x34;
        service[3] = 0x12;
        byte[] manufacturer = new byte[26];
        manufacturer[0] = 4;
        System.arraycopy(range(0x30, 8), 0, manufacturer, 4, 8);
        manufacturer[12] = 2;
        System.arraycopy(range(0x01, 7), 0, manufacturer, 13, 7);
        manufacturer[20] = 0x22;
        // 0x22 and 0x11, low byte first, make 0x1122, just as service bytes 2..3 make 0x1234.
        manufacturer[21] = 0x11;
        manufacturer[22] = 75;
        byte[] raw = record(1, FLAGS, 0x16, service, 0xFF, manufacturer);
        RVMBLEAdvInfo info = new RVMBLEAdvInfo(device, raw, -40);
        assertEquals(4, info.getAdvVersion());
        assertArrayEquals(range(0x30, 8), info.getUniqueCodeID());
        assertEquals(2, info.getDeviceType());
        assertEquals("01020304050607", info.getSerialNum());
        assertEquals(0x1122, info.getOemId());
        assertEquals(75, info.getBatteryVolume());
        assertEquals(0x1234, AdvEntityV4.parse(new ScanRecord(raw)).getServiceDataMainTemperature1());
    }

    @Test
    public void v6RecordGivesSerialTypeBatteryAndId() {
        byte[] service = new byte[22];
        service[2] = 0x34;
        service[3] = 0x12;
        byte[] manufacturer = new byte[29];
        manufacturer[0] = 6;
        manufacturer[1] = 66;
        System.arraycopy(range(0x50, 4), 0, manufacturer, 6, 4);
        manufacturer[10] = 1;
        System.arraycopy(range(0x01, 7), 0, manufacturer, 11, 7);
        manufacturer[21] = 0x22;
        manufacturer[22] = 0x11;
        // As in V8, the MAC at 23..28 is stored reversed.
        System.arraycopy(range(0x11, 6), 0, manufacturer, 23, 6);
        byte[] raw = record(1, FLAGS, 3, UUIDS, 0x16, service, 0xFF, manufacturer);
        RVMBLEAdvInfo info = new RVMBLEAdvInfo(device, raw, -40);
        assertEquals(6, info.getAdvVersion());
        assertEquals("01020304050607", info.getSerialNum());
        assertEquals(1, info.getDeviceType());
        assertEquals(66, info.getBatteryVolume());
        assertArrayEquals(range(0x50, 4), info.getUniqueCodeID());
        AdvEntityV6 entity = AdvEntityV6.parse(new ScanRecord(raw));
        assertEquals(0x1122, entity.getManufactureDataOemID());
        assertEquals(0x1234, entity.getServiceDataMainTemperature1());
        assertEquals("161514131211", entity.getManufactureDataMac());
    }

    @Test
    public void v7RecordGivesIdAndTemperaturesOldestFirst() {
        byte[] service = new byte[22];
        service[0] = 2;                                   // two older samples, the oldest second
        service[4] = 0x78;
        service[5] = 0x56;
        service[6] = 0x34;
        byte[] manufacturer = new byte[29];
        manufacturer[0] = 7;
        System.arraycopy(range(0x70, 4), 0, manufacturer, 1, 4);
        manufacturer[5] = 10;                             // interval
        manufacturer[6] = (byte) 0xE8;
        manufacturer[7] = 0x03;                           // timestamp 1000
        manufacturer[10] = 3;                             // three newer samples
        RVMBLEAdvInfo info = new RVMBLEAdvInfo(device, record(1, FLAGS, 3, UUIDS, 0x16, service, 0xFF, manufacturer), -40);
        assertEquals(7, info.getAdvVersion());
        assertArrayEquals(range(0x70, 4), info.getUniqueCodeID());
        assertEquals(5, info.getTemperatures().size());
        // Two older plus three newer samples make five, spaced by the 10-second interval back from
        // 1000: 1000 - 4 * 10 = 960.
        int[] times = {960, 970, 980, 990, 1000};
        for (int i = 0; i < 5; i++) {
            assertEquals(times[i], ((TemperatureEntity) info.getTemperatures().get(i)).getTime());
        }
        TemperatureEntity oldest = (TemperatureEntity) info.getTemperatures().get(0);
        assertEquals(13370, oldest.getMainTemperature());
        assertEquals(21560, oldest.getAuxTemperature());

        // The interval byte is unsigned: 200 s still counts back from the timestamp.
        manufacturer[5] = (byte) 200;
        info.parseAdvPack(-40, record(1, FLAGS, 3, UUIDS, 0x16, service, 0xFF, manufacturer));
        assertEquals(200, ((TemperatureEntity) info.getTemperatures().get(0)).getTime());
        assertEquals(800, ((TemperatureEntity) info.getTemperatures().get(3)).getTime());
    }
}
