/*
 * A title-less dialog that shows a title and web content, and dismisses when its OK button is
 * tapped. The constructor used decides which of title, asset file name, body text, button text and
 * URL are set. onCreate reads those fields once to build the view, so setters called after the
 * first show don't change what is displayed. Content comes from a file under assets/html when a
 * file name is given, otherwise from the URL, and otherwise from the body text.
 */
package com.midevan.community.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.TermsOfUseUtils;

public class CustomPopupDialog extends Dialog {

	private Activity activity;
	private String title;
	private String htmlFilename;
	private String bodyText;
	private String buttonText;
	private String url;

	public CustomPopupDialog(Activity activity, String title, String htmlFilename) {
		super(activity);
		this.activity = activity;
		this.title = title;
		this.htmlFilename = htmlFilename;
	}

	/**
	 * bodyText is shown only when htmlFilename is null, because the asset file takes precedence in
	 * onCreate.
	 */
	public CustomPopupDialog(Activity activity, String title, String htmlFilename, String bodyText) {
		super(activity);
		this.activity = activity;
		this.title = title;
		this.htmlFilename = htmlFilename;
		this.bodyText = bodyText;
	}

	public CustomPopupDialog(Activity activity, String title, String buttonText, String url, String htmlFilename) {
		super(activity);
		this.activity = activity;
		this.title = title;
		this.buttonText = buttonText;
		this.htmlFilename = htmlFilename;
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView; requesting a window feature after the content is
		// set throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.community_custom_popup);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);
		final WebView webView = (WebView) findViewById(R.id.popup_web_view);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// With both a URL and a file name, the asset file is shown whether or not the device is
		// online, because the next branch loads the same file.
		if (url != null && htmlFilename != null && InternetUtils.isInternetAvailable(activity)) {
			webView.loadUrl("file:///android_asset/html/" + htmlFilename);

			boolean loadFromServer = false;
			if (loadFromServer) {
				new AsyncTask<Void, String, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return ApiProxy.Http.getAsString(url);
					}

					@Override
					protected void onPostExecute(String html) {
						super.onPostExecute(html);

						webView.loadData(html, "text/html", "utf-8");
					}
				}.execute();
			}
		} else if (htmlFilename != null) {
			webView.loadUrl("file:///android_asset/html/" + htmlFilename);
		} else if (url != null) {
			webView.loadUrl(url);
		} else if (bodyText != null) {
			// Body text is loaded as plain text, so any markup in it is displayed literally.
			webView.loadData(bodyText, "text/plain", "UTF-8");
		}

		Button okButton = (Button) findViewById(R.id.ok_btn);
		// Custom button text also switches the text color to black; without it, the layout's own
		// text and color stay.
		if (buttonText != null) {
			okButton.setTextColor(Color.BLACK);
			okButton.setText(buttonText);
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Agreement is recorded only when the title is exactly "Terms of Use"; any other
				// title, or null, just dismisses the dialog.
				if (title != null && title.equals("Terms of Use")) {
					TermsOfUseUtils.agreedToTermsOfUse(activity);
				}

				dismiss();
			}
		});
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHtmlFilename() {
		return htmlFilename;
	}

	public void setHtmlFilename(String htmlFilename) {
		this.htmlFilename = htmlFilename;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
