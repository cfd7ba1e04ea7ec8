/*
 * Receives real-time temperature packets from the thermometer service and routes each valid
 * sample. The constructor locates the characteristic once, and startOperation subscribes to it.
 * Each change callback parses a fixed little-endian packet, checks its CRC, passes the sample on
 * and reports the battery level. It then either runs the sample through the CTMProcess algorithm
 * or, when no processor is set, forwards the raw values. setDataService and setProcessor may be
 * called at any time, and a null target is simply skipped.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.wellatec.uuid.BleUuids;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.callback.RVMBLEDataService;
import com.wellatec.ctm.CTMProcess;
import com.wellatec.ctm.DataInfoEntity;
import com.wellatec.util.Crc;
import com.wellatec.util.TemperatureDataUtils;

import java.util.List;

public final class RealtimeTemperatureHandler extends BleGattHandler {
    private static final String TAG = RealtimeTemperatureHandler.class.getName();

    private static final boolean DEBUG  = false;

    private BluetoothGattCharacteristic tempCharacteristic;
    private BluetoothGatt gatt;
    private CTMProcess processor;
    private RVMBLEDataService dataService;

    public RealtimeTemperatureHandler(final RVMBLEPeripheral peripheral, BluetoothGatt gatt) {
        this.gatt = gatt;
        // BluetoothGatt.getService returns null when the service is absent or not yet discovered,
        // and the next line then throws NullPointerException.
        BluetoothGattService primaryService = this.gatt.getService(BleUuids.THERMOMETER_SERVICE_UUID);
        List<BluetoothGattCharacteristic> gattCharacteristics = primaryService.getCharacteristics();
        // If no characteristic matches, tempCharacteristic stays null; if several match, the last
        // one wins.
        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            if (characteristic.getUuid().equals(BleUuids.REALTIME_TEMPERATURE_CHARACTERISTIC))
                tempCharacteristic = characteristic;
        }

        setup();
    }

    private void setup() {
    }

    public void setDataService(RVMBLEDataService dataService) {
        this.dataService = dataService;
    }

    public void setProcessor(CTMProcess processor) {
        this.processor = processor;
    }

    @Override
    public void startOperation() {
        // Subscribes with indications rather than notifications, so the client confirms each
        // packet it receives.
        enableIndication(this.gatt, tempCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (characteristic == tempCharacteristic) {
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // 实时温度数据
        if (characteristic == tempCharacteristic) {
            byte[] bytes = characteristic.getValue();
            // The packet layout is little-endian: uint32 timestamp at 0, uint8 battery at 4,
            // uint16 temperature at 5, uint16 echo at 7, a second uint16 echo at 9 and the uint16
            // CRC at 11, 13 bytes in all. A shorter value makes getIntValue return null, and
            // unboxing that null into int throws NullPointerException.
            int timestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0x00);
            int batteryState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x04);
            int tempData = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x05);
            int echoData = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x07);
            int echo2Data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x09);
            int packetCrc = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x0B);
            // The CRC covers every byte except the last two. For a 13-byte packet that is bytes 0
            // to 10, which lines up with the stored CRC at offset 11.
            int crc = Crc.calculate(bytes, bytes.length - 2);
            // status 0 means the CRC matched. A mismatch drops the whole packet and only writes a
            // log line.
            int status = packetCrc == crc ? 0 : 1;
            if (status == 0) {
                // 温度 和 回波数据
                TemperatureDataUtils.addTemperatureSample(timestamp, tempData, echoData, dataService);

                if (dataService != null) {
                    dataService.onBatteryVolume(RVMBLEDataService.REAL_TIME_BATTERY, batteryState);
                }
                
                // 算法模块
                if (processor != null) {
                    // Only a CTM_SUCCESS result leads to query(). The returned entity's T1 value
                    // and stage are reported with the packet's own timestamp, and any other result
                    // is only logged at debug level.
                    int result = processor.update(timestamp, tempData, echoData);
                    if (result == CTMProcess.CTM_SUCCESS) {
                        DataInfoEntity info = processor.query();
                        if (dataService != null) {
                            dataService.onRealtimeTemperature(timestamp, info.getT1(), info.getT1Stage());
                        }
                    } else {
                        Log.d(TAG, "===alg module===处理之后的返回值为: " + result);
                    }
                } else {
                    Log.e(TAG, "处理模块空指针异常!!!");
                    if (dataService != null) {
                        // Without a processor, the raw temperature, echo and battery values go to
                        // this alternate callback instead of processed T1 data.
                        dataService.onRealtimeTemperature1(timestamp, tempData, echoData, batteryState);
                    }
                }
            } else {
                if (logService != null) {
                    logService.onLog("====real tempeature===received real temperature crc verify error");
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getCharacteristic() == tempCharacteristic) {
        }
    }
}
