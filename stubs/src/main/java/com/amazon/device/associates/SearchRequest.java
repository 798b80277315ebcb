// Stand-in for the Amazon Mobile Associates SearchRequest.
package com.amazon.device.associates;

public class SearchRequest {
	public SearchRequest(String aSearchIndex, String aKeywords) {}

	public void setSortType(SortType aSortType) {}
}
