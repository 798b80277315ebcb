// Stand-in for the Amazon Mobile Associates SearchByIdResponse: no products, every asked id unavailable.
package com.amazon.device.associates;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SearchByIdResponse {
	private final Set<String> mUnavailableProductIds;

	SearchByIdResponse(Set<String> aUnavailableProductIds) { mUnavailableProductIds = aUnavailableProductIds; }

	public List<Product> getProducts() { return new ArrayList<Product>(); }

	public Set<String> getUnavailableProductIds() { return mUnavailableProductIds; }
}
