/*
 * Stand-in for the account library's regions helper (part of the sign-in service, not rebuilt
 * here): the regions are the countries the platform knows, and the suggested one is the device's
 * country when it is among them.
 */
package com.htc.lib1.cs.account;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RegionsHelper {

    private List<String> mRegions;

    public static RegionsHelper get(Context context) {
        return new RegionsHelper();
    }

    public void blockingGetRegions() throws GetRegionsFailedException {
        String[] countries = Locale.getISOCountries();
        if (countries.length == 0) {
            throw new GetRegionsFailedException("No regions");
        }
        mRegions = Arrays.asList(countries);
    }

    /** The device's country, or "US" when it is not a known region. */
    public String getSuggestedCountryCode() {
        String country = Locale.getDefault().getCountry();
        return mRegions != null && mRegions.contains(country) ? country : "US";
    }
}
