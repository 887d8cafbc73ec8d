/*
 * Wraps the subscription web API in asynchronous calls that report parsed models through
 * callbacks. Each method builds a URL from the configured subscription server base plus a string
 * resource path and query, creates a VpcRequest with success and error listeners, and adds an
 * AuthKey header and, for some POST calls, a JSON body. It then passes the fired request to the
 * shared RequestManager with the caller's options. Failures go through handleResponseError, which
 * turns a VolleyError into onFailure(error, status, body). The static context is set only by the
 * constructor, so an instance must exist before any call.
 */
package com.htc.vpc.subscription;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.subscription.models.SubscriptionAppRecord;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.subscription.models.SubscriptionRecord;
import com.htc.vpc.subscription.models.WishApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbsSubscriptionFacade {
    private static final String TAG = AbsSubscriptionFacade.class.getSimpleName();

    /**
     * Shared by every instance and overwritten by each constructor; getApiPath and every
     * RequestManager.getInstance call read it, so it must be set before any request method runs.
     */
    private static Context sContext = null;

    protected AbsSubscriptionFacade(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        // The application context is kept, so the static field does not hold the caller's own
        // component.
        sContext = context.getApplicationContext();
    }

    /**
     * Unlike the other calls, this one sets no AuthKey header. The country is appended as given,
     * so "US" yields the query "?cnty=US".
     */
    protected void getActivePlanList(String country, RequestOptions options, final IAbsSubscriptionCallback cb) {
        String apiPath = getApiPath(R.string.subscription_active_plan_list);
        apiPath += "?cnty=" + country;
        VpcRequest request = new VpcRequest(
                apiPath,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<SubscriptionPlan> plans = new ArrayList<>();
                        // An empty array gives an empty list, while a null response gives
                        // onSuccess(null) rather than an empty list. With no callback, the result
                        // is only logged and the list goes unused.
                        if (response != null && cb != null) {
                            for (int i = 0; i < response.length(); ++i) {
                                plans.add(new SubscriptionPlan(response.optJSONObject(i)));
                            }
                            cb.onSuccess(plans);
                        } else if (cb == null) {
                            Log.d(TAG, "[getActivePlanList] Success but no callback");
                        } else {
                            Log.d(TAG, "[getActivePlanList] Success but null response !?");
                            cb.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getActivePlanList] Failed");
                        // The callback doubles as the error handler because
                        // IAbsSubscriptionCallback extends IHandleRespError.
                        handleResponseError(error, cb);
                    }
                }
        );

        // Nothing is sent until fire() builds the request and the shared RequestManager receives
        // it. The options are passed through without being read here.
        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * Returns plans under the caller's token and takes no country filter; the success path matches
     * getActivePlanList.
     */
    protected void getFullPlanList(final String token, RequestOptions options, final IAbsSubscriptionCallback cb) {
        String apiPath = getApiPath(R.string.subscription_full_plan_list);
        VpcRequest request = new VpcRequest(
                apiPath,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<SubscriptionPlan> plans = new ArrayList<>();
                        if (response != null && cb != null) {
                            for (int i = 0; i < response.length(); ++i) {
                                plans.add(new SubscriptionPlan(response.optJSONObject(i)));
                            }
                            cb.onSuccess(plans);
                        } else if (cb == null) {
                            Log.d(TAG, "[getFullPlanList] Success but no callback");
                        } else {
                            Log.d(TAG, "[getFullPlanList] Success but null response !?");
                            cb.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getFullPlanList] Failed");
                        handleResponseError(error, cb);
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                // Put without any check, so a null or empty token is still written as the header
                // value; getPublicPlan is the one call that skips it.
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * The endpoint returns a single JSON object, which is wrapped in a one-element list so the
     * same plan-list callback type can be reused.
     */
    protected void getPublicPlan(final String token, String country, String planId,
                                 RequestOptions options, final IAbsSubscriptionCallback cb) {
        String apiPath = getApiPath(R.string.subscription_public_plan);
        apiPath += "?cnty=" + country + "&planId=" + planId;

        VpcRequest request = new VpcRequest(
                apiPath,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<SubscriptionPlan> plans = new ArrayList<>();
                        if (response != null && cb != null) {
                            plans.add(new SubscriptionPlan(response));
                            cb.onSuccess(plans);
                        } else if (cb == null) {
                            Log.d(TAG, "[getPublicPlan] Success but no callback");
                        } else {
                            Log.d(TAG, "[getPublicPlan] Success but null response !?");
                            cb.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getPublicPlan] Failed");
                        handleResponseError(error, cb);
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                // Leaving out the header for a null or empty token lets this call be made without
                // a signed-in user.
                if (token != null && !token.isEmpty()) {
                    headers.put("AuthKey", token);
                }
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * Like getPublicPlan, the single returned object becomes a one-element list, but the AuthKey
     * header is always sent and no country is passed.
     */
    protected void getSinglePlan(final String token, String planId,
                                 RequestOptions options, final IAbsSubscriptionCallback cb) {
        String apiPath = getApiPath(R.string.subscription_single_plan);
        apiPath += "?planId=" + planId;

        VpcRequest request = new VpcRequest(
                apiPath,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<SubscriptionPlan> plans = new ArrayList<>();
                        if (response != null && cb != null) {
                            plans.add(new SubscriptionPlan(response));
                            cb.onSuccess(plans);
                        } else if (cb == null) {
                            Log.d(TAG, "[getSinglePlan] Success but no callback");
                        } else {
                            Log.d(TAG, "[getSinglePlan] Success but null response !?");
                            cb.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getSinglePlan] Failed");
                        handleResponseError(error, cb);
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    protected void getSubscriptionRecord(final String token, String planId,
                                         RequestOptions options, final IAbsPlanRecordCallback cb) {
        String apiPath = getApiPath(R.string.subscription_user_record);
        // The planId filter is optional: null or "" requests all records, while "p1" adds
        // "?planId=p1".
        apiPath += TextUtils.isEmpty(planId) ? "" : ("?planId=" + planId);

        VpcRequest request = new VpcRequest(
                apiPath,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<SubscriptionRecord> records = new ArrayList<>();
                        // Each array element becomes a SubscriptionRecord in server order. A null
                        // response gives onSuccess(null).
                        if (response != null && cb != null) {
                            for (int i = 0; i < response.length(); ++i) {
                                records.add(new SubscriptionRecord(response.optJSONObject(i)));
                            }
                            cb.onSuccess(records);
                        } else if (cb == null) {
                            Log.d(TAG, "[getSinglePlan] Success but no callback");
                        } else {
                            Log.d(TAG, "[getSinglePlan] Success but null response !?");
                            cb.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getSubscriptionRecord] Failed");
                        handleResponseError(error, cb);
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    protected void getSubscriptionAppRecord(final String token, String planId,
                                            RequestOptions options, IAbsSubscriptionAppsCallback cb) {
        // The parameter is copied into a final local so the anonymous listeners below can capture
        // it.
        final IAbsSubscriptionAppsCallback callback = cb;
        String apiPath = getApiPath(R.string.subscription_get_apps);
        apiPath += "?planId=" + planId;

        VpcRequest request = new VpcRequest(
                apiPath,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response is one object, handed on as a one-element list.
                        // getSubscriptionAppRecordV2 covers several plans in one request.
                        if (response != null && callback != null) {
                            ArrayList<SubscriptionAppRecord> list = new ArrayList<>();
                            list.add(new SubscriptionAppRecord(response));
                            callback.onSuccess(list);
                        } else if (callback == null) {
                            Log.d(TAG, "[getSubscriptionAppRecord] Success but no callback");
                        } else {
                            Log.d(TAG, "[getSubscriptionAppRecord] Success but null response !?");
                            callback.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getSubscriptionAppRecord] Failed");
                        handleResponseError(error, callback);
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * POSTs the list of plan ids in the body instead of the query and expects a JSON array of app
     * records back.
     */
    protected void getSubscriptionAppRecordV2(final String token, final String[] planIds,
                                              RequestOptions options, IAbsSubscriptionAppsCallback cb) {
        final IAbsSubscriptionAppsCallback callback = cb;
        String apiPath = getApiPath(R.string.subscription_get_apps_v2);

        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                apiPath,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (response != null && callback != null) {
                            // An empty array yields an empty list, while a null response yields
                            // null. Callers can therefore tell "no records" apart from "no body".
                            if (response.length() > 0) {
                                ArrayList<SubscriptionAppRecord> list = new ArrayList<>();
                                for (int i=0; i<response.length(); i++) {
                                    SubscriptionAppRecord appRecord = new SubscriptionAppRecord(response.optJSONObject(i));
                                    if (appRecord != null) {
                                        // The per-record status message is only logged; the record
                                        // is added either way.
                                        if (!TextUtils.isEmpty(appRecord.getStatusMessage())) {
                                            Log.d(TAG, "[getSubscriptionAppRecord] Status Message: " + appRecord.getStatusMessage());
                                        }
                                        list.add(new SubscriptionAppRecord(response.optJSONObject(i)));
                                    }
                                }
                                callback.onSuccess(list);
                            } else {
                                Log.d(TAG, "[getSubscriptionAppRecord] resposne length is 0");
                                callback.onSuccess(new ArrayList<SubscriptionAppRecord>());
                            }
                        } else if (callback == null) {
                            Log.d(TAG, "[getSubscriptionAppRecord] Success but no callback");
                        } else {
                            Log.d(TAG, "[getSubscriptionAppRecord] Success but null response !?");
                            callback.onSuccess(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[getSubscriptionAppRecord] Failed");
                        handleResponseError(error, callback);
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        request.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
            @Override
            public byte[] writeBody() {
                // The body is built inside writeBody, so it reflects the contents of planIds at
                // the time the request asks for it. For {"a","b"} the body is
                // {"planIds":["a","b"]}.
                JSONObject json = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    for (String planId : planIds) {
                        array.put(planId);
                    }
                    json.put("planIds", array);
                } catch (JSONException e) {
                    // On a JSONException the partly filled object is still serialised and sent.
                    Log.d(TAG, "[getSubscriptionAppRecordV2] Failed crating request body", e);
                }
                // The JSON text is encoded with the platform default charset, which is UTF-8 on
                // Android.
                return json.toString().getBytes();
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * The plan id goes into the path, so "p1" posts to "<cancel path>/p1". The response body is
     * ignored and success reports the requested planId.
     */
    protected void cancelSubscriptionByPlanId(final String token, final String planId,
                                              RequestOptions options, IAbsCancelSubscriptionCallback cb) {
        final IAbsCancelSubscriptionCallback callback = cb;
        String apiPath = getApiPath(R.string.subscription_cancel);
        apiPath += "/" + planId;

        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                apiPath,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onSuccess(planId);
                        } else {
                            Log.d(TAG, "[cancelSubscriptionByPlanId] Success but no callback");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[cancelSubscriptionByPlanId] Failed");
                        handleResponseError(error, new IHandleRespError() {
                            @Override
                            public void onFailure(Throwable err, int status, String detail) {
                                // handleResponseError passes a ParseError through with status 0.
                                // In that case a response whose body could not be parsed as JSON
                                // is reported as a successful cancel, and every other error goes
                                // to onFailure.
                                if (callback != null && err instanceof ParseError) {
                                    Log.d(TAG, "[cancelSubscriptionByPlanId] Get parse error and treat it as successfully canceled");
                                    callback.onSuccess(planId);
                                } else if (callback != null) {
                                    callback.onFailure(err, status, detail);
                                } else {
                                    Log.d(TAG, "[cancelSubscriptionByPlanId] No callback");
                                }
                            }
                        });
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * Unlike addAppsToSubscription, the body is built up front and lists only app ids:
     * {"planId":..., "applist":[id, ...]}.
     */
    protected void addAppsToSubscriptionV2(final String token, final String planId, List<WishApp> appsToAdd,
                                           RequestOptions options, IAbsAddAppsCallback cb) {
        final IAbsAddAppsCallback callback = cb;
        String apiPath = getApiPath(R.string.subscription_add_apps_v2);
        JSONObject json = new JSONObject();
        try {
            json.put("planId", planId);

            JSONArray apps = new JSONArray();
            for (WishApp app : appsToAdd) {
                apps.put(app.getAppId());
            }
            json.put("applist", apps);
        } catch (JSONException e) {
            // If building the body fails, the request is still sent with whatever fields were
            // already added.
            Log.d(TAG, "[addAppsToSubscription] Failed crating request body", e);
        }

        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                apiPath,
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onSuccess(planId);
                        } else {
                            Log.d(TAG, "[addAppsToSubscription] Success but no callback");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[addAppsToSubscription] Failed");
                        handleResponseError(error, new IHandleRespError() {
                            @Override
                            public void onFailure(Throwable err, int status, String detail) {
                                // Same rule as the cancel call: a ParseError counts as success.
                                // Here the status and detail are also logged, and both are 0 and
                                // null for that case.
                                if (callback != null && err instanceof ParseError) {
                                    Log.d(TAG, "[addAppsToSubscription] Get parse error and treat it as successfully added" +
                                            ", status: " + status + ", detail: " + detail, err);
                                    callback.onSuccess(planId);
                                } else if (callback != null) {
                                    callback.onFailure(err, status, detail);
                                } else {
                                    Log.d(TAG, "[addAppsToSubscription] No callback");
                                }
                            }
                        });
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * Sends each WishApp's full JSON under "appsToAdd" rather than bare ids. Otherwise it follows
     * addAppsToSubscriptionV2, including success reported as the requested planId.
     */
    protected void addAppsToSubscription(final String token, final String planId, List<WishApp> appsToAdd,
                                         RequestOptions options, IAbsAddAppsCallback cb) {
        final IAbsAddAppsCallback callback = cb;
        String apiPath = getApiPath(R.string.subscription_add_apps);
        JSONObject json = new JSONObject();
        try {
            json.put("planId", planId);

            JSONArray apps = new JSONArray();
            for (WishApp app : appsToAdd) {
                apps.put(app.getJson());
            }
            json.put("appsToAdd", apps);
        } catch (JSONException e) {
            Log.d(TAG, "[addAppsToSubscription] Failed crating request body", e);
        }

        VpcRequest request = new VpcRequest(
                Request.Method.POST,
                apiPath,
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onSuccess(planId);
                        } else {
                            Log.d(TAG, "[addAppsToSubscription] Success but no callback");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[addAppsToSubscription] Failed");
                        handleResponseError(error, new IHandleRespError() {
                            @Override
                            public void onFailure(Throwable err, int status, String detail) {
                                // A ParseError is again treated as a successful add, so success
                                // means no other error was reported, not that the body confirmed
                                // it.
                                if (callback != null && err instanceof ParseError) {
                                    Log.d(TAG, "[addAppsToSubscription] Get parse error and treat it as successfully added");
                                    callback.onSuccess(planId);
                                } else if (callback != null) {
                                    callback.onFailure(err, status, detail);
                                } else {
                                    Log.d(TAG, "[addAppsToSubscription] No callback");
                                }
                            }
                        });
                    }
                }
        );

        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

        RequestManager.getInstance(sContext).sendRequest(request.fire(), options);
    }

    /**
     * The base URL and the resource path are joined with no separator, so any slash must already
     * be in one of them: base "B" and path "/plans" give "B/plans".
     */
    private String getApiPath(int apiPathRes) {
        return String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SUBSCRIPTION),
                sContext.getString(apiPathRes));
    }

    private void handleResponseError(VolleyError error, IHandleRespError cb) {
        NetworkResponse netResp = error.networkResponse;
        // ParseError is checked first, so even a parse failure that carries a network response
        // reports status 0 and null detail, which the add and cancel calls rely on.
        if (error instanceof ParseError) {
            if (cb != null) {
                cb.onFailure(error, 0, null);
            } else {
                Log.d(TAG, "[handleGetSubscriptionError] No callback");
            }
        } else if (netResp != null) {
            // A server error reply gives the caller its HTTP status and raw body text, for example
            // 401 with the error JSON as detail.
            int statusCode = netResp.statusCode;
            // The body bytes are decoded with the platform default charset.
            String data = new String(netResp.data);
            Log.d(TAG, "[handleGetSubscriptionError] statusCode=" + statusCode + ", data=" + data);
            if (cb != null) {
                cb.onFailure(error, statusCode, data);
            } else {
                Log.d(TAG, "[handleGetSubscriptionError] No callback");
            }
        } else {
            // With no network response at all, such as when no connection was made, the caller
            // gets status 0 and null detail, the same as for a parse error.
            Log.d(TAG, "[handleGetSubscriptionError] Maybe no network?");
            if (cb != null) {
                cb.onFailure(error, 0, null);
            } else {
                Log.d(TAG, "[handleGetSubscriptionError] No callback");
            }
        }
    }
}
