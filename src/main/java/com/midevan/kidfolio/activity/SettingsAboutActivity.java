/*
 * About screen: shows the app name, the version and whether video is supported, and offers buttons
 * for the FAQ page, a support email, the website, the terms of use, the privacy policy and
 * resetting help popups. onCreate binds every button to onClick, which logs an analytics event
 * named from EVENTID before acting.
 */
package com.midevan.kidfolio.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.HelpPopup;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.TermsOfUseUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.util.KidfolioCache;

public class SettingsAboutActivity extends BaseKidfolioActivity implements View.OnClickListener{
	
	TextView 	title = null;
	TextView	tvAppName = null;
	Button 		goToFAQ = null; 
	Button 		goToSendEmail = null;
	Button 		goToSite = null;
	Button 		goToDisclaimer = null;
	Button 		goToPrivacyPolicy = null;
	TextView versionNumberTextView;
	TextView capabilitiesTextView;
	Button aboutResetHelpButton = null;

	/**
	 * Prefix for every analytics event from this screen; eventId appends the action name.
	 */
	private static final String EVENTID = "Settings/About";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logged on every onCreate, including recreation after a configuration change.
		AnalyticsUtils.logEvent(EVENTID);
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.about);	
		
		title = (TextView)findViewById(R.id.tv_title);		
		tvAppName = (TextView)findViewById(R.id.tv_app_name);
		tvAppName.setText(SlipConfig.getApplicationName());
		goToFAQ = (Button)findViewById(R.id.goToFAQ);
		goToSendEmail = (Button)findViewById(R.id.goToSendEmail);
		aboutResetHelpButton = (Button)findViewById(R.id.aboutResetHelp);
		goToSite = (Button)findViewById(R.id.goToSite);
		goToDisclaimer = (Button)findViewById(R.id.goToDisclaimer);
		goToPrivacyPolicy = (Button)findViewById(R.id.goToPrivacyPolicy);
		versionNumberTextView = (TextView)findViewById(R.id.version_number_text_view);
		capabilitiesTextView = (TextView)findViewById(R.id.capabilities_text_view);
		
		goToFAQ.setOnClickListener(this);
		goToSendEmail.setOnClickListener(this);
		aboutResetHelpButton.setOnClickListener(this);
		goToSite.setOnClickListener(this);
		goToDisclaimer.setOnClickListener(this);
		goToPrivacyPolicy.setOnClickListener(this);		
		updateVersionNumberAndCapabilities();
    }
	
    /**
     * If any step throws, including the package lookup, the error is logged under the tag "About"
     * and the lines after it are skipped, so a failed version lookup also leaves the capabilities
     * text unset. A null versionName skips only the version text.
     */
    protected void updateVersionNumberAndCapabilities() {
		try{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			String versionNumber = pinfo.versionName;
	    	if ( versionNumber != null )
	    		versionNumberTextView.setText("v" + versionNumber + " by Sample Studio");
	    	String supportsVideoText = KidfolioCache.supportsVideo() ? getString(R.string.yes) : getString(R.string.no);
	    	capabilitiesTextView.setText(String.format(getString(R.string.aboutSupportsVideo),supportsVideoText));
		}
		catch(PackageManager.NameNotFoundException nnfe){
			Log.e("About", nnfe.getMessage(), nnfe);
		}
		catch( Exception e ) {
			Log.e("About", e.getMessage(), e);
		}
   }


	public void onClick(View v) {
		// Buttons are matched by reference in separate ifs; since they are distinct views, at most
		// one branch runs per tap.
		if(v == goToFAQ)	{
			AnalyticsUtils.logEvent(eventId("FAQ"));
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SlipConfig.getFAQPage())));
		}
		if(v == aboutResetHelpButton) {
			AnalyticsUtils.logEvent(eventId("Help Reset"));
			// Clears the record of shown help popups, then confirms in a dialog so the user knows
			// they will appear again.
			HelpPopup.reset(this);
			Utils.ThemeAlertDialog.showInfo(this, R.string.aboutResetHelpConfirmationText);
		}
		if(v == goToSendEmail)	{
			AnalyticsUtils.logEvent(eventId("Email"));
			sendEmail();
		}
		if(v == goToSite)	{
			AnalyticsUtils.logEvent(eventId("Site"));
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-studio.example")));
		}
		if(v == goToDisclaimer)	{
			AnalyticsUtils.logEvent(eventId("Terms of Use"));
			TermsOfUseUtils.showTermsOfUse(this);			
		}
		if(v == goToPrivacyPolicy)	{
			AnalyticsUtils.logEvent(eventId("Privacy Policy"));
			TermsOfUseUtils.showPrivacyPolicy(this);			
		}
	 }	
	
	public void sendEmail()
	{
	    // One recipient, taken from a string resource, with a fixed subject and no body.
	    String[] emailTo = { getString(R.string.support_email) };
	    String emailSubject = "Kidfolio Feedback";
	    String emailBody = null;

	    SystemServices.Email.send(this, emailSubject, emailBody, emailTo);
	}	
	
	/**
	 * Builds names such as eventId("FAQ") → "Settings/About: FAQ".
	 */
	private static String eventId(String eventId) {
		return EVENTID + ": " + eventId;
	}
}
