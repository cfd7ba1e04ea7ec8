/*
 * Callback contract that receives each log line as a single string.
 */
package com.wellatec.log;

public interface RVMBLELogService {
	void onLog(String log);
}
