/*
 * Runs the post-connection step that checks the link's connection parameters and, if the interval
 * is too long, asks the device for shorter ones. The constructor picks three characteristics of
 * the CC service by UUID. After startOperation, each further step is triggered by a GATT callback
 * on this handler. The step ends by posting a ValueHolder that carries the device address on the
 * default EventBus, which happens either straight after the read or after the update notification.
 * sendStorageCommand is a separate 20-byte write through the same write characteristic.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.wellatec.holder.ValueHolder;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.uuid.BleUuids;
import com.wellatec.util.ByteUtils;
import com.wellatec.util.HexUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

/**
 * 连接的后续建立通信操作.
 *
 */
public final class ConnectParamController extends BleGattHandler {
    private static final String             TAG                          = ConnectParamController.class
                                                                             .getName();

    private static final boolean            DEBUG                        = true;

    /**
     * In the BLE connection-interval unit of 1.25 ms, 24 is 30 ms. A read interval above 24 starts
     * the update, and 24 is also sent as the maximum.
     */
    private static final short              MAX_CONNECTION_INTERVAL      = 24;

    /**
     * Sent as the minimum interval: 8 units, or 10 ms.
     */
    private static final short              MIN_CONNECTION_INTERVAL      = 8;

    private static final short              SLAVE_LATENCY                = 0;

    /**
     * Sent in the supervision timeout's 10 ms unit, so 600 is 6 s. The latency sent is 0.
     */
    private static final short              SUPERVISION_TIMEOUT          = 600;

    // 写连接参数命令
    private static final byte               CMD_WRITE_PARAMS             = 2;

    // 连接期间存储数据命令
    private static final byte               CMD_STORAGE_IN_CONNECTION    = 3;

    /**
     * Each of the three characteristic fields stays null if the service has no characteristic with
     * the matching UUID.
     */
    private BluetoothGattCharacteristic     updateCharacteristic;

    private BluetoothGattCharacteristic     writeCharacteristic;

    private BluetoothGattCharacteristic     paramCharacteristic;

    private RVMBLEPeripheral                peripheral;

    /**
     * Every read and write in this class goes through this connection, even when a callback passes
     * in its own gatt.
     */
    private BluetoothGatt                   gatt;

    /**
     * 连接的后续建立通信操作
     * 
     * @param peripheral
     * @param gatt
     */
    public ConnectParamController(RVMBLEPeripheral peripheral, BluetoothGatt gatt) {
        this.peripheral = peripheral;
        this.gatt = gatt;

        // get service and characteristics
        BluetoothGattService connService = gatt.getService(BleUuids.CC_SERVICE_UUID);
        // gatt.getService returns null if the service is not among those discovered, so discovery
        // must be finished before this constructor runs.
        List<BluetoothGattCharacteristic> characters = connService.getCharacteristics();

        for (BluetoothGattCharacteristic character : characters) {
            UUID uuid = character.getUuid();

            if (uuid.equals(BleUuids.CONN_PARAM_UPDATE_UUID)) {
                updateCharacteristic = character;
            }
            else if (uuid.equals(BleUuids.CONN_PARAM_WRITE_UUID)) {
                writeCharacteristic = character;
            }
            else if (uuid.equals(BleUuids.CONN_PARAM_READ_UUID)) {
                paramCharacteristic = character;
            }
            else {
                if (DEBUG) {
                    Log.i(TAG, "没有定义此类型的characteristic: " + uuid.toString());
                }
            }
        }

        initCharacteristics();
    }

    private void initCharacteristics() {
    }

    @Override
    public void startOperation() {
        // The sequence is: read the current parameters, then (if the interval is above 24)
        // enable notification on the update characteristic. On that descriptor write, send
        // CMD_WRITE_PARAMS; the resulting notification posts the device address. An interval of
        // at most 24 posts the address straight away.
        readCharacteristic(gatt, paramCharacteristic);
    }

    /**
     * Sends CMD_STORAGE_IN_CONNECTION with 1 as the second byte, padded with zeros to 20 bytes,
     * the same length as the parameter write. Its success arrives under the same UUID and is
     * logged as a parameter write.
     */
    public void sendStorageCommand() {
        if (logService != null) {
            logService.onLog("===storage in connection===enable storage data during connecting");
        }
        byte[] writeValue = new byte[] {
              CMD_STORAGE_IN_CONNECTION, 1,
              0, 0,
              0, 0,
              0, 0,
              0, 0,
              0, 0,
              0, 0,
              0, 0,
              0, 0,
              0, 0,
        };
        writeCharacteristic(gatt, writeCharacteristic, writeValue);
    }

