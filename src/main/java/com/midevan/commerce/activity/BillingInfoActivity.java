/*
 * Runs the billing step of checkout. Continue appears only while all five text fields are
 * non-empty. On Continue, Stripe turns the card fields into a token. addPaymentMethod then posts
 * the token, name, zip and the save-card flag against mOrder, merges the returned payment and
 * totals, caches the order and opens FinalReviewActivity. handleOrderResponse loads the payment
 * checkout step on its own and merges only its totals into the summary.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import com.midevan.commerce.model.Order;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.stripe.android.Stripe;

/**
 * Checkout billing step. The card goes to the payment service for a token; the token, card holder
 * and zip are then added to the order as its payment method, and the final review opens.
 */
public class BillingInfoActivity extends CommerceBaseActivity
{
	/**
	 * Passes no extras; the screen gets its order through fetchOrderData in onCreate.
	 */
	public static void startActivity(Context context)
	{
		context.startActivity(new Intent(context, BillingInfoActivity.class));
	}

	EditText mNameView;
	EditText mCardNumberView;
	EditText mExpiryView;
	EditText mCvcView;
	EditText mZipView;
	CheckBox mSaveCardCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is set before the content view is inflated, so the layout picks it up.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.commerce_03_billing_info);
		AnalyticsUtils.logEvent("Store/BillingInfo", "billing_info");
		initViews();
		fetchOrderData();
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		setNavTitle(R.string.billing_info);
		// Hidden until afterTextChangedValidity sees every field filled.
		setContinueVisiblity(false);
		mNameView = (EditText) findViewById(R.id.billingCardholderName);
		mCardNumberView = (EditText) findViewById(R.id.billingCardNumber);
		mExpiryView = (EditText) findViewById(R.id.billingExpiry);
		mCvcView = (EditText) findViewById(R.id.billingCvc);
		mZipView = (EditText) findViewById(R.id.billingZip);
		mSaveCardCheckBox = (CheckBox) findViewById(R.id.billingSaveThisCard);
		// The save-card checkbox is not registered, since it has no effect on whether Continue
		// shows.
		addTextChangedListener(mNameView);
		addTextChangedListener(mCardNumberView);
		addTextChangedListener(mExpiryView);
		addTextChangedListener(mCvcView);
		addTextChangedListener(mZipView);
	}

	@Override
	protected void handleOrderResponse()
	{
		new ApiAsyncTask(this)
		{
			protected ApiResponse doInBackground(Void... params)
			{
				// Only totals are taken from this response; the payment on mOrder is left as it
				// was.
				return CommerceApiProxy.OrderApi.loadCheckoutStep(mOrder.getId(), CommerceApiProxy.OrderApi.CHECKOUT_STEP_PAYMENT);
			}

			protected void onPostSuccess(Object aObject)
			{
				mOrder.mergeTotals((Order) aObject);
				initOrderSummary();
			}
		}.execute();
	}

	@Override
	protected void afterTextChangedValidity(Editable s)
	{
		// Only emptiness is checked. For example, four filled fields and an empty zip give false,
		// so Continue stays hidden. A malformed card number is caught later, in Stripe's onError.
		setContinueVisiblity(!isEmpty(mNameView) && !isEmpty(mCardNumberView) && !isEmpty(mExpiryView) && !isEmpty(mCvcView) && !isEmpty(mZipView));
	}

	@Override
	protected void onClickContinue(Activity aActivity)
	{
		ViewUtils.hideSoftInput(this);
		// Values are read and trimmed here, on the UI thread, and kept final because the anonymous
		// callback uses them.
		final String zName = mNameView.getText().toString().trim();
		final String zZip = mZipView.getText().toString().trim();
		Stripe.Card zCard = new Stripe.Card(mCardNumberView.getText().toString().trim(), mExpiryView.getText().toString().trim(), mCvcView.getText().toString().trim());
		// The dialog stays up until either Stripe callback dismisses it.
		Utils.ThemeProgressDialog.show(this, R.string.saving);
		new Stripe().createToken(zCard, new Stripe.TokenCallback()
		{
			public void onSuccess(final Stripe.Token aToken)
			{
				Utils.ThemeProgressDialog.dismiss();
				// Only the token id goes to the order API; the raw card fields are not sent there.
				addPaymentMethod(aToken.getId(), zName, zZip);
			}

			public void onError(Exception aError)
			{
				Utils.ThemeProgressDialog.dismiss();
				// Shows the declined text followed by Stripe's own message; the user stays on this
				// screen to edit the fields.
				Utils.ThemeAlertDialog.showError(BillingInfoActivity.this, getString(R.string.billing_card_declined) + "\n" + aError.getMessage());
			}
		});
	}

	protected void addPaymentMethod(final String aToken, final String aName, final String aZip)
	{
		// Read before the task starts, so the background call sees the checkbox state as it was at
		// Continue.
		final boolean zIsDefault = mSaveCardCheckBox.isChecked();
		new ApiAsyncTask(this, R.string.saving)
		{
			protected ApiResponse doInBackground(Void... params)
			{
				return CommerceApiProxy.OrderApi.addPaymentMethodUsingStripeToken(mOrder.getId(), aToken, aName, aZip, zIsDefault);
			}

			protected void onPostSuccess(Object aObject)
			{
				// The review's billing pod reads the cached order, so the new payment is kept there.
				Order zOrder = (Order) aObject;
				// Only payment and totals are copied from the server's order; the other data
				// already on mOrder is kept.
				mOrder.setPayment(zOrder.getPayment());
				mOrder.mergeTotals(zOrder);
				CommerceUtils.cacheOrder(BillingInfoActivity.this, mOrder);
				FinalReviewActivity.startActivity(BillingInfoActivity.this);
			}
		}.execute();
	}
}
