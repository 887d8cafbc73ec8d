/*
 * Lets the app take wallet history with the payment base's own callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.IWalletHistoryCallback;

public interface IUserWalletHistoryCallback extends IWalletHistoryCallback {
}
