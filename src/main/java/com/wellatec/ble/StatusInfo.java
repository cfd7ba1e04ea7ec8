/*
 * Holds one parsed status message: the status code, the received offset, the bit mask of received
 * packets in the current chunk and the carried CRC; FirmwareUpdater.parseStatus fills it and
 * PacketResendTask receives it.
 */
package com.wellatec.ble;

class StatusInfo {
	final FirmwareUpdater handler;
	StatusInfo(FirmwareUpdater handler){
		this.handler = handler;
	}
	/** 接收的状态 */
    public int status;
    /** 已经接收到的字节数 */
    public long receivedBytes;
    /** 是否接收过该数据包 */
    public long receivedMask;
    /** 校验码 */
    public int crc;

    @Override
    public String toString() {

        return "StatusInfo [status=" + status + ", hasReceivedByte=" + receivedBytes + ", hasReceivedPackageMask="
                + receivedMask + ", crc=" + crc + "]";

    }

}
