/*
 * Delivers the fetched wallet balance, or the error instead.
 */
package com.htc.vpc.payment;

import com.htc.vpc.payment.models.WalletBalance;

public interface IWalletBalanceCallback {
    void onSuccess(WalletBalance balance);

    void onFailure(Throwable error);
}
