/*
 * Stand-in for the account library's factory of account managers (see HtcAccountManager).
 */
package com.htc.lib1.cs.account;

import android.content.Context;

public class HtcAccountManagerCreator {

    private static final HtcAccountManagerCreator INSTANCE = new HtcAccountManagerCreator();

    public static HtcAccountManagerCreator get() {
        return INSTANCE;
    }

    public HtcAccountManager create(Context context) {
        return new HtcAccountManager(context.getApplicationContext());
    }
}
