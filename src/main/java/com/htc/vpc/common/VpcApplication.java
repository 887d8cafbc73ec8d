package com.htc.vpc.common;

import android.app.Application;

import com.htc.vpc.account.AbsAccountFacade;
import com.htc.vpc.account.ICountrySettingsCallback;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.utils.i18n.FilterListResourceManager;
import com.htc.vpc.vrpns.NotificationService;

/**
 * The store's application. init() readies the store once the welcome is done: the country's
 * settings (service addresses, currency), the filter vocabularies and the notification sync. It
 * may be called again; each call refreshes them.
 */
public class VpcApplication extends Application {

    private static final String TAG = Logger.getLogTag(VpcApplication.class);

    public void init() {
        AbsAccountFacade.getCountrySettingsByCode(this, VpcConfigs.getCountryCode(this),
                RequestManager.createOptions(TAG, null), new ICountrySettingsCallback() {
                    @Override
                    public void onSuccess(UserCountrySettings countrySettings) {
                        VpcConfigs.updateCountrySettings(VpcApplication.this, countrySettings);
                    }

                    @Override
                    public void onFailure(UserCountrySettings countrySettings, boolean noSetting) {
                        Logger.d(TAG, "No country settings; the default server stays in use");
                    }
                });
        FilterListResourceManager.getInstance(this).initList();
        NotificationService.setAlarmToSyncNotification(this);
    }
}
