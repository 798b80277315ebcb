// Stand-in for the Amazon Mobile Associates PurchaseResponse (never sent: nothing is bought).
package com.amazon.device.associates;

public class PurchaseResponse {
}
