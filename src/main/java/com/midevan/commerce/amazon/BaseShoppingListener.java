/*
 * Implements every ShoppingListener callback with an empty body, so a subclass overrides only the
 * callbacks it cares about and can still be passed where a full listener is needed, such as
 * setLocalShoppingListener.
 */
package com.midevan.commerce.amazon;

import com.amazon.device.associates.PurchaseResponse;
import com.amazon.device.associates.ReceiptsResponse;
import com.amazon.device.associates.SearchByIdResponse;
import com.amazon.device.associates.SearchResponse;
import com.amazon.device.associates.ServiceStatusResponse;
import com.amazon.device.associates.ShoppingListener;

/*
 * A base implementation of ShoppingListener that provides no-op methods.  
 */
public class BaseShoppingListener implements ShoppingListener {

    @Override
    public void onSearchResponse(SearchResponse response) {}
    @Override
    public void onSearchByIdResponse(SearchByIdResponse response) {}
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {}
    @Override
    public void onReceiptsResponse(ReceiptsResponse response) {}
    /**
     * With no override, a service status result reaching this delegate is simply dropped.
     */
    @Override
    public void onServiceStatusResponse(ServiceStatusResponse serviceStatusResponse) {}

}
