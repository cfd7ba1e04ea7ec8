package com.wellatec.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.wellatec.log.RVMBLELogService;
import com.wellatec.util.ExecutorHolder;

/**
 * 发送数据的抽象类
 */
public abstract class BleGattHandler extends GattOperationLogger {
	/** 日志标志位 */
	static final String TAG = BleGattHandler.class.getName();
	/** 是否输出日志信息 */
	private static final boolean DEBUG_LOG = false;
	/** 操作的超时时间 */
	static final int OPERATION_TIMEOUT_MS = 4000;
	/** 操作的标志位 */
	static volatile boolean operationPending = false;
	/** 日志输出的服务 */
	protected RVMBLELogService logService;

	/**
	 * 开始操作
	 */
	public abstract void startOperation();

	/**
	 * 设置日志的输出
	 * 
	 * @param logService
	 *            ： 日志输出的服务
	 */
	public void setLogService(RVMBLELogService logService) {
		this.logService = logService;
	}

	/**
	 * 读取特征的属性
	 * 
	 * @param gatt
	 *            : BLE连接的对象
	 * @param characteristic
	 *            ：读服务特征
	 */
	public void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Each GATT request runs as a task on ExecutorHolder.EXECUTOR and waits there for its
		// callback, which keeps the calling thread free.
		new RequestTask(this, new ReadCharacteristicTask(this, gatt, characteristic)).executeOnExecutor(ExecutorHolder.EXECUTOR);
	}

	/**
	 * 写特征的属性
	 * 
	 * @param gatt
	 *            : BLE连接的对象
	 * @param c
	 *            ：写服务特征
	 * @param value
	 *            : 需要写的内容
	 */
	public void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
		new RequestTask(this, new WriteCharacteristicTask(this, gatt, c, value)).executeOnExecutor(ExecutorHolder.EXECUTOR);
	}

	/**
	 * 写特征的属性
	 * 
	 * @param gatt
	 *            : BLE连接的对象
	 * @param c
	 *            ：写服务特征
	 * @param value
	 *            : 需要写的内容
	 */
	public void writeCharacteristicNoResponse(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
		new RequestTask(this, new WriteCharacteristicNoResponseTask(this, gatt, c, value)).executeOnExecutor(ExecutorHolder.EXECUTOR);
	}

	/**
	 * 交给具体子类进行实现
	 * 
	 * @param gatt
	 *            : BLE连接的对象
	 * @param characteristic
	 *            ： 特征的UUID
	 */
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// implemented in the subclasses
	}

	/**
	 * 特征读取的回调
	 * 
	 * @param gatt
	 *            ： BLE的连接对象
	 * @param characteristic
	 *            ： 读取的特征
	 * @param status
	 *            ： 读取特征返回的状态，用于判断操作是否成功
	 */
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Clears the static operationPending flag shared by every handler, which ends the wait in
		// the task that issued this read. Overriding classes must call super.
		operationPending = false;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			logReadResponseFailure(logService, characteristic.getUuid(), status);
		}
	}

	/**
	 * 写特征的回调
	 * 
	 * @param gatt
	 *            ： BLE的连接对象
	 * @param characteristic
	 *            ： 写的特征
	 * @param status
	 *            ： 写特征的状态
	 */
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Releases writes the same way, including no-response writes, whose tasks also wait on
		// this flag.
		operationPending = false;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			logWriteResponseFailure("onCharacteristicWrite", logService, characteristic.getUuid(), status);
		}
	}

	/**
	 * notify指 当固件数据发生变化时会给外部一个通知
	 * 
	 * @param gatt
	 *            ： BLE的连接对象
	 * @param desc
	 *            ： 特征的描述属性
	 * @param status
	 *            ： 写描述属性时的回调状态，用于判断是否成功
	 */
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
		// Descriptor writes release operationPending the same way.
		operationPending = false;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			logEnableNotifyFailure("onDescriptorWrite", logService, desc.getUuid(), status);
		}
	}

	/**
	 * 使能 notify指令
	 * 
	 * @param gatt
	 *            : BLE的连接对象
	 * @param c
	 *            : 需要使能的特征
	 */
	public void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
		new RequestTask(this, new NotifyEnableTask(this, gatt, c)).executeOnExecutor(ExecutorHolder.EXECUTOR);
	}

	/**
	 * 使能 indicate指令: writes ENABLE_INDICATION_VALUE (IndicateEnableTask); the real-time
	 * temperature and indicating acknowledge characteristics are turned on this way.
	 * 
	 * @param gatt
	 *            : BLE的连接对象
	 * @param c
	 *            : 需要使能的特征
	 */
	public void enableIndication(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
		new RequestTask(this, new IndicateEnableTask(this, gatt, c)).executeOnExecutor(ExecutorHolder.EXECUTOR);
	}

	/**
	 * Polls operationPending every 10 ms; with 4000 it sleeps at most 399 times. False means the
	 * flag was still set when the ticks ran out. Below 20 ms it returns false at once.
	 */
	boolean waitForCompletion(String operation, int timeoutMs) {
		int max = timeoutMs / 10;
		while (--max > 0 && operationPending) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return max > 0;
	}
}
