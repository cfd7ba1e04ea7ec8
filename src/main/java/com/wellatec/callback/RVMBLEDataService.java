/*
 * Declares the callbacks a BLE thermometer client implements to receive device information, the
 * user UUID, temperature data, battery readings and the steps of a stored-data upload. Nothing in
 * these types dispatches the calls. One caller appears in the utilities:
 * TemperatureDataUtils.addTemperatureSample collects two processed samples and hands them to
 * onWellatecInfo as a single 16-byte AES block, stamped with the second sample's time.
 */
package com.wellatec.callback;

/**
 * 
 * <div class="zh">蓝牙数据服务回调接口
 * <pre>
 * 设备信息：onDeviceManufacturerName、onDeviceHardwareRev、onDeviceModelNum、onDeviceSerialNumber、onDeviceFirmwareRev
 * 用户信息：onRetrieveUserUUID
 * 测温数据：onRealtimeTemperature、onWellatecInfo
 * 电池信息：onBatteryVolume
 * 存储数据上传：onStorageUploadDataSize、onStorageUploadData、onStorageUploadProgress、onStorageUploadCompleting与onStorageUploadCompleted
 * </pre>
 * </div>
 * 
 * <div class="ja">BLEデータサービスのコールバックインターフェース</div>
 */
public interface RVMBLEDataService {
	/**
	 * 
	 * <div class="zh">检查存储数据完成上传</div>
	 * 
	 * <div class="ja">保存データ更新チェック完了</div>
	 */
	public static final int CHECK_STORAGE_DATA_UPLOAD = 1;
	/**
	 * 
	 * <div class="zh">检查固件完成下载</div>
	 * 
	 * <div class="ja">ファームウェア更新チェック完了</div>
	 */
	public static final int CHECK_FIRMWARE_DOWNLOAD = 2;
	/**
	 * 
	 * <div class="zh">实时测温过程中的电池信息</div>
	 * 
	 * <div class="ja">リアルタイム測定中のバッテリー情報</div>
	 */
	public static final int REAL_TIME_BATTERY = 3;
	/**
	 * 
	 * <div class="zh">数据存储过程中的电池信息</div>
	 * 
	 * <div class="ja">データ保存中のバッテリー情報</div>
	 */
	public static final int STORAGE_DATA_BATTERY = 4;
	/**
	 * 
	 * <div class="zh">实时上报温度数据</div>
	 * 
	 * <div class="ja">リアルタイム報告の温度データ</div>
	 * @param time 
	 * @param processedTemperature1 
	 * @param processedTemperature2 
	 */
	public void onRealtimeTemperature(int time, int processedTemperature1, int processedTemperature2);
	
	/**
	 * Deprecated variant that takes an extra raw temperature argument placed between the two
	 * processed values. Implementations must still define it, because an interface method has no
	 * body here.
	 */
	@Deprecated
	public void onRealtimeTemperature1(int time, int processedTemperature1, int temperature, int processedTemperature2);

	/**
	 * 
	 * <div class="zh">RPM业务数据</div>
	 * 
	 * <div class="ja">RPMサービスデータ</div>
	 * @param time 
	 * @param data RPM业务数据
	 */
	public void onWellatecInfo(int time, byte[] data);

	/**
	 * The device-information callbacks each pass one string exactly as the caller supplies it;
	 * none of them is parsed or checked in this interface.
	 */
	public void onDeviceManufacturerName(final String rvm_device_manufacturer_name);
	public void onDeviceHardwareRev(final String rvm_device_hardware_rev);

	public void onDeviceModelNum(final String rvm_device_model_num);

	public void onDeviceSerialNumber(final String serial_number);

	public void onDeviceFirmwareRev(final String firmware_revision_str);
	/**
	 * Announces how many chunks a stored-data upload holds; onStorageUploadProgress later reports
	 * a current chunk against a total.
	 */
	public void onStorageUploadDataSize(int chunk_num);
	/**
	 * 
	 * <div class="zh">{@hide} onStorageUploadData 接收设备上传的一批数据</div>
	 * 
	 * <div class="ja">{@hide} onStorageUploadData デバイスからアップロードされたデータを受信しました。</div>
	 * @param jsonData 一批数据的JSON格式的数据
	 */
	public void onStorageUploadData(String jsonData);
	/**
	 * Progress is given as two chunk counts rather than a percentage, so the implementer computes
	 * any ratio itself.
	 */
	public void onStorageUploadProgress(int current_chunk, int total_chunk);
	public void onStorageUploadCompleting();
	public void onStorageUploadCompleted();
	public void onRetrieveUserUUID(final String userUUid);
	public void onBatteryVolume(int type, int volume);

}
