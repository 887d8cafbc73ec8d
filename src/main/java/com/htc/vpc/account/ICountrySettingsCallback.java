/*
 * Receives country settings; on failure, noSetting tells whether the user simply has none.
 */
package com.htc.vpc.account;

import com.htc.vpc.account.models.UserCountrySettings;

public interface ICountrySettingsCallback {
    
    void onSuccess(UserCountrySettings countrySettings);
    void onFailure(UserCountrySettings countrySettings, boolean noSetting);
    
}
