/*
 * Runs on its own thread after each acknowledge write and, if no package completes within
 * ACK_TIMEOUT_MS, either re-requests it or skips it, reading and updating DataStorageUploader's
 * package-private counters and buffers directly.
 */
package com.wellatec.ble;

class StorageTimeoutTask implements Runnable {
    final DataStorageUploader mHandler;

    StorageTimeoutTask(DataStorageUploader storageHandler) {
        this.mHandler = storageHandler;
    }

    @Override
    public void run() {
        //等待5s
        if (!mHandler.waitForAck(DataStorageUploader.ACK_TIMEOUT_MS)) {
            mHandler.timeoutCount++;
            mHandler.errorCount++;
            if (mHandler.logService != null) {
                mHandler.logService.onLog("===storage===current big package "
                        + mHandler.receivedPackets + " ,timeout times: " + mHandler.timeoutCount);
            }
            // The first three timeouts re-request the same package, whose frame lists the chunks
            // already buffered; the fourth clears the buffers and moves past it, counting it
            // toward progress.
            if (mHandler.timeoutCount <= DataStorageUploader.MAX_RETRY) {
                mHandler.requestNextPackage();
            } else {
                mHandler.timeoutCount = 0;
                mHandler.retryCount = 0;
                if (mHandler.logService != null) {
                    mHandler.logService.onLog("===storage===current big package " + mHandler.receivedPackets
                            + " ,timeout times exceed" + DataStorageUploader.MAX_RETRY
                            + "times，request next big package data");
                }
                mHandler.bufferPrimary.clear();
                mHandler.bufferSecondary.clear();
                mHandler.receivedPackets++;
                mHandler.reportProgress(mHandler.receivedPackets, mHandler.crcFailures, mHandler.errorCount);
                mHandler.requestNextPackage();
            }
        } else {//如果请求到数据的话，超时次数清零。
            // A completed package or a finished transfer resets the timeout count.
            mHandler.timeoutCount = 0;
        }
    }
}
