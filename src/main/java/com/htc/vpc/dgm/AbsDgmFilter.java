package com.htc.vpc.dgm;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query of a user-apps request: dates as "op:timestamp" (e.g. "gt:1500000000"), the page size
 * and the token of the next page, one app. Setters ignore empty values and return this filter.
 */
public abstract class AbsDgmFilter {

    private final Map<String, String> mParams = new LinkedHashMap<>();

    private AbsDgmFilter put(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            mParams.put(key, value);
        }
        return this;
    }

    public AbsDgmFilter setCreatedDate(String condition) {
        return put("created", condition);
    }

    public AbsDgmFilter setDeletedDate(String condition) {
        return put("deleted", condition);
    }

    public AbsDgmFilter setPageLimit(int limit) {
        return limit > 0 ? put("page_limit", String.valueOf(limit)) : this;
    }

    public AbsDgmFilter setPageToken(String token) {
        return put("page_token", token);
    }

    public AbsDgmFilter setAppID(String appId) {
        return put("app_id", appId);
    }

    /** The query string, e.g. "page_limit=100&app_id=a1", or "" without parameters. */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(param.getKey()).append('=').append(android.net.Uri.encode(param.getValue(), ":"));
        }
        return query.toString();
    }
}
