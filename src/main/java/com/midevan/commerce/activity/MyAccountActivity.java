/*
 * Shows the signed-in user's account screen and routes to their order lists or a customer care
 * email. onCreate sets the layout and wires the buttons, and onResume then either sends the user
 * to the login screen or starts a background profile fetch. When the fetch succeeds, the callback
 * fills in the name, email, username and a masked password. The views must exist before onResume
 * runs, because the callback writes straight into them. The four buttons share one click handler:
 * three open MyOrdersActivity with different status codes, and the fourth composes an email.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midevan.commerce.model.Order;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.ViewUtils;

public class MyAccountActivity extends CommerceBaseActivity implements View.OnClickListener {
	
	public static void startActivity(Context context) {
		context.startActivity(new Intent(context, MyAccountActivity.class) );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Logged once per creation, not on every resume, so returning to the screen does not count
        // as a new visit.
        AnalyticsUtils.logEvent("Store/MyAccount", "store_my_account");
		// The layout must be set before initViews, which looks up the button ids in it.
		ViewUtils.setContentView(this, R.layout.commerce_06_my_account);
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The check runs on every resume rather than once in onCreate. If the login screen is
		// opened on top and the user comes back, this check runs again and fetches the profile
		// once they are logged in.
		if (CommunitySharedPreferences.isLoggedIn(this)==false){
			CommerceLoginActivity.callLoginActivity(this, getString(R.string.must_be_logged_in_to_view_your_account));
		} else {
			fetchData(this);
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		setNavTitle(R.string.account_my_account);
		findViewById(R.id.commerceMyAccountOpenOrders).setOnClickListener(this);
		findViewById(R.id.commerceMyAccountCompletedOrders).setOnClickListener(this);
		findViewById(R.id.commerceMyAccountOrderHistory).setOnClickListener(this);
		findViewById(R.id.commerceMyAccountEmailCustomerCare).setOnClickListener(this);
	}
	/**
	 * The name comes from the fetched profile, but email and username come from stored
	 * preferences. The password field always shows six asterisks and never a real value.
	 */
	private void initMyInfo(Context aContext,UserProfile aUserProfile) {
		((TextView)findViewById(R.id.slipCommerceAccountNameText)).setText(aUserProfile.getFirstName() + " " + aUserProfile.getLastName());
		((TextView)findViewById(R.id.slipCommerceAccountEmailText)).setText(CommunitySharedPreferences.getEmail(aContext));
		((TextView)findViewById(R.id.slipCommerceAccountUserameText)).setText(CommunitySharedPreferences.getUsername(aContext));
		((TextView)findViewById(R.id.slipCommerceAccountPasswordText)).setText("******");
	}
	/**
	 * Only delegates, so subclasses can change what gets loaded.
	 */
	protected void fetchData(Activity aActivity) {
		requestUserProfile(aActivity);
	}
	
	
	private void requestUserProfile(Activity aContext){

		// The id is read on the calling thread and captured as final for the background step. A
		// missing or non-numeric id makes parseInt throw there.
		final String userId = CommunitySharedPreferences.getUserId(aContext);
		// Sent before the request starts, whether or not it later succeeds.
		EventManager.send(aContext, "EVENT_TYPE_RequestUserProfile");
	
		//fetches the user's profile in the background
		new ApiAsyncTask(aContext) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTUser.getInfo(Integer.parseInt(userId));
			}		

			@Override
			protected void onPostSuccess(Object aObject) {
				// The success result is expected to be a User; the profile inside it feeds the
				// view update.
				User user = (User)aObject;
				UserProfile userProfile = user.getUserProfile();
				initMyInfo(aContext,userProfile);
			}
		}.execute();
	}
	
	/**
	 * Any view id not listed below is ignored.
	 */
	@Override
	public void onClick(View v) {
		// The int passed is the order-status code MyOrdersActivity reads.
		if ( v.getId() == R.id.commerceMyAccountOpenOrders) {
			MyOrdersActivity.startActivity(this,Order.ORDER_STATUS_OPEN);
		}
		else if ( v.getId() == R.id.commerceMyAccountCompletedOrders) {
			MyOrdersActivity.startActivity(this,Order.ORDER_STATUS_COMPLETE);
		}
		else if ( v.getId() == R.id.commerceMyAccountOrderHistory) {
			MyOrdersActivity.startActivity(this,Order.ORDER_STATUS_ALL);
		}
		else if ( v.getId() == R.id.commerceMyAccountEmailCustomerCare) {
			onClickEmailCustomerCare(this);
		}
	}
	
	/**
	 * The subject is the configured application name, the body is empty, and there is a single
	 * recipient taken from the same config.
	 */
	private void onClickEmailCustomerCare(Activity aActivity) {
		String appName = SlipConfig.getSlipConfig().getApplicationName();
		String subject = appName;
		String body = "";
		String[] to = {SlipConfig.getSlipConfig().getCustomerCareEmail()};
		SystemServices.Email.send(aActivity, subject, body, to);
	}
}
