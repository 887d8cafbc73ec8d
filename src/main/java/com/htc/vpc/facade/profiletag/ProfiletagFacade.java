/*
 * Fetches the signed-in user's profile tags in two asynchronous steps. First the account token is
 * requested from the account facade. Then a request with no JSON body is sent to the server URL
 * plus the profile-tag path, with the token in an AuthKey header. A failure at either step goes to
 * the caller's onFailure, and a successful reply is wrapped in ProfiletagResponse. One shared
 * instance holds the application context.
 */
package com.htc.vpc.facade.profiletag;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.profiletag.models.ProfiletagResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * The profile-tag service: the signed-in user's tags.
 */
public class ProfiletagFacade implements IFacade {

    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static ProfiletagFacade sInstance;

    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is kept so that an Activity passed in is not held after it ends.
     */
    public static synchronized ProfiletagFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfiletagFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private ProfiletagFacade(Context context) {
        mContext = context;
    }

    /**
     * Returns at once. cb is called later, from the token callback or from the request's
     * listeners.
     */
    public void getProfiletag(final IProfiletagCallback cb) {
        ((AccountFacade) FacadeManager.get(mContext, 0)).getAccountToken(mContext, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(final String token) {
                // The URL is the server base from VpcConfigs followed by the profiletag_api string
                // resource.
                VpcRequest request = new VpcRequest(VpcConfigs.getViveportServerUrl(mContext, null)
                        + mContext.getString(R.string.profiletag_api), (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                cb.onSuccess(new ProfiletagResponse(response));
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                cb.onFailure(error);
                            }
                        });
                // The token captured from the token step is written into the request's headers as
                // AuthKey, which is why the request is built only after the token is known.
                request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
                    @Override
                    public void writeHeaders(Map<String, String> headers) {
                        headers.put("AuthKey", token);
                    }
                });
                // The fired request is queued with the shared RequestManager without any
                // RequestOptions.
                RequestManager.getInstance(mContext).sendRequest(request.fire());
            }

            @Override
            public void onFailure(Throwable error) {
                // A token failure skips the network call entirely and is passed on unchanged.
                cb.onFailure(error);
            }
        });
    }
}
