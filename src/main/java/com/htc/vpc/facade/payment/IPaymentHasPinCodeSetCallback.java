/*
 * Lets the app take the PIN-set check with the payment base's callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.ICheckPinCodeSetCallback;

public interface IPaymentHasPinCodeSetCallback extends ICheckPinCodeSetCallback {
}
