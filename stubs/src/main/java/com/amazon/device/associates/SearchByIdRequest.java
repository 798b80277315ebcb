// Stand-in for the Amazon Mobile Associates SearchByIdRequest: the product ids asked for.
package com.amazon.device.associates;

import java.util.LinkedHashSet;
import java.util.Set;

public class SearchByIdRequest {
	private final Set<String> mProductIds = new LinkedHashSet<String>();

	public void addProductId(String aProductId) { mProductIds.add(aProductId); }

	public Set<String> getProductIds() { return mProductIds; }
}
