package com.midevan.commerce.util;

import android.app.Activity;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.commerce.model.Catalog;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.Product;
import com.midevan.commerce.model.ProductCategory;
import com.midevan.commerce.model.response.ProductsResponse;
import com.midevan.commerce.model.response.ProductsSearchResponse;
import com.midevan.commerce.model.response.StoreHomeData;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.os.StringBody;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Groups the store's endpoints by resource. Each endpoint is a path relative to
 * getBaseStoreApiUrl() with uppercase placeholder tokens that are filled in with String.replaceAll
 * before the request is sent.
 */
public class CommerceApiProxy extends ApiProxy {
	
	// Url tokens
	protected final static String TOKEN_ADDRESS_ID = "ADDRESS_ID";
	/**
	 * Token names double as regex patterns in replaceAll, so they must stay plain letters and
	 * underscores. They also must not appear inside another token or in the lowercase query
	 * parameter names, which are not matched because matching is case-sensitive.
	 */
	protected final static String TOKEN_CHECKOUT_STEP = "CHECKOUT_STEP";
	protected final static String TOKEN_LINE_ITEM_ID = "LINE_ITEM_ID";
	protected final static String TOKEN_ORDER_ID = "ORDER_ID";
	protected final static String TOKEN_PAGE_NUMBER = "PAGE_NUMBER";
	protected final static String TOKEN_PRODUCT_CATEGORY_ID = "PRODUCT_CATEGORY_ID";
	protected final static String TOKEN_PRODUCT_ID = "PRODUCT_ID";
	protected final static String TOKEN_PROMOTION_CODE = "PROMOTION_CODE";
	protected final static String TOKEN_QUANTITY = "QUANTITY";
	protected final static String TOKEN_SEARCH_PHRASE = "SEARCH_PHRASE";
	
	/**
	 * Every endpoint constant is appended directly to this base, so none of them begins with a
	 * slash.
	 */
	protected static String getBaseStoreApiUrl() {
		return getBaseApiUrl() + "store/";
	}
	
	// =============================================================================
	// ShippingApi
	// =============================================================================
	public static class ShippingApi {
		
		// Shipping address api urls
		protected final static String CREATE_SHIPPING_ADDRESS_URL = "addresses.json?order_id=" + TOKEN_ORDER_ID + "&address_type=shipping";
		protected final static String UPDATE_SHIPPING_ADDRESS_URL = "addresses/" + TOKEN_ADDRESS_ID + ".json";
		
		/**
		 * Create or update shipping address.
		 * 
		 * @param aOrder to use in addresses api
		 * @return ApiResponse
		 */
		public static ApiResponse saveShippingAddress(com.midevan.commerce.model.Order aOrder) {
			ApiResponse result;
			try {
				// A shipping address with no id has never been saved, so it is created with a POST
				// tied to the order. An existing one is updated by its own id with a PUT. Both
				// responses are parsed as an Order.
				if (aOrder.getShipAddress().getId() == null) {
					// new shipping address
					String url = getBaseStoreApiUrl() + CREATE_SHIPPING_ADDRESS_URL.replaceAll(TOKEN_ORDER_ID, aOrder.getId()+"");
					result = Http.post(url, aOrder.getShipAddress().toJSON(), Order.class);
				} else {
					// update
					String url = getBaseStoreApiUrl() + UPDATE_SHIPPING_ADDRESS_URL.replaceAll(TOKEN_ADDRESS_ID, aOrder.getShipAddress().getId() + "");
					result = Http.put(url, aOrder.getShipAddress().toJSON(), Order.class);
				}
				
			} catch (Exception e) {
				// Any failure, including a null ship address, comes back inside the ApiResponse
				// instead of being thrown.
				result = new ApiResponse(e);
			}
			return result;
		}
		
	}
	
	// =============================================================================
	// OrderApi
	// =============================================================================
	public static class OrderApi {
		
		// Checkout steps
		public final static String CHECKOUT_STEP_ADDRESS = "address";
		/**
		 * These are the checkout_step values sent to goto_checkout_step. Submitting the order is
		 * the "confirmed" step.
		 */
		public final static String CHECKOUT_STEP_SHIPPING_SUMMARY = "delivery";
		public final static String CHECKOUT_STEP_PAYMENT = "payment";
		public final static String CHECKOUT_FINAL_REVIEW = "confirm";
		public final static String CHECKOUT_SUBMIT_ORDER = "confirmed";
		
