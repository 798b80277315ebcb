/*
 * Shows the shipping summary for the order in mOrder and confirms shipping methods before billing.
 * onCreate binds the views and calls fetchOrderData. handleOrderResponse loads the "delivery"
 * checkout step when the order has no vendors, caches the result, and then draws the shipper list,
 * shipping address and order summary. On Continue, populateSelectedShippingMethods rebuilds the
 * order's shipping method ids, the update is sent to the order API, and BillingInfoActivity opens
 * on success.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.ShippingMethod;
import com.midevan.commerce.model.Vendor;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;

public class ShippingSummaryActivity extends CommerceBaseActivity
{
    public static void startActivity(Context context)
	{
	    context.startActivity(new Intent(context, ShippingSummaryActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	ViewUtils.setContentView(this, R.layout.commerce_02_shipping_summary);
        AnalyticsUtils.logEvent("Store/ShippingSummary", "shipping_summary");

		initViews();
		fetchOrderData();
	}
	
	protected void initViews()
	{
		super.initViews();
    	
		setNavTitle(R.string.shipping_summary);
		// Continue is visible from the start, since populateSelectedShippingMethods falls back to
		// each vendor's first method and no explicit choice is required.
		setContinueVisiblity(true);
		// The address pod's edit button goes back to the address form this screen was opened from.
		findViewById(R.id.commercePodEditButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
	}

	@Override
	protected void onClickContinue(Activity aActivity)
	{
        // select which shipping method to use in order object
        populateSelectedShippingMethods();

        // BillingInfoActivity opens only on success, and this screen is not finished, so it
        // remains beneath the billing screen.
        new ApiAsyncTask(this, R.string.saving)
        {
            protected ApiResponse doInBackground(Void... params)
            {
                return CommerceApiProxy.OrderApi.updateSelectedShippingMethods(mOrder);
            }

            protected void onPostSuccess(Object aObject)
            {
                BillingInfoActivity.startActivity(ShippingSummaryActivity.this);
            }
        }.execute();
	}
	
	/**
	 * Rebuilds the id list from scratch, adding at most one id per vendor: the first method marked
	 * selected, otherwise the vendor's first method. For methods A and B with B selected it adds
	 * B; with none selected it adds A; a vendor with no methods adds nothing. With no vendors the
	 * list stays empty.
	 */
	protected void populateSelectedShippingMethods()
	{
        mOrder.setShippingMethodIds(new ArrayList<>());
        if (mOrder.getVendors() == null)
        {
            return;
        }
        for (Vendor vendor : mOrder.getVendors())
        {
            boolean addedShippingMethod = false;
            ShippingMethod firstShippingMethod = null;
            for (ShippingMethod shippingMethod : vendor.getShippingMethods())
            {
                // remember first shipping method, used as selected one if user didn't pick one
                if (firstShippingMethod == null)
                {
                    firstShippingMethod = shippingMethod;
                }
                if (shippingMethod.isSelected())
                {
                    mOrder.getShippingMethodIds().add(shippingMethod.getId());
                    addedShippingMethod = true;
                    break;
                }
            }
            if (!addedShippingMethod && (firstShippingMethod != null))
            {
                mOrder.getShippingMethodIds().add(firstShippingMethod.getId());
            }
        }
	}

	
	@Override
	protected void handleOrderResponse()
	{
		if ((mOrder.getVendors() == null) || (mOrder.getVendors().size() == 0))
		{
			// load the delivery step if the order has no vendors
			new ApiAsyncTask(this)
			{
				protected ApiResponse doInBackground(Void... params)
				{
					return CommerceApiProxy.OrderApi.loadCheckoutStep(mOrder.getId(), "delivery");
				}
				
				protected void onPostSuccess(Object aObject)
				{
					Order orderWithShipSummary = (Order)aObject;
					// Vendors replace the local list only when the reply has them; the reply's
					// address is used only when the order has none, so an address entered on the
					// previous screen is kept.
					if ((orderWithShipSummary != null) && (orderWithShipSummary.getVendors() != null))
					{
						mOrder.setVendors(orderWithShipSummary.getVendors());
					}
					if ((orderWithShipSummary != null) && (orderWithShipSummary.getShipAddress() != null) && (mOrder.getShipAddress() == null))
					{
					    mOrder.setShipAddress(orderWithShipSummary.getShipAddress());
					}
					// The order is cached whether or not anything was copied, and then the summary
					// is drawn.
					CommerceUtils.cacheOrder(ShippingSummaryActivity.this, mOrder);
					handleShippingSummaryResponse();
				};
			}.execute();
		}
		else
		{
			handleShippingSummaryResponse();
		}
	}
	
	protected void handleShippingSummaryResponse()
	{
		// Reached from both branches of handleOrderResponse, so these views are drawn whether or
		// not the delivery step had to be fetched.
		initShipperList();
        initShippingAddress(R.string.billing_shipping_address, true);
		initOrderSummary();
	}
}
