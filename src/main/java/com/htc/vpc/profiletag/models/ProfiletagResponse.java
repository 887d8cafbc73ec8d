package com.htc.vpc.profiletag.models;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The user's profile tags ("ectags"), which pick the updates meant for the user.
 */
public class ProfiletagResponse {

    private final List<String> mEctags;

    public ProfiletagResponse(JSONObject json) {
        mEctags = JsonUtils.toStringList(json, "ectags");
    }

    public List<String> getEctags() {
        return mEctags;
    }
}
