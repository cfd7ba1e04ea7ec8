/*
 * Shares one single-thread executor across the program, so every task submitted to it runs one at
 * a time in submission order.
 */
package com.wellatec.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
	public static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
}
