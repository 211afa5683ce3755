/*
 * A TextView subclass for the shared header title that adds only the constructor used by XML
 * inflation.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title of the shared header (titleBarTitle).
 */
public class HeaderTextView extends TextView {

    public HeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
