/*
 * Collects the shipping address for the order held in mOrder. onCreate binds the form and then
 * calls fetchOrderData. handleOrderResponse makes sure the order has a ship address, loading the
 * "address" checkout step when it has none, and handleShipAddressResponse copies that address into
 * the form. Continue appears only while the required fields are filled. Pressing it writes the
 * form back into the address, caches the order, saves it through the shipping API and opens
 * ShippingSummaryActivity. Cancel asks for confirmation before finishing.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.midevan.commerce.model.Address;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class ShippingInfoActivity extends CommerceBaseActivity
{
	
	/**
	 * Starts this screen with an explicit intent that carries no extras, so the order is not
	 * passed in the intent.
	 */
	public static void startActivity(Context context)
	{
	    context.startActivity(new Intent(context, ShippingInfoActivity.class));
	}
	
	/**
	 * Form fields assigned in initViews, read by validate and onClickContinue, and written by
	 * handleShipAddressResponse.
	 */
	EditText mFirstNameView;
	EditText mLastNameView;
	EditText mAddress1View;
	EditText mAddress2View;
	EditText mCityView;
	EditText mStateView;
	EditText mZipView;
	EditText mPhoneView;
	/**
	 * Its checked state is stored as the address's default flag on Continue and restored from that
	 * flag when the form is filled.
	 */
	CheckBox mSaveAddressCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // Applied before the layout is inflated so that the views pick up the current theme.
	    setTheme(Utils.getCurrentTheme(this));

    	ViewUtils.setContentView(this, R.layout.commerce_01_shipping_info);
        AnalyticsUtils.logEvent("Store/ShippingInfo", "shipping_info");
    	
    	// initViews must run before fetchOrderData, because handleShipAddressResponse writes into
    	// the view fields that initViews assigns.
    	initViews();
		fetchOrderData();
    }
	
	@Override
	protected void initViews()
	{
		super.initViews();
    	
		setNavTitle(R.string.shipping_info);
		// Continue starts hidden and is shown only once validate passes; the cancel button is
		// explicitly made visible on this screen.
		setContinueVisiblity(false);
        mFirstNameView = (EditText) findViewById(R.id.shippingFirstName);
        mLastNameView = (EditText) findViewById(R.id.shippingLastName);
        mAddress1View = (EditText) findViewById(R.id.shippingAddress1);
        mAddress2View = (EditText) findViewById(R.id.shippingAddress2);
        mCityView = (EditText) findViewById(R.id.shippingCity);
        mStateView = (EditText) findViewById(R.id.shippingState);
        mZipView = (EditText) findViewById(R.id.shippingZip);
        mPhoneView = (EditText) findViewById(R.id.shippingPhone);
        mSaveAddressCheckBox = (CheckBox) findViewById(R.id.shippingSaveThisAddress);
        mCancelButton = (Button) findViewById(R.id.commerceCancelButton);
        mCancelButton.setVisibility(View.VISIBLE);
        
        addTextChangedListener(mFirstNameView);
        addTextChangedListener(mLastNameView);
        addTextChangedListener(mAddress1View);
        addTextChangedListener(mAddress2View);
        addTextChangedListener(mCityView);
        addTextChangedListener(mStateView);
        addTextChangedListener(mZipView);
        addTextChangedListener(mPhoneView);
	}

	
	@Override
	protected void onClickContinue(Activity aActivity)
	{
		// Relies on a ship address being present; handleOrderResponse installs an empty Address
		// when the order had none. Blank fields are stored as empty strings, not null.
		mOrder.getShipAddress().setFirstName(mFirstNameView.getText().toString());
        mOrder.getShipAddress().setLastName(mLastNameView.getText().toString());
        mOrder.getShipAddress().setAddress1(mAddress1View.getText().toString());
        mOrder.getShipAddress().setAddress2(mAddress2View.getText().toString());
        mOrder.getShipAddress().setCity(mCityView.getText().toString());
        mOrder.getShipAddress().setStateName(mStateView.getText().toString());
        mOrder.getShipAddress().setPostalCode(mZipView.getText().toString());
        mOrder.getShipAddress().setPhone(mPhoneView.getText().toString());
        mOrder.getShipAddress().setDefault(mSaveAddressCheckBox.isChecked());
		
		// The order is cached before the request and again after it with the server's address id,
		// so the cache holds the typed address even if the save fails.
		CommerceUtils.cacheOrder(this, mOrder);
		new ApiAsyncTask(this, R.string.saving)
		{
			protected ApiResponse doInBackground(Void... params)
			{
				return CommerceApiProxy.ShippingApi.saveShippingAddress(mOrder);
			}
			
			protected void onPostSuccess(final Object aObject)
			{
				Order orderWithSavedAddress = (Order)aObject;
				// Only the address id is taken from the reply; a null reply or a reply without an
				// address still moves on to the summary screen.
				if ((orderWithSavedAddress != null) && (orderWithSavedAddress.getShipAddress() != null))
				{
					ShippingInfoActivity.this.mOrder.getShipAddress().setId(orderWithSavedAddress.getShipAddress().getId());
					CommerceUtils.cacheOrder(ShippingInfoActivity.this, mOrder);
				}

				ShippingSummaryActivity.startActivity(ShippingInfoActivity.this);
			}
		}.execute();
	}
	
	@Override
	protected void onClickCancel(Activity aActivity)
	{
		super.onClickCancel(aActivity);
		// super runs first, then the confirmation; only the positive button finishes the activity,
		// and the negative one just closes the dialog.
		onClickCancelPrompt(aActivity);
	}
	
	
	private void onClickCancelPrompt(final Activity aActivity)
	{
		Utils.getAlertDialogBuilder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.cancel_q)
			.setMessage(aActivity.getString(R.string.shipping_address_cancel))
			.setPositiveButton(R.string.cancel_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					aActivity.finish();
				}
			})
			.setNegativeButton(R.string.cancel_dont, null)
			.show();
	}
	
	@Override
	protected void afterTextChangedValidity(Editable s)
	{
		setContinueVisiblity(validate());
	}
	
	private boolean validate()
	{
		return (!isEmpty(mFirstNameView) &&
				!isEmpty(mLastNameView) &&
				!isEmpty(mAddress1View) &&
				!isEmpty(mCityView) &&
				!isEmpty(mStateView) &&
				!isEmpty(mZipView));
	}
	
	@Override
	protected void handleOrderResponse()
	{
		if (mOrder.getShipAddress() == null)
		{
			// load the shipping address if the order doesn't have one
			mOrder.setShipAddress(new Address());
			// The empty Address set just before stays in place if the step returns no address, so
			// the form fills from blank values instead of a null address.
			new ApiAsyncTask(this)
			{
				protected ApiResponse doInBackground(Void... params)
				{
					return CommerceApiProxy.OrderApi.loadCheckoutStep(mOrder.getId(), "address");
				}
				
				protected void onPostSuccess(Object aObject)
				{
					Order orderWithAddress = (Order) aObject;
					if ((orderWithAddress != null && (orderWithAddress.getShipAddress() != null)))
					{
						mOrder.setShipAddress(orderWithAddress.getShipAddress());
					}
					// Runs whether or not an address came back, so the form is always filled once
					// the step finishes successfully.
					handleShipAddressResponse();
				};
			}.execute();
		}
		else
		{
			handleShipAddressResponse();
		}
	}
	
	/**
	 * Copies each address field into its view and the default flag into the checkbox.
	 */
	protected void handleShipAddressResponse()
	{
		// set shipping info
		mFirstNameView.setText(mOrder.getShipAddress().getFirstName());
		mLastNameView.setText(mOrder.getShipAddress().getLastName());
		mAddress1View.setText(mOrder.getShipAddress().getAddress1());
		mAddress2View.setText(mOrder.getShipAddress().getAddress2());
		mCityView.setText(mOrder.getShipAddress().getCity());
		mStateView.setText(mOrder.getShipAddress().getStateName());
		mZipView.setText(mOrder.getShipAddress().getPostalCode());
		mPhoneView.setText(mOrder.getShipAddress().getPhone());
		mSaveAddressCheckBox.setChecked(mOrder.getShipAddress().isDefault());
	}
}
