package com.htc.vpc.cms.models;

import org.json.JSONObject;

/**
 * How many products a genre has; nothing reads it yet.
 */
public class GenresStat {

    public GenresStat(JSONObject json) {
    }
}
