/*
 * Parses one document entry of an app, with its key, address and key/value attribute list. A null
 * object gives empty strings.
 */
package com.htc.vpc.cms.models;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * A document of an app such as its privacy policy ("privacy") or terms ("terms"), with attributes
 * such as "eula_type" ("url" or "content").
 */
public class ExtraDoc {

    public static class Attributes {
        private final String mKey;
        private final String mValue;

        public Attributes(JSONObject json) {
            // A null attribute object leaves both key and value as "".
            mKey = json == null ? "" : json.optString("key");
            mValue = json == null ? "" : json.optString("value");
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }

    private final String mKey;
    private final String mUrl;
    private final List<Attributes> mAttributes;

    public ExtraDoc(JSONObject json) {
        mKey = json == null ? "" : json.optString("key");
        mUrl = json == null ? "" : json.optString("url");
        // The JSON object is passed on even when null, so JsonUtils decides what a null gives
        // here.
        mAttributes = JsonUtils.toAttributeList(json, "attributes");
    }

    public String getKey() {
        return mKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public List<Attributes> getAttributes() {
        return mAttributes;
    }
}
