/*
 * Extends the HttpMime StringBody with constructors that turn dates, booleans and lists into text
 * parts. The one-argument String form forces UTF-8.
 */
package com.midevan.community.os;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

/**
 * StringBody with extra constructors for dates, booleans and lists
 */
public class StringBody extends org.apache.http.entity.mime.content.StringBody {
	
	public StringBody(final String text) throws UnsupportedEncodingException {
		super(text, Charset.forName("UTF-8"));
	}

	public StringBody(final String text, final Charset charset) throws UnsupportedEncodingException {
		super(text, charset);
	}

	public StringBody(final String text, final String mimeType, final Charset charset) throws UnsupportedEncodingException {
		super(text, mimeType, charset);
	}

	public StringBody(Date value) throws UnsupportedEncodingException {
		// Uses Date.toString, and a null date becomes the text "null"; like the boolean and List
		// forms, this calls the superclass's single-argument constructor and so takes its default
		// charset.
		super("" + value);
	}
	
	public StringBody(boolean value) throws UnsupportedEncodingException {
		super("" + value);
	}
	
	public StringBody(List list) throws UnsupportedEncodingException {
		super(toString(list));
	}
	
	// comma separated list of the items
	private static String toString(List list) {
		// For example [1, 2, 3] builds "1,2,3," and the trailing comma is cut to give "1,2,3"; a
		// null or empty list gives "".
		String string = "";
		if (list != null) {
			for (Object object : list) {
				string += object + ",";
			}
			if (string.length() > 0) {
				string = string.substring(0, string.length() - 1);
			}
		}
		return string;
	}
}
