/*
 * Runs a firmware download to the device over the firmware GATT service. startDownload keeps the
 * image and reads the battery characteristic, and onCharacteristicRead lets the download go on
 * only when the level is above 50, by enabling notification on the status characteristic. Its
 * descriptor-write callback sends a 12-byte info block and starts InfoWaitTask. Each status the
 * device reports, by notification or by read, goes through handleStatus, which checks its CRC. On
 * progress it schedules PacketResendTask to send the missing 20-byte packets of one 512-byte
 * chunk. Background wait tasks set the volatile dataWaiting, infoWaiting and statusWaiting flags,
 * and handleStatus clears them.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.callback.RVMBLEDataService;
import com.wellatec.callback.RVMFirmwareDataService;
import com.wellatec.util.ByteUtils;
import com.wellatec.util.Crc;
import com.wellatec.util.HexUtils;
import com.wellatec.uuid.BleUuids;

import java.util.List;
import java.util.UUID;

/**
 * 更新固件的类
 */
public final class FirmwareUpdater extends BleGattHandler {
    /** 日志TAG */
    static final String TAG = FirmwareUpdater.class.getName();
    /** DEBUG开关 */
    private final static boolean DEBUG = true;

    /** 固件中定义的最小的电量 */
    private static final int MIN_FIRMWARE_UPDATABLE_BATTERY_VOLUME = 50;
    // write firmware data resposne codes
    /** 默认的Flag标志位 */
    private static final int DEFAULT_FLAG = 0;
    /** 开始发送的固件数据 */
    private final static int STATUS_START = 0xa1;
    /** 固件数据发送中 */
    private final static int STATUS_PROGRESS = 0xa2;
    /** 固件数据发送成功 */
    private final static int STATUS_COMPLETED = 0xa3;
    /** 固件数据发送失败 */
    private final static int STATUS_FAILED = 0xa4;
    /** 发送重传的状态 */
    private final static int STATUS_RETRY = 0xa5;
    /** 开始重发的状态 */
    private final static int STATUS_RESTART = 0xa6;
    /** 发送数据的时候的超时时间 */
    final static int TIMEOUT_MS = 5000;
    /** 512字节 */
    private static final int CHUNK_SIZE = 512;
    /** 每块固件数据拆分成的包数 */
    private static final int PACKET_COUNT = (CHUNK_SIZE + 4) / 19 + 1;

    // / firmware downloading
    /** 标志位,指示是否等待发送固件数据的响应 */
    volatile boolean dataWaiting;
    /** 标记位,指示是否等待发送固件数据的属性的响应 */
    volatile boolean infoWaiting = false;
    /** 固件数据属性未收到响应时,发送重试次数 */
    int infoRetryCount = 0;
    /**
     * Byte length of the image set by startDownload; it bounds chunk offsets and is used for the
     * info block and the progress percentage.
     */
    private int firmwareLength;
    /**
     * Reset to zero by resetState and on each status with a valid CRC; InfoWaitTask only logs it.
     */
    int timeoutCount;
    private BluetoothGattService otaService;
    /** 固件更新的回调 */
    RVMFirmwareDataService firmwareCallback;
    /** 固件升级之前获取电池电量的回调 */
    private RVMBLEDataService dataCallback;
    /**
     * The image being sent; set to null on completed, retry and failed statuses, after which
     * sendMissingPackets sends nothing.
     */
    private byte[] firmwareData;
    /** BLE连接的对象 */
    BluetoothGatt gatt;
    /** 监听固件状态每隔一段时间读取固件更新状态指令 */
    BluetoothGattCharacteristic statusCharacteristic;
    /** 固件更新数据包的特征 */
    private BluetoothGattCharacteristic firmwareDataCharacteristic;
    /** 固件信息的特征 */
    private BluetoothGattCharacteristic firmwareInfoCharacteristic;
    /** 电池电量的特征 */
    private BluetoothGattCharacteristic batteryCharacteristic;
    /** 待查询电量 */
    private boolean batteryCheckPending = false;
    /** 是否正在等待固件状态指令的响应 */
    volatile boolean statusWaiting = false;

