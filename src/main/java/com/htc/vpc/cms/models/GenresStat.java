package com.htc.vpc.cms.models;

import org.json.JSONObject;

/**
 * How many products a genre has.
 */
public class GenresStat {

    private final String mGenre;
    private final int mCount;

    public GenresStat(JSONObject json) {
        mGenre = json == null ? "" : json.optString("genre");
        mCount = json == null ? 0 : json.optInt("count");
    }

    public String getGenre() {
        return mGenre;
    }

    public int getCount() {
        return mCount;
    }
}
