/*
 * Fetches one page of the apps the user owns. The subclass supplies the filter, which becomes the
 * query string. The URL joins the user-apps service address, the API path and that query, and the
 * token is sent in an AuthKey header. The JSON reply is parsed into DgmUserApps for the callback,
 * and any VolleyError is passed on unchanged.
 */
package com.htc.vpc.dgm;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.dgm.models.DgmUserApps;

import java.util.Map;

import org.json.JSONObject;

/**
 * The user-apps (digital goods) service: which apps the user owns.
 */
public abstract class AbsDgmFacade {

    private final Context mContext;

    protected AbsDgmFacade(Context context) {
        mContext = context;
    }

    /**
     * Each subclass supplies its own filter, which callers fill in and pass back to
     * getUserAppsAsync.
     */
    public abstract AbsDgmFilter createFilter();

    protected void getUserAppsAsync(AbsDgmFilter filter, final String token, RequestOptions options,
                                    final IDgmAsyncCallback cb) {
        // A null filter and a filter with no parameters both give an empty query, so the URL then
        // carries no '?'. A filter with page_limit 100 gives "?page_limit=100".
        String query = filter == null ? "" : filter.toQueryString();
        String url = VpcConfigs.getViveportServerUrl(mContext, VpcConfigs.ViveService.USERAPPS)
                + mContext.getString(R.string.dgm_user_apps) + (query.isEmpty() ? "" : "?" + query);
        VpcRequest request = new VpcRequest(url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both listeners call cb without a null check, so cb must not be null.
                        cb.onSuccess(new DgmUserApps(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFailure(error);
                    }
                });
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });
        // The request is fired and then handed to the shared RequestManager with the caller's
        // options.
        RequestManager.getInstance(mContext).sendRequest(request.fire(), options);
    }
}
