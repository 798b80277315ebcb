/*
 * Starts photo capture or gallery picking for an activity, directly or through a two-item dialog,
 * and tags each request with a result code the activity gets back in onActivityResult. In the
 * doPickPhotoAction and doOpenCameraAction methods a failure to start the request becomes an error
 * alert, while doCamera and doGallery let it propagate. The crop variants pass the crop value on
 * only for the device matched by isCropping.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import com.midevan.community.R;

public class PhotoUtils {
    /**
     * Request codes returned to the calling activity; the one-argument dialog, its private
     * helpers, doCamera and doGallery always use these two values.
     */
    public static final int PICK_PHOTO_ACTIVITY_RESULT = 3239;
    public static final int USE_CAMERA_ACTIVITY_RESULT = 6545;
    
    
    public static void showPhotoGalleryOptionsDialog(final Activity activity) {
        Utils.getAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.new_photo))
                .setItems(R.array.photo_options_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positions follow the order of the photo_options_list array: 0
                                // opens the camera and 1 the gallery, and any other position does
                                // nothing.
                                switch (which) {
                                    case 0:
                                        doOpenCameraAction(activity);
                                        break;
                                    case 1:
                                        doPickPhotoAction(activity);
                                        break;
                                }
                            }
                        }
                ).create().show();
    }

    private static void doPickPhotoAction(Activity activity) {
        try {
            // EXTERNAL_CONTENT_URI lists the images on shared storage. A failure to start the
            // picker, such as no handling app, shows an alert instead of throwing.
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO_ACTIVITY_RESULT);
        } catch (Exception exc) {
            // The Throwable branch below covers errors as well, and both branches show the same
            // not-supported alert.
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        } catch (Throwable t) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        }
    }
    
    /**
     * Same intent as the private variant, returned under the caller's request code instead of
     * PICK_PHOTO_ACTIVITY_RESULT.
     */
    public static void doPickPhotoAction(Activity activity, int aResultCode) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), aResultCode);
        } catch (Exception exc) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        } catch (Throwable t) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        }
    }

    private static void doOpenCameraAction(Activity activity) {
        try {
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT tells the camera app to write the full image to this URI, so the result
            // intent need not carry the picture and the caller reads it from that location.
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Filename.getCaptureImageUri());
            activity.startActivityForResult(imageCaptureIntent, USE_CAMERA_ACTIVITY_RESULT);
        } catch (Exception exc) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        } catch (Throwable t) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        }
    }
    
    /**
     * Builds the capture intent from the given file name through SystemServices.Photo.fromCamera
     * instead of the shared capture URI, and uses the caller's request code.
     */
    public static void doOpenCameraAction(Activity activity, String aCaptureImageFilename, int aResultCode) {
        try {
            Intent intent = SystemServices.Photo.fromCamera(aCaptureImageFilename);
            activity.startActivityForResult(intent, aResultCode);
        } catch (Exception exc) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        } catch(Throwable t) {
            ViewUtils.showAlert(activity, activity.getString(R.string.error), activity.getString(R.string.operation_not_supported_message));
        }
    }
    
    /**
     * Same dialog as the one-argument version, but it routes to doCamera and doGallery, which hand
     * the crop value on.
     */
    public static void showPhotoGalleryOptionsDialog(final Activity activity, final int crop) 
    {
        Utils.getAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.new_photo))
                .setItems(R.array.photo_options_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        doCamera(activity,crop);
                                        break;
                                    case 1:
                                        doGallery(activity,crop);
                                        break;
                                }
                            }
                        }
                ).create().show();
    }
	
	private static boolean isCropping()
	{
		String model = Build.MODEL; 
        String mfr = Build.MANUFACTURER;
		
		// Both strings are compared exactly and case-sensitively, so only one model and
		// manufacturer pair enables cropping and every other device gets false.
		if( model.equals("GT-I9300") && mfr.equals("samsung") )
		{
			return( true );
		}
		else
		{
			return( false );
		}
	}
	
    /**
     * Uses the fixed capture file name and result code; crop is ignored unless isCropping is true,
     * and an exception from starting the activity is not caught here.
     */
    private static void doCamera(Activity activity, int crop)
    {
		if( isCropping() )
		{
			Intent intent = SystemServices.Photo.fromCamera(Filename.getCaptureImageFilename(), crop);
			activity.startActivityForResult(intent, USE_CAMERA_ACTIVITY_RESULT);
		}
		else
		{
			Intent intent = SystemServices.Photo.fromCamera(Filename.getCaptureImageFilename());
			activity.startActivityForResult(intent, USE_CAMERA_ACTIVITY_RESULT);
		}
    }
    
    /**
     * Mirrors doCamera for the gallery: the crop value goes to fromGallery only on the matched
     * device, and the result always comes back as PICK_PHOTO_ACTIVITY_RESULT.
     */
    private static void doGallery(Activity activity, int crop)
    {
		if( isCropping() )
		{
			Intent intent = SystemServices.Photo.fromGallery(crop);
			activity.startActivityForResult(intent, PICK_PHOTO_ACTIVITY_RESULT);
		}
		else
		{
			Intent intent = SystemServices.Photo.fromGallery();
			activity.startActivityForResult(intent, PICK_PHOTO_ACTIVITY_RESULT);
		}
    }
}
