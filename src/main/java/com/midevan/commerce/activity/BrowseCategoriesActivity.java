/*
 * Shows one level of the store's category tree as a list. When started through
 * callBrowseCategoriesActivity, the category object travels through the application's
 * StaticStorage under a per-launch key, and its children are shown directly. When started without
 * one, the catalog is fetched and its root categories are listed. Tapping a row either pushes
 * another instance of this screen or opens the product list.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midevan.commerce.model.Catalog;
import com.midevan.commerce.model.ProductCategory;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.List;

/**
 * Lists the children of a category, or the catalog's root categories when started without one. A
 * category with children opens another level; a leaf opens its products.
 */
public class BrowseCategoriesActivity extends CommerceBaseListActivity {

	/**
	 * Used both as the intent extra name and as the prefix of the storage key.
	 */
	private static final String TAG = BrowseCategoriesActivity.class.getName();

	public static void callBrowseCategoriesActivity(Activity aActivity, ProductCategory aProductCategory) {
		// The nanoTime suffix gives each launch its own key, so nested levels do not overwrite
		// each other's category.
		String zKey = TAG + System.nanoTime();
		((StaticStorage)aActivity.getApplication()).setStatic(zKey, aProductCategory);
		// Only the key string travels in the intent; the category object itself stays in
		// application storage.
		aActivity.startActivity(new Intent(aActivity, BrowseCategoriesActivity.class).putExtra(TAG, zKey));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.commerce_browse_categories);
		AnalyticsUtils.logEvent("Store/BrowseCategories", "store_browse_categories");
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();

		// Only a start through callBrowseCategoriesActivity carries a category; the store
		// navigation starts this screen bare.
		String zKey = getIntent().getStringExtra(TAG);
		// If the key is present but storage returns nothing, zCategory is null and the screen
		// falls back to fetching the catalog, just like a bare start.
		ProductCategory zCategory = zKey != null ? (ProductCategory)((StaticStorage)getApplication()).getStatic(zKey) : null;
		if (zCategory != null) {
			setNavTitle(zCategory.getName());
			// When reached from onListItemClick, this list has at least one entry, because only
			// categories with children are passed here.
			showCategories(zCategory.getChildren());
		} else {
			setNavTitle(R.string.rnv_browse);
			new ApiAsyncTask(this) {
				@Override
				protected ApiResponse doInBackground(Void... params) {
					return CommerceApiProxy.StoreApi.getCatalog();
				}

				@Override
				protected void onPostSuccess(Object aObject) {
					showCategories(((Catalog)aObject).getProductCategories());
				}
			}.execute();
		}
	}

	protected void showCategories(List<ProductCategory> aCategories) {
		// Resource id 0 is used because getView below inflates its own row layout instead of the
		// adapter's default one.
		setListAdapter(new ArrayAdapter<ProductCategory>(this, 0, aCategories) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, so its old image must be cleared before the new one
				// loads.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.commerce_browse_categories_row, parent, false);
				ProductCategory zCategory = getItem(position);
				((TextView) row.findViewById(R.id.category_name_text_view)).setText(zCategory.getName());
				ImageView zImageView = (ImageView) row.findViewById(R.id.category_image_view);
				// Releases the bitmap left over from the row's previous category before the new
				// image is set.
				ViewUtils.recycleImageViewBitmap(zImageView);
				CommonLib.ImageViewUtils.setViewImage(BrowseCategoriesActivity.this, zImageView, zCategory.getPodPhotoUrl());
				// Registers the image view with the base class's recycler.
				getRecycler().add(zImageView);
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ProductCategory zCategory = (ProductCategory) l.getItemAtPosition(position);
		// A null or empty child list marks a leaf, which opens the product list instead of another
		// category level.
		if (zCategory.getChildren() != null && zCategory.getChildren().size() > 0) {
			callBrowseCategoriesActivity(this, zCategory);
		} else {
			ProductsListActivity.callProductListActivity(this, zCategory);
		}
	}
}
