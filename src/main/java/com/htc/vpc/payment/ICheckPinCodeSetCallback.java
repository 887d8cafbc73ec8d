package com.htc.vpc.payment;

import com.htc.vpc.connect.FailureResponse;

/**
 * Whether the user has set a PIN (or that setting one worked).
 */
public interface ICheckPinCodeSetCallback {
    void onSuccess(boolean isSet);

    void onFailure(FailureResponse failure);
}
