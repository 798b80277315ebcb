/*
 * Shows a list of store products for one category or for a search phrase, filled from the commerce
 * API and, for products sold through Amazon, from the Amazon Associates shopping service. The
 * activity can be opened in three ways: with intent extras, with a category object passed through
 * application static storage, or with an http link whose path selects a category or a search.
 * Category results arrive as one page. Server search results are paged, and the list's trailing
 * loading row fetches the next page when it is drawn. Each data change is shown by installing a
 * new ProductListAdapter over a copy of mProducts; the adapter also reads the activity's page and
 * loading fields. Amazon callbacks arrive through a local listener set on AmazonShoppingListener
 * and cleared in onDestroy.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.commerce.amazon.BaseShoppingListener;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.Product;
import com.midevan.commerce.model.ProductCategory;
import com.midevan.commerce.model.response.ProductsResponse;
import com.midevan.commerce.model.response.ProductsSearchResponse;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.amazon.device.associates.AssociatesAPI;
import com.amazon.device.associates.NoListenerException;
import com.amazon.device.associates.NotInitializedException;
import com.amazon.device.associates.PurchaseExperience;
import com.amazon.device.associates.PurchaseRequest;
import com.amazon.device.associates.SearchByIdRequest;
import com.amazon.device.associates.SearchByIdResponse;
import com.amazon.device.associates.SearchRequest;
import com.amazon.device.associates.SearchResponse;
import com.amazon.device.associates.SortType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Show a list of products, either for a specific category or the result from a search
 */
public class ProductsListActivity extends CommerceBaseListActivity {

	private static final String TAG = ProductsListActivity.class.getName();

	/**
	 * Intent extra keys read in onCreate and initViews.
	 */
	protected static final String PRODUCT_LIST_TYPE = "productListType";
	protected static final String SEARCH_PHRASE = "searchPhrase";
	protected static final String PRODUCT_CATEGORY_ID = "productCategoryId";
	
	/**
	 * Values of the PRODUCT_LIST_TYPE extra. BY_CATEGORY is also the default when the extra is
	 * absent.
	 */
	protected static final int PRODUCT_LIST_TYPE_BY_CATEGORY = 1;
	protected static final int PRODUCT_LIST_TYPE_SEARCH = 2;

	/**
	 * Chooses in the adapter whether a trailing loading row may appear. Only SEARCH lists page.
	 */
	private int mProductListType;
	private String mSearchPhrase;
	
	/**
	 * Products currently shown. It is replaced or appended to by each fetch, and Amazon responses
	 * may remove entries from it.
	 */
	private List<Product> mProducts;
	private ProductCategory mProductCategory;
	/**
	 * One-based page of server search results last requested. The loading row raises it, and a
	 * failed fetch lowers it again.
	 */
	private int mCurrentPageNumber = 1;
	/**
	 * Page count reported by the server search. Category lists set it to 1. It stays 0 after an
	 * Amazon search, so no loading row appears there.
	 */
	private int mNumPages = 0;
	/**
	 * True while a fetch is running. It keeps the loading row disabled and stops it from starting
	 * a second fetch for the same page.
	 */
	private boolean mLoadingInProgress = false;
	
	private String mProductCategoryId;
	
	/**
	 * Starts a server or Amazon search list for the phrase. A null or blank phrase leaves the list
	 * empty, because initViews skips the fetch.
	 */
	public static void callProductListActivity(Activity aActivity, String aSearchPhrase) {
		Intent intent = new Intent(aActivity, ProductsListActivity.class);
		intent.putExtra(SEARCH_PHRASE, aSearchPhrase);
		intent.putExtra(PRODUCT_LIST_TYPE, PRODUCT_LIST_TYPE_SEARCH);
		aActivity.startActivity(intent);	
	}
	
	/**
	 * The list type is not set here, so onCreate defaults it to BY_CATEGORY. initViews checks this
	 * id before it looks at the type.
	 */
	public static void callProductListActivityForCategoryId(Activity aActivity, String aProductCategoryId) {
		aActivity.startActivity(new Intent(aActivity, ProductsListActivity.class).putExtra(PRODUCT_CATEGORY_ID, aProductCategoryId));
	}
	
