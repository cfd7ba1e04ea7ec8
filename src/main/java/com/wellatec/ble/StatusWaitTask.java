/*
 * Waits up to 5 s for a valid status to clear statusWaiting, and otherwise reads the status
 * characteristic once.
 */
package com.wellatec.ble;

class StatusWaitTask implements Runnable {
	final FirmwareUpdater handler;
	StatusWaitTask(FirmwareUpdater handler){
		this.handler = handler;
	}
    @Override
    public void run() {
        handler.statusWaiting = true;
        if (!handler.waitStatusResponse(FirmwareUpdater.TIMEOUT_MS)) {
            handler.readCharacteristic(handler.gatt, handler.statusCharacteristic);
        }
    }
}
