/*
 * Receives a promotion request's parsed PromotionResponse, or the network error.
 */
package com.htc.vpc.facade.promotion;

import com.htc.vpc.promotion.models.PromotionResponse;

public interface IPromotionCallback {
    void onSuccess(PromotionResponse response);

    void onFailure(Throwable error);
}
