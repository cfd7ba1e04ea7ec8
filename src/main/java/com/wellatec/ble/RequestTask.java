/*
 * Runs one Runnable, such as an enable task, on an AsyncTask background thread.
 */
package com.wellatec.ble;

import android.os.AsyncTask;

class RequestTask extends AsyncTask<Void, Void, Void> {
  private Runnable task;
  final BleGattHandler owner;

  public RequestTask(final BleGattHandler owner, Runnable task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // Any exception is caught, printed and logged with a fixed message, so the task always
    // finishes by returning null.
    try {
      task.run();
    } catch (Exception e) {
      e.printStackTrace();
      if (owner.logService != null) {
        owner.logService.onLog("===ble request exception====");
      }
    }
    return null;
  }
}
