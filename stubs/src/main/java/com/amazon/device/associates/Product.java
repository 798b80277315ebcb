// Stand-in for the Amazon Mobile Associates Product (the stand-in service never returns one).
package com.amazon.device.associates;

public class Product {
	private String mProductId;
	private String mTitle;

	public String getProductId() { return mProductId; }

	public String getTitle() { return mTitle; }
}
