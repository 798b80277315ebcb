/*
 * Parses one category node and, recursively, the nodes below it. JsonBeanUtils maps the flat
 * fields. The children and products arrays are then unwrapped element by element. Each child goes
 * back through this same method, and each product goes through Product.fromJSONObject.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store category. Children and products arrive wrapped as {"product_category": {...}} and
 * {"product": {...}}; products stays null when the server did not include them.
 */
public class ProductCategory {

	String					id;
	String					name;
	String					podPhotoUrl;
	/**
	 * Null when the server sent no children; BrowseCategoriesActivity treats null and empty the
	 * same way, as a leaf.
	 */
	List<ProductCategory>	children;
	List<Product>			products;

	public static ProductCategory fromJSONObject(JSONObject aJsonObject) throws JSONException {
		ProductCategory zCategory = JsonBeanUtils.convertJSONObjectToBean(aJsonObject, ProductCategory.class);

		if (aJsonObject.has("children") && !aJsonObject.isNull("children")) {
			List<ProductCategory> children = new ArrayList<ProductCategory>();
			JSONArray childrenArray = aJsonObject.getJSONArray("children");
			for (int i = 0; i < childrenArray.length(); i++) {
				// Recurses once per level, so the call depth equals the tree depth. A malformed
				// element anywhere throws and fails the whole parse.
				children.add(ProductCategory.fromJSONObject(childrenArray.getJSONObject(i).getJSONObject("product_category")));
			}
			zCategory.setChildren(children);
		}

		if (aJsonObject.has("products") && !aJsonObject.isNull("products")) {
			List<Product> products = new ArrayList<Product>();
			JSONArray productsArray = aJsonObject.getJSONArray("products");
			for (int i = 0; i < productsArray.length(); i++) {
				// Each product must be wrapped as {"product": {...}}, or JSONException is thrown.
				products.add(Product.fromJSONObject(productsArray.getJSONObject(i).getJSONObject("product")));
			}
			zCategory.setProducts(products);
		}

		return zCategory;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPodPhotoUrl() { return podPhotoUrl; }
	public void setPodPhotoUrl(String podPhotoUrl) { this.podPhotoUrl = podPhotoUrl; }
	public List<ProductCategory> getChildren() { return children; }
	public void setChildren(List<ProductCategory> children) { this.children = children; }
	public List<Product> getProducts() { return products; }
	public void setProducts(List<Product> products) { this.products = products; }
}
