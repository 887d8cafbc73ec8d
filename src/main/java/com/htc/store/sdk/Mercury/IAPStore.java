package com.htc.store.sdk.Mercury;

/**
 * What the in-app purchase plug-in gets from its host (the Unity launcher): the signed-in user and
 * where the purchase service is.
 */
public class IAPStore {

    public interface DataProvider {
        /** The user's id at the purchase service; empty before the first Init finds it. */
        String getActiveUUID();

        void setActiveUUID(String uuid);

        /** The signed-in account's token. */
        String getActiveToken();

        /** The purchase service's base address. */
        String getIapBaseUri();
    }
}