	/**
	 * The category object is not put in the intent. It is stored in application static storage
	 * under the class name, and initViews reads it back from there.
	 */
	public static void callProductListActivity(Activity aActivity, ProductCategory aProductCategory) {
		Intent intent = new Intent(aActivity, ProductsListActivity.class);
		intent.putExtra(PRODUCT_LIST_TYPE, PRODUCT_LIST_TYPE_BY_CATEGORY);
		
		((StaticStorage)aActivity.getApplication()).setStatic(ProductCategory.class.getName(), aProductCategory);
		aActivity.startActivity(intent);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set before the layout is inflated so that the inflated views pick it up.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.commerce_products_list);

		// Read before initViews, which branches on the type and may override it for search links.
		mProductListType = getIntent().getIntExtra(PRODUCT_LIST_TYPE, PRODUCT_LIST_TYPE_BY_CATEGORY);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The cart counter is refreshed on every resume, so items added on other screens show up
		// when the user returns.
		CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
			@Override
			public void orderCallback(Order aOrder) {
				setCartButtonCounter(ProductsListActivity.this, aOrder.getItemCount());
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Drops the listener installed by fetchAmazonProducts or
		// fetchAmazonProductsForSearchPhrase, so later Amazon responses no longer touch this
		// finished activity.
		AmazonShoppingListener.getInstance(this).setLocalShoppingListener(null);
		super.onDestroy();
	}
	
	/**
	 * Returns true when an http link picked a category or a search and its fetch has started;
	 * initViews then skips the intent extras. A promo code in the link is tried for every http
	 * link, even one whose path matches neither shape.
	 */
	protected boolean openedByRemoteUri() {
		if ("http".equals(getIntent().getScheme())) {
			Uri uri = getIntent().getData();
			
			CommerceUtils.tryToApplyPromoCode(this, uri);
			
			List<String> segs = uri.getPathSegments();
			
			// Example: a path of four segments such as a/b/42-toys/products gives the third
			// segment "42-toys". Splitting at the first dash gives "42", which becomes the
			// category id.
			if (segs.size() == 4 && segs.get(segs.size() - 1).equals("products")) {
				String[] parts = segs.get(2).split("-", 2);
				if (parts != null && parts.length > 0) {
					// The CLEAR_TOP flag marks the activity as opened from a link. onBackPressed
					// compares the flags with this value to decide whether to warn before exiting.
					getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
					mProductCategoryId = parts[0];
					
					fetchProductCategory(this);
					
					return true;
				}
			}
			
			// Example: a path of three segments ending in search, with a query such as
			// phrase=blocks, searches for "blocks". A missing or blank phrase falls through and
			// returns false.
			if (segs.size() == 3 && segs.get(segs.size() - 1).equals("search")) {
				mSearchPhrase = uri.getQueryParameter("phrase");
				
				if (mSearchPhrase != null && mSearchPhrase.trim().length() > 0) {
					getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mProductListType = PRODUCT_LIST_TYPE_SEARCH;
					
					setNavTitle(getString(R.string.search_colon, mSearchPhrase));
					
					// Amazon search is used only when the Amazon listener reports both physical
					// in-app purchase and search support. Otherwise the server search is used.
					if (AmazonShoppingListener.getInstance(this).isIAPPhysicalSupported 
							&& AmazonShoppingListener.getInstance(this).isSearchSupported) {
						fetchAmazonProductsForSearchPhrase();
					} else {
						fetchProductsForSearchPhrase(this);
					}
					
					return true;
				}
			}

		}
		
		return false;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		getListView().setDividerHeight(1);
		
		// Priority order: a link, then an explicit category id extra, then a category from static
		// storage, then a search phrase. If none of these applies, nothing is fetched and the list
		// stays unset.
		if (!openedByRemoteUri()) {
			mProductCategoryId = getIntent().getStringExtra(PRODUCT_CATEGORY_ID);
			if (mProductCategoryId != null) {
				fetchProductCategory(this);
			} else if (mProductListType == PRODUCT_LIST_TYPE_BY_CATEGORY) {
				mProductCategory = (ProductCategory)((StaticStorage)getApplication()).getStatic(ProductCategory.class.getName());
				if (mProductCategory != null) {
					
					AnalyticsUtils.logEvent("Store/BrowseProducts", "store_browse_category", "category_id", mProductCategory.getId());
	
					setNavTitle(mProductCategory.getName());
					
					// A category that already carries its products is shown at once, without a
					// network call.
					if (mProductCategory.getProducts() == null) {
						fetchProductsForCategory(this);
					} else {
						updateUIWithProductCategory(mProductCategory);
					}
				}
			} else if (mProductListType == PRODUCT_LIST_TYPE_SEARCH) {

				mSearchPhrase = getIntent().getStringExtra(SEARCH_PHRASE);
				if (mSearchPhrase != null && mSearchPhrase.trim().length() > 0) {
					
					AnalyticsUtils.logEvent("Store/ProductsSearch", "products_search_results");
			
					setNavTitle(getString(R.string.search_colon, mSearchPhrase));
	
					if (AmazonShoppingListener.getInstance(this).isIAPPhysicalSupported 
							&& AmazonShoppingListener.getInstance(this).isSearchSupported) {
						fetchAmazonProductsForSearchPhrase();
					} else {
						fetchProductsForSearchPhrase(this);
					}
				}
			}
		}
	}
	
