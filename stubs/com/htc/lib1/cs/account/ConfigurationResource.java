/*
 * Stand-in for the account library's configuration lookup (part of the sign-in service, not
 * rebuilt here): the privacy policy page of a country, on the store's site.
 */
package com.htc.lib1.cs.account;

import android.content.Context;

import java.util.Locale;

public class ConfigurationResource {

    public ConfigurationResource(Context context) {
    }

    public String getPrivacyPolicyUrl(String countryCode) {
        return "https://www.store.example/" + countryCode.toLowerCase(Locale.ENGLISH) + "/privacy";
    }
}
