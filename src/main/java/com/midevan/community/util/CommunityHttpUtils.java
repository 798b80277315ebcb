/*
 * Builds a query-string suffix of device and app details, caches it in static fields, and appends
 * it to URLs sent by the Apache HttpClient GET, POST, PUT and DELETE helpers. Call init or
 * setAppParams before any request; otherwise addCommonParams throws a RuntimeException.
 * setAppParams measures the display before it builds the parameters, so width and height are
 * included. The GET helper passes exceptions to the caller, while the other Apache helpers log
 * failures and return null. The multipart upload and readUrl use HttpURLConnection and send the
 * URL exactly as given.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Display;

import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.os.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CommunityHttpUtils {
	
	private static String TAG = "CommunityHttpUtils";
	
	/**
	 * Set by init, or by the first setAppParams if init never ran, so an earlier init wins;
	 * addCommonParams uses it to build the parameters on demand.
	 */
	public static Context applicationContext = null;

	/**
	 * Zero means not yet measured; setContextParams leaves out width or height while its value is
	 * still zero.
	 */
	private static int mDisplayWidth = 0;
	private static int mDisplayHeight = 0;

	/**
	 * The cached suffix, null until first built; every later request reuses it until a forced
	 * rebuild.
	 */
	private static String sContextParams = null;

	public static void init(Context appContext) {
		applicationContext = appContext;
	}
	
	public static void setAppParams(Activity aActivity) {
		setAppParams(aActivity, false);
	}

	/**
	 * The display is measured before setContextParams runs, so the first build can include width
	 * and height; forceUpdate only affects the parameter string.
	 */
	public static void setAppParams(Activity aActivity, boolean forceUpdate) {
		if ( applicationContext == null ) {
			applicationContext = aActivity.getApplicationContext();
		}
		setDisplayWidthAndHeight(aActivity);
		setContextParams(aActivity, forceUpdate);
	}
	
	private static void setDisplayWidthAndHeight(Activity activity) {
		// Measures only once; later calls keep the first values.
		if ( mDisplayWidth == 0 || mDisplayHeight == 0 ) {
			Display display = activity.getWindowManager().getDefaultDisplay(); 
			mDisplayWidth = display.getWidth();  // deprecated
			mDisplayHeight = display.getHeight();  // deprecated
		}
	}

	/**
	 * Creates a new client for each call; unlike the other senders, execution errors reach the
	 * caller instead of being logged.
	 */
	public static HttpResponse sendHttpGetRequest(Context appContext, String aUrl) throws ClientProtocolException, IOException {

		aUrl = addCommonParams(appContext, aUrl);
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(aUrl);
		return client.execute(request);
	}

	/**
	 * Sends a POST with no body; any failure is logged and null is returned, so callers must check
	 * for null.
	 */
	public static HttpResponse sendHttpPostRequest(Context appContext, String aUrl) throws UnsupportedEncodingException {

		HttpResponse response = null;
		try {
			aUrl = addCommonParams(appContext, aUrl);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost postMethod = new HttpPost(aUrl);
			response = httpclient.execute(postMethod);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
		}
		
		return response;
	}

	/**
	 * Sends aPostData as a UTF-8 JSON body, with the content type set both on the entity and as a
	 * request header.
	 */
	public static HttpResponse sendHttpPostRequest(Context appContext, String aUrl, String aPostData) throws UnsupportedEncodingException {

		HttpResponse response = null;
		try {
			aUrl = addCommonParams(appContext, aUrl);
			StringEntity stringEntity = new StringEntity(aPostData, "UTF-8");
			stringEntity.setContentType("application/json");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost postMethod = new HttpPost(aUrl);
			postMethod.addHeader("Content-Type", "application/json");
			postMethod.setEntity(stringEntity);
			response = httpclient.execute(postMethod);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
		}
		
		return response;
	}

	/**
	 * Returns the response body with CRLF after each line, or null on any error.
	 */
	public static String sendHttpPostRequest(String sUrl, Map<String, String> params, List<File> files) {
		String line;
		StringBuffer content = new StringBuffer();
		HttpURLConnection con = null;
		DataOutputStream dos = null;
		BufferedReader rd = null;
		try {
			String BOUNDARY = "*****************************************";
			String newLine = "\r\n";
			String val = "";
			int maxBufferSize = 4096;

			con = (HttpURLConnection) new URL(sUrl)
					.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			dos = new DataOutputStream(con.getOutputStream());

			// Each file becomes a part named file_0, file_1 and so on, and its filename is the
			// file's full path.
			for (int i = 0; i < files.size(); i++) {

				FileInputStream fis = new FileInputStream(files.get(i));
				try {
				dos.writeBytes("--" + BOUNDARY + newLine);
				dos.writeBytes("Content-Disposition: form-data; name=\""
						+ "file_" + i + "\";filename=\""
						+ files.get(i).getPath() + "\"" + newLine + newLine);
				// The chunk size comes from available(), capped at 4096. If available() reports
				// the remaining bytes, a 10000-byte file is written as 4096, 4096 and 1808 bytes.
				// The loop ends when the requested size drops to 0 and read returns 0.
				int bytesAvailable = fis.available();
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = fis.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = fis.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fis.read(buffer, 0, bufferSize);
				}
				dos.writeBytes(newLine);
				} finally {
					// Closing each file inside its own finally keeps a failed write from leaving
					// that file open.
					fis.close();
				}
			}

			// Names and values are sent as UTF-8.
			Iterator<String> it = params.keySet().iterator();
			// Text fields follow the files; the header and value are encoded as UTF-8 bytes, while
			// the boundary lines go through writeBytes.
			while (it.hasNext()) {
				String keyName = it.next();
				val = params.get(keyName);
				dos.writeBytes("--" + BOUNDARY + newLine);
				dos.write(("Content-Disposition: form-data;name=\""
						+ keyName + "\"" + newLine + newLine + val).getBytes("UTF-8"));
				dos.writeBytes(newLine);
			}
			// The closing delimiter ends the multipart body, so it must follow the last part.
			dos.writeBytes("--" + BOUNDARY + "--" + newLine);
			dos.flush();

			// Reading the input stream sends the request and waits for the reply; an error status
			// shows up as an IOException, which yields null.
			rd = new BufferedReader(new InputStreamReader(con
					.getInputStream()));
			while ((line = rd.readLine()) != null) {
				content.append(line).append(newLine);
			}
			dos.close();
			rd.close();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			// Runs on every path, including the catch blocks that return null, so streams and the
			// connection are released.
			closeQuietly(dos);
			closeQuietly(rd);
			if (con != null) {
				con.disconnect();
			}
		}

		return content.toString();
	}

	/**
	 * Same as the JSON POST, but with the PUT method; failures are logged and give null.
	 */
	public static HttpResponse sendHttpPutRequest(Context appContext, String aUrl, String aPostData) throws UnsupportedEncodingException {

		HttpResponse response = null;
		try {
			aUrl = addCommonParams(appContext, aUrl);
			StringEntity stringEntity = new StringEntity(aPostData, "UTF-8");
			stringEntity.setContentType("application/json");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPut postMethod = new HttpPut(aUrl);
			postMethod.addHeader("Content-Type", "application/json");
			postMethod.setEntity(stringEntity);
			response = httpclient.execute(postMethod);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
		}
		
		return response;
	}

	/**
	 * Failures are logged and give null, the same as the POST helpers.
	 */
	public static HttpResponse sendHttpDeleteRequest(Context appContext, String aUrl) {
		
		HttpResponse response = null;
		try {
			aUrl = addCommonParams(appContext, aUrl);
			HttpClient client = new DefaultHttpClient();
			HttpDelete request = new HttpDelete(aUrl);
			response = client.execute(request);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
		}
		
		return response;
	}
	
	public static void setContextParams(Context aContext, boolean forceUpdate) {
		
		// Rebuilt only when forced or not yet built, so a token stored after the first build
		// appears only once forceUpdate is passed.
		if ( forceUpdate || sContextParams == null ) {
			StringBuffer paramsToAdd = new StringBuffer();
			paramsToAdd.append("device_type=android");
			paramsToAdd.append("&platform=android");
			paramsToAdd.append("&app_store=");
			paramsToAdd.append(AppStoreUtils.getAppStore());
			paramsToAdd.append("&model=");
			// Only the model is URL-encoded; the other values are appended as they are.
			paramsToAdd.append(urlEncode(Build.MODEL));
			paramsToAdd.append("&hardware_id=");
			paramsToAdd.append(DeviceUtils.getDeviceId(aContext));
			// If the version lookup fails, &version is left out without any log.
			try {
				String versionNumber = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
				paramsToAdd.append("&version=");
				paramsToAdd.append(versionNumber);
			} catch (Exception e) {
			}
			paramsToAdd.append("&android_application_id=");
			paramsToAdd.append(aContext.getPackageName());

			String token = CommunitySharedPreferences.getToken(aContext);
			if ( token != null ) {
				paramsToAdd.append("&token=");
				paramsToAdd.append(token);
			}

			// Built through init alone, before any setAppParams, the suffix has no width or height
			// until a forced rebuild.
			if ( mDisplayWidth != 0 ) {
				paramsToAdd.append("&width=");
				paramsToAdd.append(mDisplayWidth);
			}
			if ( mDisplayHeight != 0 ) {
				paramsToAdd.append("&height=");
				paramsToAdd.append(mDisplayHeight);
			}
			sContextParams = paramsToAdd.toString();
			
			// the params carry the user token, so they are not logged
			Log.w(TAG, "Context params updated");
			
		}
	}

	public static String addCommonParams(Context appContext, String aUrl) {
		return addCommonParams(aUrl);
	}
	
	public static String addCommonParams(String aUrl) {
		// The suffix is built on demand from applicationContext; if neither init nor setAppParams
		// ran, it stays null and the next check throws.
		if ( ( sContextParams == null ) && ( applicationContext != null ) ) {
			setContextParams(applicationContext, true);
		}
		if ( sContextParams == null ) {
			throw new RuntimeException("Context Params are null - setContextParams not called");
		}

		String urlWithParams;
		if ( aUrl.indexOf("?") != -1 ) {
			urlWithParams = aUrl + "&" + sContextParams;
		} else {
			urlWithParams = aUrl + "?" + sContextParams;
		}
		// log only the bare URL, the params carry the user token
		Log.w(TAG, aUrl);
		return urlWithParams;
	}
	
	/**
	 * Joins the body lines with "\n" and trims the result. Any failure, including a null response
	 * or entity, is logged and gives null.
	 */
	public static String getStringFromResponse(HttpResponse response) {
		try {
	        InputStream is = response.getEntity().getContent(); 
		     
	        try {
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String str;
		    while ((str = br.readLine()) != null) {
		        sb.append(str + "\n" );
		    }
	        String resp = sb.toString().trim(); 
		     
	        return resp;
	        } finally {
	        	is.close();
	        }
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
		return null;
	}
	
	public static String urlEncode(String str) {
		// Form encoding for a query value; for example, "A B+C" becomes "A+B%2BC".
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is unavailable, the raw string is returned unencoded.
			return str;
		}
	}

	/**
	 * A null argument is skipped, and a failed close is logged rather than thrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * A plain GET with no common parameters; each line, the last included, ends in '\n'.
	 * IOExceptions reach the caller, and once the connection is open the finally block closes the
	 * reader and disconnects.
	 */
	public static String readUrl(String aUrl) throws IOException {
		
		// get the source of the page from the URL 
		URL url = new URL(aUrl);

		// make a new connection
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		BufferedReader bufferReader = null;
		try {
	    
		// read in results using a buffered reader
		bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
    
		// construct the result of the read
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		while ((line = bufferReader.readLine()) != null)
		{
			stringBuilder.append(line).append('\n');
		}

		return new String(stringBuilder);
		} finally {
			closeQuietly(bufferReader);
			// Disconnect
			con.disconnect();
		}
    
	}

}
