/*
 * Wraps one BLE GATT connection to a thermometer. The GATT callback records the connection, closes
 * it on a failed connect or a disconnect, and sends each read, write, descriptor and notification
 * event to the handler whose service UUID matches. Handlers are created during service discovery
 * and then started in stages: onServicesReady starts the user-info handler, a NameHolder event
 * starts the connection-parameter handler or posts a ValueHolder itself, and a ValueHolder event
 * starts the rest. The gatt field and the handler fields are shared by the callback, the public
 * operations and the bus events. For the child device type, an algorithm context is loaded per
 * device address on connect and saved on disconnect.
 */
package com.wellatec.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Environment;
import android.util.Log;

import com.wellatec.ble.BleGattHandler;
import com.wellatec.ble.ConnectParamController;
import com.wellatec.ble.DataStorageUploader;
import com.wellatec.ble.DeviceInfoHandler;
import com.wellatec.ble.FirmwareUpdater;
import com.wellatec.ble.PassiveServiceHandler;
import com.wellatec.ble.RealtimeTemperatureHandler;
import com.wellatec.ble.UniqueIdHandler;
import com.wellatec.ble.UserUuidHandler;
import com.wellatec.holder.NameHolder;
import com.wellatec.holder.ValueHolder;
import com.wellatec.callback.RVMBLEDataService;
import com.wellatec.callback.RVMFirmwareDataService;
import com.wellatec.ctm.CTMProcess;
import com.wellatec.log.RVMBLELogService;
import com.wellatec.uuid.BleUuids;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * 表示对体温计设备的操作<br />
 * 一个实例代表一个BLE设备
 */
public final class RVMBLEPeripheral {

