/*
 * Models an order and moves it to and from the server's JSON. fromJSONObject fills scalar fields
 * through JsonBeanUtils, then unwraps each nested array or object (line items, vendors, shipping
 * methods, vendor statuses, address, payment) from its single-key wrapper and hands it to that
 * type's parser. toJSON writes one of two shapes, the shipping-method id list or the scalar
 * summary, always under an "order" key. Vendors refer to line items by id, so the vendor filters
 * and lookups need lineItems and vendors set first, normally by parsing.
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
 * Represents an order model entity.
 */
public class Order {

	String					id;
	String 					number;
	String					status;
	Date					submittedAt;
	int						itemCount;
	float					itemTotal;
	float					shipTotal;
	float					taxTotal;
	float					savingsTotal;
	float					total;
	List<LineItem>			lineItems;
	Address					shipAddress;
	/**
	 * May hold a PaypalPayment when the parsed payment wrapper uses the paypal_payment key.
	 */
	Payment					payment;
	/**
	 * Parsing sets this only for a non-empty array, so an empty JSON array leaves it null.
	 */
	List<String>			shippingMethodIds;
	List<ShippingMethod>	shippingMethods;
	List<Vendor>			vendors;
    List<VendorOrderStatus>	vendorOrderStatuses;
	String					recipient;
	
    /**
     * Integer filter codes, separate from the string status field that isCancelled compares.
     */
    public static final int ORDER_STATUS_OPEN			= 0;
    public static final int ORDER_STATUS_COMPLETE		= 1;
    public static final int ORDER_STATUS_ALL			= 2;
	
	public static final String JSON_FIELD_SHIPPING_METHOD_IDS = "shipping_method_ids";
	
	/**
	 * Compared with status by isCancelled using exact, case-sensitive equality.
	 */
	public static final String STATUS_CANCELLED = "cancelled";
	
	/**
	 * Nested scan of every line item against every id the vendor lists, keeping lineItems order.
	 * Example: items [a, b, c] and vendor ids [c, b] give [b, c]. An id repeated in the vendor's
	 * list adds that item twice. lineItems and the vendor's id list must both be non-null.
	 */
	public List<LineItem> getLineItemsForVendor(Vendor aVendor) {
		
		List<LineItem> zLineItems = new ArrayList<LineItem>();
		for(LineItem zLineItem : this.lineItems) {
			for (String zItemId : aVendor.getLineItemIds()) {
				if(zLineItem.getId().equals(zItemId)) {
					zLineItems.add(zLineItem);
				}
			}
		}
		
		return zLineItems;
	}
	
	/**
	 * Same scan as getLineItemsForVendor but keeps only items with quantityUnfulfilled above zero.
	 * Example: items b (unfulfilled 2) and c (unfulfilled 0) with vendor ids [b, c] give [b].
	 */
	public List<LineItem> getLineItemsForVendorUnfulfilled(Vendor aVendor) {
		
		List<LineItem> zLineItems = new ArrayList<LineItem>();
		for(LineItem zLineItem : this.lineItems) {
			for (String zItemId : aVendor.getLineItemIds()) {
				if(zLineItem.getId().equals(zItemId) && zLineItem.getQuantityUnfulfilled() > 0) {
					zLineItems.add(zLineItem);
				}
			}
		}
		
		return zLineItems;
	}
	
	/**
	 * Copies just the count and the five money totals from anOrder; id, status, line items,
	 * address, payment and the rest of this order are left as they were.
	 */
	public void mergeTotals(Order anOrder) {
		setItemCount(anOrder.getItemCount());
		setItemTotal(anOrder.getItemTotal());
		setShipTotal(anOrder.getShipTotal());
		setTaxTotal(anOrder.getTaxTotal());
		setSavingsTotal(anOrder.getSavingsTotal());
		setTotal(anOrder.getTotal());
	}
	
	/**
	 * Always writes the full scalar summary, since a null param cannot select the shipping-method
	 * shape.
	 */
	public JSONObject toJSON() throws JSONException {
		return toJSON(null);
	}
	
	public JSONObject toJSON(String param) throws JSONException {
		JSONObject zEntityJSON = new JSONObject();
		zEntityJSON.put("id", this.getId());
		
		// The id-list shape is used only when param matches and shippingMethodIds is set; a null
		// list falls back to the full summary, which carries no shipping method ids.
		if(param != null && param.equals(JSON_FIELD_SHIPPING_METHOD_IDS) && this.shippingMethodIds != null) {
			JSONArray zShippingMethodJSONs = new JSONArray();
			for(String shippingMethodId : this.shippingMethodIds) {
				zShippingMethodJSONs.put(shippingMethodId);
			}
			zEntityJSON.put(JSON_FIELD_SHIPPING_METHOD_IDS, zShippingMethodJSONs);
		}
		else {
			zEntityJSON.put("number", this.number);
			zEntityJSON.put("status", this.status);
			zEntityJSON.put("item_count", this.itemCount);
			zEntityJSON.put("item_total", this.itemTotal);
			zEntityJSON.put("ship_total", this.shipTotal);
			zEntityJSON.put("tax_total", this.taxTotal);
			zEntityJSON.put("savings_total", this.savingsTotal);
			zEntityJSON.put("total", this.total);
			zEntityJSON.put("recipient", this.recipient);
			// submittedAt is put as a Date object, not as a formatted string.
			zEntityJSON.put("submitted_at", this.submittedAt);
		}
		
        // Both shapes end up as {"order": {...}}, with id always present inside.
        JSONObject zJSON = new JSONObject();
        zJSON.put("order", zEntityJSON);
		
        return zJSON;
	}

