// Stand-in for the Amazon Mobile Associates PurchaseRequest (the stand-in service buys nothing).
package com.amazon.device.associates;

import android.view.View;

public class PurchaseRequest {
	public PurchaseRequest(String aProductId, View aAnchor) {}

	public void setPurchaseExperience(PurchaseExperience aExperience) {}
}
