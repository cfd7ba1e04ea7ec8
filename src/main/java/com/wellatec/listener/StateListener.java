/*
 * Callback interface with a single parameterless handle method.
 */
package com.wellatec.listener;

public interface StateListener {
	public void handle();
}
