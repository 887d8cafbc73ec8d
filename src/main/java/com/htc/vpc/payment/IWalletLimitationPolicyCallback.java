/*
 * Delivers the wallet's deposit limits; failures go through the inherited error handling.
 */
package com.htc.vpc.payment;

import com.htc.vpc.payment.models.WalletPolicy;
import com.htc.vpc.subscription.IHandleRespError;

public interface IWalletLimitationPolicyCallback extends IHandleRespError {
    void onSuccess(WalletPolicy policy);
}
