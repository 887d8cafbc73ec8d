/*
 * Lets the app take the prepaid card redeem result with the base's callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.IPrePaidCardRedeemAsyncCallBack;

public interface IPrePaidCardRedeemCallBack extends IPrePaidCardRedeemAsyncCallBack {
}
