/*
 * Collects request parameters for the social calls in one map, keyed by the names the facade
 * writes into JSON bodies and query strings. The setters return this so calls can be chained. The
 * facade reads values through the package-private get, after checkParams has confirmed that the
 * action's required keys are set. Values keep the boxed type of their setter: Integer for limit,
 * rating and app type, Long for next, Boolean for the owner flag, and an ArrayList of strings for
 * app ids.
 */
package com.htc.vpc.social;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances come from the facade's createFilter or from a subclass, since the constructor is
 * protected.
 */
public class AbsSocialFilter {
    /**
     * These strings are both map keys and the field or query names sent to the server.
     */
    static final String KEY_APP_ID = "pid";
    static final String KEY_APP_VER = "pVersion";
    static final String KEY_COUNTRY_CODE = "countryCode";
    static final String KEY_LIMIT = "limit";
    static final String KEY_NEXT = "next";
    static final String KEY_REVIEW_ID = "reviewId";
    static final String KEY_FIRST_NAME = "firstName";
    static final String KEY_LAST_NAME = "lastName";
    static final String KEY_WITH_OWNER = "wOwner";
    static final String KEY_MSG = "message";
    static final String KEY_RATING = "rating";
    static final String KEY_APP_TYPE = "appType";

    /**
     * Holds only the keys that have been set; an unset key reads as null, which the checks and
     * body writers treat as absent.
     */
    private Map<String, Object> mFilter = new HashMap<String, Object>();

    protected AbsSocialFilter() {
    }

    /**
     * Replaces any earlier ids with a copy of the caller's list, so a later setAppId appends to
     * that copy whatever kind of list was given.
     */
    public AbsSocialFilter setAppIds(List<String> appIds) {
        mFilter.put(KEY_APP_ID, appIds == null ? null : new ArrayList<String>(appIds));
        return this;
    }

    /**
     * Appends to any existing id list, so repeated calls collect several ids and duplicates are
     * kept; for example setAppId("a") then setAppId("b") stores ["a","b"].
     */
    public AbsSocialFilter setAppId(String appId) {
        ArrayList<String> array = (ArrayList<String>)mFilter.get(KEY_APP_ID);
        if (array != null) {
            array.add(appId);
        } else {
            ArrayList<String> tempIds = new ArrayList<String>();
            tempIds.add(appId);
            mFilter.put(KEY_APP_ID, tempIds);
        }
        return this;
    }

    public AbsSocialFilter setCountryCode(String countryCode) {
        mFilter.put(KEY_COUNTRY_CODE, countryCode);
        return this;
    }

    public AbsSocialFilter setReviewId(String reviewId) {
        mFilter.put(KEY_REVIEW_ID, reviewId);
        return this;
    }

    public AbsSocialFilter setMessage(String message) {
        mFilter.put(KEY_MSG, message);
        return this;
    }

    public AbsSocialFilter setAppVersion(String version) {
        mFilter.put(KEY_APP_VER, version);
        return this;
    }

    public AbsSocialFilter setRating(int rating) {
        mFilter.put(KEY_RATING, rating);
        return this;
    }

    public AbsSocialFilter setFirstName(String firstName) {
        mFilter.put(KEY_FIRST_NAME, firstName);
        return this;
    }

    public AbsSocialFilter setLastName(String lastName) {
        mFilter.put(KEY_LAST_NAME, lastName);
        return this;
    }

    /**
     * Stored as an Integer and added to the reviews query as "limit=<value>".
     */
    public AbsSocialFilter setLimit(int limit) {
        mFilter.put(KEY_LIMIT, limit);
        return this;
    }

    /**
     * Stored as a Long, which appears in the reviews query in decimal form.
     */
    public AbsSocialFilter setNext(long next) {
        mFilter.put(KEY_NEXT, next);
        return this;
    }

    /**
     * Stored as a Boolean, so the reviews query carries "wOwner=true" or "wOwner=false"; leaving
     * it unset also sends true.
     */
    public AbsSocialFilter setResponseWithOwner(boolean yes) {
        mFilter.put(KEY_WITH_OWNER, yes);
        return this;
    }