	// ////////////////////////////////////////////////////////////////////////
	// JSONObject Parsing Methods
	// ////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Build and return a new Order object from the passed JSONObject.
	 * 
	 * @param aJsonObject
	 * @return
	 * @throws JSONException
	 */
	public static Order fromJSONObject(JSONObject aJsonObject) throws JSONException {
		// Scalar fields come from the generic converter; each block below handles one nested key
		// and leaves its field unset when the key is absent.
		Order zOrder = JsonBeanUtils.convertJSONObjectToBean(aJsonObject, Order.class);
		
		// Create and set associated LineItems if present
        if(aJsonObject.has("line_items")) {
            List<LineItem> lineItems = new ArrayList<LineItem>();
            JSONArray lineItemsArray = aJsonObject.getJSONArray("line_items");
            for (int i = 0; i < lineItemsArray.length(); i++) {
                JSONObject lineItemJSON = lineItemsArray.getJSONObject(i);
                // Each element is wrapped as {"line_item": {...}}; LineItem.fromJSONObject then
                // unwraps its own product and attributes.
                lineItemJSON = lineItemJSON.getJSONObject("line_item");
                LineItem lineItem = LineItem.fromJSONObject(lineItemJSON);
                lineItems.add(lineItem);
            }
            
            zOrder.setLineItems(lineItems);
        }	
		
        
        // Vendors arrive wrapped as {"vendor": {...}}; their line item ids are what
        // getLineItemsForVendor matches against lineItems.
        if(aJsonObject.has("vendors")) {
            List<Vendor> vendors = new ArrayList<Vendor>();
            JSONArray vendorsArray = aJsonObject.getJSONArray("vendors");
            for (int i = 0; i < vendorsArray.length(); i++) {
                JSONObject vendorJSON = vendorsArray.getJSONObject(i);
                vendorJSON = vendorJSON.getJSONObject("vendor");
                Vendor vendor = Vendor.fromJSONObject(vendorJSON);
                vendors.add(vendor);
            }
            
            zOrder.setVendors(vendors);
        }
        
        // Elements are read as strings, so the ids stay text even if the server sends numbers.
        if(aJsonObject.has("shipping_method_ids")) {
            List<String> strValues = new ArrayList<String>();
            JSONArray strValuesArray = aJsonObject.getJSONArray("shipping_method_ids");
            for (int i = 0; i < strValuesArray.length(); i++) {
                String strValue = strValuesArray.getString(i);
                strValues.add(strValue);
            }
            
            // An empty array is not stored, keeping shippingMethodIds null so toJSON does not
            // select the id-list shape.
            if(strValues.size() > 0) {
            	zOrder.setShippingMethodIds(strValues);
            }
        }
		
      // Each element is wrapped as {"shipping_method": {...}}; an empty array still sets an empty
      // list, unlike the id list above.
      if(aJsonObject.has("shipping_methods")) {
          List<ShippingMethod> items = new ArrayList<ShippingMethod>();
          JSONArray itemsArray = aJsonObject.getJSONArray("shipping_methods");
          for (int i = 0; i < itemsArray.length(); i++) {
              JSONObject itemJSON = itemsArray.getJSONObject(i);
              itemJSON = itemJSON.getJSONObject("shipping_method");
              ShippingMethod shippingMethod = ShippingMethod.fromJSONObject(itemJSON);
              items.add(shippingMethod);
          }
          
          zOrder.setShippingMethods(items);
      }
      
      // Each element is wrapped as {"vendor_order_status": {...}}; present-but-null values throw
      // here, as for the other arrays.
      if(aJsonObject.has("vendor_order_statuses")) {
          List<VendorOrderStatus> items = new ArrayList<VendorOrderStatus>();
          JSONArray itemsArray = aJsonObject.getJSONArray("vendor_order_statuses");
          for (int i = 0; i < itemsArray.length(); i++) {
              JSONObject itemJSON = itemsArray.getJSONObject(i);
              itemJSON = itemJSON.getJSONObject("vendor_order_status");
              VendorOrderStatus vendorOrderStatus = VendorOrderStatus.fromJSONObject(itemJSON);
              items.add(vendorOrderStatus);
          }
          
          zOrder.setVendorOrderStatuses(items);
      }
		
      // Null-checked like payment; the inner {"address": {...}} object goes straight to the bean
      // converter with no dedicated parser.
      if(aJsonObject.has("ship_address") && !aJsonObject.isNull("ship_address")) {
          JSONObject shipAddressJSON = aJsonObject.getJSONObject("ship_address");
          shipAddressJSON = shipAddressJSON.getJSONObject("address");
          Address shipAddress = JsonBeanUtils.convertJSONObjectToBean(shipAddressJSON, Address.class);
          zOrder.setShipAddress(shipAddress);
      }
      
      // The key inside the wrapper picks the type: "payment" goes to Payment.fromJSONObject,
      // "paypal_payment" becomes a PaypalPayment through bean conversion, and any other key leaves
      // payment unset.
      if(aJsonObject.has("payment") && !aJsonObject.isNull("payment")) {
          Payment payment = null;
          JSONObject paymentParentJSON = aJsonObject.getJSONObject("payment");
          if(paymentParentJSON.has("payment")) {
              JSONObject paymentJSON = paymentParentJSON.getJSONObject("payment");
              payment = Payment.fromJSONObject(paymentJSON);
              zOrder.setPayment(payment);
          } else if(paymentParentJSON.has("paypal_payment")) {
              JSONObject paymentJSON = paymentParentJSON.getJSONObject("paypal_payment");
              PaypalPayment paypalPayment = JsonBeanUtils.convertJSONObjectToBean(paymentJSON, PaypalPayment.class);
              zOrder.setPayment(paypalPayment);
          }
          

       }
		
		// Fields whose keys were missing stay as the converter left them, so nested lists may be
		// null.
		return zOrder;
		
	}
	
	
    // ////////////////////////////////////////////////////////////////////////
    // Accessor Methods
    // ////////////////////////////////////////////////////////////////////////
	public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<LineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public float getItemTotal() {
        return itemTotal;
    }