		// Order api urls
		protected final static String GET_ORDERS = "orders.json";
		protected final static String GET_OR_CREATE_CART = "orders/get_or_create_cart.json";
		protected final static String GET_OR_CREATE_CART_WITH_ORDER_ID = "orders/get_or_create_cart.json?cart_id=" + TOKEN_ORDER_ID;
		protected final static String GET_ORDER_DETAIL = "orders/" + TOKEN_ORDER_ID + ".json";
		/**
		 * ORDER_STATUS is a local placeholder filled only by getOrders, not one of the shared
		 * tokens.
		 */
		protected final static String GET_ORDERS_BY_STATUS = "orders.json?order_status=ORDER_STATUS";
		protected final static String PUT_ADD_PRODUCT_TO_CART = "orders/" + TOKEN_ORDER_ID + ".json?cart_action=add&product_id=" + TOKEN_PRODUCT_ID + "&quantity=" + TOKEN_QUANTITY;
		/**
		 * The URL carries no query. The action and its fields travel in the multipart body built
		 * by addPhotoProductAttribute.
		 */
		protected final static String PUT_ADD_PHOTO_PRODUCT_ATTRIBUTE = "orders/" + TOKEN_ORDER_ID + ".json";
		protected final static String PUT_REMOVE_LINE_ITEM_FROM_CART = "orders/" + TOKEN_ORDER_ID + ".json?cart_action=remove&line_item_id=" + TOKEN_LINE_ITEM_ID;
		protected final static String PUT_UPDATE_LINE_ITEM_QUANTITY = "orders/" + TOKEN_ORDER_ID + ".json?cart_action=update&line_item_id=" + TOKEN_LINE_ITEM_ID + "&quantity=" + TOKEN_QUANTITY;
		protected final static String PUT_UPDATE_CHECKOUT_STEP = "orders/" + TOKEN_ORDER_ID + "/goto_checkout_step.json?checkout_step=" + TOKEN_CHECKOUT_STEP;
		protected final static String PUT_UPDATE_ORDER_SELECT_SHIPPING_METHODS = "orders/" + TOKEN_ORDER_ID + ".json?cart_action=select_shipping_methods";
		protected final static String PUT_UPDATE_ORDER_APPLY_PROMOTION = "orders/" + TOKEN_ORDER_ID + "/apply_promotion.json?promotion_code=" + TOKEN_PROMOTION_CODE;
		protected final static String PUT_ADD_PAYMENT_METHOD_USING_STRIPE_TOKEN = "orders/" + TOKEN_ORDER_ID + ".json?cart_action=add_payment_method&stripe_token=STRIPE_TOKEN&cardholder_name=CARDHOLDER_NAME&zip_code=ZIP_CODE&is_default=IS_DEFAULT";

		/**
		 * Returns an existing open cart for the current user, else creates one.
		 * 
		 * @param aOrderId 
		 * @return ApiResponse containing a Order object if successful
		 */
		public static ApiResponse getOrCreateCart(String aOrderId) {
			String url = getBaseStoreApiUrl() + GET_OR_CREATE_CART;
			
			// Without an id the server picks or creates the user's open cart. Passing the stored
			// id as cart_id asks for that cart again.
			if (aOrderId != null) {
				url = getBaseStoreApiUrl() + GET_OR_CREATE_CART_WITH_ORDER_ID.replaceAll(TOKEN_ORDER_ID, aOrderId);
			}
			
			return Http.get(url, Order.class);
		}
		
		/**
		 * Retrieve an order's details.
		 * 
		 * @param aOrderId
		 * @return ApiResponse containing order object
		 */
		public static ApiResponse getOrderDetail(String aOrderId) {
			String url = getBaseStoreApiUrl() + GET_ORDER_DETAIL.replaceAll(TOKEN_ORDER_ID, aOrderId);
			return Http.get(url, Order.class);
		}
		
