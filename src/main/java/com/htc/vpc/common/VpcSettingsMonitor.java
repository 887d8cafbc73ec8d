package com.htc.vpc.common;

import com.htc.vpc.account.models.UserCountrySettings;

/**
 * Told when the user's country settings (and with them the service addresses) change.
 */
public interface VpcSettingsMonitor {
    void onCountrySettingsChanged(UserCountrySettings settings);
}
