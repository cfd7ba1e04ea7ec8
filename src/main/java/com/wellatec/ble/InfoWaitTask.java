/*
 * Waits on a background thread up to 5 s for a progress status after the info block. On timeout it
 * increments infoRetryCount and resends the block while the count is at most 3; above that it
 * resets the count and reports ERROR_CODE_WAIT_FOR_DATA_STAUS_RESPONSE_ERROR. The resend starts no
 * new wait.
 */
package com.wellatec.ble;

import android.util.Log;

import com.wellatec.callback.RVMFirmwareDataService;

class InfoWaitTask implements Runnable {
	final FirmwareUpdater handler;
	InfoWaitTask(FirmwareUpdater handler){
		this.handler = handler;
	}
	@Override
    public void run() {

        handler.infoWaiting = true;
        if (!handler.waitInfoResponse(FirmwareUpdater.TIMEOUT_MS)) {

            Log.i(FirmwareUpdater.TAG, "等待固件数据属性响应超时,超时次数为: " + handler.timeoutCount);
            handler.infoRetryCount++;

            if(handler.infoRetryCount <= 3){
            	handler.sendFirmwareInfo();
            }else{
            	handler.infoRetryCount = 0;
            	if(handler.firmwareCallback != null){
            		handler.firmwareCallback.onFirmwareError(RVMFirmwareDataService.ERROR_CODE_WAIT_FOR_DATA_STAUS_RESPONSE_ERROR);
            	}
            }

        }
    }
}
