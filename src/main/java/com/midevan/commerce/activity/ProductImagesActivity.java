/*
 * Shows a product's images as a row of thumbnails plus one large, zoomable image in a WebView. The
 * product is passed through application-wide static storage keyed by the Product class name, not
 * through intent extras. callProductImagesActivity must store it before the activity reads it in
 * initViews. Showing a large image reads the image's pixel size over the network on a background
 * thread and computes a zoom that fits the screen. It then loads a small HTML page into the
 * WebView on the UI thread. Tapping a thumbnail repeats that path for its URL.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midevan.commerce.model.Product;
import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ProductImagesActivity extends CommerceBaseActivity {

	private Product mProduct;
	private WebView mWebView;
	
	/**
	 * Each call overwrites the product stored under the same key; the activity shows whatever is
	 * stored when it builds its views.
	 */
	public static void callProductImagesActivity(Activity aActivity, Product aProduct) {

		((StaticStorage)aActivity.getApplication()).setStatic(Product.class.getName(), aProduct);
		Intent intent = new Intent(aActivity, ProductImagesActivity.class );  
		aActivity.startActivity(intent);  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.commerce_product_images);
		AnalyticsUtils.logEvent("Store/Product/ImageZoom", "product_detail_image_zoom");
		initViews();
	}
	
	@Override
	protected void initViews() {		
		
		super.initViews();
		
		// The stored value must be a Product, or this cast fails.
		mProduct = (Product)((StaticStorage)getApplication()).getStatic(Product.class.getName());
		
		LinearLayout productThumbnailsLinearLayout = (LinearLayout)findViewById(R.id.product_images_horizontal_ll);
		// One thumbnail per image URL, in list order.
		for (String imageURL : mProduct.getImages()) { 
				
			View featuredItemView = getThumbnailView(imageURL, productThumbnailsLinearLayout);
		    productThumbnailsLinearLayout.addView(featuredItemView);
		}
		
		mWebView = (WebView)findViewById( R.id.product_image_web_view);
		
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setSupportZoom(true);
		// The first large image comes from getImage, separately from the thumbnail list.
		updateLargeImageHTML(mProduct.getImage());
	}
	
	protected void updateLargeImageHTML(final String imageURL) {
		// The network read happens in doInBackground, and the WebView is only touched in
		// onPostExecute on the UI thread.
		new AsyncTask<Void,Void,String>() {
		
			@Override
		    protected String doInBackground(Void... params) {
		        return updateLargeImageHTMLimpl(imageURL);
		    }
			
		    @Override
		    protected void onPostExecute(String html) {
		    	mWebView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
			}
		}.execute();
	}
	protected String updateLargeImageHTMLimpl(String imageURL) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screen size in density-independent pixels; for example, 1080 px at density 3.0 gives
		// 360.
		int S_screenWidth = (int) (metrics.widthPixels / metrics.density);
		int S_screenHeight = (int) (metrics.heightPixels / metrics.density);
		int[] S_imageWH;
		try {
			// On any failure, the screen size stands in for the image size, which gives ratios of
			// 1 and 0.75 and a zoom of 75.
			S_imageWH = getWH(imageURL);	// can throw MalformedURLException, or IOException
		} catch (Exception e) {
			S_imageWH = new int[]{S_screenWidth,S_screenHeight};
		}
		// The image fits the full width and three quarters of the height. Example: a 360x640
		// screen and a 1200x800 image give 0.3 and 0.6, so the zoom is 30.
		float S_ratioW = (float)S_screenWidth / (float)S_imageWH[0];
		float S_ratioH = ((float)S_screenHeight * 0.75f) / (float)S_imageWH[1];
		float S_ratio = Math.min(S_ratioW, S_ratioH);
		int S_Zoom = (int)(S_ratio * 100);
		// The URL is HTML-encoded before being placed in the src attribute; %% writes a literal
		// percent sign.
		String html = String.format("<head><meta name='viewport' content='width=device-width, user-scalable=yes' /></head>"+
		"<body ><img src='%s' style='zoom:%d%%; horizontal-align:middle' /></body>", TextUtils.htmlEncode(imageURL), S_Zoom);
		return html;
	}
		
	/**
	 * Decodes only the bounds, so no pixels are allocated. The stream is closed even if decoding
	 * throws. Non-positive sizes are rejected so the zoom ratios stay finite.
	 */
	private int[] getWH(String imageURL) throws Exception {
		URL url = new URL(imageURL);
	    InputStream inputStream = url.openStream();
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inJustDecodeBounds = true;
	    try {
	    	BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
	    } finally {
	    	inputStream.close();
	    }
	    if (bitmapOptions.outWidth <= 0 || bitmapOptions.outHeight <= 0) {
	    	throw new IOException("Image size could not be read");
	    }
	    //outWidth and outHeight are available now
	    return new int[]{bitmapOptions.outWidth, bitmapOptions.outHeight};
	}
	
	/**
	 * The parent is passed so layout params apply, but the view is not attached here; the caller
	 * adds it.
	 */
	public View getThumbnailView(String imageURL,ViewGroup parent) {
		//inflate the thumbnail image view
		ImageView thumbnailImageView = (ImageView)getLayoutInflater().inflate(R.layout.commerce_product_images_gallery_item, parent, false);
		//set the on click listener
		thumbnailImageView.setOnClickListener(createThumbnailOnClickListener(imageURL));
		//set the fetched image in the async task
		CommonLib.ImageViewUtils.setViewImage(this, thumbnailImageView, imageURL);
		return thumbnailImageView;
	}

	/**
	 * Each listener captures its own URL, so every thumbnail reloads its own image.
	 */
	protected View.OnClickListener createThumbnailOnClickListener(final String imageURL) { 
		return new View.OnClickListener() 
        { 
            public void onClick(View v) { 
            	updateLargeImageHTML(imageURL);
            } 
        };  
    }
	
	
}
