/*
 * Turns every callback from the manager, the data service and the firmware service into one text
 * line in calls, and prints it too when print is set; scans, info frames and connected peripherals
 * also go into their own collections. A caller registers one instance with RVMBLEManager and, once
 * onConnect hands over a peripheral, with that peripheral's services, then polls with await or
 * count. await drives Robolectric's main looper itself, so callbacks posted there arrive only
 * while a wait is running. Callbacks from other threads land directly in the synchronized lists
 * and the concurrent map.
 */
package com.wellatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellatec.adv.RVMBLEAdvInfo;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.callback.RVMBLEDataService;
import com.wellatec.callback.RVMBLEManagerService;
import com.wellatec.callback.RVMFirmwareDataService;
import com.wellatec.util.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The app's side of the three callback interfaces: each call becomes a line, printed when asked,
 * and kept for whoever waits on it.
 */
public class AppCallbacks implements RVMBLEManagerService, RVMBLEDataService, RVMFirmwareDataService {
    private final boolean print;
    /**
     * Every line in arrival order. The synchronized wrapper guards single adds from any thread,
     * but iterating the list needs the list's own lock, which count takes.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<RVMBLEAdvInfo> scans = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> wellatecInfo = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by MAC. A second onConnect for the same MAC replaces the peripheral, and onDisConnect
     * leaves the entry in place.
     */
    public final Map<String, RVMBLEPeripheral> connected = new ConcurrentHashMap<>();

    public AppCallbacks(boolean print) {
        this.print = print;
    }

    private void record(String call) {
        calls.add(call);
        if (print) {
            System.out.println(call);
        }
    }

    /** The number of calls so far whose line starts with prefix. */
    public int count(String prefix) {
        synchronized (calls) {
            // This is a prefix match, so "onConnect" also counts onConnectingError lines: with
            // calls ["onConnect A", "onConnectingError A 1"], count("onConnect") is 2 and
            // count("onConnect ") is 1.
            return (int) calls.stream().filter(c -> c.startsWith(prefix)).count();
        }
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most. */
    public boolean await(BooleanSupplier condition) {
        // The deadline is fixed once. The condition is tested before any idling, so one that
        // already holds returns true at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs the tasks queued on the main looper so far, which delivers callbacks posted
            // there; the 5 ms sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure, the same result as the deadline.
                return false;
            }
        }
        return true;
    }

    /** Waits for a call whose line starts with prefix. */
    public boolean await(String prefix) {
        return await(() -> count(prefix) > 0);
    }

    @Override
    public void onScan(RVMBLEAdvInfo info) {
        scans.add(info);
        // One line per advertisement, so count("onScan") matches scans.size() as long as nothing
        // else adds to scans.
        record("onScan " + info.getMacNum() + " serial " + info.getSerialNum() + " type " + info.getDeviceType());
    }

    @Override
    public void onConnect(String mac, RVMBLEPeripheral peripheral) {
        connected.put(mac, peripheral);
        record("onConnect " + mac);
    }

    @Override
    public void onDisConnect(String mac) {
        record("onDisConnect " + mac);
    }

    @Override
    public void onConnectingError(String mac, int error) {
        record("onConnectingError " + mac + " " + error);
    }

    @Override
    public void onBluetoothState(int state) {
        record("onBluetoothState " + state);
    }

    @Override
    public void onRealtimeTemperature(int time, int t1, int stage) {
        record("onRealtimeTemperature " + time + " " + t1 + " " + stage);
    }

    @Override
    public void onRealtimeTemperature1(int time, int temperature, int echo, int battery) {
        record("onRealtimeTemperature1 " + time + " " + temperature + " " + echo + " " + battery);
    }

    @Override
    public void onWellatecInfo(int time, byte[] data) {
        // The received array is stored as is, not a copy, and the line holds its upper-case hex.
        wellatecInfo.add(data);
        record("onWellatecInfo " + time + " " + HexUtils.toHexString(data));
    }

    @Override
    public void onDeviceManufacturerName(String name) {
        record("onDeviceManufacturerName " + name);
    }

    @Override
    public void onDeviceHardwareRev(String revision) {
        record("onDeviceHardwareRev " + revision);
    }

    @Override
    public void onDeviceModelNum(String model) {
        record("onDeviceModelNum " + model);
    }

    @Override
    public void onDeviceSerialNumber(String serial) {
        record("onDeviceSerialNumber " + serial);
    }

    @Override
    public void onDeviceFirmwareRev(String revision) {
        record("onDeviceFirmwareRev " + revision);
    }

    @Override
    public void onStorageUploadDataSize(int packages) {
        record("onStorageUploadDataSize " + packages);
    }

    @Override
    public void onStorageUploadData(String json) {
        record("onStorageUploadData " + json);
    }

    @Override
    public void onStorageUploadProgress(int current, int percent) {
        record("onStorageUploadProgress " + current + " " + percent);
    }

    @Override
    public void onStorageUploadCompleting() {
        record("onStorageUploadCompleting");
    }

    @Override
    public void onStorageUploadCompleted() {
        record("onStorageUploadCompleted");
    }

    @Override
    public void onRetrieveUserUUID(String uuid) {
        record("onRetrieveUserUUID " + uuid);
    }

    @Override
    public void onBatteryVolume(int type, int volume) {
        record("onBatteryVolume " + type + " " + volume);
    }

    @Override
    public void onFirmwareDownLoadCheckBattery() {
        record("onFirmwareDownLoadCheckBattery");
    }

    @Override
    public void onFirmwareDownLoadBegin() {
        record("onFirmwareDownLoadBegin");
    }

    @Override
    public void onFirmwareDownLoadCompeleted() {
        record("onFirmwareDownLoadCompeleted");
    }

    @Override
    public void onFirmwareDownLoadProgress(int progress) {
        record("onFirmwareDownLoadProgress " + progress);
    }

    @Override
    public void onFirmwareError(int error) {
        record("onFirmwareError " + error);
    }
}
