/*
 * Reads the device-information characteristics and forwards each value to a listener as a trimmed
 * string. The constructor picks six characteristics out of the device information service by UUID,
 * and startOperation issues a read for each. onCharacteristicRead matches the returned
 * characteristic by reference to decide which callback receives it. Results are handled in
 * whatever order the read callbacks come back, and a failed read is only logged with its status.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.wellatec.uuid.BleUuids;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.callback.RVMBLEDataService;

import java.util.List;
import java.util.UUID;

/*--------------------------------------------------------------------------
class Name: Handler for the Device Information service.
Description：Get and parse the important information of the hardware information:
manufacturer name, hardware version, software version, model num, serial num,
firmware version.
--------------------------------------------------------------------------*/

public final class DeviceInfoHandler extends BleGattHandler {

    //日志标签与调试开关
    private static final String TAG = DeviceInfoHandler.class.getName();
    private static final boolean DEBUG = false;

    //私有变量
    private BluetoothGatt mBluetoothGatt;//BLE对象
    private RVMBLEPeripheral peripheral;//外围设备对象
    private RVMBLEDataService listener;//回调监听
    //6个硬件Characteristics
    private BluetoothGattCharacteristic manufacturerCharacteristic;//制造商
    private BluetoothGattCharacteristic hardwareCharacteristic;//硬件版本
    private BluetoothGattCharacteristic softwareCharacteristic;//软件版本
    private BluetoothGattCharacteristic modelCharacteristic;//型号
    private BluetoothGattCharacteristic serialCharacteristic;//序列号
    private BluetoothGattCharacteristic firmwareCharacteristic;//固件版本

    /**
     * Characteristics whose UUID matches none of the six are ignored, and any of the six that the
     * service lacks stays null.
     */
    public DeviceInfoHandler(final RVMBLEPeripheral peripheral, BluetoothGatt gatt) {
        this.peripheral = peripheral;
        this.mBluetoothGatt = gatt;
        List<BluetoothGattCharacteristic> characteristics = gatt
                .getService(BleUuids.DEVICE_INFO_SERVICE_UUID).getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(BleUuids.MANUFACTURER_NAME_UUID)) {
                this.manufacturerCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.HARDWARE_REV_UUID)) {
                this.hardwareCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.SOFTWARE_REV_UUID)) {
                this.softwareCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.MODEL_NUMBER_UUID)) {
                this.modelCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.SERIAL_NUMBER_UUID)) {
                this.serialCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.FIRMWARE_REV_UUID)) {
                this.firmwareCharacteristic = characteristic;
            }
        }
        //初始化所有代理的Characteristic
        initCharacteristics();
    }

    private void initCharacteristics() {
    }

    public void setListener(RVMBLEDataService listener) {
        this.listener = listener;
    }

    @Override
    public void startOperation() {
        //读取所有设备信息
        readCharacteristic(mBluetoothGatt, this.manufacturerCharacteristic);
        readCharacteristic(mBluetoothGatt, this.hardwareCharacteristic);
        readCharacteristic(mBluetoothGatt, this.softwareCharacteristic);
        readCharacteristic(mBluetoothGatt, this.modelCharacteristic);
        readCharacteristic(mBluetoothGatt, this.serialCharacteristic);
        readCharacteristic(mBluetoothGatt, this.firmwareCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Each value is decoded with the platform default charset, then trimmed, which also
            // drops leading or trailing spaces and NUL padding.
            byte[] readValues = characteristic.getValue();
            // Matching is by object identity with the fields set in the constructor.
            if (this.manufacturerCharacteristic == characteristic) {//生产商名称
                String manufacturerName = (new String(readValues)).trim();
                if (logService != null) {
                    logService.onLog("===deviceInfo===>manufacturerName:" + manufacturerName);
                }
                // Each listener call is guarded, so with no listener set the values are only
                // logged.
                if (listener != null) {
                    listener.onDeviceManufacturerName(manufacturerName);
                }
            } else if (this.hardwareCharacteristic == characteristic) {//硬件版本号
                String hardware = (new String(readValues)).trim();
                if (logService != null) {
                    logService.onLog("===deviceInfo===>hardwareVersion:" + hardware);
                }
                if (listener != null) {
                    listener.onDeviceHardwareRev(hardware);
                }
            } else if (this.softwareCharacteristic == characteristic) {//软件版本号
                String software = (new String(readValues)).trim();
                if (logService != null) {
                    logService.onLog("===deviceInfo===>softwareVersion:" + software);
                }
                if (listener != null) {
                }
            } else if (this.modelCharacteristic == characteristic) {//型号
                String modelNum = (new String(readValues)).trim();
                if (logService != null) {
                    logService.onLog("===deviceInfo===>modelNum:" + modelNum);
                }
                if (listener != null) {
                    listener.onDeviceModelNum(modelNum);
                }
            } else if (this.serialCharacteristic == characteristic) {//硬件序列号
                String serialNum = (new String(readValues)).trim();
                if (logService != null) {
                    logService.onLog("===deviceInfo===>serialNumber:" + serialNum);
                }
                if (listener != null) {
                    listener.onDeviceSerialNumber(serialNum);
                }
            } else if (this.firmwareCharacteristic == characteristic) {//固件版本号
                String firmware = (new String(readValues)).trim();
                if (logService != null) {
                    logService.onLog("===deviceInfo===>firmwareVersion:" + firmware);
                }
                if (listener != null) {
                    listener.onDeviceFirmwareRev(firmware);
                }
            } else {
                // A characteristic not among the six is only logged with its UUID.
                if (logService != null) {
                    logService.onLog("===device info service found unknow characterisc :"
                            + characteristic.getUuid());
                }
            }
        } else {
            // Non-success statuses produce a log entry and no callback.
            if (logService != null) {
                logService.onLog("===device info service onReadCharacteristic return :" + status);
            }
        }
    }
}
