/*
 * Walks one app session end to end against SimulatedThermometer under Robolectric. The phone is
 * prepared, the app scans and connects, and the start-up chain runs. Stored records are then
 * uploaded and deleted, real-time samples follow, and the session ends with a user UUID write, a
 * firmware update and a disconnect. Each step waits through AppCallbacks.await for the callback
 * line that closes it. await's result is not checked, so a step that times out after twenty
 * seconds lets the run go on.
 */
package com.wellatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.wellatec.bluetooth.RVMBLEManager;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.stub.SimulatedThermometer;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library's example, as an app uses it, on the simulated thermometer under Robolectric:
 * mvn -q test -Dtest=ThermometerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerExample {

    @Test
    public void run() {
        // The phone's part: permissions, Bluetooth on, a mounted card.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SimulatedThermometer thermometer = new SimulatedThermometer("C0:FF:EE:00:00:01", 1, "WT00001");
        thermometer.store(1700000000, 60, 36100, 30100, 36200, 30200, 36300, 30300);

        // The app's part.
        AppCallbacks callbacks = new AppCallbacks(true);
        RVMBLEManager manager = new RVMBLEManager(app, callbacks);
        manager.startScan();
        thermometer.advertise(-58);
        callbacks.await("onScan");
        manager.stopScan();

        manager.connectDeviceWithMac(thermometer.mac);
        callbacks.await("onConnect");
        RVMBLEPeripheral peripheral = callbacks.connected.get(thermometer.mac);
        // The services go on the peripheral before startDiscovery, so the callbacks of the
        // start-up chain find a receiver.
        peripheral.setDataService(callbacks);
        peripheral.setFirmwareService(callbacks);
        peripheral.startDiscovery();
        // No callback marks the end of the chain here, so the wait is on the device clock. The
        // chain sets that clock to the current time in seconds, far above 1000.
        callbacks.await(() -> thermometer.clock > 1000);

        // Stored data: upload it, then delete it from the device. Its records are older than
        // the real-time samples below, and the algorithm takes samples in time order.
        peripheral.startUploadStorageData();
        callbacks.await("onStorageUploadCompleting");
        peripheral.deleteStorageData();
        callbacks.await("onStorageUploadCompleted");

        // Real-time temperatures, one a second.
        for (int temperature : new int[] {36250, 36750, 36750, 36750, 36750}) {
            thermometer.measure(temperature, 30000, 29500);
        }

        // The user's UUID, kept by the device.
        peripheral.writeUserUUID("B62A8433-D906-4185-9290-80E71030C914");
        // A prefix of the reported UUID is enough for the wait.
        callbacks.await("onRetrieveUserUUID B62A");

        // A firmware update: battery check, info frame, then the image chunk by chunk.
        byte[] firmware = new byte[1300];
        // Seed 1 gives the same 1300 bytes on every run.
        new Random(1).nextBytes(firmware);
        peripheral.updateFirmware(firmware);
        callbacks.await("onFirmwareDownLoadCompeleted");
        // Compares what was sent with the image the simulated device assembled.
        System.out.println("device holds the new firmware: " + Arrays.equals(firmware, thermometer.image));

        manager.disconnectDeviceWithMac(thermometer.mac);
        callbacks.await("onDisConnect");
    }
}
