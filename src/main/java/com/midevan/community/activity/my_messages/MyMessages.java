/*
 * Drives a paged list of private messages that is hosted either by MyMessagesActivity or by a
 * MyMessagesFragment, choosing which list to fill by checking the activity's type.
 * requestMyMessageNextPageToServer fetches a page, and its handler appends the messages to the
 * shared mMyMessagesResponse, advances mCurrentPageNum and installs a fresh adapter built from
 * that response. The adapter adds a footer row that shows either a load-more button or a loading
 * view, depending on mMyMessagesLoadingInProgress. A long press stores the pressed message in
 * mPrivateMessageToDelete, and choosing the menu item sends a delete request that removes the
 * message from the list on success.
 */
package com.midevan.community.activity.my_messages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.MessageActivity;
import com.midevan.community.activity.MyMessagesActivity;
import com.midevan.community.activity.UserInfoActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.PrivateMessage;
import com.midevan.community.model.response.MyMessagesResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.ViewUtils;

import java.util.List;

public class MyMessages implements View.OnClickListener, DialogInterface.OnCancelListener {

	public static final int INTENT__REQUEST_CODE__MESSAGE_ACTIVITY__MESSAGE_READ_STATUS = 100;
	/**
	 * Set by callMyMessagesActivityForResult and handed to the no-internet screen in onCreate; it
	 * is static, so the last caller's code is the one used.
	 */
	private static int sRequestCode;

	private MyMessagesResponse mMyMessagesResponse = null;
	/**
	 * Pages loaded so far; each request asks for mCurrentPageNum + 1, so the first request asks
	 * for page 1.
	 */
	private int mCurrentPageNum = 0;
	private PrivateMessage mPrivateMessageToDelete = null;
	/**
	 * Read by the adapter to decide whether the footer row is the loading view or the load-more
	 * button.
	 */
	private boolean mMyMessagesLoadingInProgress = false;

	private Activity activity;
	private MyMessagesFragment fragment;

	/**
	 * Fragment-hosted mode; the other constructor leaves fragment null, which onCreate and
	 * onCancel treat as activity-hosted mode.
	 */
	public MyMessages(Activity activity, MyMessagesFragment f) {
		this.activity = activity;
		this.fragment = f;
	}

	public MyMessages(MyMessagesActivity activity) {
		this.activity = activity;
	}

	public static void callMyMessagesActivityForResult(Activity aParentActivity, int aRequestCode) {
		sRequestCode = aRequestCode;
		Intent lIntent = new Intent(aParentActivity, MyMessagesActivity.class);
		aParentActivity.startActivityForResult(lIntent, aRequestCode);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (InternetUtils.isInternetAvailable(activity)) {
			// Only the activity-hosted mode sets a layout here, because the fragment inflates its
			// own in onCreateView.
			if (fragment == null) {
				ViewUtils.setContentView(activity, R.layout.community_my_messages_activity);
			}

			if (activity instanceof MyMessagesActivity) {
				MyMessagesActivity a = (MyMessagesActivity)activity;
				a.getListView().setCacheColorHint(0);
				a.getListView().setDividerHeight(0);
				a.getListView().setDivider(null);
			} else {
				ListView listView = fragment.getListView();
				listView.setCacheColorHint(0);
				listView.setDividerHeight(0);
				listView.setDivider(null);
			}

		} else {
			// Without connectivity the list is not configured and a no-internet screen is shown
			// instead.
			ViewUtils.setContentViewNoInternet(activity, activity.getClass(), sRequestCode);
		}
	}

