package com.htc.vpc.bi.wrapper;

import android.text.TextUtils;

import com.htc.vpc.bi.BiDataBuilders;

import java.util.List;

/**
 * Titles picked for a subscription plan: a3 the plan, a4 the app ids.
 */
public class BiSubscriptionPickerData extends BiDataBuilders {

    public BiSubscriptionPickerData(String planId, List<String> appIds) {
        setCategory("subscription_picker");
        setEV("pick");
        setA3(planId);
        setA4(appIds == null ? null : TextUtils.join(",", appIds));
    }
}
