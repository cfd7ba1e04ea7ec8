/*
 * Enables indications on one characteristic as a Runnable that blocks while it waits. It registers
 * locally, writes the indication value to the client configuration descriptor, and then waits on
 * the owner's waitForCompletion until the write finishes or the operation timeout passes. Each
 * failing step stops the sequence and is reported through the owner's logNotifyFailure with its
 * own reason.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.wellatec.uuid.BleUuids;

class IndicateEnableTask implements Runnable {
  final BluetoothGattCharacteristic characteristic;
  final BluetoothGatt gatt;
  final BleGattHandler owner;

  IndicateEnableTask(final BleGattHandler gattHandler, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    this.owner = gattHandler;
    this.gatt = gatt;
    this.characteristic = characteristic;
  }

  public void run() {
    if (gatt == null) {
      Log.e(BleGattHandler.TAG, "setIndicate GATT is NULL");
      return;
    }
    // This only registers the client for callbacks locally; the peripheral starts sending
    // indications only after the descriptor below is written.
    boolean success = gatt.setCharacteristicNotification(characteristic, true);
    if (success) {
      BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
      if (clientConfig != null) {
        if (clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
          // The shared static flag is raised before the write is issued. It is lowered here only
          // when writeDescriptor refuses to start, so a refused write does not leave it set.
          BleGattHandler.operationPending = true;
          if (gatt.writeDescriptor(clientConfig)) {
            if (!owner.waitForCompletion("setIndicate", BleGattHandler.OPERATION_TIMEOUT_MS)) {
              owner.logTimeout("setIndicate", owner.logService, characteristic.getUuid());
            }
          } else {
            BleGattHandler.operationPending = false;
            owner.logNotifyFailure("setIndicate", owner.logService, characteristic.getUuid(), "indicate writeDescriptor return false");
          }
        } else {
          owner.logNotifyFailure("setIndicate", owner.logService, characteristic.getUuid(), "indicate set value return false");
        }
      } else {
        owner.logNotifyFailure("setIndicate", owner.logService, characteristic.getUuid(), "indicate clientConfig is null");
      }
    } else {
      owner.logNotifyFailure("setIndicate", owner.logService, characteristic.getUuid(), "indicate setCharacteristicNotification return false");
    }
  }
}
