/*
 * Holds the process-wide app id and app key in a lazily created singleton. Each setter ignores
 * null or empty input, so a stored value can be replaced but never cleared back to empty.
 */
package com.htc.viveport.internal;

import android.text.TextUtils;

public class Identity {

    private static Identity sInstance = null;
    private String mAppId = "";
    private String mAppKey = "";

    public static Identity getInstance(){
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (Identity.class) {
                if (sInstance == null) {
                    sInstance = new Identity();
                }
            }
        }
        return sInstance;
    }

    public String getAppId() {
        return mAppId;
    }
    public Identity setAppId(String id) {
        if(!TextUtils.isEmpty(id)) {
            mAppId = id;
        }
        return this;
    }
    public String getAppKey() {
        return mAppKey;
    }
    public Identity setAppKey(String key) {
        if(!TextUtils.isEmpty(key)) {
            mAppKey = key;
        }
        return this;
    }
}
