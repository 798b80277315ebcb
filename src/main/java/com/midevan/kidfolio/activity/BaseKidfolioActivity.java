/*
 * Base for the app's screens that installs the app's slip configuration on every start and resume
 * if none is set yet.
 */
package com.midevan.kidfolio.activity;

import android.util.Log;

import com.midevan.community.activity.BaseActivity;
import com.midevan.community.util.SlipConfig;
import com.midevan.kidfolio.util.KidfolioSlipConfig;

public class BaseKidfolioActivity extends BaseActivity {
    @Override
    protected void onStart() {
        super.onStart();
        try {
            setSlipConfigIfNecessary();
        } catch ( Exception e ) {
            // A failure is only logged, so the lifecycle callback still completes.
            Log.e("BaseKidfolioActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            setSlipConfigIfNecessary();
        } catch ( Exception e ) {
            Log.e("BaseActivity", e.getMessage(), e);
        }

    }

    private void setSlipConfigIfNecessary() {
        if ( SlipConfig.getSlipConfig() == null ) {
            SlipConfig.setSlipConfig(new KidfolioSlipConfig());
        }
    }

}
