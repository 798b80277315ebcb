/*
 * Holds a store product parsed from the server, or one filled from an Amazon associates item.
 * fromJSONObject lets JsonBeanUtils map the flat fields, then builds the attribute list by hand
 * because each element is wrapped. populateWithAmazonProduct sets asin, and isAmazonProduct tests
 * it, so asin decides which kind of product this is.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a store product. A product with an asin is an Amazon product.
 */
public class Product {

	String					id;
	String					name;
	float					price;
	float					salePrice;
	boolean					onSale;
	boolean					isNew;
	String					thumbnail;
	String					image;
	List<String>			images;
	String					shortDescription;
	String					description;
	String					whyWeLoveIt;
	String					shipAndDeliverInfo;
	String					asin;
	String					formattedPrice;
	List<ProductAttribute>	productAttributes;

	public Product() {
	}

	public static Product fromJSONObject(JSONObject aJsonObject) throws JSONException {
		// The bean conversion covers the flat fields; the wrapped attribute array is handled
		// below.
		Product zProduct = JsonBeanUtils.convertJSONObjectToBean(aJsonObject, Product.class);

		// Each attribute is wrapped as {"product_attribute": {...}}.
		if (aJsonObject.has("product_attributes") && !aJsonObject.isNull("product_attributes")) {
			List<ProductAttribute> attributes = new ArrayList<ProductAttribute>();
			JSONArray attributesArray = aJsonObject.getJSONArray("product_attributes");
			for (int i = 0; i < attributesArray.length(); i++) {
				// An element without a "product_attribute" object throws JSONException, and the
				// product is not returned.
				attributes.add(ProductAttribute.fromJSONObject(attributesArray.getJSONObject(i).getJSONObject("product_attribute")));
			}
			zProduct.setProductAttributes(attributes);
		}

		return zProduct;
	}

	/**
	 * Copies the Amazon item's ASIN and title, which makes this an Amazon product.
	 */
	public void populateWithAmazonProduct(com.amazon.device.associates.Product aAmazonProduct) {
		// Only the ASIN and title are copied; price, images and descriptions keep their current
		// values.
		asin = aAmazonProduct.getProductId();
		name = aAmazonProduct.getTitle();
	}

	public boolean isAmazonProduct() {
		// Any non-null asin marks an Amazon product; store products parsed without an asin leave
		// it null.
		return asin != null;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Accessor Methods
	// ////////////////////////////////////////////////////////////////////////
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public float getPrice() { return price; }
	public void setPrice(float price) { this.price = price; }
	public float getSalePrice() { return salePrice; }
	public void setSalePrice(float salePrice) { this.salePrice = salePrice; }
	public boolean isOnSale() { return onSale; }
	public void setOnSale(boolean onSale) { this.onSale = onSale; }
	public boolean isNew() { return isNew; }
	/**
	 * setNew and setIsNew both write the same isNew field.
	 */
	public void setNew(boolean isNew) { this.isNew = isNew; }
	public void setIsNew(boolean isNew) { this.isNew = isNew; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public List<String> getImages() { return images; }
	public void setImages(List<String> images) { this.images = images; }
	public String getShortDescription() { return shortDescription; }
	public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getWhyWeLoveIt() { return whyWeLoveIt; }
	public void setWhyWeLoveIt(String whyWeLoveIt) { this.whyWeLoveIt = whyWeLoveIt; }
	public String getShipAndDeliverInfo() { return shipAndDeliverInfo; }
	public void setShipAndDeliverInfo(String shipAndDeliverInfo) { this.shipAndDeliverInfo = shipAndDeliverInfo; }
	public String getAsin() { return asin; }
	public void setAsin(String asin) { this.asin = asin; }
	public String getFormattedPrice() { return formattedPrice; }
	public List<ProductAttribute> getProductAttributes() { return productAttributes; }
	public void setProductAttributes(List<ProductAttribute> productAttributes) { this.productAttributes = productAttributes; }
}
