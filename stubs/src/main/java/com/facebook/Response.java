// Stand-in for the Facebook SDK 3 Response: tells which request it answers.
package com.facebook;

public class Response {
	private final Request mRequest;

	Response(Request aRequest) { mRequest = aRequest; }

	public Request getRequest() { return mRequest; }
}
