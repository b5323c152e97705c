package com.braneno.imobile.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.braneno.imobile.util.Global;

/**
 * A TextView in the app font, keeping the text style set in the layout.
 */
public class IMobileTextView extends TextView {

    public IMobileTextView(Context context) {
        super(context);
        setAppFont(context);
    }

    public IMobileTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont(context);
    }

    private void setAppFont(Context context) {
        setTypeface(Global.setActionBarFont(context), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
