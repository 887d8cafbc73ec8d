/*
 * A numeric password EditText, capped at four characters by a length filter, that passes its text
 * to a listener whenever a change leaves it four characters long.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A field for a four-digit PIN. The listener hears the PIN each time four digits are present,
 * again after clearText.
 */
public class PinEntryView extends EditText {

    public static final int PIN_LENGTH = 4;

    public interface OnPinEnteredListener {
        void onPinEntered(String pin);
    }

    private OnPinEnteredListener mListener;

    public PinEntryView(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter keeps the length at four or less, so the check below never sees longer text.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(PIN_LENGTH)});
        setEms(PIN_LENGTH);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change that leaves four characters, so deleting one digit and
                // typing another calls the listener again. clearText leaves length 0, so it does
                // not fire.
                if (s.length() == PIN_LENGTH && mListener != null) {
                    mListener.onPinEntered(s.toString());
                }
            }
        });
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        mListener = listener;
    }

    public void clearText() {
        setText("");
    }
}
