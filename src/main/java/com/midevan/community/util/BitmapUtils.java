package com.midevan.community.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.midevan.community.os.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static and instance helpers that decode, scale, rotate and write bitmaps. Most decode paths
 * retry once after a forced garbage collection when decoding fails or runs out of memory.
 */
public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    private static BitmapUtils instance;

    /**
     * Lazy and unsynchronized, so concurrent first calls may each build an instance. The class
     * keeps no per-instance state, so any instance serves.
     */
    public static BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }

        return instance;
    }

    /**
     * Finalizers run between the two collections, so objects released by finalizers can be
     * reclaimed by the second pass.
     */
    public static void garbageCollect() {
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * A null name throws FileNotFoundException. A null decode or any Throwable, including
     * OutOfMemoryError, leads to a GC and one more attempt. Returns null if every attempt fails.
     */
    public static Bitmap getBitmapFromFilename(String aFilename) throws FileNotFoundException {
        if (aFilename == null) {
            throw new FileNotFoundException("Filename=null");
        }
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(aFilename);
            bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            if (bitmap != null) {
                return bitmap;
            }

            garbageCollect();

            inputStream = new FileInputStream(aFilename);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            garbageCollect();
            try {
                inputStream = new FileInputStream(aFilename);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Throwable e2) {
            }// Ignore
        }
        // Closes whichever stream was opened last. If no stream was opened, the resulting
        // exception is swallowed.
        try {
            inputStream.close();
        } catch (Throwable t) {
        }// Ignore
        return bitmap;
    }

    public Bitmap getScaledBitmap(Context context, Uri uri, int destWidth, int destHeight) {
        return getScaledBitmap(context, uri, destWidth, destHeight, true);
    }

    /**
     * performGCRetry allows exactly one recursive retry; the retry passes false, so recursion
     * stops there.
     */
    public Bitmap getScaledBitmap(Context context, Uri uri, int destWidth, int destHeight, boolean performGCRetry) {
        Bitmap photo = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            // Find scale
            bitmapOptions.inJustDecodeBounds = true;
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, so the stream is opened again for the real decode.
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore

            // Default to dimensions of original image
            if (destWidth == 0) {
                destWidth = bitmapOptions.outWidth;
            }
            if (destHeight == 0) {
                destHeight = bitmapOptions.outHeight;
            }

            // Calculate to see what scale we should try and decode by
            int widthScale = bitmapOptions.outWidth / destWidth;
            int heightScale = bitmapOptions.outHeight / destHeight;
            int targetScale = (widthScale < heightScale) ? widthScale : heightScale;
            bitmapOptions.inSampleSize = targetScale;
            bitmapOptions.inJustDecodeBounds = false;

            // Decode with the best scale we can easily use. This allows us to
            // save a large number of repeat calls
            inputStream = context.getContentResolver().openInputStream(uri);
            photo = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            // destWidth and destHeight already hold any defaults taken from the image, so the
            // retry uses the same box.
            if (photo == null && performGCRetry) {
                // Free memory and retry once
                garbageCollect();
                return getScaledBitmap(context, uri, destWidth, destHeight, false);
            }
            if (photo != null) {
                // Compensate for easier scale and get bitmap as a specific size
                float w = (float) photo.getWidth();
                float h = (float) photo.getHeight();
                float widthRatio = (destWidth / w);
                float heightRatio = (destHeight / h);
                float ratio = (widthRatio < heightRatio) ? widthRatio : heightRatio;
                destWidth = (int) (w * ratio);
                destHeight = (int) (h * ratio);
                Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, destWidth, destHeight, true);
                photo.recycle();
                return scaledPhoto;
            }
        } catch (Throwable e) {
            // Throwable is caught, so OutOfMemoryError also triggers the single retry.
            if (performGCRetry) {
                // Free memory and retry once
                garbageCollect();
                return getScaledBitmap(context, uri, destWidth, destHeight, false);
            }
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Loads the image scaled to the target view's size in density-independent pixels.
     * 
     * @param context
     * @param imageFilename
     * @param targetView
     * @return
     * @throws IOException
     */
    public static Bitmap getScaledBitmap(Context context, String imageFilename, View targetView) throws IOException {
        // Converts view pixels to dp and rounds to nearest. Example: a 720 px view at density 2.0
        // gives 360. Before layout the view reports 0, so the original image size is used.
        float scale = context.getResources().getDisplayMetrics().density;
        int w = (int) ((targetView.getWidth()) / scale + 0.5f);
        int h = (int) ((targetView.getHeight()) / scale + 0.5f);
        return getScaledBitmap(context, imageFilename, w, h);
    }

    /**
     * Unlike the instance variants, nothing is caught, so IO errors and OutOfMemoryError reach the
     * caller. There is no final resize. The larger scale aims at or below the box: 4000x3000 into
     * 800x800 gives max(5, 3) = 5, rounded down to 4, so 1000x750.
     */
    public static Bitmap getScaledBitmap(Context context, String imageFilename, int destWidth, int destHeight) throws IOException {
        if (imageFilename == null) {
            throw new FileNotFoundException("Filename=null");
        }
        InputStream inputStream = null;
        inputStream = new FileInputStream(imageFilename);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // Find scale
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        try {
            inputStream.close();
        } catch (Throwable t) {
        }// Ignore

        // Default to dimensions of original image
        if (destWidth == 0) {
            destWidth = bitmapOptions.outWidth;
        }
        if (destHeight == 0) {
            destHeight = bitmapOptions.outHeight;
        }

        // Calculate to see what scale we should try and decode by
        int widthScale = bitmapOptions.outWidth / destWidth;
        int heightScale = bitmapOptions.outHeight / destHeight;
        int targetScale = Math.max(widthScale, heightScale);
        bitmapOptions.inSampleSize = targetScale;
        bitmapOptions.inJustDecodeBounds = false;

        // Decode with the best scale we can easily use. This allows us to save a large number of repeat calls
        inputStream = new FileInputStream(imageFilename);
        Bitmap photo = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        try {
            inputStream.close();
        } catch (Throwable t) {
        }// Ignore

        return photo;
    }

    /**
     * For EXIF orientation 6 or 8 the box is swapped before scaling, because rotating by 90 or 270
     * swaps the sides back. The unrotated bitmap is recycled only when rotation produced a new
     * one. A null decode passes through unchanged.
     */
    public static Bitmap getScaledRotatedBitmap(Context context, String imageFilename, int destWidth, int destHeight) throws IOException {
        Bitmap bitmap, rotatedBitmap;
        if (isBitmapExifRotated90(imageFilename)) {
            bitmap = getScaledBitmap(context, imageFilename, destHeight, destWidth);
            rotatedBitmap = bitmapRotate(bitmap, 90);
        } else if (isBitmapExifRotated270(imageFilename)) {
            bitmap = getScaledBitmap(context, imageFilename, destHeight, destWidth);
            rotatedBitmap = bitmapRotate(bitmap, 270);
        } else {
            bitmap = getScaledBitmap(context, imageFilename, destWidth, destHeight);
            rotatedBitmap = bitmap;
        }
        if (bitmap != rotatedBitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * Loads the image scaled to the target view's size in density-independent pixels,
     * rotated according to its exif orientation.
     * 
     * @param context
     * @param imageFilename
     * @param targetView
     * @return
     * @throws IOException
     */
    public static Bitmap getScaledRotatedBitmap(Context context, String imageFilename, View targetView) throws IOException {
        float scale = context.getResources().getDisplayMetrics().density;
        int w = (int) ((targetView.getWidth()) / scale + 0.5f);
        int h = (int) ((targetView.getHeight()) / scale + 0.5f);
        return getScaledRotatedBitmap(context, imageFilename, w, h);
    }

    /**
     * Any Throwable from the screen-sized attempt, such as OutOfMemoryError during rotation, gives
     * one GC and a retry at 480x854. A second failure propagates.
     */
    public static Bitmap getBitmapFitToScreen(Context aContext, String imageFilename) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = getBitmapFit(aContext, imageFilename, aContext.getResources().getDisplayMetrics().widthPixels, aContext.getResources().getDisplayMetrics().heightPixels);
        } catch (Throwable t) {
            // On failure free memory and retry at a smaller fixed size
            garbageCollect();
            bitmap = getBitmapFit(aContext, imageFilename, 480, 854);
        }
        return bitmap;
    }

    /**
     * Same swap-then-rotate rule as getScaledRotatedBitmap, built on getSmallestScaledBitmap.
     * Returns null if decoding fails.
     */
    public static Bitmap getBitmapFit(Context aContext, String imageFilename, int aWidth, int aHeight) throws IOException {
        Bitmap bitmap, rotatedBitmap;
        if (isBitmapExifRotated90(imageFilename)) {
            bitmap = BitmapUtils.getInstance().getSmallestScaledBitmap(imageFilename, aHeight, aWidth);
            rotatedBitmap = bitmapRotate(bitmap, 90);
        } else if (isBitmapExifRotated270(imageFilename)) {
            bitmap = BitmapUtils.getInstance().getSmallestScaledBitmap(imageFilename, aHeight, aWidth);
            rotatedBitmap = bitmapRotate(bitmap, 270);
        } else {
            bitmap = BitmapUtils.getInstance().getSmallestScaledBitmap(imageFilename, aWidth, aHeight);
            rotatedBitmap = bitmap;
        }
        if (bitmap != rotatedBitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    public Bitmap getScaledBitmapFromAsset(AssetManager am, String assetFilename, int destWidth, int destHeight) {
        return getScaledBitmapFromAsset(am, assetFilename, destWidth, destHeight, true);
    }

    /**
     * Only Exception is caught, so OutOfMemoryError propagates. If the retry also decodes null,
     * photo.getWidth throws, and the method logs and returns null.
     */
    public Bitmap getScaledBitmapFromAsset(AssetManager am, String assetFilename, int destWidth, int destHeight, boolean performGCRetry) {
        Bitmap photo = null;
        try {
            InputStream inputStream = am.open(assetFilename);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            // Find scale
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore

            // Default to dimensions of original image
            if (destWidth == 0) {
                destWidth = bitmapOptions.outWidth;
            }
            if (destHeight == 0) {
                destHeight = bitmapOptions.outHeight;
            }

            // Calculate to see what scale we should try and decode by
            int widthScale = bitmapOptions.outWidth / destWidth;
            int heightScale = bitmapOptions.outHeight / destHeight;
            int targetScale = (widthScale < heightScale) ? widthScale : heightScale;
            bitmapOptions.inSampleSize = targetScale;
            bitmapOptions.inJustDecodeBounds = false;

            // Decode with the best scale we can easily use. This allows us to
            // save a large number of repeat calls
            inputStream = am.open(assetFilename);
            photo = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            if (photo == null && performGCRetry) {
                // Free memory and retry once
                garbageCollect();
                return getScaledBitmapFromAsset(am, assetFilename, destWidth, destHeight, false);
            }

            // Compensate for easier scale and get bitmap as a specific size
            float w = (float) photo.getWidth();
            float h = (float) photo.getHeight();
            float widthRatio = (destWidth / w);
            float heightRatio = (destHeight / h);
            float ratio = (widthRatio < heightRatio) ? widthRatio : heightRatio;
            destWidth = (int) (w * ratio);
            destHeight = (int) (h * ratio);
            photo = Bitmap.createScaledBitmap(photo, destWidth, destHeight, true);
        } catch (Exception e) {
            if (performGCRetry) {
                // Free memory and retry once
                garbageCollect();
                return getScaledBitmapFromAsset(am, assetFilename, destWidth, destHeight, false);
            }
            Log.e(TAG, "Unable to create scaled bitmap", e);
            return null;
        }
        return photo;
    }

    /**
     * Downsamples only when a side exceeds the box, by a power of two rounded to nearest, so the
     * result can land above or below the box. Example: 3000x2000 into 500x500 gives
     * log(500/3000)/log(0.5) = 2.585, rounded to 3, so scale 8 and 375x250. Only
     * FileNotFoundException is caught; it yields null.
     */
    public static Bitmap decodeAndScaleFile(File f, double scaledWidth, double scaledHeight) {
        Bitmap b = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream fileStream = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(fileStream, null, o);
            } finally {
                try {
                    fileStream.close();
                } catch (Throwable t) {
                }// Ignore
            }

            int scale = 1;
            double imageMaxSize = Math.min(scaledWidth, scaledHeight);
            if (o.outHeight > scaledHeight || o.outWidth > scaledWidth) {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(imageMaxSize / Math.max(o.outHeight, o.outWidth))/ Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fileStream = new FileInputStream(f);
            try {
                b = BitmapFactory.decodeStream(fileStream, null, o2);
            } finally {
                try {
                    fileStream.close();
                } catch (Throwable t) {
                }// Ignore
            }

        } catch (FileNotFoundException e) {
        }

        return b;
    }

    /**
     * Uses the smaller scale like the Uri variant. The manual fit runs only when targetScale is
     * above 1. With scale 0 or 1 the decode is returned as is, which can be up to nearly twice the
     * box or smaller than it.
     */
    public Bitmap getScaledBitmap(String filename, int destWidth, int destHeight) {
        Bitmap photo = null;
        try {
            InputStream inputStream = new FileInputStream(filename);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            // Find scale
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore

            // Default to dimensions of original image
            if (destWidth == 0) {
                destWidth = bitmapOptions.outWidth;
            }
            if (destHeight == 0) {
                destHeight = bitmapOptions.outHeight;
            }

            // Calculate to see what scale we should try and decode by
            int widthScale = bitmapOptions.outWidth / destWidth;
            int heightScale = bitmapOptions.outHeight / destHeight;
            int targetScale = (widthScale < heightScale) ? widthScale : heightScale;
            bitmapOptions.inSampleSize = targetScale;
            bitmapOptions.inJustDecodeBounds = false;

            // Decode with the best scale we can easily use. This allows us to
            // save a large number of repeat calls
            inputStream = new FileInputStream(filename);
            photo = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            if (photo != null) {
                if ((targetScale != 0) && (targetScale != 1)) {
                    // If we couldn't scale as small as we want, do it again
                    // manually
                    Bitmap scaledPhoto = getScaledBitmap(photo, destWidth, destHeight);
                    if (scaledPhoto != photo) {
                        // Cleanup old one
                        photo.recycle();
                        garbageCollect();
                    }
                    photo = scaledPhoto;
                }
            } else {
                // Could not scale... try and at least load it
                inputStream = new FileInputStream(filename);
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to create scaled bitmap", e);
            return null;
        }
        return photo;
    }

    /**
     * The larger scale keeps the decode near or below the box. Any nonzero scale is followed by an
     * exact aspect-kept fit, which may enlarge as well as shrink. Scale 0 happens only when both
     * sides are smaller than the box; that image is returned unenlarged.
     */
    public Bitmap getSmallestScaledBitmap(String filename, int destWidth, int destHeight) {
        Bitmap photo = null;
        try {
            InputStream inputStream = new FileInputStream(filename);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            // Find scale
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore

            // Default to dimensions of original image
            if (destWidth == 0) {
                destWidth = bitmapOptions.outWidth;
            }
            if (destHeight == 0) {
                destHeight = bitmapOptions.outHeight;
            }

            // Calculate to see what scale we should try and decode by
            int widthScale = bitmapOptions.outWidth / destWidth;
            int heightScale = bitmapOptions.outHeight / destHeight;
            int targetScale = (widthScale > heightScale) ? widthScale : heightScale;
            bitmapOptions.inSampleSize = targetScale;
            bitmapOptions.inJustDecodeBounds = false;

            // Decode with the best scale we can easily use. This allows us to
            // save a large number of repeat calls
            inputStream = new FileInputStream(filename);
            photo = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            if (photo != null) {
                if ((targetScale != 0)) {
                    // If we couldn't scale as small as we want, do it again
                    // manually
                    Bitmap scaledPhoto = getScaledBitmap(photo, destWidth, destHeight);
                    if (scaledPhoto != photo) {
                        // Cleanup old one
                        photo.recycle();
                        garbageCollect();
                    }
                    photo = scaledPhoto;
                }
            } else {
                // Could not scale... try and at least load it
                inputStream = new FileInputStream(filename);
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to create scaled bitmap", e);
            return null;
        }
        return photo;
    }

    /**
     * Fits the bitmap inside the box keeping aspect ratio, with sizes truncated by the int cast.
     * Example: 1000x750 into 800x800 gives ratio 0.8 and 800x600. Returns null on Exception.
     */
    public static Bitmap getScaledBitmap(Bitmap photo, int destWidth, int destHeight) {
        try {
            // Compensate for easier scale and get bitmap as a specific size
            float w = (float) photo.getWidth();
            float h = (float) photo.getHeight();
            float widthRatio = (destWidth / w);
            float heightRatio = (destHeight / h);
            float ratio = (widthRatio < heightRatio) ? widthRatio : heightRatio;
            return Bitmap.createScaledBitmap(photo, (int)(w * ratio), (int)(h * ratio), true);
        } catch (Exception e) {
            Log.e(TAG, "Unable to create scaled bitmap", e);
        }
        return null;
    }

    /**
     * Gets a bitmap loaded via a url, and fits it into the given display size.
     * 
     * @param photoUrl
     * @param display
     * @return
     * @throws IOException
     */
    public static Bitmap getDisplayFittedBitmap(String photoUrl, Display display, float fitFactor) throws IOException {
        Bitmap sourceBitmap = getBitmap(photoUrl);

        // determine final ratio for scaling bitmap
        float targetRatio = getDisplayFittedRatio(sourceBitmap, display, fitFactor);

        // scale the fit image
        int targetW = (int) (sourceBitmap.getWidth() * targetRatio);
        int targetH = (int) (sourceBitmap.getHeight() * targetRatio);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetW, targetH, false);

        return scaledBitmap;
    }

    /**
     * Places the images side by side: width is the sum, height the taller one. The shorter image
     * leaves transparent pixels below it. If either decode fails, the first bitmap, possibly null,
     * is returned.
     */
    public static Bitmap joinImages(File first, File second) {
        Bitmap bmp1 = BitmapFactory.decodeFile(first.getPath());
        Bitmap bmp2 = BitmapFactory.decodeFile(second.getPath());
        Bitmap bmOverlay;
        if (bmp1 != null && bmp2 != null) {
            // Get maximum dimension
            int height = bmp1.getHeight();
            if (height < bmp2.getHeight())
                height = bmp2.getHeight();

            bmOverlay = Bitmap.createBitmap((bmp1.getWidth() + bmp2.getWidth()), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, 0, 0, null);
            canvas.drawBitmap(bmp2, bmp1.getWidth(), 0, null);
        } else {
            bmOverlay = bmp1;
        }

        return bmOverlay;
    }

    private static float getDisplayFittedRatio(Bitmap sourceBitmap, Display display, float fitFactor) {
        int displayW = display.getWidth();
        int displayH = display.getHeight();

        int sourceW = sourceBitmap.getWidth();
        int sourceH = sourceBitmap.getHeight();

        float targetRatioW = ((float) displayW / (float) sourceW);
        float targetRatioH = ((float) (displayH * fitFactor) / (float) sourceH);

        // use the smaller ratio so image fits AND is proportional
        return Math.min(targetRatioH, targetRatioW);
    }

    /**
     * Gets a bitmap via the given file url.
     * 
     * @param fileUrl
     * @return
     * @throws IOException
     */
    public static Bitmap getBitmap(String fileUrl) throws IOException {
        return getBitmap(fileUrl, true);
    }

    /**
     * A null decode reconnects and downloads once more after a GC, then throws IOException.
     * Connection errors propagate unretried.
     */
    private static Bitmap getBitmap(String fileUrl, boolean performGCRetry) throws IOException {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        URL url = new URL(fileUrl);
        HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
        httpURLConnection.setDoInput(true);
        httpURLConnection.connect();
        inputStream = httpURLConnection.getInputStream();

        // NOTE: We might get an error here if the image is too large
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (Throwable t) {
            }// Ignore
            httpURLConnection.disconnect();
        }

        if (bitmap == null) {
            if (performGCRetry) {
                garbageCollect();
                return getBitmap(fileUrl, false);
            }
            throw new IOException("BitmapFactory.decodeStream Error.class url=" + fileUrl);
        }
        return bitmap;
    }

    /**
     * Get helper methods for lookups on the Orientation exif information
     */
    public static boolean isBitmapExifRotated90(String aPath) throws IOException {
        return isBitmapExifRotated(aPath, 6);
    }

    public static boolean isBitmapExifRotated270(String aPath) throws IOException {
        return isBitmapExifRotated(aPath, 8);
    }

    /**
     * Open up the exif data locally and check its rotation flag.<br>
     * Only checked on SDK 5 or later; otherwise returns false.
     * 
     * @param aPath
     * @return
     * @throws IOException
     */
    public static boolean isBitmapExifRotated(String aPath, int aExifInterfaceOrientation) throws IOException {
        // Reflection avoids a direct reference to ExifInterface. Any failure gives false,
        // including a missing tag, where getAttribute returns null and equals throws.
        boolean isRotated = false;
        if (ViewUtils.getSdkInt() >= 5) {
            try {
                Class<?> exifClass = Class.forName("android.media.ExifInterface");
                Constructor<?> constructor = exifClass.getConstructor(String.class);
                Object exifInstance = constructor.newInstance(aPath);
                Method exifGetAttributeMethod = exifClass.getDeclaredMethod("getAttribute", String.class);
                if (exifGetAttributeMethod != null) {
                    String exifOrientation = (String)exifGetAttributeMethod.invoke(exifInstance, "Orientation");
                    isRotated = exifOrientation.equals("" + aExifInterfaceOrientation);
                }
            } catch (Exception e) {
            }
        }
        return isRotated;
    }

    /**
     * Rotate a bitmap using the matrix method.<br>
     * Returns the source bitmap unchanged when it is null or the angle is 0.
     * 
     * @param aSourcBitmap
     * @param aDegrees
     * @return
     */
    public static Bitmap bitmapRotate(Bitmap aSourcBitmap, int aDegrees) {
        Bitmap returnBitmap = aSourcBitmap;
        if (aDegrees != 0 && aSourcBitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(aDegrees, (float)aSourcBitmap.getWidth() / 2, (float)aSourcBitmap.getHeight() / 2);
            returnBitmap = Bitmap.createBitmap(aSourcBitmap, 0, 0, aSourcBitmap.getWidth(), aSourcBitmap.getHeight(), m, true);
        }
        return returnBitmap;
    }

    /**
     * mkdir creates only the last directory level. Only a ".png" ending, in any case, selects PNG;
     * every other name is written as JPEG at quality 100.
     */
    public static void writeSD(Bitmap aBitmap, String aPath, String aFilename) throws IOException {
        File path = new File(Environment.getExternalStorageDirectory(), aPath);

        if (!path.exists()) {
            path.mkdir();
        }

        File outFile = new File(path, aFilename);
        outFile.createNewFile();

        FileOutputStream outFOS = new FileOutputStream(outFile);
        if (aFilename.toLowerCase().endsWith(".png")) {
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, outFOS);
        } else {
            aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFOS);
        }
        outFOS.flush();
        outFOS.close();
    }

    /**
     * Same format rule as writeSD. The file is written at the given path with no directory
     * creation.
     */
    public static void writeBitmapToFile(Bitmap aBitmap, String aFilename) throws IOException {
        File file = new File(aFilename);

        FileOutputStream outFOS = new FileOutputStream(file);
        if (aFilename.toLowerCase().endsWith(".png")) {
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, outFOS);
        } else {
            aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFOS);
        }
        outFOS.flush();
        outFOS.close();
    }

}
