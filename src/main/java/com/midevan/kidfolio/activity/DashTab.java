/*
 * Hosts five child activities as tabs inside a custom TabHost and turns the middle tab into a
 * button that opens a popup of photo and video options. onCreate builds each tab from the same
 * index of the parallel icons, classes and tbSpecName arrays, then hides the tabs view. It can
 * also preselect a child on the parenting tab from an Intent extra. A popup choice starts a
 * camera, gallery or video-capture activity under a request code, and onActivityResult routes the
 * returned media to ChooseMilestoneActivity as a filename. The static tabHost and instance are set
 * only in onCreate, so static callers such as hide() depend on it having run.
 */
package com.midevan.kidfolio.activity;

import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.midevan.commerce.activity.ShopHomeActivity;
import com.midevan.community.activity.MoreGroupsActivity;
import com.midevan.community.activity.VideoPlayerActivity;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Post;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.task.LimitCacheDirAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.AppRaterUtils;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.StartupMessageUtils;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.customdialog.ShareMilestoneDialogActivity;
import com.midevan.kidfolio.ui.KidfolioNavLeft;
import com.midevan.kidfolio.ui.TabHost;
import com.midevan.kidfolio.util.KidfolioCache;
import com.midevan.kidfolio.util.notification.KidfolioNotificationUtils;

/**
 * Implements both listeners so the tab host and the popup's radio group report back here; tab
 * changes are received but ignored.
 */
public class DashTab extends ActivityGroup implements TabHost.OnTabChangeListener, RadioGroup.OnCheckedChangeListener{     

    static final String TAG                = "DashTab"; 
    
    /* Set to TRUE to use Aviary Photo Editor */
    private static final boolean useAviary = false;
	
	public  static Bitmap photo = null;
	
	/** Developer shortcuts for the camera button */
	private static boolean shortcutBadge = false;		
	/**
	 * Like the flag above, each of these replaces the camera popup when true; onCameraClicked
	 * tests them starting with shopping, so if several are set only the first one tested runs.
	 */
	private static boolean shortcutShare = false;	
	private static boolean shortcutMilestonePhoto = false;	
	private static boolean shortcutMilestoneVideo = false;
	private static boolean shortcutEditProfile = false;	
	private static boolean shortcutSpaceWarning = false;	
	
	private static boolean shortcutVideo = false;	
	private static boolean shortcutMoreGroups = false;	
	private static boolean shortcutShopping = false;	
	
	/**
	 * Static so hide() and the camera touch listener can reach it; it stays null until onCreate
	 * assigns it, and hide() called before that throws a NullPointerException.
	 */
	private static TabHost tabHost;
     

    /**
     * Parallel to classes and tbSpecName: index i gives the icon, content activity and label of
     * tab i, so all three must keep the same length and order, because the loop in onCreate runs
     * over icons.length. Index 2 is the camera slot, whose selection is taken over by a touch
     * listener, and index 3 must stay the parenting tab for pressParenting.
     */
    public int icons[]={ R.drawable.tab_indicator_feeds, 
    					 R.drawable.tab_indicator_profile,
    					 R.drawable.trans,
    					 R.drawable.tab_indicator_parenting, 
    					 R.drawable.tab_indicator_more
    					};  
      
 	public Class<?> classes[]={ FeedsActivity.class,
 								 ProfileActivity.class,
 								 CameraPostActivity.class,
 								 ParentingActivity.class,
 								 GroupsActivity.class
 								};
  
     
     public int tbSpecName[]={R.string.feeds,
    		 				  R.string.my_folio,
    		 				  R.string.camera,
    		 		  		  R.string.parenting,
    		 		  		  R.string.groups};

     
     /**
      * Reused for every tab; it only carries the spec from newTabSpec to addTab within one loop
      * pass.
      */
     private TabHost.TabSpec tbSpec;
     