    static final String TAG = RVMBLEPeripheral.class.getName();
    private static final boolean ENABLED = true;
    /** 系统运行过程中产生的数据存放的文件夹 */
    static String storagePath = Environment.getExternalStorageDirectory() + File.separator + "acmethermo" + File.separator;
    /**
     * Owner that is told of each connect, failed connect and disconnect; its device type decides
     * whether the algorithm is used.
     */
    RVMBLEManager manager;
    BleGattHandler thermometerService;// 温度计体温的服务
    BleGattHandler deviceInfoService; // 温度计设备信息服务
    BleGattHandler storageService;  // 存储数据上传服务
    BleGattHandler userInfoService;
    BluetoothGatt gatt;
    BleGattHandler debugService;
    BleGattHandler firmwareService;
    BleGattHandler ccService;
    BleGattHandler extraService; // 其他服务
    String address;
    RVMBLELogService logService;
    /**
     * Handed unchanged to the UniqueIdHandler when the debug service is discovered.
     */
    byte[] initData;
    RVMBLEDataService dataService;
    RVMFirmwareDataService firmwareDataService;
    // 算法实例
    CTMProcess ctmProcess;
    /** 算法是否初始化,如果初始化了,在断开连接时,保存算法现场 */
    boolean algInitialized = false;
    /**
     * Receives every GATT event for this device and sends each one to the handler for the service
     * that owns the characteristic or descriptor.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice btDevice = gatt.getDevice();
            // The address is refreshed from the device on every state change, so the log lines,
            // the manager calls and the algorithm context path all use the address of this GATT
            // object.
            address = btDevice.getAddress();
            Log.d(TAG, address + " onConnectionStateChange " + "newState: " + newState + " status: " + status);
            if (logService != null) {
                logService.onLog("===onConnectionStateChange=====newState: " + newState + " status: " + status);
            }
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Kept so that startDiscovery, the bus events and the handlers can use the
                        // live connection.
                        RVMBLEPeripheral.this.gatt = gatt;
                        Log.i(TAG, address + " connected!");
                        manager.onDeviceConnected(address, RVMBLEPeripheral.this);

                        // 算法初始化相关
                        if (manager.getDeviceType() == RVMBLEManager.DEVICE_TYPE_FOR_CHILD && algEnabled) {
                            // One context file per device, named after the MAC address: for the
                            // address 00:11:22:33:44:55 the path is storagePath followed by
                            // 00:11:22:33:44:55.
                            String ctxPath = storagePath + address;
                            int result = ctmProcess.init(ctxPath);
                            // A non-zero result breaks out of the whole switch, so algInitialized
                            // stays false and the disconnect branch will neither save nor clean
                            // the context.
                            if (result != 0) {
                                Log.e(TAG, "算法初始化的返回值: " + result);
                                if (logService != null) {
                                    logService.onLog("===alg===alg return value: " + result);
                                }
                                break;
                            }
                            algInitialized = true;
                        }
                    } else {
                        // On a failed connect the manager is told first, then the GATT object of
                        // this attempt is closed and cleared.
                        manager.onConnectFailed(address, status);
                        Log.e(TAG, "连接操作返回的状态异常，状态码为: " + status);
                        if (logService != null) {
                            logService.onLog("===connect=====连接操作返回的状态异常: " + status);
                        }
                        RVMBLEPeripheral.this.gatt = gatt;
                        closeGatt();
                    }
                }
                break;
                case BluetoothProfile.STATE_DISCONNECTED: {
                    // Close and clear the GATT object, also one that never connected, before
                    // notifying the manager. Events that arrive after this see a null gatt and
                    // return early.
                    RVMBLEPeripheral.this.gatt = gatt;
                    closeGatt();
                    Log.i(TAG, address + " disconnected!");
                    RVMBLEPeripheral.this.manager.onDeviceDisconnected(address);
                    // The context is saved only when init succeeded; clean runs whether or not the
                    // save succeeded.
                    if (RVMBLEPeripheral.this.manager.getDeviceType() == RVMBLEManager.DEVICE_TYPE_FOR_CHILD && algEnabled
                            && algInitialized) {
                        // 保存算法现场
                        if (ctmProcess.writeContext() != 0) {
                            if (logService != null) {
                                logService.onLog("===alg=====算法保存现场失败");
                            }
                        }
                        ctmProcess.clean();
                    }

                    Log.e(TAG, "断开连接操作返回的状态异常，状态码为: " + status);
                    if (logService != null) {
                        logService.onLog("===disconnect=====断开连接操作返回的状态异常: " + status);
                    }
                }
                break;
                default: {
                    // Intermediate states such as connecting and disconnecting are only logged.
                    Log.e(TAG, "New state not processed: " + newState);
                }
                break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //获取到所有的服务
            List<BluetoothGattService> services = gatt.getServices();
            Log.i(TAG, "services size:" + services.size());
            // Services whose UUID matches none of the known ones are skipped.
            for (BluetoothGattService gattService : services) {
                UUID uuid = gattService.getUuid();
                if (uuid.equals(BleUuids.THERMOMETER_SERVICE_UUID)) {
                    // The null check keeps at most one handler per service for the life of this
                    // object, so a repeated discovery reuses the existing handler.
                    if (thermometerService == null) {
                        thermometerService = new RealtimeTemperatureHandler(RVMBLEPeripheral.this, gatt);
                        thermometerService.setLogService(logService);
                        ((RealtimeTemperatureHandler) thermometerService).setDataService(dataService);
                        // The algorithm is attached only when ctmProcess exists, which the same
                        // device-type test in the constructor guarantees.
                        if (manager.getDeviceType() == RVMBLEManager.DEVICE_TYPE_FOR_CHILD && algEnabled) {
                            ((RealtimeTemperatureHandler) thermometerService).setProcessor(ctmProcess);
                        }
                        Log.i(TAG, "mThermometerService");
                    }
                } else if (uuid.equals(BleUuids.DEVICE_INFO_SERVICE_UUID)) {
                    if (deviceInfoService == null) {
                        deviceInfoService = new DeviceInfoHandler(RVMBLEPeripheral.this, gatt);
                        deviceInfoService.setLogService(logService);
                        ((DeviceInfoHandler) deviceInfoService).setListener(dataService);
                        Log.i(TAG, "mDeviceInfoService");
                    }
                } else if (uuid.equals(BleUuids.DEBUG_SERVICE_UUID)) {
                    if (debugService == null) {
                        debugService = new UniqueIdHandler(RVMBLEPeripheral.this, gatt,
                                initData);
                        debugService.setLogService(logService);
                        Log.i(TAG, "mDebugService");
                    }
                } else if (uuid.equals(BleUuids.STORAGE_DATA_SERVICE_UUID)) {
                    if (storageService == null) {
                        storageService = new DataStorageUploader(RVMBLEPeripheral.this,
                                gatt);
                        storageService.setLogService(logService);
                        ((DataStorageUploader) storageService).setListener(dataService);
                        if (manager.getDeviceType() == RVMBLEManager.DEVICE_TYPE_FOR_CHILD && algEnabled) {
                            ((DataStorageUploader) storageService).setProcess(ctmProcess);
                        }
                        Log.i(TAG, "mStorageDataService");
                    }
                } else if (uuid.equals(BleUuids.FIRMWARE_SERVICE_UUID)) {
                    if (firmwareService == null) {
                        firmwareService = new FirmwareUpdater(RVMBLEPeripheral.this
                                , gatt);
                        firmwareService.setLogService(logService);
                        ((FirmwareUpdater) firmwareService).setCallbacks(firmwareDataService,
                                dataService);
                        Log.i(TAG, "mFirmwareDownloadService");
                    }
                } else if (uuid.equals(BleUuids.USER_INFO_SERVICE_UUID)) {
                    if (userInfoService == null) {
                        userInfoService = new UserUuidHandler(RVMBLEPeripheral.this, gatt);
                        userInfoService.setLogService(logService);
                        ((UserUuidHandler) userInfoService).setDataService(dataService);
                        Log.i(TAG, "mUserInfoService");
                    }
                } else if (uuid.equals(BleUuids.CC_SERVICE_UUID)) {
                    if (ccService == null) {
                        ccService = new ConnectParamController(RVMBLEPeripheral.this, gatt);
                        ccService.setLogService(logService);
                        Log.i(TAG, "mCCService");
                    }
                } else if (uuid.equals(BleUuids.EXTRA_SERVICE_UUID)) {
                    if (extraService == null) {
                        extraService = new PassiveServiceHandler(RVMBLEPeripheral.this, gatt);
                        extraService.setLogService(logService);
                        Log.i(TAG, "mExtraService");
                    }
                }
            }
            // Runs after the whole list has been scanned, even when no known service was found;
            // the rest of the start sequence continues through the bus events.
            onServicesReady();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Routing is by the UUID of the characteristic's parent service. An event is dropped
            // when that service's handler was never created or when the UUID matches no branch.
            UUID uuid = characteristic.getService().getUuid();
            if (thermometerService != null && uuid.equals(BleUuids.THERMOMETER_SERVICE_UUID)) {
                thermometerService.onCharacteristicRead(gatt, characteristic, status);
            } else if (deviceInfoService != null && uuid.equals(BleUuids.DEVICE_INFO_SERVICE_UUID)) {
                deviceInfoService.onCharacteristicRead(gatt, characteristic, status);
            } else if (storageService != null && uuid.equals(BleUuids.STORAGE_DATA_SERVICE_UUID)) {
                storageService.onCharacteristicRead(gatt, characteristic, status);
            } else if (userInfoService != null && uuid.equals(BleUuids.USER_INFO_SERVICE_UUID)) {
                userInfoService.onCharacteristicRead(gatt, characteristic, status);
            } else if (extraService != null && uuid.equals(BleUuids.EXTRA_SERVICE_UUID)) {
                extraService.onCharacteristicRead(gatt, characteristic, status);
            } else if (firmwareService != null && uuid.equals(BleUuids.FIRMWARE_SERVICE_UUID)) {
                firmwareService.onCharacteristicRead(gatt, characteristic, status);
            } else if (debugService != null && uuid.equals(BleUuids.DEBUG_SERVICE_UUID)) {
                debugService.onCharacteristicRead(gatt, characteristic, status);
            } else if (ccService != null && uuid.equals(BleUuids.CC_SERVICE_UUID)) {
                ccService.onCharacteristicRead(gatt, characteristic
                        , status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // There are no branches for the thermometer or device-info services, so write results
            // from those services are dropped.
            UUID uuid = characteristic.getService().getUuid();
            if (storageService != null && uuid.equals(BleUuids.STORAGE_DATA_SERVICE_UUID)) {
                Log.d(TAG, "onCharacteristicWrite  mStorageDataService");
                storageService.onCharacteristicWrite(gatt, characteristic, status);
            } else if (extraService != null && uuid.equals(BleUuids.EXTRA_SERVICE_UUID)) {
                extraService.onCharacteristicWrite(gatt, characteristic, status);
            } else if (userInfoService != null && uuid.equals(BleUuids.USER_INFO_SERVICE_UUID)) {
                userInfoService.onCharacteristicWrite(gatt, characteristic, status);
            } else if (firmwareService != null && uuid.equals(BleUuids.FIRMWARE_SERVICE_UUID)) {
                firmwareService.onCharacteristicWrite(gatt,
                        characteristic, status);
            } else if (debugService != null && uuid.equals(BleUuids.DEBUG_SERVICE_UUID)) {
                debugService.onCharacteristicWrite(gatt,
                        characteristic, status);
            } else if (ccService != null && uuid.equals(BleUuids.CC_SERVICE_UUID)) {
                ccService.onCharacteristicWrite(gatt,
                        characteristic, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            // Descriptor reads are only logged and go to no handler.
            Log.i(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Typically the result of enabling notifications. Only four services are routed here;
            // the others are dropped.
            UUID uuid = descriptor.getCharacteristic().getService().getUuid();
            if (thermometerService != null && uuid.equals(BleUuids.THERMOMETER_SERVICE_UUID)) {
                thermometerService.onDescriptorWrite(gatt, descriptor, status);
            } else if (storageService != null && uuid.equals(BleUuids.STORAGE_DATA_SERVICE_UUID)) {
                storageService.onDescriptorWrite(gatt, descriptor, status);
            } else if (firmwareService != null && uuid.equals(BleUuids.FIRMWARE_SERVICE_UUID)) {
                firmwareService.onDescriptorWrite(gatt, descriptor, status);
            } else if (ccService != null && uuid.equals(BleUuids.CC_SERVICE_UUID)) {
                ccService.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are routed only to the thermometer, storage, firmware and
            // connection-parameter handlers.
            UUID uuid = characteristic.getService().getUuid();
            if (thermometerService != null && uuid.equals(BleUuids.THERMOMETER_SERVICE_UUID)) {
                thermometerService.onCharacteristicChanged(gatt, characteristic);
            } else if (storageService != null && uuid.equals(BleUuids.STORAGE_DATA_SERVICE_UUID)) {
                storageService.onCharacteristicChanged(gatt, characteristic);
            } else if (firmwareService != null && uuid.equals(BleUuids.FIRMWARE_SERVICE_UUID)) {
                firmwareService.onCharacteristicChanged(gatt,
                        characteristic);
            } else if (ccService != null && uuid.equals(BleUuids.CC_SERVICE_UUID)) {
                ccService.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so the constructor's check already sees
     * true here, even though the field is declared after the callback.
     */
    boolean algEnabled = true;

