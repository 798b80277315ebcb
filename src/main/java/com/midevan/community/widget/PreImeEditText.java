/*
 * Lets a screen react to back being pressed while the keyboard is up, before the input method
 * consumes that key.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An edit text that tells its listener when back is pressed while the keyboard is up.
 */
public class PreImeEditText extends EditText {

    public interface onKeyPreImeListener {
        void onBackPressed();
    }

    private onKeyPreImeListener mOnKeyPreImeListener;

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(onKeyPreImeListener aListener) {
        mOnKeyPreImeListener = aListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is reported, so one press calls the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnKeyPreImeListener != null) {
            mOnKeyPreImeListener.onBackPressed();
        }
        // The super call still runs, so the keyboard goes on handling back as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