     /**
      * Static reference to the most recently created instance, assigned during onCreate.
      */
     public static DashTab instance;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)     {
        super.onCreate(savedInstanceState);
        
        CommunityHttpUtils.setAppParams(this, true);
        
        // The theme is applied before the layout is inflated, so the tab views pick it up.
        setTheme(Utils.getCurrentTheme(this));
        
        logEvent("Init");

        LimitCacheDirAsyncTask task = new LimitCacheDirAsyncTask(this.getApplicationContext());
        // Cache trimming runs on the shared high-priority executor rather than on the UI thread.
        task.executeOnExecutor(ApiAsyncTask.getExecutorHigh());
        
        // Network cache sync
        KidfolioCache.asyncLoadNetworkedCaches(this);
                
        /** register services */
        KidfolioNotificationUtils.onCreate(this);
        
        instance = this;

        LayoutInflater inflater = LayoutInflater.from(this);

        View newLayout = inflater.inflate(R.layout.dashtab, null);
        tabHost = (TabHost) newLayout;
        // setup with the group's LocalActivityManager is required before addTab can embed
        // Intent-based child activities.
        tabHost.setup(this.getLocalActivityManager());
        
       for(int i=0;i<icons.length;i++)
       {
        // Every tab gets an empty tag, so tabs are told apart only by their position, as
        // pressParenting and the camera listener do.
        tbSpec = tabHost.newTabSpec("")
          .setIndicator(getString(tbSpecName[i]),getResources().getDrawable(icons[i]), false)
          .setContent(new Intent(this, classes[i]));

        tabHost.addTab(tbSpec);
    
       }
       
       tabHost.setOnTabChangedListener(this);

        setContentView(tabHost);     
        
        // The tabs view stays hidden; the camera touch listener below still swaps its background.
        findViewById(R.id.tabs).setVisibility(View.GONE);
         
        // Setup central camera child button
        tabHost.getTabWidget().getChildTabViewAt(2).setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
		        // Returning true consumes every event, so the camera tab never becomes the current
		        // tab; ACTION_DOWN and ACTION_UP swap the background for press feedback, and only
		        // ACTION_UP opens the options.
		        View view = tabHost.getTabWidget().findViewById(R.id.tabs);
		        int action = event.getAction();
		        switch (action) {
		            case MotionEvent.ACTION_DOWN: view.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tab_back2)); break;
		            case MotionEvent.ACTION_UP: view.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tab_back1)); onCameraClicked(); break;
		        }
		        return true;
        	}
		});
        
        // Handle any instructions communicated to us by Intent
        processIntention();
        
        // Message and ratings encouragement upon startup/reload of the app
		StartupMessageUtils.openedApp(this);
		AppRaterUtils.encourageAppRating(this);
    }
	
	/**
	 * Hides the whole tab host, children included.
	 */
	public static void hide() {
		tabHost.setVisibility(View.GONE);
	}
	
	  
	/**
	 * Stores demographics for the logged-in user, if any
	 * 
	 * @param eventId unused
	 */
	private void logEvent(String eventId) {
		String loggedInUserId = CommunitySharedPreferences.getUserId(this);
		// With no saved user ID nothing is stored.
		if (loggedInUserId != null) {

        	AnalyticsUtils.storeDemographicsForUserId(loggedInUserId);
        }
    }
	
	
	/********************* DASH TAB COMMUNICATION *********************/
	
	public static final String CHILD_INDEX = "ChildIndex";
	
	/**
	 * Reads CHILD_INDEX with -1 as the default. For example, an extra of 0 selects child 0 in
	 * ParentingActivity and presses tab 3, while a missing extra gives -1 and leaves the default
	 * tab showing. onCreate ignores the returned flag.
	 */
	private boolean processIntention() {
		boolean selectedParenting = false;
		
		if (getIntent() != null) {
			int pendingChildDigestIndex = getIntent().getIntExtra(CHILD_INDEX, -1);
			if (pendingChildDigestIndex >= 0) {
				ParentingActivity.setSelectedChild(pendingChildDigestIndex);
				selectedParenting = true;
				pressParenting();
			}
		}
		
		return selectedParenting;
	}
	
	/**
	 * Simulates a tap on tab 3 by dispatching a synthetic ACTION_DOWN and then ACTION_UP at x=10,
	 * y=10, so the tab's own touch handling selects it. With start time t, the event times are
	 * t+100 and t+400.
	 */
	private void pressParenting() {
		long downMillis = SystemClock.uptimeMillis();
	    long upMillis = SystemClock.uptimeMillis() + 100;
	    MotionEvent motionEvent = MotionEvent.obtain(downMillis, 
	                                                 upMillis,
	                                                 MotionEvent.ACTION_DOWN,
	                                                 10,
	                                                 10, 
	                                                 0);
	    tabHost.getTabWidget().getChildTabViewAt(3).dispatchTouchEvent(motionEvent);
	    motionEvent = MotionEvent.obtain(downMillis+200, 
                 								 upMillis+300,
                 								 MotionEvent.ACTION_UP,
                 								 10,
                 								 10, 
                	 		 					 0);
	    tabHost.getTabWidget().getChildTabViewAt(3).dispatchTouchEvent(motionEvent);
	}
	
	
	/********************* DASH TAB PHOTO & VIDEO OPTIONS *********************/

	/** Tracking of popup dialogs */
	protected static final String PHOTO_TAKEN    = "photo_taken";
	private PopupWindow mPopUp;

	public static final int MODE_PICTURE     = 0x1;
	public static final int MODE_VIDEO       = 0x2;
	public static final int MODE_AUDIO       = 0x3;
	public static final String MODE = "mode";
	public static  byte [] b;
	/**
	 * Request codes matched in onActivityResult; they must differ from 2, 7001 and
	 * PhotoUtils.USE_CAMERA_ACTIVITY_RESULT, which share that dispatch.
	 */
	public static final int PHOTO_PICKED_URI = 3020;
	public static final int VIDEO_PICKED_URI = 3021;
	
	
	/**
	 * Called on ACTION_UP of the camera tab.
	 */
	protected void onCameraClicked() {
		if (shortcutShopping) {
			ShopHomeActivity.callShopHomeActivity(this);
		} else if (shortcutMoreGroups) {
			startActivity(new Intent(this, MoreGroupsActivity.class));
		} else if (shortcutVideo) {
			VideoPlayerActivity.callVideoPlayerActivity(this);
		} else if (shortcutBadge) {
			ChooseBadgeActivity.startActivity(this);
		} else if (shortcutShare) {
			ShareMilestoneDialogActivity.startActivity(this, new Post(), "", 0);
		} else if (shortcutMilestonePhoto) {
			ChooseMilestoneActivity.startActivityPhoto(this, Filename.getEffectImageFilename());
		} else if (shortcutMilestoneVideo) {
			ChooseMilestoneActivity.startActivityVideo(this, "/mnt/sdcard/DCIM/Camera/VID_20120220_183753.3gp");
		} else if (shortcutEditProfile) {
	        KidfolioEditProfileActivity.startActivity(this);
		} else if (shortcutSpaceWarning) {
	        KidfolioCache.asyncCacheUsageInfo(this, true);
		} else {
			initCameraOptionsPopup();
		}
	}

	@SuppressWarnings("deprecation")
	protected void initCameraOptionsPopup() {
		// Choose layout
		RadioGroup actionView = null;
		// Height is 40 dp per item plus 40 dp, converted to pixels with rounding: at density 2.0,
		// four items give (160+40)*2+0.5 = 400.5, so 400 px, and two items give 240 px. The 250 dp
		// width becomes 500 px.
		int itemCount = 0;
		// Without video support only the photo options are offered
		if (KidfolioCache.supportsVideo()) {
			actionView = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.media_choose, null);
			itemCount = 4;
		} else {
			actionView = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.media_choose_no_video, null);
			itemCount = 2;
		}
		float scale = getResources().getDisplayMetrics().density;
		int shopping_popup_height = (int) ((40*itemCount+40)*scale + 0.5f);
		int shopping_popup_width = (int) (250*scale + 0.5f);

		
		// Finish initialing popup parameters
		mPopUp = new PopupWindow(actionView,shopping_popup_width,shopping_popup_height, true);
        // A background drawable is set so that touches outside the popup can dismiss it. The popup
        // is shown below the camera tab, shifted left by 92 dp (184 px at density 2.0).
        mPopUp.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_popup_bottom));
        mPopUp.setOutsideTouchable(true);
        
        // Make it appear
        mPopUp.showAsDropDown(tabHost.getTabWidget().getChildTabViewAt(2), -(int) (92*scale + 0.5f), 0);
        
        // Handle clicks
        actionView.setOnCheckedChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the left navigation marks home again each time.
		KidfolioNavLeft.setPressedHome(this);
	}

	@Override
	protected void onDestroy() {
		// After the group is torn down, drawables of the view tree under R.id.RootView are
		// released.
		super.onDestroy();
		
		// release drawables of the entire view tree
	    ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);		
	}
	
	@Override
	public void onTabChanged(String tabId) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The popup is dismissed before anything else, and without internet access the choice does
		// nothing further. Each popup inflates a fresh RadioGroup, so the same option can be
		// picked again next time.
		mPopUp.dismiss();
		
		if (InternetUtils.isInternetAvailable(this)) {
			if (checkedId == R.id.pictureRecord) {
				doTakeFromCamera();
			} else if (checkedId == R.id.pickPhotoFromGallary) {
				doPickPhotoAction();
			} else if (checkedId == R.id.pickVideoFromGallary) {
		        doPickVideoAction();
			} else if (checkedId == R.id.videoRecord) {
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		        //set the video image quality to high
		        intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
		        // Capture is requested in landscape with a 60-second limit. Request code 2 is
		        // matched in onActivityResult, where the video is handled like a gallery pick.
		        intent.putExtra(android.provider.MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 60);

		        //start the Video Capture Intent
		        startActivityForResult(intent, 2);
			}
		}
	}
	
	
	/**
	 * When pressed "take photo with camera"
	 */
	private void doTakeFromCamera() {
		AnalyticsUtils.logEvent("Photos: Camera", "photos_camera");
		// Builds a camera Intent that writes to the capture filename.
		Intent s = SystemServices.Photo.fromCamera(Filename.getCaptureImageFilename());
		// The request code is matched in onActivityResult, which reads the photo back from the
		// same capture filename instead of from the returned data.
		startActivityForResult(s, PhotoUtils.USE_CAMERA_ACTIVITY_RESULT);
	}
	/**
	 * When pressed "choose from album"
	 */
	boolean doPickPhotoAction() {
		// Always returns true.
		AnalyticsUtils.logEvent("Photos: Select Existing", "photos_select_from_library");
		Intent photoPickIntent = SystemServices.Photo.fromGallery();
		startActivityForResult(photoPickIntent, PHOTO_PICKED_URI);
	    return true;
	}
	
	/**
	  * When pressed "pick video from existing"
	  */
	 boolean doPickVideoAction() {
         // ActivityNotFoundException covers devices with no app able to handle the pick Intent; a
         // toast is shown instead and the method still returns true.
         try {
        	 Intent videoPickIntent = getVideoPickIntent();
        	 startActivityForResult(videoPickIntent, VIDEO_PICKED_URI);
         } catch (ActivityNotFoundException e) {
             Toast.makeText(this, "videoPickerNotFound ", Toast.LENGTH_LONG)
                     .show();
         }
         return true;
	 }
	 
	 public static Intent getVideoPickIntent() {
		 Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    	 intent.setType("video/*");
    	 return intent;
	 }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);

		 // The two picker branches do not check resultCode; their handlers deal with a null Intent
		 // or an empty URI. The camera branch reads the photo from the capture filename. The 7001
		 // branch passes the returned URI's path straight on as a filename, without a MediaStore
		 // lookup.
		 if(requestCode==VIDEO_PICKED_URI){
			 onVideoPicked(data);
		 } else if(requestCode==PHOTO_PICKED_URI){
			 onPhotoPicked(data);
		 } else if (requestCode == PhotoUtils.USE_CAMERA_ACTIVITY_RESULT) {
			if (resultCode == RESULT_OK) {
				ChooseMilestoneActivity.startActivityPhoto(this, Filename.getCaptureImageFilename());
			}
		} else if (requestCode == 7001) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String imageFilename = data.getData().getPath();
				ChooseMilestoneActivity.startActivityPhoto(this, imageFilename);
			}
		} else if (requestCode == 2) {
	    	// Video capture
			if (resultCode == RESULT_OK) {
				// Handle this as if we received it from the video library folder
				 onVideoPicked(data);
			}
		} 
	 }
	 
	 /**
	  * A null Intent is only logged, with no dialog. A missing or empty URI path shows
	  * gallery_error. Otherwise fetchFilenameAndPerform resolves the URI to a filename and calls
	  * back: a failure while resolving shows gallery_error, and a failure while starting
	  * ChooseMilestoneActivity shows error_loading_image_description.
	  */
	 private void onVideoPicked(Intent data) {
		 if(data==null){
			 Log.e(TAG, "Video Picker data=null");
		 } else {
			 Uri videoUri = data.getData();

        	 // Reject missing or empty URI paths
        	 if (videoUri != null && videoUri.getPath() != null && !videoUri.getPath().equals("")) {
				 try {
					 FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, videoUri, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {
						@Override
						public void onFetchedFilename(String videoImageFilename) {
							try {
								ChooseMilestoneActivity.startActivityVideo(DashTab.this, videoImageFilename);
							} catch (Throwable e) {
								Utils.ThemeAlertDialog.showError(DashTab.this, R.string.error_loading_image_description);
							}
						}
					});
				 } catch (Exception e) {
					 Log.e(TAG, "Video Picker bad URI " + videoUri);
					 Utils.ThemeAlertDialog.showError(DashTab.this, R.string.gallery_error);
				 }
        	 } else {
				 Log.e(TAG, "Video Picker empty URI ");
				 Utils.ThemeAlertDialog.showError(DashTab.this, R.string.gallery_error);
        	 }
		 }
	 }
	 
	 /**
	  * Mirrors onVideoPicked for images, ending in ChooseMilestoneActivity.startActivityPhoto with
	  * the resolved filename and the same errors.
	  */
	 private void onPhotoPicked(Intent data) {
		 if(data==null){
			 Log.e(TAG, "Photo Picker data=null");
		 }else {
			 Uri imageUri = data.getData();

        	 // Reject missing or empty URI paths
        	 if (imageUri != null && imageUri.getPath() != null && !imageUri.getPath().equals("")) {
				 try {
					 FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, imageUri, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {
						@Override
						public void onFetchedFilename(String imageFilename) {
							try {
								ChooseMilestoneActivity.startActivityPhoto(DashTab.this, imageFilename);
							} catch (Throwable e) {
								Utils.ThemeAlertDialog.showError(DashTab.this, R.string.error_loading_image_description);
							}
						}
					});
				 } catch (Exception e) {
					 Log.e(TAG, "Photo Picker bad image URI " + imageUri);
					 Utils.ThemeAlertDialog.showError(DashTab.this, R.string.gallery_error);
				 }
        	 } else {
				 Log.e(TAG, "Photo Picker empty image URI ");
				 Utils.ThemeAlertDialog.showError(DashTab.this, R.string.gallery_error);
        	 }
		 }
	 }
	 
}
