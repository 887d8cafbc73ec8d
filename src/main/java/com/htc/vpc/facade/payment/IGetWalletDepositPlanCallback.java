/*
 * Lets the app take wallet deposit plans with the payment base's callback type.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.IWalletDepositPlanCallback;

public interface IGetWalletDepositPlanCallback extends IWalletDepositPlanCallback {
}
