/*
 * Tests the user UUID and firmware update jobs of RVMBLEPeripheral against a SimulatedThermometer
 * started through ThermometerRule. The firmware tests send the same 1300-byte image, with faults
 * set on the device beforehand. They check both the callbacks and the image the device ended up
 * holding.
 */
package com.wellatec.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellatec.stub.SimulatedThermometer;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Writing the user UUID, updating the firmware. */
@RunWith(RobolectricTestRunner.class)
public class UserAndFirmwareJobsTest {
    @Rule
    public ThermometerRule phone = new ThermometerRule();

    private static final String USER = "B62A8433-D906-4185-9290-80E71030C914";

    @Test
    public void theUserUuidWrittenIsKeptAndReadBackOnTheNextConnection() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        phone.start(thermometer).writeUserUUID(USER);
        assertTrue(phone.app.await("onRetrieveUserUUID " + USER));
        // The UUID is stored as its 16 bytes in text order, B6 first and 14 last.
        assertEquals((byte) 0xB6, thermometer.userUuid[0]);
        assertEquals((byte) 0x14, thermometer.userUuid[15]);

        thermometer.dropConnection();
        assertTrue(phone.app.await("onDisConnect " + thermometer.mac));
        // start calls startScan again through connect, so the scan is stopped first.
        phone.manager.stopScan();
        phone.start(thermometer);
        // The second connection reads back the UUID the device kept, so it is reported twice.
        assertEquals(2, phone.app.count("onRetrieveUserUUID " + USER));
    }

    private byte[] image() {
        // 1300 bytes are two full 512-byte chunks and 276 more; the fixed seed makes the image the
        // same in every run.
        byte[] image = new byte[1300];
        new Random(7).nextBytes(image);
        return image;
    }

    @Test
    public void firmwareIsSentChunkByChunkUntilTheDeviceHasTheImage() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        byte[] image = image();
        long start = System.currentTimeMillis();
        phone.start(thermometer).updateFirmware(image);
        assertTrue(phone.app.await("onFirmwareDownLoadCompeleted"));
        // The battery is read with code 2 before the download begins.
        assertEquals(1, phone.app.count("onFirmwareDownLoadCheckBattery"));
        assertEquals(1, phone.app.count("onBatteryVolume 2 " + thermometer.battery));
        assertEquals(1, phone.app.count("onFirmwareDownLoadBegin"));
        // One progress report per chunk, as a whole percent of the image: 0, then 512 / 1300 =
        // 39.4 giving 39, then 1024 / 1300 = 78.8 giving 78.
        assertEquals(1, phone.app.count("onFirmwareDownLoadProgress 0"));
        assertEquals(1, phone.app.count("onFirmwareDownLoadProgress 39"));
        assertEquals(1, phone.app.count("onFirmwareDownLoadProgress 78"));
        assertArrayEquals(image, thermometer.image);
        assertEquals(0, phone.app.count("onFirmwareError"));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void aLostPacketIsResentFromTheStatusMask() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        // The device ignores packet 9 of the first chunk once; after packet 27 it reports a mask
        // without bit 9, and the library must resend that packet.
        thermometer.losePacket = 9;
        byte[] image = image();
        long start = System.currentTimeMillis();
        phone.start(thermometer).updateFirmware(image);
        assertTrue(phone.app.await("onFirmwareDownLoadCompeleted"));
        // -1 shows the packet really was lost.
        assertEquals(-1, thermometer.losePacket);
        assertArrayEquals(image, thermometer.image);
        assertTrue("resent at once, not after a timeout", System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void aLowBatteryStopsTheUpdate() throws Exception {
        SimulatedThermometer thermometer = phone.thermometer(1);
        // At 50 the update is refused with error 1.
        thermometer.battery = 50;
        phone.start(thermometer).updateFirmware(image());
        assertTrue(phone.app.await("onFirmwareError 1"));
        assertEquals(1, phone.app.count("onBatteryVolume 2 50"));
        // Leaves time for a download that must not start; a null image shows the device never
        // acted on an info frame.
        Thread.sleep(200);
        assertEquals(0, phone.app.count("onFirmwareDownLoadBegin"));
        assertNull(thermometer.image);
    }

    @Test
    public void aStatusWithABadCrcIsReportedAndTheInfoFrameSentAgain() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        RVMBLEPeripheral peripheral = phone.start(thermometer);
        // Set after start, so the damaged frame is the status answering the first info frame.
        thermometer.corruptNextFrame = true;
        peripheral.updateFirmware(image());
        assertTrue(phone.app.await("onFirmwareError 3"));
        // After error 3 the library sends the info frame again and the update completes.
        assertTrue(phone.app.await("onFirmwareDownLoadCompeleted"));
    }

    @Test
    public void anImageThatFailsTheDevicesCheckIsReported() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        // The first flashed chunk gets one byte changed, so the device's image CRC check fails
        // after the last chunk.
        thermometer.flashFault = true;
        phone.start(thermometer).updateFirmware(image());
        assertTrue(phone.app.await("onFirmwareError 6"));
        assertEquals(0, phone.app.count("onFirmwareDownLoadCompeleted"));
    }
}
