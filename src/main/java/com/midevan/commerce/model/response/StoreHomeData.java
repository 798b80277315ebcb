/*
 * Collects product categories and featured items from one JSON object. fromJSONObject starts from
 * an empty instance rather than a converted bean, so only the two arrays below are read.
 * Categories go through ProductCategory.fromJSONObject and featured items through JsonBeanUtils.
 */
package com.midevan.commerce.model.response;

import com.midevan.commerce.model.FeaturedItem;
import com.midevan.commerce.model.ProductCategory;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreHomeData
{
	List<ProductCategory> productCategories;
	List<FeaturedItem> featuredItems;

	public static StoreHomeData fromJSONObject(JSONObject jsonObject) throws JSONException {
		StoreHomeData storeHomeData = new StoreHomeData();

		// A missing key leaves the list null, while a present key yields a list that is empty for
		// an empty array. Each element wraps its category under product_category, and
		// getJSONObject throws JSONException when that key is missing.
		if (jsonObject.has("product_categories")) {
			List<ProductCategory> productCategories = new ArrayList<ProductCategory>();
			JSONArray categoriesArray = jsonObject.getJSONArray("product_categories");
		    for (int x = 0; x < categoriesArray.length(); x++) {
		        JSONObject categoryJson = categoriesArray.getJSONObject(x).getJSONObject("product_category");
		        
		        ProductCategory productCategory = ProductCategory.fromJSONObject(categoryJson);
		        productCategories.add(productCategory);
		    }
			
			storeHomeData.setProductCategories(productCategories);
		}

		// Same shape as the categories: each element wraps its item under featured_item, and the
		// list stays null when featured_items is absent.
		if (jsonObject.has("featured_items")) {
			List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();
			JSONArray featuredItemsArray = jsonObject.getJSONArray("featured_items");
		    for (int x = 0; x < featuredItemsArray.length(); x++) {
		    	JSONObject featuredItemJson = featuredItemsArray.getJSONObject(x).getJSONObject("featured_item");
		        
		    	FeaturedItem featuredItem = JsonBeanUtils.convertJSONObjectToBean(featuredItemJson, FeaturedItem.class);
		    	featuredItems.add(featuredItem);
		    }
			
			storeHomeData.setFeaturedItems(featuredItems);
		}

		return storeHomeData;
	}

	public List<ProductCategory> getProductCategories() {
		return productCategories;
	}

	public void setProductCategories(List<ProductCategory> productCategories) {
		this.productCategories = productCategories;
	}

	public List<FeaturedItem> getFeaturedItems() {
		return featuredItems;
	}

	public void setFeaturedItems(List<FeaturedItem> featuredItems) {
		this.featuredItems = featuredItems;
	}

}
