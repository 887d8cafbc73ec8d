/*
 * Delivers the purchasable point packages; failures go through the inherited error handling.
 */
package com.htc.vpc.payment;

import com.htc.vpc.payment.models.WalletDepositPlan;
import com.htc.vpc.subscription.IHandleRespError;

import java.util.List;

public interface IWalletDepositPlanCallback extends IHandleRespError {
    void onSuccess(List<WalletDepositPlan> plans);
}
