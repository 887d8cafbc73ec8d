/*
 * Sends authenticated JSON POST requests to the update service and hands the parsed reply to an
 * IUpdateServiceAsyncCallback. Each of the three request methods joins the UPDATE service base URL
 * with an endpoint path from string resources, builds a JSON body, attaches the token as an
 * AuthKey header, and routes the request through sendRequest to the RequestManager. A successful
 * reply is wrapped in UpdateServiceResponse before it reaches onSuccess, and any Volley error goes
 * to onFailure. Every method reads the application context that the constructor stores statically,
 * so a subclass instance must exist before any request is made.
 */
package com.htc.vpc.updateservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.updateservice.models.UpdateServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsUpdateServiceFacade {

    /**
     * Static, so all instances share it; it holds the application context rather than the one
     * passed in, so no Activity is kept alive by it.
     */
    private static Context sAppContext = null;
    private final static String TAG = AbsUpdateServiceFacade.class.getSimpleName();

    protected AbsUpdateServiceFacade(Context context) {
        // Rejects null here because every request method dereferences sAppContext.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        sAppContext = context.getApplicationContext();
    }



    /**
     * Requests the full update set for one app version; for appId "a" and versionId 3 the body is
     * {"ecTags":[...],"appVersions":[{"appId":"a","versionId":3}]}, with appVersions always a
     * one-element array of objects.
     */
    protected void getsUpdateServiceFullAsync(List<String> ecTags, String appId, int versionId, final String token,
                                              final IUpdateServiceAsyncCallback cb) {

        // The format just concatenates base URL and endpoint path, so any slash between them has
        // to come from one of the two strings.
        final String sUpdateServiceFull = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sAppContext, VpcConfigs.ViveService.UPDATE),
                sAppContext.getString(R.string.update_service_full_api));

        // The full and update requests build identical bodies; only the endpoint resource and log
        // labels differ between them.
        Map<String, Object> bodies = new HashMap<>();
        List<Object> appVersion = new ArrayList<>();
        Map<String, Object> appVersion_inner = new HashMap<String, Object>();
        appVersion_inner.put("appId", appId);
        appVersion_inner.put("versionId", versionId);
        appVersion.add(appVersion_inner);
        bodies.put("ecTags", ecTags);
        bodies.put("appVersions", appVersion);

        Log.d(TAG, "getsUpdateServiceFullAsync: sUpdateServiceFull: " + sUpdateServiceFull);
        Log.d(TAG, "getsUpdateServiceFullAsync: bodies: " + bodies);
        JSONObject body = new JSONObject(bodies);
        Log.d(TAG, "getsUpdateServiceFullAsync: body: " + body);
        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                sUpdateServiceFull,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null callback is allowed; the reply is then dropped without being
                        // parsed.
                        if (cb != null) {
                            cb.onSuccess(new UpdateServiceResponse (response));
                            Log.d(TAG, "[UpdateService_Full] success");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is logged with an empty message and passed on unchanged as the
                        // Throwable.
                        Log.d(TAG, "", error);
                        if(cb != null) {
                            cb.onFailure(error);
                        }
                    }
                }
        );

        // The writer captures this call's token, so each request carries its own token under the
        // AuthKey header.
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        // The Request returned by fire() is the object that gets queued.
        sendRequest(request.fire());
    }

    /**
     * Same body, header and callback handling as getsUpdateServiceFullAsync, sent to the update
     * endpoint instead.
     */
    protected void getsUpdateServiceUpdateAsync(List<String> ecTags, String appId, int versionId, final String token,
                                                final IUpdateServiceAsyncCallback cb) {

        final String sUpdateServiceUpdate = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sAppContext, VpcConfigs.ViveService.UPDATE),
                sAppContext.getString(R.string.update_service_update_api));


        Map<String, Object> bodies = new HashMap<>();
        List<Object> appVersion = new ArrayList<>();
        Map<String, Object> appVersion_inner = new HashMap<String, Object>();
        appVersion_inner.put("appId", appId);
        appVersion_inner.put("versionId", versionId);
        appVersion.add(appVersion_inner);
        bodies.put("ecTags", ecTags);
        bodies.put("appVersions", appVersion);
        Log.d(TAG, "getsUpdateServiceUpdateAsync: sUpdateServiceUpdate: " + sUpdateServiceUpdate);
        Log.d(TAG, "getsUpdateServiceUpdateAsync: bodies: " + bodies);
        JSONObject body = new JSONObject(bodies);
        Log.d(TAG, "getsUpdateServiceUpdateAsync: body: " + body);

        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                sUpdateServiceUpdate,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (cb != null) {
                            cb.onSuccess(new UpdateServiceResponse (response));
                            Log.d(TAG, "[UpdateService_Update] success");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "", error);
                        if(cb != null) {
                            cb.onFailure(error);
                        }
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token); }
        });

        sendRequest(request.fire());
    }

    /**
     * Queries by tags alone, with no app versions; the body is
     * {"ecTags":[...],"lastCheckedTime":0}, and lastCheckedTime is always 0 here.
     */
    protected void getsUpdateServiceNewAsync(List<String> ecTags, final String token,
                                             final IUpdateServiceAsyncCallback cb) {

        final String sUpdateServiceNew = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sAppContext, VpcConfigs.ViveService.UPDATE),
                sAppContext.getString(R.string.update_service_new_add_api));

        Map<String, Object> bodies = new HashMap<>();
        bodies.put("ecTags", ecTags);
        bodies.put("lastCheckedTime", 0);
        JSONObject body = new JSONObject(bodies);

        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                sUpdateServiceNew,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (cb != null) {
                            cb.onSuccess(new UpdateServiceResponse (response));
                            Log.d(TAG, "[UpdateService_New] success");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "", error);
                        if(cb != null) {
                            cb.onFailure(error);
                        }
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token); }
        });

        sendRequest(request.fire());
    }


    /**
     * Options are created with this class's TAG and a null second argument, then the request goes
     * to the RequestManager for the stored application context.
     */
    private void sendRequest(Request request) {
        RequestOptions options = RequestManager.createOptions(TAG, null);
        RequestManager.getInstance(sAppContext).sendRequest(request, options);
    }

}
