// Stand-in for the Amazon Mobile Associates AssociatesAPI: gives the stand-in ShoppingService once
// initialised.
package com.amazon.device.associates;

import android.content.Context;

public class AssociatesAPI {
	private static ShoppingService sShoppingService;

	public static class Config {
		public Config(String aApplicationKey, Context aContext) {}
	}

	public static void initialize(Config aConfig) {
		if (sShoppingService == null) {
			sShoppingService = new ShoppingService();
		}
	}

	public static ShoppingService getShoppingService() throws NotInitializedException {
		if (sShoppingService == null) {
			throw new NotInitializedException();
		}
		return sShoppingService;
	}
}
