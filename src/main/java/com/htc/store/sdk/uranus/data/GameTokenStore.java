/*
 * Process-wide map from user id to GameToken, created lazily by the synchronized getInstance; save
 * overwrites any earlier entry for that id, and get returns it only while at least 60 seconds
 * remain before expiry.
 */
package com.htc.store.sdk.uranus.data;

import java.util.HashMap;
import java.util.Map;

public class GameTokenStore {

    private static GameTokenStore ourInstance;

    private static int TIME = 60;
    private Map<String, GameToken> mTokenMap;

    private GameTokenStore() {
        mTokenMap = new HashMap<>();
    }

    public synchronized static GameTokenStore getInstance() {
        if (ourInstance == null) {
            ourInstance = new GameTokenStore();
        }
        return ourInstance;
    }

    public GameToken get(String userid) {
        if (mTokenMap.containsKey(userid)) {
            // With expire 1000, a current time of 940 returns the token and 941 returns null,
            // since 941 > 1000 - 60.
            if ((System.currentTimeMillis() / 1000) > (mTokenMap.get(userid).getExpire()-TIME)) {
                return null;
            }
            return mTokenMap.get(userid);
        }
        return null;
    }

    public void save(String userid, String token, String key, long expire) {
        mTokenMap.put(userid, new GameToken(token, key, expire));
    }

}
