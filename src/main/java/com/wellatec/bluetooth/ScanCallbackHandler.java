/*
 * Turns BLE advertising packets into RVMBLEAdvInfo entries in the manager's foundDevices map and
 * reports each newly accepted device to the manager's callback. When auto-connect is on, it also
 * connects to saved devices whose unique code matches the manager key.
 */
package com.wellatec.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.wellatec.adv.RVMBLEAdvInfo;
import com.wellatec.util.HexUtils;

class ScanCallbackHandler implements BluetoothAdapter.LeScanCallback {
    final RVMBLEManager manager;

    ScanCallbackHandler(RVMBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(RVMBLEManager.TAG, device.getAddress() + "rssi: " + rssi + ", advInfo:" + HexUtils.toHexString(scanRecord));
        String mac = device.getAddress();
        // 跳过已经发起过蓝牙连接的对象
        if (manager.connectingDevices.containsKey(mac)) {
            // Devices that are already being connected are ignored entirely, so their packets are
            // neither parsed nor reported.
            return;
        }

        // 从"发现的蓝牙对象的集合"中取出对应的实例
        if (manager.foundDevices.containsKey(mac)) {
            // 解析广播包内容
            ((RVMBLEAdvInfo) manager.foundDevices.get(mac)).parseAdvPack(rssi, scanRecord);
        } else {
            // First sighting of this MAC: the packet is parsed to get the serial number, device
            // type and advertising version.
            RVMBLEAdvInfo advInfo = new RVMBLEAdvInfo(device, scanRecord, rssi);
            String serialNum = advInfo.getSerialNum();
            int deviceType = advInfo.getDeviceType();
            int advVersion = advInfo.getAdvVersion();
            if (manager.logService != null) {
                Log.i(RVMBLEManager.TAG, "scan device--> adv version: " + advVersion + ", serial number: "
                        + serialNum);
            }
            // A device is accepted when its type equals the manager's type, when it advertises
            // version 2, or when the manager is in the other-devices mode. A rejected device is
            // not stored, so its later packets are parsed again from scratch.
            if (deviceType == manager.deviceType || advVersion == RVMBLEAdvInfo.ADV_V2 || manager.deviceType == RVMBLEManager.DEVICE_TYPE_FOR_OTHER) {
                manager.foundDevices.put(device.getAddress(), advInfo);
                // 回调扫描结果给使用方
                manager.callback.onScan(advInfo);
                // 如果开启了自动连接
                if (manager.autoConnect) {
                    // 获取唯一编码
                    byte[] uniqueCodeID = advInfo.getUniqueCodeID();
                    // Both conditions are needed: the unique code must end with the manager key,
                    // and the MAC must be in the saved list.
                    if (manager.bytesSuffixEqual(uniqueCodeID, manager.key) && manager.savedMacs.contains(mac)) {
                        manager.connectDeviceWithMac(mac);
                    }
                }
            }
        }
    }
}
