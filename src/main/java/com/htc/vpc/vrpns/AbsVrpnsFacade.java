/*
 * Issues two authenticated Volley calls against the payment service: a GET that fetches vrpns data
 * and a POST that acknowledges a list of message ids. The constructor stores the application
 * context in a static field. Both methods use that field to resolve the server base URL, the
 * resource path strings and the RequestManager, so an instance must be constructed before either
 * call. Each call joins the base URL with a resource path, sets an AuthKey header, hands the fired
 * request to RequestManager and reports through the caller's callback, logging error details on
 * failure.
 */
package com.htc.vpc.vrpns;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcNewRequest;
import com.htc.vpc.vrpns.models.VrpnsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsVrpnsFacade {
    private static final String TAG = AbsVrpnsFacade.class.getSimpleName();
    private static Context sContext = null;

    protected AbsVrpnsFacade(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("Context can not be null");
        }
        // Kept as the application context in a static field, so every instance shares one context
        // and each new construction overwrites it.
        sContext = context.getApplicationContext();
    }

    protected void getVrpnsAsync(final String token, final IVrpnsAsyncCallback cb) {
        String serverUrl = VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT);
        String config = sContext.getString(R.string.vrpns_params);
        // The format string simply concatenates base and path with no separator, so any slash
        // between them must come from one of the two values.
        String requestUrl = String.format("%1$s%2$s", serverUrl, config);

        // A GET carries no body, hence the null JSONObject.
        VpcNewRequest request = new VpcNewRequest(Request.Method.GET, requestUrl, (JSONObject) null,
                (Response.Listener<JSONObject>) new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "getVrpnsAsync  onResponse  == " + response.toString());
                        // A null callback makes the call fire-and-forget; the parsed VrpnsResponse
                        // is delivered only when both the response and the callback are present.
                        if (null != response && null != cb) {
                            cb.onSuccess(VrpnsResponse.create(response));
                        }

                    }
                }, (Response.ErrorListener) new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "==" + error.toString());
                        NetworkResponse response = error.networkResponse;
                        // Only a 400 reply is read as a JSON body; optInt and optString yield 0
                        // and an empty string when the code or message key is absent, and a body
                        // that is not JSON lands in the catch.
                        if (response != null && response.statusCode == 400) {
                            try {
                                JSONObject obj = new JSONObject(new String(response.data));
                                int code = obj.optInt("code");
                                String msg = obj.optString("message");
                                Log.d(TAG, "Set msg back failed [" + code + "]: " + msg);
                            } catch (JSONException e) {
                                Log.d(TAG, "Set msg back failed and can not resolve response");
                            }
                        } else {
                            Log.d(TAG, "Set msg back error = " + error);
                        }
                        Log.d(TAG, "onErrorResponse cerror  == " + error.toString());
                        // printError also logs the status and body at error level whenever a
                        // network response exists, including codes other than 400.
                        printError(error);
                        if (null != cb) {
                            // The raw VolleyError is passed as the Throwable, whereas the
                            // acknowledgement call wraps its error in FailureResponse.
                            cb.onFailure(error);
                        }
                    }

                }

        );

        // Headers
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {

            @Override
            public void writeHeaders(Map<String, String> headers) {
                // The caller's token becomes the AuthKey header value for this request.
                headers.put("AuthKey", token);
            }

        });
        // fire() yields the Volley Request that RequestManager sends with options tagged by TAG.
        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    protected void setMsgackAsync(final String authKey, List<String> msgIds, final IVrpnsMsgackAsyncCallBack cb) {
        String serverUrl = VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT);
        // The ack path gets a fixed d=1 query parameter before it is joined to the base URL.
        String config = sContext.getString(R.string.vrpns_msgack_params) + "?d=1";
        String requestUrl = String.format("%1$s%2$s", serverUrl, config);

        Map<String, List<String>> params = new HashMap<String, List<String>>();
        params.put("msgIds", msgIds);
        // JSONObject wraps the list as a JSON array, so ids a and b become the body
        // {"msgIds":["a","b"]}.
        JSONObject jsonParams = new JSONObject(params);

        VpcNewRequest request =
                new VpcNewRequest(Request.Method.POST, requestUrl, jsonParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any successful reply reports true; the response body is not inspected.
                        if (null != cb) {
                            cb.onSuccess(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // Same 400 handling as getVrpnsAsync: the server's code and message are
                        // only logged, not passed to the callback.
                        if (response != null && response.statusCode == 400) {
                            try {
                                JSONObject obj = new JSONObject(new String(response.data));
                                int code = obj.optInt("code");
                                String msg = obj.optString("message");
                                Log.d(TAG, "Set msg back failed [" + code + "]: " + msg);
                            } catch (JSONException e) {
                                Log.d(TAG, "Set msg back failed and can not resolve response");
                            }
                        } else {
                            Log.d(TAG, "Set msg back error = " + error);
                        }

                        if (null != cb) {
                            cb.onFailure(new FailureResponse(error));
                        }
                    }
                });

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", authKey);
            }
        });

        // Declares the POST body as JSON to match the JSONObject payload.
        request.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        });

        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    /**
     * Logs nothing when the error carries no network response; the body bytes are decoded with the
     * platform default charset.
     */
    private void printError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            Log.e(TAG, "error { statusCode : " + response.statusCode + ", msg = " + new String(response.data) + "}");
        }
    }

    /**
     * Looks up the RequestManager instance with the shared context on each send.
     */
    private void sendRequest(Request request, RequestOptions opt) {
        RequestManager.getInstance(sContext).sendRequest(request, opt);
    }
}
