/*
 * Shows the signed-in user's "mine" screen: a list built from one server call, plus buttons that
 * lead to profile editing and to the categorized groups screen. onCreate checks the login, records
 * this screen as the last one picked and picks the normal or no-internet layout. onResume clears
 * the shared reload flag and fetches the data. The fetch finishes in handleMineResponse, which
 * builds a new adapter and passes it to updateUI. onActivityResult routes each returned request
 * code to its feed or messages screen, then refetches if another screen set the reload flag.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.adapters.MineListAdapter;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.response.DatasMineResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

/**
 * The activity itself listens for the edit-settings click and for a dialog cancel, and finishes on
 * cancel.
 */
public class MineActivity extends BaseListActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Preference key written as true each time a logged-in user opens this screen.
     */
    public static final String LAST_PICKED_MINE = "lastPickedMine";
    public static final int INTENT__REQUEST_CODE__MY_MESSAGE_READ = 100;

    private static final String TAG = MineActivity.class.getSimpleName();

    private MineListAdapter mMineListAdapter;

    public static void callMineActivity(Context aContext) {
        aContext.startActivity(new Intent(aContext, MineActivity.class));
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP is set as the only flag, so later checks that compare getFlags()
     * with it exactly can tell this launch path apart.
     */
    public static void callMineActivityClearTop(Context aContext) {
	    Intent i = new Intent(aContext, MineActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    aContext.startActivity(i);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTheme(Utils.getCurrentTheme(this));

        // A user who is not logged in is sent to the welcome screen with an explanatory string,
        // and this activity is finished.
        if (!CommunitySharedPreferences.isLoggedIn(this)) {
            WelcomeActivity.startActivity(MineActivity.this, MineActivity.class, R.string.must_be_logged_in_to_use_mine_screen);
            finish();
        } else {
            // Remember mine as the last used subscreen.
            Prefs.putBoolean(this, LAST_PICKED_MINE, true);
        }

        // The list layout and its listeners are set up only when a connection is present.
        // Otherwise the no-internet layout is used and the edit button is never bound.
        if (InternetUtils.isInternetAvailable(this)) {
            ViewUtils.setContentView(this, R.layout.community_mine_activity);

            setListeners();
        } else {
            ViewUtils.setContentViewNoInternet(this, getClass());
        }

        initCategorizedMineSwitcher();
	}

    /**
     * Wires the switch to the categorized groups screen and finishes this one, so the two screens
     * replace each other.
     */
    protected void initCategorizedMineSwitcher() {
        Button categorizedGroupsButton = (Button) findViewById(R.id.categorized_groups_button);
        // The button may be missing from the current layout, for example the no-internet one, so
        // nothing is wired when it is null.
        if (categorizedGroupsButton != null) {
            categorizedGroupsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A clear-top launch of this screen is carried over to the next screen, so
                    // both screens swap in the same way.
                    if (getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
                        CategorizedGroupsActivity.callCategorizedGroupsActivityClearTop(MineActivity.this);
                    } else {
                        CategorizedGroupsActivity.callCategorizedGroupsActivity(MineActivity.this);
                    }

                    finish();
                }
            });
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Nothing is requested offline. The flag is cleared first so that a later onActivityResult
        // does not fetch the data again.
        if (InternetUtils.isInternetAvailable(this)) {
            // Clear the reload flag before requesting the data.
            CommunitySharedPreferences.setReloadMine(this, false);

            requestMine(this);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the drawables under the root view when the screen is destroyed.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
	public void onBackPressed() {
        // warnOnBack gets whether this was a clear-top launch. Default back handling runs only
        // once the user confirms through the callback.
        ViewUtils.warnOnBack(getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP, this, new ViewUtils.ConfirmedBack() {
            @Override
            public void onConfirmedBack() {
                MineActivity.super.onBackPressed();
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are routed. Codes 22–26 open the matching "my" feed and 21 opens
		// messages, requesting a result with code 100.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 22:
				GeneralFeedActivity.callGeneralFeedActivityForMyPosts(this);
				break;
			case 23:
				GeneralFeedActivity.callGeneralFeedActivityForMyReplies(this);
				break;
			case 24:
				GeneralFeedActivity.callGeneralFeedActivityForMyPolls(this);
				break;
            case 25:
                GeneralFeedActivity.callGeneralFeedActivityForMyPhotoPost(this);
                break;
            case 26:
                GeneralFeedActivity.callGeneralFeedActivityForMyFavorites(this);
                break;
			case 21:
                MyMessagesActivity.callMyMessagesActivityForResult(this, INTENT__REQUEST_CODE__MY_MESSAGE_READ);
				break;
			default:
				break;
			}
		}

        // Runs whatever the result was: if another screen set the reload flag, the flag is cleared
        // and the list is fetched again.
        if (CommunitySharedPreferences.getReloadMine(this)) {
            CommunitySharedPreferences.setReloadMine(this, false);
            requestMine(this);
        }
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bn_edit_settings) {
            // A logged-in user goes straight to profile editing. Otherwise sign-in is started with
            // request code 27 and a message saying why.
            if (CommunitySharedPreferences.isLoggedIn(this)) {
                startActivity(new Intent(this, EditProfileActivity.class));
            } else {
                SigninActivity.callLoginActivityForResult(this,
                        getString(R.string.must_be_logged_in_to_edit_settings),
                        27);
            }
        } else {
			Log.e(TAG, "onClick unknown object: " + v.getTag());
		}
	}

	private void setListeners() {
		// The edit-settings button is wired and made visible only when SlipConfig allows it.
		if (SlipConfig.isMineEditSettingEnabled()) {
			Button bnEditSettings = (Button)findViewById(R.id.bn_edit_settings);
			bnEditSettings.setOnClickListener(this);
			bnEditSettings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Makes the list visible with no dividers and a transparent cache hint, then installs the
	 * adapter.
	 */
	private void updateUI(MineListAdapter aMineListAdapter) {
		getListView().setVisibility(View.VISIBLE);
		getListView().setCacheColorHint(0);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);

		// updateUI runs after every fetch, so the footer is added only while none exists, which
		// keeps it from piling up.
		if (getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(
					getLayoutInflater().inflate(
							R.layout.community_mine_activity_footer_view,
							getListView(), false), null, false);
		}
		setListAdapter(aMineListAdapter);
	}

    /**
     * Retrieve all necessary data from the server for display within screen
     */
    private void requestMine(final Activity aActivity) {
        // ApiProxy.getMine runs in doInBackground. Only a successful result reaches onPostSuccess,
        // which casts it to DatasMineResponse.
        new ApiAsyncTask(aActivity) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getMine();
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                handleMineResponse(aActivity, (DatasMineResponse) aObject);
            }

        }.execute();
    }

    private void handleMineResponse(final Activity aActivity, final DatasMineResponse aMineResponse) {
        // Each response gets a new adapter, which replaces the previous one when setListAdapter is
        // called.
        mMineListAdapter = new MineListAdapter(aActivity, new DatasMineResponse(aMineResponse));
        updateUI(mMineListAdapter);
    }

}
