/*
 * Writes a caller-supplied identifier to the device when the handler is started. The constructor
 * scans the debug service, logs each characteristic's UUID and property bits, and keeps four
 * characteristics matched by UUID. startOperation writes the id bytes to the write characteristic,
 * and onCharacteristicWrite logs success when that write returns GATT_SUCCESS. A null id is only
 * logged and nothing is written.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.wellatec.uuid.BleUuids;
import com.wellatec.bluetooth.RVMBLEPeripheral;

import java.util.List;
import java.util.UUID;

/*--------------------------------------------------------------------------
class Name: Handler for  the ID Provisioner service of Device.
Description：sync unique id of APK to device
--------------------------------------------------------------------------*/

// 设备连接上后，向设备写入手机的唯一识别码。
public final class UniqueIdHandler extends BleGattHandler {

    //日志标签与调试开关
    private static final String TAG = UniqueIdHandler.class.getName();
    private static final boolean DEBUG = true;
    //私有变量
    private BluetoothGattCharacteristic idCharacteristicA, idCharacteristicB, idCharacteristicC, idWriteCharacteristic;
    private BluetoothGatt mBluetoothGatt;
    private byte[] uniqueId;
    private RVMBLEPeripheral peripheral;
    private static final int DELAY_MS = 2000;

    /**
     * The id array reference is kept, so changes the caller makes to it before startOperation
     * change what is written.
     */
    public UniqueIdHandler(RVMBLEPeripheral peripheral, BluetoothGatt gatt, byte[] id) {
        this.peripheral = peripheral;
        this.mBluetoothGatt = gatt;
        this.uniqueId = id;
        List<BluetoothGattCharacteristic> characteristics = gatt
                .getService(BleUuids.DEBUG_SERVICE_UUID).getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            UUID uuid = characteristic.getUuid();
            // Every characteristic in the service is logged with its properties bitmask; unmatched
            // ones are logged a second time below.
            Log.i(TAG, uuid.toString()+" "+characteristic.getProperties());
            if (uuid.equals(BleUuids.UNIQUE_ID_FIRST_UUID)) {
                this.idCharacteristicA = characteristic;
            } else if (uuid.equals(BleUuids.UNIQUE_ID_SECOND_UUID)) {
                this.idCharacteristicB = characteristic;
            } else if (uuid.equals(BleUuids.UNIQUE_ID_THIRD_UUID)) {
                this.idCharacteristicC = characteristic;
            } else if (uuid.equals(BleUuids.UNIQUE_ID_WRITE_UUID)) {
                this.idWriteCharacteristic = characteristic;
            } else {
                Log.i(TAG, "没有定义此类型的characteristic: " + uuid.toString());
            }
        }
        //初始化所有代理的Characteristic
        initCharacteristics();
    }

    private void initCharacteristics() {
    }

    @Override
    public void startOperation() {
        // 直接第一步将手机唯一识别码写入设备。
        if (uniqueId != null) {
            writeCharacteristic(mBluetoothGatt, idWriteCharacteristic,
                    uniqueId);
        } else if (logService != null) {
            logService.onLog("===unique id===need unique id is null");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reads are passed to the base handler with no further handling.
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The base write handling runs between the two debug logs.
        Log.d(TAG,"====uniqueID====onCharacteristicWrite开始");
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.d(TAG,"====uniqueID====onCharacteristicWrite结束");
        if (BluetoothGatt.GATT_SUCCESS == status) {
            // Success is recognised by UUID rather than by the stored field, so any successful
            // write to a characteristic with the write UUID is logged.
            if (characteristic.getUuid().equals(BleUuids.UNIQUE_ID_WRITE_UUID)) {
                if (logService != null) {
                    logService.onLog("===unique id===reconnection id write success!");
                }
            }
        }
    }
}
