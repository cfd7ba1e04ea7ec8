/*
 * Reads and writes a user identifier that the device stores as a characteristic of the user-info
 * service. startOperation reads it. A successful read is turned into a hex string, logged, passed
 * to the data service and followed by an EventBus NameHolder event carrying the device address.
 * writeUserUuid converts a hex string to bytes and writes it, and it keeps the string so the
 * write-success callback can report it without reading it back.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.wellatec.uuid.BleUuids;
import com.wellatec.holder.NameHolder;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.callback.RVMBLEDataService;
import com.wellatec.util.UuidHexConverter;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class UserUuidHandler extends BleGattHandler {
    private static final String TAG = UserUuidHandler.class.getName();
    private static final boolean DEBUG = false;

    private BluetoothGattCharacteristic userUuidCharacteristic;
    private RVMBLEPeripheral peripheral;
    private BluetoothGatt gatt;

    /**
     * Holds the string from the most recent writeUserUuid call. A second call before the first
     * write completes replaces it, so the success callback then reports the later value.
     */
    private String pendingUuid;
    private String userUuid;
    private String lastUuid;

    private RVMBLEDataService dataService;

    public UserUuidHandler(final RVMBLEPeripheral peripheral, BluetoothGatt gatt) {
        this.peripheral = peripheral;
        this.gatt = gatt;
        // getService returns null if the service is missing or not yet discovered, and the
        // getCharacteristics call that follows then throws NullPointerException.
        BluetoothGattService configService = this.gatt.getService(BleUuids.USER_INFO_SERVICE_UUID);
        List<BluetoothGattCharacteristic> characteristics = configService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(BleUuids.USER_UUID_CHARACTERISTIC)) {
                userUuidCharacteristic = characteristic;
            }
        }

        setup();
    }

    private void setup() {
    }

    public void setDataService(RVMBLEDataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Reads with any other status produce no log line, callback or event from this class.
        if (BluetoothGatt.GATT_SUCCESS == status) {
            byte[] value = characteristic.getValue();
            if (characteristic == userUuidCharacteristic) {
                String hexString = UuidHexConverter.bytesToHex(value);
                if (logService != null) {
                    logService.onLog("===user info===user uuid read result: " + hexString);
                }
                if (dataService != null) {
                    dataService.onRetrieveUserUUID(hexString);
                }
                // Posted only after a successful read of this characteristic, never after a write.
                EventBus.getDefault().post(new NameHolder(this.gatt.getDevice().getAddress()));
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (BluetoothGatt.GATT_SUCCESS == status) {
            if (characteristic == userUuidCharacteristic) {
                if (logService != null) {
                    logService.onLog("===user info===write user uuid success: " + pendingUuid);
                }
                if (dataService != null) {
                    // Reports the string the caller asked to write rather than bytes read back,
                    // while the read path reports bytesToHex output.
                    dataService.onRetrieveUserUUID(pendingUuid);
                }
            }
        }
    }

    @Override
    public void startOperation() {
        readCharacteristic(this.gatt, userUuidCharacteristic);
    }

    public void writeUserUuid(String uuid) {
        pendingUuid = uuid;
        if (logService != null) {
            logService.onLog("===user info===begin write user uuid: " + uuid);
        }
        // The string must be in a form hexToBytes accepts, and the resulting bytes are written as
        // they are.
        byte[] data = UuidHexConverter.hexToBytes(uuid);
        writeCharacteristic(this.gatt, userUuidCharacteristic, data);
    }

}
