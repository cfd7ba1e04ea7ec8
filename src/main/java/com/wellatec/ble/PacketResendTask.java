/*
 * Sends the missing packets of one chunk, then waits up to 5 s for a valid status; if none clears
 * dataWaiting, it reads the status characteristic, and that result goes through handleStatus
 * again.
 */
package com.wellatec.ble;

import android.util.Log;

class PacketResendTask implements Runnable {

	final FirmwareUpdater handler;
	final StatusInfo status;

	PacketResendTask(FirmwareUpdater handler, StatusInfo status) {
		this.handler = handler;
		this.status = status;
	}

	@Override
	public void run() {
		handler.dataWaiting = true;
		handler.sendMissingPackets(status);

		if (!handler.waitDataResponse(FirmwareUpdater.TIMEOUT_MS)) {
			handler.readCharacteristic(handler.gatt, handler.statusCharacteristic);
			Log.e(FirmwareUpdater.TAG,"等待固件数据内容的响应超时触发");
		}

	}
}
