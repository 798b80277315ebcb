/*
 * Holds one shipping address. It builds two outputs from the fields: the request body for the
 * server and a text block for display. toJSON writes the fields under snake_case keys inside an
 * "address" wrapper. toMultilineString combines the parts with join and skips blank lines with
 * appendLine.
 */
package com.midevan.commerce.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipping address. A null id means it was never saved on the server.
 */
public class Address {

	String	id;
	String	firstName;
	String	lastName;
	String	address1;
	String	address2;
	String	city;
	String	stateName;
	String	postalCode;
	String	phone;
	/**
	 * Serialized under the key "default".
	 */
	boolean	isDefault;

	public Address() {
	}

	/**
	 * Wrapped as {"address": {...}}, like Order.toJSON wraps its fields.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject zEntityJSON = new JSONObject();
		// JSONObject.put with a null value removes the key, so an unsaved address, and any other
		// null string field, is left out of the JSON.
		zEntityJSON.put("id", id);
		zEntityJSON.put("first_name", firstName);
		zEntityJSON.put("last_name", lastName);
		zEntityJSON.put("address1", address1);
		zEntityJSON.put("address2", address2);
		zEntityJSON.put("city", city);
		zEntityJSON.put("state_name", stateName);
		zEntityJSON.put("postal_code", postalCode);
		zEntityJSON.put("phone", phone);
		zEntityJSON.put("default", isDefault);

		JSONObject zJSON = new JSONObject();
		zJSON.put("address", zEntityJSON);
		return zJSON;
	}

	/**
	 * Name, street lines, "city, state zip" and phone, one per line; empty parts are skipped.
	 */
	public String toMultilineString() {
		StringBuffer zBuf = new StringBuffer();
		appendLine(zBuf, join(firstName, " ", lastName));
		appendLine(zBuf, address1);
		appendLine(zBuf, address2);
		// The inner join runs first. For example, city "Austin", state "TX" and zip "78701" give
		// "Austin, TX 78701"; with an empty city the result is "TX 78701".
		appendLine(zBuf, join(join(city, ", ", stateName), " ", postalCode));
		appendLine(zBuf, phone);
		return zBuf.toString();
	}

	private static String join(String aFirst, String aSeparator, String aSecond) {
		// When the first part is empty, the second is returned as is, even if it is null;
		// appendLine then drops it.
		if (aFirst == null || aFirst.length() == 0) return aSecond;
		if (aSecond == null || aSecond.length() == 0) return aFirst;
		return aFirst + aSeparator + aSecond;
	}

	private static void appendLine(StringBuffer aBuf, String aLine) {
		// Lines that are only whitespace are skipped. Every kept line ends with a newline, so an
		// address with no parts yields "".
		if (aLine != null && aLine.trim().length() > 0) {
			aBuf.append(aLine).append("\n");
		}
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getAddress1() { return address1; }
	public void setAddress1(String address1) { this.address1 = address1; }
	public String getAddress2() { return address2; }
	public void setAddress2(String address2) { this.address2 = address2; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getStateName() { return stateName; }
	public void setStateName(String stateName) { this.stateName = stateName; }
	public String getPostalCode() { return postalCode; }
	public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public boolean isDefault() { return isDefault; }
	public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
}
