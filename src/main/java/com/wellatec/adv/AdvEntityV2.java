/*
 * Builds a device description from an advertisement that has already been split into sections,
 * with the flags, service data, local name and manufacturer data each feeding fixed fields.
 * fromPacket checks each section in turn. At the first section that is absent or too short it logs
 * and returns null. Only after every check passes does it create the entity and set all eight
 * fields, so a caller never receives a partly filled object. Numeric fields start at -1 and keep
 * that value unless a setter changes it.
 */
package com.wellatec.adv;

import android.util.Log;

import com.wellatec.util.HexUtils;

public class AdvEntityV2 {

	private static final String LOG_TAG = "AdvEntity_V2";
	
	private static final int NAME_LENGTH = 7;
	
	private int advType = -1;//type field  of adv pack.
	private int batteryVolume = -1;//Battery power of the device.
	private int deviceType = -1;//Device type.
	private int deviceVersion = -1;//Device version.
	private byte[] uniqueCodeId;// 唯一标识码
	private String serialNum;//serial number field.
	private int oemId = -1;//manufacture id field
	private String localName;//local name field
	
	public int getAdvType() {
		return advType;
	}

	public void setAdvType(int advType) {
		this.advType = advType;
	}

	public int getBatteryVolume() {
		return batteryVolume;
	}

	public void setBatteryVolume(int batteryVolume) {
		this.batteryVolume = batteryVolume;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(int deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public byte[] getUniqueCodeId() {
		return uniqueCodeId;
	}

	public void setUniqueCodeId(byte[] id) {
		this.uniqueCodeId = id;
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

	public void setOemId(int oemId) {
		this.oemId = oemId;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}
	
	public static AdvEntityV2 fromPacket(ScanRecord packet){
		if(packet == null){
			Log.e(LOG_TAG, "传入的广播参数信息为null");
			return null;
		}
		
		byte[] flags = packet.getFlags();
		if(flags == null || flags.length < 1){
			Log.e(LOG_TAG, "解析后的广播类型数据为null");
			return null;
		}
		// The byte is widened to int when set, so a flags byte of 0x80 is stored as -128.
		byte advType = flags[0];
		
		byte[] serviceData = packet.getServiceData();
		if(serviceData == null || serviceData.length < 5){
			Log.e(LOG_TAG, "解析后的服务数据为null");
			return null;
		}
		// Service data bytes 0..1 and 2..3 are little-endian 16-bit values: bytes 0x05 then 0x01
		// give a device type of 0x0105 = 261.
		int deviceType = ((serviceData[1] << 8) & 0xff00 | (serviceData[0] & 0xff));
		int deviceVersion = ((serviceData[3] << 8) & 0xff00 | (serviceData[2] & 0xff));
		// This is a single signed byte, so battery readings above 127 come out negative.
		byte batteryVolume = serviceData[4];
		
		byte[] name = packet.getLocalName();
		if(name == null){
			Log.e(LOG_TAG, "解析后的localName为null");
			return null;
		}
		// The name is stored as hex text of its raw bytes, not as decoded characters.
		String localName = HexUtils.toHexString(name, 0, name.length);
		
		byte[] manufacturerData = packet.getManufacturerData();
		if(manufacturerData == null || manufacturerData.length < 26){
			Log.e(LOG_TAG, "解析后的厂商自定义数据为null");
			return null;
		}
		// Manufacturer byte 0 is skipped. The identifier is bytes 1..16, the serial is 7 bytes
		// from 17 (17..23) and the OEM id is bytes 24..25, so 26 bytes is the minimum.
		byte[] uniqueId = new byte[16];
		System.arraycopy(manufacturerData, 1, uniqueId, 0, 16);
		String serialNum = HexUtils.toHexString(manufacturerData, 17, NAME_LENGTH);
		int oemId = ((manufacturerData[25] << 8) & 0xff00 | (manufacturerData[24] & 0xff));
		
		AdvEntityV2 entity = new AdvEntityV2();
		entity.setAdvType(advType);
		entity.setBatteryVolume(batteryVolume);
		entity.setDeviceType(deviceType);
		entity.setDeviceVersion(deviceVersion);
		entity.setLocalName(localName);
		entity.setOemId(oemId);
		entity.setSerialNum(serialNum);
		entity.setUniqueCodeId(uniqueId);
		return entity;
	}

}
