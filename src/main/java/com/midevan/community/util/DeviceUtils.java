/*
 * Returns a device identifier and works out whether the app is installed on external storage. When
 * ANDROID_ID equals one fixed value, the identifier comes from preferences, then from an
 * android.id file on external storage, or else from a new random UUID. The result is saved to both
 * places for reuse.
 */
package com.midevan.community.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.UUID;

public class DeviceUtils {
	
	public static String getDeviceId(Context ctx) {
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Only this one ANDROID_ID value takes the fallback path; any other non-null value is
		// returned as is.
		if("9774d56d682e549c".equals(deviceId)) {
			deviceId = PrefsManager.get(ctx, "uuid");
			if(deviceId == null || "".equals(deviceId)) {

				// Look in external storage
				try {
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
						File uuidFile = null;
						File ext = Environment.getExternalStorageDirectory();
						// Reads only the file's first line, and only a non-empty line replaces the
						// id.
						if(ext.canRead()) {
							uuidFile = new File(ext, "android.id");
							if(uuidFile.exists() && uuidFile.canRead()) {
								FileInputStream fis = new FileInputStream(uuidFile);
								BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
								String line = reader.readLine();
								if(line != null && line.length() > 0) {
									deviceId = line;
								}
								reader.close();
								fis.close();
							}
						}
					}
				} catch(Exception e) {
					Log.e("DeviceUtils", "Could not read file android.id: " + e.getMessage());
				}

				// A generated id starts with "g_", which marks it as created by the app rather
				// than read from the device.
				if(deviceId == null || "".equals(deviceId)) {
					deviceId = "g_" + UUID.randomUUID().toString();
					Log.d("DeviceUtils", "Generated UUID: " + deviceId);
				}
				// Saved to preferences before the file write, so a failed write still leaves a
				// stored id.
				PrefsManager.put(ctx, "uuid", deviceId);

				try {
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
						File ext = Environment.getExternalStorageDirectory();
						if(ext.canWrite()) {
							File uuidFile = new File(ext, "android.id");
							FileWriter writer = new FileWriter(uuidFile);
							BufferedWriter out = new BufferedWriter(writer);
							out.write(deviceId);
							out.close();
							writer.close();
						}
					}
				} catch (Exception e) {
					Log.e("MogApiServiceImpl", "Could not write file android.id: " + e.getMessage());
				}

			}
		}
		// Covers a null ANDROID_ID; the stored id is reused, otherwise a new "g_null_" UUID is
		// created and saved.
		if ( deviceId == null )  {
			deviceId = PrefsManager.get(ctx, "uuid");
			if ( ( deviceId == null ) || ("".equals(deviceId)) ) {
				deviceId = "g_null_" + UUID.randomUUID().toString();
				PrefsManager.put(ctx, "uuid", deviceId);
			}
		}
		return deviceId;
	}	

	public static boolean isInstalledOnSdCard(Context context) {

		// From SDK level 8, the package flag decides; if the package lookup fails, the code falls
		// through to the path check.
		if ( ViewUtils.getSdkInt() >= 8 ) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				ApplicationInfo ai = pi.applicationInfo;
				if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
					return true;
				} else {
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	 
		// With "/data/files" the result is false, and with "/mnt/sdcard/..." it is true. A path
		// matching neither pattern, or any error, gives false.
		try {
			String filesDirStr = context.getFilesDir().getAbsolutePath(); 
			if ( filesDirStr.startsWith("/data/") ) {
				return false;
			} else if ( filesDirStr.contains("/mnt/") ) {
				return true;
			} else if ( filesDirStr.contains("/sdcard/") ) {
				return true;
			}

		} catch (Throwable t) {
		}
		
		return false;
	}
	
}
