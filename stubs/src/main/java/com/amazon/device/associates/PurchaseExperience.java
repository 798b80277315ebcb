// Stand-in for the Amazon Mobile Associates PurchaseExperience.
package com.amazon.device.associates;

public enum PurchaseExperience {
	IN_APP
}
