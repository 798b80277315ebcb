// Stand-in for the Amazon Mobile Associates ServiceStatusResponse: no search, no receipts, no
// in-app purchase.
package com.amazon.device.associates;

import java.util.EnumSet;
import java.util.Set;

public class ServiceStatusResponse {
	ServiceStatusResponse() {}

	public boolean canSearch() { return false; }

	public boolean canGetReceipts() { return false; }

	public Set<PurchaseExperience> getSupportedPurchaseExperiences() { return EnumSet.noneOf(PurchaseExperience.class); }

	public UserData getUserData() { return new UserData(); }

	public static class UserData {
		public String getUserId() { return null; }
	}
}
