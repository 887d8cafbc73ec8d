/*
 * Lets the app take the wallet deposit policy with the base's callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.IWalletLimitationPolicyCallback;

public interface IWalletDepositPolicyCallback extends IWalletLimitationPolicyCallback {
}
