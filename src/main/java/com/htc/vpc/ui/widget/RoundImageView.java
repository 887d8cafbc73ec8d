/*
 * Clips the view's drawing to its bounds with corners rounded by 8 dp.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An image with rounded corners.
 */
public class RoundImageView extends ImageView {

    private static final float RADIUS_DP = 8;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted to pixels once, at construction: at density 3 the radius is 24 px. It is
        // applied to whatever size the view has when the outline is taken.
        final float radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
