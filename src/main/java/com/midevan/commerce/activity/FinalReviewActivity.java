/*
 * Drives the last checkout step before an order is submitted, working on the inherited mOrder.
 * onCreate logs the visit, sets the title and calls fetchOrderData. The overridden
 * handleOrderResponse requests the "confirm" step, merges the returned totals into mOrder, caches
 * it and fills the review sections. Continue then posts the "confirmed" step, copies back the
 * order number, caches the order again and opens OrderCompleteActivity.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.midevan.commerce.model.Order;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ViewUtils;

public class FinalReviewActivity extends CommerceBaseActivity {
    
    public static void startActivity(Context aContext) {
        Intent intent = new Intent(aContext, FinalReviewActivity.class);
        aContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.logEvent("Store/FinalReview", "store_final_review");
        ViewUtils.setContentView(this, R.layout.commerce_04_final_review);
        initViews();
        fetchOrderData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setNavTitle(R.string.final_review);
    }

    @Override
    protected void onClickContinue(Activity aActivity) {
        // Inside the anonymous task, this is the task, so the activity is captured first for
        // caching and navigation.
        final FinalReviewActivity aContext = this;
        new ApiAsyncTask(this, R.string.saving) {
            @Override
            protected ApiResponse doInBackground(Void... paramses) {
                return CommerceApiProxy.OrderApi.loadCheckoutStep(mOrder.getId(), "confirmed");
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                // Only the order number is taken from the response. The rest of mOrder keeps the
                // totals merged earlier.
                mOrder.setNumber(((Order) aObject).getNumber());
                CommerceUtils.cacheOrder(aContext, mOrder);
                OrderCompleteActivity.startActivity(aContext);
            }
        }.execute();
    }

    @Override
    protected void handleOrderResponse() {
        final FinalReviewActivity aContext = this;
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... paramses) {
                return CommerceApiProxy.OrderApi.loadCheckoutStep(mOrder.getId(), "confirm");
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                // The server's totals are merged into the local order instead of replacing it, and
                // the result is cached before the views are filled.
                mOrder.mergeTotals((Order) aObject);
                CommerceUtils.cacheOrder(aContext, mOrder);
                handleReviewResponse();
            }
        }.execute();
    }

    protected void handleReviewResponse() {
        initShipperList();
        initShippingAddress(R.string.billing_shipping_to , false);
        initOrderSummary();
        initBillingInfo(mOrder);

        // The submit button becomes visible here, after the confirm step has returned totals.
        setContinueVisiblity(true);
        setContinueText(R.string.submit_order);
    }
}
