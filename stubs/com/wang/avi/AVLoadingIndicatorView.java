/*
 * Stand-in for the AVLoadingIndicatorView library (com.wang.avi), which is not served here: the
 * platform's indeterminate spinner, tinted with the indicator colour. Only the members the app calls.
 */
package com.wang.avi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Extends ProgressBar, while the library's view extends View and draws its own indicator shapes.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setIndicatorColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
