/*
 * Shows the store's home screen as a list. onCreate sets up the views, starts a background request
 * for the store home data, and may warn once that the store is unavailable in the device's
 * country. When the request succeeds, handleShopHomeResponse keeps the data in mShopHomeData and
 * installs a ShopHomeAdapter: row 0 holds a horizontal gallery of featured items, and each later
 * row shows two product-category pods. Both adapters read mShopHomeData directly, so they must
 * only be built after it is set. Tapping a featured item or a category opens a product, category
 * or purchase screen, and most of these paths finish this activity.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.commerce.model.FeaturedItem;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.ProductCategory;
import com.midevan.commerce.model.response.StoreHomeData;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.HorizontalListView;
import com.amazon.device.associates.AssociatesAPI;
import com.amazon.device.associates.NoListenerException;
import com.amazon.device.associates.NotInitializedException;
import com.amazon.device.associates.PurchaseExperience;
import com.amazon.device.associates.PurchaseRequest;

public class ShopHomeActivity extends CommerceBaseListActivity {

    /**
     * Log tag built from the full class name, used when the purchase call fails.
     */
    private static final String TAG = ShopHomeActivity.class.getName();
    public static final boolean isFinishOnClick = true;
    
    /**
     * Starts this screen from any Context with no extras, so the http-link branch in initViews
     * runs only when the system launches it from a link.
     */
    public static void callShopHomeActivity(Context aActivity) {
        aActivity.startActivity(new Intent(aActivity, ShopHomeActivity.class));
    }

    /**
     * Set once the home request succeeds and null until then; ShopHomeAdapter.getCount reports no
     * rows while it is null.
     */
    private StoreHomeData mShopHomeData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(Utils.getCurrentTheme(this));
        
        ViewUtils.setContentView(this, R.layout.commerce_shop_home);
        AnalyticsUtils.logEvent("Store/Home", "store_home");
        
        // initViews runs before the fetch so the title and nav are in place while the request is
        // pending.
        initViews();
        
        fetchShopHomeData(this);
        
        showLocationAlert(this);
    }
    
    @Override
    protected void initViews() {
        super.initViews();
        
        // For an http link, the intent's flags are replaced by FLAG_ACTIVITY_CLEAR_TOP alone.
        // onBackPressed later checks for exactly that value to recognise link launches, and the
        // link's URI is handed on to try a promo code.
        if ("http".equals(getIntent().getScheme())) {
            getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Launched from a link in a web page
            Uri intentUri = getIntent().getData();
            
            CommerceUtils.tryToApplyPromoCode(this, intentUri);
        }
        
        setNavTitle(R.string.shop);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        setPressedLeftNav();
        
        // Refreshes the cart badge each time the screen comes back; with no cached order the
        // counter keeps its previous value.
        Order cachedOrder = CommerceUtils.getCachedOrder(this);
        if (cachedOrder != null) { 
            setCartButtonCounter(this, cachedOrder.getItemCount());
        }
    }

    private void setPressedLeftNav() {
        // The left-nav highlight is set only when this layout is configured to have a left nav.
        if(SlipConfig.isNavLeft(R.layout.commerce_shop_home)) {
            SlipConfig.getNavLeft(this).setPressedShop(this);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The first argument is true only when the intent flags equal FLAG_ACTIVITY_CLEAR_TOP, as
        // set for link launches. The real back action runs only through the confirmation callback.
        ViewUtils.warnOnBack(getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP, this, new ViewUtils.ConfirmedBack() {
            @Override
            public void onConfirmedBack() {
                ShopHomeActivity.super.onBackPressed();
            }
        });
    }

    /**
     * doInBackground runs the store API call off the main thread; onPostSuccess then receives the
     * response object, casts it to StoreHomeData and passes it on together with aActivity.
     */
    protected void fetchShopHomeData(final Activity aActivity) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return CommerceApiProxy.StoreApi.getStoreHomeData();
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                handleShopHomeResponse(aActivity, (StoreHomeData)aObject);
            }
        }.execute();
    }

    /**
     * A new adapter is set rather than the old one notified, since ShopHomeAdapter keeps no data
     * set observers.
     */
    protected void handleShopHomeResponse(Activity aActivity, StoreHomeData storeHomeData) {
        mShopHomeData = storeHomeData;
        getListView().setAdapter(new ShopHomeAdapter());
    }
    
    private void showLocationAlert(final Activity aActivity) {
        // The seen flag is stored before any dialog is chosen, so this logic runs at most once
        // while the preference stays set, even on US devices where nothing is shown. It is skipped
        // entirely when physical in-app purchase is supported.
        boolean isSeenLocationWarning = CommunitySharedPreferences.isSeenLocationWarning(aActivity);
        if ( !isSeenLocationWarning && !AmazonShoppingListener.getInstance(this).isIAPPhysicalSupported) { // Only show warning once and if app is not ACCOUNT_PHYSICAL
            CommunitySharedPreferences.setSeenLocationWarning(aActivity, true);
            
            String countryCode = aActivity.getResources().getConfiguration().locale.getCountry();
            // An empty or null country code gives the "not sure" message; any code other than "US"
            // gives the "not available" message.
            if (countryCode == null || countryCode.length() == 0) {
                Utils.ThemeAlertDialog.show(aActivity, R.string.store_availability, R.string.store_availability_not_sure);
            }
            else if ( !countryCode.equals("US")) {
                Utils.ThemeAlertDialog.show(aActivity, R.string.store_not_available, R.string.store_availability_sorry);
            }
        }
    }

    /**
     * Builds or reuses one featured gallery cell. A new cell gets a square image whose side is the
     * screen width in pixels, e.g. 1080 x 1080 on a 1080-pixel-wide screen; a reused cell keeps
     * the size it was given when created.
     */
    protected View getFeaturedItemView(FeaturedItem featuredItem, View convertView, ViewGroup parent) {
        View row = convertView;
        ImageView featuredItemImageView;
        if (row == null) {
            row = getLayoutInflater().inflate(R.layout.commerce_shop_home_featured_gallery_item, parent, false);
            
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            
            featuredItemImageView = (ImageView) row.findViewById(R.id.featured_item_image_view);
            
            featuredItemImageView.getLayoutParams().height = displayMetrics.widthPixels;
            featuredItemImageView.getLayoutParams().width = displayMetrics.widthPixels;
            featuredItemImageView.setLayoutParams(featuredItemImageView.getLayoutParams());
        }
        else {
            featuredItemImageView = (ImageView) row.findViewById(R.id.featured_item_image_view);
        }
        
        // The old bitmap is released before the new image is requested, and the view is added to
        // the list returned by getRecycler.
        ViewUtils.recycleImageViewBitmap(featuredItemImageView);
        getRecycler().add(featuredItemImageView);
        CommonLib.ImageViewUtils.setViewImage(this, featuredItemImageView, featuredItem.getItemPhotoUrl());
        
        return row;
    }
    
    /**
     * Feeds the featured gallery. On screens at least 800 pixels wide the count is 1, so only the
     * first featured item is shown; narrower screens show all of them.
     */
    class FeaturedItemsGalleryAdapter extends BaseAdapter {
        
        private boolean mHighRes = false;
        
        public FeaturedItemsGalleryAdapter() {
            super();
            
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            mHighRes = displayMetrics.widthPixels >= 800;
        }
        
        @Override
        public int getCount() {
            return mHighRes ? 1 : mShopHomeData.getFeaturedItems().size();
        }

        @Override
        public Object getItem(int position) {
            return mShopHomeData.getFeaturedItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the hash codes of each featured item's own id.
            return mShopHomeData.getFeaturedItems().get(position).getId().hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FeaturedItem featuredItem = mShopHomeData.getFeaturedItems().get(position);
            return getFeaturedItemView(featuredItem, convertView, parent);
        }
    
    }
    
    /**
     * Lays out the home list, with row 0 as the featured gallery and each later row pairing two
     * categories. The paper view type is used only for row 1, and every row from 2 on uses the
     * no-paper layout, so convertViews are reused only between rows of the same layout.
     */
    class ShopHomeAdapter implements ListAdapter {

        private static final int VIEW_TYPE_FEATURED = 0;
        private static final int VIEW_TYPE_TWO_CATEGORIES_ROW = 1;
        private static final int VIEW_TYPE_TWO_CATEGORIES_ROW_NO_PAPER = 2;
        
        @Override
        public int getCount() {
            // The count is 1 for the featured row plus half the category count rounded up, e.g. 5
            // categories give 1 + 2 + 1 = 4 rows; with no data yet it is 0.
            int count = 0;
            
            if (mShopHomeData != null) {
                count = 1;
                
                count += mShopHomeData.getProductCategories().size()/2;
                if (mShopHomeData.getProductCategories().size() % 2 == 1) {
                    ++count;
                }
            }
            
            return count;
        }

        @Override
        public Object getItem(int aItemIndex) {
            // Items are just row labels, and ids are the hash codes of those strings.
            return "Row " + aItemIndex;
        }

        @Override
        public long getItemId(int aItemIndex) {
            return getItem(aItemIndex).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int result = VIEW_TYPE_TWO_CATEGORIES_ROW;
            if (position == 0) {
                result = VIEW_TYPE_FEATURED;
            }
            else if (position == 1) {
                result = VIEW_TYPE_TWO_CATEGORIES_ROW;
            }
            else {
                result = VIEW_TYPE_TWO_CATEGORIES_ROW_NO_PAPER;
            }
            
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            View row;
            
            if (viewType == VIEW_TYPE_FEATURED) {
                // The featured row is bound to its data when created, so a convertView of this
                // type can be returned unchanged.
                if (convertView != null) { // We must only have one featured row
                    row = convertView;
                }
                else {
                    row = createFeaturedItemsRow(ShopHomeActivity.this, parent);
                }
                
            }
            else {
                // Category rows are created by view type and then rebound for this position every
                // time, since a recycled row may still show another pair.
                row = convertView;
                if (row == null) {
                    row = createTwoCategoriesRow(viewType, parent);
                }
                
                configureTwoCategoriesRow(row, position);
            }
            
            return row;
        }

        /**
         * The gallery is set up only when there is at least one featured item; otherwise the
         * inflated row is returned empty. The list is sized square to the screen width, matching
         * the cells from getFeaturedItemView.
         */
        protected View createFeaturedItemsRow(final Activity aActivity, ViewGroup parent) {
            ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.commerce_shop_home_featured_row, parent, false);
            
            if (mShopHomeData.getFeaturedItems() != null && mShopHomeData.getFeaturedItems().size() > 0) {
                
                HorizontalListView horizontalListView = (HorizontalListView) row.findViewById(R.id.featured_items_horizontal_listview);
                
                DisplayMetrics displayMetrics = aActivity.getResources().getDisplayMetrics();
                horizontalListView.getLayoutParams().height = displayMetrics.widthPixels;
                horizontalListView.getLayoutParams().width = displayMetrics.widthPixels;
                horizontalListView.setLayoutParams(horizontalListView.getLayoutParams());
                horizontalListView.setAdapter(new FeaturedItemsGalleryAdapter());
                
                horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View aView, int aItemIndex, long id) {
                        // aItemIndex indexes the full featured list, matching the gallery
                        // adapter's positions.
                        FeaturedItem featuredItem = mShopHomeData.getFeaturedItems().get(aItemIndex);
                        // Target type 0 is an item, 1 is a category
                        if (featuredItem.getTargetType() == 0) {
                            // When physical in-app purchase is supported, the target value goes
                            // into a purchase request with the tapped view, this screen stays
                            // open, and shopping service failures are only logged. Otherwise the
                            // product page opens and this activity finishes.
                            if (AmazonShoppingListener.getInstance(ShopHomeActivity.this).isIAPPhysicalSupported) { // We are ACCOUNT_PHYSICAL, launch in-app purchase for Amazon item
                                
                                PurchaseRequest purchaseRequest = new PurchaseRequest(featuredItem.getTargetValue(), aView);
                                purchaseRequest.setPurchaseExperience(PurchaseExperience.IN_APP);
                                try {
                                    AssociatesAPI.getShoppingService().purchase(purchaseRequest);
                                }
                                catch (NotInitializedException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                catch (NoListenerException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                
                                
                                
                            }
                            else {
                                ProductDetailActivity.callProductDetailActivity(aActivity, featuredItem.getTargetValue());
                                aActivity.finish();
                            }
                        }
                        else if (featuredItem.getTargetType() == 1) {
                            ProductsListActivity.callProductListActivityForCategoryId(aActivity, featuredItem.getTargetValue());
                            aActivity.finish();
                        }
                    }
                });
            }
            
            return row;
        }
        
        protected View createTwoCategoriesRow(int viewType, ViewGroup parent) {
            View row;
            
            // Only the paper row type sets the paper section header background.
            if (viewType == VIEW_TYPE_TWO_CATEGORIES_ROW) {
                row = getLayoutInflater().inflate(R.layout.commerce_shop_home_two_categories_row, parent, false);
                
                LinearLayout paperSectionHeaderLayout = (LinearLayout) row.findViewById(R.id.commerce_shop_home_paper_header_test);
                paperSectionHeaderLayout.setBackgroundResource(R.drawable.commerce_paper_section_header);
            }
            else {
                row = getLayoutInflater().inflate(R.layout.commerce_shop_home_two_categories_row_no_paper, parent, false);
            }
            
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Each pod is square, with a side of half the screen width minus 4 dp rounded to
            // pixels; e.g. width 1080 at density 3 gives (1080 - 12) / 2 = 534 pixels.
            int podWidth = (displayMetrics.widthPixels - (int) (4 * displayMetrics.density + 0.5f)) / 2;
            
            RelativeLayout category1RelativeLayout = (RelativeLayout) row.findViewById(R.id.category_pod_1);
            ViewGroup.LayoutParams cat1LayoutParams = category1RelativeLayout.getLayoutParams();
            cat1LayoutParams.width = podWidth;
            cat1LayoutParams.height = podWidth;
            category1RelativeLayout.setLayoutParams(cat1LayoutParams);
            
            RelativeLayout category2RelativeLayout = (RelativeLayout) row.findViewById(R.id.category_pod_2);
            ViewGroup.LayoutParams cat2LayoutParams = category2RelativeLayout.getLayoutParams();
            cat2LayoutParams.width = podWidth;
            cat2LayoutParams.height = podWidth;
            category2RelativeLayout.setLayoutParams(cat2LayoutParams);
            
            return row;
        }
        
        protected void configureTwoCategoriesRow(View row, int position) {
            RelativeLayout category2RelativeLayout = (RelativeLayout) row.findViewById(R.id.category_pod_2);
            
            // Subtracts one because position 0 is the featured row; list position 3 becomes
            // category row 2, which uses category indices 4 and 5.
            int rowPosition = position - 1;
            ProductCategory productCategory1 = getCategory1ForRow(rowPosition);
            ProductCategory productCategory2 = getCategory2ForRow(rowPosition);
            
            ImageView categoryImageView1 = (ImageView) row.findViewById(R.id.category_image_view_1);
            ViewUtils.recycleImageViewBitmap(categoryImageView1);
            categoryImageView1.setOnClickListener(createCategoryOnClickListener(productCategory1));
            CommonLib.ImageViewUtils.setViewImage(ShopHomeActivity.this, categoryImageView1, productCategory1.getPodPhotoUrl());
            getRecycler().add(categoryImageView1);
            
            TextView categoryTextView1 = (TextView) row.findViewById(R.id.category_text_view_1);
            categoryTextView1.setText(productCategory1.getName());
            
            // A missing second category occurs only on the last row when the category count is
            // odd. The pod is made INVISIBLE rather than GONE so it keeps its space in the layout,
            // and a reused row is set VISIBLE again when it shows a full pair.
            if (productCategory2 != null) {
                category2RelativeLayout.setVisibility(View.VISIBLE);
                
                ImageView categoryImageView2 = (ImageView) row.findViewById(R.id.category_image_view_2);
                ViewUtils.recycleImageViewBitmap(categoryImageView2);
                categoryImageView2.setOnClickListener(createCategoryOnClickListener(productCategory2));
                
                CommonLib.ImageViewUtils.setViewImage(ShopHomeActivity.this, categoryImageView2, productCategory2.getPodPhotoUrl());
               
                getRecycler().add(categoryImageView2);
                
                TextView categoryTextView2 = (TextView) row.findViewById(R.id.category_text_view_2);
                categoryTextView2.setText(productCategory2.getName());
            }
            else {
                category2RelativeLayout.setVisibility(View.INVISIBLE);
            }
        }
        
        /**
         * Categories with at least one child open the category browser; those with null or empty
         * children open the product list. Either way this activity finishes.
         */
        protected View.OnClickListener createCategoryOnClickListener(final ProductCategory aProductCategory) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (aProductCategory.getChildren() != null && aProductCategory.getChildren().size() > 0) {
                        BrowseCategoriesActivity.callBrowseCategoriesActivity(ShopHomeActivity.this, aProductCategory);
                    }
                    else {
                        ProductsListActivity.callProductListActivity(ShopHomeActivity.this, aProductCategory);
                    }

                    ShopHomeActivity.this.finish();
                }
            };
        }

        /**
         * Row r holds categories 2r and 2r+1; the first always exists for any row within getCount.
         */
        protected ProductCategory getCategory1ForRow(int row) {
            return mShopHomeData.getProductCategories().get(row * 2);
        }
        
        protected ProductCategory getCategory2ForRow(int row) {
            // Returns null when 2r+1 is past the end, e.g. row 2 with 5 categories.
            return (row * 2) + 1 < mShopHomeData.getProductCategories().size() ? mShopHomeData.getProductCategories().get((row * 2) + 1) : null;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        /**
         * No row is enabled, so taps are handled only by the listeners set on the gallery and the
         * category images.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public boolean isEmpty() {
            return false;
        }
        
    }

}
