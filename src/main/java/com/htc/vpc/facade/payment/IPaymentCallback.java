/*
 * Lets the app take purchase and price results with the payment base's callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.IPaymentAsyncCallback;

public interface IPaymentCallback extends IPaymentAsyncCallback {
}
