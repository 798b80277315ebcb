/*
 * Builds fixed paths for the app's capture, audio and edited-image files inside one folder on
 * external storage, named by SlipConfig.getApplicationName(). Every getter goes through
 * getAppPath, which creates the folder and its .nomedia marker when they are missing.
 */
package com.midevan.community.util;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Filename {
	private static final String TAG = Filename.class.getSimpleName();
	
	private static final String AUDIO_TEMP_FILE = "audio.3gp";

	/**
	 * Runs on every getter call; mkdirs and the marker are skipped when they already exist, and a
	 * failed mkdirs is not reported.
	 */
	public static String getAppPath() {

		String path = Environment.getExternalStorageDirectory() + File.separator + SlipConfig.getApplicationName();

		// create the folder
		File pathFile = new File(path);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		
		// Hide it:
		createNomedia(path);
		return path;
	}
	
	private static void createNomedia(String pth) {

	    // An empty .nomedia file tells the media scanner to skip the folder.
	    String file=".nomedia";
	    File f = new File(pth, file);
	    if(!f.exists()) {
	        try {
	            f.createNewFile();
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            Log.e(TAG, "failed to create " + f.getAbsolutePath());
	        }
	    }
	}

	public static String getCaptureAudioFilename() {
		return getAppPath() + File.separator + AUDIO_TEMP_FILE;
	}

	/**
	 * Returns the same path on every call, so each capture overwrites the last one.
	 */
	public static String getCaptureImageFilename() {
		return getAppPath() + File.separator + "photo.jpg";
	}

	public static Uri getCaptureImageUri() {
		return Uri.fromFile(new File(getCaptureImageFilename()));
	}

	public static String getRotatedImageFilename() {
		return getAppPath() + File.separator + "rotated.jpg";
	}

	public static String getEffectImageFilename() {
		return getAppPath() + File.separator + "effect.jpg";
	}

	public static Uri getEffectImageUri() {
		return Uri.fromFile(new File(getEffectImageFilename()));
	}

	public static String getHDEffectImageFilename() {
		return getAppPath() + File.separator + "hd-effect.jpg";
	}
}
