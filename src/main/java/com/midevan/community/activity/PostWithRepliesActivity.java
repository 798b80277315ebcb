package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.post.DropShadowPostViewHolder;
import com.midevan.community.activity.post.DropShadowReplyViewHolder;
import com.midevan.community.adapters.PostWithRepliesListAdapter;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.AbusiveCategory;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.FacebookShare;
import com.midevan.community.model.Group;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.model.VideoPost;
import com.midevan.community.model.response.PostRepliesResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.SlipEmailUtils;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one post with its replies, loaded page by page from the server. It also handles likes,
 * favorites, abuse reports, editing, deleting, sharing, and audio or video playback for media
 * posts.
 */
public class PostWithRepliesActivity extends BaseListActivity implements DialogInterface.OnCancelListener, View.OnClickListener, View.OnLongClickListener, 
																					MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener   {
	
	private static final String TAG = "PostWithRepliesActivity";
	private static final String EVENTID = "Community";
	private static final String EVENTID_FAVORITE = "Community Favorite";
	private static final String EVENTID_ABUSIVE = "Community Mark Abusive";
	 
	//Intent extra keys for Group values
	private static final String INTENT_EXTRA_GROUP_ID = "groupId";
	private static final String INTENT_EXTRA_POST_ID = "postId";
	private static final String INTENT_EXTRA_READ_ONLY = "readOnly";	
	
	//Intent extra keys for Forum values
	private static final String INTENT_EXTRA_FORUM_ID = "forumId";
	
	//For Handler
	protected final int HANDLER_WHAT_MSG__ADD_FAVORITE = 2;
	protected final int HANDLER_WHAT_MSG__REMOVE_FAVORITE = 3;
	protected final int HANDLER_WHAT_MSG__REPORT_ABUSIVE_POST = 4;
	protected final int HANDLER_WHAT_MSG__REPORT_ABUSIVE_REPLY = 5;
	protected final int HANDLER_WHAT_MSG__DELETE_REPLY = 6;
	
	//Single reply handling (i.e. click, long click)
	protected Reply mPressedReply;
	
	protected boolean mIsReadOnly;
	
	protected Post mPost;
	protected int mForumId;
	protected Post.Toggle mLikeType;
	protected int mPostId;
	/**
	 * Number of reply pages loaded so far. 0 means none yet.
	 */
	protected int mCurrentPage;
	
	/**
	 * Replies from every loaded page, in order, with no two sharing an id.
	 */
	protected ArrayList<Reply> mReplies;
	
	protected PostWithRepliesListAdapter mListAdapter = null;

	protected String mReportTo;
	protected String[] mAbusiveCategoryListArray;

	protected PostRepliesResponse mPostRepliesResponse;

	/**
	 * Index into mAbusiveCategoryListArray. It is kept across reports.
	 */
	protected int mSelectedAbusiveCategoryItemIndex;

    private MediaPlayer mAudioPlayer;
    private ImageView mIvAudioImage;

    protected Button mBnReply;

    private DropShadowPostViewHolder mPressedPostViewHolder;
    private DropShadowReplyViewHolder mPressedReplyViewHolder;
	
	public PostWithRepliesActivity() {
		mPostRepliesResponse = null;
		mReplies = new ArrayList<Reply>();
		mAbusiveCategoryListArray = null;
		mSelectedAbusiveCategoryItemIndex = 0;
		mAudioPlayer = null;
		mPressedReply = null;
		mIsReadOnly = false;
		mListAdapter = null;
	}

    /**
	 * Brings this screen to the foreground for the given post, passed along via static storage.
	 */
    public static void callPostWithRepliesActivityForResult( Activity fromActivity, Post selectedPost) {
		// A null post launches nothing.
		if (selectedPost != null)  {
			StaticStorage ss = ( (StaticStorage) fromActivity.getApplication());
			ss.setStatic(Post.class.getName(), selectedPost);
			
			Intent i = new Intent(fromActivity, PostWithRepliesActivity.class);
			// Every launcher uses request code 400.
			fromActivity.startActivityForResult(i, 400);
		}
	}

    /**
     * Brings this screen to the foreground for the post with the given group and post ids.
     */
    public static void callPostWithRepliesActivityForResult(Activity fromActivity, int groupId, int postId) {
        Intent i = new Intent(fromActivity, PostWithRepliesActivity.class);
        i.putExtra(INTENT_EXTRA_GROUP_ID, groupId);
        i.putExtra(INTENT_EXTRA_POST_ID, postId);

        fromActivity.startActivityForResult(i, 400);
    }

    /**
     * Brings this screen to the foreground for the post with the given forum and post ids.
     */
    public static void callPostWithRepliesActivityForResult(Activity fromActivity, Integer forumId, Integer postId) {
        Intent i = new Intent(fromActivity, PostWithRepliesActivity.class);
        i.putExtra(INTENT_EXTRA_FORUM_ID, forumId);
        i.putExtra(INTENT_EXTRA_POST_ID, postId);

        fromActivity.startActivityForResult(i, 400);
    }

    /**
	 * Brings this screen to the foreground for the given post (optionally read-only), passing the post and
	 * its group along via static storage.
	 */
    public static void callPostWithRepliesActivityForResult( Activity fromActivity, Post selectedPost, boolean readOnlyPost, Group group) {
		if (selectedPost != null)  {
			StaticStorage ss = ( (StaticStorage) fromActivity.getApplication());
			ss.setStatic(Post.class.getName(), selectedPost);
			
			if (group != null) {
				ss.setStatic(Group.class.getName(), group);
			}

			Intent i = new Intent(fromActivity, PostWithRepliesActivity.class);
			i.putExtra(INTENT_EXTRA_READ_ONLY, readOnlyPost);
			fromActivity.startActivityForResult(i, 400);
		}
	}

    /**
     * Get post from server
     */
    protected void fetchPost() {
        new ApiAsyncTask(this) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.RESTPost.get(mPostId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                mPost = (Post)aObject;
                setPost(PostWithRepliesActivity.this, mPost, "updateUI");

                // The forum id comes from the fetched post, since reply paging needs both a forum
                // id and a post id.
                mForumId = mPost.getForumId();
                mReplies = new ArrayList<Reply>();

                fetchReferenceToViews();
                setListeners();
                initViews();

                // resetRepliesPage runs right away, so the flag is cleared and the next onResume
                // does not load page 1 again.
                CommunitySharedPreferences.setReloadPostWithReplies(PostWithRepliesActivity.this, false);
                resetRepliesPage(mPost);
            }
        }.execute();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTheme(Utils.getCurrentTheme(this));

        // Without internet, a no-internet layout is shown and no post fields are set.
        if (InternetUtils.isInternetAvailable(this)) {
			ViewUtils.setContentViewWithGCRetry(this, R.layout.community_dropshadow_post_with_replies_activity);
			
			StaticStorage ss = ( (StaticStorage) getApplication());
			// Launchers that take a Post store it under this key. The id-only launchers store
			// nothing, so mPost can be null here.
			mPost = (Post) ss.getStatic(Post.class.getName());
			
			if (mPost != null) {
                mIsReadOnly = getIntent().getBooleanExtra(INTENT_EXTRA_READ_ONLY, false);
                if (mPost != null) {
                    mForumId = mPost.getForumId();
                    mPostId = mPost.getId();
                }
                else {
                    mForumId = getIntent().getIntExtra(INTENT_EXTRA_FORUM_ID, 0);
                    mPostId = getIntent().getIntExtra(INTENT_EXTRA_POST_ID, 0);
                }

                fetchReferenceToViews();
                setListeners();
                initViews();
				
				// the replies get loaded in onResume
                CommunitySharedPreferences.setReloadPostWithReplies(PostWithRepliesActivity.this, true);
			}
			else {
                //Get post from server
				mPostId = getIntent().getIntExtra(INTENT_EXTRA_POST_ID, 0);

                fetchPost();
			}
		}
		else {
			ViewUtils.setContentViewNoInternet(this, this.getClass());
		}

		FacebookSdk3Utils.onCreate(this, savedInstanceState);
	}
	
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// check if user needs to reload the posts, or not...
		boolean isReload = CommunitySharedPreferences.getReloadPostWithReplies(this);
		// The flag is cleared before loading, so one set flag causes exactly one reload.
		if (isReload) {
			CommunitySharedPreferences.setReloadPostWithReplies(this, false);
			resetRepliesPage(mPost);
		}

		FacebookSdk3Utils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the player so audio stops when the screen leaves the foreground. A later play
		// prepares a new one.
		releaseAudioPlayer();

		FacebookSdk3Utils.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player before super.onDestroy and before the views are unbound.
		releaseAudioPlayer();
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);

		FacebookSdk3Utils.onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only RESULT_OK acts. Codes match the launches in this class: 101 reply sent, 102 reply
		// edited, 105 and 106 post edited, and 5, 6, 14, 15 and 19 for actions resumed after
		// login.
		if (resultCode == Activity.RESULT_OK)  {
			Post p = getPost();
			
			switch(requestCode) {
	            case 101:  {
	            	//User just created a reply 
	            	mReplies = new ArrayList<Reply>();
	            	resetRepliesPage(p);

	    	        break;
	            }
	            case 102: {
	                //The reply has been edited
	                
	                String editedReplyBodyText = data.getStringExtra("body");
	                
	                //Reflect the edit to the post object on memory.
                	mPressedReply.setBody(editedReplyBodyText);
                	// Relies on mPressedReply still holding the reply chosen in
                	// showReplyOptionsDialog when the edit screen was opened.
                	updateTextWithNewReply(mPressedReply);
                	mPressedReply = null;
	                
	            	break;
	            }	
	            case 105:
	            case 106: {
	                //The Post has been edited
	                
	                String editedPostTitle = data.getStringExtra("subject");
	                p.setTitle(editedPostTitle);

	                String editedPostBodyText = data.getStringExtra("body");
	                p.setBody(editedPostBodyText);
	                
	                //Reflect the edit to the post object on memory.
                    setPost(this, p, "EDIT_POST");

                    updateNavBarTitle(p);

                    // Requires at least one replies page to have loaded, since the page count
                    // comes from mPostRepliesResponse.
                    mListAdapter = new PostWithRepliesListAdapter(this, p, mReplies, mCurrentPage, mPostRepliesResponse.getNumPages(), getLayoutInflater(), false);
                    setListAdapter(mListAdapter);

	            	//Report the change to the caller
	                setResult(Activity.RESULT_OK);
	            	break;
	            }
	            case 5:  { 
                	//User logged in to add a favorite
        			showAddFavoriteConfirmationDialog(p);
	            	break;
	            }
	            case 6:  {
	            	//User wants to remove a favorite
        			showRemoveFavoriteConfirmationDialog(p);
	    	        break;
	            }
	            case 14:  { 
                	showComfirmationReportAbusivePostDialog(p);
	            	break;
	            }
	            case 15:  { //User logged in to reply, go on to the send message screen
                    SendMessageActivity.callSendMessageActivityForResult(this, p, 101);
	            	break;
	            }  
	            case 19: {
	        		//User logged in to report a Reply as inappropriate
                    showComfirmationReportAbusiveReplyDialog(p);
	            	break;
	            }  
	            default:
                    break;
	        }
		}

        // Errors from the base class and the Facebook handler are logged and not rethrown.
        try {
            super.onActivityResult(requestCode, resultCode, data);

            FacebookSdk3Utils.onActivityResult(this, requestCode, resultCode, data);
        } catch (Throwable e) {Log.e(TAG, e.getMessage(), e);}
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		FacebookSdk3Utils.onSaveInstanceState(this, outState);
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}	
	
	@Override
	public void onClick(View view) {
		
		Post p = getPost();
		if ((view.getId() == R.id.iv_photo)) {
		    toggleAudioVideoPlayback(view, p);
		} else 
			if (view.getId() == R.id.bn_option) {
            Object tagObj = view.getTag();
            if (tagObj instanceof DropShadowReplyViewHolder) {
                showReplyOptionsDialog(((DropShadowReplyViewHolder)tagObj).mReply, p);
            }
            else
            if (tagObj instanceof DropShadowPostViewHolder) {
                showPostOptionsDialog();
            }
		} else
            if (view.getId() == R.id.bn_like) {
            if (CommunitySharedPreferences.isLoggedIn(this)) {
                mLikeType = Post.Toggle.LIKE;
                // The tag holds the row's view holder. A tap on an untagged like button is
                // ignored.
                if (view.getTag() != null) {
                    requestToggleLikeToServer(view.getTag(), p);
                }
            } else {
                SigninActivity.callLoginActivityForResult(this, getString(R.string.must_be_logged_in_to_like_items), 16);
            }
        } else
            if (view.getId() == R.id.bn_reply) {
            commentButtonPressed(p);
        } else
            if (view.getId() == R.id.bn_load_more) {
            AnalyticsUtils.logEvent("Post - More Pressed", "post_with_replies_more");
            requestNextRepliesPageToServer(p);

            // Redraws rows right away so the loading state set in requestNextRepliesPageToServer
            // shows before the page arrives.
            getListView().invalidateViews();
        }
        else if (view.getId() == R.id.iv_thumbnail || view.getId() == R.id.tv_author_username) {
            // Launch the user info screen of the reply's author
            Object obj = view.getTag();
            if (obj != null && obj instanceof Reply) {
                String userId = "" + ((Reply)obj).getUserId();
                String userName = ((Reply)obj).getAuthorUsername();

                if (userId != null && userId != null) {
                    UserInfoActivity.callUserInfoActivity(this, Integer.parseInt(userId), userName, 1);
                }
            }
        }
	}

	@Override
	public boolean onLongClick(View v) {
        Object tagObj = v.getTag();
        // Returning false leaves the long click unconsumed.
        if ((tagObj instanceof PostWithRepliesListAdapter.PostReplyViewHolder)) {
			PostWithRepliesListAdapter.PostReplyViewHolder holder = ( (PostWithRepliesListAdapter.PostReplyViewHolder) tagObj);
			if (holder != null)  {
				Post p = getPost();

                if ((holder.postOrReply instanceof Reply)) {
                    showReplyOptionsDialog((Reply) holder.postOrReply, p);
                }
                else {
                    showPostOptionsDialog(); //It's the header
                }
			}
		}
		
		return false;
	}
	

	protected void fetchReferenceToViews() {
        mBnReply = (Button) findViewById(R.id.bn_reply);
	}

	protected void setListeners() {
		ImageView iv = (ImageView) findViewById(R.id.iv_refresh);
		if (iv != null)  {
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    AnalyticsUtils.logEvent("Post - Pulled to Refresh", "post_with_replies_refresh");
					resetRepliesPage(mPost);
				}
			});
		}

        ImageView ivComment = (ImageView) findViewById(R.id.iv_comment);
		if (ivComment != null)  {
            ivComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					commentButtonPressed(mPost);
				}
			});
		}
	}


	protected void initViews() {
		// A transparent cache hint avoids the default solid background behind rows while
		// scrolling.
		getListView().setCacheColorHint(0);
		getListView().setDividerHeight(0); //Remove default Divider (for post) on top of our custom list entries
		
		if (mPost != null) {
            updateNavBarTitle(mPost);
		}
	}
	
	/**
	 * Called after every replies page. If no post is known yet, a minimal post is built from the
	 * first reply so the header and title can still render.
	 */
	protected void updateUI() {
		Post p = getPost();
		
		if (p == null)  {
			p = createPostFromFirstReply();
            setPost(this, p, "updateUI");

            updateNavBarTitle(p);
		}

		initializeListView(p);
	}

    /**
     * Title fallback order: body for media posts or title otherwise, then milestone text, then the
     * media type label, then the title. For example, a photo post with an empty body and no
     * milestone shows the photo string.
     */
    protected void updateNavBarTitle(Post post) {
        //Set the Post title at the top of the screen
        TextView postTitle = (TextView) findViewById( R.id.tv_title);

        //If this is a video, photo or audio post, use the body as the title
        String postTilteText = null;
        if (post instanceof PhotoPost || post instanceof VideoPost || post instanceof AudioPost) {
            postTilteText = post.getBody();
        }
        else {
            postTilteText = post.getTitle();
        }

        //Alternatively, if the Body or Title is null, use the milestone text
        if (postTilteText == null || postTilteText.length() == 0) {
            postTilteText = post.getMilestoneText();
        }

        //Alternatively, if the body and milestone are empty, use the media type
        if (postTilteText == null || postTilteText.length() == 0) {
            if (post instanceof PhotoPost) {
                postTilteText = getResources().getString(R.string.photo);
            }
            if (post instanceof VideoPost) {
                postTilteText = getResources().getString(R.string.video);
            }
            if (post instanceof AudioPost) {
                postTilteText = getResources().getString(R.string.audio);
            }
        }

        //If all else fails, set the title to be the Title
        if (postTilteText == null || postTilteText.length() == 0) {
            postTilteText = post.getTitle();
        }

        postTitle.setText( postTilteText );
    }

    /**
     * Rebuilds the list adapter from mReplies. When more than one page has loaded, the scroll
     * position is kept. For example, if item 12 was first visible with its top at -30 px, the list
     * returns to item 12 at -30 px.
     */
    protected void initializeListView(Post p){
		//Account for going through pages and maintain the scroll position
		int scrollPosition = 0;
		int positionOffSet = 0;
		// Position and offset must be read before setListAdapter replaces the adapter, since the
		// new adapter resets the scroll. mCurrentPage was already incremented, so the first page
		// (value 1) never restores.
		if (mCurrentPage > 1) {
			scrollPosition =  this.getListView().getFirstVisiblePosition();

			View v = this.getListView().getChildAt(0);
			positionOffSet = (v == null) ? 0 : v.getTop();
		}

		// No adapter is built until a replies response exists, because the page count comes from
		// it.
		if (mPostRepliesResponse != null)  {
            mListAdapter = new PostWithRepliesListAdapter(this, p, mReplies, mCurrentPage, mPostRepliesResponse.getNumPages(), getLayoutInflater(), false);
            setListAdapter(mListAdapter);
        }

		if (mCurrentPage > 1) {
			this.getListView().setSelectionFromTop(scrollPosition, positionOffSet);
		}
	}


	protected void commentButtonPressed(Post p) {
		if (CommunitySharedPreferences.isLoggedIn(this)) {
            SendMessageActivity.callSendMessageActivityForResult(this, p, 101);
		} else {
			SigninActivity.callLoginActivityForResult(this, getString(R.string.must_be_logged_in_to_reply), 15);
		}
	}

	
	/**
	 * mReplies must be non-empty, otherwise get(0) throws. Only the title and reaction counts and
	 * flags are copied, so the id and forum id keep their defaults.
	 */
	protected Post createPostFromFirstReply(){
		Reply firstReply = mReplies.get(0);
		Post p = new Post();	
		
		p.setTitle(firstReply.getPostTitle());
		p.setLikeCount(firstReply.getLikeCount());
		p.setSupportiveCount(firstReply.getSupportiveCount());
		p.setHelpfulCount(firstReply.getHelpfulCount());
		p.setIsLike(firstReply.isLike());
		p.setIsSupportive(firstReply.isSupportive());
		p.setIsHelpful(firstReply.isHelpful());
		
		return p;
	}
	
	/**
	 * Appends replies from the latest page whose id is not already in mReplies, keeping server
	 * order. Overlapping pages after a reset therefore add no duplicates. A null reply list adds
	 * nothing.
	 */
	protected void addNewReplies(){
		if (mPostRepliesResponse.getReplies() != null) {
			for(Reply newReply : mPostRepliesResponse.getReplies()) {
				boolean isFound = false;
				for(Reply existingReply : mReplies) {
					if (newReply.getId() == existingReply.getId()) {
						isFound = true;
						break;
					}
				}
				
				if (!isFound) {
					mReplies.add(newReply);
				}
			}
		}
	}

	/**
	 * Copies the edited body to every loaded reply with the same id, then redraws the rows.
	 */
	protected void updateTextWithNewReply(Reply newReplyToUpdate) {
		for(Reply existingReply : mReplies) {
            if (newReplyToUpdate.getId() == existingReply.getId()) {
                existingReply.setBody(newReplyToUpdate.getBody());

                getListView().invalidateViews();
            }
		}
	}
	
	/**
	 * Only the page counter is reset here, and mReplies is kept. Already loaded replies stay, and
	 * addNewReplies skips them by id.
	 */
	protected void resetRepliesPage(Post p) {
		//Reset the page number (get the latest, even if user's scrolled down to older pages)
		mCurrentPage = 0;
		requestNextRepliesPageToServer(p);
	}
	
	/**
	 * Built once from AbusiveCategory.getAbusiveCategories() and cached, so the order of the list
	 * must match the indexes stored in mSelectedAbusiveCategoryItemIndex.
	 */
	protected void makeAbusiveCategoryListArray(){
		if(mAbusiveCategoryListArray == null) {
			List<AbusiveCategory> abusiveCategoryList = AbusiveCategory.getAbusiveCategories();
			
			//Get the abusiveCategory's String List via an ArrayList<String> 
			ArrayList<String> abusiveCategoryArrayList = new ArrayList<String>(abusiveCategoryList.size());
			for (AbusiveCategory currentCategory: abusiveCategoryList) {
				abusiveCategoryArrayList.add( currentCategory.getName() );
			}
			
			//Reflect the arraylist in array
			mAbusiveCategoryListArray = abusiveCategoryArrayList.toArray( new String[abusiveCategoryArrayList.size()] );
		}
	}

	
	protected void requestNextRepliesPageToServer(Post aPost) {
		//Set to indicate the "loading more" status in ListItem
		if (mListAdapter != null) {
			mListAdapter.setPostLoadingInProgressStatus(true);
		}

        // Both ids must be non-zero before any request is sent. In the id-only launch path,
        // mForumId stays 0 until fetchPost succeeds.
        if (mForumId != 0 && mPostId != 0) {
            new ApiAsyncTask(this) {

                @Override
                protected ApiResponse doInBackground(Void... params) {
                    // Server pages start at 1, so page 0 here requests page 1. mCurrentPage counts
                    // the pages already loaded.
                    ApiResponse apiResponse = ApiProxy.RESTPost.getReplies(mForumId, mPostId, mCurrentPage + 1);

                    return apiResponse;
                }

                @Override
                protected void onPostSuccess(Object aObject) {
                    handleNextRepliesPageFromServer((PostRepliesResponse) aObject);
                }

            }.execute();
        }
    }
	
	protected void handleNextRepliesPageFromServer(PostRepliesResponse aPostRepliesResponse){
		//Save the repliesResponse for future use
		mPostRepliesResponse = aPostRepliesResponse;

        // Fills mPost from the response only if none is set, and logs the loaded event only in
        // that case.
        if (mPost == null && mPostRepliesResponse.getPost() != null) {
            mPost = mPostRepliesResponse.getPost();

            logEventRepliesLoaded(mPostRepliesResponse.getPost());
        }
		
		//Set loading state to be complete
		if (mListAdapter != null) {
			mListAdapter.setPostLoadingInProgressStatus(false);
		}
		
		//Add the newly fetched replies to the memory
		addNewReplies();
		
		//Upon success, advance the PAGE NUMBER!
		if (mPostRepliesResponse.getReplies() != null && mPostRepliesResponse.getReplies().size() != 0) {
            mCurrentPage++;
        }
		
		//Rebuild the list since the new page is tacked on to the back of the array
		updateUI();
	}

	private void logEventRepliesLoaded(Post post) {
		if (post != null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Forum Id", post.getForumId() + "");
			parameters.put("Post Id", post.getId() + "");
			AnalyticsUtils.logEvent("Forum Replies Loaded", "post_with_replies", parameters);
		}
	}

	protected void requestToggleLikeToServerPost(final Post aPost, final Post.Toggle aLikeType){
        new ApiAsyncTask(this, R.string.saving) {

            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.RESTPost.toggleLike(aPost, aLikeType);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                handleToggleLikeOnPost(aPost);
            }
        }.execute();
    }
	
	protected void requestToggleLikeToServerReply(final Reply aReply, final Post.Toggle aLikeType){
		new ApiAsyncTask(this, R.string.saving) {

			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTPost.toggleLike(aReply, aLikeType);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
                handleToggleLikeOnReply();
			}
		}.execute();
	}


    /**
     * Finally call to the server to actually add the Post as a Favorite
     */
    private void requestAddFavoriteToServer(final Post post) {
        //Show the spinner
        Utils.ThemeProgressDialog.show(this, R.string.favoriting);

        logEvent(EVENTID_FAVORITE, null, post);

        new ApiAsyncTask(this, R.string.favoriting) {

            protected ApiResponse doInBackground(Void... params) {
                ApiResponse apiResponse = ApiProxy.favoritePost(PostWithRepliesActivity.this, post);

                return apiResponse;
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                post.setIsFavorite(true);
                showFavoriteAddedDialog(post);
            }
        }.execute();
    }

    private void logEvent(String eventId, String name, Post post) {
        Map<String, String> parameters = new HashMap<String, String>();
        // A null post logs an empty post id.
        parameters.put("Post Id", post == null ? "" :  (post.getId() + ""));

        AnalyticsUtils.logEvent(eventId, name, parameters);
    }

    /**
	 * Finally call to the server to actually Remove the Post as a Favorite
	 */
	private void requestRemoveFavoriteToServer(final Post aPost) {
		new ApiAsyncTask(this, R.string.unfavoriting) {

			protected ApiResponse doInBackground(Void... params) {
				ApiResponse apiResponse = ApiProxy.removeFavoritePost(PostWithRepliesActivity.this, aPost);
				
				return apiResponse;
			}

            @Override
            protected void onPostSuccess(Object aObject) {
                aPost.setIsFavorite(false);
                showFavoriteRemovedDialog(aPost);
            }

        }.execute();
	}

	
	/**
	 * Reports the pressed reply, or the post if no reply is pressed, as abusive.
	 */
	protected void requestReportAbusiveToServer(final Post post){
        logEvent(EVENTID_ABUSIVE, "post_with_replies_mark_abuse", post);

		new ApiAsyncTask(this, R.string.saving) {

            protected ApiResponse doInBackground(Void... params) {
                // mPressedReply decides the target. The post options path clears it before
                // reporting, and showReplyOptionsDialog sets it for replies. The category is the
                // last index chosen in the category list dialog, starting at 0.
                ApiResponse apiResponse = (mPressedReply != null) ?
                                            ApiProxy.RESTReply.markAbusive(PostWithRepliesActivity.this,
                                                                    mPressedReply,
                                                                    mAbusiveCategoryListArray[mSelectedAbusiveCategoryItemIndex],
                                                                    mReportTo) :
                                            ApiProxy.RESTPost.markAbusive(PostWithRepliesActivity.this,
                                                                    post,
                                                                    mAbusiveCategoryListArray[mSelectedAbusiveCategoryItemIndex],
                                                                    mReportTo);

                return apiResponse;
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                // Passes true when a reply was reported, so the confirmation says "reply" instead
                // of "message".
                showReportAbuseDialog(mPressedReply != null);
            }
        }.execute();
	}

	/**
	 * Finally call to the server to actually DELETE the Reply  
	 */
	protected void requestDeleteReplyToServer() {
		new ApiAsyncTask(this, R.string.deleting) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                ApiResponse apiResponse = ApiProxy.deleteReply(PostWithRepliesActivity.this, mPressedReply);

                return apiResponse;
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                handleDeleteReplyResponseFromServer();
            }
        }.execute();
    }

	protected void handleDeleteReplyResponseFromServer(){
		// Removes the reply by equality with mPressedReply, which must still be the reply the
		// delete was confirmed for.
		mReplies.remove(mPressedReply);
		//Refresh the UI (the adapter holds its own copy of the replies)
		initializeListView(getPost());
	}
	
	
	/**
	 * Finally call to the server to actually DELETE the Post 
	 */
	protected void requestDeletePostToServer(Context aContext, final Post post) {
		new ApiAsyncTask(aContext, R.string.deleting) {

			@Override
            protected ApiResponse doInBackground(Void... params) {
                ApiResponse apiResponse = ApiProxy.RESTPost.delete(post);

                return apiResponse;
            }

			@Override
            protected void onPostSuccess(Object aObject) {
                handleDeletePostResponseFromServer();
            }
		}.execute();
	}
	
	/**
	 * Flags the group for reloading and returns RESULT_OK so the caller drops the deleted post,
	 * then closes this screen.
	 */
	protected void handleDeletePostResponseFromServer(){
		//Mark the group to be reloaded
    	CommunitySharedPreferences.setReloadGroup(this, true);
		setResult(Activity.RESULT_OK);
		finish();
	}


    protected void shareByEmail(Post post, Group group){
		String subject = SlipEmailUtils.getEmailSubject(this, post);
		String body = SlipEmailUtils.getEmailBody(this, post, mReplies, group);
		Uri URI = SlipEmailUtils.getEmailAttachmentUri(this, post);
        SystemServices.Email.send(this, subject, body, URI);
    }


	protected void showPostOptionsDialog(){
		//Decide which menu options to show, depending on the logged in user
		int arrayResId = getOptionMenuItems(getPost(), getGroup());
		final Post post = getPost();
		final Group group = getGroup();
		final CharSequence[] items = getResources().getStringArray(arrayResId);
		// Swaps the favorite label before showing the dialog. The click handler below matches
		// labels by text, so it sees "unfavorite" for posts already favorited.
		setPostOptionsFavorite(items, post);
		
	  	Utils.getAlertDialogBuilder(this).setTitle(R.string.post_actions)
	        .setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // Options are told apart by comparing the label text with string resources, so
		        // every label in the chosen array must be distinct.
		        final String selection = items[item].toString();
		                
		        if (selection.equals(getString(R.string.share_by_email))) {
                    //Share post by Email
                    AnalyticsUtils.logEvent("Post - Send Email Pressed", "post_with_replies_share_by_email");
		        	shareByEmail(post, group);
			    }
			    else 
			    if ( selection.equals( getString(R.string.share_on_facebook) ) ) {
                    //Share post on Facebook
                    AnalyticsUtils.logEvent("Post - Share Facebook Pressed", "post_with_replies_share_by_fb");
		            shareByFacebook(post);
			    }
			    else 
			    if ( selection.equals( getString(R.string.report_abuse) ) ) {
                    //Report abuse
                    AnalyticsUtils.logEvent("Post - Report Abuse Pressed");

			        // Clears any earlier reply selection, so the report goes to the post and not
			        // to a reply.
			        mPressedReply = null;
			    	//if user is not logged in, prompt them to login first
			    	if (CommunitySharedPreferences.isLoggedIn(PostWithRepliesActivity.this)) {
			    		//Confirm whether user wants to go through with it
                        showComfirmationReportAbusivePostDialog(post);
			    	} else {
			    		//user isn't logged in, so prompt them to login first
                        SigninActivity.callLoginActivityForResult(PostWithRepliesActivity.this, getString(R.string.must_be_logged_in_to_report_abuse), 14);
			    	}
			    }
			    else 
			    if ( selection.equals( getString(R.string.edit_post) ) ) {
                    //User opts to EDIT the post
                    AnalyticsUtils.logEvent("Post - Edit Pressed", "post_with_replies_edit");

					// For media posts, the milestone editor is used when SlipConfig opens it.
					// Otherwise the send message screen edits the post. Request code 106 marks
					// photo posts and 105 the rest, and both are handled alike on return.
					if ((post instanceof PhotoPost) || (post instanceof VideoPost) ||(post instanceof AudioPost)) {
                        if(!SlipConfig.showEditMilestoneActivity(PostWithRepliesActivity.this, post)) {
                            SendMessageActivity.callSendMessageActivityForResult(PostWithRepliesActivity.this, post,
                                    (post instanceof PhotoPost) ? 106
                                                                : 105);
                        }
                    }
                    else {
                        SendMessageActivity.callSendMessageActivityForResult(PostWithRepliesActivity.this, post,
                                (post instanceof PhotoPost) ? 106
                                                            : 105);
                    }
			    }
			    else 
			    if ( selection.equals( getString(R.string.delete_post) ) ) {
                    //User opts to DELETE the post
                    AnalyticsUtils.logEvent("Post - Delete Pressed", "post_with_replies_delete");

					//Confirm whether user wants to go through with it
                    showDeletePostDialog(PostWithRepliesActivity.this, post);
                }
                else
                if (selection.equals( getString(R.string.favorite) )) {
                    AnalyticsUtils.logEvent("Post - Favorite Pressed", "post_with_replies_favorite");

                    //user has just clicked on a Favorite menu item
                    //if user is not logged in, prompt them to login first
                    if (CommunitySharedPreferences.isLoggedIn(PostWithRepliesActivity.this)) {
                        //user is logged in, show context dialog of adding to Favorite
                        showAddFavoriteConfirmationDialog(post);
                    } else {
                        //user isn't logged in, so prompt them to login first
                        SigninActivity.callLoginActivityForResult(PostWithRepliesActivity.this, getString(R.string.must_be_logged_in_to_report_abuse), 5);
                    }
                }
                else
                if (selection.equals( getString(R.string.unfavorite) )) {
                    AnalyticsUtils.logEvent("Post - Unfavorite Pressed", "post_with_replies_unfavorite");

                    //user has just clicked on an UnFavorite menu item
                    showRemoveFavoriteConfirmationDialog(post);
                }
            }
        }).create().show();
	}

    /**
     * Change the Favorite menu item to read Favorite/Unfavorite properly depending on the status of the post.
     * @param items containing the CharSequences to be set for menu options
     * @param post the post whose favorite status is shown
     */
    private void setPostOptionsFavorite(CharSequence[] items, Post post) {
        // Changes the array in place. Every favorite label is set from the post's current favorite
        // state.
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(this.getString(R.string.favorite))) {
                items[i] = post.isFavorite() ? this.getString(R.string.unfavorite) : this.getString(R.string.favorite);
            }
        }
    }

    /**
     * Determines which array list of menu option items to display based on the combination of the logged in user
     * and the author of the post.
     */
    private int getOptionMenuItems(Post post, Group group) {
        int arrayResId;
        if (!CommunitySharedPreferences.isLoggedIn(this)) {
            arrayResId = R.array.post_with_replies_options_list_not_logged_in;
        }
        else {
            String thisUser = CommunitySharedPreferences.getUsername(this);

            if (thisUser == null) {
                //User is not logged in
                arrayResId = R.array.post_with_replies_options_list_not_logged_in;
            }
            else {
                String postAuthor = post.getAuthorUsername();
                boolean isMyPost = thisUser.equalsIgnoreCase(postAuthor);

                if (isMyPost) {
                    //Is logged in, and is the author of the post
                    arrayResId = R.array.my_post_with_replies_options_list;
                }
                else {
                    //Logged in, but not the author of the post
                    if (getPostMemebershipType(group) == 2) {
                        arrayResId = R.array.post_with_replies_options_list;
                    }
                    else {
                        arrayResId = R.array.post_with_replies_options_list_not_logged_in;
                    }
                }
            }
        }
        return arrayResId;
    }

    private int getPostMemebershipType(Group group) {
        return group == null ? 0 : group.getMembershipType();
    }

    protected void showReplyOptionsDialog(Reply selectedReply, Post post) {
		final String loggedInUserName = CommunitySharedPreferences.getUsername(this); 
		// Kept so that the later edit (102), delete and report steps act on this reply after their
		// dialogs or activities return.
		mPressedReply = selectedReply;
		
		//If the selected reply belongs to this user, offer more options than just "report abusive".
		//However, if this user is not logged in or this user is not the reply author, then simply offer a "report abuse"
		if (loggedInUserName != null && loggedInUserName.equalsIgnoreCase(selectedReply.getAuthorUsername())) {
			showMyReplyOptionsDialog(post);
		} else {
			showReportReplyAsAbuseDialog(post);
		}
	}

	
	/**
	 * This method initializes the Menu box displayed for a reply written by the logged in user
	 */
	protected void showMyReplyOptionsDialog(Post post) {
		Utils.getAlertDialogBuilder(this).setTitle(R.string.reply_actions)
	        .setItems(R.array.post_with_replies_reply_feed_options_list, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
                // Positions must match the order of post_with_replies_reply_feed_options_list: 0
                // report, 1 edit, 2 delete.
                switch (item) {
                    case 0: {
                        //User elected to report a Reply to be inappropriate
                        showComfirmationReportAbusiveReplyDialog(post);
                        break;
                    }
                    case 1: {
                        //User opts to edit an existing reply
                        SendMessageActivity.callSendMessageActivityForResult(PostWithRepliesActivity.this, mPressedReply, 102);
                        break;
                    }
                    case 2: {
                        //User opts to delete an existing reply
                        showDeleteReplyDialog();
                        break;
                    }
                }
            }
	    }).create().show();
	}
	
	/**
	 * Called when user clicks on the Favorite option in the post option dialog box menu item. This method must
	 * receive a valid Post object.
	 */
	private void showAddFavoriteConfirmationDialog(final Post post) {
		// The post title is added to the message only when it is non-empty. Otherwise the no-title
		// wording is used.
		String description = (post.getTitle() != null && post.getTitle().length() != 0)
                                ? String.format(getString(R.string.add_favorite_q_description), post.getTitle())
							    : getString(R.string.add_favorite_q_description_no_title);

        logEvent("Favorite", "post_with_replies_favorite", post);

        Utils.getAlertDialogBuilder(this).setTitle(R.string.add_favorite_q)
            .setMessage(description)
	        .setNegativeButton(R.string.cancel, null)
	        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
                requestAddFavoriteToServer(post);
			}
		}).create().show();
	}
	
	/**
	 * Called from the post options dialog.
	 */
	private void showRemoveFavoriteConfirmationDialog(final Post post){
		String description = (post.getTitle() != null && post.getTitle().length() != 0) 
								? String.format(getString(R.string.remove_favorite_q_description), post.getTitle())
								: getString(R.string.remove_favorite_q_description_no_title);
		
		Utils.getAlertDialogBuilder(this).setTitle(R.string.remove_favorite_q)
            .setMessage(description)
	        .setNegativeButton(R.string.cancel, null)
	        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
                requestRemoveFavoriteToServer(post);
			}
		}).create().show();
	}
	
	
	private void showFavoriteAddedDialog(Post post){
		String description = (post.getTitle() != null && post.getTitle().length() != 0) 
								? String.format(getString(R.string.favorite_added_description), post.getTitle())
								: getString(R.string.favorite_added_description_no_title);
		
		// Showing the dialog from an async callback can fail, for example when the activity
		// finished before the request returned. Such errors are ignored.
		try {
			Utils.getAlertDialogBuilder(this).setTitle(R.string.favorite_added)
            .setMessage(description)
	        .setPositiveButton(R.string.ok, null).create().show();
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Shown once the favorite has been removed.
	 */
	private void showFavoriteRemovedDialog(Post post){
		String description = (post.getTitle() != null && post.getTitle().length() != 0) 
								? String.format(getString(R.string.favorite_removed_description), post.getTitle())
								: getString(R.string.favorite_removed_description_no_title);
		
		try {
			Utils.getAlertDialogBuilder(this).setTitle(R.string.favorite_removed)
            .setMessage(description)
	        .setPositiveButton(R.string.ok, null).create().show();
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Called from the reply options when the selected reply belongs to another user.
	 */
	protected void showReportReplyAsAbuseDialog(final Post post) {
		Utils.getAlertDialogBuilder(this).setTitle(R.string.actions)
            .setMessage(R.string.report_reply_abuse_q)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
				//if user is not logged in, prompt them to login first
		    	if (CommunitySharedPreferences.isLoggedIn(PostWithRepliesActivity.this)) {
		    		//Confirm whether user wants to go through with it
                    showComfirmationReportAbusiveReplyDialog(post);
		    	} else {
		    		//user isn't logged in, so prompt them to login first
                    SigninActivity.callLoginActivityForResult(PostWithRepliesActivity.this, getString(R.string.must_be_logged_in_to_report_abuse), 19);
				}
			}
		})
	    .setNegativeButton(R.string.cancel, null)
	    .create().show();
	}
	
	/**
	 * Called when user opts to report the post as abusive.
	 */
	protected void showComfirmationReportAbusivePostDialog(final Post post) {
		
		Utils.getAlertDialogBuilder(this).setTitle(R.string.report_abuse_q)
            .setMessage(R.string.report_abuse_q_post_description)
	        .setNegativeButton(R.string.cancel, null)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
                    //User is still sure he wants to report this post
                    showAbusiveCategoryListDialog(post);
		    	}
		    }).create().show();		
	}


	
	protected void showComfirmationReportAbusiveReplyDialog(final Post post) {
		
		Utils.getAlertDialogBuilder(this).setTitle(R.string.report_abusive_reply_q)
            .setMessage(R.string.report_abusive_reply_q_description)
	        .setNegativeButton(R.string.cancel, null)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
                    //User is still sure he wants to report this reply
                    showAbusiveCategoryListDialog(post);
		    	}
		    }).create().show();		
	}
	
	
	protected void showAbusiveCategoryListDialog(final Post post) {
		makeAbusiveCategoryListArray();

		Utils.getAlertDialogBuilder(this).setTitle(R.string.select_abusive_category)
			.setSingleChoiceItems(mAbusiveCategoryListArray, mSelectedAbusiveCategoryItemIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mSelectedAbusiveCategoryItemIndex = whichButton;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
                    //User selects whom they want to report to
                    showAbusiveReportToDialog(post);
		    	}
		    })
		    .setNegativeButton(R.string.cancel, null).create().show();

    }
	
	protected void showAbusiveReportToDialog(final Post post){
		// Choice positions map to the values sent as mReportTo below. Index 2 is preselected and
		// mReportTo defaults to "both", so pressing OK without a tap reports to both.
		CharSequence[] items = new CharSequence[3];
		items[0] = getString(R.string.group_moderators);
		items[1] = getString(R.string.alt12_apps_staff);
		items[2] = getString(R.string.both);
		
		mReportTo = "both"; //Set the default value
		Utils.getAlertDialogBuilder(this).setTitle(R.string.report_to)
			.setSingleChoiceItems(items, 2, new DialogInterface.OnClickListener() {
				@Override
		    	public void onClick(DialogInterface dialog, int whichButton) {
					//Remember whom the user wants to report to
					switch (whichButton) {
	                    case 0: //report to group moderators
	                        mReportTo = "group_moderators";
	                        break;
	                    case 1: //report to staff
	                        mReportTo = "alt12_staff";
	                        break;
	                    case 2: //report to both
	                        mReportTo = "both";
	                        break;
	                    default:
	                        break;
	                }
				}
		    })
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
	                //Finally call server to record the report as an Abuse
		    		requestReportAbusiveToServer( post);
		    	}
		    })
		    .setNegativeButton(R.string.cancel, null).create().show();
		
	}
	
	/**
	 * True selects the "reply" wording and false selects "message".
	 */
	protected void showReportAbuseDialog(boolean beforeReply){
		String postOrReply = getString(beforeReply ? R.string.reply : R.string.message);
		String msg = String.format(getString(R.string.post_report_abuse_description_format), postOrReply);
		Utils.getAlertDialogBuilder(this).setTitle(R.string.report_abuse)
            .setMessage(msg)
	        .setPositiveButton(R.string.ok, null).create().show();
	}
	
	
	protected void showDeleteReplyDialog() {
		Utils.getAlertDialogBuilder(this).setTitle(R.string.delete_reply_q)
            .setMessage(R.string.delete_reply_q_description)
	        .setNegativeButton(R.string.no, null)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
                    requestDeleteReplyToServer();
		    	}
		    }).create().show();
	}
	
	protected void showDeletePostDialog(final Context aContext, final Post aPost){
		Utils.getAlertDialogBuilder(this).setTitle(R.string.delete_post_q)
            .setMessage(R.string.delete_post_q_description)
	        .setNegativeButton(R.string.no, null)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
                    // User confirmed deleting this post
                    requestDeletePostToServer(aContext, aPost);
		    	}
		    }).create().show();
	}

    public void showNoInternetDialog() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.cannot_connect)
                .setMessage(R.string.connect_to_wifi_gprs)
                .setPositiveButton(R.string.ok, null).create().show();
    }


    protected void shareByFacebook(Post post) {
        FacebookSdk3Utils.share(this, R.string.share_on_facebook, getFacebookShare(post));
    }


    protected FacebookShare getFacebookShare(Post post) {
        FacebookShare fbShare = new FacebookShare();
        fbShare.setEntityType("post");
        fbShare.setEntityId("" + post.getId());
        return fbShare;
    }

    /**
     * Stores the opposite of setPlayIcon in the tag, so the tag means "is playing". For example,
     * showing the play icon stores false. toggleAudioVideoPlayback reads this tag to decide
     * between pause and play.
     */
    private void changePhotoImageResource(ImageView view, boolean setPlayIcon) {
        if (view != null) {
            view.setImageResource(setPlayIcon ? R.drawable.iv_audio_feed_item
                                              : R.drawable.iv_audio_feed_item_pause);

            view.setTag(!setPlayIcon); //Stash the play or pause state
        }
    }

    private void toggleAudioVideoPlayback(View view, Post post) {
        if (post instanceof AudioPost) {
            // The tag must already hold a Boolean before the first tap on an audio post, because
            // unboxing a null or non-Boolean tag throws. A true tag means audio is playing, so the
            // tap pauses it.
            boolean playAudioWhenClicked = (Boolean) view.getTag(); //Get the current playing state

            if (playAudioWhenClicked) {
                changePhotoImageResource((ImageView) view, true);
                pauseAudio();
            }
            else {
                mIvAudioImage = (ImageView) view;
                changePhotoImageResource(mIvAudioImage, false);
                playAudio(post);
            }
        } else {
            if (post instanceof VideoPost) {
                VideoPlayerActivity.startActivity(this, ((VideoPost) post).getVideoUrl(),((VideoPost) post).getSceenRatio());
            }
        }
    }

    /**
     * The first play creates the player and starts it in onPrepared once it is ready. Later plays
     * resume the existing player.
     */
    private void playAudio(Post post) {
        if (mAudioPlayer == null) {
            prepareAudioPlayerAsync(post);
        } else {
            mAudioPlayer.start();
        }
    }

    /**
     * This path is reached only when the tag says playing. The tag can say playing even when no
     * player was created, so a null player is skipped.
     */
    private void pauseAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    private void prepareAudioPlayerAsync(Post post) {
        if (mAudioPlayer == null && post instanceof AudioPost) {
            String audioPath = ((AudioPost) post).getAudioUrl();
            if (audioPath != null && audioPath.length() > 0) {
                mAudioPlayer = new MediaPlayer();
                mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mAudioPlayer.setLooping(false); // Set looping
                mAudioPlayer.setOnErrorListener(this);
                mAudioPlayer.setOnPreparedListener(this);
                mAudioPlayer.setOnCompletionListener(this);

                try {
                    mAudioPlayer.setDataSource(audioPath);
                } catch (Throwable t) {
                    Log.e("KidFolioPostWithRepliesActivity::prepareAudioPlayeAsync", t.toString());
                    releaseAudioPlayer();
                    return;
                }

                // Playback starts in onPrepared. The error, prepared and completion listeners must
                // be set before this call.
                mAudioPlayer.prepareAsync(); // prepare async to not block main thread
            }
        }
    }

    /**
     * Resets mIvAudioImage to the play icon even when no player exists. changePhotoImageResource
     * ignores a null view. After this, the next play builds a fresh player.
     */
    private void releaseAudioPlayer() {
        changePhotoImageResource(mIvAudioImage, true);
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releaseAudioPlayer();
        changePhotoImageResource(mIvAudioImage, true);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for this player. The player is already released and the icon reset to play.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player is kept after completion. The next tap calls start(), which plays again from
        // the beginning instead of preparing a new player.
        changePhotoImageResource(mIvAudioImage, true);
    }


    /**
     * The tag tells a reply row from the post header. Any other tag is cast to the post holder.
     * The holder is kept so the like button can be updated when the server answers.
     */
    protected void requestToggleLikeToServer(Object tagImObject, Post post) {
        if (tagImObject instanceof DropShadowReplyViewHolder) {
            mPressedReplyViewHolder = (DropShadowReplyViewHolder)tagImObject;
            requestToggleLikeToServerReply(mPressedReplyViewHolder.mReply, mLikeType);
        }
        else {
            mPressedPostViewHolder = (DropShadowPostViewHolder)tagImObject;
            requestToggleLikeToServerPost(post, mLikeType);
        }
    }

    protected void handleToggleLikeOnPost(Post post) {
        if (post == null) {
            Log.e(TAG, "handleToggleLikeOnPost: NULL post");
        }
        else {
            // Only the LIKE toggle changes local state. For example, a liked post with 5 likes
            // becomes unliked with 4.
            if (mLikeType == Post.Toggle.LIKE) {
                boolean wasLiked = post.isLike();

                //Set like info on object
                post.setIsLike(!wasLiked);
                post.setLikeCount(post.getLikeCount() + (wasLiked ? -1 : 1));

                // Uses the holder stored in requestToggleLikeToServer when this like was sent.
                CommonLib.setLikeButtonState(this, mPressedPostViewHolder.bnLike, post.isLike(), post.getLikeCount());
            }
        }
    }

    protected void handleToggleLikeOnReply() {
        // The reply and button come from the holder stored when the like was sent, not from the
        // server response.
        if (mPressedReplyViewHolder == null || mPressedReplyViewHolder.mReply == null) {
            Log.e(TAG, "handleToggleLikeOnReply: NULL post");
        }
        else {
            if (mLikeType == Post.Toggle.LIKE) {
                Reply reply = mPressedReplyViewHolder.mReply;
                boolean wasLiked = reply.isLike();

                //Set like info on object
                reply.setIsLike(!wasLiked);
                reply.setLikeCount(reply.getLikeCount() + (wasLiked ? -1 : 1));

                CommonLib.setLikeButtonState(this, mPressedReplyViewHolder.bnLike, reply.isLike(), reply.getLikeCount());
            }
        }
    }

}
