/*
 * Checks the data jobs of RVMBLEPeripheral end to end against a SimulatedThermometer.
 * ThermometerRule connects the device and runs the start-up chain. The device then produces
 * real-time samples with measure or stored packages with store. Each test reads the outcome from
 * the call strings AppCallbacks records (count, await) and, for real-time packing, from its
 * wellatecInfo list. The storage tests share storing to build 130 records and uploaded to parse
 * the JSON that was delivered.
 */
package com.wellatec.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellatec.stub.SimulatedThermometer;
import com.wellatec.util.AesCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Real-time temperatures, upload and deletion of stored data. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * A new rule per test gives a fresh AppCallbacks and RVMBLEManager, and its thermometers get
     * MACs not used before in this JVM.
     */
    @Rule
    public ThermometerRule phone = new ThermometerRule();

    /**
     * Builds the expected 8-byte record inside a packed info: time as an int, then temperature and
     * echo as shorts, little-endian; the device's second echo is not part of it. For example,
     * sample(1004, 36750, 30000) puts the time in bytes 0..3, 36750 in 4..5 and 30000 in 6..7.
     */
    private static byte[] sample(int time, int temperature, int echo) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(time).putShort((short) temperature)
                .putShort((short) echo).array();
    }

    @Test
    public void realtimeSamplesGoThroughTheAlgorithmForTheChildType() throws Exception {
        SimulatedThermometer thermometer = phone.thermometer(1);
        phone.start(thermometer);
        // The first value differs from the rest, so the first and last callbacks can be told
        // apart, each with its own sample's time and temperature.
        int[] temperatures = {36250, 36750, 36750, 36750, 36750};
        for (int t : temperatures) {
            thermometer.measure(t, 30000, 29000);
        }
        // Every sample frame carries the battery, which is reported with code 3, so five samples
        // give five reports.
        assertEquals(5, phone.app.count("onBatteryVolume 3 " + thermometer.battery));
        // measure advances the clock before sending, so the clock holds the last sample's time and
        // the first sample was sent at last - 4.
        int last = thermometer.clock;
        assertEquals(1, phone.app.count("onRealtimeTemperature " + (last - 4) + " 36250 1"));
        assertEquals(1, phone.app.count("onRealtimeTemperature " + last + " 36750 2"));
        // The type-1 path never uses the callback meant for the other device type.
        assertEquals(0, phone.app.count("onRealtimeTemperature1"));

        // Every second sample, the last two packed together; which two depends on the pairing
        // left by earlier samples, since the packing buffer is shared.
        assertTrue(phone.app.wellatecInfo.size() >= 2);
        // Decrypts the newest info; the int at byte 8, the time of its second record, shows which
        // pair it packed.
        byte[] packed = AesCrypto.decrypt(phone.app.wellatecInfo.get(phone.app.wellatecInfo.size() - 1));
        int second = ByteBuffer.wrap(packed).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
        assertTrue(second == last || second == last - 1);
        // Maps that time back to a sample: if second == last the pair is samples 3 and 4, and if
        // second == last - 1 it is samples 2 and 3.
        int index = temperatures.length - 1 - (last - second);
        // The later record sits at bytes 8..15 and the earlier one, one second before, at bytes
        // 0..7; both carry the first echo, 30000.
        assertArrayEquals(sample(second, temperatures[index], 30000), Arrays.copyOfRange(packed, 8, 16));
        assertArrayEquals(sample(second - 1, temperatures[index - 1], 30000), Arrays.copyOf(packed, 8));
    }

    @Test
    public void anotherTypeGetsTheSamplesWithoutAlgorithm() {
        // The type goes into the device's advert and is also set on the manager before connecting.
        SimulatedThermometer thermometer = phone.thermometer(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.manager.setConnectDeviceType(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.start(thermometer);
        thermometer.measure(36200, 31000, 30000);
        // This type gets time, temperature, both echoes and battery exactly as sent, and not the
        // algorithm's callback.
        assertEquals(1, phone.app.count("onRealtimeTemperature1 " + thermometer.clock + " 36200 31000 " + thermometer.battery));
        assertEquals(0, phone.app.count("onRealtimeTemperature "));
    }

    @Test
    public void aSampleWithABadCrcIsDropped() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        phone.start(thermometer);
        // corruptNextFrame flips the low CRC bit of the next frame and then clears itself, so it
        // is set again for each sample.
        thermometer.corruptNextFrame = true;
        thermometer.measure(36500, 30000, 29000);
        // Taken between the two bad samples, so a second dropped sample must not complete a packed
        // pair either.
        int infos = phone.app.wellatecInfo.size();
        thermometer.corruptNextFrame = true;
        thermometer.measure(36500, 30000, 29000);
        // A dropped frame gives neither a battery report nor a temperature.
        assertEquals(0, phone.app.count("onBatteryVolume 3"));
        assertEquals(0, phone.app.count("onRealtimeTemperature"));
        assertEquals(infos, phone.app.wellatecInfo.size());
    }

    /** 130 records in two packages, temperatures t1 = 36000 + i, t2 = 30000 + i. */
    private SimulatedThermometer storing(int deviceType) {
        // store fills 250 ints (125 records) per package, so 260 ints make two packages of 125 and
        // 5 records; record i is taken at 5000 + 60 * i.
        SimulatedThermometer thermometer = phone.thermometer(deviceType);
        int[] pairs = new int[260];
        for (int i = 0; i < 130; i++) {
            pairs[2 * i] = 36000 + i;
            pairs[2 * i + 1] = 30000 + i;
        }
        thermometer.store(5000, 60, pairs);
        return thermometer;
    }

    /**
     * Parses the payload of the index-th onStorageUploadData call; get throws if there were fewer
     * calls.
     */
    private JSONArray uploaded(int index) throws Exception {
        String prefix = "onStorageUploadData ";
        return new JSONArray(phone.app.calls.stream().filter(c -> c.startsWith(prefix)).skip(index).findFirst()
                .get().substring(prefix.length()));
    }

    @Test
    public void uploadDeliversEachPackageAsJsonThroughTheAlgorithm() throws Exception {
        SimulatedThermometer thermometer = storing(1);
        phone.start(thermometer).startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        // The package count comes first, then progress per package as its number and percent of
        // the two.
        assertEquals(1, phone.app.count("onStorageUploadDataSize 2"));
        assertEquals(1, phone.app.count("onStorageUploadProgress 1 50"));
        assertEquals(1, phone.app.count("onStorageUploadProgress 2 100"));
        // One battery report with code 4 for each delivered package.
        assertEquals(2, phone.app.count("onBatteryVolume 4 " + thermometer.battery));
        JSONArray first = uploaded(0);
        assertEquals(125, first.length());
        JSONObject fourth = first.getJSONObject(3);
        // Record 3 is at 5000 + 180 = 5180.
        assertEquals(5000 + 3 * 60, fourth.getInt("time"));
        // Compared with the mean of the first four t1 values, 144006 / 4 = 36001 in integer
        // division, within 1.
        assertEquals((36000 + 36001 + 36002 + 36003) / 4, fourth.getInt("temperature"), 1);
        JSONArray second = uploaded(1);
        // The second package holds the last 5 records; record 129 is at 5000 + 7740 = 12740.
        assertEquals(5, second.length());
        assertEquals(5000 + 129 * 60, second.getJSONObject(4).getInt("time"));
    }

    @Test
    public void anotherTypeUploadsBothTemperaturesAsStored() throws Exception {
        SimulatedThermometer thermometer = storing(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.manager.setConnectDeviceType(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.start(thermometer).startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        JSONObject last = uploaded(1).getJSONObject(4);
        assertEquals(5000 + 129 * 60, last.getInt("time"));
        // Record 129 was stored as t1 = 36129 and t2 = 30129, and both come back unchanged.
        assertEquals(36129, last.getInt("temperature1"));
        assertEquals(30129, last.getInt("temperature2"));
    }

    @Test
    public void aPackageThatFailsItsCrcIsAskedForAgain() throws Exception {
        SimulatedThermometer thermometer = storing(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.manager.setConnectDeviceType(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        RVMBLEPeripheral peripheral = phone.start(thermometer);
        // Set after start, so the first frame it damages is chunk 5 of the first package, and the
        // package CRC fails once.
        thermometer.corruptNextFrame = true;
        long start = System.currentTimeMillis();
        peripheral.startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        assertTrue("asked again at once, not after the 5 s timeout", System.currentTimeMillis() - start < 4000);
        // Two deliveries: the first package, whole with all 125 records and starting at 36000, and
        // then the second; the damaged copy is never delivered.
        assertEquals(2, phone.app.count("onStorageUploadData "));
        assertEquals(36000, uploaded(0).getJSONObject(0).getInt("temperature1"));
        assertEquals(125, uploaded(0).length());
    }

    @Test
    public void aPackageThatKeepsFailingItsCrcIsSkippedAndTheNextOneDelivered() throws Exception {
        SimulatedThermometer thermometer = storing(1);
        // The byte is changed after store computed the CRC, so every resend of package 0 fails the
        // same way.
        thermometer.packages.get(0)[100] ^= 1;            // damaged in the device's own store
        phone.start(thermometer).startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        // The skipped package still counts in progress, as package 1 of 2.
        assertEquals(1, phone.app.count("onStorageUploadProgress 1 50"));
        assertEquals(1, phone.app.count("onStorageUploadData "));
        // Only the second package arrives: 5 records starting at record 125, at 5000 + 7500 =
        // 12500.
        assertEquals(5, uploaded(0).length());
        assertEquals(5000 + 125 * 60, uploaded(0).getJSONObject(0).getInt("time"));
    }

    @Test
    public void anIndicatingAcknowledgeIsTurnedOnBeforeItIsRead() throws Exception {
        SimulatedThermometer thermometer = storing(1);
        // The acknowledge characteristic gets INDICATE only when the device builds a connection,
        // so this must be set before start.
        thermometer.acknowledgeIndicates = true;
        phone.start(thermometer).startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        // Both packages still arrive when the acknowledge characteristic also indicates.
        assertEquals(2, phone.app.count("onStorageUploadData "));
    }

    @Test
    public void aSecondUploadOnTheSameConnectionDeliversTheNewRecords() throws Exception {
        SimulatedThermometer thermometer = storing(1);
        RVMBLEPeripheral peripheral = phone.start(thermometer);
        peripheral.startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        // Delete writes FF FF to the acknowledge; the device moves its first package index past
        // the two packages and empties its store.
        peripheral.deleteStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleted"));

        int[] pairs = new int[120];
        Arrays.fill(pairs, 36500);
        // 120 ints make 60 records in one package from time 20000, numbered 2 on the device.
        thermometer.store(20000, 60, pairs);
        peripheral.startUploadStorageData();
        // The first upload already logged one completion, so this waits for a second.
        assertTrue(phone.app.await(() -> phone.app.count("onStorageUploadCompleting") == 2));
        assertEquals(1, phone.app.count("onStorageUploadDataSize 1"));
        assertEquals(1, phone.app.count("onStorageUploadProgress 1 100"));
        // The third delivery overall is the new package.
        assertEquals(3, phone.app.count("onStorageUploadData "));
        assertEquals(60, uploaded(2).length());
        assertEquals(20000, uploaded(2).getJSONObject(0).getInt("time"));
    }

    @Test
    public void deleteEmptiesTheStoreAndALaterUploadFindsNothing() {
        SimulatedThermometer thermometer = storing(1);
        RVMBLEPeripheral peripheral = phone.start(thermometer);
        // Deleting right after start, with nothing uploaded, still empties the device's store.
        peripheral.deleteStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleted"));
        assertTrue(thermometer.packages.isEmpty());

        peripheral.startUploadStorageData();
        assertTrue(phone.app.await("onStorageUploadCompleting"));
        // An empty store reports zero packages and delivers no data.
        assertEquals(1, phone.app.count("onStorageUploadDataSize 0"));
        assertEquals(0, phone.app.count("onStorageUploadData "));
    }
}
