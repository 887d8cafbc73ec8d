/*
 * Fetches product prices from the market service. One GET request carries the product meta ids and
 * the configured country code in its query. The JSON reply becomes a MarketPriceResponse for the
 * callback, and an error goes through VpcResponseUtil, which logs it and passes its status and
 * code on. One instance is shared and holds the application context.
 */
package com.htc.vpc.facade.market;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.common.VpcResponseUtil;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.market.models.MarketPriceResponse;

import org.json.JSONObject;

/**
 * The market service: the prices of products, by their meta ids, for the user's country.
 */
public class MarketFacade implements IFacade {

    private static final String TAG = MarketFacade.class.getSimpleName();
    private static MarketFacade sInstance;

    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls create a single instance. The static instance
     * keeps the application context rather than the caller's.
     */
    public static synchronized MarketFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MarketFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private MarketFacade(Context context) {
        mContext = context;
    }

    public void getPricesByProductMetdIds(String[] prodMetaIds, RequestOptions options, final IMarketPriceCallback cb) {
        // For ids {"a","b"} the query is "?productMetaIds=a,b&countryCode=" followed by the
        // country code. The ids are joined with commas and are not encoded.
        String url = VpcConfigs.getViveportServerUrl(mContext, VpcConfigs.ViveService.MARKET)
                + mContext.getString(R.string.market_prices_api)
                + "?productMetaIds=" + TextUtils.join(",", prodMetaIds)
                + "&countryCode=" + VpcConfigs.getCountryCode(mContext);
        VpcRequest request = new VpcRequest(url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cb.onSuccess(new MarketPriceResponse(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without a reply the callback gets status 0 and a null code; otherwise it
                        // gets the HTTP status and the body's error code.
                        VpcResponseUtil.handleResponseError(TAG, "getPricesByProductMetdIds", error, cb);
                    }
                });
        RequestManager.getInstance(mContext).sendRequest(request.fire(), options);
    }
}
