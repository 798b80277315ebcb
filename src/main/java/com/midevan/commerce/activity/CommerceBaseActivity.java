/*
 * Shared base for the checkout screens: it applies the current theme, keeps a per-class image
 * recycler, and releases images and drawables when the activity is destroyed. A subclass calls
 * fetchOrderData, which stores the order in mOrder and then calls handleOrderResponse. The init*
 * helpers read mOrder to fill the order summary, the shipping address and the per-vendor shipping
 * lists, so they must run after mOrder is set. initViews wires the cart counter and the continue
 * and cancel buttons to overridable hooks. Most helpers catch any exception and log it, so a
 * missing view or a null order field leaves that part of the screen unfilled instead of crashing.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.commerce.model.LineItem;
import com.midevan.commerce.model.LineItemAttribute;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.PaypalPayment;
import com.midevan.commerce.model.ShippingMethod;
import com.midevan.commerce.model.Vendor;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.activity.BaseActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.ImageViewRecycler;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.CartButton;

import java.util.List;

public class CommerceBaseActivity extends BaseActivity {
    /**
     * Readable names for boolean flags such as the aEditable argument of initShippingAddress.
     */
    protected static final boolean EDITABLE = true;
    protected static final boolean READ_ONLY = false;

    protected static final String TAG = CommerceBaseActivity.class.getSimpleName();

    /**
     * Null until the fetchOrderData callback assigns it; helpers that read it before then throw
     * inside their try blocks and only log.
     */
    protected Order mOrder;
    protected Button mContinueButton;
    protected Button mCancelButton;
    private CartButton mCartButton;

    /**
     * Created in onCreate, then recycled and set to null in onDestroy, so getRecycler returns null
     * once the activity is destroyed.
     */
    private ImageViewRecycler mRecycler;

    // validates on every text change
    private TextWatcher mValidityTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // One watcher instance is shared by every field passed to addTextChangedListener, so
            // the hook receives only the Editable and not which field changed.
            CommerceBaseActivity.this.afterTextChangedValidity(s);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate; views inflated after this call use it, and views
        // inflated earlier do not.
        this.setTheme(Utils.getCurrentTheme(this));

        mRecycler = new ImageViewRecycler(this.getClass().getSimpleName());
        CommonLib.ImageViewUtils.Queue.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling must come before the reference is cleared; onDestroy always follows onCreate,
        // so mRecycler is non-null here.
        mRecycler.recycle();
        mRecycler = null;
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Loads the order asynchronously; the callback assigns mOrder before calling
     * handleOrderResponse, so an override of that hook can read mOrder directly.
     */
    protected void fetchOrderData() {

        CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
            @Override
            public void orderCallback(Order aOrder) {
                CommerceBaseActivity.this.mOrder = aOrder;
                CommerceBaseActivity.this.handleOrderResponse();
            }
        });
    }

    // this method to be overridden by subclasses
    protected void handleOrderResponse() {

    }

    /**
     * Every view here is optional. The cart button is created only when the nav bar holds a cart
     * slot, and setCartButtonCounter does nothing without it. Button clicks are forwarded to the
     * onClickContinue and onClickCancel hooks with this activity.
     */
    protected void initViews() {
        // add cart button in nav bar if the nav bar is present
        if (findViewById(R.id.commerce_nav_cart_button) != null) {
            mCartButton = new CartButton(this);
            CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
                @Override
                public void orderCallback(Order aOrder) {
                    // Runs when the order arrives, which is after initViews has returned, so the
                    // counter shows the order's item count once it is loaded.
                    setCartButtonCounter(CommerceBaseActivity.this, aOrder.getItemCount());
                }
            });
        }

        mContinueButton = (Button) findViewById(R.id.commerceContinueCheckoutButton);
        if (mContinueButton != null) {
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickContinue(CommerceBaseActivity.this);
                }
            });
        }

        mCancelButton = (Button) findViewById(R.id.commerceCancelButton);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickCancel(CommerceBaseActivity.this);
                }
            });
        }
    }

    protected void onClickContinue(Activity aActivity) {
        // overridden by subclasses
    }

    protected void onClickCancel(Activity aActivity) {
        // overridden by subclasses
    }

    /**
     * Each summary view is filled only if the layout has it. Everything sits in one try block, so
     * an exception such as a null mOrder skips all the remaining rows. The savings row is shown
     * only for a positive savings total: 2.5 shows the row with its amount, while 0.0 or less
     * hides it.
     */
    protected void initOrderSummary() {
        try {
            TextView orderNumberTextView = (TextView) findViewById(R.id.slipCommerceOrderSummaryOrderNumber);
            if (orderNumberTextView != null) orderNumberTextView.setText(mOrder.getNumber());

            TextView subtotalTextView = (TextView) findViewById(R.id.slipCommerceOrderSummarySubtotalText);
            if (subtotalTextView != null)
                subtotalTextView.setText(CommerceUtils.amountAsString(mOrder.getItemTotal()));

            TextView shippingTextView = (TextView) findViewById(R.id.slipCommerceOrderSummaryShippingText);
            if (shippingTextView != null)
                shippingTextView.setText(CommerceUtils.amountAsString(mOrder.getShipTotal()));

            TextView taxTextView = (TextView) findViewById(R.id.slipCommerceOrderSummaryTaxText);
            if (taxTextView != null)
                taxTextView.setText(CommerceUtils.amountAsString(mOrder.getTaxTotal()));

            RelativeLayout savingsRowLayout = (RelativeLayout) findViewById(R.id.slipCommerceOrderSummarySavingsRow);
            if (savingsRowLayout != null) {
                if (mOrder.getSavingsTotal() > 0.0f) {
                    savingsRowLayout.setVisibility(View.VISIBLE);
                    TextView savingsTextView = (TextView) findViewById(R.id.slipCommerceOrderSummarySavingsText);
                    savingsTextView.setText(CommerceUtils.amountAsString(mOrder.getSavingsTotal()));
                } else {
                    savingsRowLayout.setVisibility(View.GONE);
                }
            }

            TextView totalTextView = (TextView) findViewById(R.id.slipCommerceOrderSummaryTotalText);
            if (totalTextView != null)
                totalTextView.setText(CommerceUtils.amountAsString(mOrder.getTotal()));
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * The header and the address text views must exist inside the address pod; the edit button is
     * optional and is shown only when aEditable is true. The container is looked up on the whole
     * activity, not inside the pod, and asked to lay out again after the multiline address is set.
     */
    protected void initShippingAddress(int aHeaderResId, boolean aEditable) {
        try {
            View rootView = findViewById(R.id.commercePodAddress);

            TextView headerText = (TextView) rootView.findViewById(R.id.commercePodHeaderText);
            headerText.setText(getResources().getString(aHeaderResId));

            View editButton = rootView.findViewById(R.id.commercePodEditButton);
            if (editButton != null) editButton.setVisibility(aEditable ? View.VISIBLE : View.GONE);

            TextView text = (TextView) rootView.findViewById(R.id.commercePodItemText);
            text.setText(mOrder.getShipAddress().toMultilineString());

            View container = findViewById(R.id.commercePodItemContainer);
            if (container != null) container.requestLayout();
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * Reads the payment from the aOrder argument, not from mOrder. The header is replaced only for
     * a PaypalPayment; any other payment keeps the layout's header. The edit button is always
     * hidden here, unlike in initShippingAddress.
     */
    protected void initBillingInfo(Order aOrder) {
        try {
            View rootView = findViewById(R.id.commercePodBilling);

            //if this is paypal, update heading to say paypal info instead of billing information
            if (aOrder.getPayment() instanceof PaypalPayment) {
                TextView headerText = (TextView) rootView.findViewById(R.id.commercePodHeaderText);
                headerText.setText(R.string.billing_paypal_info);
            }

            TextView text = (TextView) rootView.findViewById(R.id.commercePodItemText);
            text.setText(aOrder.getPayment().toMultilineString(this));

            rootView.findViewById(R.id.commercePodEditButton).setVisibility(View.GONE);
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * Appends one inflated block per vendor to shippingShipperList, showing the shipper name, the
     * selected shipping method's name and delivery time when one is selected, and that vendor's
     * line items. Rows are appended without clearing the list, so each call adds another full set.
     */
    protected void initShipperList() {
        try {
            LinearLayout aRootView = (LinearLayout) findViewById(R.id.shippingShipperList);
            for (int i = 0; i < mOrder.getVendors().size(); i++) {
                Vendor vendor = (Vendor) mOrder.getVendors().get(i);

                LinearLayout childView = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_02_shipping_summary_shipper, null);

                TextView tv = (TextView) childView.findViewById(R.id.shippingShippedBy);
                tv.setText(getString(R.string.shipping_shipped_by, vendor.getName()));

                ShippingMethod shippingMethod = vendor.selectedShippingMethod();
                if (shippingMethod != null) {
                    TextView shippingOptionNameText = (TextView) childView.findViewById(R.id.shippingOptionName);
                    shippingOptionNameText.setText(shippingMethod.getName());

                    TextView shippingOptionDeliveryTimeText = (TextView) childView.findViewById(R.id.shippingOptionDeliveryTime);
                    shippingOptionDeliveryTimeText.setText(shippingMethod.getDeliveryTimeframe());
                }

                initShipperItemList(childView, vendor);

                aRootView.addView(childView);
            }
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * Narrows the order's line items to those of aVendor, then renders them into the vendor's
     * block.
     */
    protected void initShipperItemList(LinearLayout aRootView, Vendor aVendor) {
        List<LineItem> zLineItemList = mOrder.getLineItemsForVendor(aVendor);
        initShipperItemList(aRootView, zLineItemList);
    }

    /**
     * initShipperItem catches its own failures, so one bad item does not stop the loop; this catch
     * mainly covers a null list.
     */
    protected void initShipperItemList(LinearLayout aRootView, List<LineItem> aLineItemList) {
        try {
            for (int i = 0; i < aLineItemList.size(); i++) {
                LineItem zLineItem = (LineItem) aLineItemList.get(i);
                initShipperItem(aRootView, zLineItem);
            }
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * Shows the line item's full quantity; the three-argument overload lets a caller display a
     * different count, such as 2 of a line of 5.
     */
    protected void initShipperItem(LinearLayout aRootView, LineItem lineItem) {
        int zQuantity = lineItem.getQuantity();
        initShipperItem(aRootView, lineItem, zQuantity);
    }

    /**
     * Each field is filled in its own try block, so a missing product or view leaves only that
     * field empty while the row is still added. Attribute rows are added for every attribute
     * except field type 1, and the attribute area is made visible only once a row is added. For
     * example, attributes of types 1 and 3 give a single row for the type-3 attribute, while only
     * type-1 attributes leave the area as the layout defines it.
     */
    protected void initShipperItem(LinearLayout aRootView, LineItem lineItem, int aQuantity) {
        try {
            LinearLayout childView = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_shipping_item_row, null);

            try {
                ImageView img = (ImageView) childView.findViewById(R.id.commerceCartProductImage);
                CommonLib.ImageViewUtils.setViewImage(this, img, lineItem.getProduct().getThumbnail());
            } catch (Exception zException) {
                Log.e(TAG, zException.getMessage(), zException);
            }

            try {
                TextView tv = (TextView) childView.findViewById(R.id.commerceCartProductName);
                tv.setText(lineItem.getProduct().getName());
            } catch (Exception zException) {
                Log.e(TAG, zException.getMessage(), zException);
            }
            try {
                TextView tv = (TextView) childView.findViewById(R.id.commerceCartQuantityText);
                // Concatenating with "" turns the int into text; passing the int to setText
                // directly would be taken as a string resource id.
                tv.setText("" + aQuantity);
            } catch (Exception zException) {
                Log.e(TAG, zException.getMessage(), zException);
            }
            try {
                TextView tv = (TextView) childView.findViewById(R.id.commerceCartProductPrice);
                tv.setText(CommerceUtils.amountAsString(lineItem.getPrice()));
            } catch (Exception zException) {
                Log.e(TAG, zException.getMessage(), zException);
            }

            //handle any product attributes for the line item
            LinearLayout productAttributesLayout = (LinearLayout) childView.findViewById(R.id.commerceCartLineItemAttributes);
            if (productAttributesLayout != null && lineItem.getLineItemAttributes() != null && lineItem.getLineItemAttributes().size() > 0) {
                for (LineItemAttribute lineItemAttribute : lineItem.getLineItemAttributes()) {
                    // field type 1 is not shown
                    if (lineItemAttribute.getFieldType() != 1) {
                        // Inflating against childView with attachToRoot false gives the row layout
                        // params without attaching it, so it can be added to the attributes layout
                        // instead.
                        View lineItemAttrRow = getLayoutInflater().inflate(R.layout.commerce_cart_line_item_attribute, childView, false);
                        TextView lineItemAttrName = (TextView) lineItemAttrRow.findViewById(R.id.commerceCartLineItemAttributeName);
                        lineItemAttrName.setText(lineItemAttribute.getName() + ": " + lineItemAttribute.getStringValue());
                        productAttributesLayout.addView(lineItemAttrRow);
                        productAttributesLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            aRootView.addView(childView);
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * The root view is not null-checked; a layout without it throws, and the exception is only
     * logged.
     */
    protected void setContinueVisiblity(boolean aVisible) {
        try {
            View root = findViewById(R.id.commerceContinueCheckoutRoot);
            root.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    protected void setContinueText(int aResid) {
        try {
            Button b = (Button) findViewById(R.id.commerceContinueCheckoutButton);
            b.setText(getResources().getString(aResid));
        } catch (Exception zException) {
            Log.e(TAG, zException.getMessage(), zException);
        }
    }

    /**
     * A field holding only whitespace counts as empty: "   " trims to length 0 and returns true.
     */
    protected boolean isEmpty(EditText aEditText) {
        return aEditText.getText() == null || aEditText.getText().toString().trim().length() == 0;
    }

    /**
     * No try block here: a layout without title_text_view throws from this method.
     */
    protected void setNavTitle(String aString) {
        final TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(aString);
        showParsedJson(this, titleTextView);
    }

    protected void setNavTitle(int aResId) {
        TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(getString(aResId));
        showParsedJson(this, titleTextView);
    }

    /**
     * The click listener is attached only when "stage" appears in the base API URL at an index
     * above 0. The viewer text is read at click time, so it shows the most recent parsed JSON
     * rather than the JSON at setup time.
     */
    public static void showParsedJson(final Activity aContext, final View aButtonView) {
        final View zView = aContext.getLayoutInflater().inflate(R.layout.community_util_text_viewer, null);

        // show parsed JSON dialog when running against a stage server
        if (ApiProxy.getBaseApiUrl().indexOf("stage") > 0) {
            aButtonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((TextView) zView.findViewById(R.id.slipUtilTextViewerText)).setText(ApiProxy.Http.getParsedJson());
                    Utils.ThemeAlertDialog.show(aContext, "parse", zView);
                }
            });
        }
    }

    /**
     * Does nothing unless initViews created the cart button.
     */
    protected void setCartButtonCounter(Activity aActivity, int aValue) {
        if (mCartButton != null) mCartButton.setText(aActivity, aValue);
    }


    /**
     * Registers the shared validity watcher first and then a per-field watcher that shows italic
     * text while the field is empty and normal text otherwise. Calling this twice for one field
     * registers both watchers twice, so the validity hook then runs twice per edit.
     */
    protected void addTextChangedListener(final EditText aEditText) {
        aEditText.addTextChangedListener(mValidityTextWatcher);

        aEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    // A null family with a style applies that style to the default typeface.
                    aEditText.setTypeface(null, Typeface.ITALIC);
                } else {
                    aEditText.setTypeface(null, Typeface.NORMAL);
                }
            }
        });
    }

    /**
     * No-op by default; it receives every edit from the fields registered through
     * addTextChangedListener.
     */
    protected void afterTextChangedValidity(Editable s) {
        // needs to be implemented on each class
    }

    public ImageViewRecycler getRecycler() {
        return mRecycler;
    }

}
