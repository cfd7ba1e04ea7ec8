/*
 * Writes one value to a characteristic with the no-response write type on a worker thread, then
 * blocks until onCharacteristicWrite clears the shared operationPending flag or about 4 s pass;
 * failures and timeouts are only logged.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * 这个特征不用发送BLE的响应
 */
class WriteCharacteristicNoResponseTask implements Runnable {
    BleGattHandler handler;
	BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    byte[] value;
    WriteCharacteristicNoResponseTask(BleGattHandler handler,BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
    	this.handler = handler;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public void run() {
        if (gatt == null) {
            Log.e(BleGattHandler.TAG, "writeCharcteristic GATT is NULL");
            return;
        }

        // Set before setValue; each path below either clears it again or leaves it for the write
        // callback.
        BleGattHandler.operationPending = true;

        if (characteristic.setValue(value)) {
            // The write type is stored on the characteristic object itself, so it stays until
            // another task sets it.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            if (!gatt.writeCharacteristic(characteristic)) {
            	BleGattHandler.operationPending = false;
            	handler.logWriteFailure("writeCharacteristic", handler.logService, characteristic.getUuid());
            } else if (!handler.waitForCompletion("writeCharacteristic", BleGattHandler.OPERATION_TIMEOUT_MS)) {
            	handler.logTimeout("writeCharacteristic", handler.logService, characteristic.getUuid());
            }
        } else {
        	BleGattHandler.operationPending = false;
            Log.e(BleGattHandler.TAG, "===writeCharacteristicNoRespose set characteristic failed!");
        }
    }
}
