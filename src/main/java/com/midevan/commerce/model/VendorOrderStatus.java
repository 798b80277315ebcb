/*
 * Carries a vendor's order status and its shipments. fromJSONObject gets a bean from JsonBeanUtils
 * and then parses each shipment through VendorShipment.fromJSONObject.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorOrderStatus
{
	String id;
	String vendorId;
	String status;
	boolean allItemsFulfilled;
	List<VendorShipment> vendorShipments;

	public static VendorOrderStatus fromJSONObject(JSONObject jsonObject) throws JSONException {
		VendorOrderStatus vendorOrderStatus = JsonBeanUtils.convertJSONObjectToBean(jsonObject, VendorOrderStatus.class);

		List<VendorShipment> vendorShipmentList = new ArrayList<VendorShipment>();
		
		// vendor_shipments has no has() guard, so a JSON object without it makes getJSONArray
		// throw JSONException. Each element must wrap its shipment under vendor_shipment.
		JSONArray itemsArray = jsonObject.getJSONArray("vendor_shipments");
	    for (int x = 0; x < itemsArray.length(); x++) {
	        JSONObject vendorShipmentJson = itemsArray.getJSONObject(x).getJSONObject("vendor_shipment");
	        
	        VendorShipment vendorShipment = VendorShipment.fromJSONObject(vendorShipmentJson);
	        vendorShipmentList.add(vendorShipment);
	    }
		
		// Set even when the array is empty, so after parsing the list is never null.
		vendorOrderStatus.setVendorShipments(vendorShipmentList);
		
		return vendorOrderStatus;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<VendorShipment> getVendorShipments() {
		return vendorShipments;
	}

	public void setVendorShipments(List<VendorShipment> vendorShipments) {
		this.vendorShipments = vendorShipments;
	}

    @Override
	public String toString() {
		// Reports the shipment count, or "null" when the list was never set.
		String s = "null";
		if (vendorShipments != null) {
			s = ("" + vendorShipments.size());
		}
		return String.format("%s: status:%s, shipments:%s",
				getClass().getSimpleName(),
				status,
				s
		);
	}

}