	/**
	 * Loads the category named by mProductCategoryId and hands it to updateUIWithProductCategory,
	 * which decides between redirecting to subcategories and listing products.
	 */
	protected void fetchProductCategory(Activity aActivity) {
		new ApiAsyncTask(this){

			@Override
			protected ApiResponse doInBackground(Void... params) {
				mLoadingInProgress = true;
				return CommerceApiProxy.ProductCategoryApi.getProductCategory(mProductCategoryId);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				mLoadingInProgress = false;
				updateUIWithProductCategory((ProductCategory)aObject);
			}
		}.execute();
	}
	
	/**
	 * A category with children is shown as a category browser instead, and this activity finishes.
	 * A leaf category lists its products, fetching them first when the object carries none.
	 */
	protected void updateUIWithProductCategory(ProductCategory productCategory) {
		mProductCategory = productCategory;
		
		setNavTitle(mProductCategory.getName());
		
		if (mProductCategory.getChildren() != null && mProductCategory.getChildren().size() > 0) {
			BrowseCategoriesActivity.callBrowseCategoriesActivity(this, mProductCategory);
			finish();
		} else {
			if (mProductCategory.getProducts() == null) {
				fetchProductsForCategory(this);
			} else {
				mProducts = mProductCategory.getProducts();
				mNumPages = 1;
				
				// When any product is an Amazon one, the list is built only after the Amazon
				// detail responses arrive. Otherwise it is built now.
				if (hasAmazonProducts()) {
					fetchAmazonProducts();
				} else {
					initListView();
				}
			}
		}	
	}
	
	/**
	 * Fetches the products of mProductCategory, which must already be set. The response goes
	 * through handleProductsResponse.
	 */
	protected void fetchProductsForCategory(Activity aActivity) {

		new ApiAsyncTask(this){

			@Override
			protected ApiResponse doInBackground(Void... params) {
				mLoadingInProgress = true;
				return CommerceApiProxy.ProductApi.getProductsForCategory(mProductCategory.getId());
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				mLoadingInProgress = false;
				handleProductsResponse((ProductsResponse)aObject);
			}
		}.execute();
	}
	
	protected void handleProductsResponse(ProductsResponse productsResponse) {
		mProducts = productsResponse.getProducts();
		// Category results are a single page, so no loading row is added.
		mNumPages = 1;
		
		if (hasAmazonProducts()) {
			fetchAmazonProducts();
		} else {
			initListView();
		}
	}
	
