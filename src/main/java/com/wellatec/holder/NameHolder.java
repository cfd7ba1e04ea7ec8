/*
 * Immutable wrapper around one String, exposed through getValue.
 */
package com.wellatec.holder;

public class NameHolder {
	private String value;

	public NameHolder(String str) {
		this.value = str;
	}

	public String getValue() {
		return value;
	}

}
