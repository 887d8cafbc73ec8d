/*
 * Asks which version of an app the signed-in user should download. The account token is fetched
 * first, then the base's asynchronous update query runs with the tags, app id, version id and
 * token. A token failure goes to cb.onFailure, and no query is sent. One shared instance is kept
 * on the application context.
 */
package com.htc.vpc.facade.updateservice;

import android.content.Context;

import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.updateservice.AbsUpdateServiceFacade;

import java.util.List;

/**
 * The app's update-service facade: which version of an app is the user's to download.
 */
public class UpdateServiceFacade extends AbsUpdateServiceFacade implements IFacade {

    private static UpdateServiceFacade sInstance;

    public static synchronized UpdateServiceFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateServiceFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private UpdateServiceFacade(Context context) {
        super(context);
    }

    /**
     * Uses the context passed here for the account lookup, not the one the instance was built
     * with.
     */
    public void getsUpdateServiceUpdate(Context context, final List<String> ecTags, final String appId,
                                        final int versionId, final IUpdateServiceCallback cb) {
        ((AccountFacade) FacadeManager.get(context, 0)).getAccountToken(context, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                getsUpdateServiceUpdateAsync(ecTags, appId, versionId, token, cb);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }
}
