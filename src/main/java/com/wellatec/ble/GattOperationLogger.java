/*
 * Formats failure and timeout messages for BLE GATT operations and sends each one to two outputs.
 * The detailed line goes to the optional RVMBLELogService and is skipped when that service is
 * null. A shorter line always goes to the Android error log under this class's name. Callers pass
 * an operation label, the log service and the characteristic UUID. Nothing is kept between calls,
 * so the methods are independent and need no particular order.
 */
package com.wellatec.ble;

import android.util.Log;

import com.wellatec.log.RVMBLELogService;

import java.util.UUID;

/**
 * Declares no abstract methods, so a subclass gets every logger without overriding anything.
 */
public abstract class GattOperationLogger {
  private static final String TAG = GattOperationLogger.class.getName();

  /**
   * The id is dereferenced unconditionally, so a null UUID throws NullPointerException even when
   * logService is null.
   */
  public void logTimeout(String operation, RVMBLELogService logService, UUID id) {
    if (logService != null) {
      logService.onLog("====timeout====" + operation + " request " + id.toString() + " time out!");
    }
    Log.e(TAG, "request " + id.toString() + " time out!");
  }

  public void logWriteFailure(String operation, RVMBLELogService logService, UUID id) {
    if (logService != null) {
      logService.onLog("==" + operation + "==write operation failed===" + id.toString() + " operation failed!");
    }
    Log.e(TAG, "write " + id.toString() + " operation failed!");
  }

  /**
   * status is the raw GATT status code from the callback, appended as errorCode in both outputs.
   */
  public void logWriteResponseFailure(String operation, RVMBLELogService logService, UUID id, int status) {
    if (logService != null) {
      logService.onLog("==" + operation + "====write response failed====write " + id.toString() + " response failed!" + " ,errorCode: "
              + status);
    }
    Log.e(TAG, "write " + id.toString() + " response failed!" + " ,errorCode: " + status);
  }

  public void logReadFailure(String operation, RVMBLELogService logService, UUID id) {
    if (logService != null) {
      logService.onLog("==" + operation + "====read operation failed====read " + id.toString() + " operation failed!");
    }
    Log.e(TAG, "read " + id.toString() + " operation failed!");
  }

  /**
   * Unlike the other methods, this one takes no operation label, so its message cannot say which
   * operation failed.
   */
  public void logReadResponseFailure(RVMBLELogService logService, UUID id, int status) {
    if (logService != null) {
      logService.onLog("====read response failed====read " + id.toString() + " response failed!" + " ,errorCode: " + status);
    }
    Log.e(TAG, "read " + id.toString() + " response failed!" + " ,errorCode: " + status);
  }

  /**
   * info carries a free-text reason rather than a status code, such as which step of the enable
   * sequence returned false.
   */
  public void logNotifyFailure(String operation, RVMBLELogService logService, UUID id, String info) {
    if (logService != null) {
      logService.onLog("==" + operation + "===set notify or indicate failed====read " + id.toString() +
              " operation failed!" + " ,info: " + info);
    }
    Log.e(TAG, "set notify or indicate " + id.toString() + " operation failed!" + " ,info: " + info);
  }

  public void logEnableNotifyFailure(String operation, RVMBLELogService logService, UUID id, int status) {
    if (logService != null) {
      logService.onLog("==" + operation + "===enable notify or indicate failed====read " + id.toString() +
              " response failed!" + " ,errorCode: " + status);
    }
    Log.e(TAG, "enable notify or indicate " + id.toString() + " response failed!" + " ,errorCode: " + status);
  }
}
