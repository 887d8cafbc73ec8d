/*
 * Declares the DataProvider callback that supplies endpoint URIs and the active account.
 */
package com.htc.store.sdk.uranus;

public class UserStateStore {

    public interface DataProvider {
        String getTokenBaseUri();
        String getLeaderboardBaseUri();

        String getActiveUUID();
        String getActiveToken();
    }

}
