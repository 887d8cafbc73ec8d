/*
 * Shows timed promotional overlays on MainActivity and finds optional custom splash and drawer
 * images packaged as drawables. showPPPromote adds a fixed layout for about three seconds, and
 * showCustomSplash overlays the first custom splash image with a countdown from 4 that dismisses
 * it at zero. The drawable lists are scanned once, stored in static fields and reused, so
 * checkCustomSplashExists or getSplash has to run before showCustomSplash reads SPLASH_LIST. Both
 * show methods report the end through OnPromoteDismissListener.
 */
package com.htc.vpc.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;

import java.util.ArrayList;

public class PromoteUtils {
    private static final String TAG = PromoteUtils.class.getSimpleName();
    private static final String SPLASH_FILE_NAME_PREFIX = "custom_splash";
    private static final String DRAWER_FILE_NAME_PREFIX = "custom_drawer";
    /**
     * Only resources numbered 1 to 3 are probed; a custom_splash4 would be ignored.
     */
    private static final int MAX_SPLASH_COUNT = 3;
    private static final int MAX_DRAWER_COUNT = 3;

    public static boolean needShowPPPromote() {
        return VpcConfigs.isChinaBuild();
    }

    public static void showPPPromote(final MainActivity context, final PromoteUtils.OnPromoteDismissListener callback) {
        Log.d(TAG, "[showPPPromote]");

        final View view = View.inflate(context, R.layout.promote_splash_sreen_pp, null);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread; the add and the delayed removal then run there
        // in posting order.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.addPPView(view, context);
            }
        });

        Runnable promoteDismiss = new Runnable() {
            @Override
            public void run() {
                MainActivity.removePPView(view);
                if (callback != null) {
                    callback.onPromoteDismiss();
                }
            }
        };

        // The 3000 ms delay counts from this call, so the view stays up about three seconds after
        // it is added.
        handler.postDelayed(promoteDismiss, 3000);
    }

    /**
     * null means not scanned yet; an empty list means the scan ran and found nothing.
     */
    private static ArrayList<Drawable> SPLASH_LIST = null;
    private static ArrayList<Drawable> DRAWER_LIST = null;

    public static void showCustomSplash(final MainActivity context, final PromoteUtils.OnPromoteDismissListener callback) {
        Log.d(TAG, "[showCustomSplash]");

        // This is the starting number shown; each countdown tick parses the current value back out
        // of the text rather than keeping a counter.
        int time = 4;
        final View view = View.inflate(context, R.layout.splash_layout, null);
        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.container);

        final TextView countDown = (TextView) view.findViewById(R.id.countdown_text);
        countDown.setVisibility(View.VISIBLE);
        countDown.setText(String.valueOf(time));

        final ImageView imageView = new ImageView(context);
        // Only the first splash image is used; with none found the overlay holds an empty
        // ImageView.
        if(SPLASH_LIST.size() > 0) {
            imageView.setBackground(SPLASH_LIST.get(0));
        }
        // Index 0 places the image beneath the layout's existing children, so the countdown text
        // stays on top.
        layout.addView(imageView, 0);

        final Runnable promoteDismiss = new Runnable() {
            @Override
            public void run() {
                // Hiding the text also stops any pending tick, because the countdown only acts
                // while the text is visible.
                countDown.setVisibility(View.GONE);
                MainActivity.removePPView(view);
                if (callback != null) {
                    callback.onPromoteDismiss();
                }
            }
        };

        // Decrements the shown seconds once per second and dismisses when it reaches zero
        final Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (countDown.getVisibility() == View.VISIBLE) {
                    // Starting from 4, the ticks at 1, 2 and 3 seconds show 3, 2 and 1; the tick
                    // at 4 seconds reaches 0 and posts the dismissal instead of rescheduling.
                    int time = Integer.parseInt(countDown.getText().toString());
                    if (--time == 0) {
                        imageView.post(promoteDismiss);
                    } else {
                        countDown.setText(String.valueOf(time));
                        countDown.postDelayed(this, 1000);
                    }
                }
            }
        };

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.addPPView(view, context);
                // The first tick is scheduled only after the view is added, so the four seconds
                // count from when the overlay appears.
                countDown.postDelayed(countdownRunnable, 1000);
            }
        });
    }

    /**
     * The first call runs the one-time scan that showCustomSplash depends on; later calls reuse
     * the stored list.
     */
    public static boolean checkCustomSplashExists(final Context context) {
        if(SPLASH_LIST != null) {
            return (SPLASH_LIST.size() > 0);
        } else {
            getSplash(context);
            return (SPLASH_LIST.size() > 0);
        }
    }

    public static boolean checkCustomDrawerExists(final Context context) {
        if(DRAWER_LIST != null) {
            return (DRAWER_LIST.size() > 0);
        } else {
            getDrawer(context);
            return (DRAWER_LIST.size() > 0);

        }
    }

    private static ArrayList<Drawable> getSplash(final Context context) {
        if(SPLASH_LIST != null) {
            return SPLASH_LIST;
        } else {
            SPLASH_LIST = new ArrayList<Drawable>();
            for (int counter = 1; counter <= MAX_SPLASH_COUNT; ++counter) {
                // getIdentifier returns 0 for a missing name, so a gap such as a missing
                // custom_splash2 is skipped and the scan goes on to the next number.
                int res = context.getResources().getIdentifier(SPLASH_FILE_NAME_PREFIX + counter, "drawable", context.getPackageName());
                if (res != 0) {
                    SPLASH_LIST.add(context.getResources().getDrawable(res, null));
                }
            }
            Log.d(TAG, "found " + SPLASH_LIST.size() + " splash");
            return SPLASH_LIST;
        }
    }

    /**
     * Performs the same one-time scan as getSplash for custom_drawer1 to custom_drawer3, but it is
     * public, so callers receive and share the stored list itself.
     */
    public static ArrayList<Drawable> getDrawer(final Context context) {
        if(DRAWER_LIST != null) {
            return DRAWER_LIST;
        } else {
            if(DRAWER_LIST == null) {
                DRAWER_LIST = new ArrayList<Drawable>();
            } else {
                DRAWER_LIST.clear();
            }
            for (int counter = 1; counter <= MAX_DRAWER_COUNT; ++counter) {
                int res = context.getResources().getIdentifier(DRAWER_FILE_NAME_PREFIX + counter, "drawable", context.getPackageName());
                if (res != 0) {
                    DRAWER_LIST.add(context.getResources().getDrawable(res, null));
                }
            }
            Log.d(TAG, "found " + DRAWER_LIST.size() + " drawer");
            return DRAWER_LIST;
        }
    }

    /**
     * Called after the overlay view has been handed to MainActivity.removePPView, and only if a
     * listener was given.
     */
    public interface OnPromoteDismissListener {
        void onPromoteDismiss();
    }
}
