package com.midevan.commerce.model;

import android.graphics.Bitmap;

/**
 * 
 *         Class represents a Product photo attachment upload request containing a reference to the
 *         ProductAttribute that should be updated.
 */
public class PhotoProductAttributeUploader {
	
	/**
	 * Holds the passed references as given, with no copies and no null checks.
	 */
	Order						order;
	Product						product;
	String						productAttributeId;
	String						lineItemId;
	
	/**
	 * The bitmap stays referenced for as long as this request object is reachable.
	 */
	Bitmap						image;	
	
	
	// ////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////	
	/**
	 * Constructor taking the required order, product, productAttributeId, lineItemId and image params.
	 * 
	 * @param aOrder
	 * @param aProduct
	 * @param aProductAttributeId
	 * @param aLineItemId
	 * @param aBitmap
	 */
	public PhotoProductAttributeUploader(Order aOrder, Product aProduct, String aProductAttributeId, String aLineItemId, Bitmap aBitmap) {
		// Every field is set once here. There are no setters, and nothing else in the class
		// reassigns them.
		order				= aOrder;
		product				= aProduct;
		productAttributeId	= aProductAttributeId;
		lineItemId			= aLineItemId;
		image				= aBitmap;
	}
	
	
    // ////////////////////////////////////////////////////////////////////////
    // Main Methods
    // ////////////////////////////////////////////////////////////////////////	
    void startUpload() {
    	// TODO
    }

}
