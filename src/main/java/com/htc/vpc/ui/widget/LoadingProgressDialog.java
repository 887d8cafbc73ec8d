/*
 * Shows one indeterminate, non-cancelable progress dialog for an activity and closes it again.
 * show first closes any earlier dialog and then opens a new one with the given message. dismiss
 * always closes the dialog on the activity's UI thread.
 */
package com.htc.vpc.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;

import com.htc.vpc.common.Logger;

public class LoadingProgressDialog {
    private static final String LOG_TAG = Logger.getLogTag(LoadingProgressDialog.class);

    private Activity mActivity = null;
    private ProgressDialog mProgressDialog = null;

    public LoadingProgressDialog(Activity activity) {
        mActivity = activity;
    }



    public void show(String message) {
        Logger.d(LOG_TAG, "showProcessDialog +");

        // dismiss captures the current dialog before the field is replaced below, so it closes the
        // old dialog and not the new one.
        dismiss();


        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(true);
        // With setCancelable(false), the back key does not close the dialog; only dismiss() closes
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();


        Logger.d(LOG_TAG, "showProcessDialog -");
    }

    public void dismiss() {
        Logger.d(LOG_TAG, "dismissProcessDialog+");
        // This snapshot makes the runnable act on the dialog that was current at call time, even
        // if show() replaces the field before the runnable runs.
        final ProgressDialog dialog = mProgressDialog;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                        // The field is cleared only if it still holds this dialog, so a newer
                        // dialog created by show() stays reachable.
                        if (mProgressDialog == dialog) {
                            mProgressDialog = null;
                        }
                    } catch (IllegalArgumentException e) {
                        Logger.w(LOG_TAG, " dismissProcessDialog error", e);
                    } catch (Exception e) {
                        Logger.w(LOG_TAG, " dismissProcessDialog error", e);
                    }
                }
            }
        });
        Logger.d(LOG_TAG, "dismissProcessDialog-");
    }

}
