// Stand-in for the Facebook SDK 3 UiLifecycleHelper: hands its callback to the active session (so a
// permission request answers it); the lifecycle forwards do nothing.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity aActivity, Session.StatusCallback aCallback) {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(aCallback);
		}
	}

	public void onCreate(Bundle aSavedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() {}

	public void onSaveInstanceState(Bundle aOutState) {}

	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {}
}
