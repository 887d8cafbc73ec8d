/*
 * Lets the app take the wallet balance with the payment base's callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.IWalletBalanceCallback;

public interface IUserWalletBalanceCallback extends IWalletBalanceCallback {
}
