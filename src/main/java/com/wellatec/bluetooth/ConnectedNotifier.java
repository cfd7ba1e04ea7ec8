/*
 * Wraps one mac and its peripheral, so whichever thread runs this Runnable makes the manager's
 * callback call onConnect with them.
 */
package com.wellatec.bluetooth;

/**
 * Hands a new connection to the app's callback; RVMBLEManager runs it on a thread of its own.
 */
class ConnectedNotifier implements Runnable {
    final RVMBLEManager manager;
    final String mac;
    final RVMBLEPeripheral peripheral;

    ConnectedNotifier(RVMBLEManager manager, String mac, RVMBLEPeripheral peripheral) {
        this.manager = manager;
        this.mac = mac;
        this.peripheral = peripheral;
    }

    @Override
    public void run() {
        manager.callback.onConnect(mac, peripheral);
    }
}
