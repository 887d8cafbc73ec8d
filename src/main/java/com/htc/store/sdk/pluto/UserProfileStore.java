package com.htc.store.sdk.pluto;

/*
 * User profile : holds the data source for user profile requests, like user
 * name and avatar
 */
public class UserProfileStore {
    /**
     * Supplies the user account data used by the user profile client.
     */
    public interface DataProvider {
        /** Provide the active login token. */
        public String getActiveToken();

        /**
         * Retrieve the public id base URL.
         */
        public String getPublicIdBaseUrl();

        /**
         * Retrieve the current avatar.
         *
         * @return the avatar URL string.
         */
        public String getUserAvatar();

        /**
         * Retrieve the current nick name.
         *
         * @return the nick name string directly.
         */
        public String getUserName();
    }
}
