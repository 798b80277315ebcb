/*
 * Describes one shipping option a vendor offers for an order, with its name, delivery timeframe,
 * whether it is selected, and the estimated delivery window. fromJSONObject hands the whole object
 * to JsonBeanUtils, because no field needs to be unwrapped by hand.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * A vendor's shipping option. All fields are flat, so parsing is bean conversion.
 */
public class ShippingMethod {

	String	id;
	String	name;
	String	deliveryTimeframe;
	/**
	 * Marks the option currently chosen for the order.
	 */
	boolean	selected;
	Date	estimatedDeliveryStartAt;
	Date	estimatedDeliveryEndAt;

	/**
	 * Returns whatever the bean conversion produces.
	 */
	public static ShippingMethod fromJSONObject(JSONObject aJsonObject) {
		return JsonBeanUtils.convertJSONObjectToBean(aJsonObject, ShippingMethod.class);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDeliveryTimeframe() { return deliveryTimeframe; }
	public void setDeliveryTimeframe(String deliveryTimeframe) { this.deliveryTimeframe = deliveryTimeframe; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public Date getEstimatedDeliveryStartAt() { return estimatedDeliveryStartAt; }
	public void setEstimatedDeliveryStartAt(Date estimatedDeliveryStartAt) { this.estimatedDeliveryStartAt = estimatedDeliveryStartAt; }
	public Date getEstimatedDeliveryEndAt() { return estimatedDeliveryEndAt; }
	public void setEstimatedDeliveryEndAt(Date estimatedDeliveryEndAt) { this.estimatedDeliveryEndAt = estimatedDeliveryEndAt; }
}
