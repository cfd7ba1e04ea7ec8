/*
 * Downloads stored records from a BLE storage service in 512-byte packages and hands each decoded
 * package to a listener as a JSON string. startOperation only syncs time: it reads the device's
 * 4-byte time, then writes the phone's current seconds back. acknowledge starts a transfer: it
 * gets the start index and package count from the acknowledge characteristic, enables data
 * notifications, and then loops: write a 7-byte request, collect 27 notified chunks, check the
 * CRC, request the next package. Each request write starts a StorageTimeoutTask thread, which
 * shares the waiting, finished, counter and buffer fields with the GATT callbacks.
 */
package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;
import android.util.SparseArray;

import com.wellatec.uuid.BleUuids;
import com.wellatec.bluetooth.RVMBLEPeripheral;
import com.wellatec.callback.RVMBLEDataService;
import com.wellatec.ctm.CTMProcess;
import com.wellatec.ctm.DataInfoEntity;
import com.wellatec.util.ByteUtils;
import com.wellatec.util.Crc;
import com.wellatec.util.DateUtils;
import com.wellatec.util.HexUtils;
import com.wellatec.util.TemperatureDataUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*--------------------------------------------------------------------------
class Name: Handler for data storage.
Description：Big data package transfer protocol:
A big package has 512 bytes and is sent as 27 small packets: 26 packets of 19 bytes and one of 18 bytes.
The last 2 bytes of the big package are its CRC.
Flow:
Read the device time, then write the phone time to the device.
Read the acknowledge characteristic: start index and number of packages.
Enable the notification of the data characteristic.
Request each package by writing the acknowledge characteristic.
When all packages are received, write 0xFFFF to end the transfer.
--------------------------------------------------------------------------*/

public final class DataStorageUploader extends BleGattHandler {

    //日志标签与调试开关
    private static final String LOG_TAG =
            DataStorageUploader.class.getName();
    private static final boolean DEBUG = false;

    //包长，必须使用这样的常量。
    private static final int PACKET_SIZE = 512;
    //ACK超时时间5s
    static final int ACK_TIMEOUT_MS = 5000;
    //数据包中每块数据的大小。
    private static final int CHUNK_SIZE = 19;
    //最大重试3次,如果3次仍然失败，则丢弃本包，进行下一包的请求。
    static final int MAX_RETRY = 3;
    //每个大包512字节被分成27个小包：前26个每个19字节，最后一个18字节（含2字节CRC）。
    private static final int CHUNK_COUNT = (PACKET_SIZE - 2) / CHUNK_SIZE + 1;

    //BLE设备的Gatt对象。
    private BluetoothGatt gatt;
    //BLE存储设备所使用的Characteristic：时间，应答，数据
    private BluetoothGattCharacteristic timeCharacteristic;
    /**
     * The acknowledge characteristic is read for the header (start index and package count),
     * written with 7-byte request frames, and may also indicate a new header.
     */
    private BluetoothGattCharacteristic ackCharacteristic;
    /**
     * Data notifications carry the chunks: byte 0 holds the chunk index in its low 7 bits and a
     * buffer-select flag in bit 7, followed by up to 19 payload bytes.
     */
    private BluetoothGattCharacteristic dataCharacteristic;

    //当前获得的起始索引值，在读取应答特征值的callback中设置。
    private int startIndex;
    //数据总包数,在读取应答特征值的callback中设置
    private int totalPackets;
    //当前包的序号，从0开始计算。
    int receivedPackets;
    //重试次数
    int retryCount;
    //CRC失败次数
    int crcFailures;
    //超时次数
    int timeoutCount;
    //累计超时次数
    int errorCount;