    /**
     * 构造方法
     * @param p 设备
     * @param gatt BLE的连接
     */
    public FirmwareUpdater(RVMBLEPeripheral p, BluetoothGatt gatt) {
        this.gatt = gatt;
        // getService returns null when the device lacks the firmware service, so this chained call
        // would throw; characteristics with other UUIDs are only logged, and any of the four that
        // is not found stays null.
        List<BluetoothGattCharacteristic> characteristics = gatt.getService(BleUuids.FIRMWARE_SERVICE_UUID).getCharacteristics();
        for (BluetoothGattCharacteristic c : characteristics) {
            UUID uuid = c.getUuid();

            // The callbacks match characteristics by reference (==) against these fields, so the
            // objects taken from this service are the ones that count.
            if (uuid.equals(BleUuids.OTA_STATUS_UUID)) {
                Log.i(TAG, "OTA_Status_Characteristic:" + uuid.toString() + " " + c.getProperties());
                statusCharacteristic = c;
            } else if (uuid.equals(BleUuids.OTA_FIRMWARE_INFO_UUID)) {
                Log.i(TAG, "OTA_Firmware_Info_Characteristic:" + uuid.toString() + " " + c.getProperties());
                firmwareInfoCharacteristic = c;
            } else if (uuid.equals(BleUuids.OTA_FIRMWARE_DATA_UUID)) {
                Log.i(TAG, "OTA_Firmware_Data_Characteristic:" + uuid.toString() + " " + c.getProperties());
                firmwareDataCharacteristic = c;
            } else if (uuid.equals(BleUuids.OTA_BATTERY_VOLUME_UUID)) {
                Log.i(TAG, "OTA_Battery_Volume_Characteristic:" + uuid.toString() + " " + c.getProperties());
                batteryCharacteristic = c;
            } else {
                Log.i(TAG, "没有定义此类型的characteristic: " + uuid.toString());
            }
        }
        clearDataWaiting();
    }

    private void clearDataWaiting() {
        dataWaiting = false;
    }

    /**
     * 固件升级的回调
     * @param dataCallback 固件更新的回调
     * @param callback 固件更新之前读取电池电量的回调
     */
    public void setCallbacks(RVMFirmwareDataService dataCallback, RVMBLEDataService callback) {
        // The first argument receives firmware events and the second receives battery readings,
        // whatever the parameter names say.
        this.firmwareCallback = dataCallback;
        this.dataCallback = callback;

    }

    @Override
    public void startOperation() {
        // batteryCheckPending is false here, so the reading is only passed to
        // dataCallback.onBatteryVolume with code 1 and no download starts.
        readCharacteristic(gatt, batteryCharacteristic);
    }

