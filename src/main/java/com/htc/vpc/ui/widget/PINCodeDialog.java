/*
 * Runs a PIN entry dialog in one of four modes, or a locked notice offering a PIN reset. In the
 * unlocked case the positive button turns on once a 4-character PIN is entered. Purchase accepts a
 * single entry, while the other modes ask for the PIN twice and accept it only when both entries
 * match. On success the listener receives the PIN and the dialog is dismissed. Dismissal clears
 * the entry state and drops the dialog, so a used instance cannot be shown again. Analytics events
 * are sent through BiWrapper when the dialog starts, on retry, cancel, finish and lock.
 */
package com.htc.vpc.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.wrapper.BiPINCodeData;

public class PINCodeDialog {
    private final static String TAG = PINCodeDialog.class.getSimpleName();

    public enum PINState {
        SetUp,
        Change,
        Reset,
        Purchase
    }

    // Interface that can be used by a Alert Dialog to notify the caller
    public interface OnPINVerifiedListener {
        void onVerifiedOk(String pin);
        void onCancel();
        void onResetPINFromLocked();
    }

    /**
     * Static, so every new instance overwrites it with its activity's application context; titles,
     * messages and the analytics calls all read it.
     */
    private static Context sContext;

    private AlertDialog mAlertDialog = null;
    private PinEntryView mPINView = null;
    /**
     * True while the first entry is awaited; it turns false after the first PIN is accepted in any
     * mode other than Purchase.
     */
    private boolean mFirstTimeEnter = false;
    private String mFirstEnterPIN = null;
    private String mSecondEnterPIN = null;

    private OnPINVerifiedListener mPINVerifiedListener = null;

    private PINState mState;
    /**
     * A locked dialog has no PIN view, so show() skips all entry wiring for it.
     */
    private boolean mLocked = false;

    public PINCodeDialog(Activity activity, PINState state, OnPINVerifiedListener listener) {
        // A retry of -1 falls outside the 0–9 retry range, so the dialog sends a start event and
        // shows the plain message.
        this(activity, state, false, -1, listener);
    }

