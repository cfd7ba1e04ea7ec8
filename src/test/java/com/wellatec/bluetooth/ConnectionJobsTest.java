/*
 * Drives RVMBLEManager and RVMBLEPeripheral against SimulatedThermometer devices set up through
 * ThermometerRule. It covers the phone's Bluetooth state, its persistent 16-byte key and scan
 * filtering by device type. It also covers connecting and its failures, auto-connect, requested
 * and dropped disconnects, the log interface and the start-up chain run by startDiscovery. Most
 * steps wait on AppCallbacks lines. Persistence is shown by building a second manager on the same
 * context and reading its key or savedMacs.
 */
package com.wellatec.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.wellatec.adv.RVMBLEAdvInfo;
import com.wellatec.example.AppCallbacks;
import com.wellatec.stub.SimulatedThermometer;
import com.wellatec.uuid.BleUuids;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager (start, scan, connect, auto-connect, disconnect), the start-up chain and the app's log service. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    /**
     * Supplies the context, manager and AppCallbacks used below, plus thermometer, connect and
     * start helpers.
     */
    @Rule
    public ThermometerRule phone = new ThermometerRule();

    @Test
    public void bluetoothOffIsReportedByTheConstructorAndByStartScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppCallbacks app = new AppCallbacks(false);
        RVMBLEManager manager = new RVMBLEManager(phone.context, app);
        // The constructor alone reports state 2 once, and startScan reports it a second time.
        assertEquals(1, app.count("onBluetoothState 2"));
        manager.startScan();
        assertEquals(2, app.count("onBluetoothState 2"));
    }

    @Test(expected = NullPointerException.class)
    public void aNullCallbackThrows() {
        new RVMBLEManager(phone.context, null);
    }

    @Test
    public void thePhonesUniqueIdIsCreatedOnceAndKept() {
        assertEquals(16, phone.manager.key.length);
        // A second manager on the same context reads the same key instead of creating another.
        assertArrayEquals(phone.manager.key, new RVMBLEManager(phone.context, new AppCallbacks(false)).key);
    }

    @Test
    public void scanReportsDevicesOfTheChosenType() {
        SimulatedThermometer child = phone.thermometer(RVMBLEManager.DEVICE_TYPE_FOR_CHILD);
        phone.manager.startScan();
        child.advertise(-60);
        assertEquals(1, phone.app.scans.size());
        RVMBLEAdvInfo info = phone.app.scans.get(0);
        assertEquals(child.serial, info.getSerialNum());
        assertEquals(1, info.getDeviceType());

        // Seen again: parsed in place, no second onScan.
        child.advertise(-42);
        // A repeated advertisement updates the RSSI of the MAC-keyed entry in getFoundDevices and
        // raises no second onScan.
        assertEquals(1, phone.app.scans.size());
        assertEquals(-42, ((RVMBLEAdvInfo) phone.manager.getFoundDevices().get(child.mac)).getRssi());

        phone.manager.stopScan();
        phone.manager.setConnectDeviceType(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.manager.startScan();
        child.advertise(-60);
        // With the BBT type chosen, the child device's advertisement is not reported.
        assertEquals(1, phone.app.scans.size());

        phone.manager.setConnectDeviceType(119);
        child.advertise(-60);
        // After type 119 is set, the same device is reported again without a scan restart.
        assertEquals(2, phone.app.scans.size());
    }

    @Test
    public void connectReportsThePeripheralAndRemembersTheMac() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        RVMBLEPeripheral peripheral = phone.connect(thermometer);
        assertNotNull(peripheral.getGatt());
        assertTrue(phone.manager.getConnectedDevices().containsKey(thermometer.mac));
        // A fresh manager on the same context already lists the MAC, so it was saved on connect.
        assertTrue(new RVMBLEManager(phone.context, new AppCallbacks(false)).savedMacs.contains(thermometer.mac));
    }

    @Test
    public void aRefusedConnectionIsAConnectingError() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        thermometer.refuseConnections = true;
        phone.manager.startScan();
        thermometer.advertise(-60);
        phone.manager.connectDeviceWithMac(thermometer.mac);
        assertTrue(phone.app.await("onConnectingError " + thermometer.mac + " " + SimulatedThermometer.REFUSED_STATUS));
        assertFalse(phone.manager.getConnectingDevices().containsKey(thermometer.mac));
        // The trailing space keeps onConnectingError lines out of the count.
        assertEquals(0, phone.app.count("onConnect "));
        // The failed attempt's GATT is closed.
        assertTrue(shadowOf(shadowOf(thermometer.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aConnectionLostBeforeItIsMadeIsClosedAndCanBeTriedAgain() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        // An interceptor that does nothing keeps the connection from completing, so the drop below
        // comes first.
        shadowOf(thermometer.device).setGattConnectionInterceptor(gatt -> { });
        phone.manager.startScan();
        thermometer.advertise(-60);
        phone.manager.connectDeviceWithMac(thermometer.mac);
        shadowOf(thermometer.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(phone.app.await("onDisConnect " + thermometer.mac));
        assertTrue(shadowOf(shadowOf(thermometer.device).getBluetoothGatts().get(0)).isClosed());

        // A new simulated device on the same MAC connects normally, so the failed attempt left
        // nothing in the way.
        phone.connect(new SimulatedThermometer(thermometer.mac, 1, thermometer.serial));
    }

    @Test
    public void anUnknownMacConnectsNothing() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        phone.manager.startScan();
        // Nothing advertised this MAC, yet the call returns true without opening a GATT or adding
        // a connecting entry.
        assertTrue(phone.manager.connectDeviceWithMac(thermometer.mac));
        assertTrue(shadowOf(thermometer.device).getBluetoothGatts().isEmpty());
        assertTrue(phone.manager.getConnectingDevices().isEmpty());
    }

    @Test
    public void autoConnectReconnectsARememberedDeviceThatCarriesThePhonesId() {
        SimulatedThermometer ours = phone.thermometer(1);
        SimulatedThermometer other = phone.thermometer(1);
        phone.start(ours);
        phone.start(other);
        // The other device no longer carries this phone's key, unlike ours.
        other.uniqueId = new byte[16];   // since written over by another phone
        ours.dropConnection();
        other.dropConnection();
        assertTrue(phone.app.await(() -> phone.app.count("onDisConnect ") == 2));

        phone.manager.enableAutoConnect();
        phone.manager.stopScan();
        phone.manager.startScan();
        ours.advertise(-60);
        other.advertise(-60);
        // Only the device with the phone's key reconnects: ours reaches a second onConnect, while
        // other stays at one and is not being connected.
        assertTrue(phone.app.await(() -> phone.app.count("onConnect " + ours.mac) == 2));
        assertEquals(1, phone.app.count("onConnect " + other.mac));
        assertFalse(phone.manager.getConnectingDevices().containsKey(other.mac));
    }

    @Test
    public void aRequestedDisconnectForgetsTheMacAndSavesTheAlgorithmContext() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        phone.connect(thermometer);
        phone.manager.disconnectDeviceWithMac(thermometer.mac);
        assertTrue(phone.app.await("onDisConnect " + thermometer.mac));
        // Unlike a drop, a requested disconnect removes the MAC from savedMacs. The algorithm
        // context goes to a file named by the MAC under storagePath.
        assertFalse(phone.manager.savedMacs.contains(thermometer.mac));
        assertFalse(phone.manager.getConnectedDevices().containsKey(thermometer.mac));
        assertTrue(new File(RVMBLEPeripheral.storagePath + thermometer.mac).exists());
    }

    @Test
    public void theAppsLogServiceGetsTheLogLines() {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        phone.manager.setLogInterface(lines::add);
        phone.connect(phone.thermometer(1));
        // The log interface receives the manager's connection-state line as built.
        assertTrue(lines.contains("===onConnectionStateChange=====newState: 2 status: 0"));
    }

    @Test
    public void aDropKeepsTheMac() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        phone.connect(thermometer);
        thermometer.dropConnection();
        assertTrue(phone.app.await("onDisConnect " + thermometer.mac));
        // A drop leaves the MAC saved, which the auto-connect case above depends on.
        assertTrue(phone.manager.savedMacs.contains(thermometer.mac));
    }

    @Test
    public void startDiscoveryRunsTheStartUpChain() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        // The bytes the device holds; the assertion below expects them reported as the UUID
        // string.
        thermometer.userUuid = new byte[] {-74, 42, -124, 51, -39, 6, 65, -123, -110, -112, -128, -25, 16, 48, -55, 20};
        long before = System.currentTimeMillis() / 1000;
        phone.start(thermometer);

        assertEquals(1, phone.app.count("onRetrieveUserUUID B62A8433-D906-4185-9290-80E71030C914"));
        // The chain writes interval 24 and timeout 600 into the device, and the phone's key as its
        // unique id.
        assertEquals(24, thermometer.interval);
        assertEquals(600, thermometer.timeout);
        assertArrayEquals(phone.manager.key, thermometer.uniqueId);
        assertEquals(1, phone.app.count("onDeviceManufacturerName " + thermometer.manufacturer));
        assertEquals(1, phone.app.count("onDeviceHardwareRev " + thermometer.hardware));
        assertEquals(1, phone.app.count("onDeviceModelNum " + thermometer.model));
        assertEquals(1, phone.app.count("onDeviceSerialNumber " + thermometer.serial));
        assertEquals(1, phone.app.count("onDeviceFirmwareRev " + thermometer.firmware));
        // The device clock is set to the phone's time in seconds during the chain.
        assertTrue(thermometer.clock >= before && thermometer.clock <= System.currentTimeMillis() / 1000);
        assertEquals(1, phone.app.count("onBatteryVolume 1 " + thermometer.battery));
        assertTrue(thermometer.subscribed.contains(BleUuids.REALTIME_TEMPERATURE_CHARACTERISTIC));
        // For the child type no storage command is written.
        assertEquals(null, thermometer.storageCommand);
    }

    @Test
    public void theBbtTypeAlsoTurnsOnStorageInConnection() {
        SimulatedThermometer thermometer = phone.thermometer(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.manager.setConnectDeviceType(RVMBLEManager.DEVICE_TYPE_FOR_BBT);
        phone.start(thermometer);
        // For the BBT type the chain writes a 20-byte storage command whose first two bytes are 3
        // and 1.
        assertEquals(20, thermometer.storageCommand.length);
        assertEquals(3, thermometer.storageCommand[0]);
        assertEquals(1, thermometer.storageCommand[1]);
    }

    @Test
    public void anIntervalAlreadyInRangeIsLeftAsItIs() {
        SimulatedThermometer thermometer = phone.thermometer(1);
        thermometer.interval = 16;
        phone.start(thermometer);
        assertEquals(16, thermometer.interval);
        // An interval of 16 already counts as in range, so it stays, and the connection-parameter
        // characteristic is not subscribed.
        assertFalse(thermometer.subscribed.contains(BleUuids.CONN_PARAM_UPDATE_UUID));
    }
}
