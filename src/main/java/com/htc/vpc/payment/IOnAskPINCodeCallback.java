package com.htc.vpc.payment;

/**
 * Asks the user for the PIN: the screen answers through the given callback with the PIN entered or
 * with a cancel.
 */
public interface IOnAskPINCodeCallback {
    void onAskPINCode(int retryLeft, boolean locked, IOnAskPINCodeCallback answer);

    void onPINCodeHasEntered(String pinCode);

    void onPINCodeCanceled();
}
