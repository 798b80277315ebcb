/*
 * Extends Payment with PayPal email, transaction id and token, and for display renders only the
 * email under a localized label.
 */
package com.midevan.commerce.model;

import android.app.Activity;

import com.midevan.community.R;

/**
 * Represents a PayPal payment model entity.
 */
public class PaypalPayment extends Payment {
	
	String				paypalEmail;
	String				paypalTransactionId;
	String				paypalToken;
	
	
	@Override
	public String toMultilineString(Activity aActivity) {
		// Output is the label, a colon and newline, then the email and a newline; a null email
		// prints as the text null.
		StringBuffer zBuf = new StringBuffer();
		zBuf.append(aActivity.getString(R.string.paypal_email) + ":\n");
		zBuf.append(paypalEmail + "\n");
		
		return zBuf.toString();
	}
	
    // ////////////////////////////////////////////////////////////////////////
    // Accessor Methods
    // ////////////////////////////////////////////////////////////////////////
    public String getPaypalTransactionId() {
        return paypalTransactionId;
    }

    public void setPaypalTransactionId(String paypalTransactionId) {
        this.paypalTransactionId = paypalTransactionId;
    }


	public String getPaypalToken() {
		return paypalToken;
	}

	public void setPaypalToken(String paypalToken) {
		this.paypalToken = paypalToken;
	}


    
    public String getPaypalEmail() {
        return paypalEmail;
    }

    public void setPaypalEmail(String paypalEmail) {
        this.paypalEmail = paypalEmail;
    }
    

}
