/*
 * Builds and sends CMS product queries for two product types. Each query method joins the CMS
 * server URL from VpcConfigs with a path string resource picked by type, then adds the filter's
 * query string, a path segment or a JSON body, and wraps the result in a VpcRequest. A success
 * reaches the caller's callback as a CmsResponse, or as a GenresStat list for the genre stats
 * query. A failure goes to onFailure and is logged. Every request is handed to the RequestManager
 * singleton together with the caller's RequestOptions.
 */
package com.htc.vpc.cms;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.cms.models.GenresStat;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.ui.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the filter type through createFilter and build on the protected final query
 * methods, which cannot be overridden.
 */
public abstract class AbsCmsFacade {
    /**
     * Vive selects the cms_v3_api family of path resources. MVR selects cms_v3_mobile and lets the
     * facade fill in a default runtime filter.
     */
    public enum PRODUCT_TYPE {
        Vive, MVR
    }

    private static final String TAG = AbsCmsFacade.class.getSimpleName();
    /**
     * Static, so it is shared by every instance, and the most recent constructor call decides
     * which context all queries use.
     */
    private static Context sContext;

    protected AbsCmsFacade(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        // The application context is stored rather than the passed one, so the static field does
        // not keep an Activity alive.
        sContext = context.getApplicationContext();
    }

    public abstract AbsCmsFilter createFilter();

