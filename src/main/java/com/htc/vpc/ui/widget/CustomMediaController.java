/*
 * Adds nothing to MediaController; the constructor that takes attributes lets the controller be
 * declared in a layout file.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

/**
 * The video page's play controls.
 */
public class CustomMediaController extends MediaController {

    public CustomMediaController(Context context) {
        super(context);
    }

    public CustomMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
