/*
 * Parses the product list response by unwrapping each array element and passing it to
 * Product.fromJSONObject.
 */
package com.midevan.commerce.model.response;

import com.midevan.commerce.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category's products, each wrapped as {"product": {...}}.
 */
public class ProductsResponse
{
	/**
	 * Never null; a missing or JSON-null "products" leaves it empty.
	 */
	List<Product> products = new ArrayList<Product>();

	public static ProductsResponse fromJSONObject(JSONObject json) throws JSONException {
		ProductsResponse pr = new ProductsResponse();
		if (json.has("products") && !json.isNull("products")) {
			JSONArray productsArray = json.getJSONArray("products");
			for (int i = 0; i < productsArray.length(); i++) {
				pr.products.add(Product.fromJSONObject(productsArray.getJSONObject(i).getJSONObject("product")));
			}
		}
		return pr;
	}

	public List<Product> getProducts() {
		return products;
	}
}
