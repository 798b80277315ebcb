/*
 * Holds a method key paired with a string value; the fields are package-private, so classes in the
 * same package can read them without the getters.
 */
package com.midevan.community.model;

public class NotificationRule {
	String methodKey;
	String value;
	public String getMethodKey() {
		return methodKey;
	}
	public void setMethodKey(String methodKey) {
		this.methodKey = methodKey;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
