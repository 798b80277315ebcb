/*
 * Turns the server's contact list into Contact beans. fromJSONObject walks the "contacts" array in
 * order, unwraps each element's "contact" object and converts it by bean conversion, so the list
 * keeps the server's order.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.Contact;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts found for an invite, each wrapped as {"contact": {...}}.
 */
public class MyContactsResponse
{
	/**
	 * Starts empty, so an empty "contacts" array gives an empty list rather than null.
	 */
	List<Contact> contacts = new ArrayList<Contact>();

	public static MyContactsResponse fromJSONObject(JSONObject json) throws JSONException
	{
		MyContactsResponse response = new MyContactsResponse();
		JSONArray contactsArray = json.getJSONArray("contacts");
		for (int i = 0; i < contactsArray.length(); i++) {
			// An element without a "contact" object makes getJSONObject throw, and the whole
			// response fails.
			response.contacts.add(JsonBeanUtils.convertJSONObjectToBean(contactsArray.getJSONObject(i).getJSONObject("contact"), Contact.class));
		}
		return response;
	}

	public List<Contact> getContacts() { return contacts; }
}
