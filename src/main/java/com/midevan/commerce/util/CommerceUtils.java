/*
 * Keeps the user's current cart order in a static field, backed by the application's
 * StaticStorage, and keeps its id in preferences. When neither holds an order, getOrFetchOrder
 * loads or creates the cart through CommerceApiProxy.OrderApi on an ApiAsyncTask and caches the
 * result. tryToApplyPromoCode builds on that callback to redeem a "promo" link parameter. The
 * remaining helpers format amounts in US dollars and format dates with the US locale.
 */
package com.midevan.commerce.util;

import android.app.Activity;
import android.net.Uri;

import com.midevan.commerce.model.Order;
import com.midevan.community.R;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class CommerceUtils {

	/**
	 * Created lazily by the first amountAsString call and then shared by both overloads.
	 */
	private static DecimalFormat sAmountDecimalFormat;
	private static Currency sCurrency; 
	private static final String CACHED_ORDER_ID = "CommerceUtilsCachedOrderId";
	/**
	 * In-memory copy of the cached order, checked before StaticStorage. cacheOrder and
	 * clearedCachedOrder update both so they stay in step.
	 */
	private static Order mOrder;
	
	public interface OrderCallback {
		public void orderCallback(Order aOrder);
	}
	
	/**
	 * Fetches the cached order
	 * If cached order is not available
	 * 	Fetches an order
	 * Caches and returns an order
	 */
	public static void getOrFetchOrder(final Activity aActivity, final OrderCallback orderCallback) {
		// Returns null only when both the static field and StaticStorage are empty, and only then
		// is the network used.
		Order order = getCachedOrder(aActivity);
	
		// Check if we've already got an order
		if (order == null) {
			// No cached order, fetch one
			new ApiAsyncTask(aActivity) {
				@Override
				protected ApiResponse doInBackground(Void... arg0) {
					// A stored id lets the server return that same cart. A null id selects the
					// plain get-or-create url.
					String cachedOrderId = CommerceUtils.getCachedOrderId(aActivity);
					return CommerceApiProxy.OrderApi.getOrCreateCart(cachedOrderId);
				}
			
				@Override
				protected void onPostSuccess(Object aObject) {
					Order tmpOrder = (Order) aObject;
					// Caching the order and its id before the callback runs lets later calls skip
					// the network.
					CommerceUtils.cacheOrder(aActivity, tmpOrder);
					CommerceUtils.setCachedOrderId(aActivity, tmpOrder.getId());
		
					orderCallback.orderCallback(tmpOrder);
				}
			
			}.execute();
		} else {
			// Pass order to callback
			orderCallback.orderCallback(order);
		}
	}
	
	/**
	 * If promo code found, apply to order
	 * 
	 * @param aActivity
	 * @param uri
	 */
	public static void tryToApplyPromoCode(final Activity aActivity, Uri uri) {
		final String promoCode = uri.getQueryParameter("promo");
		if (promoCode != null) {
			// Redeem promo code
			CommerceUtils.getOrFetchOrder(aActivity, new CommerceUtils.OrderCallback() {
				
				@Override
				public void orderCallback(Order aOrder) {
					new ApiAsyncTask(aActivity, R.string.applying_promo){
									
						@Override
						protected ApiResponse doInBackground(
								Void... arg0) {
							// By the time this callback runs, getCachedOrder or cacheOrder has set
							// mOrder to the order passed in, so both name the same object.
							return CommerceApiProxy.OrderApi.applyPromotion(mOrder, promoCode);
						}
						
						@Override
						protected void onPostSuccess(Object aObject) {
							Order tmpOrder = (Order) aObject;
							// Copies the server's recalculated totals into the cached order
							// instead of replacing it, so other holders of that object see the
							// change.
							mOrder.mergeTotals(tmpOrder);
							Utils.ThemeAlertDialog.showInfo(aActivity, aActivity.getString(R.string.promo_code_applied, promoCode));
						}
						
					}.execute();
				}
			});
		}
	}
	
	
	
	public static Order getCachedOrder(Activity aActivity) {
		if (mOrder == null) {
			// Falls back to application-wide storage, keyed by the Order class name, when the
			// static field is empty.
			mOrder = (Order) ((StaticStorage)aActivity.getApplication()).getStatic(Order.class.getName());
		}
		return mOrder;
	}

	public static void cacheOrder(Activity aActivity, Order aOrder) {
		mOrder = aOrder;
		((StaticStorage)aActivity.getApplication()).setStatic(Order.class.getName(), aOrder);
	}
	
	public static String getCachedOrderId(Activity aActivity) {
		return Prefs.getString(aActivity, CACHED_ORDER_ID, null);
	}
	
	public static void setCachedOrderId(Activity aActivity, String aOrderId) {
		Prefs.putString(aActivity, CACHED_ORDER_ID, aOrderId);
	}
	
	public static void clearedCachedOrder(Activity aActivity) {
		// Clears all three layers, so the next getOrFetchOrder requests a fresh cart without a
		// cart id.
		Prefs.putString(aActivity, CACHED_ORDER_ID, null);
		mOrder = null;
		((StaticStorage)aActivity.getApplication()).setStatic(Order.class.getName(), null);
	}
	
	/**
	 * Puts an amount currency formatted, ie $9.99
	 * 
	 * @param aAmount
	 * @return formatted amount, ie $9.99
	 */
	public static String amountAsString(Double aAmount) {
		if (sCurrency == null) {
			sCurrency = Currency.getInstance("USD");
		}
		
		if (sAmountDecimalFormat == null) {
			sAmountDecimalFormat = new DecimalFormat();
			sAmountDecimalFormat.setMinimumFractionDigits(2);
			sAmountDecimalFormat.setMaximumFractionDigits(2);
			sAmountDecimalFormat.setCurrency(sCurrency);
		}
		
		// Both minimum and maximum fraction digits are 2, so in a US locale 9.5 becomes "$9.50"
		// and 3.456 becomes "$3.46".
		return sCurrency.getSymbol() +   sAmountDecimalFormat.format(aAmount);
	}
	
	public static String amountAsString(float aAmount) {
		if (sCurrency == null) {
			sCurrency = Currency.getInstance("USD");
		}
		
		if (sAmountDecimalFormat == null) {
			sAmountDecimalFormat = new DecimalFormat();
			sAmountDecimalFormat.setMinimumFractionDigits(2);
			sAmountDecimalFormat.setMaximumFractionDigits(2);
			sAmountDecimalFormat.setCurrency(sCurrency);
		}
		
		return sCurrency.getSymbol() + sAmountDecimalFormat.format(aAmount);
	}

	public static String dateAsMMMddYYYY(Date aDate) {
		return dateAsString(aDate, "MMM dd, yyyy", Locale.US);
	}
	
	public static String dateAsMMddYY(Date aDate) {
		return dateAsString(aDate, "MM/dd/yy", Locale.US);
	}
	
	public static String dateAsString(Date aDate, String aFormat, Locale aLocale) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(aFormat, aLocale);
	    return sdf.format(aDate);
	}
}