    private void resetState() {
        timeoutCount = 0;
        dataWaiting = false;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // super clears the shared operationPending flag so the waiting ReadCharacteristicTask
        // ends; it runs first, even for a failed read.
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicRead: " + status);

        int batteryVolume;
        if (BluetoothGatt.GATT_SUCCESS == status) {
            // DEBUG is true, so this block runs on every successful read; all battery and status
            // handling sits inside it.
            if(DEBUG){
                if (characteristic == batteryCharacteristic) {
                	String realUUID = characteristic.getUuid().toString();
                	byte[] value = batteryCharacteristic.getValue();
                	if (logService != null) {
                		logService.onLog("===device battery origin data====" + HexUtils.toHexString(value) + "uuid: " + realUUID);
                	}
                	Log.d(TAG, "===电量的原始数据====" + HexUtils.toHexString(value) + "uuid: " + realUUID);
                    // 读取电量的值
                    batteryVolume = (value[0] & 0xFF);
                    if (logService != null) {
                        logService.onLog("===battery===battery volume in firmware service: " + batteryVolume);
                    }
                    if(batteryCheckPending){
                    	if(dataCallback != null){//将电量返回给用户的
                    		if (logService != null) {
                                logService.onLog("===firmware===firmware begin check battery volume: " + batteryVolume);
		                     }
                    		dataCallback.onBatteryVolume(RVMBLEDataService.CHECK_FIRMWARE_DOWNLOAD, batteryVolume);
                    	}
                    	//判断电池的电量的大小
                    	if(batteryVolume > MIN_FIRMWARE_UPDATABLE_BATTERY_VOLUME){// 使能状态的notify的属性,等
                    		Log.i(TAG,"使能状态的notify的属性");
                    		// The descriptor write this issues leads to onDescriptorWrite, which
                    		// sends the firmware info block.
                    		enableNotification(this.gatt, statusCharacteristic);
                    	}else{
                    		Log.i(TAG,"inform user change battery!");
                    		if(firmwareCallback != null){
                    			firmwareCallback.onFirmwareError(RVMFirmwareDataService.ERROR_CODE_BATTERY_VOLUME_LOW);
                    		}
                    	}
                    	// Cleared after one check so later battery reads go to the plain report
                    	// branch.
                    	batteryCheckPending = false;
                    }else{	// 直接返回电量信息给用户
                    	if(dataCallback != null){//将电量返回给用户的
                    		dataCallback.onBatteryVolume(1, batteryVolume);
                    	}
                    }
                } else if (characteristic == statusCharacteristic) {
                    Log.i(TAG, "处理状态是在 onCharacteristicRead 中进行的--------------");
                    byte[] statusBytes = statusCharacteristic.getValue();
                    // A status read, issued by StatusWaitTask or PacketResendTask after a timeout,
                    // is handled the same way as a notification.
                    handleStatus(statusBytes);
                }
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // super clears operationPending; the success branches do nothing more, since progress is
        // driven only by status messages.
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicWrite: " + status);
        if (BluetoothGatt.GATT_SUCCESS == status) {
            if (characteristic == firmwareInfoCharacteristic) {

            } else if (characteristic == firmwareDataCharacteristic) {
            }
        } else {
            if (characteristic == firmwareDataCharacteristic) {
                Log.e(TAG, "写数据属性出现异常情况");
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.i(TAG, "characteristic: " + characteristic.getUuid());

        // Only notifications from the status characteristic drive the download; others are only
        // logged.
        if (characteristic == statusCharacteristic) {
            Log.i(TAG, "处理状态是在 onCharacteristicChanged 中进行的--------------");
            byte[] statusBytes = statusCharacteristic.getValue();
            handleStatus(statusBytes);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int state) {
        super.onDescriptorWrite(gatt, desc, state);
        if (state == BluetoothGatt.GATT_SUCCESS) {
            // Any successful descriptor write on the status characteristic starts the info step,
            // so enabling its notification again would resend the info block.
            if (desc.getCharacteristic() == statusCharacteristic) {
                if (firmwareCallback != null) {
                    firmwareCallback.onFirmwareDownLoadBegin();
                }
                Log.i(TAG, "写入固件的数据属性");
                sendFirmwareInfo();// 发送固件数据的属性
                // InfoWaitTask runs on a background thread, sets infoWaiting and resends the info
                // block if no progress status clears it within 5 s.
                startInfoTimeout();// 发送固件之前存在超时
            }
        }
    }


    private void handleStatus(byte[] statusBytes) {
        // Nine bytes cover status, received offset and mask; shorter or null data is reported as a
        // CRC error and otherwise ignored.
        if (statusBytes == null || statusBytes.length < 9) {
            Log.e(TAG, "状态响应的数据长度不正确: " + (statusBytes == null ? "null" : HexUtils.toHexString(statusBytes)));
            if(firmwareCallback != null)
            	firmwareCallback.onFirmwareError(RVMFirmwareDataService.ERROR_CODE_RECEIVED_DATA_CRC_ERROR);
            return;
        }
        StatusInfo statusInfo = parseStatus(statusBytes);
        Log.e(TAG,"解析的状态响应的内容为: " + statusInfo);
        // The CRC carried in the last two bytes is compared with the CRC of all preceding bytes.
        boolean crcMatched = verifyCrc(statusBytes, statusInfo.crc);

        if(crcMatched){
        	// A valid status clears all three waiting flags, so any wait loop in progress ends at
        	// its next 10 ms poll.
        	dataWaiting = false;
        	timeoutCount=0;
            statusWaiting = false;

            switch (statusInfo.status) {
                case STATUS_COMPLETED:
                    firmwareData = null;
                    if(firmwareCallback != null){
                    	firmwareCallback.onFirmwareDownLoadCompeleted();
                    }
                    break;

                // Progress means the device asks for the chunk at receivedBytes; the info step is
                // done, so its retry state is reset.
                case STATUS_PROGRESS:
                    infoWaiting = false;
                    infoRetryCount = 0;
                    scheduleResend(statusInfo);
                    if(firmwareCallback != null){
                    	// Percentage of bytes received, truncated, e.g. 1536 of 6144 bytes gives
                    	// 25.
                    	int progress = (int) (statusInfo.receivedBytes * 1.0 / firmwareLength * 100);
                    	firmwareCallback.onFirmwareDownLoadProgress(progress);
                    }
                    break;
                // Status 0 is reported as a firmware info error without dropping the image.
                case 0:
                    if(firmwareCallback != null)
                    	firmwareCallback.onFirmwareError(RVMFirmwareDataService.ERROR_CODE_FIRMWARE_INFO_ERROR);
                    break;
                case STATUS_RETRY:
                    firmwareData = null;
                    if(firmwareCallback != null)
                    	firmwareCallback.onFirmwareError(RVMFirmwareDataService.ERROR_CODE_FIRMWARE_INFO_ERROR);
                    break;
                // Restart only starts StatusWaitTask, which reads the status again if no valid
                // status arrives within 5 s.
                case STATUS_RESTART:
                    requestStatus();
                    break;
                case STATUS_FAILED:
                    firmwareData = null;
                    if(firmwareCallback != null){
                    	firmwareCallback.onFirmwareError(RVMFirmwareDataService.FIRMWARE_DOWNLOAD_FAILED_CRC_ERROR);
                    }
                    break;
                default:
                    Log.i(TAG, "received firmware info notify status:" + statusInfo.status);
                    break;
            }

        }else{
            if(firmwareCallback != null)
            	firmwareCallback.onFirmwareError(RVMFirmwareDataService.ERROR_CODE_RECEIVED_DATA_CRC_ERROR);
        }

    }




    void sendMissingPackets(StatusInfo statusInfo) {
        byte[] data = firmwareData;
        // Rejects a missing image or an offset outside 0 to firmwareLength-1, so buildPackets does
        // not throw from here; a negative offset comes from parseStatus when byte 4 has its top
        // bit set.
        if (data == null || statusInfo.receivedBytes < 0 || statusInfo.receivedBytes >= firmwareLength
                || firmwareLength > data.length) {
            Log.e(TAG, "已经接收的长度不在固件的范围内,固件的长度为: " + firmwareLength + " ,已经接收的长度为: " + statusInfo.receivedBytes);
            return;
        }
        SparseArray<byte[]> packets = new SparseArray<byte[]>();
        // Packets are rebuilt from the image each time, so resending the same offset produces
        // identical bytes.
        buildPackets(data, (int) statusInfo.receivedBytes, packets);
        long mask = statusInfo.receivedMask;
        for (int i = 0; i < PACKET_COUNT; i++) {
            // A set bit i means packet i arrived; only clear bits are written, e.g. mask
            // 0x0FFFFFFE resends packet 0 alone and mask 0 sends all 28.
            if (((mask >> i) & 1) == 0) {
                // Each packet is queued as its own no-response write task on the shared executor.
                writeCharacteristicNoResponse(gatt, firmwareDataCharacteristic, packets.get(i));
            }
        }
    }

    private boolean verifyCrc(byte[] data, int crc) {
        // The last two bytes hold the carried CRC, so they are left out of the computed range.
        if (crc != Crc.calculate(data, data.length - 2)) {
            return false;
        }else
            return true;
    }

    private void requestStatus() {
        runAsync(new StatusWaitTask(this));
    }

    private void startInfoTimeout() {
        Log.i(TAG, "设置固件数据属性响应超时");
        runAsync(new InfoWaitTask(this));
    }

    private void scheduleResend(StatusInfo statusInfo) {
        runAsync(new PacketResendTask(this, statusInfo));
    }

    private void runAsync(final Runnable r) {
        // AsyncTask.execute queues the runnable on AsyncTask's serial executor, so these wait
        // tasks run one after another and each can hold the queue for up to 5 s.
        AsyncTask.execute(r);
    }

    final void sendFirmwareInfo() {

        // Layout: bytes 0-3 hold the image length, 4-5 the image CRC low byte first, 6-7 the same
        // CRC high byte first, 8-9 fixed values and 10-11 the CRC of bytes 0-9.
        byte[] info = new byte[12];
        info[3] = ByteUtils.byteOfInt(firmwareLength, 3);
        info[2] = ByteUtils.byteOfInt(firmwareLength, 2);
        info[1] = ByteUtils.byteOfInt(firmwareLength, 1);
        info[0] = ByteUtils.byteOfInt(firmwareLength, 0);

        // CRC over the whole image; firmwareLength equals firmwareData.length as set by
        // startDownload.
        int crc = Crc.calculate(firmwareData, firmwareLength);
        Log.i(TAG, "firmware crc: " + crc);

        info[5] = (byte) ((crc >> 8) & 0xFF);
        info[4] = (byte) (crc & 0xFF);

        // Copies bytes 5 and 4 into 6 and 7, so the CRC appears in both byte orders.
        info[6] = info[5];
        info[7] = info[4];

        info[8] = 0x01;
        info[9] = 0x02;

        // Covers bytes 0 to 9 only, computed before the last two are filled.
        int infoCrc = Crc.calculate(info, info.length - 2);

        info[12 - 1] = ByteUtils.byteOfInt(infoCrc, 1);
        info[12 - 2] = ByteUtils.byteOfInt(infoCrc, 0);
        Log.i(TAG, " firmware info : " + HexUtils.toHexString(info));
        writeCharacteristic(gatt, firmwareInfoCharacteristic, info);
    }

    boolean waitDataResponse(int timeoutMs) {
        // 5000 ms gives n = 500, and the pre-decrement allows at most 499 sleeps of 10 ms. It
        // returns true when the flag clears before the count runs out; a clear during the final
        // sleep still returns false, and timeouts under 20 ms return false at once.
        int n = timeoutMs / 10;
        while (--n > 0 && dataWaiting) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
        return n > 0;
    }

    boolean waitInfoResponse(int timeoutMs) {
        // Same polling on infoWaiting, which handleStatus clears only on a progress status.
        int n = timeoutMs / 10;
        while (--n > 0 && infoWaiting) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
        return n > 0;
    }

    boolean waitStatusResponse(int timeoutMs) {
        // Same polling on statusWaiting, which any status with a valid CRC clears.
        int n = timeoutMs / 10;
        while (--n > 0 && statusWaiting) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
        return n > 0;
    }
    /**
     * Builds the 28 packets of the 512-byte chunk that starts at hasReceivedPackageLength and
     * stores them by index.
     */
    private void buildPackets(byte[] data, int hasReceivedPackageLength, SparseArray<byte[]> outPackets) {
        byte[] packetData = new byte[CHUNK_SIZE];

        // The offset must be below firmwareLength; otherwise IllegalArgumentException is thrown.
        if (hasReceivedPackageLength >= firmwareLength) {

            Log.e(TAG, "已经接收的长度超过了固件的总长度,固件的长度为: " + firmwareLength + " ,已经接收的长度为: " + hasReceivedPackageLength);
            throw new IllegalArgumentException("已经接收的长度超过了固件的总长度,固件的长度为: " + firmwareLength + " ,已经接收的长度为: "
                    + hasReceivedPackageLength);
        }

        // For the last chunk it copies only the remaining bytes and pads to 512 with 0xFF, e.g.
        // length 1000 at offset 512 copies 488 bytes and fills bytes 488-511. The >= also takes a
        // final chunk that ends exactly at the image end.
        if ((hasReceivedPackageLength + CHUNK_SIZE) >= firmwareLength) {
            System.arraycopy(data, hasReceivedPackageLength, packetData, 0, firmwareLength - hasReceivedPackageLength);

            for (int i = firmwareLength - hasReceivedPackageLength; i < CHUNK_SIZE; i++) {
                packetData[i] = (byte) 0xff;
            }

        } else {

            System.arraycopy(data, hasReceivedPackageLength, packetData, 0, CHUNK_SIZE);
        }

        // The CRC input is the 4-byte offset, low byte first, followed by the full padded chunk,
        // 516 bytes in all.
        byte[] crcInput = new byte[4 + CHUNK_SIZE];

        crcInput[0] = (byte) (hasReceivedPackageLength & 0xFF);

        crcInput[1] = (byte) ((hasReceivedPackageLength >> 8) & 0xFF);

        crcInput[2] = (byte) ((hasReceivedPackageLength >> 16) & 0xFF);

        crcInput[3] = (byte) ((hasReceivedPackageLength >> 24) & 0xFF);

        System.arraycopy(packetData, 0, crcInput, 4, CHUNK_SIZE);

        for (int i = 0; i < PACKET_COUNT; i++) {
            // Each packet is 20 bytes, and byte 0 is the index with bit 0x80 set for odd chunk
            // numbers, e.g. offset 1536 is chunk 3, so packet 5 starts with 0x85.
            byte[] pkt = new byte[20];

            // 序列号有状态取反
            if ((hasReceivedPackageLength / CHUNK_SIZE) % 2 == 1) {// sequence
                // reverse
                pkt[0] = (byte) ((i & 0xFF) | (DEFAULT_FLAG & 0xFF) | 0x80);
            } else {

                pkt[0] = (byte) ((i & 0xFF) | DEFAULT_FLAG & 0xFF);
            }

            // Packet 0 carries the chunk CRC in bytes 1-2 and the offset in bytes 3-6, both low
            // byte first, then chunk bytes 0-12.
            if (i == 0) {

                int chunkCrc = Crc.calculate(crcInput, crcInput.length) & 0xFFff;

                pkt[2] = (byte) ((chunkCrc >> 8) & 0xFF);
                pkt[1] = (byte) ((chunkCrc) & 0xFF);

                pkt[6] = (byte) ((hasReceivedPackageLength >> 24) & 0xFF);
                pkt[5] = (byte) ((hasReceivedPackageLength >> 16) & 0xFF);
                pkt[4] = (byte) ((hasReceivedPackageLength >> 8) & 0xFF);
                pkt[3] = (byte) ((hasReceivedPackageLength) & 0xFF);

                // 首部
                System.arraycopy(packetData, 0, pkt, 7, 13);

            } else if (i > 0 && i < PACKET_COUNT - 1) {
                // Middle packets 1 to 26 carry 19 bytes each, covering chunk bytes 13 to 506.
                System.arraycopy(packetData, 13 + (i - 1) * 19, pkt, 1, 19);

            } else if (i == PACKET_COUNT - 1) {
                // The last packet carries the final 5 chunk bytes, 507-511; its other 14 bytes
                // stay zero.
                System.arraycopy(packetData, 13 + (i - 1) * 19, pkt, 1, 5);
            }
            outPackets.put(i, pkt);
        }

    }

    private int count = 0;

    /**
     * 开始下载固件
     * @param firmwareData 固件数据
     */
    public void startDownload(byte[] firmwareData) {
    	if (logService != null) {
            logService.onLog("========firmware======benginDownloadFirmware======");
        }

        // Clears the timeout count and dataWaiting before a new download.
        resetState();
        this.firmwareData = firmwareData;
        // A null image throws here; the length is kept for all later offset checks.
        this.firmwareLength = this.firmwareData.length;

        Log.i(TAG, "mImageLen" + firmwareLength + "");

        if(firmwareCallback != null){
        	firmwareCallback.onFirmwareDownLoadCheckBattery();
        }

        // Routes the next battery read to the threshold check in onCharacteristicRead instead of
        // the plain report.
        batteryCheckPending = true;
        readCharacteristic(gatt, batteryCharacteristic);
        Log.i(TAG, "读取电池电量");

    }

    private StatusInfo parseStatus(byte[] statusBytes) {
        StatusInfo statusInfo = new StatusInfo(this);
        int i = statusBytes.length;
        // Layout: byte 0 is the status, bytes 1-4 the received offset and bytes 5-8 the
        // received-packet mask, both low byte first, and the last two bytes the CRC, low byte
        // first.
        statusInfo.status = statusBytes[0] & 0xFF;

        // The value is built as an int and widened to long with its sign, so a top byte of 0x80 or
        // more gives a negative offset.
        statusInfo.receivedBytes = ((statusBytes[4] << 24) & 0xFF000000) | ((statusBytes[3] << 16) & 0x00FF0000) | ((statusBytes[2] << 8) & 0x0000FF00)
                | (statusBytes[1] & 0x000000FF);

        statusInfo.receivedMask = ((statusBytes[8] << 24) & 0xFF000000) | ((statusBytes[7] << 16) & 0x00FF0000) | ((statusBytes[6] << 8) & 0x0000FF00)
                | (statusBytes[5] & 0x000000FF);

        statusInfo.crc = ((statusBytes[i - 1] << 8) & 0xFF00) | (statusBytes[i - 2] & 0x00FF);
        Log.e(TAG, "接收到的状态的原始数据:  " + HexUtils.toHexString(statusBytes));
        return statusInfo;
    }
}
