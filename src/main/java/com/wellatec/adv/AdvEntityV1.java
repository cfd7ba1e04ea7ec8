/*
 * Decodes a raw advertising record that has the version 0 layout but carries a six-byte MAC
 * address instead of a serial. fromBytes copies a 16-byte identifier, reads a little-endian OEM id
 * and a 20-byte name, and turns the MAC bytes into hex text. It then fills a new object through
 * the setters; null input or fewer than 53 bytes gives null.
 */
package com.wellatec.adv;

import com.wellatec.util.HexUtils;

import java.util.Arrays;

public class AdvEntityV1 {

	private static final String LOG_TAG = "AdvEntity_V1";

	private static final int HEADER_LENGTH = 7;
	private static final int UUID_LENGTH = 16;

	private static final int MAC_OFFSET = 23;
	private static final int MAC_LENGTH = 6;

	private static final int USER_NAME_OFFSET = 34;
	private static final int USER_NAME_LENGTH = 20;

	private int oemId = -1;
	private String macAddress;
	private byte[] identifyConnect;
	private String userName;

	public static AdvEntityV1 fromBytes(byte[] data) {
		if (data == null || data.length < USER_NAME_OFFSET - 1 + USER_NAME_LENGTH) {
			return null;
		}

		byte[] uniqueId = new byte[UUID_LENGTH];
		// HEADER_LENGTH - 1 = 6, so the identifier takes indices 6..21.
		System.arraycopy(data, HEADER_LENGTH - 1, uniqueId, 0, UUID_LENGTH);

		// Byte 28 is the low half and byte 29 the high half. The 0xFF masks keep a negative byte
		// from spreading its sign, so the value stays within 0..65535.
		int oemID = ((data[29] << 8) & 0xFF00 | (0xFF & data[28]));

		String userName = new String(data, USER_NAME_OFFSET - 1, USER_NAME_LENGTH);

		byte[] macBytes = new byte[MAC_LENGTH];
		// Like the other offsets, counted from 1, so this reads bytes 22..27, just before the OEM id.
		System.arraycopy(data, MAC_OFFSET - 1, macBytes, 0, MAC_LENGTH);

		String macStr = HexUtils.toHexString(macBytes);

		AdvEntityV1 advEntity = new AdvEntityV1();
		advEntity.setIdentifyConnect(uniqueId);
		advEntity.setMacAddress(macStr);
		advEntity.setOemId(oemID);
		advEntity.setUserName(userName);

		return advEntity;
	}

	public int getOemId() {
		return oemId;
	}

	public void setOemId(int oemId) {
		this.oemId = oemId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String mac) {
		this.macAddress = mac;
	}

	public byte[] getIdentifyConnect() {
		return identifyConnect;
	}

	public void setIdentifyConnect(byte[] identifyConnect) {
		this.identifyConnect = identifyConnect;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "AdvEntity_V1{" +
				"oemID=" + oemId +
				", mac='" + macAddress + '\'' +
				", identifyConnect=" + Arrays.toString(identifyConnect) +
				", userName='" + userName + '\'' +
				'}';
	}

}
