package com.midevan.commerce.model;

/**
 * How many of one line item a shipment carries.
 */
public class FulfillmentItem {

	String	lineItemId;
	int		quantity;

	public String getLineItemId() { return lineItemId; }
	public void setLineItemId(String lineItemId) { this.lineItemId = lineItemId; }
	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
}
