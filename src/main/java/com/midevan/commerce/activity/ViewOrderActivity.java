/*
 * Shows the details of one submitted order. The launch intent carries an order id; onCreate hides
 * the content container and starts an ApiAsyncTask that fetches the order. On success the order is
 * stored in the inherited mOrder field, and handleOrderResponse fills in the header, shipping
 * address, summary, per-vendor shipments and billing sections. The shipment area is built by
 * appending inflated rows, one after another, to the shippingShipperList container, so the order
 * of the show* calls sets the on-screen order. For each vendor a shipped-by row comes first, then
 * unfulfilled items under a status row, then each shipped shipment with its header, items and
 * footer.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.commerce.model.FulfillmentItem;
import com.midevan.commerce.model.LineItem;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.ShippingMethod;
import com.midevan.commerce.model.Vendor;
import com.midevan.commerce.model.VendorOrderStatus;
import com.midevan.commerce.model.VendorShipment;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.os.Log;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ViewUtils;

import java.util.List;

public class ViewOrderActivity extends CommerceBaseActivity
{
    private static final String TAG = ViewOrderActivity.class.getSimpleName();
    private static final String INTENT_ORDER_ID = "orderId";
    /**
     * Counter for the "part N" label. It stays 0 when the order has one vendor and is incremented
     * before each vendor row otherwise. It is an instance field, so it keeps counting across every
     * initVendorOrder call on this activity.
     */
    private int mPartNumber = 0;

    /**
     * Entry point for callers. It stores the order id under INTENT_ORDER_ID, which onCreate reads
     * back.
     */
    public static void startActivity(Context context, String aOrderId)
    {
        Intent intent = new Intent(context, ViewOrderActivity.class);
        intent.putExtra(INTENT_ORDER_ID, aOrderId);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewUtils.setContentView(this, R.layout.commerce_08_view_order);
        AnalyticsUtils.logEvent("Store/MyAccount/ViewOrder","store_account_view_order");
        // This is null if the intent was started without the extra, and it is passed on unchanged
        // to the fetch.
        String zOrderId = getIntent().getStringExtra(INTENT_ORDER_ID);
        // Runs before the fetch so the container is already hidden while the request is in flight.
        initViews();
        fetchOrderDetail(zOrderId);
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        setNavTitle(R.string.account_view_order);
        // The content stays GONE until handleOrderResponse makes it visible after a successful
        // fetch.
        setVisibility(false);
    }

    /**
     * The order number comes from the argument and the amounts from mOrder, which fetchOrderDetail
     * sets to the same object before this runs. The savings row is made visible only for a
     * positive savings total; zero or less leaves that row untouched.
     */
    private void initOrderSummary(final Order aOrder)
    {
        findViewById(R.id.slipCommerceOrderSummaryNumberContainer).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.slipCommerceOrderSummaryNumberText)).setText(aOrder.getNumber());
        ((TextView) findViewById(R.id.slipCommerceOrderSummarySubtotalText)).setText(CommerceUtils.amountAsString(mOrder.getItemTotal()));
        ((TextView) findViewById(R.id.slipCommerceOrderSummaryShippingText)).setText(CommerceUtils.amountAsString(mOrder.getShipTotal()));
        ((TextView) findViewById(R.id.slipCommerceOrderSummaryTaxText)).setText(CommerceUtils.amountAsString(mOrder.getTaxTotal()));
        ((TextView) findViewById(R.id.slipCommerceOrderSummaryTotalText)).setText(CommerceUtils.amountAsString(mOrder.getTotal()));
        if (mOrder.getSavingsTotal() > 0) {
            findViewById(R.id.slipCommerceOrderSummarySavingsRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.slipCommerceOrderSummarySavingsText)).setText(CommerceUtils.amountAsString(mOrder.getSavingsTotal()));
        }
    }

    /**
     * Top header: submission date, order number and grand total.
     */
    private void initHeader(Order aOrder)
    {
        ((TextView) findViewById(R.id.slipCommerceMyOrderDateText)).setText(CommerceUtils.dateAsMMMddYYYY(aOrder.getSubmittedAt()));
        ((TextView) findViewById(R.id.slipCommerceMyOrderNumberText)).setText(aOrder.getNumber());
        ((TextView) findViewById(R.id.slipCommerceMyOrderTotalText)).setText(CommerceUtils.amountAsString(aOrder.getTotal()));
    }


    /**
     * Runs the detail request off the UI thread, then casts the success result to Order, so the
     * proxy must return an Order on success. This subclass overrides only the success callback, so
     * nothing here makes the container visible when the request does not succeed.
     */
    protected void fetchOrderDetail(final String aOrderId)
    {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return CommerceApiProxy.OrderApi.getOrderDetail(aOrderId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                // Stored before rendering because initOrderSummary reads the field rather than its
                // argument.
                mOrder = (Order) aObject;
                handleOrderResponse(mOrder);
            }
        }.execute();
    }

    protected void setVisibility(final boolean aVisible)
    {
        final int visibility = (aVisible) ? View.VISIBLE : View.GONE;
        findViewById(R.id.slipCommerceViewOrderContainer).setVisibility(visibility);
    }

    /**
     * Renders the sections in this order. Any exception, such as an empty shipping method list or
     * a failed LinearLayout cast, skips the remaining sections and is only printed. Rows that were
     * already added stay on screen.
     */
    protected void handleOrderResponse(final Order aOrder)
    {
        try
        {
            setVisibility(true);
            initHeader(aOrder);
            initShippingAddress(R.string.billing_shipping_to, false);
            initOrderSummary(aOrder);
            initOrderShipments(aOrder);
            initBillingInfo(aOrder);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initOrderShipments(Order aOrder) throws Exception
    {
        List<VendorOrderStatus> zVosList = aOrder.getVendorOrderStatuses();

        Log.w(TAG, "VendorOrderStatus: count: " + zVosList.size());
        // Go through each vendor's line items and shipments
        for (VendorOrderStatus zVOS : zVosList) {
            // Each vendor receives the total vendor count so it can decide whether to number its
            // part.
            initVendorOrder(aOrder, zVOS, zVosList.size());
        }
    }

    private void initVendorOrder(Order aOrder, VendorOrderStatus aVOS, int aPartsTotal) throws Exception
    {
        Log.w(TAG, aVOS.toString());
        Vendor zVendor = aOrder.getVendor(aVOS.getVendorId());
        Log.w(TAG, zVendor.toString());
        // Example: with two vendor statuses aPartsTotal is 2, so the first vendor is labelled part
        // 1 and the second part 2. With one status the counter stays 0 and the plain shipped-by
        // text is used.
        if (aPartsTotal > 1) {
            mPartNumber++;
        }
        showVendorShippedBy(zVendor, mPartNumber);
        List<LineItem> zLineItemsForVendorUnfulfilled = aOrder.getLineItemsForVendorUnfulfilled(zVendor);
        // Unfulfilled items are listed before any shipment, under one status row chosen by whether
        // the order is cancelled.
        if (zLineItemsForVendorUnfulfilled.size() > 0)
        {
            if (aOrder.isCancelled() ) {
                showStatusCancelled();
            } else {
                showStatusProcessing();
            }
            showShipmentHeaderProcessing(zVendor);
            showLineItemsProcessing(zLineItemsForVendorUnfulfilled);
        }

        // Counts only shipments marked as shipped, so skipped ones take no number. For example,
        // shipments [not marked, shipped, shipped] get headers numbered 1 and 2. The status row
        // appears only once, before the first shipped one.
        int zShipmentCount = 1; // start from the first count
        Log.w(TAG, "VendorShipment: Shipped: count: " + aVOS.getVendorShipments().size());
        for (VendorShipment zVendorShipment : aVOS.getVendorShipments()) {
            if (!zVendorShipment.isMarkedAsShipped())
            {
                Log.w(TAG, "VendorShipment: not marked as shipped: " + zVendorShipment.getStatus());
                continue;
            }
            if (zShipmentCount == 1) {
                if ( aOrder.isCancelled() ) {
                    showStatusCancelled();
                } else {
                    showStatusShipped();
                }
            }

            showShipmentHeaderShipped(zVendorShipment, zShipmentCount++);
            for (FulfillmentItem zFulfillmentItem : zVendorShipment.getFulfillmentItems()) {
                String zLineItemId = zFulfillmentItem.getLineItemId();
                // Each fulfillment item points back to its line item by id. The quantity shown is
                // the fulfillment item's, not the line item's total.
                LineItem zLineItem = aOrder.getLineItem(zLineItemId);
                // The container must be a LinearLayout for this cast to succeed.
                initShipperItem((LinearLayout) getRootView(), zLineItem, zFulfillmentItem.getQuantity());
            }
            showShipmentFooter(zVendorShipment);
        }
    }

    /**
     * Every dynamic row goes into this single container, appended in call order.
     */
    private ViewGroup getRootView() {
        return (ViewGroup) findViewById(R.id.shippingShipperList);
    }

    private void showVendorShippedBy(Vendor aVendor, int aPartNumber) {
        String zText;
        // A part number of 0 means a single vendor, so the unnumbered string is used.
        if (aPartNumber > 0) {
            zText = getString(R.string.shipping_shipped_by_part, aPartNumber, aVendor.getName());
        } else {
            zText = getString(R.string.shipping_shipped_by, aVendor.getName());
        }
        Log.w(TAG, zText);

        // Inflated without a parent and then appended to the shared container.
        View zView = getLayoutInflater().inflate(R.layout.commerce_08_view_order_shipped_by, null);
        ((TextView) zView.findViewById(R.id.commerceShippedBy)).setText(zText);

        getRootView().addView(zView);
    }

    /**
     * The three status methods share one layout and differ only in which status child they make
     * visible.
     */
    private void showStatusProcessing() {
        Log.w(TAG, "Status: Processing");
        View zView = getLayoutInflater().inflate(R.layout.commerce_08_view_order_shipment_status, null);
        zView.findViewById(R.id.commerceShipmentStatusProcessing).setVisibility(View.VISIBLE);
        getRootView().addView(zView);
    }

    private void showStatusShipped() {
        Log.w(TAG, "Status: Shipped");
        View zView = getLayoutInflater().inflate(R.layout.commerce_08_view_order_shipment_status, null);
        zView.findViewById(R.id.commerceShipmentStatusShipped).setVisibility(View.VISIBLE);
        getRootView().addView(zView);
    }

    private void showStatusCancelled() {
        Log.w(TAG, "Status: Cancelled");
        View zView = getLayoutInflater().inflate(R.layout.commerce_08_view_order_shipment_status, null);
        zView.findViewById(R.id.commerceShipmentStatusCancelled).setVisibility(View.VISIBLE);
        getRootView().addView(zView);
    }

    /**
     * Uses each item's unfulfilled quantity, matching the list built by
     * getLineItemsForVendorUnfulfilled.
     */
    private void showLineItemsProcessing(List<LineItem> aLineItemList) {
        for (LineItem zLineItem : aLineItemList) {
            initShipperItem((LinearLayout) getRootView(), zLineItem, zLineItem.getQuantityUnfulfilled());
        }
    }

    private void showShipmentHeaderShipped(VendorShipment aVendorShipment, int aIndex) {
        // aIndex is the counter from initVendorOrder, and the delivery range uses the shipment's
        // own estimated dates.
        String zCarrierName = getString(R.string.shipment_number_carrier, aIndex, aVendorShipment.getCarrierName());
        String startDate = CommerceUtils.dateAsMMddYY(aVendorShipment.getEstimatedDeliveryStartAt());
        String endDate = CommerceUtils.dateAsMMddYY(aVendorShipment.getEstimatedDeliveryEndAt());
        String zDelivery = getString(R.string.shipment_estimated_delivery, startDate, endDate);

        showShipmentHeader(zCarrierName, zDelivery);
    }

    private void showShipmentHeaderProcessing(Vendor aVendor) {
        // Items still processing have no shipment yet, so the vendor's first shipping method
        // supplies the name and estimated dates. An empty list throws here and ends rendering in
        // handleOrderResponse.
        ShippingMethod zShippingMethod = (ShippingMethod) aVendor.getShippingMethods().get(0);
        String zCarrierName = zShippingMethod.getName();
        String startDate = CommerceUtils.dateAsMMddYY(zShippingMethod.getEstimatedDeliveryStartAt());
        String endDate = CommerceUtils.dateAsMMddYY(zShippingMethod.getEstimatedDeliveryEndAt());
        String zDelivery = getString(R.string.shipment_estimated_delivery, startDate, endDate);

        showShipmentHeader(zCarrierName, zDelivery);
    }

    private void showShipmentHeader(String aCarrierName, String aDelivery) {
        Log.w(TAG, aCarrierName);
        Log.w(TAG, aDelivery);

        View zView = getLayoutInflater().inflate(R.layout.commerce_08_view_order_shipment_header, null);
        ((TextView) zView.findViewById(R.id.commerceShippingOptionNameText)).setText(aCarrierName);
        ((TextView) zView.findViewById(R.id.commerceShippingDeliveryText)).setText(aDelivery);

        getRootView().addView(zView);
    }

    private void showShipmentFooter(final VendorShipment aVendorShipment) {
        Log.w(TAG, "Shipment Date: " + aVendorShipment.getShippedAt());
        Log.w(TAG, "Destination: " + aVendorShipment.getDestination());
        Log.w(TAG, "Carrier: " + aVendorShipment.getCarrierName());


        View zView = getLayoutInflater().inflate(R.layout.commerce_08_view_order_shipment_footer, null);
        ((TextView) zView.findViewById(R.id.slipCommerceShipmentDateText)).setText(CommerceUtils.dateAsMMMddYYYY(aVendorShipment.getShippedAt()));
        ((TextView) zView.findViewById(R.id.slipCommerceShipmentDestinationText)).setText(aVendorShipment.getDestination());
        // Untrackable shipments show fixed no-tracking text instead of the carrier name. Their
        // track button is not touched, so it keeps its inflated visibility.
        String zCarrierName;
        if (aVendorShipment.isTrackable()) {
            zCarrierName = aVendorShipment.getCarrierName();
        } else {
            zCarrierName = getString(R.string.no_tracking_information);
        }
        ((TextView) zView.findViewById(R.id.slipCommerceShipmentCarrierText)).setText(zCarrierName);

        Log.w(TAG, "Tracking: " + aVendorShipment.getTrackingUrl());
        if (!aVendorShipment.isTrackable()) {
            Log.w(TAG, "Tracking: untrackable");
        } else {
            ((Button) zView.findViewById(R.id.slipCommerceShipmentTrackButton)).setVisibility(View.VISIBLE);
            ((Button) zView.findViewById(R.id.slipCommerceShipmentTrackButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // aVendorShipment is final so the listener can read the tracking URL when it
                    // is clicked.
                    TrackPackageActivity.startActivity(ViewOrderActivity.this, aVendorShipment.getTrackingUrl());
                }
            });
        }

        getRootView().addView(zView);
    }

    /**
     * Builds a launch intent with fixed order ids instead of a passed-in one. Repeated putExtra
     * calls with the same key overwrite each other, so onCreate receives only the last value.
     */
    public static Intent getIntentDummy(Activity aActivity) {
        Intent intent = new Intent(aActivity, ViewOrderActivity.class);
        intent.putExtra(INTENT_ORDER_ID, "50caaffa2ad4741f63000001");
        intent.putExtra(INTENT_ORDER_ID, "50fff249212d8c2f4400003c");
        intent.putExtra(INTENT_ORDER_ID, "510006c3212d8c49e1000025");
        return intent;
    }
}
