// Stand-in for the Amazon Mobile Associates ShoppingListener: the answers of the shopping service.
package com.amazon.device.associates;

public interface ShoppingListener {
	void onSearchResponse(SearchResponse response);

	void onSearchByIdResponse(SearchByIdResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onReceiptsResponse(ReceiptsResponse response);

	void onServiceStatusResponse(ServiceStatusResponse response);
}
