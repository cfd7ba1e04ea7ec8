/*
 * Issues one GATT characteristic read on a worker thread and blocks until the handler's read
 * callback clears the static operationPending flag, which all handlers share, or about 4 s pass; a
 * refused read or a timeout is only logged.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * 读服务特征的任务
 */
class ReadCharacteristicTask implements Runnable {
	/** BleGattHandler 实现相同的功能方法 */
	final BleGattHandler handler;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    /**
     * 构造函数
     * @param handler : BleGattHandler实现相同的功能方法
     * @param gatt : BLE连接的对象
     * @param characteristic ： 读服务特征
     */
    ReadCharacteristicTask(BleGattHandler handler,BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
    	this.handler = handler;
    	this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        if (gatt == null) {
            Log.e(BleGattHandler.TAG, "readCharcteristic GATT is NULL");
            return;
        }
        // The flag is set before the read, so a callback that arrives quickly clears it rather
        // than being overwritten afterwards.
        BleGattHandler.operationPending = true;
        Log.d(BleGattHandler.TAG, "=====read characteristic uuid: " + characteristic.getUuid());

        if (!gatt.readCharacteristic(characteristic )) {
        	// A refused request gets no callback, so the flag is cleared here instead.
        	BleGattHandler.operationPending = false;
            handler.logReadFailure("readCharacteristic", handler.logService, characteristic.getUuid());
        } else if (!handler.waitForCompletion("readCharacteristic", BleGattHandler.OPERATION_TIMEOUT_MS)) {
        	handler.logTimeout("readCharacteristic", handler.logService, characteristic.getUuid());
        }
    }
}
