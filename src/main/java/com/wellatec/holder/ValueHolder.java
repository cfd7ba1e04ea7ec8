/*
 * Immutable wrapper around one String, exposed through getValue.
 */
package com.wellatec.holder;

public class ValueHolder {
	private String value;

	public ValueHolder(String str) {
		this.value = str;
	}

	public String getValue() {
		return value;
	}

}