	/**
	 * The adapter gets a copy of mProducts, so later removals or appends only show when a new
	 * adapter is set. A null list gives the adapter null, and it then shows the no-results row.
	 */
	protected void initListView() {
		getListView().setAdapter(new ProductListAdapter(mProducts != null ? new ArrayList<Product>(mProducts) : null));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Object item = arg0.getItemAtPosition(position);
				// Rows that are not products, such as the no-results or loading rows, return a
				// String from getItem and are ignored.
				if (!(item instanceof Product)) {
					return;
				}
				Product selectedProduct = (Product) item;

				doClickedOnProduct(selectedProduct, view);
			}
		});
	}
	
	/**
	 * Amazon products open the Associates in-app purchase flow for their ASIN, anchored on the
	 * clicked view. Failures are only logged. Other products open the product detail screen.
	 */
	protected void doClickedOnProduct(Product selectedProduct, View view) {
		if (selectedProduct.isAmazonProduct()) {
			PurchaseRequest request = new PurchaseRequest(selectedProduct.getAsin(), view);
			request.setPurchaseExperience(PurchaseExperience.IN_APP);

			try {
				AssociatesAPI.getShoppingService().purchase(request);
			} catch (NotInitializedException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (NoListenerException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			ProductDetailActivity.callProductDetailActivity(ProductsListActivity.this, selectedProduct);
		}
	}
	
	/**
	 * True as soon as one product in mProducts is an Amazon product. It is false for a null or
	 * empty list.
	 */
	protected boolean hasAmazonProducts() {
		if (mProducts != null && mProducts.size() > 0) {
			for (Product product : mProducts) {
				if (product.isAmazonProduct()) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Registers a listener that merges Amazon details into mProducts by ASIN, then sends the ASINs
	 * of the Amazon products in batches. Products Amazon reports as unavailable are removed from
	 * mProducts before the list is rebuilt.
	 */
	protected void fetchAmazonProducts() {
		if (mProducts == null || mProducts.size() == 0) {
			return;
		}
		
		AmazonShoppingListener.getInstance(this).setLocalShoppingListener(new BaseShoppingListener() {
			@Override
			public void onSearchByIdResponse(SearchByIdResponse response) {
				List<com.amazon.device.associates.Product> amazonProducts = response.getProducts();
				// Each returned Amazon product updates the first product with the same ASIN.
				// Returned ids with no match are skipped.
				for (com.amazon.device.associates.Product amazonProduct : amazonProducts) {
					Product alt12Product = findProductByAmazonId(amazonProduct.getProductId());
					if (alt12Product != null) {
						alt12Product.populateWithAmazonProduct(amazonProduct);
					}
				}
				
				Set<String> unavailableProductIds = response.getUnavailableProductIds();
				if (unavailableProductIds != null && unavailableProductIds.size() > 0) {
					for (String unavailableProductId : unavailableProductIds) {
						Product alt12Product = findProductByAmazonId(unavailableProductId);
						if (alt12Product != null) {
							mProducts.remove(alt12Product);
						}
					}
				}
				
				// The listener runs once per batch response, so the list is rebuilt after each
				// batch arrives.
				initListView();
			};			
		});

		// Amazon product ids are requested in batches of at most 10
		SearchByIdRequest request = new SearchByIdRequest();
		// Example: 25 products of which 23 are Amazon products. Requests go out with 10, 10 and
		// then 3 ids. The last one is sent at i == 25, because 3 ids are still pending.
		int numProductsAdded = 0;
		for (int i = 1; i <= mProducts.size(); ++i) {
			Product product = mProducts.get(i - 1);
			if (product.isAmazonProduct()) {
				++numProductsAdded;
				request.addProductId(product.getAsin());
			}
			
			// A request is sent when numProductsAdded reaches 10 or on the last product in the
			// list while ids remain. Each response rebuilds the list view through the listener registered above.
			if (numProductsAdded == 10 || (i == mProducts.size() && numProductsAdded > 0)) {
				Log.e(TAG, "Calling Amazon SearchByIdRequest with " + request.getProductIds().size() + " product ids");
				
				try {
					AssociatesAPI.getShoppingService().searchById(request);
				} catch (NoListenerException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (NotInitializedException e) {
					Log.e(TAG, e.getMessage(), e);
				}		
				
				// A fresh request and counter start the next batch, so no id is sent twice.
				request = new SearchByIdRequest();
				numProductsAdded = 0;
			}
		}
	}
	
	/**
	 * Linear scan that returns the first product whose ASIN equals the argument. It returns null
	 * for a null ASIN, an empty list or no match.
	 */
	protected Product findProductByAmazonId(String asin) {
		if (mProducts == null || mProducts.size() == 0 || asin == null) {
			return null;
		}
		
		for (Product product : mProducts) {
			if (asin.equals(product.getAsin())) {
				return product;
			}
		}
		
		return null;
	}

	/**
	 * Builds the list only from Amazon search results: each returned product is wrapped in a new
	 * Product. An empty or null result leaves mProducts as it was, and the list shows whatever it
	 * then holds.
	 */
	protected void fetchAmazonProductsForSearchPhrase() {
		AmazonShoppingListener.getInstance(this).setLocalShoppingListener(new BaseShoppingListener() {
			@Override
			public void onSearchResponse(SearchResponse response) {
				
				List<com.amazon.device.associates.Product> amazonProducts = response.getProducts();
				if (amazonProducts != null && amazonProducts.size() > 0) {
					mProducts = new ArrayList<Product>();
					for (com.amazon.device.associates.Product amazonProduct : amazonProducts) {
						Product alt12Product = new Product();
						alt12Product.populateWithAmazonProduct(amazonProduct);
						mProducts.add(alt12Product);
					}
				}
				
				initListView();
			};			
		});
		
		// The request pairs the fixed first argument "baby" with the user's phrase, and results
		// are sorted by relevance.
		SearchRequest request = new SearchRequest("baby", mSearchPhrase);
		request.setSortType(SortType.RELEVANCE);
		try {
			AssociatesAPI.getShoppingService().search(request);
		} catch (NotInitializedException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (NoListenerException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Requests page mCurrentPageNumber of the server search. The caller sets the page number
	 * before calling. Results are merged by handleSearchResponse.
	 */
	protected void fetchProductsForSearchPhrase(Activity aActivity) {

		new ApiAsyncTask(this){

			@Override
			protected ApiResponse doInBackground(Void... params) {
				mLoadingInProgress = true;
				return CommerceApiProxy.ProductApi.searchProducts(mSearchPhrase, mCurrentPageNumber);
			}

			@Override
			protected void onPostExecute(ApiResponse aResponse) {
				// A failed page is asked for again the next time the loading row shows.
				if (aResponse == null || !aResponse.isStatusSuccess()) {
					mLoadingInProgress = false;
					--mCurrentPageNumber;
				}
				super.onPostExecute(aResponse);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				mLoadingInProgress = false;
				handleSearchResponse((ProductsSearchResponse)aObject);
			}
		}.execute();
	}

	/**
	 * Appends the new page to mProducts, skipping products whose id is already listed, and then
	 * installs a new adapter. For pages after the first, the scroll position is kept: the first
	 * visible row index and its pixel offset are read before the adapter is replaced and restored
	 * after. For example, row 18 at offset -40 stays in place while page 2 is appended below.
	 */
	protected void handleSearchResponse(ProductsSearchResponse productsSearchResponse) {
		
		int scrollIndex = 0;
		int top = 0;
		if (mCurrentPageNumber > 1) {
			scrollIndex = getListView().getFirstVisiblePosition();
			View firstChild = getListView().getChildAt(0);
			if (firstChild == null) {
				top = 0;
			} else {
				top = firstChild.getTop();
			}
		}
		
		// This is updated before the adapter is built, so getCount sees whether a further loading
		// row is still needed.
		mNumPages = productsSearchResponse.getNumPages();
		if (productsSearchResponse.getProducts() != null) {
			if (mProducts == null) {
				mProducts = new ArrayList<Product>();
			}
			
			for (Product product : productsSearchResponse.getProducts()) {
				boolean foundProduct = false;
				for (Product existingProduct : mProducts) {
					if (product.getId().equals(existingProduct.getId())) {
						foundProduct = true;
						break;
					}
				}
				if (!foundProduct) {
					mProducts.add(product);
				}
			}
		} 
		
		// With nothing to show, the divider is removed so that the single no-results row is drawn
		// without a separator line.
		if ((mProducts == null || mProducts.size() == 0) && (productsSearchResponse.getProducts() == null || productsSearchResponse.getProducts().size() == 0)) {
			getListView().setDividerHeight(0);
			getListView().setDivider(null);
		}
		getListView().setAdapter(new ProductListAdapter(mProducts != null ? new ArrayList<Product>(mProducts) : null));	
		if (mCurrentPageNumber > 1) {
			getListView().setSelectionFromTop(scrollIndex, top);
		} else {
			getListView().setSelectionFromTop(0, 0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Once back is confirmed, it goes to the shop home screen, and this activity finishes.
		// The exit warning applies only when the intent's flags are exactly CLEAR_TOP, that is,
		// when the activity was opened from a link.
		ViewUtils.warnOnBack((getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP), this, new ViewUtils.ConfirmedBack(){

			@Override
			public void onConfirmedBack() {
				ShopHomeActivity.callShopHomeActivity(ProductsListActivity.this);
				
				finish();
				
				ProductsListActivity.super.onBackPressed();
			}
		});
	}
	
	/**
	 * List rows are the products, then either one loading row at index size for searches with more
	 * pages, or a single no-results row when there are no products. The adapter never notifies
	 * observers, so each change is shown by setting a new adapter.
	 */
	class ProductListAdapter implements ListAdapter {
		
		private static final int VIEW_TYPE_PRODUCT = 0;
		private static final int VIEW_TYPE_NO_RESULTS = 1;
		private static final int VIEW_TYPE_LOADING_MORE = 2;
		
		private List<Product> mListAdapterProducts;
	
		public ProductListAdapter(List<Product> aProducts) {
			mListAdapterProducts = aProducts;
		}
	
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	
		/**
		 * Product rows and the no-results row are always enabled. The loading row is disabled
		 * while a fetch is running.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (mListAdapterProducts != null && mListAdapterProducts.size() > 0) {
				if (position < mListAdapterProducts.size()) {
					return true;
				} else {
					return !mLoadingInProgress;
				}
			}
			
			return true;
		}
	
		/**
		 * Example: a search with 20 products on page 1 of 3 gives 21 rows, the last being the
		 * loading row. On page 3 of 3 it gives 20 rows. No products gives 1 row for no results.
		 */
		@Override
		public int getCount() {
			if (mListAdapterProducts != null && mListAdapterProducts.size() != 0) {
				if (mProductListType == PRODUCT_LIST_TYPE_SEARCH) {
					if (mCurrentPageNumber < mNumPages) {
						return mListAdapterProducts.size() + 1;
					} else {
						return mListAdapterProducts.size();
					}
				} else {
					return mListAdapterProducts.size();
				}
			} else {
				return 1;
			}		
		}
	
		@Override
		public Object getItem(int position) {
			if (getItemViewType(position) == VIEW_TYPE_PRODUCT) {
				if (position < mListAdapterProducts.size()) {
					return mListAdapterProducts.get(position);
				}
			}

			return "NoResultsOrLoadingMore";
		}
	
		/**
		 * Product rows use the hash of their id. The loading row, the no-results row and products
		 * without an id get the fixed values 1, 2 and 3.
		 */
		@Override
		public long getItemId(int position) {
			long res = 0;
			int rowType = getItemViewType(position);
			if (rowType == VIEW_TYPE_PRODUCT) {
				Product product = (Product) getItem(position);
				if (product != null && product.getId() != null) {
					res = product.getId().hashCode();
				} else {
					res = 3;
				}
			} else {
				if (rowType == VIEW_TYPE_LOADING_MORE) {
					res = 1;
				} else {
					res = 2;
				}
			}

			return res;
		}
	
		/**
		 * The index equal to the product count can only be reached when getCount added the loading
		 * row. So this check alone marks that row.
		 */
		@Override
		public int getItemViewType(int position) {
			if (mListAdapterProducts != null && mListAdapterProducts.size() != 0) {
				if (position == mListAdapterProducts.size()) {
					return VIEW_TYPE_LOADING_MORE;
				} else {
					return VIEW_TYPE_PRODUCT;
				}
			} else {
				return VIEW_TYPE_NO_RESULTS;
			}		
		}
	
		/**
		 * Must cover the three view type constants, 0 to 2, because ListView rejects types outside
		 * this range.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}
	
		@Override
		public boolean hasStableIds() {
			return true;
		}
	
		/**
		 * Always false, because the no-results row stands in for an empty list.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}
	
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}
	
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	
		/**
		 * A new row is inflated on each call, and convertView is used only by the loading view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			View res = null;
			int viewType = getItemViewType(position);
	
			if (viewType == VIEW_TYPE_PRODUCT) {
				final Product product = (Product) getItem(position);
				ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.commerce_products_list_product_row, parent, false);
	
				TextView textView = (TextView) viewGroup.findViewById(R.id.product_name_text_view);
				textView.setText(product.getName());
				viewGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doClickedOnProduct(product, v);
					}
				});
				TextView priceTextView = (TextView) viewGroup.findViewById(R.id.price_text_view);
				// Amazon products show their formatted price text only when one is present. Other
				// products format their numeric price.
				if (product.isAmazonProduct()) {
					if (product.getFormattedPrice() != null) {
						priceTextView.setText(product.getFormattedPrice());
					}
				} else {
					priceTextView.setText(CommerceUtils.amountAsString(product.getPrice()));
				}
				TextView salePriceTextView = (TextView) viewGroup.findViewById(R.id.sale_price_text_view);
				ImageView saleFlagImageView = (ImageView) viewGroup.findViewById(R.id.sale_flag_image_view);
				ImageView newFlagImageView = (ImageView) viewGroup.findViewById(R.id.new_flag_image_view);
				// A sale strikes through the regular price and shows the sale price and sale flag.
				// A new product shows only the new flag. A plain product hides every badge and
				// clears the strike-through.
				if (product.isOnSale()) {
					salePriceTextView.setText(CommerceUtils.amountAsString(product.getSalePrice()));
					salePriceTextView.setVisibility(View.VISIBLE);
					saleFlagImageView.setVisibility(View.VISIBLE);
					newFlagImageView.setVisibility(View.GONE);
					priceTextView.setPaintFlags(priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					if (product.isNew()) {
						salePriceTextView.setVisibility(View.GONE);
						saleFlagImageView.setVisibility(View.GONE);
						newFlagImageView.setVisibility(View.VISIBLE);
					} else {
						salePriceTextView.setVisibility(View.GONE);
						saleFlagImageView.setVisibility(View.GONE);
						newFlagImageView.setVisibility(View.GONE);
						priceTextView.setPaintFlags(priceTextView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
					}
				}
				
				ImageView productImageView = (ImageView) viewGroup.findViewById(R.id.product_image_view);
				
				CommonLib.ImageViewUtils.setViewImage(ProductsListActivity.this, productImageView, product.getThumbnail());
				
				if (product.isAmazonProduct()) {
					if (product.getThumbnail() == null) {
						Log.e(TAG, "Displayed thumbnail for product with product id " + product.getAsin() + " is NULL");
					} else {
						Log.e(TAG, "Displayed thumbnail for product with product id " + product.getAsin() + " and URL " + product.getThumbnail());
					}
					ImageView amazonBadgeImageView = (ImageView) viewGroup.findViewById(R.id.amazon_badge_image_view);
					// The Amazon badge is shown only when the row layout contains that view.
					if (amazonBadgeImageView != null) {
						amazonBadgeImageView.setVisibility(View.VISIBLE);
					}			
				}
				
				res = viewGroup;
			} else {
				if (viewType == VIEW_TYPE_NO_RESULTS) {
					ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.commerce_products_list_no_results_row, parent, false);
					res = viewGroup;
				} else if (viewType == VIEW_TYPE_LOADING_MORE) {
					// Showing the loading row triggers fetching the next page of results
					if (!mLoadingInProgress) {
						// The flag is set before the fetch starts, so that ListView calling
						// getView again for this row does not request the same page twice.
						mLoadingInProgress = true;
						++mCurrentPageNumber;
						fetchProductsForSearchPhrase(ProductsListActivity.this);
					}
					res = CommonLib.createLoadingView(getLayoutInflater(), convertView, parent);
				}
			}
			
			return res;
		}

	};	

}
