/*
 * Delivers the wallet's history entries, or the error that prevented fetching them.
 */
package com.htc.vpc.payment;

import com.htc.vpc.payment.models.WalletHistory;

import java.util.List;

public interface IWalletHistoryCallback {
    void onSuccess(List<WalletHistory> history);

    void onFailure(Throwable error);
}
