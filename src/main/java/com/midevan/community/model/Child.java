/*
 * Holds one child record and converts it to and from JSON. fromJSON lets JsonBeanUtils fill the
 * bean generically, then parses birth_date itself with a fixed pattern; toJSONObject writes a
 * chosen subset of fields back under snake_case keys. Both directions use the same date pattern,
 * so a birth date written by toJSONObject can be read back by fromJSON.
 */
package com.midevan.community.model;

import android.net.Uri;
import android.util.Log;

import com.midevan.community.util.JsonBeanUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Child {
	
	private static final String TAG = "Child";
	/*
	 * JSON
	 */
	public static final String JSON_KEY = "child";

	public static final String JSON_BIRTH_DATE = "birth_date";
	
	/**
	 * These are the codes stored in gender; a child whose gender was never set reads as 0, which
	 * equals GENDER_FEMALE.
	 */
	public static final int GENDER_FEMALE = 0;
	public static final int GENDER_MALE = 1;
	
	String id;
	
	String firstName;
	
	String middleName;
	
	String lastName;
	
	Date birthDate;
	
	int gender;
	
	long updatedAt;
	
	String pdfHash;
	
	String thumbUrl;
	
	Uri imageUri;
	
	List<User> parents;
	
	String imageFilename;
	
	public Child() {}
	
	public static Child fromJSON(JSONObject aJSONObject) {
		Child child = JsonBeanUtils.convertJSONObjectToBean(aJSONObject, Child.class);

		// custom initializers
		try {
			// Only a present, non-null birth_date is parsed; a parse or read failure is logged and
			// the child is still returned.
			if(JsonBeanUtils.hasNotNull(aJSONObject, JSON_BIRTH_DATE)) {
				String dobString = aJSONObject.getString(JSON_BIRTH_DATE);
			   	// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
			   	// thread-safe; it parses in the device's default time zone.
			   	SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				child.setBirthDate(parser.parse(dobString));
			}
			
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return child;
	}
	
	/**
	 * Writes id, the three names, gender, thumb_url, updated_at and, when set, birth_date;
	 * pdfHash, imageUri, parents and imageFilename are not written. Returns null if any put
	 * throws.
	 */
	public JSONObject toJSONObject () {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("id", this.id);
			obj.put("first_name", this.firstName);
			obj.put("middle_name", this.middleName);
			obj.put("last_name", this.lastName);
			// A null birthDate leaves the key out entirely rather than writing a null value.
			if(this.birthDate != null) {
		    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				obj.put(JSON_BIRTH_DATE, formatter.format(this.birthDate));
			}
			// Gender goes out as its int code, 0 for female or 1 for male.
			obj.put("gender", this.gender);
			obj.put("thumb_url", this.thumbUrl);
			obj.put("updated_at", this.updatedAt);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			obj = null;
		}  
		return obj;
	}

	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public List<User> getParents() {
		return parents;
	}

	public void setParents(List<User> parents) {
		this.parents = parents;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getPdfHash() {
		return pdfHash;
	}

	public void setPdfHash(String pdfHash) {
		this.pdfHash = pdfHash;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}

}
