/*
 * Screen with two buttons, Save and Cancel: onCreate applies the current theme, inflates the
 * layout and wires both buttons, and each one simply finishes the activity.
 */
package com.midevan.kidfolio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;

public class AddNoteActivity extends BaseKidfolioActivity implements
        View.OnClickListener {
    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Put it all together....
        setTheme(Utils.getCurrentTheme(this));
        // setTheme has to come before this inflation for the views to use it.
        ViewUtils.setContentViewWithGCRetry(this,R.layout.add_note_activity);
        // Bind up the user interface
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds drawables from the view tree once the activity is destroyed.
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }

    public final void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {

            case (R.id.bn_save_note):

                // TODO: Actually add the note to the list
                finish();
                break;

            case (R.id.bn_cancel):
                finish();
                break;

        }
    }

    /**
     * Called after setContentView; both buttons route to onClick.
     */
    private void setListeners() {
        Button saveBn = ((Button) findViewById(R.id.bn_save_note));
        saveBn.setOnClickListener(this);

        Button cancelBn = ((Button) findViewById(R.id.bn_cancel));
        cancelBn.setOnClickListener(this);
    }
}
