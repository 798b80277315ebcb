// Stand-in for the Amazon Mobile Associates SearchResponse: the stand-in finds no products.
package com.amazon.device.associates;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse {
	SearchResponse() {}

	public List<Product> getProducts() { return new ArrayList<Product>(); }
}
