/*
 * Helpers for the app's files on disk. They name and locate cached images in the app cache
 * directory, and keep that directory under 20MB by deleting files in modification-time order. They
 * also copy streams, URLs and content URIs into files, and turn a picked image URI into a local
 * path. Most of the copy helpers finish in saveIsToFos, which closes both streams. touchFile
 * refreshes a cached file's modification time, which is the order limitCacheDirSize deletes by.
 * MediaStoreHelper resolves gallery URIs; when the image is remote, it downloads it in an
 * AsyncTask and delivers the path through OnFetchedFilename.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.midevan.community.util.comparators.LastModifiedFileComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSystemUtils {
	private static final String TAG = "FileSystemUtils";
	/**
	 * Compared with the recursive byte total from getFolderSize.
	 */
	private static final int MAX_CACHE_DIR_SIZE = 20971520; // 20MB

	public static String getCommunityCacheDirPath(Context context) {
		// Concatenating with an empty string turns the File into its path string.
		return "" + context.getCacheDir();
	}

	public static File getCommunityCacheDir(Context context) {
		return new File(getCommunityCacheDirPath(context));
	}


	/**
	 * Picks the format by substring, not extension. Any path containing "jpg", such as
	 * /a/jpgs/x.png, is saved as JPEG at quality 100, and every other path as PNG. Errors are
	 * logged, not thrown.
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String path)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			if (path.toLowerCase().contains("jpg")
					|| path.toLowerCase().contains("jpeg"))
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			else
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		finally
		{
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	public static String filenameFromURLAndView(String urlStr, View view) {
		String fileName = null;
		if (urlStr != null) {
			try {
				URL url = new URL(urlStr);

				// First use just the last path component
				String path = url.getPath();
				String shortName = path.substring(path.lastIndexOf('/') + 1);
				fileName = shortName + "_" + view.getWidth() + "_"
						+ view.getHeight();
			} catch (Exception e) {
				Log.e("Kidfolio", e.toString());
			}
		}
		return fileName;
	}

	public static String filenameFromURL(String urlStr) {
		String fileName = null;
		if (urlStr != null) {
			try {
				URL url = new URL(urlStr);

				// Now replace / with _ making flat file names
				String path = url.getPath();
				fileName = path.replace('/', '_');
			} catch (Exception e) {
				Log.e("Kidfolio", e.toString());
			}
		}
		return fileName;
	}

	/**
	 * Adds the same size suffix as filenameFromURLAndView to a name that is already known.
	 */
	public static String filenameWithDimensions(String filename, View view) {
		return filename + "_" + view.getWidth() + "_" + view.getHeight();
	}

	public static boolean isFileInCacheDir(Context context, String fileName) {
		File file = new File(getCommunityCacheDir(context), fileName);
		return file.exists();
	}

	public static File getFileInCacheDir(Context context, String fileName) {
		return new File(getCommunityCacheDir(context), fileName);
	}

	public static boolean touchFile(String fileNameWithPath) {
		File file = new File(fileNameWithPath);
		// Returns false when the file is missing or its time cannot be set.
		return file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Each pass deletes the first file as sorted by LastModifiedFileComparator and then recomputes
	 * the total, until the folder fits MAX_CACHE_DIR_SIZE. It stops if a delete fails, so it
	 * cannot spin forever. Any error is logged and swallowed.
	 */
	public static void limitCacheDirSize(Context context) {
		try {
			File cacheDir = getCommunityCacheDir(context);
			while (getFolderSize(cacheDir) > MAX_CACHE_DIR_SIZE) {
				File[] files = cacheDir.listFiles();
				Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
				if (!files[0].delete())
					break;
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}


	/**
	 * Deletes only the direct children; delete failures are ignored.
	 */
	public static void clearCache(Context context)
	{
		File cacheDir = getCommunityCacheDir(context);
		File[] files = cacheDir.listFiles();
		for (int ind = 0; ind < files.length; ind++)
			files[ind].delete();
	}
	
	/**
	 * Sums file lengths in bytes, recursing into subfolders; a plain file or a missing path gives
	 * 0.
	 */
	public static long getFolderSize(File folder) {
		long foldersize = 0;
		if (folder.isDirectory()) {
			File[] filelist = folder.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				if (filelist[i].isDirectory()) {
					foldersize += getFolderSize(filelist[i]);
				} else {
					foldersize += filelist[i].length();
				}
			}
		}		
		return foldersize;
	}

	public static boolean delete(String filenamePath)
	{
		File file = new File(filenamePath);
		return file.delete();
	}


	/**
	 * Copies the content at aUri into aFilename inside a fixed folder on external storage,
	 * creating the folder first if needed, and returns the full path.
	 */
	private static String uriToFile(Context aContext, Uri aUri, String aFilename) throws IOException
	{
		
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "pinkpad";

		// create the folder
		File pathFile = new File(path);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		// Now the full path
		String fullPath = path + File.separator + aFilename;
		FileOutputStream fos = new FileOutputStream(fullPath);
		InputStream is = aContext.getContentResolver().openInputStream(aUri);
		saveIsToFos(is, fos);
		return fullPath;
	}

	public static String saveUriToFile(Context aContext, Uri aUri, String aFilename) throws IOException
	{
		// The output file is opened first, so if opening the input returns null or throws, the
		// finally closes fos.
		FileOutputStream fos = new FileOutputStream(aFilename);
		InputStream is = null;
		try {
			is = aContext.getContentResolver().openInputStream(aUri);
		} finally {
			if (is == null)
				fos.close();
		}
		saveIsToFos(is, fos);
		return aFilename;
	}

	/**
	 * Downloads on the calling thread, so callers must run it off the main thread, as
	 * fetchImageFromUrl does.
	 */
	public static String saveUrlToFile(Context aContext, String aUrlString, String aFilename) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(aFilename);
		URL zUrl = new URL(aUrlString);
		URLConnection zURLConnection = zUrl.openConnection();
		zURLConnection.connect();
		InputStream is = zURLConnection.getInputStream();
		saveIsToFos(is, fos);
		return aFilename;
	}

	/**
	 * Reads in 2048-byte chunks and writes only the count actually read, since the last read may
	 * be short. Both streams are closed, on failure as well.
	 */
	public static void saveIsToFos(InputStream aIS, FileOutputStream aFOS) throws IOException
	{
		byte[] imageBuffer = new byte[2048];
		int readBufferSize;
		try {
			try {
				while ((readBufferSize = aIS.read(imageBuffer)) != -1) {
					aFOS.write(imageBuffer, 0, readBufferSize);
				}
			} finally {
				aIS.close();
			}
		} finally {
			aFOS.close();
		}
	}

	/**
	 * Finds the cached copy of a URL by its flattened name and copies it to the app folder.
	 * Returns null when the name is null, the file is not cached, or the copy fails.
	 */
	public static Uri getExternalCopy(Context aContext, String aInternalFilename) throws IOException
	{
		Uri uri = null;
		if (aInternalFilename != null) {
			String fileName = FileSystemUtils.filenameFromURL(aInternalFilename);
			File file = FileSystemUtils.getFileInCacheDir(aContext, fileName);
			if (file.exists()) {
				try {
					File fileCopy = getExternalCopy(aContext, file);
					uri = Uri.fromFile(fileCopy);
				} catch (IOException e) {
					;
				}
			}
		}
		return uri;
	}


	/**
	 * Always writes the same temp.jpg, so each call overwrites the last copy.
	 */
	public static File getExternalCopy(Context aContext, File aSourceFile) throws IOException
	{
		String path = Filename.getAppPath();
		File tempFile = new File(path + "/temp.jpg");
		return copyFile(aSourceFile, tempFile);
	}


	public static File copyFile(File aSourceFile, File aTargetFile) throws IOException
	{
		FileInputStream fis = new FileInputStream(aSourceFile);
		try {
			// saveIsToFos closes fis itself; the outer finally also covers a failure to open the
			// target file.
			saveIsToFos(fis, new FileOutputStream(aTargetFile));
		} finally {
			fis.close();
		}
		return aTargetFile;
	}


	public static boolean isExternalStorageReady() {
		// Only MEDIA_MOUNTED counts as ready, so read-only media is reported as not ready.
		boolean ready = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return ready;
	}

	public static class MediaStoreHelper {
		
		/**
		 * Collects the file path of every image thumbnail on external storage, in the provider's
		 * order.
		 */
		public static List<String> getThumbnails(Activity aActivity) {
			List<String> zList = new ArrayList<String>();
			String[] projection = {MediaStore.Images.Thumbnails.DATA};
			Cursor zCursor = aActivity.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
			                       , projection
			                       , null
			                       , null
			                       , null);
			try {
			// Looping until isAfterLast also handles an empty cursor, which counts as after the
			// last row.
			zCursor.moveToFirst();		
			while (!zCursor.isAfterLast()) {
		        String zData = zCursor.getString(zCursor.getColumnIndex(projection[0]));
		        zList.add(zData);
		        zCursor.moveToNext();
			}
			} finally {
				zCursor.close();
			}
			return zList;
		}
		
	    
		public static interface OnFetchedFilename {
			void onFetchedFilename(String aFilename);
		}
		
		
		/**
		 * The callback runs here only when a local path is found right away. For a remote image,
		 * getFilename returns null and fetchImageFromUrl calls the callback later.
		 */
		public static void fetchFilenameAndPerform(Activity aActivity, Uri aUri, OnFetchedFilename onFetchedFilename) throws Exception
		{
			String filename = getFilename(aActivity, aUri, MediaStore.Images.Media.DATA, onFetchedFilename);
			if (filename != null) {
				if (onFetchedFilename != null) {
					onFetchedFilename.onFetchedFilename(filename);
				}
			}
		}


		/**
		 * File URIs return their path. Content URIs query the aType column. An http value is
		 * downloaded asynchronously and null is returned, unless there is no callback, in which
		 * case the URL itself is returned. When no path is found but a display-name column exists,
		 * the content is copied to upload.jpg through uriToFile. Throws when the cursor is null or
		 * neither column exists.
		 */
		private static String getFilename(final Activity aActivity, Uri aUri, final String aType, final OnFetchedFilename onFetchedFilename) throws Exception
		{
			String filename = null;
			if ("file".equals(aUri.getScheme())) {
				filename = aUri.getPath();
			} else {
				// Map the gallery3d provider authority to the Google one
				if (aUri.toString().startsWith("content://com.android.gallery3d.provider")) {
					aUri = Uri.parse(aUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
				}
				final String[] proj = { aType, MediaStore.Images.Media.DISPLAY_NAME };
				// managedQuery ties the cursor to the activity's lifecycle, so it is not closed
				// here.
				Cursor cursor = aActivity.managedQuery(aUri, proj, null, null, null);
				if (cursor == null)
					throw new Exception("NULL cursor for URI [" + aUri + "] type " + aType);
				final int columnIndex = cursor.getColumnIndex(aType);
				if (columnIndex != -1) {
					// Only the first row is read.
					cursor.moveToFirst();
					filename = cursor.getString(columnIndex);
					if (filename != null && filename.startsWith("http") && onFetchedFilename != null) {
						// Remote image: download it to a local file first
						final String aUrlString = filename;
						final String aTargetFilename = Filename.getCaptureImageFilename();
						// Fetch it in async:
						fetchImageFromUrl(aActivity, aUrlString, aTargetFilename, onFetchedFilename);
						return null;
					}
					if (filename != null)
						return filename;
				}
				final int columnIndex2 = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				if (columnIndex2 != -1) {
					String fileName = "upload.jpg";
					filename = uriToFile(aActivity, aUri, fileName);
				} else {
					throw new Exception("No file for URI [" + aUri + "] type " + aType);
				}


			}
			return filename;
		}

		/**
		 * On the main thread, calls the callback with aTargetFilename only if saveUrlToFile
		 * returned a path; on failure the callback is not called.
		 */
		private static void fetchImageFromUrl(final Activity aActivity, final String aUrlString, final String aTargetFilename, final OnFetchedFilename onFilenameFetched) {

			// Fetch it in async:
			new AsyncTask<Void, Void, Object>() {
	
				protected Object doInBackground(Void... v) {
					Object o;
					try {
						o = saveUrlToFile(aActivity, aUrlString, aTargetFilename);
					} catch (Throwable e) {
						// Returning the Throwable as the result lets onPostExecute tell failure
						// from success.
						o = e;
					}
					return o;
				}
	
				protected void onPostExecute(Object aObject) {
					if (aObject instanceof Throwable) {							    
					} else {			
						if (!(aObject instanceof String)) {
							;
						} else {
							try {
								if (onFilenameFetched != null) {
									onFilenameFetched.onFetchedFilename(aTargetFilename);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
	
			}.execute();
		}
	}

}
