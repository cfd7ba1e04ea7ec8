/*
 * Enables notifications on one characteristic. It registers locally with
 * setCharacteristicNotification, writes ENABLE_NOTIFICATION_VALUE to the client characteristic
 * configuration descriptor, and then blocks until the owner's waitForCompletion reports the write
 * finished or the operation timeout passes. Any step that returns false or finds no descriptor
 * ends the sequence and is logged with a reason naming that step.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.wellatec.uuid.BleUuids;

class NotifyEnableTask implements Runnable {
  final BluetoothGattCharacteristic characteristic;
  final BluetoothGatt gatt;
  final BleGattHandler owner;

  NotifyEnableTask(final BleGattHandler gattHandler, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    this.owner = gattHandler;
    this.gatt = gatt;
    this.characteristic = characteristic;
  }

  public void run() {
    if (gatt == null) {
      Log.e(BleGattHandler.TAG, "setNotify GATT is NULL");
      return;
    }
    boolean success = gatt.setCharacteristicNotification(characteristic, true);
    if (success) {
      BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
      // A characteristic without the client configuration descriptor cannot be subscribed to, so
      // the sequence ends here.
      if (clientConfig != null) {
        if (clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
          BleGattHandler.operationPending = true;
          if (gatt.writeDescriptor(clientConfig)) {
            // A false result means the timeout elapsed first. Only a log entry follows, and the
            // pending flag is left as it stands.
            if (!owner.waitForCompletion("setNotify", BleGattHandler.OPERATION_TIMEOUT_MS)) {
              owner.logTimeout("setNotify", owner.logService, characteristic.getUuid());
            }
          } else {
            BleGattHandler.operationPending = false;
            owner.logNotifyFailure("setNotify", owner.logService, characteristic.getUuid(), "notify writeDescriptor return false");
          }
        } else {
          owner.logNotifyFailure("setNotify", owner.logService, characteristic.getUuid(), "notify set value return false");
        }
      } else {
        owner.logNotifyFailure("setNotify", owner.logService, characteristic.getUuid(), "notify clientConfig is null");
      }
    } else {
      owner.logNotifyFailure("setNotify", owner.logService, characteristic.getUuid(), "notify setCharacteristicNotification return false");
    }
  }
}
