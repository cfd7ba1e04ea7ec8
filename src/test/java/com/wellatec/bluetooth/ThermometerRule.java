/*
 * JUnit rule behind the Bluetooth tests. Before each test it sets up the Robolectric phone and a
 * new AppCallbacks and RVMBLEManager. thermometer creates a device; connect scans, advertises and
 * connects it; start also sets the data and firmware services and runs discovery. A test must call
 * start or connect before it uses the peripheral returned.
 */
package com.wellatec.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;

import com.wellatec.example.AppCallbacks;
import com.wellatec.stub.SimulatedThermometer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone (permissions, Bluetooth on, a mounted card), the app's callbacks and a manager, and
 * thermometers with MACs of their own, since the library's event bus and executor are shared.
 */
public class ThermometerRule extends ExternalResource {
    /**
     * Static, so MACs and serials stay unique across tests in the same JVM.
     */
    private static int nextMac = 1;

    public Context context;
    public AppCallbacks app;
    public RVMBLEManager manager;

    @Override
    protected void before() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = new AppCallbacks(false);
        manager = new RVMBLEManager(context, app);
    }

    public SimulatedThermometer thermometer(int deviceType) {
        int n = nextMac++;
        // n splits into two MAC bytes: n = 257 gives C0:FF:EE:00:01:01 and serial WT00257.
        return new SimulatedThermometer(String.format("C0:FF:EE:00:%02X:%02X", n / 256, n % 256), deviceType,
                String.format("WT%05d", n));
    }

    /** Scans, connects and waits for onConnect; returns the peripheral the app got. */
    public RVMBLEPeripheral connect(SimulatedThermometer thermometer) {
        // The earlier count makes a reconnect of the same device wait for a new onConnect rather
        // than match an old one.
        int connections = app.count("onConnect " + thermometer.mac);
        manager.startScan();
        // Advertises after startScan so the manager's scan callback is registered to receive it.
        thermometer.advertise(-60);
        manager.connectDeviceWithMac(thermometer.mac);
        assertTrue(app.await(() -> app.count("onConnect " + thermometer.mac) > connections));
        return app.connected.get(thermometer.mac);
    }

    /** Connects and runs the start-up chain until the battery is read and the phone time written to the device. */
    public RVMBLEPeripheral start(SimulatedThermometer thermometer) {
        RVMBLEPeripheral peripheral = connect(thermometer);
        peripheral.setDataService(app);
        peripheral.setFirmwareService(app);
        int batteryReads = app.count("onBatteryVolume 1 ");
        // Taken before discovery, so the device clock reaches it only once the phone's time has
        // been written.
        long now = System.currentTimeMillis() / 1000;
        peripheral.startDiscovery();
        // Needs a new battery read with code 1 as well as the time write.
        assertTrue(app.await(() -> app.count("onBatteryVolume 1 ") > batteryReads && thermometer.clock >= now));
        return peripheral;
    }
}