    //正在等待数据返回
    private volatile boolean waiting;
    //主缓存。
    SparseArray bufferPrimary;
    //备用缓存。
    SparseArray bufferSecondary;
    //是否使用备用缓存器。
    private boolean useSecondBuffer;
    /**
     * Set when the request frame becomes 0xFFFF or by deleteAllData. It is volatile because the
     * timeout thread polls it in waitForAck, and the next acknowledge write callback clears it and
     * reports completion.
     */
    private volatile boolean finished;
    /**
     * Set only when an indication on the acknowledge characteristic delivers a header; after that,
     * a read of that characteristic no longer overwrites totalPackets.
     */
    private boolean headerReceived;
    /**
     * Little-endian CRC taken from the last chunk. It also marks that the last chunk has arrived,
     * so it is reset to 0 after every assembled package.
     */
    private int expectedCrc;

    /**
     * Receives size, progress, per-package data, battery and completion callbacks; every call is
     * guarded, so a null listener only silences them.
     */
    private RVMBLEDataService listener;
    //数据处理模块
    private CTMProcess process;

    /**
     * Picks the time, acknowledge and data characteristics out of the storage service by UUID; any
     * that is not present stays null. resetFields runs last so that the counters and buffers exist
     * before any callback.
     */
    public DataStorageUploader(final RVMBLEPeripheral peripheral, BluetoothGatt gatt) {
        //首先缓存过来
        this.gatt = gatt;
        List<BluetoothGattCharacteristic> characteristics = gatt
                .getService(BleUuids.STORAGE_DATA_SERVICE_UUID).getCharacteristics();
        //查询出三个Characteristic，分别为时间，确认和数据。
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(BleUuids.STORAGE_TIME_UUID)) {
                timeCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.STORAGE_ACK_UUID)) {
                ackCharacteristic = characteristic;
            } else if (uuid.equals(BleUuids.STORAGE_DATA_UUID)) {
                dataCharacteristic = characteristic;
            }
        }
        //初始化所有成员变量。
        resetFields();
    }

    /**
     * Returns every transfer counter and flag to its start state and replaces both chunk buffers
     * with new empty ones; acknowledge calls it so each upload begins at package 0.
     */
    private void resetFields() {
        startIndex = 0;
        totalPackets = 0;
        timeoutCount = 0;
        waiting = false;
        useSecondBuffer = false;
        bufferPrimary = new SparseArray();
        bufferSecondary = new SparseArray();
        expectedCrc = 0;
        receivedPackets = 0;
        retryCount = 0;
        finished = false;
        crcFailures = 0;
        errorCount = 0;
        headerReceived = false;
    }

    public void setListener(RVMBLEDataService listener) {
        this.listener = listener;
    }

    //设置数据处理接口
    public void setProcess(CTMProcess process) {
        this.process = process;
    }

    @Override
    public void startOperation() {
        //第一步是读取设备时间
        if (logService != null) {
            logService.onLog("===sync time===start read device time");
        }
        // The read result arrives in onCharacteristicRead, which continues with writeDeviceTime.
        readCharacteristic(gatt, timeCharacteristic);
    }

    /**
     * 第二步，得到设备时间之后，将手机时间同步写入设备
     */
    private void writeDeviceTime() {
        //转秒单位
        int original = (int) (System.currentTimeMillis() / 1000);
        if (logService != null) {
            logService.onLog("===sync time===write time to device: "
                    + DateUtils.formatTime(original) + " ,original time: " + original);
        }
        // Packs the seconds value into 4 bytes, taking byte n from ByteUtils.byteOfInt(original,
        // n).
        byte[] timeValue = new byte[4];
        timeValue[0] = ByteUtils.byteOfInt(original, 0);
        timeValue[1] = ByteUtils.byteOfInt(original, 1);
        timeValue[2] = ByteUtils.byteOfInt(original, 2);
        timeValue[3] = ByteUtils.byteOfInt(original, 3);
        // Completion of this write is only logged in onCharacteristicWrite; no further step
        // follows the time write.
        writeCharacteristic(gatt, timeCharacteristic, timeValue);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic == ackCharacteristic) {
                byte[] values = ackCharacteristic.getValue();
                // Bytes 0–1 and 2–3 are big-endian 16-bit values; e.g. 00 05 00 0C gives start
                // index 5 and 12 packages.
                startIndex = (values[0] << 8 & 0xFF00) | (values[1] & 0xFF);
                int pkgTotal = (values[2] << 8 & 0xFF00) | (values[3] & 0xFF);
                // A header already delivered by indication wins over the read value for
                // totalPackets, although startIndex is still taken from the read.
                if (!headerReceived) {
                    totalPackets = pkgTotal;
                    if (logService != null) {
                        logService.onLog("===storage1===total data package: "
                                + totalPackets + " ,start index: " + startIndex);
                    }
                }
                // A count of 0xFFFF stops the flow here: there is no size callback and no request.
                if ((pkgTotal & 0xFFFF) != 0xFFFF) {
                    //告知数据上传的总包数目
                    if (listener != null) {
                        listener.onStorageUploadDataSize(totalPackets);
                    }
                    //开始进行数据的获取
                    if (pkgTotal > 0) {
                        // Data notifications are enabled first; onDescriptorWrite then sends the
                        // first request.
                        enableNotification(this.gatt, dataCharacteristic);
                    } else {
                        // With no packages, receivedPackets (0) >= totalPackets (0), so this
                        // builds the 0xFFFF frame and ends with notifyCompleting instead of a
                        // write.
                        requestNextPackage();
                    }
                }
            } else if (characteristic == timeCharacteristic) {
                byte[] readValue = timeCharacteristic.getValue();
                // Device time is little-endian, so byte 3 is the most significant.
                int t = (readValue[3] << 24 & 0xFF000000)
                        | (readValue[2] << 16 & 0x00FF0000)
                        | (readValue[1] << 8 & 0x0000FF00)
                        | (readValue[0] & 0x000000FF);
                if (logService != null) {
                    logService.onLog("===sync time===>read device time: "
                            + DateUtils.formatTime(t) + " ,original time: " + t);
                }
                //同步写回硬件设备时间
                writeDeviceTime();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (BluetoothGatt.GATT_SUCCESS == status) {
            if (characteristic == this.timeCharacteristic) {
                if (logService != null) {
                    logService.onLog("===sync time===synchronization time write operation success!");
                }
            } else if (characteristic == this.dataCharacteristic) {
                // 数据特征值的写入无需处理
            } else if (characteristic == this.ackCharacteristic) {//请求下一包
                // requestNextPackage never writes a 0xFFFF frame, so a set finished here means the
                // write came from deleteAllData: the flag is cleared and completion reported.
                // Otherwise a fresh timeout thread watches for the package, with waiting set
                // before the thread starts so that waitForAck sees it pending.
                if (!finished) {
                    //在此开启一个超时任务，5s没有收到返回数据，则返回重试
                    waiting = true;
                    new Thread(new StorageTimeoutTask(this)).start();
                } else {
                    //结束本次数据获取。
                    finished = false;
                    if (listener != null) {
                        listener.onStorageUploadCompleted();
                    }
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic == this.dataCharacteristic) {
            byte[] currValue = this.dataCharacteristic.getValue();
            //获得特征值主要的部分，作为索引
            int index = currValue[0] & 127;
            //获得特征值最高位的部分，判断使用主还是辅备用。
            boolean alternateKey = (currValue[0] & 128) == 128;
            // The index comes from the low 7 bits and the buffer flag from bit 7; e.g. 0x83 is
            // chunk 3 for the secondary buffer. Chunks 0–25 store the 19 bytes after the header,
            // and indexes above 26 are dropped.
            if (index < CHUNK_COUNT - 1) {//前26个都是19个数据，第一位是标识，不存储。
                if (index == 0) {
                    // Chunk 0's flag decides which buffer is checked for completion and reported
                    // in request bitmaps.
                    useSecondBuffer = alternateKey;
                }
                if (alternateKey) {
                    byte[] datas = ByteBuffer.allocate(CHUNK_SIZE).put(currValue, 1, CHUNK_SIZE).array();
                    bufferSecondary.put(index, datas);
                } else {
                    byte[] datas = ByteBuffer.allocate(CHUNK_SIZE).put(currValue, 1, CHUNK_SIZE).array();
                    bufferPrimary.put(index, datas);
                }
            } else if (index == CHUNK_COUNT - 1) {//最后一个包含CRC。
                // Notification bytes 17–18 are chunk bytes 16–17, i.e. package offsets 510–511,
                // read as a little-endian CRC.
                expectedCrc = (currValue[18] << 8 & 0xff00) | (currValue[17] & 0xff);
                if (alternateKey) {
                    // The last chunk carries 18 bytes, filling offsets 494–511: 26 × 19 = 494, and
                    // 494 + 18 = 512.
                    byte[] datas = ByteBuffer.allocate(CHUNK_SIZE - 1)
                            .put(currValue, 1, CHUNK_SIZE - 1).array();
                    bufferSecondary.put(index, datas);
                } else {
                    byte[] datas = ByteBuffer.allocate(CHUNK_SIZE - 1)
                            .put(currValue, 1, CHUNK_SIZE - 1).array();
                    bufferPrimary.put(index, datas);
                }
            }
            // Completion needs all 27 chunks in the buffer chosen by chunk 0 and a non-zero CRC
            // from chunk 26.
            SparseArray buffer = useSecondBuffer ? bufferSecondary : bufferPrimary;
            //数据全部获取完成，并且CRC数据有被设置，可以进行下一包请求。
            if (buffer.size() == CHUNK_COUNT && expectedCrc != 0) {
                //先将超时的标识恢复。
                waiting = false;
                byte[] packageData = new byte[PACKET_SIZE];
                //将请求的数据整合起来
                for (int i = 0; i < CHUNK_COUNT; i++) {
                    byte[] chunk = (byte[]) buffer.get(i);
                    // Chunk i lands at offset i × 19; chunk 26 copies only its 18 bytes.
                    System.arraycopy(chunk, 0, packageData, i * CHUNK_SIZE, chunk.length);
                }
                // Crc.calculate is given length 510, so the two CRC bytes are left out of the
                // check.
                int actualCrc = Crc.calculate(packageData, packageData.length - 2);//计算出CRC结果，用原始数据进行计算，最后的2位CRC不算。
                if (logService != null) {
                    logService.onLog("===storage===received " + receivedPackets
                            + " ,package data's CRC:" + expectedCrc
                            + " ,calc CRC: " + actualCrc);
                }
                //校验成功的話
                if (actualCrc == expectedCrc) {//请求下一包
                    // A good package resets the retry counter and advances receivedPackets, which
                    // sets the next request index to startIndex + receivedPackets. Both buffers
                    // are cleared before the next request, so its bitmap starts empty.
                    retryCount = 0;
                    //包数量加一
                    receivedPackets++;
                    //计算进度，回调到界面
                    reportProgress(receivedPackets, crcFailures, errorCount);
                    //清空缓存
                    bufferPrimary.clear();
                    bufferSecondary.clear();
                    //处理数据
                    if (listener != null) {
                        // parsePackage runs on this callback thread before the next request is
                        // written.
                        listener.onStorageUploadData(parsePackage(packageData));
                    }
                    //请求下一条数据。
                    requestNextPackage();
                } else {//校验失败
                    // crcFailures counts every failed check, across retries and packages.
                    crcFailures++;
                    // Up to three retries re-request the same package, because receivedPackets is
                    // unchanged; the fourth failure skips it.
                    if (retryCount < MAX_RETRY) {
                        retryCount++;
                        //清除多余数据
                        bufferPrimary.clear();
                        bufferSecondary.clear();
                        //请求本数据
                        requestNextPackage();
                    } else {//超过最大重试次数
                        // Skipping counts the package as handled for progress and position, so the
                        // transfer moves on without its data.
                        retryCount = 0;
                        timeoutCount = 0;
                        //清空缓存
                        bufferPrimary.clear();
                        bufferSecondary.clear();
                        //包数量加一
                        receivedPackets++;
                        //计算进度，回调到界面
                        reportProgress(receivedPackets, crcFailures, errorCount);
                        //请求下一包数据。
                        requestNextPackage();
                        if (logService != null) {
                            logService.onLog(LOG_TAG + "===storage===received " + receivedPackets
                                    + "package data,CRC verify failed,resend current package exceed "
                                    + MAX_RETRY + "times，request next big package data.");
                        }
                    }
                }
                //清空CRC
                expectedCrc = 0;
            }
        } else if (characteristic == this.ackCharacteristic) {
            // 应答特征值的通知：新的起始索引和总包数
            byte[] newHeader = this.ackCharacteristic.getValue();
            // An indicated header replaces both start index and package count, unlike the read
            // path, and marks headerReceived.
            startIndex = (newHeader[0] << 8 & 0xFF00) | (newHeader[1] & 0xFF);
            totalPackets = (newHeader[2] << 8 & 0xFF00) | (newHeader[3] & 0xFF);
            if (logService != null) {
                logService.onLog("===storage===total data package: "
                        + totalPackets + " ,start index: " + startIndex);
            }
            if (listener != null) {
                listener.onStorageUploadDataSize(totalPackets);
            }
            //标记header已收到
            headerReceived = true;
            // Same branching as the read path: data notifications when there is work, otherwise
            // the empty-transfer completion.
            if (totalPackets > 0) {
                enableNotification(this.gatt, dataCharacteristic);
            } else {
                //请求下一包
                requestNextPackage();
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Only descriptor writes for the data and acknowledge characteristics drive the flow: the
        // first triggers the first request, the second a header read.
        if (BluetoothGatt.GATT_SUCCESS == status) {//写出descriptor成功之后
            //只有数据开始获取和ACK包返回的notification打开之后，才会调用本回调方法
            if (descriptor.getCharacteristic() == this.dataCharacteristic) {
                //开始获取数据
                requestNextPackage();
            } else if (descriptor.getCharacteristic() == this.ackCharacteristic) {
                //读取应答特征值
                readCharacteristic(this.gatt, this.ackCharacteristic);
            }
        }
    }

    //等待操作的返回，当前以5s为一个period
    boolean waitForAck(int timeout) {
        // Polls in 10 ms steps: a 5000 ms timeout gives 500 slices, and the pre-decrement allows
        // about 499 sleeps, close to 5 s. Returns true when an assembled package clears waiting
        // (slice still above 0) or when finished is set, and false once the slices run out.
        int slice = timeout / 10;
        while (--slice > 0 && waiting) {
            // An interrupt is only printed and polling continues.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (finished) {
                return true;
            }
        }
        return slice > 0;
    }

    //请求数据的报文
    //第1-2字节，本次起始数据的索引。0xFFFF表示结束本次数据获取
    //第3字节，未知
    //第4-7字节，已收到的小包(字节的每一位对应一个小包)
    private byte[] buildRequestFrame() {
        // Frame layout: bytes 0–1 hold the package index (0xFFFF ends the transfer), byte 2 stays
        // 0, and bytes 3–6 are a bitmap of chunks already held in the active buffer.
        byte[] value = new byte[7];
        // Once receivedPackets reaches totalPackets, including 0 of 0, the frame becomes 0xFFFF
        // and finished is set, which also ends any waitForAck polling.
        if (receivedPackets >= totalPackets) {//本次数据已经全部获取完毕
            //请求下一次时，将数据起始位置设置未0xFFFF，结束本次数据获取。
            value[0] = (byte) 0xFF;
            value[1] = (byte) 0xFF;
            finished = true;
        } else {//指定下次数据的位置
            // The device index is startIndex plus the packages handled so far; e.g. start 5 after
            // 2 packages requests 7.
            int newNum = this.receivedPackets + this.startIndex;
            value[0] = ByteUtils.byteOfInt(newNum, 0);
            value[1] = ByteUtils.byteOfInt(newNum, 1);
        }
        //缓存为空时第3字节置0。
        SparseArray buffer = useSecondBuffer ? bufferSecondary : bufferPrimary;
        if (buffer.size() == 0) {
            value[2] = (byte) 0;
        }
        //接下来4个字节标识已收到的小包。
        byte[] msg = new byte[]{0, 0, 0, 0};
        //前24位用两层循环。
        //最后4位用另一个循环。
        for (int i = 0; i < 3; i++) {
            // Bit j of msg[i] marks chunk i × 8 + j for chunks 0–23; the second loop maps chunks
            // 24–27 to bits 0–3 of msg[3].
            for (int j = 0; j < 8; j++) {
                if (buffer.indexOfKey(i * 8 + j) >= 0) {
                    msg[i] += (int) Math.pow(2.0, j);
                }
            }
        }
        for (int m = 0; m < 4; m++) {
            if (buffer.indexOfKey(24 + m) >= 0) {
                msg[3] += (int) Math.pow(2.0, m);
            }
        }
        // The bitmap is written high group first: value[3] carries chunks 24–27 and value[6]
        // chunks 0–7; e.g. holding chunks 0, 1 and 25 gives 02 00 00 03.
        value[3] = msg[3];
        value[4] = msg[2];
        value[5] = msg[1];
        value[6] = msg[0];
        return value;
    }

    //三个参数分别为已接收包数；crc错误数目；超时次数；
    void reportProgress(int succNum, int crcErr, int timeOutCount) {
        if (listener != null) {
            int progress = 0;
            //已成功接收数据数目/数据总数目*100%
            if (totalPackets != 0) {
                // Progress is the truncated percentage of handled packages, e.g. 3 of 12 gives 25;
                // a total of 0 reports 100. Skipped packages count as handled.
                progress = (int) (succNum * 1.0 / totalPackets * 100);
            } else {
                progress = 100;
            }
            listener.onStorageUploadProgress(succNum, progress);
            Log.e(LOG_TAG, "总的包数: " + totalPackets + " ,当前的包数: " + (succNum));
        }
    }

    //解析一个大包，返回JSON数组字符串
    private String parsePackage(byte[] data) {
        // Returns "[]" when data is null or not exactly 512 bytes.
        JSONArray dataArray = new JSONArray();
        if (data != null && data.length == PACKET_SIZE) {
            //包中的数据数目
            int elements = (data[1] << 8 & 0xFF00) | (data[0] & 0xFF);
            //数据区从第7字节开始，到电池电压字段(第507字节)之前结束，每条4字节
            int maxElements = (507 - 7) / 4;
            // Layout: bytes 0–1 record count, 2–5 base time, 6 interval, 4-byte records from
            // offset 7, 507 battery, 508–509 reserved, all multi-byte fields little-endian. The
            // count is capped at (507 − 7) / 4 = 125, so the last record, 124, ends at byte 506.
            if (elements > maxElements) {
                elements = maxElements;
            }
            //数据间隔
            int timeTick = (data[6] & 0xFF);
            //获取出本包内记录的时间。多字节字段使用小端字节序。
            int baseTimeRec = (data[5] << 24 & 0xFF000000) | (data[4] << 16 & 0x00FF0000)
                    | (data[3] << 8 & 0x0000FF00) | (data[2] & 0x000000FF);
            //电池电压
            byte battery = data[507];
            //保留字段
            int errorTag = (data[509] << 8 & 0xFF00) | (data[508] & 0xFF);
            if (logService != null) {
                logService.onLog("===storage===current big package data" + receivedPackets
                        + " ,temperature data nums: " + elements + " ,base time1: " + baseTimeRec
                        + " ,base time2: " + DateUtils.formatTime(baseTimeRec) + " ,internal: " + timeTick
                        + " ,battery volume: " + battery
                        + " ,reserved: " + errorTag);
            }
            //电压值回调
            if (listener != null) {
                // Battery is reported once per package, before its records.
                listener.onBatteryVolume(RVMBLEDataService.STORAGE_DATA_BATTERY, battery);
            }
            //再处理每条数据，每条数据占4个字节，两个2字节的温度值
            for (int k = 0; k < elements; k++) {
                //本次数据的时间基准值+间隔*索引号
                int orginalTime = baseTimeRec + k * timeTick;
                // Record k sits at offset 7 + 4k and is stamped base + k × interval; e.g. base
                // 1000, interval 60, k = 2 gives 1120.
                int n = k * 4;//数据索引
                //取出两个温度值，低字节在前。
                int left_window = (data[8 + n]
                        << 8 & 0xFF00) | (data[7 + n] & 0xFF);
                int right_window = (data[10 + n]
                        << 8 & 0xFF00) | (data[9 + n] & 0xFF);
                //处理温度采样
                TemperatureDataUtils.addTemperatureSample(
                        orginalTime, left_window, right_window, this.listener);
                // With a process module each sample goes through update. Only a CTM_SUCCESS result
                // is queried and added as time plus T1; any other result is logged and the record
                // is left out of the array.
                if (process != null) {//如果算法库有
                    int ret = process.update(orginalTime,
                            left_window, right_window);
                    if (ret == CTMProcess.CTM_SUCCESS) {
                        DataInfoEntity de = process.query();
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("time", orginalTime);
                            jo.put("temperature", de.getT1());
                            dataArray.put(jo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "JSON转换异常");
                        }
                    } else {
                        if (logService != null) {
                            logService.onLog("===storage===temperature verify(alg) result error: " + ret);
                        }
                    }
                } else {
                    // Without a process module both raw 16-bit values are emitted as temperature1
                    // and temperature2.
                    Log.e(LOG_TAG, "数据处理模块空指针异常!");
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("time", orginalTime);
                        jo.put("temperature1", left_window);
                        jo.put("temperature2", right_window);
                        dataArray.put(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "添加json对象数据异常");
                    }
                }
            }
        }
        //转换为字符串
        return dataArray.toString();
    }

    //第三步，根据请求头，对此头进行同步请求
    final void requestNextPackage() {
        // A 0xFFFF frame is never written here; it only triggers the completing callback, so the
        // device receives 0xFFFF only through deleteAllData.
        byte[] frame = buildRequestFrame();
        if (frame[0] == (byte) 0xFF && frame[1] == (byte) 0xFF) {
            notifyCompleting();
        } else {
            if (logService != null) {
                logService.onLog("===storage===删除存储数据命令0xFFFF: " + HexUtils.format(frame));
            }
            // The write result comes back in onCharacteristicWrite, which starts the timeout
            // thread for this request.
            writeCharacteristic(gatt, ackCharacteristic, frame);
        }
    }

    //通知数据上传即将完成
    public void notifyCompleting() {
        if (listener != null) {
            listener.onStorageUploadCompleting();
        }
    }

    //开始存储数据的获取，每次上传都从初始状态开始
    public void acknowledge() {
        // Counters are reset so every upload restarts at package 0, counted from the device's
        // start index.
        resetFields();
        if (this.ackCharacteristic != null) {
            // With indication support the header arrives through the descriptor write and a
            // following read, and may also be indicated later; otherwise it is read directly.
            if ((ackCharacteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                enableIndication(gatt, ackCharacteristic);
            } else {
                readCharacteristic(gatt, ackCharacteristic);
            }
        } else {
            Log.e(LOG_TAG, "mAcknowledgeCharacteristic属性为null");
        }
    }

    //删除设备上已经存储的所有数据。
    public void deleteAllData() {
        // finished is set before the write so that the acknowledge write callback reports
        // completion instead of starting a timeout, and any running waitForAck returns.
        finished = true;
        //构造向硬件写进的命令0xFFFF。
        byte val[] = new byte[7];
        // Only bytes 0–1 are set; bytes 2–6 stay 0.
        val[0] = (byte) 0xFF;
        val[1] = (byte) 0xFF;
        if (logService != null) {
            logService.onLog("===storage===删除存储数据命令0xFFFF: " + HexUtils.format(val));
        }
        writeCharacteristic(gatt, ackCharacteristic, val);
    }
}
