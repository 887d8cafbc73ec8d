package com.htc.vpc.payment;

/**
 * What a redeemed prepaid card added to the wallet.
 */
public interface IPrePaidCardRedeemAsyncCallBack {
    void onSuccess(String country, String currency, String amount);

    void onFailure(Throwable error);
}
