/*
 * Turns a raw advertising record into an object by reading fixed byte positions: a 16-byte
 * identifier, a 20-byte user name, a hex serial and a two-byte OEM id. fromBytes creates the
 * object, fills it through the setters and returns null when the array is missing or too short.
 */
package com.wellatec.adv;

import com.wellatec.util.HexUtils;

import java.util.Arrays;

public class AdvEntityV0 {

	private static final String LOG_TAG = "AdvEntity_V0";

	private static final int HEADER_LENGTH = 7;
	private static final int UUID_LENGTH = 16;

	private static final int USER_NAME_OFFSET = 34;
	private static final int USER_NAME_LENGTH = 20;

	private static final int SERIAL_OFFSET = 22;
	private static final int SERIAL_LENGTH = 7;

	private int oemId = -1;
	private String serialNumber; // 序列号
	private byte[] identifyConnect;
	private String userName;

	public static AdvEntityV0 fromBytes(byte[] data) {
		// Offsets count from 1, so the last name byte is index 33 + 20 - 1 = 52 and at least 53
		// bytes are needed. Shorter input returns null rather than throwing an index exception.
		if (data == null || data.length < USER_NAME_OFFSET - 1 + USER_NAME_LENGTH) {
			return null;
		}

		byte[] uniqueId = new byte[UUID_LENGTH];
		System.arraycopy(data, HEADER_LENGTH - 1, uniqueId, 0, UUID_LENGTH);

		// Decoded with the platform default charset; all 20 bytes are kept, including any zero
		// bytes.
		String userName = new String(data, USER_NAME_OFFSET - 1, USER_NAME_LENGTH);

		String serialNum = HexUtils.toHexString(data, SERIAL_OFFSET, SERIAL_LENGTH);

		// Little-endian: byte 28 is the low half and byte 29 the high half. Masking stops sign
		// extension, so 0x34 and 0x12 give 0x1234 = 4660, and the result always lies in 0..65535.
		int oemID = ((data[29] << 8) & 0xFF00 | (0xFF & data[28]));

		AdvEntityV0 advEntity = new AdvEntityV0();
		advEntity.setIdentifyConnect(uniqueId);
		advEntity.setSerialNumber(serialNum);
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

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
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
		return "AdvEntity_V0{" +
				"oemID=" + oemId +
				", SN='" + serialNumber + '\'' +
				", identifyConnect=" + Arrays.toString(identifyConnect) +
				", userName='" + userName + '\'' +
				'}';
	}

}
