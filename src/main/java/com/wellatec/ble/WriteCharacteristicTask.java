/*
 * Writes one value with the default write type, which asks the device for a response, on a worker
 * thread, and blocks until onCharacteristicWrite clears the shared operationPending flag or about
 * 4 s pass, so writes such as the firmware info block wait for the device's acknowledgement.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * 写特征属性的功能实现类
 */
class WriteCharacteristicTask implements Runnable {
    BleGattHandler handler;
	BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    byte[] value;
    /**
     * 构造函数
     * @param handler : 实现具体功能的类
     * @param gatt : BluetoothGatt对象
     * @param characteristic ： 蓝牙特征
     * @param value : 需要传输的内容
     */
    WriteCharacteristicTask(BleGattHandler handler,BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,
			byte[] value){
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
        //写的操作
        BleGattHandler.operationPending = true;
        // If storing the value fails, nothing is sent and the flag is cleared again in the else
        // branch.
        if(characteristic.setValue(value)){//设置蓝牙特征的值
        	// Resets the write type, which a no-response task may have changed on the same
        	// characteristic object.
        	characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        	if (!gatt.writeCharacteristic(characteristic)) {//写蓝牙的特征
        		// A refused write gets no callback, so the flag is cleared here.
        		BleGattHandler.operationPending = false;
        		handler.logWriteFailure("writeCharacteristic", handler.logService, characteristic.getUuid());
        	} else if (!handler.waitForCompletion("writeCharacteristic", BleGattHandler.OPERATION_TIMEOUT_MS)) {
        		handler.logTimeout("writeCharacteristic", handler.logService, characteristic.getUuid());
        	}
        }else{
        	BleGattHandler.operationPending = false;
        	Log.e(BleGattHandler.TAG, "===writeCharacteristic set characteristic failed!");
        }
    }
}
