/*
 * Builds and sends the social-service HTTP requests and hands their results to caller callbacks.
 * Each social request method first passes its filter to checkParams. It then joins the configured
 * social server URL, SOCIAL_API_PATH and an action path into a URL, adds an AuthKey header or a
 * JSON body where that action needs them, and gives the fired request to the shared
 * RequestManager. Volley listeners turn a reply into a SocialResponse, or a VerifyResonse for the
 * verify call, which skips filter checks; errors are logged and passed to onFailure. The static
 * context set by the constructor is read by every request, so an instance must be built first.
 */
package com.htc.vpc.social;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.social.models.SocialResponse;
import com.htc.vpc.social.models.VerifyResonse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsSocialFacade {
    /**
     * Read actions, appended after SOCIAL_API_PATH; the same strings are what
     * AbsSocialFilter.checkParams compares against to choose which parameters are required.
     */
    static final String ACTION_GET_APP_OVERVIEW = "v1/products/overview/";
    static final String ACTION_GET_APP_REVIEWS = "v1/review/reviews/";
    static final String ACTION_GET_FAV_APPS = "v1/profile/myfavapps/";

    /**
     * Write actions; the methods that use them send a POST whose JSON body is built from the
     * filter.
     */
    static final String ACTION_ADD_UPDATE_REVIEW = "v1/review/review/";
    static final String ACTION_DELETE_REVIEW = "v1/review/unreview/";
    static final String ACTION_ADD_FAV_APP = "v1/profile/addmyfavapp/";
    static final String ACTION_REMOVE_FAV_APPS = "v1/profile/rmvmyfavapp/";

    /**
     * Sits between the server base and the action, giving for example "<social
     * base>/api/vrsocial/v1/review/review/"; String.format adds no separator, so the base is used
     * exactly as configured.
     */
    static final String SOCIAL_API_PATH = "/api/vrsocial/";

    private static final String TAG = AbsSocialFacade.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and subclass; each construction overwrites it, and
     * every URL lookup and RequestManager call reads it.
     */
    private static Context sContext;

    /**
     * A null context is rejected here rather than failing later inside a request method.
     */
    protected AbsSocialFacade(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        // The application context is stored instead of the one passed in, so the static field
        // holds the same long-lived object whatever Activity or Service created the facade.
        sContext = context.getApplicationContext();
    }

    /**
     * Subclasses supply the filter that callers fill in; its checkParams decides whether the
     * request methods below build a request at all.
     */
    public abstract AbsSocialFilter createFilter();

    /**
     * Returns true only when the filter exists and its checkParams gives no reason. Otherwise it
     * logs the reason, reports it to the callback as a Throwable whose message is that reason, and
     * returns false so the caller builds no request.
     */
    private boolean checkParams(String apiAction, AbsSocialFilter filter, ISocialAsyncCallback callback) {
        boolean success = true;
        String failReason = null;
        // A null filter is turned into a failure reason instead of an exception, so it reaches the
        // callback like any other bad input.
        if (filter == null) {
           failReason = "filter is null";
        }else{
            failReason = filter.checkParams(apiAction);
        }
        if (failReason != null) {
            success = false;
            // The log line is prefixed with the method name taken from the element at index 3 of
            // the current thread's stack trace.
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            Log.e(TAG, trace[3].getMethodName() + " : " + failReason);
            Throwable exception = new Throwable(failReason);
            // With no callback the failure is only logged, and the request method simply returns.
            if (callback != null) {
                callback.onFailure(exception);
            }
        }
        return success;
    }

    /**
     * Logs the HTTP status and response body when the error carries a network response; when it
     * does not, nothing is logged here.
     */
    private void printError(VolleyError error) {
        NetworkResponse resp = error.networkResponse;
        if (resp != null) {
            // The raw body bytes are decoded with the platform default charset.
            String errorMessage = new String(resp.data);
            Log.e(TAG, "error { statusCode : " + resp.statusCode + ", msg = " + errorMessage + "}");
        }
    }

    /**
     * POSTs the filter's app ids and country code as JSON, without an AuthKey header. The JSON
     * array the server returns is wrapped into an object before SocialResponse.create sees it.
     */
    protected final void getAppOverviewAsync(final AbsSocialFilter filter, final String authKey, final RequestOptions options, final ISocialAsyncCallback cb) {
        if (checkParams(ACTION_GET_APP_OVERVIEW, filter, cb)) {
            // For example "<social base>/api/vrsocial/v1/products/overview/"; the action carries
            // no query string because all parameters travel in the body.
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_GET_APP_OVERVIEW).toString();
            // The listener is typed for a JSONArray, unlike the other calls, because this action's
            // reply is parsed as an array.
            VpcRequest req = new VpcRequest(Request.Method.POST, url, (JSONArray) null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {
                    // A null reply calls neither onSuccess nor onFailure, so the caller hears
                    // nothing back.
                    if (response != null) {
                        JSONObject jo = new JSONObject();
                        try {
                            // The array is stored under "app_overview" so SocialResponse.create
                            // always receives an object; a JSONException here is only printed, and
                            // an object without that key is still delivered.
                            jo.put("app_overview",response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (cb != null) {
                            cb.onSuccess(SocialResponse.create(jo));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
            // The body is written when the request asks for it, reading the filter at that time,
            // so later changes to the filter can still reach the body.
            req.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
                @Override
                public byte[] writeBody() {
                    JSONObject jo = new JSONObject();
                    try {
                        // With ids ["a","b"] and country "US" the body becomes
                        // {"pid":["a","b"],"countryCode":"US"}.
                        if (filter.get(AbsSocialFilter.KEY_APP_ID) != null) {
                            JSONArray ja = new JSONArray((ArrayList)filter.get(AbsSocialFilter.KEY_APP_ID));
                            // An empty id list is left out of the body rather than sent as an
                            // empty array.
                            if (ja.length() > 0) {
                                jo.put(AbsSocialFilter.KEY_APP_ID, ja);
                            }
                        }
                        if (filter.get(AbsSocialFilter.KEY_COUNTRY_CODE) != null) {
                            jo.put(AbsSocialFilter.KEY_COUNTRY_CODE, filter.get(AbsSocialFilter.KEY_COUNTRY_CODE));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The JSON text is encoded with the platform default charset; if a put failed,
                    // whatever keys were already added are still sent.
                    return jo.toString().getBytes();
                }
            });
            // Declares the body as JSON so the server parses the bytes written above.
            req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            });
            // The Request returned by fire() is what goes to the queue; options are passed through
            // unchanged.
            sendRequest(req.fire(), options);
        }
    }


    /**
     * GETs the reviews for one app, with every parameter in the query string and the AuthKey
     * header attached; the JSON object reply goes to SocialResponse.create as is.
     */
    protected final void getAppReviewsAsync(final AbsSocialFilter filter, final String authKey,final RequestOptions options,final  ISocialAsyncCallback cb) {
        // Validation uses the overview action's rules, which need a non-empty id list and a
        // country code; both are relied on when the query is built below.
        if (checkParams(ACTION_GET_APP_OVERVIEW, filter, cb)) {
            // The cast holds because both filter setters store an ArrayList, and get(0) cannot
            // fail because the check above rejects a null or empty list. Any ids after the first
            // are ignored.
            ArrayList<String> appIds = (ArrayList<String>)filter.get(AbsSocialFilter.KEY_APP_ID);
            // With ids ["p1"], country "US", limit 20 and no next or owner flag set, this gives
            // "p1?countryCode=US&limit=20&wOwner=true". The country always comes first, since the
            // check requires it, and wOwner defaults to true when unset.
            StringBuilder urlParams = new StringBuilder()
                    .append(appIds.get(0)).append('?')
                    .append(filter.get(AbsSocialFilter.KEY_COUNTRY_CODE) == null ? "" : AbsSocialFilter.KEY_COUNTRY_CODE + '=' + filter.get(AbsSocialFilter.KEY_COUNTRY_CODE))
                    .append(filter.get(AbsSocialFilter.KEY_LIMIT) == null ? "" : '&' + AbsSocialFilter.KEY_LIMIT + '=' + filter.get(AbsSocialFilter.KEY_LIMIT))
                    .append(filter.get(AbsSocialFilter.KEY_NEXT) == null ? "" : '&' + AbsSocialFilter.KEY_NEXT + '=' + filter.get(AbsSocialFilter.KEY_NEXT))
                    .append('&')
                    .append(AbsSocialFilter.KEY_WITH_OWNER).append('=')
                    .append(filter.get(AbsSocialFilter.KEY_WITH_OWNER) == null ? "true" : filter.get(AbsSocialFilter.KEY_WITH_OWNER));
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_GET_APP_REVIEWS).append(urlParams.toString()).toString();
            // A GET with no body, so no body writer or content type is set.
            VpcRequest req = new VpcRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Unlike the overview and review-writing calls, the reply object is not
                    // wrapped under a named key.
                    if (response != null && cb != null) {
                        cb.onSuccess(SocialResponse.create(response));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
            // The header is written when the request asks for headers, using the authKey captured
            // when this method was called.
            req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                @Override
                public void writeHeaders(Map<String, String> headers) {
                    headers.put("AuthKey", authKey);
                }
            });
            sendRequest(req.fire(), options);
        }
    }


    /**
     * POSTs {"reviewId": ...} with the AuthKey header, and wraps the reply the same way as the
     * add-review call.
     */
    protected final void deleteUserReviewAsync(final AbsSocialFilter filter, final String authKey, final RequestOptions options, final ISocialAsyncCallback cb) {
        if (checkParams(ACTION_DELETE_REVIEW, filter, cb)) {
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_DELETE_REVIEW).toString();
            VpcRequest req = new VpcRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply is stored under "review_response", the same key the add-review
                    // call uses.
                    if (response != null) {
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("review_response",response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (cb != null) {
                            cb.onSuccess(SocialResponse.create(jo));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
            req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                @Override
                public void writeHeaders(Map<String, String> headers) {
                    headers.put("AuthKey", authKey);
                }
            });
            req.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
                @Override
                public byte[] writeBody() {
                    JSONObject jo = new JSONObject();
                    try {
                        // The review id is present, because ACTION_DELETE_REVIEW's check requires
                        // it; it is sent exactly as stored, with no other fields.
                        jo.put(AbsSocialFilter.KEY_REVIEW_ID, filter.get(AbsSocialFilter.KEY_REVIEW_ID));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jo.toString().getBytes();
                }
            });
            req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            });
            sendRequest(req.fire(), options);
        }
    }


    /**
     * POSTs one review for the first app id, with the AuthKey header; the reply is wrapped under
     * "review_response".
     */
    protected final void addUserReviewAsync(final AbsSocialFilter filter, final String authKey ,final RequestOptions options, final ISocialAsyncCallback cb) {
        if (checkParams(ACTION_ADD_UPDATE_REVIEW, filter, cb)) {
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_ADD_UPDATE_REVIEW).toString();
            VpcRequest req = new VpcRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("review_response",response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (cb != null) {
                            cb.onSuccess(SocialResponse.create(jo));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
            req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                @Override
                public void writeHeaders(Map<String, String> headers) {
                    headers.put("AuthKey", authKey);
                }
            });
            req.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
                @Override
                public byte[] writeBody() {
                    JSONObject jo = new JSONObject();
                    try {
                        // Only the first id is sent, even if the filter holds several.
                        jo.put(AbsSocialFilter.KEY_APP_ID, ((ArrayList) filter.get(AbsSocialFilter.KEY_APP_ID)).get(0));
                        // The message is optional, so a review can be a rating alone; the next
                        // three values are required by the add-review check and are always
                        // present.
                        if (filter.get(AbsSocialFilter.KEY_MSG) != null) {
                            jo.put(AbsSocialFilter.KEY_MSG, filter.get(AbsSocialFilter.KEY_MSG));
                        }
                        jo.put(AbsSocialFilter.KEY_APP_VER, filter.get(AbsSocialFilter.KEY_APP_VER));
                        jo.put(AbsSocialFilter.KEY_COUNTRY_CODE, filter.get(AbsSocialFilter.KEY_COUNTRY_CODE));
                        // The rating goes out as the Integer that setRating stored, for example
                        // {"pid":"p1","pVersion":"2","countryCode":"US","rating":4}.
                        jo.put(AbsSocialFilter.KEY_RATING, filter.get(AbsSocialFilter.KEY_RATING));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jo.toString().getBytes();
                }
            });
            req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            });
            sendRequest(req.fire(), options);
        }
    }


    /**
     * POSTs the country code and an optional app type with the AuthKey header; the reply object is
     * passed on as is.
     */
    protected final void getUserFavAppsAsync(final AbsSocialFilter filter,final String authKey,final RequestOptions options , final ISocialAsyncCallback cb) {
        if (checkParams(ACTION_GET_FAV_APPS, filter, cb)) {
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_GET_FAV_APPS).toString();
            VpcRequest req = new VpcRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null reply, or a missing callback, ends the call silently.
                    if (response != null && cb != null) {
                        cb.onSuccess(SocialResponse.create(response));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null)
                        cb.onFailure(error);
                }
            });
            req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                @Override
                public void writeHeaders(Map<String, String> headers) {
                    headers.put("AuthKey", authKey);
                }
            });
            req.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
                @Override
                public byte[] writeBody() {
                    JSONObject jo = new JSONObject();
                    try {
                        // The country code is always present, because ACTION_GET_FAV_APPS's check
                        // requires it.
                        jo.put(AbsSocialFilter.KEY_COUNTRY_CODE, filter.get(AbsSocialFilter.KEY_COUNTRY_CODE));
                        // The app type is added only when setAppType was called, as the Integer it
                        // stored.
                        if (filter.get(AbsSocialFilter.KEY_APP_TYPE) != null) {
                            jo.put(AbsSocialFilter.KEY_APP_TYPE, filter.get(AbsSocialFilter.KEY_APP_TYPE));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jo.toString().getBytes();
                }
            });
            req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            });
            sendRequest(req.fire(), options);
        }
    }


    /**
     * POSTs the first app id, the country code and an optional app type with the AuthKey header;
     * the body matches the remove call.
     */
    protected final void addUserFavAppAsync(final AbsSocialFilter filter, final String authKey, final RequestOptions options,final ISocialAsyncCallback cb) {
        if (checkParams(ACTION_ADD_FAV_APP, filter, cb)) {
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_ADD_FAV_APP).toString();
            VpcRequest req = new VpcRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null && cb != null) {
                        cb.onSuccess(SocialResponse.create(response));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
            req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                @Override
                public void writeHeaders(Map<String, String> headers) {
                    headers.put("AuthKey", authKey);
                }
            });
            req.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
                @Override
                public byte[] writeBody() {
                    JSONObject jo = new JSONObject();
                    try {
                        // Only the first id is sent; the add-favourite check ensures the list has
                        // one.
                        jo.put(AbsSocialFilter.KEY_APP_ID, ((ArrayList) filter.get(AbsSocialFilter.KEY_APP_ID)).get(0));
                        jo.put(AbsSocialFilter.KEY_COUNTRY_CODE, filter.get(AbsSocialFilter.KEY_COUNTRY_CODE));
                        if (filter.get(AbsSocialFilter.KEY_APP_TYPE) != null) {
                            jo.put(AbsSocialFilter.KEY_APP_TYPE, filter.get(AbsSocialFilter.KEY_APP_TYPE));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jo.toString().getBytes();
                }
            });
            req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            });
            sendRequest(req.fire(), options);
        }
    }


    /**
     * Same body and header as the add-favourite call, sent to the remove action; the reply object
     * is passed on unwrapped.
     */
    protected final void removeUserFavAppAsync(final AbsSocialFilter filter, final String authKey,final RequestOptions options, final ISocialAsyncCallback cb) {
        if (checkParams(ACTION_REMOVE_FAV_APPS, filter, cb)) {
            String url = new StringBuilder()
                    .append(String.format("%1$s%2$s"
                            , VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.SOCIAL)
                            , SOCIAL_API_PATH))
                    .append(ACTION_REMOVE_FAV_APPS).toString();
            VpcRequest req = new VpcRequest(Request.Method.POST, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null && cb != null) {
                        cb.onSuccess(SocialResponse.create(response));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    printError(error);
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
            req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                @Override
                public void writeHeaders(Map<String, String> headers) {
                    headers.put("AuthKey", authKey);
                }
            });
            req.setCustomBodyWriter(new IVpcRequest.ICustomBodyWriter() {
                @Override
                public byte[] writeBody() {
                    JSONObject jo = new JSONObject();
                    try {
                        // Only the first id is sent; the remove check ensures the list has one.
                        jo.put(AbsSocialFilter.KEY_APP_ID, ((ArrayList) filter.get(AbsSocialFilter.KEY_APP_ID)).get(0));
                        jo.put(AbsSocialFilter.KEY_COUNTRY_CODE, filter.get(AbsSocialFilter.KEY_COUNTRY_CODE));
                        if (filter.get(AbsSocialFilter.KEY_APP_TYPE) != null) {
                            jo.put(AbsSocialFilter.KEY_APP_TYPE, filter.get(AbsSocialFilter.KEY_APP_TYPE));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jo.toString().getBytes();
                }
            });
            req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            });
            sendRequest(req.fire(), options);
        }
    }



    /**
     * GETs a verification result with the AuthKey header, with no filter and no parameter check.
     * The URL is the verify base from VpcConfigs followed by a string resource, not the social
     * server path.
     */
    protected final void getVerifyAsyn(final String authKey, final RequestOptions options,final IVerifyAsynCallback cb) {
        // The path comes from the app's resources, so the final URL is whatever that resource
        // holds appended to the verify base.
        String url = new StringBuilder()
                .append(String.format("%1$s%2$s"
                        , VpcConfigs.getViveportVerifyUrl(sContext)
                        , sContext.getString(R.string.verify_real_name_registration)))
                .toString();
        Log.d("VerifyLog", "Verifyurl = " + url);
        VpcRequest req = new VpcRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A successful reply is parsed with VerifyResonse.create and delivered through
                // OnSuccess, capitalised as IVerifyAsynCallback declares it.
                if (response != null && cb != null) {
                    cb.OnSuccess(VerifyResonse.create(response));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                printError(error);
                if (cb != null)
                {
                    // The callback runs before the cause is logged; the logged cause may be null
                    // when the error wraps none.
                    cb.onFailure(error);
                    Log.d("VerifyLog", "error = " + error.getCause());
                }
            }
        });
        req.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", authKey);
            }
        });
        // A JSON content type is set even though this GET has no body writer.
        req.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        });
        sendRequest(req.fire(), options);
    }


    /**
     * Every request method funnels through here, so all requests share the RequestManager instance
     * tied to the stored application context.
     */
    private void sendRequest(Request req, RequestOptions options) {
        RequestManager.getInstance(sContext).sendRequest(req, options);
    }
}
