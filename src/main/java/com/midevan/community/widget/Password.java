/*
 * An EditText that always uses password input and the default typeface, whichever constructor
 * builds it.
 */
package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class Password extends EditText {

	public Password(Context context) {
		super(context);

		setHintTypeface();
	}

	public Password(Context context, AttributeSet attrs) {
		super(context, attrs);

		setHintTypeface();
	}

	public Password(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHintTypeface();
	}

	private void setHintTypeface() {
		// Setting the password variation applies a monospace typeface, so the default typeface is
		// restored afterwards; this order matters.
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setTypeface(Typeface.DEFAULT);
	}

}
