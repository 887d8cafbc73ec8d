/*
 * Receives market prices; a failure arrives through the inherited error handler with its status
 * and code.
 */
package com.htc.vpc.facade.market;

import com.htc.vpc.market.models.MarketPriceResponse;
import com.htc.vpc.subscription.IHandleRespError;

public interface IMarketPriceCallback extends IHandleRespError {
    void onSuccess(MarketPriceResponse response);
}
