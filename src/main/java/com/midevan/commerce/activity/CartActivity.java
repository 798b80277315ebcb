/*
 * Shows the shopping cart screen. It reloads the order each time the screen resumes, rebuilds the
 * item rows and order summary from the shared mOrder, and lets the user change quantities, delete
 * items and apply promo codes. Each change runs as an ApiAsyncTask: the background step calls the
 * order API, and the success step merges the returned totals into mOrder, caches it and calls
 * refresh. When the screen is opened from an http link, it sets FLAG_ACTIVITY_CLEAR_TOP on the
 * intent, tries to apply a promo from the link, and routes the back press through a warning.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.commerce.model.LineItem;
import com.midevan.commerce.model.LineItemAttribute;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.PreImeEditText;

import java.util.List;

public class CartActivity extends CommerceBaseActivity {

	/**
	 * Starts the cart from any context without extras, so the http-link handling in onCreate and
	 * initViews does not apply.
	 */
	public static void startActivity(Context aContext) {
		aContext.startActivity(new Intent(aContext, CartActivity.class));
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		// opened from a link: clear the activities above this one
		if ("http".equals(getIntent().getScheme())) {
			// setFlags replaces every flag on the intent, so the flags afterwards equal exactly
			// FLAG_ACTIVITY_CLEAR_TOP, which is the value onBackPressed compares against.
			getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		AnalyticsUtils.logEvent("Store/Cart", "cart");

		// The theme has to be set before setContentView inflates the layout, or the inflated views
		// will not use it.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.commerce_cart);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the first one after onCreate, so the item list and cart
		// counter are rebuilt from the cached or fetched order each time the screen comes to the
		// front.
		fetchCartData(this);
	}

	@Override
	public void onBackPressed() {
		// The first argument is true only when the intent flags are exactly
		// FLAG_ACTIVITY_CLEAR_TOP, as set for http links in onCreate; the activity finishes only
		// through the confirmed callback.
		ViewUtils.warnOnBack(getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP, this, new ViewUtils.ConfirmedBack() {
			
			@Override
			public void onConfirmedBack() {
				CartActivity.super.onBackPressed();
			}

		});
		
	}

	@Override
	protected void initViews() {
		super.initViews();

		// check the intent is to add a promo
		if ("http".equals(getIntent().getScheme())) {
			final Uri intentUri = getIntent().getData();
			// The whole link URI is passed on, and the promo code is read from it in
			// CommerceUtils.
			CommerceUtils.tryToApplyPromoCode(this, intentUri);
		}

		setNavTitle(R.string.rnv_cart);
		// Hides the cart shortcut button on the cart screen itself.
		findViewById(R.id.slider_button_cart).setVisibility(View.GONE);
	}

	@Override
	protected void onClickContinue(Activity aActivity) {
		// A logged-in user goes straight to shipping info; otherwise the login screen is opened
		// with a bundle built from ShippingInfoActivity and the login string.
		if (CommunitySharedPreferences.isLoggedIn(aActivity)) {
			startActivity(new Intent(aActivity, ShippingInfoActivity.class));
		} else {
			startActivity(new Intent(aActivity, CommerceLoginActivity.class).putExtra(CommerceLoginActivity.BUNDLE_NAME, CommerceLoginActivity.getBundle(ShippingInfoActivity.class, R.string.login)));
		}
	}

	/**
	 * Handle press of the Promo Code Apply button.
	 */
	protected void onClickPromoApply(final String aPromoCode) {
		ViewUtils.hideSoftInput(this);
		// Shows the continue button again, which the promo field hid while it had focus.
		setContinueVisiblity(true);

		new ApiAsyncTask(this, R.string.applying_promo){

			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return CommerceApiProxy.OrderApi.applyPromotion(mOrder, aPromoCode);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				// The server's order is merged into mOrder rather than replacing it, so the
				// existing mOrder object stays in place for refresh.
				mOrder.mergeTotals((Order)aObject);
				CommerceUtils.cacheOrder(CartActivity.this, mOrder);
				refresh(mOrder);
				Utils.ThemeAlertDialog.showInfo(CartActivity.this, getString(R.string.promo_code_applied, aPromoCode));
			}

		}.execute();
	}

	/**
	 * Gets the cached order or fetches it from the server, then updates the views.
	 */
	protected void fetchCartData(Activity aActivity) {
		CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
			@Override
			public void orderCallback(Order order) {
				// Caches and redraws the order before the counter is updated from the same order's
				// item count.
				handleCartResponse(aActivity, order);
				setCartButtonCounter(aActivity, order.getItemCount());
			}
		});

	}

	/**
	 * Stores and caches the given order and refreshes the views.
	 */
	protected void handleCartResponse(Activity aActivity, Order aOrder) {

		// Replaces the shared order that refresh and every API task read from.
		mOrder = aOrder;
		CommerceUtils.cacheOrder(this, mOrder);
		refresh(mOrder);
	}

	protected void updateQuantity(final LineItem aLineItem, final int aNewQty) {
		new ApiAsyncTask(this, R.string.saving) {

			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return CommerceApiProxy.OrderApi.updateLineItemQuantity(mOrder.getId(), aLineItem.getId(), aNewQty);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				Order updatedOrder = (Order) aObject;
				// The local item takes the new quantity only once the server has accepted it.
				aLineItem.setQuantity(aNewQty);
				// The totals come from the server response, while the quantity set above is kept
				// locally; the counter then uses the merged item count.
				mOrder.mergeTotals(updatedOrder);
				CommerceUtils.cacheOrder(CartActivity.this, mOrder);
				setCartButtonCounter(CartActivity.this, mOrder.getItemCount());
				refresh(mOrder);
			}

		}.execute();	
	}

	/**
	 * This method handles all the refreshing of the views on the layout. It
	 * will toggle the layouts correctly based on the current order.
	 */
	protected void refresh(Order aOrder) {

		// The choice reads the mOrder field, not aOrder: a null order or one with zero items shows
		// the empty view and hides continue.
		if (mOrder == null || mOrder.getItemCount() == 0) {
			setEmptyCart();
		} else {

			// setItemList clears the list container, so it must run before setOrderSummary appends
			// the summary pod to the same container.
			setItemList();
			setOrderSummary();
			setContinueVisiblity(true);
			setContinueText(R.string.proceed_to_checkout);

		}
	}

	private void setEmptyCart() {
		final LinearLayout itemListRootView = (LinearLayout) findViewById(R.id.commerceCartItemList);
		// Removes any old rows and summary pod before the empty-cart view is added.
		itemListRootView.removeAllViews();
		final View emptyView = getLayoutInflater().inflate(R.layout.commerce_cart_empty, null);
		itemListRootView.addView(emptyView);

		setContinueVisiblity(false);
	}

	/**
	 * Updates the list of items in the cart.
	 */
	private void setItemList() {

		final LinearLayout itemListRootView = (LinearLayout) findViewById(R.id.commerceCartItemList);

		if (itemListRootView != null) {
			// Clearing here also drops the previous summary pod, so each refresh adds exactly one
			// new pod after the rows.
			itemListRootView.removeAllViews();

			if (mOrder != null) {
				List<LineItem> lineItemsList = mOrder.getLineItems();
				if (lineItemsList != null) {
					for (int i = 0; i < lineItemsList.size(); i++) {
						final LineItem lineItem = mOrder.getLineItems().get(i);
						final LinearLayout lineItemView = getLineItemView(lineItem);
						itemListRootView.addView(lineItemView);
					}
				}
			}
		}
	}

	/**
	 * Returns the {@link LinearLayout} to use for a given order product.
	 */
	private LinearLayout getLineItemView(final LineItem lineItem) {

		final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_cart_item_row, null);

		((TextView) row.findViewById(R.id.commerceCartProductName)).setText(lineItem.getProduct().getName());
		final ImageView imageView = (ImageView) row.findViewById(R.id.commerceCartProductImage);
		CommonLib.ImageViewUtils.setViewImage(this, imageView, lineItem.getProduct().getThumbnail());

		((TextView) row.findViewById(R.id.commerceCartProductPrice)).setText(CommerceUtils.amountAsString(lineItem.getPrice()));
		final EditText qtyEditText = (EditText) row.findViewById(R.id.commerceCartQuantityEditText);
		// Converts the int quantity to text by string concatenation.
		qtyEditText.setText("" + lineItem.getQuantity());
		qtyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Captured when the row is built, so it stays current because every successful update
			// rebuilds all rows. Example: originalValue 2. Typing 3 and pressing Done calls
			// updateQuantity(item, 3) and returns true. Typing 2 makes no call. Typing 0 or "abc"
			// shows an error and puts 2 back.
			private int originalValue = lineItem.getQuantity();

			@Override
			public boolean onEditorAction(TextView aV, int aActionId, KeyEvent aEvent) {
				boolean handled = false;

				// handle the value edited via the soft-keyboard and update the quantity
				if (aActionId == EditorInfo.IME_ACTION_DONE || aActionId == EditorInfo.IME_ACTION_NEXT || aActionId == EditorInfo.IME_ACTION_GO) {
					String valueString = aV.getText().toString();
					int value;

					try {
						value = Integer.parseInt(valueString);
					} catch (NumberFormatException e) {
						Utils.ThemeAlertDialog.showError(CartActivity.this, R.string.error_quantity_must_contain_a_valid_value);
						aV.setText("" + originalValue);
						qtyEditText.requestFocus();
						// Returns false, so an unparseable value leaves the editor action
						// unhandled after the text has been reset.
						return handled;
					}

					// Zero and negative values are rejected the same way as unparseable text, but
					// execution falls through to return handled, which is false.
					if (value <= 0) {
						Utils.ThemeAlertDialog.showError(CartActivity.this, R.string.error_quantity_must_be_greater_then_0);
						aV.setText("" + originalValue);
						qtyEditText.requestFocus();
					} else if (value != originalValue) {
						ViewUtils.hideSoftInput(CartActivity.this);
						updateQuantity(lineItem, value);
						handled = true;
					}
				}

				return handled;
			}
		});        

		// The row's own LineItem is stored on the button, so the click handler reads it back from
		// the view.
		row.findViewById(R.id.commerceCartDeleteButton).setTag(lineItem);
		row.findViewById(R.id.commerceCartDeleteButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				onClickItemDelete(CartActivity.this, (LineItem) aView.getTag());
			}
		});

		// add any product fields for the line item
		final LinearLayout productAttributesLayout = (LinearLayout) row.findViewById(R.id.commerceCartLineItemAttributes);
		if (lineItem.getLineItemAttributes() != null && lineItem.getLineItemAttributes().size() > 0) {
			for (LineItemAttribute lineItemAttribute : lineItem.getLineItemAttributes()) {
				// Attributes with field type 1 are not listed. Each other attribute adds a "name:
				// value" row, and the container becomes visible only once at least one row has
				// been added.
				if (lineItemAttribute.getFieldType() != 1) {
					final View lineItemAttrRow = getLayoutInflater().inflate(R.layout.commerce_cart_line_item_attribute, null, false);
					((TextView) lineItemAttrRow.findViewById(R.id.commerceCartLineItemAttributeName)).setText(lineItemAttribute.getName() + ": "
					        + lineItemAttribute.getStringValue());
					productAttributesLayout.addView(lineItemAttrRow);
					productAttributesLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		return row;
	}

	/**
	 * Updates the Order Summary in the cart.
	 */
	private void setOrderSummary() {
		// The Order Summary Pod is added to the end of the item list
		final LinearLayout itemListRootView = (LinearLayout) findViewById(R.id.commerceCartItemList);
		// Inflated without attaching to a parent, then appended after the item rows.
		final ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.commerce_cart_order_summary_pod, null, false);
		itemListRootView.addView(row);

		// Setup Promo Code section in summary
		row.findViewById(R.id.slipCommerceCartPromoContainer).setVisibility(View.VISIBLE);
		final PreImeEditText promoEditText = (PreImeEditText) row.findViewById(R.id.slipCommerceCartPromoText);
		
		// Hide the continue button while the promo entry has focus
		promoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View aV, boolean aHasFocus) {
				// Hides the continue button while the promo field is being edited and shows it
				// again when focus leaves.
				if (aHasFocus)
					setContinueVisiblity(false);
				else
					setContinueVisiblity(true);
			}
		});
		// Show the continue button again when the keyboard is dismissed with back
		promoEditText.setOnKeyPreImeListener(new PreImeEditText.onKeyPreImeListener() {
			@Override
			public void onBackPressed() {
				// Pressing back while the keyboard is open may not move focus away from the field,
				// so the button is restored here as well.
				setContinueVisiblity(true);
			}

		});

		// Promo Code 'Apply' button handler
		row.findViewById(R.id.slipCommerceCartPromoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aV) {
				// The code is read from the field when the button is clicked, not when the pod is
				// built.
				onClickPromoApply(promoEditText.getText().toString());
			}
		});
		// Registers the promo field with addTextChangedListener as well.
		addTextChangedListener(promoEditText);

		((TextView) row.findViewById(R.id.slipCommerceOrderSummarySubtotalText)).setText(CommerceUtils.amountAsString(mOrder.getItemTotal()));

		((TextView) row.findViewById(R.id.slipCommerceOrderSummaryShippingText)).setText(CommerceUtils.amountAsString(mOrder.getShipTotal()));

		((TextView) row.findViewById(R.id.slipCommerceOrderSummaryTaxText)).setText(CommerceUtils.amountAsString(mOrder.getTaxTotal()));

		// Setup savings row, show only if we have savings
		final RelativeLayout relativeLayout = (RelativeLayout) row.findViewById(R.id.slipCommerceOrderSummarySavingsRow);
		// The savings row is shown only when savings are strictly positive; zero or negative
		// savings hide it.
		if (mOrder.getSavingsTotal() > 0.0F) {
			relativeLayout.setVisibility(View.VISIBLE);
			((TextView) row.findViewById(R.id.slipCommerceOrderSummarySavingsText)).setText(CommerceUtils.amountAsString(mOrder.getSavingsTotal()));
		} else {
			relativeLayout.setVisibility(View.GONE);
		}

		((TextView) row.findViewById(R.id.slipCommerceOrderSummaryTotalText)).setText(CommerceUtils.amountAsString(mOrder.getTotal()));
	}

	/**
	 * Handles delete request of line item in the cart.
	 */
	protected void onClickItemDelete(final Activity aActivity, final LineItem aLineItem) {
		// Nothing is deleted until the user confirms; the cancel button has no listener, so it
		// only closes the dialog.
		Utils.getAlertDialogBuilder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete_q)
		        .setMessage(aActivity.getString(R.string.cart_are_you_sure_delete))
		        .setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface aDialog, int aWhich) {
				removeLineItem(aActivity, aLineItem);
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Removes Line Item from the cart.
	 */
	protected void removeLineItem(final Activity aActivity, final LineItem aLineItem) {

		new ApiAsyncTask(this, R.string.deleting){

			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return CommerceApiProxy.OrderApi.removeLineItem(mOrder.getId(), aLineItem.getId());
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				Order updatedOrder = (Order)aObject;
				// The item is removed from the local list by object match before the totals are
				// merged, so the item count and the redrawn rows both leave it out.
				mOrder.getLineItems().remove(aLineItem);
				mOrder.mergeTotals(updatedOrder);
				CommerceUtils.cacheOrder(CartActivity.this, mOrder);
				setCartButtonCounter(CartActivity.this, mOrder.getItemCount());
				refresh(mOrder);
			}

		}.execute();
	}
}
