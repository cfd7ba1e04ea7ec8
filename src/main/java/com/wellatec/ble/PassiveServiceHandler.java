/*
 * Locates three characteristics of the extra service by UUID and keeps them; startOperation
 * performs no GATT operation, so the handler only records what the service offers.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.wellatec.uuid.BleUuids;
import com.wellatec.bluetooth.RVMBLEPeripheral;

import java.util.List;
import java.util.UUID;

/*--------------------------------------------------------------------------
class Name: Handler for the passive service.
Description：
BLE被动接入服务处理类，查找服务中的三个Characteristic。
--------------------------------------------------------------------------*/

public final class PassiveServiceHandler extends BleGattHandler {

    //日志标签与调试开关
    private static final String TAG = PassiveServiceHandler.class.getName();
    private static final boolean DEBUG = false;
    //私有变量
    private BluetoothGattCharacteristic charOne;//第一个Characteristic
    private BluetoothGattCharacteristic charTwo;//第二个Characteristic
    private BluetoothGattCharacteristic charThree;//第三个Characteristic

    /**
     * Characteristics with other UUIDs are skipped, and any of the three that is missing stays
     * null.
     */
    public PassiveServiceHandler(final RVMBLEPeripheral peripheral, BluetoothGatt mBluetoothGatt) {
        List<BluetoothGattCharacteristic> characteristics = mBluetoothGatt
                .getService(BleUuids.EXTRA_SERVICE_UUID).getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(BleUuids.PASSIVE_FIRST_UUID)) {
                this.charOne = characteristic;
            } else if (uuid.equals(BleUuids.PASSIVE_SECOND_UUID)) {
                this.charTwo = characteristic;
            } else if (uuid.equals(BleUuids.PASSIVE_THIRD_UUID)) {
                this.charThree = characteristic;
            }
        }
        initCharacteristics();
    }

    private void initCharacteristics() {
    }

    /**
     * Left empty, so starting this handler sends nothing to the device.
     */
    @Override
    public void startOperation() {
        //nothing to do.
    }
}
