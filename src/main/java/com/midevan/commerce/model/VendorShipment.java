/*
 * Parses one vendor shipment: its status, carrier, dates, destination and tracking link, plus the
 * items it carries. JsonBeanUtils maps the flat fields. The wrapped fulfillment items are then
 * unwrapped and converted one by one into FulfillmentItem beans.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shipment of a vendor's part of an order. Items arrive wrapped as {"fulfillment_item": {...}}.
 */
public class VendorShipment {

	String					status;
	boolean					markedAsShipped;
	String					carrierName;
	Date					estimatedDeliveryStartAt;
	Date					estimatedDeliveryEndAt;
	Date					shippedAt;
	String					destination;
	boolean					trackable;
	String					trackingUrl;
	/**
	 * Initialized here, so a shipment without "fulfillment_items", or with a JSON null there, has
	 * an empty list, never null.
	 */
	List<FulfillmentItem>	fulfillmentItems = new ArrayList<FulfillmentItem>();

	public static VendorShipment fromJSONObject(JSONObject aJsonObject) throws JSONException {
		VendorShipment zShipment = JsonBeanUtils.convertJSONObjectToBean(aJsonObject, VendorShipment.class);

		// Items are appended to the list already on the converted shipment.
		if (aJsonObject.has("fulfillment_items") && !aJsonObject.isNull("fulfillment_items")) {
			JSONArray itemsArray = aJsonObject.getJSONArray("fulfillment_items");
			for (int i = 0; i < itemsArray.length(); i++) {
				// An element missing the "fulfillment_item" wrapper throws JSONException, and the
				// shipment is not returned.
				JSONObject itemJSON = itemsArray.getJSONObject(i).getJSONObject("fulfillment_item");
				zShipment.fulfillmentItems.add(JsonBeanUtils.convertJSONObjectToBean(itemJSON, FulfillmentItem.class));
			}
		}

		return zShipment;
	}

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public boolean isMarkedAsShipped() { return markedAsShipped; }
	public void setMarkedAsShipped(boolean markedAsShipped) { this.markedAsShipped = markedAsShipped; }
	public String getCarrierName() { return carrierName; }
	public void setCarrierName(String carrierName) { this.carrierName = carrierName; }
	public Date getEstimatedDeliveryStartAt() { return estimatedDeliveryStartAt; }
	public void setEstimatedDeliveryStartAt(Date estimatedDeliveryStartAt) { this.estimatedDeliveryStartAt = estimatedDeliveryStartAt; }
	public Date getEstimatedDeliveryEndAt() { return estimatedDeliveryEndAt; }
	public void setEstimatedDeliveryEndAt(Date estimatedDeliveryEndAt) { this.estimatedDeliveryEndAt = estimatedDeliveryEndAt; }
	public Date getShippedAt() { return shippedAt; }
	public void setShippedAt(Date shippedAt) { this.shippedAt = shippedAt; }
	public String getDestination() { return destination; }
	public void setDestination(String destination) { this.destination = destination; }
	public boolean isTrackable() { return trackable; }
	public void setTrackable(boolean trackable) { this.trackable = trackable; }
	public String getTrackingUrl() { return trackingUrl; }
	public void setTrackingUrl(String trackingUrl) { this.trackingUrl = trackingUrl; }
	/**
	 * Returns the live list, not a copy.
	 */
	public List<FulfillmentItem> getFulfillmentItems() { return fulfillmentItems; }
}
