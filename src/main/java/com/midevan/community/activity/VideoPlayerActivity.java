/*
 * Plays a video full screen from a URL passed in the intent and picks landscape or portrait from a
 * ratio also passed in the intent. startActivity packs both extras. onCreate reads them, sets the
 * orientation and full-screen window flags, then builds a VideoView with playback controls as the
 * whole content and starts playback at once.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.midevan.community.R;
import com.midevan.community.util.ViewUtils;

public class VideoPlayerActivity extends BaseActivity {

	public static final String INTENT_EXTRA_KEY__VIDEO_URL = "VideoUrl";
	public static final String INTENT_EXTRA_KEY__VIDEO_SCREEN_RATIO = "VideoRatio";
	
	protected String url;
	
	public static void startActivity(Context aContext, String aUrl, float aRatio) {
		Intent intent = new Intent(aContext, VideoPlayerActivity.class);
		
		intent.putExtra(INTENT_EXTRA_KEY__VIDEO_URL, aUrl);
		intent.putExtra(INTENT_EXTRA_KEY__VIDEO_SCREEN_RATIO, aRatio);
		
		aContext.startActivity(intent);
	}
	
	/**
	 * Launches the player with a fixed sample URL and ratio 1.5, which onCreate treats as
	 * landscape.
	 */
	public static void callVideoPlayerActivity(Context context) {
		String url = 
				"http://videos.example/encoded_videos/sample/original/sample.mp4";
		float ratio = 1.5f;
		
		startActivity(context, url, ratio);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ratio defaults to 1 when the extra is absent. The test is strictly greater than 1,
        // so 1.0 plays in portrait and 1.5 in landscape.
        float ratio = getIntent().getFloatExtra(INTENT_EXTRA_KEY__VIDEO_SCREEN_RATIO, 1);
        
        if (ratio > 1) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // The no-title feature must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        String url = getIntent().getStringExtra(INTENT_EXTRA_KEY__VIDEO_URL);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        VideoView videoHolder = new VideoView(this);
        videoHolder.setMediaController(new MediaController(this));
        setContentView(videoHolder);
        // The URL extra must be present, because Uri.parse does not accept null.
        videoHolder.setVideoURI(Uri.parse(url));
        videoHolder.requestFocus();
        // Playback starts right after the view is set as content. The VideoView begins playing
        // once its surface and the stream are ready.
        videoHolder.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
}
