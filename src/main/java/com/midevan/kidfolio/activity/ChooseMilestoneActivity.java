/*
 * Lets the user describe a photo, video or audio milestone before it is shared: set a date and
 * time, tag children, choose a badge, add a note and, for photos, apply effects. The static start
 * methods put the media, its file time and an optional badge bundle into the intent. initUI reads
 * these, or a post being edited, into fields that createPost and setGroupShare later turn into a
 * post. For a new post, a background upload begins in onResume, and its key goes with the post to
 * ShareMilestoneDialogActivity, whose result under request code 600 closes this screen. Children
 * come from the cache or from a delayed profile request, and badge choices come back through
 * onActivityResult.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;

import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.Child;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.IntentRequestCodes;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.VideoPost;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.BackgroundUploadUtils;
import com.midevan.community.util.BitmapUtils;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipDateUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.customdialog.ShareMilestoneDialogActivity;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.model.settings.Settings;
import com.midevan.kidfolio.util.AviaryUtils;
import com.midevan.kidfolio.util.KidfolioApiProxy;
import com.midevan.kidfolio.util.KidfolioApiProxy.KidfolioUserProfileTask;
import com.midevan.kidfolio.util.KidfolioCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChooseMilestoneActivity extends BaseKidfolioActivity implements OnClickListener, OnDateSetListener, OnTimeSetListener {
    
    private static final String TAG = "ChooseMilestoneActivity";
    
    /**
     * Category name passed to every AnalyticsUtils event logged from this screen.
     */
    private static final String EVENTID = "Describe";
	
    /**
     * Ids passed to showDialog and matched in onCreateDialog. The date dialog chains into the time
     * dialog.
     */
    private static final int DIALOG_DATE_PICKER = 1;
	private static final int DIALOG_TIME_PICKER = 2;
	private TextView mDateTxt;
	private Bitmap mPostImage; 
	private String mVideoFilename;
	private EditText mNote;
	private TextView mSpecialEffect;
	private ImageView mSpecialEffectArrow;
	
	private ImageView mTopEventImage;
	private Button mCancelMilestoneBtn;
	private Button mSaveMilestoneBtn;
	/**
	 * Milestone text, badge id, search term and badge type are filled by setBadge or from the
	 * edited post. startChooseBadgeActivity sends them back so the chooser opens on the current
	 * choice.
	 */
	private String mMilestoneText;
    private String mSelectedBadgeId;	
    private String mSearchTerm;
    private String mSelectedBadgeType;
    /**
     * Belongs to this instance. It is recycled once a new thumbnail has replaced it in the view.
     */
    private Bitmap thumbnailBitmap;	

	private List<Child> mChildList;
	/**
	 * Ids of the tagged children, toggled by onClickChild. It is never null after initUI, and it
	 * is copied into whichever post is built or edited.
	 */
	private List<String> mSelectedChildIds = null;
	/**
	 * Non-null only when the intent carries EDITABLE_POST. It switches the screen from creating a
	 * post to updating this one, and it stops a new media upload from starting.
	 */
	private Post mEditablePost = null;
	/**
	 * Holds a DashTab mode read from the intent. It stays 0 when the intent has no mode, and
	 * createPost then logs the mode as unsupported.
	 */
	private int mMileStoneType;
	
    private LinearLayout mChildRadioGroup;
    /**
     * Inflated child rows in the same order as mChildList, so list index i and row index i refer
     * to the same child.
     */
    private List<LinearLayout> mRBArray;
    private LinearLayout mBadgeImageLayout;
    private TextView mTvAddChild;
    private LinearLayout mSpecialEffectContainer;
    /**
     * Key returned by BackgroundUploadUtils. onResume checks it for null, so the initial upload
     * starts at most once per instance.
     */
    private String mUploadKey = null;
    
    private Date mPostDate;
    /**
     * Date picked in the date dialog, held until the time dialog finishes and then cleared.
     */
    private Date mPendingDate;
    
    public static final String EDITABLE_POST = "editablePost";
    
    public static final String INTENT_EXTRA_NAME__POST = "post";
    public static final String MEDIA_CREATED_AT = "mediaCreatedAt";
    public static final String PHOTO_FILENAME = "photoFilename";
    public static final String PHOTO_BITMAP = "photoBitmap";
    public static final String VIDEO_FILENAME = "videoFilename";
    public static final String BADGE_BUNDLE = "badgeBundle";
    public static final String BADGE_BITMAP = "badgeBitmap";
    
    /**
     * Created with the activity on the main thread, so the runnables posted to it touch views on
     * that thread.
     */
    private Handler viewHandler = new Handler();    
    
    /**
     * Request code for the badge chooser. onActivityResult matches the same value against the
     * result code when it applies the returned badge.
     */
    public static final int INTENT_CHOOSE_BADGE_RETURN_CODE = 102;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
      AnalyticsUtils.logEvent(EVENTID, "describe");
    
        // The theme is set after super.onCreate but before the layout is inflated, because views
        // only pick up a theme that is in place when they are created.
        setTheme(Utils.getCurrentTheme(this));
        
        ViewUtils.setContentViewWithGCRetry(this, R.layout.choose_milestone);
        
        initUI();
    }

   
	@Override
	protected void onPause() {
		super.onPause();
	}

   
    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so children and badges are rebuilt after returning from the
        // add-child or badge screens.
        updateUI();
        
        if (InternetUtils.isInternetAvailable(this) && 
                CommunitySharedPreferences.isLoggedIn(this)) {
            // Only loads children when online and logged in. Otherwise the group stays hidden and
            // the add-child prompt shows.
            requestChildrenList();
        }
        
        if (mUploadKey == null) {
            initMediaUpload();
        }
    }
    
    
    @Override
	protected void onDestroy() {
        super.onDestroy();
		// Releases the drawables under the root view so the bitmaps are not kept alive after the
		// activity is destroyed.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}


	/**
	 * Builds the screen from the intent. A badge bundle is applied first, then either an edited
	 * post or new media fills the date, note and images. Click listeners are wired once here.
	 */
	private void initUI() {
		// Badge
		if (getIntent().hasExtra(BADGE_BUNDLE)) {
		    Bundle badgeBundle = getIntent().getBundleExtra(ChooseMilestoneActivity.BADGE_BUNDLE);
		    
		    setBadge(badgeBundle);
		}
		
		// Post
        if (getIntent().hasExtra(EDITABLE_POST)) {
            // When editing, the post's own child ids become the starting selection, so its
            // existing tags show as checked.
            mEditablePost = (Post) getIntent().getExtras().get(EDITABLE_POST);
            mSelectedChildIds = mEditablePost.getChildIds(); 
        }
        else {
            mSelectedChildIds = new ArrayList<String>(); 
        }
		
		mChildRadioGroup = (LinearLayout)findViewById(R.id.childRadioGroup);
		mCancelMilestoneBtn = (Button)findViewById(R.id.cancelMilestoneBtn);
		mSaveMilestoneBtn = (Button)findViewById(R.id.saveMilestoneBtn);
		mBadgeImageLayout = (LinearLayout) findViewById(R.id.imageArrayLayout);
		mDateTxt = (TextView) findViewById(R.id.dateTxt);
		mSpecialEffect = (TextView) findViewById(R.id.describeSpecialEffects);
		mTopEventImage = (ImageView) findViewById(R.id.iv_babyface);
		mNote = (EditText)findViewById(R.id.noteEd);
		mTvAddChild = (TextView) findViewById(R.id.tv_add_child);
		
		// populate Childgroup from child list data
		populateChildGroup();
		// Called before the edited post's badge is known. The default badge row shows until the
		// background loader below replaces it.
		populateAvailableBadges();
		
		// text on click method
		mDateTxt.setOnClickListener(this);
                
		if (mSpecialEffect != null) {
        		mSpecialEffect.setOnClickListener(this);
        		
        		mSpecialEffectContainer = (LinearLayout) findViewById(R.id.describeSpecialEffectsContainer);
        		mSpecialEffectContainer.setOnClickListener(this);
        		
        		mSpecialEffectArrow = (ImageView) findViewById(R.id.describeSpecialEffectsArrow);
        		mSpecialEffectArrow.setOnClickListener(this);
		}
		
		mTvAddChild.setOnClickListener(this);
		
		// only the photo display the special effect
		if(getIntent().hasExtra(DashTab.MODE))
			mMileStoneType = getIntent().getExtras().getInt(DashTab.MODE);

		// Effects are offered for photos only; audio and video hide the whole effects container.
		boolean showEffects = mMileStoneType == DashTab.MODE_PICTURE ? true: false;
		setVisibilityEffects(showEffects);

        // Date precedence: the edited post's milestone date (or now if it has none), then the
        // media file's last-modified time from the start methods, then the current time.
        if (mEditablePost != null) {
            Date milestoneDate = mEditablePost.getMilestoneDate();
            mPostDate = (milestoneDate == null) ? new Date() : milestoneDate; 
                    
            mNote.setText(mEditablePost.getBody());
        }
        else if (getIntent().hasExtra(MEDIA_CREATED_AT)) {
            mPostDate = (Date) getIntent().getExtras().get(MEDIA_CREATED_AT);
        }
        else {
            mPostDate = new Date();
        }
		
		updateBirthDay();
		
        if (mEditablePost != null) {
            mMilestoneText = mEditablePost.getMilestoneText();
            mSelectedBadgeId = mEditablePost.getBadgeId();
            
			// Runs on a background thread that fetches the thumbnail and badge image by URL, then
			// posts itself to viewHandler to show them on the main thread.
			new Thread(new Runnable() {
				private Bitmap mThumbBitmap;
				private Bitmap mBadgeBitmap;
				private boolean mLoaded = false;
				private HttpURLConnection mHttpConn;

				// Downloads and decodes one image. Any exception or error is logged and null is
				// returned, and the connection is always released in finally, so each call opens
				// its own connection.
				private Bitmap LoadImage(String URL, BitmapFactory.Options options) {
					Bitmap bitmap = null;
					InputStream in = null;
					try {
						in = OpenHttpConnection(URL);
						bitmap = BitmapFactory.decodeStream(in, null, options);
						in.close();
					} catch (IOException e1) {
						Log.e(TAG, e1.getMessage(), e1);
					} catch(Throwable t) {
						Log.e(TAG, t.getMessage(), t);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
						if (mHttpConn != null) {
							mHttpConn.disconnect();
							mHttpConn = null;
						}
					}
					return bitmap;              
				}

				// Returns the response stream only for HTTP 200. Any other status, or an exception
				// after the connection opens, gives null, which LoadImage then handles through its
				// catch blocks.
				private InputStream OpenHttpConnection(String strURL) throws IOException {
					InputStream inputStream = null;
					URL url = new URL(strURL);
					URLConnection conn = url.openConnection();

					try{
						HttpURLConnection httpConn = (HttpURLConnection)conn;
						mHttpConn = httpConn;
						httpConn.setRequestMethod("GET");
						httpConn.connect();

						if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							inputStream = httpConn.getInputStream();
						}
					}
					catch (Exception ex)
					{
					}
					return inputStream;
				}

				@Override
				public void run() {					
					Options bmOptions = new BitmapFactory.Options();
					// A sample size of 1 decodes at full resolution. The same options are reused
					// for the thumbnail and the badge.
					bmOptions.inSampleSize = 1;

					if (!mLoaded) {
						if (mEditablePost instanceof PhotoPost) {
							mThumbBitmap = LoadImage(((PhotoPost) mEditablePost).getThumbUrl(), bmOptions);
						}
						else if (mEditablePost instanceof VideoPost) {
							mThumbBitmap = LoadImage(((VideoPost) mEditablePost).getThumbUrl(), bmOptions);
						}
						// A badge image is fetched only when the post has a badge id. Otherwise
						// the default badge row stays.
						if (mEditablePost.getBadgeId() != null) {
							mBadgeBitmap = LoadImage(mEditablePost.getBadgeUrl(), bmOptions);
						}
						mLoaded = true;
						viewHandler.post(this);
						return;
					}

					if (mEditablePost instanceof PhotoPost) {
						PhotoPost photoPost = (PhotoPost) mEditablePost;

						mTopEventImage.setImageBitmap(mThumbBitmap);
					}
					else if (mEditablePost instanceof VideoPost) {
						VideoPost videoPost = (VideoPost) mEditablePost;

						mTopEventImage.setImageBitmap(mThumbBitmap);
					}
					
					// Rebuilds the badge row as badge image, milestone text and a "more" icon, all
					// of which open the badge chooser. It matches the layout that setBadge builds
					// for a chosen badge.
					if (mEditablePost.getBadgeId() != null) {
						// top event
						mBadgeImageLayout.removeAllViews();
						// set main image
						ImageView img = new ImageView(ChooseMilestoneActivity.this);
						img.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						img.setImageBitmap(mBadgeBitmap);
						img.setScaleType(ScaleType.FIT_XY);
						mBadgeImageLayout.addView(img);
						img.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								startChooseBadgeActivity();
							}
						});
						
						TextView textView = new TextView(ChooseMilestoneActivity.this);
						LayoutParams p = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						p.leftMargin = 10;
						p.weight = 1;
						p.gravity=Gravity.CENTER;
						textView.setLayoutParams(p);
						// This id lets setBadge find and update the text later without rebuilding
						// the row.
						textView.setId(R.id.text_view_choose_milestone);
						textView.setText(mMilestoneText);
						textView.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								startChooseBadgeActivity();
							}
						});
						mBadgeImageLayout.addView(textView);					
						
						// more icon
						img = new ImageView(ChooseMilestoneActivity.this);
						img.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						img.setImageResource(R.drawable.bn_badge_more);
						img.setScaleType(ScaleType.FIT_XY);
						
						
						mBadgeImageLayout.addView(img);
						img.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								startChooseBadgeActivity();
							}
						});
					}			    
				}
			}).start();
        }
        else {
			// A ready-made bitmap, which the audio and video start methods pass, wins over a photo
			// file. Only a photo without a bitmap is scaled from its file.
			if (getIntent().getExtras().containsKey(PHOTO_BITMAP)) {
			    mPostImage = (Bitmap) getIntent().getExtras().getParcelable(PHOTO_BITMAP);
			    mTopEventImage.setImageBitmap(mPostImage);
			}
			else if (getIntent().getExtras().containsKey(PHOTO_FILENAME)) {
				updateThumbnailFromPhotoFile(getIntent());
			}
        
	        if (getIntent().getExtras().containsKey(VIDEO_FILENAME)) {
	            mVideoFilename = getIntent().getExtras().getString(VIDEO_FILENAME);
	        }
        }
		
		mCancelMilestoneBtn.setOnClickListener(this);
		mSaveMilestoneBtn.setOnClickListener(this);
	}
	
	
	/**
	 * Shows or hides the effects container by its layout id.
	 */
	private void setVisibilityEffects(boolean showEffects) {
        LinearLayout view;
        
		view = (LinearLayout) findViewById(R.id.describeSpecialEffectsContainer);
		view.setVisibility(showEffects ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * Resume-time refresh. An existing child selection is kept, and default badges are redrawn
	 * only when no badge is selected, so a chosen badge's row is not overwritten.
	 */
	private void updateUI() {
        if (getIntent().hasExtra(EDITABLE_POST)) {
            mEditablePost = (Post) getIntent().getExtras().get(EDITABLE_POST);
        
            if (mSelectedChildIds == null) {
                mSelectedChildIds = mEditablePost.getChildIds();
            }
        }
        else if (mSelectedChildIds == null) {
            mSelectedChildIds = new ArrayList<String>(); 
        }
        
        populateChildGroup();
        
        if (mSelectedBadgeId == null) {
            populateAvailableBadges();
        }

		updateBirthDay();
	}
	
	
	/**
	 * Starts the early upload only for new posts and only when online and logged in. A later login
	 * calls startMediaUpload from onActivityResult.
	 */
	private void initMediaUpload() {
	    if (mEditablePost == null) {
	        if (InternetUtils.isInternetAvailable(this) && 
	                CommunitySharedPreferences.isLoggedIn(this)) {
	            
	            startMediaUpload();
	        }
	    }
	}
	
	
    private void startMediaUpload() {
        // Forum id 0 is a placeholder. The real forum id is set only when setGroupShare builds the
        // post that is shared. The upload begins before the user saves, and the returned key goes
        // to the share dialog.
        mUploadKey = BackgroundUploadUtils.startMediaUpload(this, createPost(0));
    }   
    
    
    /**
     * Used after effects editing to upload the edited image file instead of the one in the intent.
     * The cast assumes picture mode, the only mode that shows effects.
     */
    private void startMediaUpload(String imageFilename) {
        PhotoPost post = (PhotoPost) createPost(0);
        post.setImageFilename(imageFilename);
        
        mUploadKey = BackgroundUploadUtils.startMediaUpload(this, post);
    }
    
    
	/**
	 * Reads the photo file name from the given intent, which is either the launch intent or a
	 * result's data.
	 */
	private void updateThumbnailFromPhotoFile(Intent intent) {
		String imageFilename = intent.getExtras().getString(PHOTO_FILENAME);

		updateThumbnailFromPhotoFile(imageFilename);
	}
	
	
    private void updateThumbnailFromPhotoFile(String imageFilename) {
        // The previous thumbnail is recycled after the new one is shown, and the new one is scaled
        // to 50 by 50. On IOException the old image view content stays.
        Bitmap oldBitmap = thumbnailBitmap;
        
        try {
            thumbnailBitmap = BitmapUtils.getScaledRotatedBitmap(this, imageFilename, 50, 50);
        
			mTopEventImage.setImageBitmap(thumbnailBitmap);
			// The identity check keeps the bitmap now shown from being recycled if the utility
			// returned the same object.
			if (oldBitmap != null && oldBitmap != thumbnailBitmap) {
				oldBitmap.recycle();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    }
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
			// save button Pressed
			case R.id.saveMilestoneBtn:
	            if (CommunitySharedPreferences.isLoggedIn(this)) {
	                promptToSelectChild(this);
	            }
	            else {
	                SigninActivity.callLoginActivityForResult(this, this.getString(R.string.must_be_logged_in_to_add_post), IntentRequestCodes.LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_MILESTONE);
	            }
	            
				break;
			
			case R.id.tv_add_child:
                if (CommunitySharedPreferences.isLoggedIn(this)) {
                    // Request code 1 marks the add-child result, which triggers a delayed reload
                    // of the profile's children.
                    startActivityForResult(new Intent(this, AddChildActivity.class), 1);
                }
                else {
                    SigninActivity.callLoginActivityForResult(this, this.getString(R.string.must_be_logged_in_to_add_child), IntentRequestCodes.LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_CHILD);
                }
				break;
					
			// Cancel selection
			case R.id.cancelMilestoneBtn:
				// Closes this screen, rebuilds DashTab where the SDK is at least 14, and opens
				// DashTab again. The success path in onActivityResult does the same.
				finish();
			
				if (Build.VERSION.SDK_INT >= 14) {
					DashTab.instance.recreate();
				}
				
				startActivity(new Intent(this, DashTab.class));
				break;
				
			// milestone date
			case R.id.dateTxt:
				AnalyticsUtils.logEventButton(EVENTID, "describe_date", "Date");
				// The date dialog's onDateSet opens the time dialog, so one tap edits both parts
				// of mPostDate.
				showDialog(DIALOG_DATE_PICKER);
				break;
                    
			case R.id.describeSpecialEffects:   
			case R.id.describeSpecialEffectsArrow:
			case R.id.describeSpecialEffectsContainer:
				// edit photo for adding effect
			    String imageFilename = getIntent().getExtras().getString(PHOTO_FILENAME);
			    Uri imageUri = Uri.parse(imageFilename);
			    AviaryUtils.startActivity(this, imageUri);
			    break;
					
			default:
				// Child image views get their list index as view id in populateChildGroup. For
				// example, tapping the second child's image arrives here with id 1.
				onClickChild(v.getId());
				break;
		}
	}
	
	
	/**
	 * @param index of the child list
	 */ 
	private void onClickChild(int index){
		if (mChildList == null || 
		        mChildList.size() == 0 ||
		        mChildList.size() <= index) {
			return;
		}
	
		Child selectedChild = mChildList.get(index);
		if (selectedChild != null) {
			AnalyticsUtils.logEvent("Add Milestone Button Pressed", "describe_child_selected",
			        "Button", "Child Un/Selected");
			
			String selectedChildId = selectedChild.getId();
			
			if (mSelectedChildIds.contains(selectedChildId)) {
				mSelectedChildIds.remove(selectedChildId);
				childCheck(mRBArray.get(index), false);
			}
			else {
				mSelectedChildIds.add(selectedChildId);
				childCheck(mRBArray.get(index), true);
			}

		}
	}
	
	
	/**
	 * @param aLayout child item layout
	 * @param checked check status of the child
	 */
	private void childCheck(LinearLayout aLayout, boolean checked){
		ImageView imageView = (ImageView)aLayout.findViewById(R.id.milestoneChildCheck);
		
		imageView.setVisibility(checked ? View.VISIBLE: View.INVISIBLE);
	}

	
	/**
	 * Chooses the post type from mMileStoneType and returns null for any other mode. The sharing
	 * flags from Settings are applied last, so they override the true that each builder sets.
	 */
	private Post createPost(int forumId) {
	    Post post = null;
	    
	    if (mMileStoneType == DashTab.MODE_PICTURE)          post = createPhotoPost(forumId);
        else if (mMileStoneType == DashTab.MODE_VIDEO)     post = createVideoPost(forumId);
        else if (mMileStoneType == DashTab.MODE_AUDIO)     post = createAudioPost(forumId);
	    else {
            Log.e(TAG, "Unsupported mode " + mMileStoneType);
            return null;
	    }
	    
	    // Cross post settings
	    post.setIsSharedToFb(Settings.getShareWithFacebook(this));
	    post.setIsSharedToKf(Settings.getShareWithKidfolio(this));
	    post.setIsSharedToTw(Settings.getShareWithTwitter(this));
	    
	    return post;
	}
	
	
	/**
	 * Builds an audio post from the "audio_filename" extra and the shared form fields: trimmed
	 * note, forum id, badge, milestone text, date and child ids.
	 */
	private Post createAudioPost(int forumId) {
	    AudioPost audioPost = new AudioPost();
	    
	    // Audio file name
	    audioPost.setAudioFilename(getIntent().getExtras().getString("audio_filename"));
	    
	    // Notes
        audioPost.setBody(mNote.getText().toString().trim());
        
        // Group and badge
        audioPost.setForumId(forumId);
        audioPost.setBadgeId(mSelectedBadgeId);
        
        // Milestone
        audioPost.setMilestoneText(mMilestoneText);
        audioPost.setMilestoneDate(mPostDate);

        // Child
        audioPost.setChildIds(mSelectedChildIds);

        audioPost.setIsSharedToKf(true);

        return audioPost;
	}
	
	
	/**
	 * A bitmap from the intent is used when present. Otherwise the post points at the photo file,
	 * matching what initUI shows as the thumbnail.
	 */
	private PhotoPost createPhotoPost(int forumId) {
        PhotoPost photoPost = new PhotoPost();
        
        if (mPostImage != null) {
            photoPost.setImageBitmap(mPostImage);
        }
        else {
	        photoPost.setImageFilename(getIntent().getExtras().getString(PHOTO_FILENAME));
        }
        
        photoPost.setBody(mNote.getText().toString().trim());
        photoPost.setForumId(forumId);
        photoPost.setBadgeId(mSelectedBadgeId);
        photoPost.setMilestoneText(mMilestoneText);
        photoPost.setMilestoneDate(mPostDate);

        photoPost.setChildIds(mSelectedChildIds);
        photoPost.setIsSharedToKf(true);

        return photoPost;
    }
	
	
	/**
	 * The video file name comes from the VIDEO_FILENAME extra that initUI stored. The other fields
	 * match the photo and audio builders.
	 */
	private VideoPost createVideoPost(int forumId) {
        VideoPost videoPost = new VideoPost();
        
        videoPost.setVideoFilename(mVideoFilename);
        videoPost.setBody(mNote.getText().toString().trim());
        videoPost.setForumId(forumId);
        videoPost.setBadgeId(mSelectedBadgeId);
        videoPost.setMilestoneText(mMilestoneText);
        videoPost.setMilestoneDate(mPostDate);
        videoPost.setChildIds(mSelectedChildIds);
        videoPost.setIsSharedToKf(true);
        
        return videoPost;
    }
	
	
	/**
	 * Used when no forum id is stored. On success it saves the forum id, so later saves skip this
	 * request, and then continues sharing with it.
	 */
	private void requestGroup() {
		new ApiAsyncTask() {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return KidfolioApiProxy.getBabyMilestonesGroup();
			}
			
			@Override
			protected void onPostSuccess(Object aObject){
			    final Group group = (Group) aObject;
				CommunitySharedPreferences.setForumId(ChooseMilestoneActivity.this, group.getForumId());
				
		        setGroupShare(group.getForumId());
			}
		}.execute(new Void[0]);
		
	}
	
	
	/**
	 * Rebuilds the child row from mChildList. When the list is null or empty, it hides the row and
	 * shows the add-child prompt instead.
	 */
	public void populateChildGroup() {
		if (mChildList == null 
		        || mChildList.size() <= 0) {
		    
			mChildRadioGroup.setVisibility(View.GONE);
			mTvAddChild.setVisibility(View.VISIBLE);
			
			return;
		}
		
		mChildRadioGroup.setVisibility(View.VISIBLE);
		mTvAddChild.setVisibility(View.GONE);
		mChildRadioGroup.removeAllViews();
		mRBArray = new ArrayList<LinearLayout>();
		
		
		for (int i=0; mChildList != null && i<mChildList.size(); i++) {
			final LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.kidfolio_milestone_child_image, null);
			
			// Set the child image
			ImageView imageView = (ImageView) layout.findViewById(R.id.milestoneChildImage);
			// The view id is set to the list index so that onClick can send child taps to
			// onClickChild.
			imageView.setId(i);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			Child child = mChildList.get(i);
			
			String thumbPhoto = child.getThumbUrl();
			if (thumbPhoto != null &&
			        thumbPhoto.length() > 0) {
		        // Children without a thumbnail URL keep the layout's default image.
		        CommonLib.ImageViewUtils.setViewImage(this, imageView, thumbPhoto);
			}
			
			// Set child name
			TextView textView = (TextView) layout.findViewById(R.id.milestoneChildName);
			textView.setText(child.getFirstName());
			
			mRBArray.add(layout);
			mChildRadioGroup.addView(layout);
			imageView.setOnClickListener(this);
			
			if (mSelectedChildIds.contains(child.getId()))	
			    childCheck(layout, true);
		}
	}
	
	
	/**
	 * Shows the four default badges and the "more" icon. Each one opens the badge chooser rather
	 * than selecting a badge directly.
	 */
	public void populateAvailableBadges() {
		List<Integer> mDrawableList = new ArrayList<Integer>();
		mDrawableList.add(R.drawable.bn_badge_1);
		mDrawableList.add(R.drawable.bn_badge_2);
		mDrawableList.add(R.drawable.bn_badge_3);
		mDrawableList.add(R.drawable.bn_badge_4);
		mDrawableList.add(R.drawable.bn_badge_more);
		
		mBadgeImageLayout.removeAllViews();
		
		for(int count = 0; count < mDrawableList.size(); count++){
			ImageView img = new ImageView(ChooseMilestoneActivity.this);
			img.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			img.setImageResource(mDrawableList.get(count));
			img.setScaleType(ScaleType.FIT_XY);
			mBadgeImageLayout.addView(img);
			img.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					startChooseBadgeActivity();
				}
			});
		}
	}
	
	
	/**
	 * Both pickers start from mPostDate. Managed dialogs are created once per id and then reused
	 * by the activity.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {	
		
		Calendar cal = Calendar.getInstance();
        cal.setTime(mPostDate);
        	    
		switch (id) {
			case DIALOG_DATE_PICKER:
				return new DatePickerDialog(this, this, cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
							
			case DIALOG_TIME_PICKER:
				return new TimePickerDialog(this, this, cal.get(Calendar.HOUR_OF_DAY), 
						cal.get(Calendar.MINUTE), false);
				
			default:
				return null;
		}
	}


	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The deprecated Date constructor counts years from 1900, hence the subtraction. Its month
		// is zero-based like the picker's. The time of day is copied from mPostDate until the time
		// dialog sets it.
		mPendingDate = new Date((year - 1900), monthOfYear, dayOfMonth, mPostDate.getHours(), mPostDate.getMinutes(), mPostDate.getSeconds());
		
		showDialog(DIALOG_TIME_PICKER);
	}

	
	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
	    // The hour and minute are read from the picker rather than from the parameters. mPostDate
	    // is replaced, and the label refreshed, only when the result is not after now.
	    Date postDate = (mPendingDate != null) ? mPendingDate : new Date(mPostDate.getTime());
	    mPendingDate = null;
	    postDate.setHours(timePicker.getCurrentHour());
	    postDate.setMinutes(timePicker.getCurrentMinute());
	    
		if (postDate.after(new Date())) {
			Utils.ThemeAlertDialog.showError(this,R.string.errorDateShouldBeLess);
		}
		else {
			mPostDate = postDate;
			updateBirthDay();
		}
	}
	
	
	/**
	 * Shows mPostDate in the date label. It is called after every change to mPostDate.
	 */
	private void updateBirthDay() {
		mDateTxt.setText(SlipDateUtils.longDateTimeString(mPostDate));
	}
	
	
	/**
	 * Request 1 is the add-child screen, and request 600 is the share dialog. Login results resume
	 * saving or adding a child. Result codes 101 and 102 carry a new photo or a chosen badge.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
            if (InternetUtils.isInternetAvailable(this) && 
                    CommunitySharedPreferences.isLoggedIn(this)) {
                // The delay gives the new child time to reach the server before the profile is
                // read again.
                requestKidfolioUserProfile(this, 500);
            }
		}
		
        if (requestCode == AviaryUtils.AVIARY_RESULT) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getData() != null) {
    				String imageFilename = data.getData().getPath();
    	            updateThumbnailFromPhotoFile(imageFilename);
    				startMediaUpload(imageFilename);
                }
			}
        }
        else if (requestCode == 600 && resultCode != Activity.RESULT_CANCELED) {
			if (resultCode == Activity.RESULT_OK) {
		        setResult(Activity.RESULT_OK, data);
		        
		        finish();
		        
		        if (Build.VERSION.SDK_INT >= 14) {
					DashTab.instance.recreate();
				}
				
				startActivity(new Intent(this, DashTab.class));
			}
			else {
				Utils.ThemeAlertDialog.showError( this, R.string.error_sharing_failed);
			}
        }
		else {
	        if (resultCode == Activity.RESULT_OK) {
	            if (requestCode == IntentRequestCodes.LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_MILESTONE) {
	    			// After login, the upload that onResume skipped while logged out is started,
	    			// and then the save continues.
	    			startMediaUpload();
	    			promptToSelectChild(this);
	            	return;
	            }
	            else if (requestCode == IntentRequestCodes.LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_CHILD) {
	                startActivity(new Intent(this, AddChildActivity.class));
	                return;
	            }
	        }
	        
	        if (data != null) {
				if (resultCode == 101) {
					if (data.hasExtra(PHOTO_FILENAME)) {
						updateThumbnailFromPhotoFile(data);	
					}
				}
	            else if (resultCode == INTENT_CHOOSE_BADGE_RETURN_CODE) {
	                setBadge(data.getExtras());
	            }
	        }
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Applies a badge bundle in one of three ways. Without a badge id, the default row is
	 * restored. With an id but no bitmap, only the milestone text in the existing row is updated.
	 * With both, the row is rebuilt as image, text and "more" icon.
	 */
	private void setBadge(Bundle aBadgeBundle) {
	    final Bitmap badgeImage = (Bitmap) aBadgeBundle.getParcelable(BADGE_BITMAP);
	    
	    mMilestoneText = aBadgeBundle.getString("milestoneText");
        mSelectedBadgeId = aBadgeBundle.getString("badgeId");
        mSelectedBadgeType = aBadgeBundle.getString("badgeType");
        mSearchTerm = aBadgeBundle.getString("searchTerm");
	    
	   if (mSelectedBadgeId == null) {
	       viewHandler.post( new Runnable() {
               @Override
               public void run() {
                   populateAvailableBadges();
               }
           });
       }
	    else if (badgeImage == null) {
	        // Update custom milestone text
	        TextView textView = (TextView) mBadgeImageLayout.findViewById(R.id.text_view_choose_milestone); 
	        if (textView != null) {
	            textView.setText(mMilestoneText);
	        }
	    }
	    else {
		    viewHandler.post( new Runnable() {
				@Override
				public void run() {
					// top event
					mBadgeImageLayout.removeAllViews();
					// Set main image
					ImageView img = new ImageView(ChooseMilestoneActivity.this);
					img.setLayoutParams(new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					img.setImageBitmap(badgeImage);
					img.setScaleType(ScaleType.FIT_XY);
					mBadgeImageLayout.addView(img);
					img.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							startChooseBadgeActivity();
						}
					});
					
					TextView textView = new TextView(ChooseMilestoneActivity.this);
					LayoutParams p = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					p.leftMargin = 10;
					p.weight = 1;
					p.gravity=Gravity.CENTER;
					textView.setLayoutParams(p);
					textView.setId(R.id.text_view_choose_milestone);
					textView.setText(mMilestoneText);
					textView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							startChooseBadgeActivity();
						}
					});
					mBadgeImageLayout.addView(textView);
					
					// More icon
					img = new ImageView(ChooseMilestoneActivity.this);
					img.setLayoutParams(new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					img.setImageResource(R.drawable.bn_badge_more);
					img.setScaleType(ScaleType.FIT_XY);
					mBadgeImageLayout.addView(img);
					img.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							startChooseBadgeActivity();
						}
					});
				}
		    });
	    }
	}
    
    
	/**
	 * Sends the current badge selection to the chooser, whose result is handled by setBadge
	 * through onActivityResult.
	 */
	private void startChooseBadgeActivity() {
		Intent intent = new Intent(ChooseMilestoneActivity.this, ChooseBadgeActivity.class);
		intent.putExtra("milestoneText", mMilestoneText);
		intent.putExtra("badgeId", mSelectedBadgeId);
		intent.putExtra("badgeType", mSelectedBadgeType);
		intent.putExtra("searchTerm", mSearchTerm);
		startActivityForResult(intent, INTENT_CHOOSE_BADGE_RETURN_CODE);
	}
	
	
	/**
	 * Cached children are shown immediately. Only when the cache has nothing is the profile
	 * requested, after a 500 ms delay.
	 */
	private void requestChildrenList() {
		
		mChildList = KidfolioCache.getCachedChildren(this);
		
		// get child list
		if(mChildList == null)
			requestKidfolioUserProfile(this, 500);
		else
			populateChildGroup();
	}
	

	/**
	 * The task may return a plain list of children or a full profile. Any other object is reported
	 * as an error and leaves the child row unchanged.
	 */
	private void requestKidfolioUserProfile(final Context aContext) {
		final String userId = CommunitySharedPreferences.getUserId(aContext);
		
		new KidfolioUserProfileTask(aContext, userId) {
			@Override
			protected void onPostSuccess(Object aObject){
				if (aObject instanceof List<?>) {
					// List of children
					mChildList = (List<Child>) aObject;
				}
				else if (aObject instanceof KidfolioUserProfile) {
					// User profile
					mChildList = ((KidfolioUserProfile) aObject).getChildren();
				}
				else {
					Utils.ThemeAlertDialog.showError(aContext,
							getString(R.string.error_profile_response) + aObject);
					return;
				}
				
				populateChildGroup();
			}
		}.execute(new Void[0]);
	}
	
	
	/**
	 * Posts the request to a handler on the calling thread after the given delay in milliseconds.
	 */
	private void requestKidfolioUserProfile(final Context aContext, long aDelay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				requestKidfolioUserProfile(aContext);
			}
		}, aDelay);
	}
	
	
	/**
	 * Saves directly when there are no children or at least one is tagged. Otherwise it asks
	 * first: the positive button only closes the dialog so a child can be picked, and the negative
	 * button saves without any child.
	 */
	private void promptToSelectChild(Context aContext) {
	    // No children registered
        if (mChildList == null || mChildList.size() == 0) {
            saveMilestone();
            return;
        }
	    
        // Check if at least 1 child is selected
	    if (mChildList.size() <= 0 || mSelectedChildIds.size() > 0) {
	        saveMilestone();
	            return;
         }
        
        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(aContext, R.string.warning,
                R.string.no_children_for_post);
        builder.setPositiveButton(R.string.yes_pick_a_child, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                saveMilestone();
            }
        });
        
        AlertDialog dialog = builder.create();
        
        dialog.show();
	}
	
	
	/**
	 * A stored forum id of -1 means none is known yet, so the group is fetched first and sharing
	 * continues from its callback.
	 */
	private void saveMilestone() {
        // Check that user has a group
        int forumId = CommunitySharedPreferences.getForumId(this);
        if (forumId == -1) {
            requestGroup();
        }
        else {
            setGroupShare(forumId);
        }
	}
	
	
	private void setGroupShare(int aForumId) {
	    // A new post is built from the form. An edited post keeps its own type and forum and takes
	    // only the form's note, badge, milestone text, children and date.
	    if (mEditablePost == null) {
	        Post post = createPost(aForumId);
	        
	        ShareMilestoneDialogActivity.startActivity(this, post, mUploadKey, 600);
	    }
	    else {
	        mEditablePost.setBody(mNote.getText().toString().trim());
	        mEditablePost.setBadgeId(mSelectedBadgeId);
	        mEditablePost.setMilestoneText(mMilestoneText);
	        mEditablePost.setChildIds(mSelectedChildIds);
	        mEditablePost.setMilestoneDate(mPostDate);
	        
            ShareMilestoneDialogActivity.startActivity(this, mEditablePost, mUploadKey, 600);
        }
	}
	
	
	//////////////////////////////////////////////
    // Static Methods
    //////////////////////////////////////////////
    public static void startActivityAudio(Activity aActivity, String aAudioFilename) {
        Intent intent = new Intent(aActivity, ChooseMilestoneActivity.class);
        
        intent.putExtra(DashTab.MODE, DashTab.MODE_AUDIO);
        
        intent.putExtra("audio_filename", aAudioFilename);
        
        Date mediaCreatedAt = new Date(new File(aAudioFilename).lastModified());
        intent.putExtra(MEDIA_CREATED_AT, mediaCreatedAt);        
        
        // Load default bitmap to display
        Bitmap bitmap = BitmapFactory.decodeResource(aActivity.getResources(), R.drawable.audio_feed_item);
        intent.putExtra(PHOTO_BITMAP, bitmap);
        
        aActivity.startActivity(intent);
    }
    

    /**
     * Photo start without a preselected badge.
     */
    public static void startActivityPhoto(Activity aActivity, String aPhotoFilename){
        startActivityPhoto(aActivity, aPhotoFilename, null);
    }
    
    
    /**
     * Opens this screen in picture mode with the photo file and its last-modified time. An
     * optional badge bundle is applied by initUI before the form is filled.
     */
    public static void startActivityPhoto(Activity aActivity, String aPhotoFilename, Bundle aBadgeBundle){
        Intent intent = new Intent(aActivity, ChooseMilestoneActivity.class);
        
        intent.putExtra(DashTab.MODE, DashTab.MODE_PICTURE);
        
        Date mediaCreatedAt = new Date(new File(aPhotoFilename).lastModified());
        intent.putExtra(MEDIA_CREATED_AT, mediaCreatedAt);
        
        intent.putExtra(PHOTO_FILENAME, aPhotoFilename);
        
        if (aBadgeBundle != null) {
            intent.putExtra(BADGE_BUNDLE, aBadgeBundle);
        }
        
        aActivity.startActivity(intent);
    }

    
    /**
     * Video start without a preselected badge.
     */
    public static void startActivityVideo(Activity aActivity, String aVideoFilename){
        startActivityVideo(aActivity, aVideoFilename, null);
    }
    
    
    /**
     * Builds a micro thumbnail from the video for display. A missing file gives a last-modified
     * value of 0, so the date falls back to the epoch.
     */
    public static void startActivityVideo(Activity aActivity, String aVideoFilename, Bundle aBadgeBundle){
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(aVideoFilename, 
                MediaStore.Images.Thumbnails.MICRO_KIND);
        
        Intent intent = new Intent(aActivity, ChooseMilestoneActivity.class);
        
        intent.putExtra(PHOTO_BITMAP, bitmap);
        
        intent.putExtra(DashTab.MODE, DashTab.MODE_VIDEO);
        
        Date mediaCreatedAt = new Date(new File(aVideoFilename).lastModified());
        intent.putExtra(MEDIA_CREATED_AT, mediaCreatedAt);

        intent.putExtra(VIDEO_FILENAME, aVideoFilename);
        
        if (aBadgeBundle != null) {
            intent.putExtra(BADGE_BUNDLE, aBadgeBundle);
        }
        
        aActivity.startActivity(intent);
    }    
}