    /**
     * Sends a request with no body. Its URL is the product list path plus the filter's query
     * string, for example a filter with only size 10 adds "?size=10".
     */
    protected final void getProducts(AbsCmsFilter filter, RequestOptions options, PRODUCT_TYPE type, final ICmsAsyncCallback cb) {
        String url = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS),
                sContext.getString(type == PRODUCT_TYPE.Vive ? R.string.cms_v3_api : R.string.cms_v3_mobile));

        if (filter != null) {
            // Runs only for MVR when the caller left runtime unset. It writes into the caller's
            // filter, so a reused filter keeps this runtime. It must come before toString for the
            // runtime to appear in the URL.
            if (null == filter.getRuntime() && getSupportHeadSets() != null && type == PRODUCT_TYPE.MVR) {
                filter.setRuntime(getSupportHeadSets());
            }
            url += filter.toString();
        }
        VpcRequest request = new VpcRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback is optional; with a null callback the request is still sent
                        // and errors are still logged.
                        if (null != cb) {
                            cb.onSuccess(new CmsResponse(response, sContext));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != cb) {
                            cb.onFailure(error);
                        }
                        Log.d(TAG, "error = " + error);
                    }
                });
        // Both listeners above run when the RequestManager delivers the result.
        sendRequest(request.fire(), options);
    }

    // Runtimes supported by this phone; null when it is both a Daydream and a Link phone.
    private int[] getSupportHeadSets() {
        // Worked case: a Link-only phone gives {0, 2}, which the filter turns into the query value
        // "runtime=0,2".
        boolean isTestDaydreamPhone = CommonUtil.isDaydreamPhone(sContext);
        boolean isTestLinkPhone = CommonUtil.isLinkPhone(sContext);
        int[] supportRuntimes = null;
        if (!isTestDaydreamPhone && !isTestLinkPhone) {
            supportRuntimes = new int[]{0};
        } else if (!isTestDaydreamPhone) {
            supportRuntimes = new int[]{0, 2};
        } else if (!isTestLinkPhone) {
            supportRuntimes = new int[]{0, 1};
        }
        return supportRuntimes;
    }

    /**
     * Posts to the app-id path; the ids travel in the JSON body, while the remaining filter values
     * stay in the query string.
     */
    protected final void getProductsByAppIds(AbsCmsFilter filter, RequestOptions options, PRODUCT_TYPE type, final ICmsAsyncCallback cb) {
        String url = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS),
                sContext.getString(type == PRODUCT_TYPE.Vive ? R.string.cms_v3_api_app_all : R.string.cms_v3_mobile));
        // "/a" is added only for MVR, and before the query string so it stays in the path.
        if(type == PRODUCT_TYPE.MVR){
            url += "/a";
        }
        JSONObject postBody = null;

        if (filter != null) {
            if (null == filter.getRuntime() && getSupportHeadSets() != null && type == PRODUCT_TYPE.MVR) {
                filter.setRuntime(getSupportHeadSets());
            }
            url += filter.toString();
            // The body holds one key, "app_ids", set to the filter's app ids.
            Map<String, String[]> sbody = new HashMap<>();
            sbody.put("app_ids", filter.getAppIds());
            postBody = new JSONObject(sbody);
        }

        // With a null filter, postBody stays null, so the POST carries no body and no query
        // string.
        VpcRequest request = new VpcRequest(Request.Method.POST, url, postBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != cb) {
                            cb.onSuccess(new CmsResponse(response, sContext));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != cb) {
                            cb.onFailure(error);
                        }
                        Log.d(TAG, "error = " + error);
                    }
                });

        sendRequest(request.fire(), options);
    }

    /**
     * Same flow as the app-id query, but the body key is "product_ids", and the MVR path gets no
     * "/a" suffix.
     */
    protected final void getProductsByProductIds(AbsCmsFilter filter, RequestOptions options, PRODUCT_TYPE type, final ICmsAsyncCallback cb) {
        String url = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS),
                sContext.getString(type == PRODUCT_TYPE.Vive ? R.string.cms_v3_api_product_all : R.string.cms_v3_mobile));
        JSONObject postBody = null;

        if (filter != null) {
            if (null == filter.getRuntime() && getSupportHeadSets() != null && type == PRODUCT_TYPE.MVR) {
                filter.setRuntime(getSupportHeadSets());
            }
            url += filter.toString();
            Map<String, String[]> sbody = new HashMap<>();
            sbody.put("product_ids", filter.getProductIds());
            postBody = new JSONObject(sbody);
        }

        VpcRequest request = new VpcRequest(Request.Method.POST, url, postBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != cb) {
                            cb.onSuccess(new CmsResponse(response, sContext));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (null != cb) {
                            cb.onFailure(error);
                        }
                        Log.d(TAG, "error = " + error);
                    }
                });

        sendRequest(request.fire(), options);
    }

    /**
     * Takes no product type, always uses the plan path, and never fills in a default runtime. The
     * plan id reaches the server only through the filter's query string.
     */
    protected final void getProductsByPlanId(AbsCmsFilter filter, RequestOptions options, final ICmsAsyncCallback cb) {
        String url = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS),
                sContext.getString(R.string.cms_v3_plan));

        if (filter != null) {
            url += filter.toString();
        }

        VpcRequest request = new VpcRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != cb) {
                            cb.onSuccess(new CmsResponse(response, sContext));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "error = " + error);
                        if (null != cb) {
                            cb.onFailure(error);
                        }
                    }
                });
        sendRequest(request.fire(), options);
    }

    /**
     * The author id becomes a path segment ("/author/<id>"), and the filter's query string is not
     * added, so the filter's other values have no effect. A null filter leaves the URL ending in
     * "/author".
     */
    protected final void getProductsByAuthor(AbsCmsFilter filter, RequestOptions options, PRODUCT_TYPE type, final ICmsAsyncCallback cb) {
        String uri = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS),
                sContext.getString(type == PRODUCT_TYPE.Vive ? R.string.cms_v3_api : R.string.cms_v3_mobile));
        String url = uri + "/author";
        if (filter != null) {
            url += "/" + filter.getAuthorId();
        }
        
        VpcRequest request = new VpcRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != cb) {
                            cb.onSuccess(new CmsResponse(response, sContext));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "error = " + error);
                        if (null != cb) {
                            cb.onFailure(error);
                        }
                    }
                });
        sendRequest(request.fire(), options);
    }

    /**
     * Queries the genres path under the product list path, with the filter's query string. The
     * reply is turned into GenresStat objects instead of a CmsResponse.
     */
    protected final void getStatsForGenres(AbsCmsFilter filter, RequestOptions options, PRODUCT_TYPE type, final ICmsGenresAsyncCallback cb) {
        String uri = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS),
                sContext.getString(type == PRODUCT_TYPE.Vive ? R.string.cms_v3_api : R.string.cms_v3_mobile));
        String url = uri + "/genres";
        if (filter != null) {
            url += filter.toString();
        }

        VpcRequest request = new VpcRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (null != cb) {
                            // A reply without a "genres" array still calls onSuccess, with an
                            // empty list.
                            List<GenresStat> fakeResponse = new ArrayList<>();
                            JSONArray jArray = response.optJSONArray("genres");
                            if (jArray != null) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    fakeResponse.add(new GenresStat(jArray.optJSONObject(i)));
                                }
                            }
                            cb.onSuccess(fakeResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "error = " + error);
                        if (null != cb) {
                            cb.onFailure(error);
                        }
                    }
                });
        sendRequest(request.fire(), options);
    }

    /**
     * All queries go through this method, so the RequestManager singleton for the shared context
     * handles queuing according to the options.
     */
    private void sendRequest(Request request, RequestOptions options) {
        RequestManager requestManager = RequestManager.getInstance(sContext);
        requestManager.sendRequest(request, options);
    }

}