		/**
		 * Gets a list of orders for the current user, filtered by status
		 * (0 = open, 1 = complete, anything else = unfiltered)
		 * 
		 * @param aOrderStatusConstant
		 * @return ApiResponse
		 */
		public static ApiResponse getOrders(int aOrderStatusConstant) {
			String url = getBaseStoreApiUrl() + GET_ORDERS;
			
			// Only the open and complete statuses add a status filter. Any other value fetches all orders.
			if (aOrderStatusConstant == Order.ORDER_STATUS_OPEN) {
				url = getBaseStoreApiUrl() + GET_ORDERS_BY_STATUS.replaceAll("ORDER_STATUS", "open");
			} else if (aOrderStatusConstant == Order.ORDER_STATUS_COMPLETE) {
				url = getBaseStoreApiUrl() + GET_ORDERS_BY_STATUS.replaceAll("ORDER_STATUS", "complete");
			}
			
			return Http.get(url, Order.class);
		}
		
		public static ApiResponse addProduct(String aOrderId, String aProductId, int aQuantity, Map<String, Object> aProductAttributeValues) {
			ApiResponse result;
			
			// Replacements run in order, so text in an earlier substituted value that matches a
			// later token would itself be rewritten. The quantity is inserted as given, with no
			// range check here.
			String url = getBaseStoreApiUrl() + PUT_ADD_PRODUCT_TO_CART.replaceAll(TOKEN_ORDER_ID, aOrderId).replaceAll(TOKEN_PRODUCT_ID, aProductId).replaceAll(TOKEN_QUANTITY, aQuantity+"");
			StringBuffer paParams = new StringBuffer();
			
			// add product attributes to end of url
			if (aProductAttributeValues != null ) {
				for (String productAttributeId : aProductAttributeValues.keySet()) {
					Object paValue = aProductAttributeValues.get(productAttributeId);
					// Only String values become parameters, and other value types are skipped. The
					// attribute id key is used unencoded and the value is URL-encoded. For
					// example, {"12": "Blue"} appends "&product_attribute_12=Blue", in the map's
					// key iteration order.
					if (paValue instanceof String) {
						paParams.append("&product_attribute_");
						paParams.append(productAttributeId);
						paParams.append("=");
						paParams.append(CommunityHttpUtils.urlEncode(paValue.toString()));
					}
				}
				// A null map, an empty map, or a map with no String values leaves the URL
				// unchanged.
				if (paParams.length() > 0) {
					url += paParams;
				}
			}
			
			result = Http.put(url, Order.class);
			return result;
		}
		
		public static ApiResponse addPhotoProductAttribute(Activity aActivity, String aOrderId, String aProductId, String aLineItemId, String aProductAttributeId, String aProductImageFilename) {
			ApiResponse result;

			try {
				String url = getBaseStoreApiUrl() + PUT_ADD_PHOTO_PRODUCT_ATTRIBUTE.replaceAll(TOKEN_ORDER_ID, aOrderId);

				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// The form carries its own "_method" field set to PUT alongside the request, so
				// the server treats the multipart body as an update.
				mpEntity.addPart("_method", new StringBody("PUT"));
				mpEntity.addPart("cart_action", new StringBody("update_line_item_attribute"));
				mpEntity.addPart("product_id", new StringBody(aProductId));
				mpEntity.addPart("line_item_id", new StringBody(aLineItemId));
				
				File imageFile = new File(aProductImageFilename);
				// The bracketed field name nests the photo under the attribute's parameter. The
				// part is always labeled image/jpeg, whatever the file actually holds.
				mpEntity.addPart("product_attribute_" + aProductAttributeId + "[photo]", new FileBody(imageFile, "image/jpeg"));

				result = Http.put(url, mpEntity, Order.class);
				
			} catch (UnsupportedEncodingException e) {
				result = new ApiResponse(e);
			} catch (Exception e) {
				result = new ApiResponse(e);
			}

			return result;
		}

		/**
		 * Removes a line item from order
		 * 
		 * @param aOrderId
		 * @param aLineItemId
		 * @return ApiResponse containing updated Order object if successful
		 */
		public static ApiResponse removeLineItem(String aOrderId, String aLineItemId) {
			String url = getBaseStoreApiUrl() + PUT_REMOVE_LINE_ITEM_FROM_CART.replaceAll(TOKEN_ORDER_ID, aOrderId).replaceAll(TOKEN_LINE_ITEM_ID, aLineItemId);
			return Http.put(url, Order.class);
		}
		
