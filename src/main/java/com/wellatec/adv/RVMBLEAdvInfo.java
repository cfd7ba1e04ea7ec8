/*
 * Holds what is known about one scanned device: its address, its signal strength and the fields
 * decoded from its advertisement. The constructor records the device and its address, then calls
 * parseAdvPack. parseAdvPack splits the raw record, takes the first manufacturer-data byte as a
 * format version, hands the data to the matching AdvEntity parser and copies that parser's results
 * into this object. parseAdvPack is public and can be called again with a new record; only the
 * fields set by the chosen branch are replaced, and the others keep their earlier values.
 */
package com.wellatec.adv;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.wellatec.util.HexUtils;

import java.util.List;

public class RVMBLEAdvInfo {

	private static final String LOG_TAG = "RVMBLEAdvInfo-->";
	private static final boolean DEBUG_ENABLED = true; // 日志输出的开关

	/**
	 * These are the possible values of the first manufacturer-data byte, which parseAdvPack
	 * switches on.
	 */
	public static final int ADV_V0 = 0;
	public static final int ADV_V1 = 1;
	public static final int ADV_V2 = 2;
	public static final int ADV_V3 = 3;
	public static final int ADV_V4 = 4;
	public static final int ADV_V5 = 5;
	public static final int ADV_V6 = 6;
	public static final int ADV_V7 = 7;
	public static final int ADV_V8 = 8;

	private String macNum;// 记录设备的mac地址
	private int oemId;// 记录广播包中oemID
	private byte[] uniqueCodeId;// 记录广播包中唯一标识码
	private int advVersion;// 记录广播包的版本
	private int deviceType = -1;// 记录广播包中设备类型
	private int batteryVolume = -1;// 记录广播中包含的电量
	private int rssi;// 记录广播包的信号强度
	private String serialNum;// 记录广播包序列号
	private BluetoothDevice device;// 记录广播包所有者
	private List temperatures;// 记录广播包中的温度数据

	public RVMBLEAdvInfo(BluetoothDevice device, byte[] scanRecord, int rssi) {
		this.device = device;
		// device must be non-null. The address is read once here, and parseAdvPack never changes
		// it.
		macNum = device.getAddress();
		parseAdvPack(rssi, scanRecord);
	}

	public void parseAdvPack(int rssi, byte[] scanRecord) {
		// RSSI is stored before any check, so it is updated even when the record cannot be
		// decoded.
		this.rssi = rssi;
		if (DEBUG_ENABLED) {
			Log.d(LOG_TAG, "original advInfo: " + HexUtils.toHexString(scanRecord));
		}

		ScanRecord packet = new ScanRecord(scanRecord);
		byte[] manufacturerData = packet.getManufacturerData();

		if (manufacturerData == null || manufacturerData.length == 0) {
			Log.e(LOG_TAG, "没有自定义的厂商数据类型");
			return;
		}

		// The byte is compared as a signed value, so only 0..8 can reach a case; negative or
		// larger values go to default.
		switch (manufacturerData[0]) {
		case ADV_V0:
			// V0 and V1 read the whole raw record at fixed offsets, while the later formats read
			// from the split ScanRecord sections.
			AdvEntityV0 advEntityV0 = AdvEntityV0.fromBytes(scanRecord);
			if (advEntityV0 == null) {
				return;
			}

			uniqueCodeId = advEntityV0.getIdentifyConnect();
			oemId = advEntityV0.getOemId();
			serialNum = advEntityV0.getSerialNumber();
			break;
		case ADV_V1:
			AdvEntityV1 advEntityV1 = AdvEntityV1.fromBytes(scanRecord);
			if (advEntityV1 == null) {
				return;
			}
			uniqueCodeId = advEntityV1.getIdentifyConnect();
			oemId = advEntityV1.getOemId();
			break;
		case ADV_V2:
			AdvEntityV2 advEntityV2 = AdvEntityV2.fromPacket(packet);
			if (advEntityV2 == null) {
				return;
			}
			uniqueCodeId = advEntityV2.getUniqueCodeId();
			serialNum = advEntityV2.getSerialNum();
			oemId = advEntityV2.getOemId();
			break;
		// V3, V5 and unknown versions decode nothing, but advVersion is still recorded below.
		case ADV_V3:
			break;
		case ADV_V4:
			AdvEntityV4 advEntityV4 = AdvEntityV4.parse(packet);
			if (advEntityV4 == null) {
				return;
			}
			uniqueCodeId = advEntityV4.getManufactureDataUniqueID();
			serialNum = advEntityV4.getManufactureDataSN();
			deviceType = advEntityV4.getManufactureDataDeviceType();
			oemId = advEntityV4.getManufactureDataOemID();
			batteryVolume = advEntityV4.getManufactureDataBattery();
			break;
		case ADV_V5:
			break;
		case ADV_V6:
			AdvEntityV6 advEntityV6 = AdvEntityV6.parse(packet);
			if (advEntityV6 == null) {
				return;
			}

			if (DEBUG_ENABLED) {
				Log.e(LOG_TAG, advEntityV6.toString());
			}

			serialNum = advEntityV6.getManufactureDataSN();
			deviceType = advEntityV6.getManufactureDataDeviceType();
			batteryVolume = advEntityV6.getManufactureDataBattery();
			uniqueCodeId = advEntityV6.getManufactureDataUniqueID();
			break;
		case ADV_V7:
			AdvEntityV7 advEntityV7 = AdvEntityV7.parse(packet);
			if (advEntityV7 == null) {
				if (DEBUG_ENABLED) {
					Log.e(LOG_TAG, "解析后的广播包版本7为null");
				}
				return;
			}

			if (DEBUG_ENABLED) {
				Log.e(LOG_TAG, advEntityV7.toString());
			}

			uniqueCodeId = advEntityV7.getUniqueID();
			List temperature = advEntityV7.getTemperatures();
			if (DEBUG_ENABLED) {
				Log.e(LOG_TAG, "广播包中解析后的温度数据为: " + temperature);
			}

			this.temperatures = temperature;
			break;

		case ADV_V8:
			AdvEntity advEntity = AdvEntity.parse(packet);
			if (advEntity == null) {
				if (DEBUG_ENABLED) {
					Log.e(LOG_TAG, "解析后的广播包版本8为null");
				}
				return;
			}

			serialNum = advEntity.getSerialNumber();
			// Version 8 maps its own fields onto the shared ones: status fills deviceType,
			// hardware version fills batteryVolume and product id fills oemId.
			deviceType = advEntity.getStatus();
			batteryVolume = advEntity.getHardwareVersion();
			oemId = advEntity.getProductId();
			uniqueCodeId = advEntity.getDeviceId();
			List tstemps = advEntity.getTemperatures();
			if (DEBUG_ENABLED) {
				Log.e(LOG_TAG, "广播包中解析后的温度数据为: " + tstemps);
			}

			this.temperatures = tstemps;
			break;
		default:
			break;
		}

		// This line is reached only when no parser returned null. An early return leaves
		// advVersion at its earlier value, which is 0 for a new object. A byte such as 0xF0 is
		// stored as -16.
		advVersion = manufacturerData[0];
	}

	public byte[] getUniqueCodeID() {
		return uniqueCodeId;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public int getOemId() {
		return oemId;
	}

	public String getMacNum() {
		return macNum;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public int getAdvVersion() {
		return advVersion;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getRssi() {
		return rssi;
	}

	public int getBatteryVolume() {
		return batteryVolume;
	}

	public List getTemperatures() {
		return temperatures;
	}

}
