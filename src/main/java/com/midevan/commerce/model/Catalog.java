/*
 * Parses the catalog response into its list of root categories. Each entry is unwrapped and handed
 * to ProductCategory.fromJSONObject, which recurses into the children.
 */
package com.midevan.commerce.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's category tree: its root categories, each wrapped as {"product_category": {...}}.
 */
public class Catalog {

	/**
	 * Initialized here, so a response without "product_categories" yields an empty list, not null.
	 */
	List<ProductCategory> productCategories = new ArrayList<ProductCategory>();

	public static Catalog fromJSONObject(JSONObject aJsonObject) throws JSONException {
		Catalog zCatalog = new Catalog();
		if (aJsonObject.has("product_categories")) {
			JSONArray categoriesArray = aJsonObject.getJSONArray("product_categories");
			for (int i = 0; i < categoriesArray.length(); i++) {
				// An element without a "product_category" object throws JSONException, which
				// aborts the whole catalog parse.
				zCatalog.productCategories.add(ProductCategory.fromJSONObject(categoriesArray.getJSONObject(i).getJSONObject("product_category")));
			}
		}
		return zCatalog;
	}

	public List<ProductCategory> getProductCategories() { return productCategories; }
}