		/**
		 * Updates the quantity of a line item from order
		 * 
		 * @param aOrderId
		 * @param aLineItemId
		 * @param aNewQuantity
		 * @return ApiResponse containing updated Order object if successful
		 */
		public static ApiResponse updateLineItemQuantity(String aOrderId, String aLineItemId, int aNewQuantity) {
			String url = getBaseStoreApiUrl() + PUT_UPDATE_LINE_ITEM_QUANTITY.replaceAll(TOKEN_ORDER_ID, aOrderId).replaceAll(TOKEN_LINE_ITEM_ID, aLineItemId).replaceAll(TOKEN_QUANTITY, aNewQuantity+"");
			return Http.put(url, Order.class);
		}
		
		/**
		 * Loads the specified checkout step for the order
		 * 
		 * @param aOrderId
		 * @param aCheckoutStep
		 * @return ApiResponse containing updated Order object if successful
		 */
		public static ApiResponse loadCheckoutStep(String aOrderId, String aCheckoutStep) {
			// aCheckoutStep is inserted unencoded, so it should be one of the CHECKOUT_ constants
			// above.
			String url = getBaseStoreApiUrl() + PUT_UPDATE_CHECKOUT_STEP.replaceAll(TOKEN_ORDER_ID, aOrderId).replaceAll(TOKEN_CHECKOUT_STEP, aCheckoutStep);
			return Http.put(url, Order.class);
		}
		
		/**
		 * Updates the order to reflect selected shipping methods for each vendor.
		 * 
		 * @param aOrder
		 * @return ApiResponse containing updated Order object if successful
		 */
		public static ApiResponse updateSelectedShippingMethods(com.midevan.commerce.model.Order aOrder) {
			ApiResponse result;
			try {
				String url = getBaseStoreApiUrl() + PUT_UPDATE_ORDER_SELECT_SHIPPING_METHODS.replaceAll(TOKEN_ORDER_ID, aOrder.getId());
				result = Http.put(url, aOrder.toJSON("shipping_method_ids"), Order.class);
			} catch (Exception e) {
				result = new ApiResponse(e);
			} 
			return result;
		}
		
		public static ApiResponse applyPromotion(com.midevan.commerce.model.Order aOrder, String aPromoCode) {
			// The promotion code is URL-encoded because it can come straight from a link's query
			// parameter.
			String url = getBaseStoreApiUrl() + PUT_UPDATE_ORDER_APPLY_PROMOTION.replaceAll(TOKEN_ORDER_ID, aOrder.getId()).replaceAll(TOKEN_PROMOTION_CODE, CommunityHttpUtils.urlEncode(aPromoCode));
			return Http.put(url, Order.class);
		}

		/**
		 * Adds a new payment method to an order
		 * 
		 * @param aOrderId
		 * @param stripeToken
		 * @param name
		 * @param zipCode
		 * @param isDefault
		 * @return ApiResponse containing Order object with updated order total
		 */
		public static ApiResponse addPaymentMethodUsingStripeToken(String aOrderId, String stripeToken, String name, String zipCode, boolean isDefault) {
			// The Stripe token and cardholder name are URL-encoded. The zip code and order id are
			// inserted as given, and isDefault becomes the text "true" or "false".
			String url = getBaseStoreApiUrl() + PUT_ADD_PAYMENT_METHOD_USING_STRIPE_TOKEN
					.replaceAll("ORDER_ID", aOrderId)
					.replaceAll("STRIPE_TOKEN", CommunityHttpUtils.urlEncode(stripeToken))
					.replaceAll("CARDHOLDER_NAME", CommunityHttpUtils.urlEncode(name))
					.replaceAll("ZIP_CODE", zipCode)
					.replaceAll("IS_DEFAULT", isDefault?"true":"false");
			return Http.put(url, Order.class);
		}	
	}
	

	// =============================================================================
	// ProductApi
	// =============================================================================
	public static class ProductApi {
		
		// Products api urls
		protected final static String GET_PRODUCTS_FOR_CATEGORY = "product_categories/" + TOKEN_PRODUCT_CATEGORY_ID + "/products.json?wrap_in_response=true";
		protected final static String GET_PRODUCT_DETAIL = "products/" + TOKEN_PRODUCT_ID + ".json";
		protected final static String GET_SEARCH_PRODUCTS = "products/search.json?phrase=" + TOKEN_SEARCH_PHRASE + "&page=" + TOKEN_PAGE_NUMBER;
		
