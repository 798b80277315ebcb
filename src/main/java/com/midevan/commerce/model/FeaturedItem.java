package com.midevan.commerce.model;

/**
 * A featured item on the store home. Target type 0 is a product (or ASIN), 1 is a category.
 */
public class FeaturedItem {

	String	id;
	String	itemPhotoUrl;
	int		targetType;
	String	targetValue;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getItemPhotoUrl() { return itemPhotoUrl; }
	public void setItemPhotoUrl(String itemPhotoUrl) { this.itemPhotoUrl = itemPhotoUrl; }
	public int getTargetType() { return targetType; }
	public void setTargetType(int targetType) { this.targetType = targetType; }
	public String getTargetValue() { return targetValue; }
	public void setTargetValue(String targetValue) { this.targetValue = targetValue; }
}
