/*
 * Represents a vendor with its shipping methods and line item ids. fromJSONObject gets a bean from
 * JsonBeanUtils and then fills both lists from their JSON arrays, and selectedShippingMethod later
 * picks one method out of the parsed list.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vendor
{
	String id;
	String name;
	List<ShippingMethod> shippingMethods;
	List<String> lineItemIds;

	public static Vendor fromJSONObject(JSONObject jsonObject) throws JSONException {

		Vendor vendor = JsonBeanUtils.convertJSONObjectToBean(jsonObject, Vendor.class);

		// Each array element is a wrapper object whose shipping_method entry holds the method, and
		// a missing wrapper key makes getJSONObject throw. The list is set even when the array is
		// empty.
		if (jsonObject.has("shipping_methods")) {
			List<ShippingMethod> shipMethods = new ArrayList<ShippingMethod>();
			JSONArray shipMethodsArray = jsonObject.getJSONArray("shipping_methods");
		    for (int x = 0; x < shipMethodsArray.length(); x++) {
		    	
		        JSONObject shippingMethodJson = shipMethodsArray.getJSONObject(x).getJSONObject("shipping_method");
		        ShippingMethod shippingMethod = JsonBeanUtils.convertJSONObjectToBean(shippingMethodJson, ShippingMethod.class);
		        shipMethods.add(shippingMethod);
		    }
			vendor.setShippingMethods(shipMethods);
		}

		// Unlike shipping methods, an empty line_item_ids array skips the setter and leaves the
		// field as the converter returned it.
		if (jsonObject.has("line_item_ids")) {
			List<String> strValues = new ArrayList<String>();
			JSONArray strValuesArray = jsonObject.getJSONArray("line_item_ids");
		    for (int x = 0; x < strValuesArray.length(); x++) {
		    	
		        String strValue = strValuesArray.getString(x);
		        strValues.add(strValue);
		    }
			
			if (strValues.size() > 0) {
				vendor.setLineItemIds(strValues);
			}
		}

		return vendor;
	}

	/**
	 * Returns the first method whose isSelected is true, else the first in the list, else null
	 * when the list is null or empty. For [A, B selected, C selected] it returns B; for [A, B]
	 * with none selected it returns A.
	 */
	public ShippingMethod selectedShippingMethod() {
		
		if (shippingMethods != null && shippingMethods.size() != 0) {
			
			for (ShippingMethod shipMethod : shippingMethods) {
				if (shipMethod.isSelected()) {
					return shipMethod;
				}
			}
			return shippingMethods.get(0);
		}
		
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ShippingMethod> getShippingMethods() {
		return shippingMethods;
	}

	public void setShippingMethods(List<ShippingMethod> shippingMethods) {
		this.shippingMethods = shippingMethods;
	}

	public List<String> getLineItemIds() {
		return lineItemIds;
	}

	public void setLineItemIds(List<String> lineItemIds) {
		this.lineItemIds = lineItemIds;
	}

    @Override
	public String toString() {
		// Shows how many line item ids there are, not the ids themselves.
		return String.format("%s: name:%s, lineItemIds:%s",
				getClass().getSimpleName(),
				name,
				((lineItemIds == null) ? ("null") : ((""+lineItemIds.size())))
		);
	}

}
