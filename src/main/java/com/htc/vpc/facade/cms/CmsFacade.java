/*
 * Wraps the base CMS facade as one shared instance and prepares every query that passes its checks
 * in the same way before handing it to the superclass. Id and author queries first check their
 * input and report a missing value through the callback, or only the log when there is no
 * callback. Otherwise a CmsFilter is completed, replaced by a new one when absent, and passed to
 * adjustFilterSettings. That method adds the country code from the context stored by getInstance
 * and, in some builds, a category limit. Id-based queries also take their subscription-only flag
 * from MainActivity.showSubscrition, and calls without a product type use PRODUCT_TYPE.Vive.
 */
package com.htc.vpc.facade.cms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.vpc.MainActivity;
import com.htc.vpc.cms.AbsCmsFacade;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.ui.util.CommonUtil;

public final class CmsFacade extends AbsCmsFacade implements IFacade {

    private final static String TAG = CmsFacade.class.getSimpleName();
    private static CmsFacade sFacade;
    /**
     * Refreshed on every getInstance call and read by adjustFilterSettings for the country code;
     * since queries run on an instance obtained from getInstance, it is set before any filter is
     * adjusted.
     */
    private static Context sContext;

    /**
     * Synchronized so concurrent first calls create only one instance; only the application
     * context is stored, so an Activity passed in is not held.
     */
    public static synchronized CmsFacade getInstance(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        sContext = context.getApplicationContext();

        if (sFacade == null) {
            sFacade = new CmsFacade(context.getApplicationContext());
        }
        return sFacade;
    }

    private CmsFacade(Context context) {
        super(context);
    }

    /**
     * Fills in PRODUCT_TYPE.Vive and forwards to the typed overload, which adjusts the filter
     * again before the request.
     */
    public void getProducts(final CmsFilter filter, final RequestOptions requestOptions, final ICmsCallback callback) {
        adjustFilterSettings(filter);
        getProducts(filter, requestOptions, PRODUCT_TYPE.Vive, callback);
    }

    public void getProducts(final CmsFilter filter, final RequestOptions requestOptions, final PRODUCT_TYPE productType, final ICmsCallback callback) {
        adjustFilterSettings(filter);
        super.getProducts(filter, requestOptions, productType, callback);
    }

    public void getProductsByAppIds(final CmsFilter filter, final String[] appIds, final RequestOptions requestOptions, final ICmsCallback callback) {
        getProductsByAppIds(filter, appIds, requestOptions, PRODUCT_TYPE.Vive, callback);
    }

    /**
     * Same as the typed overload with callback and product type in swapped positions; it only
     * forwards.
     */
    public void getProductsByAppIds(final CmsFilter filter, final String[] appIds, final RequestOptions requestOptions, final ICmsCallback callback, final PRODUCT_TYPE productType) {
        getProductsByAppIds(filter, appIds, requestOptions, productType, callback);
    }

    /**
     * A null appIds ends the call with no request. A filter given by the caller is changed in
     * place, so its app ids, subscription flag and adjusted settings remain on it afterwards.
     */
    public void getProductsByAppIds(final CmsFilter filter, final String[] appIds, final RequestOptions requestOptions, final PRODUCT_TYPE productType, final ICmsCallback callback) {
        if (appIds == null) {
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("Must provide app ids"));
            } else {
                Log.e(TAG, "Must provide app ids");
            }
        } else {
            CmsFilter cmsFilter;
            if (filter == null) {
                cmsFilter = CmsFilter.create();
            } else {
                cmsFilter = filter;
            }

            // Replaces any subscription-only value the caller set, so the global flag decides this
            // for every id-based query.
            if (MainActivity.showSubscrition) {
                cmsFilter.setSubscriptionOnly(true);
            } else {
                cmsFilter.setSubscriptionOnly(false);
            }

            cmsFilter.setAppIds(appIds);
            adjustFilterSettings(cmsFilter);
            super.getProductsByAppIds(cmsFilter, requestOptions, productType, callback);
        }
    }

    /**
     * Forwards to getProductsByProductIds with PRODUCT_TYPE.Vive.
     */
    public void getProductsByProuctIds(final CmsFilter filter, final String[] productIds, final RequestOptions requestOptions, final ICmsCallback callback) {
        getProductsByProductIds(filter, productIds, requestOptions, PRODUCT_TYPE.Vive, callback);
    }

    public void getProductsByProductIds(final CmsFilter filter, final String[] productIds, final RequestOptions requestOptions, final PRODUCT_TYPE productType, final ICmsCallback callback) {
        if (productIds == null) {
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("Must provide product ids"));
            } else {
                Log.e(TAG, "Must provide product ids");
            }
        } else {
            CmsFilter cmsFilter;
            if (filter == null) {
                cmsFilter = CmsFilter.create();
            } else {
                cmsFilter = filter;
            }
            // As with app ids, the global flag overrides the caller's subscription setting.
            if (MainActivity.showSubscrition) {
                cmsFilter.setSubscriptionOnly(true);
            } else {
                cmsFilter.setSubscriptionOnly(false);
            }

            cmsFilter.setProductIds(productIds);
            adjustFilterSettings(cmsFilter);
            super.getProductsByProductIds(cmsFilter, requestOptions, productType, callback);
        }
    }

    /**
     * Always starts from a new filter, so only the plan id, the default locale and the adjusted
     * settings reach the request; planId is passed on without a check.
     */
    public void getProductsByPlanId(String planId, RequestOptions requestOptions, ICmsCallback callback) {
        CmsFilter filter = createFilter();
        filter.setPlanId(planId);
        adjustFilterSettings(filter);

        super.getProductsByPlanId(filter, requestOptions, callback);
    }

    public void getProductsByAuthor(final CmsFilter filter, final RequestOptions requestOptions, final PRODUCT_TYPE productType, final ICmsCallback callback) {
        // A null filter gives a null author id, so it is rejected here with the message "Invalid
        // author id: null" instead of being dereferenced.
        String authorId = filter == null ? null : filter.getAuthorId();
        if (TextUtils.isEmpty(authorId)) {
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("Invalid author id: " + authorId));
            } else {
                Log.e(TAG, "Invalid author id: " + authorId);
            }
        } else {
            adjustFilterSettings(filter);
            super.getProductsByAuthor(filter, requestOptions, productType, callback);
        }
    }

    /**
     * The filter is not checked: adjustFilterSettings skips null and the superclass receives the
     * filter as given.
     */
    public void getStatsForGenres(CmsFilter filter, RequestOptions requestOptions, PRODUCT_TYPE productType, IGenresCallback callback) {
        adjustFilterSettings(filter);
        super.getStatsForGenres(filter, requestOptions, productType, callback);
    }

    @Override
    public CmsFilter createFilter() {
        return CmsFilter.create();
    }

    /**
     * Returns early on null so callers that accept a null filter can call it without a check;
     * otherwise it changes the filter in place, category first, then country.
     */
    private void adjustFilterSettings(CmsFilter filter) {
        if (filter == null) {
            return;
        }
        doNotShowGamesInGenericBuild(filter);
        filter.country(VpcConfigs.getCountryCode(sContext));
    }

    /**
     * Sets category 1 only when the generic-build config and CommonUtil.doNotShowViveGames() are
     * both true; otherwise the category is left as the caller set it.
     */
    private void doNotShowGamesInGenericBuild(CmsFilter filter) {
        if (VpcConfigs.isGenericBuild() && CommonUtil.doNotShowViveGames()) {
            filter.category(1);
        }
    }
}