    /**********************************************************************************************/
    /*******************************Gatt Callback related start************************************/
    /**********************************************************************************************/

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        // Every callback calls super first, so the base handler gets each event before this class
        // acts on it.
        super.onCharacteristicRead(gatt, characteristic, status);

        if (BluetoothGatt.GATT_SUCCESS == status) {
            if (characteristic.getUuid().equals(BleUuids.CONN_PARAM_READ_UUID)) {

                byte[] buff = characteristic.getValue();
                // Bytes 2 to 7 are read, so fewer than 8 bytes ends the step with only a log line
                // and no address is posted.
                if (buff == null || buff.length < 8) {
                    if (logService != null) {
                        logService.onLog("===connect parameter==> invalid parameter length");
                    }
                    return;
                }

                // 連接間隙
                int connInterval = ((buff[3] << 8) & 0xFF00) | (buff[2] & 0xFF);
                // 延遲會話
                int connSlaveLatency = ((buff[5] << 8) & 0xFF00) | (buff[4] & 0xFF);
                // 連接超時
                int connTimeout = ((buff[7] << 8) & 0xFF00) | (buff[6] & 0xFF);

                // Each value is little-endian. For example, buff[2]=0x28 and buff[3]=0x00 give an
                // interval of 40, which is above 24.
                if (logService != null) {
                    logService.onLog("===connect parameter==> current connection interval:" + connInterval + ", latency :" + connSlaveLatency + ", timeout :" + connTimeout);
                }

                // An interval above 24 continues to the update sequence. One already within the
                // wanted range ends the step with the address event and writes nothing.
                if (connInterval > MAX_CONNECTION_INTERVAL) {
                    enableNotification(gatt, updateCharacteristic);
                }
                else {
                    EventBus.getDefault().post(new ValueHolder(this.gatt.getDevice().getAddress()));
                }
            }

        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // This callback only logs. A failed write is reported and not retried.
        if (BluetoothGatt.GATT_SUCCESS == status) {
            if (characteristic.getUuid().equals(BleUuids.CONN_PARAM_WRITE_UUID)) {
                if (logService != null) {
                    logService.onLog("===connect parameter==> write parameter success!");
                }
            }

        }
        else {
            if (logService != null) {
                logService.onLog("===connect parameter==> onCharacteristicWrite status: " + status);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Any notification from the update characteristic counts as success. Its value is not
        // read, and the parameters in the log are fixed text.
        if (characteristic.getUuid().equals(BleUuids.CONN_PARAM_UPDATE_UUID)) {
            if (logService != null) {
                logService.onLog("===connect parameter==> update parameter success! parameter:30.0,10.0,0,600");
            }
            EventBus.getDefault().post(new ValueHolder(this.gatt.getDevice().getAddress()));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The characteristic is compared by reference with the object saved in the
            // constructor, not by UUID.
            BluetoothGattCharacteristic character = descriptor.getCharacteristic();

            // update notification descriptor
            if (character == updateCharacteristic) {
                // A 20-byte command: CMD_WRITE_PARAMS, then the minimum interval, maximum
                // interval, latency and timeout, each sent as lowByte then highByte (the order the
                // read handler decodes), then 11 zero bytes.
                byte[] writeValue = new byte[] {
                      CMD_WRITE_PARAMS,

                      ByteUtils.lowByte(MIN_CONNECTION_INTERVAL),
                      ByteUtils.highByte(MIN_CONNECTION_INTERVAL),

                      ByteUtils.lowByte(MAX_CONNECTION_INTERVAL),
                      ByteUtils.highByte(MAX_CONNECTION_INTERVAL),

                      ByteUtils.lowByte(SLAVE_LATENCY),
                      ByteUtils.highByte(SLAVE_LATENCY),

                      ByteUtils.lowByte(SUPERVISION_TIMEOUT),
                      ByteUtils.highByte(SUPERVISION_TIMEOUT),

                      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };

                if (logService != null) {
                    logService.onLog("===connect parameter==> prepare write command and parameter: " + HexUtils.toHexString(writeValue));
                }
                // The write's status comes back through onCharacteristicWrite. The device's answer
                // comes through onCharacteristicChanged, which posts the address.
                writeCharacteristic(this.gatt, writeCharacteristic, writeValue);
            }

        }
        else {

            // A failed descriptor write sends no command, so on this path no address is posted.
            if (logService != null) {
                logService.onLog("===connect parameter==> onDescriptorWrite status: " + status);
            }
        }
    }

    /**********************************************************************************************/
    /*******************************Gatt Callback related end**************************************/
    /**********************************************************************************************/
}
