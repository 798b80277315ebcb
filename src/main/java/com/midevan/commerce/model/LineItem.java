/*
 * Holds one order line (quantity, unfulfilled quantity, price, product and attributes) and builds
 * it from server JSON. fromJSONObject lets JsonBeanUtils fill the plain fields, then unwraps the
 * nested product and attribute array from their single-key wrappers and attaches them through the
 * setters.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineItem {

	String             id;
	int                quantity;
	int                quantityUnfulfilled;
	/**
	 * Set by fromJSONObject only when the JSON has a non-null product entry.
	 */
	Product            product;
	float              price;
	/**
	 * Set by fromJSONObject only when the JSON has a line_item_attributes key, so callers should
	 * expect null otherwise.
	 */
	List<LineItemAttribute> lineItemAttributes;
	
	// ////////////////////////////////////////////////////////////////////////
	// JSONObject Parsing Methods
	// ////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Build and return a new LineItem object from the passed JSONObject.
	 * 
	 * @param aJsonObject
	 * @return
	 * @throws JSONException
	 */
	public static LineItem fromJSONObject(JSONObject aJsonObject) throws JSONException {
		// The generic converter handles the scalar fields; product and attributes are set by hand
		// below because each arrives inside an extra keyed wrapper object.
		LineItem zLineItem = JsonBeanUtils.convertJSONObjectToBean(aJsonObject, LineItem.class);
		
		// Create and set associated Product if present
        if(aJsonObject.has("product") && !aJsonObject.isNull("product")) {
            JSONObject productJSON = aJsonObject.getJSONObject("product");
            // The value is double-wrapped, as {"product": {"product": {...}}}; only the inner
            // object is parsed, and a missing inner key throws JSONException.
            productJSON = productJSON.getJSONObject("product");
            
    		Product zProduct = Product.fromJSONObject(productJSON);
    		zLineItem.setProduct(zProduct);
        }
        
        // Create and set associated LineItemAttributes if present
        if(aJsonObject.has("line_item_attributes")) {
            List<LineItemAttribute> lineItemAtts = new ArrayList<LineItemAttribute>();
            // Unlike product, a null value here is not skipped, so getJSONArray throws
            // JSONException; an empty array gives an empty list rather than null.
            JSONArray lineItemAttributesArray = aJsonObject.getJSONArray("line_item_attributes");
            for (int i = 0; i < lineItemAttributesArray.length(); i++) {
                JSONObject lineItemAttributeJSON = lineItemAttributesArray.getJSONObject(i);
                // Each element is wrapped as {"line_item_attribute": {...}} and must be unwrapped
                // before bean conversion.
                lineItemAttributeJSON = lineItemAttributeJSON.getJSONObject("line_item_attribute");
                LineItemAttribute lineItemAttribute = JsonBeanUtils.convertJSONObjectToBean(lineItemAttributeJSON, LineItemAttribute.class);
                lineItemAtts.add(lineItemAttribute);
            }
            
            zLineItem.setLineItemAttributes(lineItemAtts);
        }
        
		return zLineItem;
		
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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantityUnfulfilled() {
        return quantityUnfulfilled;
    }

    public void setQuantityUnfulfilled(int quantityUnfulfilled) {
        this.quantityUnfulfilled = quantityUnfulfilled;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }


    public List<LineItemAttribute> getLineItemAttributes() {
        return lineItemAttributes;
    }

    public void setLineItemAttributes(List<LineItemAttribute> lineItemAttributes) {
        this.lineItemAttributes = lineItemAttributes;
    }


}
