package com.midevan.community.model.response;

import com.midevan.community.model.PrivateMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the user's private messages, each wrapped as {"private_message": {...}}. A missing
 * "num_pages" means 1.
 */
public class MyMessagesResponse
{
	List<PrivateMessage> messages = new ArrayList<PrivateMessage>();
	int numPages;

	public MyMessagesResponse() {
	}

	/**
	 * A copy with its own message list, so the copy's list does not change with the original.
	 */
	public MyMessagesResponse(MyMessagesResponse aOther) {
		messages.addAll(aOther.messages);
		numPages = aOther.numPages;
	}

	public static MyMessagesResponse fromJSONObject(JSONObject json) throws JSONException
	{
		MyMessagesResponse response = new MyMessagesResponse();
		response.numPages = json.optInt("num_pages", 1);
		JSONArray messagesArray = json.getJSONArray("messages");
		for (int i = 0; i < messagesArray.length(); i++) {
			response.messages.add(PrivateMessage.fromJSONObject(messagesArray.getJSONObject(i).getJSONObject("private_message")));
		}
		return response;
	}

	public List<PrivateMessage> getMessages() { return messages; }
	public int getNumPages() { return numPages; }
	public void setNumPages(int numPages) { this.numPages = numPages; }
}
