/*
 * Receives the country list; onFailure still carries a fallback list.
 */
package com.htc.vpc.account;

import java.util.List;
import java.util.Locale;

public interface ICountryListCallback {
    
    void onSuccess(List<Locale> countryList);
    void onFailure(List<Locale> defaultList);
    
}
