package com.htc.vpc.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Resource helpers for fragments that may already be detached when an answer arrives.
 */
public class VpcCommonUtils {

    /**
     * The string, or "" when the fragment is no longer attached to a context.
     */
    public static String getString(Fragment fragment, int resId) {
        Context context = fragment == null ? null : fragment.getContext();
        return context == null ? "" : context.getString(resId);
    }

    /**
     * Shows a short toast; does nothing when the fragment is no longer attached.
     */
    public static void showToast(Fragment fragment, int resId) {
        Context context = fragment == null ? null : fragment.getContext();
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }
}
