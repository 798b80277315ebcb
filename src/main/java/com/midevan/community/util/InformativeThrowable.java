/*
 * Wraps a cause so that printing its stack trace first writes a context message line, then the
 * normal trace of this throwable and its cause.
 */
package com.midevan.community.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class InformativeThrowable extends Throwable {
	private static final long serialVersionUID = 1L;

	private String mInfoMessage;
	
	public InformativeThrowable(String infoMessage, Throwable t) {
	    super(t);
	    mInfoMessage = infoMessage;
	}
	
	@Override
	public void printStackTrace(PrintWriter err) {
	    err.println(mInfoMessage);
	    super.printStackTrace(err);
	}
	
	@Override
	public void printStackTrace(PrintStream err) {
	    err.println(mInfoMessage);
	    super.printStackTrace(err);
	}
}
