package com.htc.vpc.payment;

import com.htc.vpc.payment.models.PaymentOfferResponse;

/**
 * The end of a purchase (onSuccess with null) or of a price request (with the offers).
 */
public interface IPaymentAsyncCallback {
    void onSuccess(PaymentOfferResponse response);

    void onFailure(Throwable error);
}