    public AbsSocialFilter setAppType(int appType) {
        mFilter.put(KEY_APP_TYPE, appType);
        return this;
    }
    /**
     * Package-private so only the facade reads values; callers cast the result to the type the
     * matching setter stored.
     */
    Object get(String key){
        return mFilter.get(key);
    }
    /**
     * Returns the first missing parameter for the given action as "<key> is required", or null
     * when all are set. An action with no branch here, such as the verify call, always passes.
     */
    public String checkParams(String action) {
        String failReason = null;

        if (AbsSocialFacade.ACTION_GET_APP_OVERVIEW.equals(action)) {
            ArrayList<String> pids = (ArrayList<String>)mFilter.get(KEY_APP_ID);
            // Ids are checked before the country code, so a filter lacking both reports only "pid
            // is required".
            if (pids == null || pids.size() <= 0 ) {
                failReason = KEY_APP_ID + " is required";
            }
            else if (mFilter.get(KEY_COUNTRY_CODE) == null) {
                failReason = KEY_COUNTRY_CODE + " is required";
            }
        } else if (AbsSocialFacade.ACTION_GET_APP_REVIEWS.equals(action)) {
            ArrayList<String> pids = (ArrayList<String>)mFilter.get(KEY_APP_ID);
            if (pids == null || pids.size() <= 0 ) {
                failReason = KEY_APP_ID + " is required";
            }
            else if (mFilter.get(KEY_COUNTRY_CODE) == null) {
                failReason = KEY_COUNTRY_CODE + " is required";
            }
        } else if (AbsSocialFacade.ACTION_DELETE_REVIEW.equals(action)) {
            // Deleting needs only the review id; any other keys that are set are ignored.
            if (mFilter.get(KEY_REVIEW_ID) == null) {
                failReason = KEY_REVIEW_ID + " is required";
            }
        } else if (AbsSocialFacade.ACTION_ADD_UPDATE_REVIEW.equals(action)) {
            // Checks run in the order pid, pVersion, countryCode, rating; a filter with ids and
            // country but no version reports "pVersion is required".
            ArrayList<String> pids = (ArrayList<String>)mFilter.get(KEY_APP_ID);
            if (pids == null || pids.size() <= 0 ) {
                failReason = KEY_APP_ID + " is required";
            }
            else if (mFilter.get(KEY_APP_VER) == null) {
                failReason = KEY_APP_VER + " is required";
            }
            else if (mFilter.get(KEY_COUNTRY_CODE) == null) {
                failReason = KEY_COUNTRY_CODE + " is required";
            }
            else if (mFilter.get(KEY_RATING) == null) {
                failReason = KEY_RATING + " is required";
            }
        } else if (AbsSocialFacade.ACTION_GET_FAV_APPS.equals(action)) {
            if (mFilter.get(KEY_COUNTRY_CODE) == null) {
                failReason = KEY_COUNTRY_CODE + " is required";
            }
        } else if (AbsSocialFacade.ACTION_ADD_FAV_APP.equals(action)) {
            ArrayList<String> pids = (ArrayList<String>)mFilter.get(KEY_APP_ID);
            if (pids == null || pids.size() <= 0 ) {
                failReason = KEY_APP_ID + " is required";
            }
            else if (mFilter.get(KEY_COUNTRY_CODE) == null) {
                failReason = KEY_COUNTRY_CODE + " is required";
            }
        } else if (AbsSocialFacade.ACTION_REMOVE_FAV_APPS.equals(action)) {
            ArrayList<String> pids = (ArrayList<String>)mFilter.get(KEY_APP_ID);
            if (pids == null || pids.size() <= 0 ) {
                failReason = KEY_APP_ID + " is required";
            }
            else if (mFilter.get(KEY_COUNTRY_CODE) == null) {
                failReason = KEY_COUNTRY_CODE + " is required";
            }
        }
        return failReason;
    }
}