	@Override
	public void onClick(View aView) {
		// Three kinds of click arrive here: the footer button, a sender thumbnail, and any other
		// view, which is treated as a message row whose tag is a MyMessageViewHolder.
		if (aView.getId() == R.id.bn_load_more) {
			requestMyMessageNextPageToServer(activity);

			// Rebuilding right after the request sets the loading flag makes the footer switch to
			// the loading view at once.
			if (activity instanceof MyMessagesActivity) {
				((MyMessagesActivity)activity).setListAdapter(new MyMessageListAdapter(new MyMessagesResponse(mMyMessagesResponse)));
			} else {
				fragment.setListAdapter(new MyMessageListAdapter(new MyMessagesResponse(mMyMessagesResponse)));
			}
		}
		else if (aView.getId() == R.id.iv_thumbnail) {
			Object lObjTag = aView.getTag();
			if (lObjTag != null && lObjTag instanceof PrivateMessage) {
				PrivateMessage lPrivateMessage = (PrivateMessage)lObjTag;
				int lUserId = lPrivateMessage.getSenderId();
				String lUserName = lPrivateMessage.getSenderUsername();

				// A profile opens only when the sender has a non-zero id and a username.
				if (lUserId != 0 && lUserName != null) {
					UserInfoActivity.callUserInfoActivity(activity, lUserId, lUserName, UserInfoActivity.INDENT_EXTRAS_VALUE__CALLER_ACTIVITY__MY_MESSAGES);
				}
			}
		} else {
			MessageActivity.callMessagesActivityForResult(activity, ((CommonLib.MyMessageViewHolder)aView.getTag()).privateMessage, INTENT__REQUEST_CODE__MESSAGE_ACTIVITY__MESSAGE_READ_STATUS);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the activity-hosted mode closes its screen on cancel; a fragment's host stays open.
		if (fragment == null) {
			activity.finish();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.context_menu);
		menu.add(0, v.getId(), 0, R.string.delete);

		// The menu item carries only the view id, so the message to delete is taken from the row's
		// view holder now and kept for onContextItemSelected.
		mPrivateMessageToDelete = ((CommonLib.MyMessageViewHolder)v.getTag()).privateMessage;
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The menu has one entry, so any selection starts the delete.
		requestDeleteMyMessageToServer(activity);
		return true;
	}

	private void updateUI() {
		// A missing or empty response leaves the current adapter in place.
		if (mMyMessagesResponse != null && mMyMessagesResponse.getMessages().size() != 0) {
			if (activity instanceof MyMessagesActivity) {
				((MyMessagesActivity)activity).setListAdapter(new MyMessageListAdapter(new MyMessagesResponse(mMyMessagesResponse)));
			} else {
				fragment.setListAdapter(new MyMessageListAdapter(new MyMessagesResponse(mMyMessagesResponse)));
			}
		}
	}

	class MyMessageListAdapter implements ListAdapter {

		private static final int VIEW_TYPE_MESSAGE = 0;
		private static final int VIEW_TYPE_LOAD_MORE_BUTTON = 1;
		private static final int VIEW_TYPE_LOADING_BUTTON = 2;

		private MyMessagesResponse mListAdapterMyMessagesResponse = null;

		public MyMessageListAdapter(MyMessagesResponse aMyMessagesResponse) {
			mListAdapterMyMessagesResponse = aMyMessagesResponse;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Message rows are always enabled; the footer is enabled only while no page is
			// loading, so the loading row cannot be tapped.
			return ((position < mListAdapterMyMessagesResponse.getMessages().size()) || (mMyMessagesLoadingInProgress != true));
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			// For example, 20 messages with page 1 of 3 loaded give 21 rows; once mCurrentPageNum
			// reaches getNumPages the count stays at 20.
			int lMessageCount = 0;
			if (mListAdapterMyMessagesResponse != null) {
				lMessageCount = mListAdapterMyMessagesResponse.getMessages().size();
				// Extra row for the "load more" / "loading" footer while more pages remain
				if (lMessageCount > 0 && mCurrentPageNum < mListAdapterMyMessagesResponse.getNumPages()) {
					lMessageCount += 1;
				}
			}
			return lMessageCount;
		}

		@Override
		public Object getItem(int position) {
			// The footer row has no message, so a marker string stands for it.
			return (position < mListAdapterMyMessagesResponse.getMessages().size()) ? mListAdapterMyMessagesResponse.getMessages().get(position) : (mMyMessagesLoadingInProgress ? "Loading" : "LoadMore");
		}

		@Override
		public long getItemId(int position) {
			// Message rows use their position as id; the footer uses -1 while loading and -2
			// otherwise.
			return (position < mListAdapterMyMessagesResponse.getMessages().size()) ? position : (mMyMessagesLoadingInProgress ? -1 : -2);
		}

		@Override
		public int getItemViewType(int position) {
			return (position < mListAdapterMyMessagesResponse.getMessages().size()) ? VIEW_TYPE_MESSAGE : (mMyMessagesLoadingInProgress ? VIEW_TYPE_LOADING_BUTTON : VIEW_TYPE_LOAD_MORE_BUTTON);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return (position < mListAdapterMyMessagesResponse.getMessages().size()) ?
					CommonLib.createMyMessageItemView(activity.getLayoutInflater(), activity, null, MyMessages.this, convertView, parent, mListAdapterMyMessagesResponse.getMessages().get(position)) :
					(mMyMessagesLoadingInProgress ? CommonLib.createLoadingView(activity.getLayoutInflater(), convertView, parent) : CommonLib.createLoadMoreView(activity.getLayoutInflater(), MyMessages.this, convertView, parent));
		}

		@Override
		public int getViewTypeCount() {
			// Matches the three VIEW_TYPE constants, so recycled views are only reused for rows of
			// the same kind.
			return 3;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			// Always false, so the list never treats the adapter as empty, even with no rows.
			return false;
		}
	}

	public void requestMyMessageNextPageToServer(final Context aContext) {
		// Set before the task starts so that any adapter built meanwhile shows the loading row.
		mMyMessagesLoadingInProgress = true;
		new ApiAsyncTask(aContext) {
			@Override
			protected ApiResponse doInBackground(Void... argNothing) {
				return ApiProxy.RESTMessage.getPrivate(mCurrentPageNum + 1);
			}

			@Override
			protected void onPostExecute(ApiResponse aResponse) {
				// A failed page gives the footer back its load-more button, so it can be asked
				// for again.
				if (aResponse == null || !aResponse.isStatusSuccess()) {
					mMyMessagesLoadingInProgress = false;
					updateUI();
				}
				super.onPostExecute(aResponse);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				// The cast expects the parsed payload of this call to be a MyMessagesResponse.
				handleMyMessagesResponseFromServer((MyMessagesResponse)aObject);
			}
		}.execute();
	}

	private void handleMyMessagesResponseFromServer(MyMessagesResponse argPrivateMessageResponse) {
		MyMessagesResponse lCurrentMyMessageResponse = argPrivateMessageResponse;
		mMyMessagesLoadingInProgress = false;
		// The first page becomes the shared response; each later page is appended to it, and the
		// page count is taken from the newest page.
		if(mMyMessagesResponse == null) {
			mMyMessagesResponse = lCurrentMyMessageResponse;
		}else {
			List<PrivateMessage> lPrivateMessageList = mMyMessagesResponse.getMessages();
			List<PrivateMessage> lCurrentPrivateMessageList = lCurrentMyMessageResponse.getMessages();

			mMyMessagesResponse.setNumPages(lCurrentMyMessageResponse.getNumPages());

			for(PrivateMessage pv: lCurrentPrivateMessageList) {
				lPrivateMessageList.add(pv);
			}
		}

		// An empty first page shows the no-messages text and leaves mCurrentPageNum at 0;
		// otherwise, for example, loading page 1 moves it from 0 to 1.
		if (mCurrentPageNum == 0 && lCurrentMyMessageResponse.getMessages().size() == 0) {
			showNoMessage(activity);
		} else {
			this.mCurrentPageNum++;
			updateUI();
		}
	}


	private void requestDeleteMyMessageToServer(final Context aContext) {
		new ApiAsyncTask(aContext, R.string.deleting) {
			@Override
			protected ApiResponse doInBackground(Void... argNothing) {
				// Runs in the background and reads the message stored by onCreateContextMenu.
				return ApiProxy.RESTMessage.deletePrivate(mPrivateMessageToDelete.getId());
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				handleDeleteMyMessagesResponseFromServer();
			}
		}.execute();
	}

	private void handleDeleteMyMessagesResponseFromServer() {
		if(mPrivateMessageToDelete != null){
			List<PrivateMessage> privateMessagList = mMyMessagesResponse.getMessages();
			// Removes the message from the shared list, then rebuilds the adapter so that its row
			// disappears.
			privateMessagList.remove(mPrivateMessageToDelete);
			
			if (activity instanceof MyMessagesActivity) {
				((MyMessagesActivity)activity).setListAdapter(new MyMessageListAdapter(new MyMessagesResponse(mMyMessagesResponse)));
			} else {
				fragment.setListAdapter(new MyMessageListAdapter(new MyMessagesResponse(mMyMessagesResponse)));
			}
		}
	}

	private void showNoMessage(Activity aContext) {
		// The text view is looked up among the hosting activity's views.
		TextView lNoMessageTextView = (TextView)aContext.findViewById(R.id.tv_no_messages);
		lNoMessageTextView.setVisibility(View.VISIBLE);
	}
}
