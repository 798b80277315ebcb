/*
 * Holds one product attribute definition and builds it from a JSON object. fromJSONObject first
 * gets a bean from JsonBeanUtils, then reads is_required and the three permitted-value arrays
 * itself and stores them through the setters. The other members only get and set fields, and the
 * four int constants name the codes fieldType is compared against.
 */
package com.midevan.commerce.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAttribute
{
	/**
	 * Codes 0 to 3 for fieldType; nothing in this class checks that fieldType holds one of them.
	 */
	public static final int PRODUCT_ATTRIBUTE_FIELD_TYPE_STRING = 0;
	public static final int PRODUCT_ATTRIBUTE_FIELD_TYPE_PHOTO = 1;
	public static final int PRODUCT_ATTRIBUTE_FIELD_TYPE_STRING_ENUMERATION = 2;
	public static final int PRODUCT_ATTRIBUTE_FIELD_TYPE_PHOTO_ENUMERATION = 3;
	
	String id;
	int fieldType;
	String name;
	int maxStringValueLength;
	List<String> permittedStringValues;
	List<String> permittedPhotoUrls;
	List<String> permittedPhotoIds;
	boolean isRequired;

	public ProductAttribute() {
	}

	public static ProductAttribute fromJSONObject(JSONObject jsonObject) throws JSONException {

		ProductAttribute productAttribute = JsonBeanUtils.convertJSONObjectToBean(jsonObject, ProductAttribute.class);

		// is_required may come as integer 1 or boolean true. Each try uses one accessor, and when
		// the value has the other form that accessor throws and the empty catch moves on. Neither
		// branch sets false, so any other value leaves isRequired as the converter returned it.
		try {
			if (jsonObject.has("is_required") && jsonObject.getInt("is_required") == 1) {
				productAttribute.setRequired(true);
			}
		} catch (Throwable t) {}

		try {
			if (jsonObject.has("is_required") && jsonObject.getBoolean("is_required")) {
				productAttribute.setRequired(true);
			}
		} catch (Throwable t) {}

		// The array is read only when the key exists and is not JSON null, and getString throws
		// JSONException on an element it cannot return as a string. An empty array skips the
		// setter, so the field keeps whatever the converter returned rather than becoming an empty
		// list.
		if (jsonObject.has("permitted_string_values") && !jsonObject.isNull("permitted_string_values")) {
			List<String> strValues = new ArrayList<String>();
			JSONArray strValuesArray = jsonObject.getJSONArray("permitted_string_values");
		    for (int x = 0; x < strValuesArray.length(); x++) {
		    	
		        String strValue = strValuesArray.getString(x);
		        strValues.add(strValue);
		    }
			
			if (strValues.size() > 0) {
				productAttribute.setPermittedStringValues(strValues);
			}
		}

		// Same rules as permitted_string_values, applied to photo URLs.
		if (jsonObject.has("permitted_photo_urls") && !jsonObject.isNull("permitted_photo_urls")) {
			List<String> strValues = new ArrayList<String>();
			JSONArray strValuesArray = jsonObject.getJSONArray("permitted_photo_urls");
		    for (int x = 0; x < strValuesArray.length(); x++) {
		    	
		        String strValue = strValuesArray.getString(x);
		        strValues.add(strValue);
		    }
			
			if (strValues.size() > 0) {
				productAttribute.setPermittedPhotoUrls(strValues);
			}
		}

		// Same again for photo ids: [] leaves permittedPhotoIds as it was, while ["a"] replaces it
		// with a one-element list.
		if (jsonObject.has("permitted_photo_ids") && !jsonObject.isNull("permitted_photo_ids")) {
			List<String> strValues = new ArrayList<String>();
			JSONArray strValuesArray = jsonObject.getJSONArray("permitted_photo_ids");
		    for (int x = 0; x < strValuesArray.length(); x++) {
		    	
		        String strValue = strValuesArray.getString(x);
		        strValues.add(strValue);
		    }
			
			if (strValues.size() > 0) {
				productAttribute.setPermittedPhotoIds(strValues);
			}
		}
		
		return productAttribute;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxStringValueLength() {
		return maxStringValueLength;
	}

	public void setMaxStringValueLength(int maxStringValueLength) {
		this.maxStringValueLength = maxStringValueLength;
	}

	public List<String> getPermittedStringValues() {
		return permittedStringValues;
	}

	public void setPermittedStringValues(List<String> permittedStringValues) {
		this.permittedStringValues = permittedStringValues;
	}

	public List<String> getPermittedPhotoUrls() {
		return permittedPhotoUrls;
	}

	public void setPermittedPhotoUrls(List<String> permittedPhotoUrls) {
		this.permittedPhotoUrls = permittedPhotoUrls;
	}

	public List<String> getPermittedPhotoIds() {
		return permittedPhotoIds;
	}

	public void setPermittedPhotoIds(List<String> permittedPhotoIds) {
		this.permittedPhotoIds = permittedPhotoIds;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

}
