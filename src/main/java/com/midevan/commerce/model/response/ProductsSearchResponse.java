/*
 * Parses one page of product search results: the page count plus the product list, which is parsed
 * by ProductsResponse.
 */
package com.midevan.commerce.model.response;

import com.midevan.commerce.model.Product;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of search results. An absent "num_pages" means a single page.
 */
public class ProductsSearchResponse
{
	int numPages;
	List<Product> products;

	public static ProductsSearchResponse fromJSONObject(JSONObject json) throws JSONException {
		ProductsSearchResponse psr = new ProductsSearchResponse();
		// Also gives 1 when "num_pages" cannot be read as a number.
		psr.numPages = json.optInt("num_pages", 1);
		// The same JSON object is parsed again for its "products" array.
		psr.products = ProductsResponse.fromJSONObject(json).getProducts();
		return psr;
	}

	public int getNumPages() {
		return numPages;
	}

	public List<Product> getProducts() {
		return products;
	}
}
