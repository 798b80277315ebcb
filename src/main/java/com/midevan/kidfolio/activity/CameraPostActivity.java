/*
 * Runs the add-photo or add-video screen: it shows a popup of capture and pick choices, starts the
 * chosen camera, gallery or recorder activity, and routes each result to the next step. Photos go
 * from the camera or gallery into the Aviary editor and then to ChooseMilestoneActivity; videos go
 * from the picker or recorder, through a filename lookup, straight to ChooseMilestoneActivity. A
 * static flag set by setLaunchChooseBadgeActivity makes the next onResume open the badge chooser
 * instead of the popup. The chosen badge then sits in a static bundle that is attached to
 * whichever photo or video is posted next. Leaving the popup or cancelling any step finishes this
 * screen and opens DashTab.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.util.AviaryUtils;
import com.midevan.kidfolio.util.KidfolioCache;

public class CameraPostActivity extends BaseKidfolioActivity {
	static final String TAG = "DashTab";

	public static final int PHOTO_PICKED_URI = 3020;
	public static final int VIDEO_PICKED_URI = 3021;
	public static final int PHOTO_PICKED_WITH_DATA = 3021;

	private static final boolean useAviary = true;
	/**
	 * Static, so the chosen badge outlives this activity instance; it is cleared only by a fresh
	 * onCreate that was not started for badge choosing.
	 */
	private static Bundle mBadgeBundle;
	/**
	 * Read and reset by onResume, so it triggers the badge chooser once per call to
	 * setLaunchChooseBadgeActivity.
	 */
	private static boolean sLaunchChooseBadgeActivity= false;
	private PopupWindow mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new Add photo starts without the badge of an earlier Add badge
		if (savedInstanceState == null && !sLaunchChooseBadgeActivity) {
			mBadgeBundle = null;
		}

        setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.camera_post_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
 
		// After the badge chooser returns, the flag is already false, so this resume shows the
		// popup instead.
		if (sLaunchChooseBadgeActivity){
			sLaunchChooseBadgeActivity = false;
			ChooseBadgeActivity.startActivityForResults(this, ChooseMilestoneActivity.INTENT_CHOOSE_BADGE_RETURN_CODE);
		}
		else{
			// The popup is shown 500 ms later, and only if the activity is not finishing by then.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						initCameraOptionsPopup(CameraPostActivity.this);
					}
				}
			}, 500);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
		// The dismiss listener is removed first so that destroying the activity does not start
		// DashTab through goBack.
		if (mPopupWindow != null) {
			mPopupWindow.setOnDismissListener(null);
			mPopupWindow.dismiss();
		}
	}

	protected void initCameraOptionsPopup(final Activity aActivity) {
		try {
			// A popup that is still showing is reused, so repeated resumes do not stack popups.
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				return;
			}
	        ViewGroup zView;

	        LayoutInflater layoutInflater = (LayoutInflater) aActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if (KidfolioCache.supportsVideo()){
				zView = (ViewGroup) layoutInflater.inflate(R.layout.add_photo_and_video_menu, null);
	        }
	        else{
				zView = (ViewGroup) layoutInflater.inflate(R.layout.add_photo_menu, null);
	        }
	        
			final PopupWindow zPopupWindow = new PopupWindow(zView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow = zPopupWindow;
			zPopupWindow.setOutsideTouchable(true);
		    // A background drawable is set together with outside-touchable so that a tap outside
		    // closes the popup.
		    zPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			View anchor = aActivity.findViewById(R.id.RootId);
		    // A dismissal other than picking a source, including an outside tap, finishes this screen and opens DashTab.
		    zPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					goBack(aActivity);
				}
			});
			zPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
			
			RadioGroup zRadioGroup = (RadioGroup)zView.findViewById(R.id.addPhotoRadioGroup);
			zRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The listener is removed before dismissing so that picking a source does not
					// also run goBack.
					zPopupWindow.setOnDismissListener(null);
					zPopupWindow.dismiss();
					if (checkedId==R.id.pictureRecord){
						doTakeFromCamera();
					}
					else if (checkedId==R.id.pickPhotoFromGallary){
						doPickPhotoAction();
					}
					else if (checkedId==R.id.pickVideoFromGallary){
						doPickVideoAction();
					}
					else if (checkedId==R.id.videoRecord){
						doRecordVideoAction();
					}
				}
			});
		}
		catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}

	private void doTakeFromCamera() {
		AnalyticsUtils.logEvent("Photos: Camera", "photos_camera");
		PhotoUtils.doOpenCameraAction(this, Filename.getCaptureImageFilename(), PhotoUtils.USE_CAMERA_ACTIVITY_RESULT);
	}

	boolean doPickPhotoAction() {
		AnalyticsUtils.logEvent("Photos: Select Existing", "photos_select_from_library");
		Intent intent = SystemServices.Photo.fromGallery();
		startActivityForResult(intent, PHOTO_PICKED_URI);
		return true;
	}

	boolean doPickVideoAction() {
		try {
			Intent intent = getVideoPickIntent();
			startActivityForResult(intent, VIDEO_PICKED_URI);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "videoPickerNotFound ", Toast.LENGTH_LONG).show();
		}
		return true;
	}

	public static Intent getVideoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		intent.setType("video/*");
		return intent;
	}
	
	boolean doRecordVideoAction() {
		try {
			Intent intent = getRecordVideoIntent();
			// Request code 2 is the one onActivityResult handles as a recorded video.
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "videoPickerNotFound ", Toast.LENGTH_LONG).show();
		}
		return true;
	}

    public static Intent getRecordVideoIntent() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);	// set low quality 0, set high 1
		// Recording is limited to 60 seconds, with orientation extra 0 and quality extra 1.
		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 0);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); 	// 60 seconds
		return intent;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from any request, including the camera, gallery, editor or badge chooser, is
		// checked first and always returns to DashTab.
		if (resultCode == RESULT_CANCELED) {
			goBack(this);//cancel selection return to last activity
		}
		else if (requestCode==VIDEO_PICKED_URI){
			onVideoPicked(data);
		}
		else if (requestCode==PHOTO_PICKED_URI){
			onPhotoPicked(data);
		}
		else if (requestCode==PhotoUtils.USE_CAMERA_ACTIVITY_RESULT){
			// After the camera returns, the photo saved at the capture filename is opened in the
			// Aviary editor.
			if (resultCode == RESULT_OK) {
				AviaryUtils.startActivity(this, Filename.getCaptureImageUri());
			}
		}
        else if (requestCode == AviaryUtils.AVIARY_RESULT) {
        	if (resultCode == RESULT_OK) {
        		// The edited image's path is passed on with the current badge bundle, which may be
        		// null if no badge was chosen.
        		if (data!=null && data.getData()!=null){
        			String imageFilename = data.getData().getPath();
        			ChooseMilestoneActivity.startActivityPhoto(this, imageFilename, mBadgeBundle);
        		}
            }
        }
        else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				onVideoPicked(data);
			}
        }
        else if (resultCode == ChooseMilestoneActivity.INTENT_CHOOSE_BADGE_RETURN_CODE) {
        	if (data!=null && data.getExtras()!=null){
        		mBadgeBundle = data.getExtras();
        	}
        	else{
                goBack(this);//cancelled choose badge with no badge extras, go back
        	}
        }
    }

	private void onVideoPicked(Intent data) {
		// A null result is only logged and the screen stays open, while an empty URI below also
		// shows an error dialog.
		if (data == null) {
			Log.e(TAG, "Video Picker data=null");
			return;
		}
		final Uri videoUri = data.getData();
		if (videoUri == null || videoUri.getPath() == null || videoUri.getPath().equals("")) {
			Log.e(TAG, "Video Picker empty URI ");
			Utils.ThemeAlertDialog.showError(this, R.string.gallery_error);
			return;
		}
        try {
            // The URI is turned into a file name first, and the milestone screen is started from
            // the callback with that name and the current badge.
            FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, videoUri, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {
				@Override
				public void onFetchedFilename(String aFilename) {
                    try {
                    	ChooseMilestoneActivity.startActivityVideo(CameraPostActivity.this, aFilename, mBadgeBundle);
                    } catch (Throwable e) {
                        Utils.ThemeAlertDialog.showError(CameraPostActivity.this, R.string.error_loading_image_description);                        return;
                    }
				}
			});
        } catch (Exception e) {
			Log.e(TAG, "Video Picker bad URI " + videoUri);
			Utils.ThemeAlertDialog.showError(this, R.string.gallery_error);                        return;
        }
	}

	private void onPhotoPicked(Intent data) {
		if (data == null) {
			Log.e(TAG, "Photo Picker data=null");
			return;
		}
		final Uri imageUri = data.getData();
		if (imageUri == null || imageUri.getPath() == null || imageUri.getPath().equals("")) {
			Log.e(TAG, "Photo Picker empty image URI ");
			Utils.ThemeAlertDialog.showError(this, R.string.gallery_error);
			return;
		}
    	try{
			// useAviary is a constant true, so a picked photo always goes through the editor
			// before the milestone screen.
			if (useAviary){
				AviaryUtils.startActivity(CameraPostActivity.this, imageUri);
			}
    	} catch (Exception e) {
            Log.e(TAG, "Photo Picker bad image URI " + imageUri);
			Utils.ThemeAlertDialog.showError(this, R.string.gallery_error);                        return;
    	}
	}

    /**
     * Always finishes the current activity after starting DashTab, whichever activity is passed
     * in.
     */
    protected void goBack(Activity aActivity) {
		Intent zIntent = new Intent(aActivity, DashTab.class);
		aActivity.startActivity(zIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack(this);
	}
	
	public static void setLaunchChooseBadgeActivity() {
		sLaunchChooseBadgeActivity = true;
	}
}
