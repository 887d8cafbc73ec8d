/*
 * Fetches either the home screen's hero banners or its product collections for the user's country.
 * Both public methods share one private get. It builds the URL from the server base, an API path
 * resource and a cnty query parameter, then sends the request without any token. The JSON reply is
 * wrapped in PromotionResponse. One shared instance holds the application context.
 */
package com.htc.vpc.facade.promotion;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.promotion.models.PromotionResponse;

import org.json.JSONObject;

/**
 * The promotion service: the home screen's hero banners and its collections of products, for the
 * user's country. A filter names no collection, so every collection is fetched.
 */
public class PromotionFacade implements IFacade {

    private static PromotionFacade sInstance;

    private final Context mContext;

    public static synchronized PromotionFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PromotionFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private PromotionFacade(Context context) {
        mContext = context;
    }

    /**
     * Differs from getAppCollectionAsync only in the API path resource it passes.
     */
    public void getHeroBannerAsync(PromotionFilter filter, RequestOptions options, IPromotionCallback cb) {
        get(R.string.promotion_banners_api, filter, options, cb);
    }

    public void getAppCollectionAsync(PromotionFilter filter, RequestOptions options, IPromotionCallback cb) {
        get(R.string.promotion_collections_api, filter, options, cb);
    }

    /**
     * api is a string resource id whose text is the path appended to the server base.
     */
    private void get(int api, PromotionFilter filter, RequestOptions options, final IPromotionCallback cb) {
        String url = VpcConfigs.getViveportServerUrl(mContext, null) + mContext.getString(api)
                + "?cnty=" + VpcConfigs.getCountryCode(mContext);
        VpcRequest request = new VpcRequest(url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cb.onSuccess(new PromotionResponse(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFailure(error);
                    }
                });
        // Unlike the token-based requests, this passes the caller's RequestOptions through to the
        // RequestManager.
        RequestManager.getInstance(mContext).sendRequest(request.fire(), options);
    }
}
