/*
 * Lets the user switch local notifications on or off and pick their time of day, storing both
 * through KidfolioNotificationInfo and calling KidfolioNotificationUtils.reschedule after each
 * change. onCreate finds the views, loads the stored values into them, then shows a one-time
 * explanation dialog. User edits arrive through onClick for the checkbox and onTimeChanged for the
 * picker. While stored values are loaded into the picker, a do-nothing listener is swapped in so
 * that loading neither saves nor reschedules.
 */
package com.midevan.kidfolio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.model.settings.Settings;
import com.midevan.kidfolio.util.notification.KidfolioNotificationInfo;
import com.midevan.kidfolio.util.notification.KidfolioNotificationUtils;

public class NotificationActivity extends BaseKidfolioActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener
{
	private final static String EVENTID = "Settings/Local Notifications";

	private CheckBox mEnabledCheckbox;
	private LinearLayout mTimeOfDayContainer;
	private TimePicker mTimeOfDayPicker;

	/**
	 * Installed on the picker only while values are loaded, so programmatic time changes are not
	 * stored back or rescheduled.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener()
	{
		@Override
		public void onTimeChanged(TimePicker aTimePicker, int aHour, int aMinute)
		{
			// do nothing
		}
	};

	public static void startActivity(Context aContext)
	{
		Intent intent = new Intent(aContext, NotificationActivity.class);
		aContext.startActivity(intent);
	}

	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		AnalyticsUtils.logEvent(EVENTID, "settings_local_notifications");

		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.notifications_activity);

		setListeners();
		// Must run before setValues, whose updateUi reads mTimeOfDayContainer.
		setViews();
		setValues();
		
		setFirstTimeAlert(this);
	}

	private void setFirstTimeAlert(Context aContext) {
		// Passes true as the default when the flag is read. Clearing the flag before the dialog is
		// shown means later visits skip the alert.
		boolean firstTime = Settings.getNotificationFirstTime(aContext, true);
		if (firstTime) {
			Settings.setNotificationFirstTime(aContext, false);
			Utils.ThemeAlertDialog.showInfo(this, R.string.notification_first_time);
		}
	}

	private void setListeners()
	{
		mEnabledCheckbox = (CheckBox) findViewById(R.id.notifications_enabled_cbx);
		mEnabledCheckbox.setOnClickListener(this);

		mTimeOfDayPicker = (TimePicker) findViewById(R.id.notifications_timeofday_picker);
		// Forces 24-hour display; the picker reports hours 0 to 23 either way.
		mTimeOfDayPicker.setIs24HourView(true);
		mTimeOfDayPicker.setOnTimeChangedListener(this);
	}

	private void setViews()
	{
		mTimeOfDayContainer = (LinearLayout) findViewById(R.id.notifications_timeofday_container);
	}

	@Override
	public void onClick(View aView)
	{
		switch (aView.getId())
		{
		case R.id.notifications_enabled_cbx:
		{
			AnalyticsUtils.logEvent(EVENTID + " Switched On/Off", "");

			boolean enabled = mEnabledCheckbox.isChecked();
			// Saves the new state and reschedules at once. When notifications are disabled the
			// time controls become INVISIBLE, which keeps their space so the layout does not
			// shift.
			KidfolioNotificationInfo.setEnabled(this, enabled);
			KidfolioNotificationUtils.reschedule(this);

			mTimeOfDayContainer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
			break;
		}
		}
	}

	@Override
	public void onTimeChanged(TimePicker aTimePicker, int aHour, int aMinute)
	{
		switch (aTimePicker.getId())
		{
		case R.id.notifications_timeofday_picker:
			AnalyticsUtils.logEvent(EVENTID + " Set Time", "");

			// Hour and minute are stored separately, and rescheduling then uses the updated pair.
			KidfolioNotificationInfo.setHour(this, aHour);
			KidfolioNotificationInfo.setMinute(this, aMinute);
			KidfolioNotificationUtils.reschedule(this);
			break;
		}
	}

	protected void setValues()
	{
		boolean enabled = KidfolioNotificationInfo.isEnabled(this);
		// setChecked does not fire the click listener, so loading the stored state neither logs an
		// event nor reschedules.
		mEnabledCheckbox.setChecked(enabled);

		int hour = KidfolioNotificationInfo.getHour(this);
		int minute = KidfolioNotificationInfo.getMinute(this);
		setValuesTimeOfDay(hour, minute);

		updateUi();
	}

	private void updateUi()
	{
		boolean enabled = mEnabledCheckbox.isChecked();
		mTimeOfDayContainer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	private void setValuesTimeOfDay(int aHour, int aMinute)
	{
		// Currently calling setCurrentHour() and setCurrentMinute() will trigger the onTimeChanged() event.
		// Prevent that by using a null event listener.
		mTimeOfDayPicker.setOnTimeChangedListener(mNullTimeChangedListener);
		mTimeOfDayPicker.setCurrentHour(aHour);
		mTimeOfDayPicker.setCurrentMinute(aMinute);
		// Restores this activity as listener so later user edits are saved again.
		mTimeOfDayPicker.setOnTimeChangedListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases drawables under the root view once the screen is destroyed.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
}
