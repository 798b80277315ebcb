/*
 * Holds a single compile-time switch, ENABLE_TEST, set to true.
 */
package com.midevan.kidfolio.model;

public class Constants {
	
	public static final boolean ENABLE_TEST = true;
	
	public Constants() {
	}
	
}
