package com.midevan.commerce.model;

import android.app.Activity;

import com.midevan.community.R;
import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONObject;

/**
 * A card payment method on an order: who holds the card, its type, last four digits and zip.
 * PaypalPayment is the PayPal variant.
 */
public class Payment {

	String	cardholderName;
	String	cardType;
	String	last4;
	String	zipCode;

	public static Payment fromJSONObject(JSONObject aJsonObject) {
		return JsonBeanUtils.convertJSONObjectToBean(aJsonObject, Payment.class);
	}

	public String toMultilineString(Activity aActivity) {
		StringBuffer zBuf = new StringBuffer();
		zBuf.append(cardholderName + "\n");
		zBuf.append(aActivity.getString(R.string.billing_card_ending, cardType != null ? cardType : "", last4) + "\n");
		zBuf.append(aActivity.getString(R.string.billing_zip_colon, zipCode) + "\n");
		return zBuf.toString();
	}

	public void setCardholderName(String cardholderName) { this.cardholderName = cardholderName; }
	public void setCardType(String cardType) { this.cardType = cardType; }
	public void setLast4(String last4) { this.last4 = last4; }
	public void setZipCode(String zipCode) { this.zipCode = zipCode; }
}
