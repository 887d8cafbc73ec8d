package com.htc.vpc.payment;

import com.htc.vpc.payment.models.PaymentTransactionResp;

/**
 * The user's transactions; on failure an empty list comes with the error.
 */
public interface ITransactionAsyncCallback {
    void onSuccess(PaymentTransactionResp response);

    void onFailure(Throwable error, PaymentTransactionResp response);
}
