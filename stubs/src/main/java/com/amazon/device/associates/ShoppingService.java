// Stand-in for the Amazon Mobile Associates shopping service: in-app purchase and search are not
// supported and nothing is bought; every answer comes later on the main looper, never inside the call.
package com.amazon.device.associates;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;

public class ShoppingService {
	private ShoppingListener mListener;

	ShoppingService() {}

	public void setListener(ShoppingListener aListener) {
		mListener = aListener;
	}

	private ShoppingListener listener() throws NoListenerException {
		if (mListener == null) {
			throw new NoListenerException();
		}
		return mListener;
	}

	public void getServiceStatus() throws NotInitializedException, NoListenerException {
		ShoppingListener listener = listener();
		new Handler(Looper.getMainLooper()).post(() -> listener.onServiceStatusResponse(new ServiceStatusResponse()));
	}

	public void purchase(PurchaseRequest aRequest) throws NotInitializedException, NoListenerException {
		listener();
	}

	public void search(SearchRequest aRequest) throws NotInitializedException, NoListenerException {
		ShoppingListener listener = listener();
		new Handler(Looper.getMainLooper()).post(() -> listener.onSearchResponse(new SearchResponse()));
	}

	public void searchById(SearchByIdRequest aRequest) throws NotInitializedException, NoListenerException {
		ShoppingListener listener = listener();
		SearchByIdResponse response = new SearchByIdResponse(new LinkedHashSet<String>(aRequest.getProductIds()));
		new Handler(Looper.getMainLooper()).post(() -> listener.onSearchByIdResponse(response));
	}
}
