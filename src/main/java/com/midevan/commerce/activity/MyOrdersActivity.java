/*
 * Lists the user's orders, filtered by a status code passed in the launching intent. onCreate
 * reads the status into mOrderStatus before initViews and fetchData, because both read it: one
 * picks the title and analytics label, the other sends the status to the order API. The background
 * result is kept in mOrders and handed to the adapter as a copy. Each row shows the date, the
 * recipient and one bulleted line per product, plus a button that opens ViewOrderActivity for that
 * order's id.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.midevan.commerce.model.LineItem;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MyOrdersActivity extends CommerceBaseListActivity {

	/**
	 * The same key is written by both intent builders and read back in onCreate.
	 */
	static private final String EXTRA_ORDER_STATUS = "orderStatus";
	
	/**
	 * Holds the last fetched list. The adapter gets its own copy, so later changes here do not
	 * alter rows already shown.
	 */
	private List<Order> mOrders;
	
	private int mOrderStatus;
	
	public static void startActivity(Context context, int orderStatus) {
		Intent callingIntent = new Intent(context, MyOrdersActivity.class);
		callingIntent.putExtra(EXTRA_ORDER_STATUS, orderStatus);
		context.startActivity(callingIntent);
	}
	
	/**
	 * Builds the intent without starting it, for a caller to launch.
	 */
	public static Intent getIntentDummy(Activity aActivity) {
		Intent callingIntent = new Intent(aActivity, MyOrdersActivity.class);
		callingIntent.putExtra(EXTRA_ORDER_STATUS, Order.ORDER_STATUS_OPEN);
		// Same key as the line above, so this value replaces the open status. The intent always
		// opens with all orders.
		callingIntent.putExtra(EXTRA_ORDER_STATUS,Order.ORDER_STATUS_ALL);
		return callingIntent;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before the layout is inflated, so the views pick it up.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.commerce_07_my_orders);
		
		// Defaults to the open status when the extra is absent, so a plain intent shows open orders.
		mOrderStatus = getIntent().getIntExtra(EXTRA_ORDER_STATUS, Order.ORDER_STATUS_OPEN);
		initViews();
		fetchData(this);
	}
	
	@Override
	protected void initViews() {

		// A status code that matches no case sets no title and logs nothing, but the list styling
		// below still runs.
		switch (mOrderStatus) {
		case Order.ORDER_STATUS_OPEN:
			AnalyticsUtils.logEvent("Store/MyAccount/MyOrders", "store_my_orders", "Type", "Open Orders");
			setNavTitle(R.string.account_open_orders);
			break;
		case Order.ORDER_STATUS_COMPLETE:
			AnalyticsUtils.logEvent("Store/MyAccount/MyOrders", "store_my_orders", "Type", "Completed Orders");
			setNavTitle(R.string.account_completed_orders);
			break;
		case Order.ORDER_STATUS_ALL:
			AnalyticsUtils.logEvent("Store/MyAccount/MyOrders", "store_my_orders", "Type", "Order History");
			setNavTitle(R.string.account_order_history);
			break;
		}
        
        // A cache hint of 0 is transparent. The divider is both given zero height and removed, so
        // rows touch.
        getListView().setCacheColorHint(0);
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
	}
	
	protected void fetchData(Activity aActivity) {
		
		// The background step reads mOrderStatus when it runs; nothing changes that field after
		// onCreate.
		new ApiAsyncTask(this) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				//call the GET order list API
				return CommerceApiProxy.OrderApi.getOrders(mOrderStatus);
			}		

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostSuccess(Object aObject) {

				// Unchecked cast: the API's success result is expected to be a list of orders.
				mOrders = (List<Order>)aObject;
				updateUIFromData(mOrders,mOrderStatus);
			}
		}.execute();
	}
	
	/**
	 * Only a non-null empty list shows the "no orders" message and leaves the list without an
	 * adapter. Otherwise a new adapter is built; for example, 3 orders give an adapter of 3 rows.
	 */
	protected void updateUIFromData(List<Order> aOrderList,int aOrderStatus) {
		if ( aOrderList != null && aOrderList.size() == 0 ) {
			findViewById(R.id.slipCommerceNoOrdersFound).setVisibility(View.VISIBLE);
		} else {	
			getListView().setAdapter(new OrderListAdapter(aOrderList != null ? new ArrayList<Order>(aOrderList) : null) );
		}
	}
	
	/**
	 * Implements ListAdapter directly and ignores observer registration, so its data never changes
	 * after being set. New data means a new adapter.
	 */
	class OrderListAdapter implements ListAdapter {
		
		private List<Order> mOrderList;
		
		public OrderListAdapter(List<Order> aOrderList) {
			mOrderList = aOrderList;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}

		@Override
		public int getCount() {
			return mOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int i) {
			// The row id is just its position.
			return i;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewGroup row;
			
			// Rows are recycled because there is only one view type. That is why setRow must reset
			// every part of the row it fills.
			if (convertView == null) {
				row = (ViewGroup)getLayoutInflater().inflate(R.layout.commerce_07_my_orders_item, parent, false);
			} else {
				row = (ViewGroup)convertView;
			}
			
			return setRow(row, position);
		}
		
		private ViewGroup setRow(ViewGroup aRow, int aPosition) {
			Order zOrder = mOrderList.get(aPosition);
			((TextView)aRow.findViewById(R.id.slipCommerceMyOrderDateText)).setText(CommerceUtils.dateAsMMMddYYYY(zOrder.getSubmittedAt()));
			((TextView)aRow.findViewById(R.id.slipCommerceMyOrderReceipientText)).setText(zOrder.getRecipient());
			//reset the line items
			LinearLayout root = (LinearLayout)aRow.findViewById(R.id.slipCommerceMyOrderItemsTextContainer);
			
			// A recycled row still holds the previous order's line items. Without this call, items
			// from different orders would pile up.
			root.removeAllViews();
			//make a new set of line items
			for( int i=0 ; i < zOrder.getLineItems().size(); i++ ) {
				LineItem lineItem = (LineItem) zOrder.getLineItems().get(i);
		
				String value = lineItem.getProduct().getName();
				
				SpannableString itemString = createItemString(value);
				
				TextView t = (TextView)getLayoutInflater().inflate(R.layout.commerce_07_my_orders_items_ordered_text, null);
				t.setText(itemString);
				
				root.addView(t);
			}
			// The order id is stored as the button's tag, so the shared listener reads it at click
			// time. The listener casts the tag back to String, so it relies on getId returning a
			// String.
			aRow.findViewById(R.id.slipCommerceMyOrderViewAndTrackButton).setTag(zOrder.getId());
			aRow.findViewById(R.id.slipCommerceMyOrderViewAndTrackButton).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String zOrderId = (String)v.getTag();
					ViewOrderActivity.startActivity(MyOrdersActivity.this,zOrderId);
				}
			} );
			return aRow;
		}
		
		private SpannableString createItemString(String aValue) {
			SpannableString ss = new SpannableString(aValue);
		    // The bullet gap is 15 pixels, and the span covers the whole name; an empty name gives
		    // a span from 0 to 0.
		    ss.setSpan(new BulletSpan(15), 0, aValue.length(), 0);	    
		    return ss;
		}
		
	}
}
