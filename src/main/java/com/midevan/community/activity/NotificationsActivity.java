/*
 * Lists notification preference categories and opens an editor for the one tapped. With a
 * connection it sets the layout, reads an optional custom row title and fetches the categories in
 * the background. The custom title is appended after them, and the UI is then built from that
 * list. Without a connection a no-internet view is shown and nothing is fetched.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.List;

public class NotificationsActivity extends BaseListActivity {

	/**
	 * Server categories, followed by the custom title when one exists; the click handler relies on
	 * the custom row being last.
	 */
	private List<String> mCategoriesList;
	/**
	 * Null when no custom row is configured, and then no extra row is added.
	 */
	private String mCustomCategoryName;
 	
    public static void callNotificationsActivity(Context aContext) {
        Intent anIntent = new Intent(aContext, NotificationsActivity.class);
        aContext.startActivity(anIntent);
    }    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTheme(Utils.getCurrentTheme(this));
        
        if ( InternetUtils.isInternetAvailable(this) ) {
            ViewUtils.setContentViewWithGCRetry(this, R.layout.community_notifications_activity);
            
            mCustomCategoryName = SlipConfig.customNotificationRowTitle(this);
            
    		fetchCategories();
        } else {
            ViewUtils.setContentViewNoInternet(this, getClass());	
        }
	}
	
    protected void fetchCategories() {
        new ApiAsyncTask(this) {
            protected ApiResponse doInBackground(Void... params) {
                // Runs off the UI thread; its result reaches onPostSuccess as an Object.
                return ApiProxy.RESTNotificationPreferences.categories(NotificationsActivity.this);
            };

            protected void onPostSuccess(final Object aObject) {
            	// The server list is cast unchecked and then grown in place, so it must be a list
            	// that supports add; one that does not makes the add below throw.
            	mCategoriesList = (List<String>)aObject;
            	
            	if ( mCustomCategoryName != null ) {
            		mCategoriesList.add(mCustomCategoryName);
            	}
            	
            	updateUIWithCategories();
            };
        }.execute();
    }
	
    private void updateUIWithCategories() {
        // Every row is forced to black text on white, whatever the current theme sets.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mCategoriesList) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        	  TextView v = (TextView) super.getView(position, convertView, parent);
        	  v.setTextColor(Color.BLACK); 
        	  v.setBackgroundColor(Color.WHITE);        	  
        	  return v;
        	}
        };
    	
        getListView().setAdapter(adapter);
    	
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
    			// Example: three server categories plus a custom title give size 4, so index 3
    			// runs the custom handler and indices 0 to 2 open the editor with that category's
    			// name.
    			if ( mCustomCategoryName != null && index == mCategoriesList.size()-1) {
    				SlipConfig.didPressCustomNotificationRow(NotificationsActivity.this);
    			}else {
    				EditNotificationsActivity.callEditNotificationsActivityForCategory(NotificationsActivity.this, adapter.getItem(index));
    			}
    		}
    	});    	
    }
}
