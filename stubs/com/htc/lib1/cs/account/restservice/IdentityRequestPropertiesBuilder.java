/*
 * Stand-in for the account library's builder of identity-service request headers (outside
 * library): the calling service's name and the account's key.
 */
package com.htc.lib1.cs.account.restservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class IdentityRequestPropertiesBuilder {

    private final Map<String, String> mProperties = new HashMap<>();

    public IdentityRequestPropertiesBuilder(Context context, String sourceService) {
        mProperties.put("X-Source-Service", sourceService);
        mProperties.put("Accept", "application/json");
    }

    public IdentityRequestPropertiesBuilder setAuthKey(String authKey) {
        mProperties.put("AuthKey", authKey);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mProperties);
    }
}
