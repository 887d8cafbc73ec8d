/*
 * Turns one JSON reply into typed models: a list of app overviews, the owner's own review, a list
 * of reviews, a list of favourite apps and a single review response. Each part is optional and is
 * parsed independently in the private constructor, which callers reach only through create. A part
 * whose key is absent or of the wrong JSON type stays null, so a null list and an empty list mean
 * different things.
 */
package com.htc.vpc.social.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialResponse {
    private List<AppOverView> mAppOverview;
    private Review mOwnerReview;
    private List<Review> mAllReviews;
    private List<FavApp> mFavApps;
    private Review mReviewResponse;

    /**
     * Returns null for a null input instead of an object whose parts are all null.
     */
    public static SocialResponse create(final JSONObject json) {
        return null == json ? null : new SocialResponse(json);
    }

    private SocialResponse(final JSONObject json) {
        if (null != json) {
            final JSONArray overviewArray = json.optJSONArray("app_overview");
            if (null != overviewArray) {
                mAppOverview = new ArrayList<>();

                int length = overviewArray.length();
                for (int i=0; i<length; i++) {
                    try {
                        final JSONObject object = overviewArray.getJSONObject(i);
                        final AppOverView overView = new AppOverView(object);
                        mAppOverview.add(overView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parsing stops at the first element that is not a JSON object and keeps
                        // the entries already parsed; for [obj, obj, 5, obj] the list ends with
                        // two entries. The review and favourite loops stop the same way.
                        break;
                    }
                }
            }

            // A Review is created only when the key holds a JSON object; otherwise getOwnerReview
            // returns null.
            final JSONObject ownerObj = json.optJSONObject("owner");
            if (null != ownerObj) {
                mOwnerReview = new Review(ownerObj);
            }

            final JSONArray rvArray = json.optJSONArray("reviews");
            if (null != rvArray) {
                mAllReviews = new ArrayList<>();

                int length = rvArray.length();
                for (int i=0; i<length; i++) {
                    try {
                        final JSONObject object = rvArray.getJSONObject(i);
                        final Review review = new Review(object);
                        mAllReviews.add(review);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            // This key is capitalised unlike the others, and org.json key lookups are
            // case-sensitive, so it must match the reply's casing exactly.
            final JSONArray favArray = json.optJSONArray("FavProducts");
            if (null != favArray) {
                mFavApps = new ArrayList<>();

                int length = favArray.length();
                for (int i=0; i<length; i++) {
                    try {
                        final JSONObject object = favArray.getJSONObject(i);
                        final FavApp favApp = new FavApp(object);
                        mFavApps.add(favApp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }

            final JSONObject rvResponse = json.optJSONObject("review_response");
            if (null != rvResponse) {
                mReviewResponse = new Review(rvResponse);
            }


        }
    }


    public List<AppOverView> getAppOverview() {
        return mAppOverview;
    }

    public Review getOwnerReview() {
        return mOwnerReview;
    }

    public List<Review> getAllReviews() {
        return mAllReviews;
    }

    public List<FavApp> getUserFavApps() {
        return mFavApps;
    }

    public Review getReviewResponse() {
        return mReviewResponse;
    }

}
