/*
 * Shows the order confirmation screen once checkout finishes. onCreate sets the layout and views,
 * then calls the inherited fetchOrderData. When the order response is handled, the summary is
 * drawn and the locally cached order is cleared. The continue button, labelled "keep shopping",
 * opens ShopHomeActivity.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ViewUtils;

public class OrderCompleteActivity extends CommerceBaseActivity {

	public static void startActivity(Context context) {
		context.startActivity(new Intent(context, OrderCompleteActivity.class) );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AnalyticsUtils.logEvent("Store/OrderComplete", "order_complete");
		ViewUtils.setContentView(this, R.layout.commerce_05_order_complete);
		initViews();
		// Runs after initViews so the summary views exist when the response arrives.
		fetchOrderData();
	}
	
	
	@Override
	protected void initViews() {
		super.initViews();
		setNavTitle(R.string.order_complete);
		setContinueText(R.string.commerce_keep_shopping);
		setContinueVisiblity(true);
	}
	

	@Override
	protected void onClickContinue(Activity aActivity) {
		super.onClickContinue(aActivity);
		// Opens the shop home on top without finishing this screen.
		startActivity(new Intent(this,ShopHomeActivity.class));
	}

	@Override
	protected void onClickCancel(Activity aActivity) {
		super.onClickCancel(aActivity);
	}
	
	@Override
	protected void handleOrderResponse() {
		initOrderSummary();
		//clear cached order
		CommerceUtils.clearedCachedOrder(this);
	}
}
