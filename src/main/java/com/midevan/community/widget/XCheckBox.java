package com.midevan.community.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box whose touch area grows by the XButton extend attributes.
 */
public class XCheckBox extends CheckBox {

    private XView mXView;

    public XCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXView = new XView();
        mXView.setAttrs(context, attrs);
    }

    @Override
    public void getHitRect(Rect outRect) {
        mXView.getHitRect(this, outRect);
    }
}