    public PINCodeDialog(Activity activity, final PINState state, boolean locked, int retry, final OnPINVerifiedListener listener) {
        sContext = activity.getApplicationContext();
        mLocked = locked;
        Log.d(TAG, "<init> state="+state+", locked="+locked+", retry="+retry);

        if (locked) {
            // The locked branch stores neither the listener nor the state and sets no dismiss
            // listener, so releaseAll never runs for it; its buttons use the captured listener
            // directly.
            BiWrapper.send(sContext, new BiPINCodeData(state, "locked"));
            mAlertDialog = new AlertDialog.Builder(activity)
                    .setTitle(sContext.getString(R.string.msg_enter_pin_lock))
                    .setMessage(sContext.getString(R.string.msg_verify_pin_locked_desc))
                    .setPositiveButton(R.string.msg_pin_lock_reset, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) listener.onResetPINFromLocked();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BiWrapper.send(sContext, new BiPINCodeData(state, "cancel"));
                            // cancel() fires the OnCancelListener below, so the Cancel button and
                            // the back key both end in listener.onCancel().
                            cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (listener != null) listener.onCancel();
                        }
                    })
                    .create();
        } else {
            // This margin is applied on the left, top and right of the PIN view, with no bottom
            // margin.
            int PinViewMargin = sContext.getResources().getDimensionPixelOffset(R.dimen.margin_m_2);
            mPINView = new PinEntryView(activity);
            LinearLayout layout = new LinearLayout(activity);
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(mPINView, pm);
            layout.setGravity(Gravity.CENTER);

            // Only counts from 0 to 9 count as a retry. Example: retry=2 sends a "retry" event
            // carrying 2, while -1 or 10 sends "start".
            if (retry >= 0 && retry < 10) {
                BiWrapper.send(sContext, new BiPINCodeData(state, "retry", retry));
            } else {
                BiWrapper.send(sContext, new BiPINCodeData(state, "start"));
            }

            mAlertDialog = new AlertDialog.Builder(activity)
                    .setTitle(getTitle(state))
                    .setMessage(getMessage(state, false, retry))
                    .setView(layout, PinViewMargin, PinViewMargin, PinViewMargin, 0)
                    .setPositiveButton(sContext.getString(R.string.button_next), null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BiWrapper.send(sContext, new BiPINCodeData(state, "cancel"));
                            cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (listener != null) listener.onCancel();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs after any dismissal, including the one that follows a cancel,
                            // so every path out of an unlocked dialog releases its state.
                            releaseAll();
                        }
                    })
                    .create();

            // The listener and state are stored only for the unlocked dialog, because only the
            // entry flow in show() reads them.
            mFirstTimeEnter = true;
            mPINVerifiedListener = listener;
            mState = state;
        }
    }

    /**
     * Each state maps to one title string; the initial "" is returned only if no case matches.
     */
    private String getTitle(PINState state) {
        String title = "";
        switch (state) {
            case SetUp:
                title = sContext.getString(R.string.input_pin);
                break;
            case Change:
                title = sContext.getString(R.string.msg_type_pin_change);
                break;
            case Reset:
                title = sContext.getString(R.string.msg_pin_tip_reset);
                break;
            case Purchase:
                title = sContext.getString(R.string.msg_enter_pin);
                break;
        }
        return title;
    }

    private String getMessage(PINState state, boolean confirm) {
        return getMessage(state, confirm, -1);
    }

    /**
     * The retry count affects only Purchase. Example: retry=3 formats the retry text with 3, while
     * -1 keeps the purchase description; Change and Reset share the same messages.
     */
    private String getMessage(PINState state, boolean confirm, int retry) {
        String message = "";
        switch (state) {
            case SetUp:
                if (confirm)
                    message = sContext.getString(R.string.msg_type_pin_confirm);
                else
                    message = sContext.getString(R.string.msg_type_pin);
                break;
            case Change:
                if (confirm)
                    message = sContext.getString(R.string.msg_type_new_pin_confirm);
                else
                    message = sContext.getString(R.string.msg_type_new_pin);
                break;
            case Reset:
                if (confirm)
                    message = sContext.getString(R.string.msg_type_new_pin_confirm);
                else
                    message = sContext.getString(R.string.msg_type_new_pin);
                break;
            case Purchase:
                message = sContext.getString(R.string.msg_purchase_desc);
                if (retry >= 0 && retry < 10) {
                    message = String.format(
                            sContext.getString(R.string.msg_verify_pin_retry_desc),
                            retry);
                }
                break;
        }
        return message;
    }

    /**
     * Restores the first-entry stage, forgets both PINs, detaches the view listener and drops the
     * dialog reference; once that reference is gone, show() does nothing.
     */
    private void releaseAll() {
        mFirstTimeEnter = true;
        mFirstEnterPIN = null;
        mSecondEnterPIN = null;
        mPINVerifiedListener = null;
        if (mPINView != null) {
            mPINView.setOnPinEnteredListener(null);
            mPINView = null;
        }
        mAlertDialog = null;
    }

    public void show() {
        // Returns without doing anything if the dialog is already showing or was released by a
        // dismissal.
        if (mAlertDialog == null || mAlertDialog.isShowing())
            return;
        Log.d(TAG, "[show] mLocked="+mLocked);
        mAlertDialog.show();


        if(!mLocked) {
            // getButton is called after show() because AlertDialog buttons are available only once
            // the dialog has been shown; the button stays off until a full PIN is typed.
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            PinEntryView.OnPinEnteredListener mOnPinEnteredListener =
                    new PinEntryView.OnPinEnteredListener() {

                @Override
                public void onPinEntered(String pin) {
                    // Each time the view reports a 4-character PIN, the button is enabled and a
                    // fresh click handler replaces the last one; any other length changes nothing
                    // here.
                    if (!TextUtils.isEmpty(pin) && pin.length() == 4) {
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mFirstTimeEnter) {
                                            // The PIN is read from the view at click time, not
                                            // from the pin argument.
                                            mFirstEnterPIN = mPINView.getText().toString();
                                            if (!TextUtils.isEmpty(mFirstEnterPIN)) {
                                                // Cleared so the confirmation entry starts blank.
                                                mPINView.clearText();
                                                if (mState == PINState.Purchase) {
                                                    // For Purchase PIN input, we just check the length
                                                    if (mPINVerifiedListener != null) {
                                                        // The listener is called before dismiss(), because
                                                        // the dismissal leads to releaseAll, which clears
                                                        // mPINVerifiedListener.
                                                        mPINVerifiedListener.onVerifiedOk(mFirstEnterPIN);
                                                        dismiss();
                                                        BiWrapper.send(sContext, new BiPINCodeData(mState, "finish"));
                                                    }
                                                } else {
                                                    // Switches to the confirmation stage: the message
                                                    // and button text change, and the button stays off
                                                    // until the next 4-character entry.
                                                    mAlertDialog.setMessage(getMessage(mState, true));
                                                    mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                                            .setText(sContext.getString(R.string.save));
                                                    mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                                    mFirstTimeEnter = false;
                                                }
                                            }
                                        } else {
                                            mSecondEnterPIN = mPINView.getText().toString();
                                            if (TextUtils.isEmpty(mSecondEnterPIN)
                                                    || !mSecondEnterPIN.equals(mFirstEnterPIN)) {
                                                handlePINNotMatched();
                                            } else {
                                                if (mPINVerifiedListener != null) mPINVerifiedListener.onVerifiedOk(mSecondEnterPIN);
                                                dismiss();
                                                BiWrapper.send(sContext, new BiPINCodeData(mState, "finish"));
                                            }
                                        }
                                    }
                                });
                    }
                }
            };
            mPINView.setOnPinEnteredListener(mOnPinEnteredListener);
        }
    }

    /**
     * Shows the mismatch message in red and turns the button off; the first PIN is kept, so only
     * the confirmation has to be retyped.
     */
    private void handlePINNotMatched() {
        mPINView.clearText();
        mAlertDialog.setMessage(sContext.getString(R.string.msg_type_pin_not_match));
        TextView messageView = (TextView) mAlertDialog.findViewById(android.R.id.message);
        if (messageView != null)
            messageView.setTextColor(sContext.getResources().getColor(android.R.color.holo_red_light));
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setText(sContext.getString(R.string.save));
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        mSecondEnterPIN = null;
    }

    /**
     * Both cancel() and dismiss() do nothing unless the dialog is showing. cancel() also reaches
     * the OnCancelListener and so listener.onCancel(), while dismiss() only triggers the dismiss
     * listener.
     */
    public void cancel() {
        if (mAlertDialog != null && mAlertDialog.isShowing())
            mAlertDialog.cancel();
    }

    public void dismiss() {
        if (mAlertDialog != null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();
    }
}
