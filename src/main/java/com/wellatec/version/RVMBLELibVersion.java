/*
 * Holds the library's build identifiers as public string constants.
 */
package com.wellatec.version;

public class RVMBLELibVersion {

	/**
	 * SVN 版本号
	 */
	public static final String SVN_VERSION = "2886";

	/**
	 * 基线版本号
	 */
	public static final String BASE_VERSION = "1.2";
}
