package com.htc.vpc.payment.models;

/**
 * Whether the user's payment supports one-click purchases (no PIN).
 */
public interface IOneClickAsyncCallBack {
    void onSuccess(boolean isSupport);

    void onFailure(Throwable error);
}
