package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.models.PaymentPrice;

/**
 * The first price of a content's offer; null when the offer has none.
 */
public interface IPaymentPricesCallback {
    void onSuccess(PaymentPrice price);

    void onFailure(Throwable error);
}
