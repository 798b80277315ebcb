/*
 * Opens the Aviary FeatherActivity image editor on a given image URI and waits for its result. It
 * passes the ordinal of MegaPixels.Mp5 as the high-resolution output extra and turns off the
 * confirmation shown on exit without saving.
 */
package com.midevan.kidfolio.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.aviary.android.feather.headless.utils.MegaPixels;
import com.aviary.android.feather.sdk.FeatherActivity;

public class AviaryUtils {

	/**
	 * The caller's onActivityResult must compare against this request code to pick out the
	 * editor's result.
	 */
	public static final int AVIARY_RESULT = 7001;
	
	public static void startActivity(Activity aActivity, Uri aImageUri) {
        Intent newIntent = new Intent(aActivity, FeatherActivity.class);
        newIntent.setData(aImageUri);
        newIntent.putExtra( "output-hires-megapixels", MegaPixels.Mp5.ordinal() );
        newIntent.putExtra("hide-exit-unsave-confirmation", true);
        newIntent.putExtra( "extra-api-key-secret", "YOUR_AVIARY_API_SECRET" );
        aActivity.startActivityForResult( newIntent, AVIARY_RESULT );
	}
	
}
