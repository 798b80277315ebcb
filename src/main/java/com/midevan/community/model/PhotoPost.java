package com.midevan.community.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post whose JSON is stored under "photo_post". The image to upload is given as a file name, a
 * content Uri or a bitmap; the last two are not serialized.
 */
public class PhotoPost extends Post
{
	private static final long serialVersionUID = 1L;

	public static final String JSON_KEY = "photo_post";

	String photoUrl;
	String thumbUrl;
	String imageFilename;
	transient Uri imageUri;
	transient Bitmap imageBitmap;
	transient Object holder;

	public static PhotoPost fromJSONObject(JSONObject json) throws JSONException
	{
		return JsonBeanUtils.convertJSONObjectToBean(json, PhotoPost.class);
	}

	@Override
	public String getJsonKeyName() { return JSON_KEY; }

	@Override
	public String getPostType() { return "PhotoPost"; }

	public String getPhotoUrl() { return photoUrl; }
	public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
	public String getThumbUrl() { return thumbUrl; }
	public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }
	public String getImageFilename() { return imageFilename; }
	public void setImageFilename(String imageFilename) { this.imageFilename = imageFilename; }
	public Uri getImageUri() { return imageUri; }
	public void setImageUri(Uri imageUri) { this.imageUri = imageUri; }
	public Bitmap getImageBitmap() { return imageBitmap; }
	public void setImageBitmap(Bitmap imageBitmap) { this.imageBitmap = imageBitmap; }
	public Object getHolder() { return holder; }
}