    /** 构造函数 */
    public RVMBLEPeripheral(RVMBLEManager manager, byte[] initData) {
        this.manager = manager;
        // 算法实例化
        if (this.manager.getDeviceType() == RVMBLEManager.DEVICE_TYPE_FOR_CHILD && algEnabled) {
            // For the other device types ctmProcess stays null, and every later use sits behind
            // the same device-type and algEnabled test.
            ctmProcess = new CTMProcess();
        }
        // 数据文件夹必须存在,否则不让创建实例
        if (!ensureDirectory(storagePath)) {
            // Thrown before registerBus, so an instance that fails here is never registered on the
            // event bus.
            throw new IllegalArgumentException("文件父路径创建失败");
        }
        this.initData = initData;
        // After registration, the onEvent methods receive every NameHolder and ValueHolder posted
        // on the default bus, for all devices; that is why each of them filters by address.
        registerBus();
    }

    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Returns true when the directory already exists or mkdirs creates it, including any missing
     * parent directories.
     */
    private boolean ensureDirectory(String dir) {
        File storageDir = new File(dir);

        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null before the first successful connect and again after closeGatt.
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setDataService(RVMBLEDataService dataService) {
        this.dataService = dataService;
    }

    public void setFirmwareService(RVMFirmwareDataService firmwareService) {
        this.firmwareDataService = firmwareService;
    }

    void setLogService(RVMBLELogService callback) {
        this.logService = callback;
    }

    /**
     * Call only after the connect callback has stored gatt. Discovery still starts when
     * dataService is null, but the handlers created from it then get a null data callback.
     */
    public void startDiscovery() {
        if (gatt != null) {
            if (dataService == null) {
                Log.e(TAG, "接收数据的接口为空,需要设置接收数据的回调接口，否则无法接收到蓝牙的数据");
            }
            gatt.discoverServices();
        } else {
            Log.e(TAG, "操作蓝牙的对象Gatt为空");
        }
    }

    /**
     * Only the user-info handler starts here; the remaining handlers wait for the NameHolder and
     * ValueHolder events.
     */
    final void onServicesReady() {
        if (userInfoService != null) {
            userInfoService.startOperation();
        }
    }

    /**
     * Clearing the field makes a second call a no-op, and events that arrive later see a null gatt
     * and return.
     */
    final void closeGatt() {
        if (gatt != null) {
            Log.i(TAG, "close");
            gatt.close();
            gatt = null;
        }
    }

    /**
     * 将用户UUID写入设备
     *
     * @param uuid uuid字符串
     */
    public void writeUserUUID(String uuid) {
        // Silently does nothing until the user-info service has been discovered; the same holds
        // for the storage and firmware operations below.
        if (userInfoService != null) {
            ((UserUuidHandler) userInfoService).writeUserUuid(uuid);
        }
    }

    /**
     * 删除设备上存储的数据
     */
    public void deleteStorageData() {
        if (storageService != null) {
            ((DataStorageUploader) storageService).deleteAllData();
        }
    }

    /**
     * 开始上传存储数据
     */
    public void startUploadStorageData() {
        // Upload is started through the storage handler's acknowledge call.
        if (storageService != null) {
            ((DataStorageUploader) storageService).acknowledge();
        }
    }

    /**
     * 设置是否启用算法
     */
    private void setAlgEnabled(boolean algEnabled) {
        this.algEnabled = algEnabled;
    }

    public void updateFirmware(byte[] fileData) {
        if (firmwareService != null) {
            ((FirmwareUpdater) firmwareService).startDownload(fileData);
        }
    }

    /**
     * 针对 {@link NameHolder} 的事件，当更新用户信息成功时被回调
     */
    public void onEvent(NameHolder event) {
        // Events that arrive after a disconnect or before a connect are ignored here.
        if (gatt == null) {
            Log.e(TAG, "=======mGatt为空,直接返回=======");
            return;
        }
        if (event == null) {
            Log.e(TAG, "=======接收到事件为null,直接返回=======");
            return;
        }

        // The event carries a device address; events for other peripherals are dropped here.
        String address = event.getValue();
        if (!gatt.getDevice().getAddress().equals(address)) {
            return;
        }

        Log.e(TAG, "=========更新用户信息成功=========");
        // Without a connection-parameter service, the next stage is started directly by posting a
        // ValueHolder for this same address.
        if (ccService != null) {
            ccService.startOperation();
        } else {
            EventBus.getDefault().post(new ValueHolder(gatt.getDevice().getAddress()));
        }
    }

    /**
     * 针对 {@link ValueHolder} 的事件，当更新参数成功时被回调
     */
    public void onEvent(ValueHolder event) {
        if (gatt == null) {
            Log.e(TAG, "=======mGatt为空,直接返回=======");
            return;
        }
        if (event == null) {
            Log.e(TAG, "=======接收到事件为null,直接返回=======");
            return;
        }
        String address = event.getValue();
        if (!gatt.getDevice().getAddress().equals(address)) {
            return;
        }

        Log.e(TAG, "=========更新参数成功=========");
        // Only the BBT device type gets the storage command, and it is sent before any other
        // handler starts.
        if (ccService != null && manager.getDeviceType() == RVMBLEManager.DEVICE_TYPE_FOR_BBT) {
            ((ConnectParamController) ccService).sendStorageCommand();
        }

        // The handlers start in a fixed order: debug, device info, storage upload, firmware, then
        // the live thermometer.
        if (debugService != null) {
            debugService.startOperation();
        }
        if (deviceInfoService != null) {
            deviceInfoService.startOperation();
        }
        Log.d(TAG, "===========启动存储数据上传=========");
        if (storageService != null) {
            storageService.startOperation();
        }

        Log.d(TAG, "===========启动固件升级=========");
        if (firmwareService != null) {
            firmwareService.startOperation();
        }
        if (thermometerService != null) {
            thermometerService.startOperation();
        }
        if (extraService != null) {
        }
    }
}