		/**
		 * Gets a list of all products for a given category
		 * 
		 * @param aProductCategoryId
		 * @return ApiResponse containing ProductsResponse
		 */
		public static ApiResponse getProductsForCategory(String aProductCategoryId) {
			// wrap_in_response=true is what makes the body parse as a ProductsResponse rather than
			// a bare list.
			String url = getBaseStoreApiUrl() + GET_PRODUCTS_FOR_CATEGORY.replaceAll(TOKEN_PRODUCT_CATEGORY_ID, aProductCategoryId);

			// This URL already has a query string, so the flag is appended with "&". The flag is
			// added only when the listener for the active activity reports physical in-app
			// purchase support.
			if (AmazonShoppingListener.getInstance(ViewUtils.getActiveActivity()).isIAPPhysicalSupported) {
				url += "&include_amazon=true";
			}

			return Http.get(url, ProductsResponse.class);
		}
		
		/**
		 * Gets a product's details.
		 * 
		 * @param aProductId
		 * @return ApiResponse containing Product
		 */
		public static ApiResponse getProductDetail(String aProductId) {
			String url = getBaseStoreApiUrl() + GET_PRODUCT_DETAIL.replaceAll(TOKEN_PRODUCT_ID, aProductId);
			return Http.get(url, Product.class);
		}
		
		/**
		 * Searches for all products that match the search string provided.
		 * 
		 * @param aSearchPhrase
		 * @param aPageNumber
		 * @return ApiResponse containing ProductsSearchResponse 
		 */
		public static ApiResponse searchProducts(String aSearchPhrase, int aPageNumber) {
			// Example: phrase "red hat" and page 2 give "products/search.json?phrase=" plus the
			// encoded phrase plus "&page=2".
			String url = getBaseStoreApiUrl() + GET_SEARCH_PRODUCTS.replaceAll(TOKEN_SEARCH_PHRASE, CommunityHttpUtils.urlEncode(aSearchPhrase)).replaceAll(TOKEN_PAGE_NUMBER, aPageNumber+"");

			if (AmazonShoppingListener.getInstance(ViewUtils.getActiveActivity()).isIAPPhysicalSupported) {
				url += "&include_amazon=true";
			}

			return Http.get(url, ProductsSearchResponse.class);
		}
	}

	// =============================================================================
	// ProductCategoryApi
	// =============================================================================
	public static class ProductCategoryApi {
		
		// ProductCategory api urls
		protected final static String GET_PRODUCT_CATEGORY = "product_categories/" + TOKEN_PRODUCT_CATEGORY_ID + ".json";
		
		/**
		 * Gets a single product category.
		 * 
		 * @param aProductCategoryId
		 * @return ApiResponse containing a ProductCategory
		 */
		public static ApiResponse getProductCategory(String aProductCategoryId) {
			String url = getBaseStoreApiUrl() + GET_PRODUCT_CATEGORY.replaceAll(TOKEN_PRODUCT_CATEGORY_ID, aProductCategoryId);
			return Http.get(url, ProductCategory.class);
		}
	}
	
	
	// =============================================================================
	// StoreApi
	// =============================================================================
	public static class StoreApi {
		
		// Store api urls
		protected final static String GET_CATALOG = "catalogs/load.json";
		protected final static String GET_STORE_HOME_DATA = "home_data.json";

		/**
		 * Gets store home data to use for store home page.
		 * 
		 * @return ApiResponse containing a StoreHomeData model
		 */
		public static ApiResponse getStoreHomeData() {
			String url = getBaseStoreApiUrl() + GET_STORE_HOME_DATA;

			// This URL has no query yet, so the flag starts one with "?".
			if (AmazonShoppingListener.getInstance(ViewUtils.getActiveActivity()).isIAPPhysicalSupported) {
				url += "?include_amazon=true";
			}

			return Http.get(url, StoreHomeData.class);
		}

		/**
		 * Gets store catalog
		 * 
		 * @return ApiResponse containing Catalog model
		 */
		public static ApiResponse getCatalog() {
			String url = getBaseStoreApiUrl() + GET_CATALOG;

			// Same rule as the home data: "?" because GET_CATALOG has no query of its own.
			if (AmazonShoppingListener.getInstance(ViewUtils.getActiveActivity()).isIAPPhysicalSupported) {
				url += "?include_amazon=true";
			}

			return Http.get(url, Catalog.class);
		}

	}
}
