/*
 * Lets the user write and submit one piece of text to the server: a private message, a reply, a
 * group post or photo caption, or an edit of an existing reply, post or caption, chosen by an
 * integer message type. The static launchers put the type in the intent and pass larger objects
 * (Group, Post, Reply, Bitmap, Uri) through the application's StaticStorage, keyed by class name
 * or a private key, and the activity reads them back later. initViews hides the buttons and
 * subject row that do not apply to the type, onClick validates the fields and picks the matching
 * request method, and each request runs in a PostingTask whose success handler sets a result and
 * finishes. The message field cannot be typed into; tapping it opens ComposeMessageActivity, whose
 * result is copied back. All request methods share mPosting so that only one request runs at a
 * time.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class SendMessageActivity extends BaseActivity implements View.OnClickListener
{
	// Activity intent/result constant, extra and field variable names
	public static final int						INTENT__REQUEST_CODE__EDIT_MESSAGE				= 1000;									// REQUEST Constants
	/**
	 * Extra names shared with callers: username, userId and subject are read only in
	 * getIntentInfo, while photo_post, post and body (and subject again) are written into the
	 * result intents that the success handlers return.
	 */
	public static final String 					INTENT_EXTRA_NAME__USERNAME						= "username";
	public static final String 					INTENT_EXTRA_NAME__USERID						= "userId";
	public static final String 					INTENT_EXTRA_NAME__SUBJECT						= "subject";
	public static final String 					INTENT_EXTRA_NAME__MESSAGETYPE					= "messagetype";
	public static final String 					INTENT_EXTRA_NAME__CREATED_PHOTO_POST			= "photo_post";
	public static final String 					INTENT_EXTRA_NAME__CREATED_POST					= "post";
	public static final String 					INTENT_EXTRA_NAME__BODY							= "body";
	
	// Non-intent constants
	private static final String	INTENT_DATA_STATIC_BITMAP_NAME = "SendMessageActivityBitmapIntentData";

	/**
	 * The subject field is hidden for replies, photo posts and caption edits, and then stays
	 * empty, but validateMessageForCancelling still checks it.
	 */
	private EditText							mEtSubject;
	/**
	 * The keyboard cannot edit this field (see fetchReferenceToViews); its text comes from the
	 * compose screen result or, in edit modes, from the stored Reply or Post.
	 */
	private EditText							mEtMessage;
	
	ApiResponse									mServerRequestStatus;
	private String								mUsername;
	private String								mSubject;
	/**
	 * This is 0 when the extra is missing, as with every for-result launcher; only the
	 * private-message request sends it to the server.
	 */
	private int									mUserId;
	/**
	 * Holds one of 100 to 106; it decides the visible buttons in initViews, the request chosen in
	 * onClick and the dialog wording in the validators.
	 */
	private int									mMessageType;

	/**
	 * True from the moment a request method accepts a tap until its PostingTask ends, or until an
	 * early exit in that method resets it.
	 */
	private boolean								mPosting;
	
	/**
	 * Starts a private message (type 100) with plain startActivity, so no result comes back and
	 * the sent dialog closes the screen instead. aUserId is the recipient sent to the server;
	 * aUsername only appears in the title and the sent dialog.
	 */
	public static void callSendMessageActivity(Context aContext, String aUsername, int aUserId, String aSubject) 
	{
		Intent lMessagesActivityIntent = new Intent(aContext, SendMessageActivity.class);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__MESSAGETYPE, 100);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__USERNAME, aUsername);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__USERID, aUserId);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__SUBJECT, aSubject);
		aContext.startActivity(lMessagesActivityIntent);
	}
	
	/**
	 * Stores the group under its class name in application storage and uses the message type as
	 * the request code, so the caller's onActivityResult receives, for example, 103 for a new
	 * post. The stored value replaces any earlier group and stays after this screen closes.
	 */
	public static void callSendMessageActivityForResult(Activity aParentActivity, Group aParentGroup, int aMessageType)
	{
		((StaticStorage)aParentActivity.getApplication()).setStatic(Group.class.getName(), aParentGroup);
		
		Intent lMessagesActivityIntent = new Intent(aParentActivity, SendMessageActivity.class);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__MESSAGETYPE, aMessageType);
		aParentActivity.startActivityForResult(lMessagesActivityIntent, aMessageType);
	}
	
	/**
	 * Same pattern for a Post: initViews reads it for types 105 and 106, and
	 * requestPostReplyToServer uses it as the parent for type 101.
	 */
	public static void callSendMessageActivityForResult(Activity aParentActivity, Post aParentPost, int aMessageType)
	{
		((StaticStorage)aParentActivity.getApplication()).setStatic(Post.class.getName(), aParentPost);
		
		Intent lMessagesActivityIntent = new Intent(aParentActivity, SendMessageActivity.class);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__MESSAGETYPE, aMessageType);
		aParentActivity.startActivityForResult(lMessagesActivityIntent, aMessageType);
	}
	
	/**
	 * Same pattern for a Reply; only type 102 reads it, both to prefill the text and to supply the
	 * id sent in the update.
	 */
	public static void callSendMessageActivityForResult(Activity aParentActivity, Reply aReply, int aMessageType)
	{
		((StaticStorage)aParentActivity.getApplication()).setStatic(Reply.class.getName(), aReply);
		
		Intent lMessagesActivityIntent = new Intent(aParentActivity, SendMessageActivity.class);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__MESSAGETYPE, aMessageType);
		aParentActivity.startActivityForResult(lMessagesActivityIntent, aMessageType);
	}
	
	/**
	 * Stores a camera bitmap under a private key; requestCreatePhotoPostToServer checks the bitmap
	 * before any Uri, so a Uri left in storage from an earlier launch does not take over.
	 */
	public static void callSendMessageActivityForPhotoPostResult(Activity aParentActivity, Group aParentGroup, int aMessageType, Bitmap aBitmap)
	{
		((StaticStorage)aParentActivity.getApplication()).setStatic(Group.class.getName(), aParentGroup);
		((StaticStorage)aParentActivity.getApplication()).setStatic(SendMessageActivity.INTENT_DATA_STATIC_BITMAP_NAME, aBitmap);
		
		Intent lMessagesActivityIntent = new Intent(aParentActivity, SendMessageActivity.class);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__MESSAGETYPE, aMessageType);
		aParentActivity.startActivityForResult(lMessagesActivityIntent, aMessageType);
	}
	
	/**
	 * Stores the image Uri and sets the bitmap key to null, so a bitmap left by an earlier photo
	 * launch cannot win the bitmap-first check in requestCreatePhotoPostToServer.
	 */
	public static void callSendMessageActivityForResult(Activity aParentActivity, Group aParentGroup, int aMessageType, Uri aUri)
	{
		((StaticStorage)aParentActivity.getApplication()).setStatic(Group.class.getName(), aParentGroup);
		((StaticStorage)aParentActivity.getApplication()).setStatic(Uri.class.getName(), aUri);
		((StaticStorage)aParentActivity.getApplication()).setStatic(SendMessageActivity.INTENT_DATA_STATIC_BITMAP_NAME, null);
		
		Intent lMessagesActivityIntent = new Intent(aParentActivity, SendMessageActivity.class);
		lMessagesActivityIntent.putExtra(INTENT_EXTRA_NAME__MESSAGETYPE, aMessageType);
		aParentActivity.startActivityForResult(lMessagesActivityIntent, aMessageType);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The steps below must keep their order: the intent is read first so mMessageType is
		// known, and the views are fetched before setListeners and initViews, which both use
		// mEtSubject and mEtMessage.
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// read the intent extras this activity was called with
		getIntentInfo();
		
		// The theme is set before the content view so the inflated views pick it up.
		setTheme(Utils.getCurrentTheme(this));
		// Every findViewById call made later depends on this layout being inflated.
		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_send_message_activity);


		// grab references to all the widgets
		fetchReferenceToViews();

		// set button listeners
		setListeners();

		// init the views based on the message type
		initViews();
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unbinds the drawables of the whole view tree, starting at the root view, once the
		// activity is torn down.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent event) 
	{
		boolean lConsumed = false;
		
    	// Back is always consumed here. The screen closes at once only when both fields are empty;
    	// otherwise the cancel dialog decides, and its Yes button calls finish.
    	if (aKeyCode == KeyEvent.KEYCODE_BACK) 
    	{
    		if (validateMessageForCancelling()) 
    			finish();
			lConsumed = true;
    	} 
    	else
    	{
    		lConsumed = super.onKeyDown(aKeyCode, event);
    	}
		return lConsumed;
	}
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent)
	{
		// only do something if the intent was not cancelled
		if (aResultCode == RESULT_OK)
			{
			// Request code 1000 comes only from the compose screen opened in onClick and does not
			// collide with the 100 to 106 codes callers use for this screen. Its "message" extra
			// replaces the whole message text.
			switch (aRequestCode)
			{
				case INTENT__REQUEST_CODE__EDIT_MESSAGE:
					mEtMessage.setText(aIntent.getStringExtra("message"));
					break;
			}
		}
	}

	@Override
	public void onClick(View aView)
	{
		// After initViews only one of send, post and save is visible for a given type, so each
		// branch handles the types that show that button; a type with no case in a branch, such as
		// 102 under bn_post, does nothing.
		if (aView.getId() == R.id.bn_send)
		{
			if (validateSubjectAndBody())
				requestSendMessageToServer();
		}
		else if (aView.getId() == R.id.bn_post)
		{
			// Replies and photo captions have no subject, so they are checked with validateBody; a
			// new post needs both fields.
			if (mMessageType == 101)
			{
				if (validateBody())
					requestPostReplyToServer(SendMessageActivity.this);
			}
			else if (mMessageType == 104)
			{
				if (validateBody())
					requestCreatePhotoPostToServer(SendMessageActivity.this);
			}
			else if (mMessageType == 103)
			{
				if (validateSubjectAndBody())
					requestCreatePostToServer(SendMessageActivity.this);
			}
		}
		else if (aView.getId() == R.id.bn_save)
		{
			// The save button shows for the three edit types. Reply and caption edits need only a
			// body, while a post edit needs both fields.
			switch (mMessageType)
			{
				case 102:
					if (validateBody())
						requestEditReplyToServer(SendMessageActivity.this);
					break;
				case 105:
					if (validateSubjectAndBody())
						requestEditPostToServer(SendMessageActivity.this);
					break;
				case 106:
					if (validateBody())
						requestEditPhotoPostToServer(SendMessageActivity.this);
					break;
			}
		}
		else if (aView.getId() == R.id.et_message)
		{
			// Tapping the read-only message field opens the compose screen with the current text;
			// its result comes back in onActivityResult.
			ComposeMessageActivity.callComposeMessageActivityForResult(this, getString(R.string.message), mEtMessage.getText().toString(), INTENT__REQUEST_CODE__EDIT_MESSAGE);
		}
	}

	private void fetchReferenceToViews()
	{
		mEtSubject = (EditText)findViewById(R.id.et_subject);
		mEtMessage = (EditText)findViewById(R.id.et_message);
		// Clearing the key listener stops the keyboard from editing this field, so text enters
		// only through the compose screen or the prefill in initViews.
		mEtMessage.setKeyListener(null);
	}

	private void setListeners()
	{
		Button btn = (Button)findViewById(R.id.bn_send); // send button
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.bn_post); // post (comment) button
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.bn_save); // save (edit) button
		btn.setOnClickListener(this);

		if (mEtMessage != null)
			mEtMessage.setOnClickListener(this);
	}

	private void getIntentInfo()
	{
		// grab the activity intent info
		mUsername = getIntent().getStringExtra(INTENT_EXTRA_NAME__USERNAME);
		// Missing extras fall back to 0 for the user id and 100 (private message) for the type;
		// username and subject stay null, which only matters for type 100.
		mUserId = getIntent().getIntExtra(INTENT_EXTRA_NAME__USERID, 0);
		mSubject = getIntent().getStringExtra(INTENT_EXTRA_NAME__SUBJECT);
		mMessageType = getIntent().getIntExtra(INTENT_EXTRA_NAME__MESSAGETYPE, 100);
	}

	@SuppressWarnings("deprecation")
	private void initViews()
	{
		// set the title
		TextView tv = (TextView)findViewById(R.id.tv_title);

		// these views may be missing from the layout
		TextView messageHeaderTextView = (TextView)findViewById(R.id.message_header_text_view);
		View messageHeaderSpacerView = findViewById(R.id.message_header_spacer_view);

		// Each case sets the title, hides the buttons that do not belong to the type and, for
		// edits, prefills the fields from application storage. The buttons left visible are the
		// ones onClick checks: send for 100, post for 101, 103 and 104, save for 102, 105 and 106.
		switch (mMessageType)
		{
			case 100: // send a private message
				// The username is formatted into the to_username string. It is null when the
				// screen was opened without callSendMessageActivity, because 100 is also the
				// default type.
				tv.setText(String.format(getString(R.string.to_username), mUsername));

				mEtSubject.setText(mSubject);

				Button btn = (Button)findViewById(R.id.bn_post); // post (comment) button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_save); // save (edit) button
				btn.setVisibility(View.GONE);
				break;
			case 101: // reply to a post
				tv.setText(R.string.compose);

				btn = (Button)findViewById(R.id.bn_send); // send button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_save); // save (edit) button
				btn.setVisibility(View.GONE);

				// Replies have no subject, so the whole subject row is hidden, along with the
				// header and spacer views when the layout has them.
				LinearLayout ll = (LinearLayout)findViewById(R.id.ll_subject_container); // subject container
				ll.setVisibility(View.GONE);
				
				if (messageHeaderTextView != null) messageHeaderTextView.setVisibility(View.GONE);
				if (messageHeaderSpacerView != null) messageHeaderSpacerView.setVisibility(View.GONE);

				break;
			case 102: // edit a reply
				tv.setText(R.string.edit_reply);

				btn = (Button)findViewById(R.id.bn_send); // send button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_post); // post (comment) button
				btn.setVisibility(View.GONE);

				// hide the subject view
				ll = (LinearLayout)findViewById(R.id.ll_subject_container); // subject container
				ll.setVisibility(View.GONE);
				
				if (messageHeaderTextView != null) messageHeaderTextView.setVisibility(View.GONE);
				if (messageHeaderSpacerView != null) messageHeaderSpacerView.setVisibility(View.GONE);
				
				// show and set the reply body
				tv = (TextView)findViewById(R.id.et_message); // text message card
				// Needs the Reply stored by its launcher before the screen opens; tv is reused for
				// the message field, which is an EditText and so also a TextView.
				Reply lReplySent = (Reply)((StaticStorage)getApplication()).getStatic(Reply.class.getName());
				tv.setText(lReplySent.getBody());
				break;
			// A new post keeps the subject row visible, since validateSubjectAndBody requires a
			// title.
			case 103: // create a post
				tv.setText(R.string.compose);

				btn = (Button)findViewById(R.id.bn_send); // send button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_save); // save (edit) button
				btn.setVisibility(View.GONE);
				break;
			case 105: // edit a post
				tv.setText(R.string.edit_post);

				btn = (Button)findViewById(R.id.bn_send); // send button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_post); // post (comment) button
				btn.setVisibility(View.GONE);

				// Subject and body are both prefilled from the stored Post, so
				// validateMessageForCancelling sees content and asks before closing.
				Post lPost = (Post)((StaticStorage)getApplication()).getStatic(Post.class.getName());
				mEtSubject.setText(lPost.getTitle());
				tv = (TextView)findViewById(R.id.et_message); // text message card
				tv.setText(lPost.getBody());
				break;
			case 104: // create a photo post
				tv.setText(R.string.photo_caption);

				btn = (Button)findViewById(R.id.bn_send); // send button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_save); // save (edit) button
				btn.setVisibility(View.GONE);

				// hide the subject view
				ll = (LinearLayout)findViewById(R.id.ll_subject_container); // subject container
				ll.setVisibility(View.GONE);
				
				if (messageHeaderTextView != null) messageHeaderTextView.setVisibility(View.GONE);
				if (messageHeaderSpacerView != null) messageHeaderSpacerView.setVisibility(View.GONE);
				
				break;
			case 106: // edit a photo post caption
				tv.setText(R.string.edit_caption);

				btn = (Button)findViewById(R.id.bn_send); // send button
				btn.setVisibility(View.GONE);

				btn = (Button)findViewById(R.id.bn_post); // post (comment) button
				btn.setVisibility(View.GONE);

				// hide the subject view
				ll = (LinearLayout)findViewById(R.id.ll_subject_container); // subject container
				ll.setVisibility(View.GONE);
				
				if (messageHeaderTextView != null) messageHeaderTextView.setVisibility(View.GONE);
				if (messageHeaderSpacerView != null) messageHeaderSpacerView.setVisibility(View.GONE);

				// show and set the caption
				tv = (TextView)findViewById(R.id.et_message); // text message card
				// A caption edit reads the same Post key as a post edit and shows only its body.
				Post lPhotoPost = (Post)((StaticStorage)getApplication()).getStatic(Post.class.getName());
				tv.setText(lPhotoPost.getBody());
				break;
		}
	}

	private boolean validateSubjectAndBody()
	{
		// Each field must hold at least one non-whitespace character; for example, a subject of
		// three spaces has length 3 but trims to 0 and fails.
		boolean lValidated = true;

		// cannot send a message without a subject and a message
		if ((mEtSubject.length() <= 0) || (mEtMessage.length() <= 0) || (mEtSubject.getText().toString().trim().length() <= 0) || (mEtMessage.getText().toString().trim().length() <= 0))
		{
			// Only a post edit gets its own cannot-save title; every other type, listed or not,
			// gets the shared subject-and-message dialog.
			switch (mMessageType)
			{
				case 105:
					showCannotSavePostDialog();
					break;

				case 103:
				case 101:
				case 102:
				case 104:
				case 106:
				case 100:
				default:
					showSubjectAndMessageRequiredDialog();
					break;
			}

			lValidated = false;
		}
		
		return lValidated;
	}
	
	private boolean validateBody()
	{
		// Applies the same trim rule as above, to the body only.
		boolean lValidated = true;

		// cannot send without a message body
		if ((mEtMessage.length() <= 0) || (mEtMessage.getText().toString().trim().length() <= 0))
		{
			// Only a caption edit uses the caption wording; all other types share the
			// message-required dialog.
			switch (mMessageType)
			{
				case 106:
					showCaptionCannotBeEmptyDialog();
					break;

				case 105:
				case 103:
				case 101:
				case 102:
				case 104:
				case 100:
				default:
					showMessageRequiredDialog();
					break;
			}

			lValidated = false;
		}
		
		return lValidated;
	}

	// checks whether the screen can be closed without asking for confirmation
	private boolean validateMessageForCancelling()
	{
		// Unlike the send checks, this one uses raw lengths without trimming, so a single space in
		// either field brings up the confirmation dialog. Edit modes prefill the fields, so there
		// the dialog appears unless the prefilled text was empty.
		boolean lValidated = true;

		if ((mEtSubject.length() <= 0) && (mEtMessage.length() <= 0))
		{
			// they didn't put anything in so just cancel the screen
		}
		else
		{
			showCancelDialog();
			lValidated = false;
		}

		return lValidated;
	}

	/**
	 * A request of this screen. It clears mPosting when it ends, whether it succeeded or failed,
	 * so a failed request can be sent again.
	 */
	private abstract class PostingTask extends ApiAsyncTask
	{
		/**
		 * Used by the reply and reply-edit requests; every other request uses the second
		 * constructor with R.string.saving.
		 */
		PostingTask(Context aContext)
		{
			super(aContext);
		}

		PostingTask(Context aContext, int aResId)
		{
			super(aContext, aResId);
		}

		@Override
		protected void onPostExecute(ApiResponse aResponse)
		{
			// mPosting is cleared before the base class handles the response, so it is already
			// false while the base class processes that response.
			mPosting = false;
			super.onPostExecute(aResponse);
		}
	}

	// sending a new message
	private void requestSendMessageToServer()
	{
		// mPosting blocks repeat taps from starting a second request while one is in flight.
		// Each PostingTask clears it when it ends, whether it succeeded or failed.
		if (!mPosting)
		{
			mPosting = true;

			ApiAsyncTask loadTaskProgressDialog = new PostingTask(this, R.string.saving)
			{
				@Override
				protected ApiResponse doInBackground(Void... params)
				{
					// Sends the recipient id and both field texts. On success the sent dialog, not
					// a result intent, ends the screen.
					return ApiProxy.createPrivateMessage(SendMessageActivity.this, mUserId, mEtSubject.getText().toString(), mEtMessage.getText().toString());
				}
	
				@Override
				protected void onPostSuccess(Object aObject)
				{
					showMessageSentDialog();
				}
			};
			
			loadTaskProgressDialog.execute();
		}
	}

	// creating a post for a group
	private void requestCreatePostToServer(final Context aContext)
	{
		if (!mPosting)
		{
			mPosting = true;
			
			final Post localPost = new Post();
			localPost.setTitle(mEtSubject.getText().toString());
			localPost.setBody(mEtMessage.getText().toString());
	
			// The group comes from application storage, set by a Group launcher. If it is missing
			// or its forum id is 0, no task starts, so mPosting is reset here; otherwise every
			// later tap would be ignored.
			Group lGroup = (Group)((StaticStorage)getApplication()).getStatic(Group.class.getName());
			if (lGroup == null)
			{
				mPosting = false;
				Utils.ThemeAlertDialog.show(this, R.string.cannot_send_message, R.string.error_unexpected);
			}
			else if (lGroup.getForumId() == 0)
			{
				mPosting = false;
				Utils.ThemeAlertDialog.show(this, R.string.cannot_send_message, R.string.error_unexpected);
			}
			else
			{
				localPost.setForumId(lGroup.getForumId());
				
				ApiAsyncTask loadTaskProgressDialog = new PostingTask(aContext, R.string.saving)
				{
					@Override
					protected ApiResponse doInBackground(Void... params)
					{
						return ApiProxy.RESTPost.create(localPost);
					}
	
					@Override
					protected void onPostSuccess(Object aObject)
					{
						// aObject is treated as the Post created on the server.
						handleCreatePostResponseFromServer((Post)aObject);
					}
				};
				
				loadTaskProgressDialog.execute();
			}
		}
	}

	// handle the response from server
	private void handleCreatePostResponseFromServer(Post aApiPost)
	{
		// Sets the shared reload-group preference, then returns the created Post to the caller
		// under the post extra.
		CommunitySharedPreferences.setReloadGroup(this, true);
		
		Intent localIntent = new Intent();
		localIntent.putExtra(INTENT_EXTRA_NAME__CREATED_POST, aApiPost);
		setResult(RESULT_OK, localIntent);
		finish();
	}
	
	// creating a photo post for a group
	private void requestCreatePhotoPostToServer(final Context aContext)
	{
		if (!mPosting)
		{
			mPosting = true;
			
			// Same group checks as requestCreatePostToServer, with mPosting reset because no task
			// starts on these paths.
			Group lGroup = (Group)((StaticStorage)getApplication()).getStatic(Group.class.getName());
			if (lGroup == null)
			{
				mPosting = false;
				Utils.ThemeAlertDialog.show(this, R.string.cannot_send_message, R.string.error_unexpected);
			}
			else if (lGroup.getForumId() == 0)
			{
				mPosting = false;
				Utils.ThemeAlertDialog.show(this, R.string.cannot_send_message, R.string.error_unexpected);
			}
			else
			{
				// The photo post carries only the caption and forum id; the image is attached
				// below, as a bitmap or as a file name.
				final PhotoPost thePhotoPost = new PhotoPost();
				thePhotoPost.setBody(mEtMessage.getText().toString());
				thePhotoPost.setForumId(lGroup.getForumId());
		
				Bitmap lBitmap = (Bitmap)((StaticStorage)getApplication()).getStatic(SendMessageActivity.INTENT_DATA_STATIC_BITMAP_NAME);
				thePhotoPost.setImageBitmap(lBitmap);
				// The Uri itself is never set on the post; a Uri is turned into a file name
				// instead.
				thePhotoPost.setImageUri(null);
				
				Uri imageUri = (Uri)((StaticStorage)getApplication()).getStatic(Uri.class.getName());
				// A bitmap from the camera is uploaded as it is. A URI equal to the camera capture
				// URI already has a known file name. Any other URI is resolved through the media
				// store, and the upload starts in the callback.
				if (lBitmap != null)
				{
					doAsyncCreateMedia(aContext, thePhotoPost);
				}
				else if (imageUri != null && imageUri.toString().equals(Filename.getCaptureImageUri().toString()))
				{
					thePhotoPost.setImageFilename(Filename.getCaptureImageFilename());
					doAsyncCreateMedia(aContext, thePhotoPost);
				}
				else
				{
					try
					{
						// The upload starts inside the callback once the file name is known, so
						// mPosting stays true until that task ends.
						FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, imageUri, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename()
							{@Override
								public void onFetchedFilename(String aFilename)
								{
									thePhotoPost.setImageFilename(aFilename);
									doAsyncCreateMedia(aContext, thePhotoPost);
								}
							}
						);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// No task was started, so the flag is reset here and the exception's
						// message is shown.
						mPosting = false;
						Utils.ThemeAlertDialog.showError(aContext, e.getMessage());
					}
					
				}
			}
		}
	}

	/**
	 * Runs the media upload for every photo-post path. The caller has already set mPosting, and
	 * this PostingTask clears it when it ends.
	 */
	private void doAsyncCreateMedia(final Context aContext, final PhotoPost aPhotoPost)
	{
		ApiAsyncTask loadTaskProgressDialog = new PostingTask(aContext, R.string.saving)
		{
			@Override
			protected ApiResponse doInBackground(Void... params)
			{
				return ApiProxy.RESTPost.createMedia(aContext, aPhotoPost);
			}

			@Override
			protected void onPostSuccess(Object aObject)
			{
				handleCreatePhotoPostResponseFromServer((PhotoPost)aObject);
			}
		};
		
		loadTaskProgressDialog.execute();
	}

	// handle the response from server
	private void handleCreatePhotoPostResponseFromServer(PhotoPost aPhotoPost)
	{
		// Sets the same reload flag and finishes as a text post does, but returns the result under
		// the photo_post extra.
		CommunitySharedPreferences.setReloadGroup(this, true);

		Intent localIntent = new Intent();
		localIntent.putExtra(INTENT_EXTRA_NAME__CREATED_PHOTO_POST, aPhotoPost);
		setResult(RESULT_OK, localIntent);
		finish();
	}
	
	// creating a reply for a post
	private void requestPostReplyToServer(final Context aContext)
	{
		if (!mPosting)
		{
			mPosting = true;
			
			// The parent Post is whatever the last Post launcher stored; the reply text is read
			// from the field when the background work runs.
			final Post theParentPost = (Post)((StaticStorage)getApplication()).getStatic(Post.class.getName());
			
			ApiAsyncTask loadTaskProgressDialog = new PostingTask(aContext)
			{
				@Override
				protected ApiResponse doInBackground(Void... params)
				{
					return ApiProxy.RESTPost.createReply(theParentPost, mEtMessage.getText().toString());
				}
	
				@Override
				protected void onPostSuccess(Object aObject)
				{
					handlePostReplyResponseFromServer();
				}
			};
			
			loadTaskProgressDialog.execute();
		}
	}

	// handle the response from server
	private void handlePostReplyResponseFromServer()
	{
		// Only RESULT_OK is returned, with no extras; the reply itself is not passed back.
		setResult(RESULT_OK);
		finish();
	}

	// editing a reply for a post
	private void requestEditReplyToServer(final Context aContext)
	{
		if (!mPosting)
		{
			mPosting = true;
	
			// The stored Reply supplies only its id; the new body is read from the field.
			final Reply localReply = (Reply)((StaticStorage)getApplication()).getStatic(Reply.class.getName());
			if (localReply == null || mEtMessage == null || mEtMessage.getText() == null)
			{
				// nothing to update
			}
			else
			{
				ApiAsyncTask loadTaskProgressDialog = new PostingTask(aContext)
				{
					@Override
					protected ApiResponse doInBackground(Void... params)
					{
						return ApiProxy.RESTReply.update(localReply.getId(), mEtMessage.getText().toString());
					}
	
					@Override
					protected void onPostSuccess(Object aObject)
					{
						handleEditReplyResponseFromServer((Reply)aObject);
					}
				};
				
				loadTaskProgressDialog.execute();
			}
		}
	}

	// handle the response from server
	private void handleEditReplyResponseFromServer(Reply aReply)
	{
		Intent localIntent = new Intent();
		// Returns the body of the server's Reply under the body extra; unlike the post paths, no
		// reload flag is set.
		localIntent.putExtra(INTENT_EXTRA_NAME__BODY, aReply.getBody());
		setResult(RESULT_OK, localIntent);
		finish();
	}

	// editing a post for a group
	private void requestEditPostToServer(final Context aContext)
	{
		if (!mPosting)
		{
			mPosting = true;
			
			// Builds a fresh Post from the stored one's id and forum id plus the edited title and
			// body, so the stored Post's other fields are not sent.
			Post intentPost = (Post)((StaticStorage)getApplication()).getStatic(Post.class.getName());
			final Post localPost = new Post();
			localPost.setId(intentPost.getId());
			localPost.setForumId(intentPost.getForumId());
			localPost.setTitle(mEtSubject.getText().toString());
			localPost.setBody(mEtMessage.getText().toString());
	
			ApiAsyncTask loadTaskProgressDialog = new PostingTask(aContext, R.string.saving)
			{
				@Override
				protected ApiResponse doInBackground(Void... params)
				{
					return ApiProxy.RESTPost.update(localPost);
				}
	
				@Override
				protected void onPostSuccess(Object aObject)
				{
					handleEditPostResponseFromServer((Post)aObject);
				}
			};
			
			loadTaskProgressDialog.execute();
		}
	}

	// editing a photo post for a group
	private void requestEditPhotoPostToServer(final Context aContext)
	{
		if (!mPosting)
		{
			mPosting = true;
			
			// Same as a post edit but without a title, since the caption screen hides the subject.
			Post intentPost = (Post)((StaticStorage)getApplication()).getStatic(Post.class.getName());
			final Post localPost = new Post();
			localPost.setId(intentPost.getId());
			localPost.setBody(mEtMessage.getText().toString());
			localPost.setForumId(intentPost.getForumId());
	
			ApiAsyncTask loadTaskProgressDialog = new PostingTask(aContext, R.string.saving)
			{
				@Override
				protected ApiResponse doInBackground(Void... params)
				{
					return ApiProxy.RESTPost.update(localPost);
				}
	
				@Override
				protected void onPostSuccess(Object aObject)
				{
					// Shares the post-edit handler, so the caller also receives a subject extra
					// taken from the returned Post's title.
					handleEditPostResponseFromServer((Post)aObject);
				}
			};
			
			loadTaskProgressDialog.execute();
		}
	}
	
	// handle the response from server
	private void handleEditPostResponseFromServer(Post aPost)
	{
		// The returned subject and body come from the server's Post, not from the field texts.
		CommunitySharedPreferences.setReloadGroup(this, true);
		
		Intent localIntent = new Intent();
		localIntent.putExtra(INTENT_EXTRA_NAME__SUBJECT, aPost.getTitle());
		localIntent.putExtra(INTENT_EXTRA_NAME__BODY, aPost.getBody());
		setResult(RESULT_OK, localIntent);
		finish();
	}

	// dialog
	private void showSubjectAndMessageRequiredDialog()
	{
		Utils.getAlertDialogBuilder(this).setTitle(R.string.cannot_send_message).setMessage(R.string.cannot_send_message_description).setPositiveButton(R.string.ok, null).create().show();
	}

	// dialog
	private void showCannotSavePostDialog()
	{
		// The title differs from the send dialog, but the description is the same one
		// showSubjectAndMessageRequiredDialog uses.
		Utils.getAlertDialogBuilder(this).setTitle(R.string.cant_save_post).setMessage(R.string.cannot_send_message_description).setPositiveButton(R.string.ok, null).create().show();
	}

	// dialog
	private void showCaptionCannotBeEmptyDialog()
	{
		Utils.getAlertDialogBuilder(this).setTitle(R.string.caption_cant_be_empty).setMessage(R.string.caption_cant_be_empty_description).setPositiveButton(R.string.ok, null).create().show();
	}

	// dialog
	private void showMessageRequiredDialog()
	{
		Utils.getAlertDialogBuilder(this).setTitle(R.string.cannot_send_message).setMessage(R.string.cannot_post_message_description).setPositiveButton(R.string.ok, null).create().show();
	}

	// dialog
	private void showMessageSentDialog()
	{
		try
		{
			// Pressing OK finishes the screen. Any exception while building or showing the dialog
			// is dropped, and the screen then stays open.
			Utils.getAlertDialogBuilder(this).setTitle(R.string.message_sent).setMessage(String.format(getString(R.string.message_sent_description_format), mUsername)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).create().show();
		}
		catch(Exception e)
		{
			// failures to show the dialog are ignored
		}
	}

	// dialog
	private void showCancelDialog()
	{
		try
		{
			// No only dismisses the dialog; Yes finishes without setResult, so a caller using
			// startActivityForResult receives RESULT_CANCELED.
			Utils.getAlertDialogBuilder(this).setTitle(R.string.cancel_q).setMessage(R.string.cancel_q_description).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).create().show();
		}
		catch(Exception e) 
		{
			// failures to show the dialog are ignored
		}
	}
}
