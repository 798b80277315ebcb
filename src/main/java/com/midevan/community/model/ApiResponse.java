/*
 * Carries the outcome of a remote call: either a result object with success status, or an error
 * message with failure status. Setting any error message flips status to false, and isHttpError
 * marks failures that come from networking classes or from HTTP status codes.
 */
package com.midevan.community.model;

/**
 * Generic Wrapper for un-marshalled response
 *
 *
 */
public class ApiResponse
{
	/**
	 * Unmarshalled object returned by online call
	 */
	private Object obj;

	/**
	 * task status.
	 */
	private boolean status;

	/**
	 * error message encountered
	 */
	private String errorMessage;

	/**
	 * true when the error came from the connection or from an HTTP status code
	 */
	private boolean isHttpError = false;


	public ApiResponse(Object aObject)
	{
		setStatus(true);
		setObj(aObject);
	}

	public ApiResponse(Throwable t) {
		setStatus(false);
		setErrorMessage(t);
	}

	private void setErrorMessage(Throwable t) {
		String msg = t.getMessage();
		// Matching is on the fully qualified class name, so a java.net.UnknownHostException, for
		// example, gets the fixed message and isHttpError, while other throwables keep their own
		// getMessage() text.
		if(t.getClass().getName().indexOf("java.net") >= 0 || t.getClass().getName().indexOf("org.apache.http") >= 0){
			isHttpError = true;
			msg = "No Internet Connection.";
		}
		setErrorMessage(msg);
	}

	public boolean isStatusSuccess()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		setStatus(false);

		this.errorMessage = errorMessage;
	}

	public Object getObj()
	{
		return obj;
	}

	public void setObj(Object obj)
	{
		this.obj = obj;
	}

	public Exception getException()
	{
		return new Exception(getErrorMessage());
	}

	/**
	 * Leaves status false and all other fields null until a setter is called.
	 */
	public ApiResponse() {
		super();
	}

	@Override
	public String toString(){
		return isStatusSuccess() ? "success: " + ((getObj() != null) ? getObj().toString() : "") : "error: " + ((getErrorMessage() != null) ? getErrorMessage() : "");
	}

	public void setErrorMessage(int aStatusCode, String aReasonPhrase) {
		isHttpError = true;
		// For example, 404 and "Not Found" give the message "404 Not Found".
		String msg = aStatusCode + " " + aReasonPhrase;
		setErrorMessage(msg);
	}

	public boolean isHttpError() {
		return isHttpError;
	}

}