    public void setItemTotal(float itemTotal) {
        this.itemTotal = itemTotal;
    }

    public float getShipTotal() {
        return shipTotal;
    }

    public void setShipTotal(float shipTotal) {
        this.shipTotal = shipTotal;
    }

    public float getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(float taxTotal) {
        this.taxTotal = taxTotal;
    }

    public float getSavingsTotal() {
        return savingsTotal;
    }

    public void setSavingsTotal(float savingsTotal) {
        this.savingsTotal = savingsTotal;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

	public Address getShipAddress() {
		return shipAddress;
	}

	public void setShipAddress(Address aShipAddress) {
		this.shipAddress = aShipAddress;
	}

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

	public List<Vendor> getVendors() {
		return vendors;
	}

	public void setVendors(List<Vendor> vendors) {
		this.vendors = vendors;
	}

	public List<String> getShippingMethodIds() {
		return shippingMethodIds;
	}

	public void setShippingMethodIds(List<String> shippingMethodIds) {
		this.shippingMethodIds = shippingMethodIds;
	}

    public List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    public void setShippingMethods(List<ShippingMethod> shippingMethods) {
        this.shippingMethods = shippingMethods;
    }


    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }


    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public List<VendorOrderStatus> getVendorOrderStatuses() {
        return vendorOrderStatuses;
    }

    public void setVendorOrderStatuses(List<VendorOrderStatus> vendorOrderStatuses) {
        this.vendorOrderStatuses = vendorOrderStatuses;
    }


    public Date getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Find and Helper Methods
    // ////////////////////////////////////////////////////////////////////////
    /**
     * Return the Vendor object with the id that matches aVendorId. Throw an exception if not found.
     * @param aVendorId
     * @return
     */
    public Vendor getVendor(String aVendorId) throws Exception {
        // Linear scan where the first id match wins; vendors must be set, and a miss throws rather
        // than returning null.
        for(Vendor zVendor: this.getVendors()) {
            if(zVendor.getId().equals(aVendorId)) {
                return zVendor;
            }
        }
        
        throw new Exception("Order: Vendor not found: " + aVendorId);
    }
    
    
    /**
     * Return the LineItem object with the id that matches aLineItemId. Throw an exception if not found.
     * @param aLineItemId
     * @return
     */
    public LineItem getLineItem(String aLineItemId) throws Exception {
        // Linear scan over lineItems, first id match wins; a miss throws a plain Exception naming
        // the id.
        for(LineItem zLineItem: this.getLineItems()) {
            if(zLineItem.getId().equals(aLineItemId)) {
                return zLineItem;
            }
        }
        
        throw new Exception("Order: Line Item not found: " + aLineItemId);
    }
    
    
    /**
     * Returns true if the status attribute is set to cancelled.
     * @return
     */
    public boolean isCancelled() {
    	// The constant is the receiver so a null status yields false instead of throwing.
    	return STATUS_CANCELLED.equals(getStatus());
    }

}
