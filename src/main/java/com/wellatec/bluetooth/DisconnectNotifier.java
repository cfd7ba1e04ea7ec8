/*
 * Wraps one mac, so whichever thread runs this Runnable makes the manager's callback call
 * onDisConnect with it.
 */
package com.wellatec.bluetooth;

/**
 * Hands a disconnection to the app's callback; RVMBLEManager runs it on a thread of its own.
 */
class DisconnectNotifier implements Runnable {
    final RVMBLEManager manager;
    final String mac;

    DisconnectNotifier(RVMBLEManager manager, String mac) {
        this.manager = manager;
        this.mac = mac;
    }

    @Override
    public void run() {
        manager.callback.onDisConnect(mac);
    }
}
