/*
 * Read-only holder pairing a token string and a key with an expiry time, which GameTokenStore
 * compares against the current time in seconds.
 */
package com.htc.store.sdk.uranus.data;

public class GameToken {

    private String token;
    private String key;
    private Long expire;

    public GameToken(String token, String key, long expire){
        this.token = token;
        this.key = key;
        this.expire = expire;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public Long getExpire() {
        return expire;
    }

}
