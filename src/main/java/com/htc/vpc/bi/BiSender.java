/*
 * Turns a queued BiDataBuilders event into a BiLogger record. sendEventToHTC picks the session ID
 * and country, then sends right away with the stored account ID, or first fetches the user profile
 * through AccountFacade and sends from its callback. sendInternal reads the builder's keys and,
 * per category, maps them to BiLogger fields, adding the country, the session ID and the fixed tag
 * "generic" at category-specific keys. It reads Bi.mContext, so a Bi instance must exist first.
 */
package com.htc.vpc.bi;

import com.htc.vpc.account.AccountHelper;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vr.bilog.BiLogger;

public class BiSender {
    private static final String TAG = "VpcBiSender";

    /**
     * Last account id used. Every send records it, each profile callback overwrites it, and a
     * failed lookup sets it to null.
     */
    private static String account_id = "";

    /**
     * Precondition: eventBuilder and bi are non-null; Bi's handler only calls this with a non-null
     * builder.
     */
    public static void sendEventToHTC(final BiDataBuilders eventBuilder, final Bi bi) {

        /*
         * 1. Get Var from builder, Bi, and mContext
         */

        // SessionID : Prefer builder's sessionID, then the global one.
        final String sessionID = eventBuilder.getValue("a0");

        // The country is read before any profile lookup, so a slow lookup still sends the country
        // as it was when the event was processed.
        final String country = bi.getCountryCode();

        // A builder-set "a0" wins; otherwise the Bi session ID at processing time is used.
        final String sessionFinal = (sessionID != null) ? sessionID : bi.getSessionID();

        /*
         * 2. BiSender logic here.
         */

        if (eventBuilder.isWelcome() || !AccountHelper.needRenewAccountID(Bi.mContext)) {
            // Sync path, taken for welcome events or when no renewal is needed: the cached ID from
            // AccountHelper is sent and also kept in the static account_id.
            final String id = account_id = AccountHelper.getCurrentAccountID();

            BiUtils.DebugLog.d(TAG, "BI send sync, id = " + eventBuilder);

            sendInternal(eventBuilder, sessionFinal, id, country);
        } else {

            BiUtils.DebugLog.d(TAG, "BI send async, id = " + eventBuilder);

            AccountFacade acc = (AccountFacade) FacadeManager
                    .get(Bi.mContext, 0);

            // Async path: the event goes out only when a callback fires. On success the profile's
            // ID is used and the profile is stored through AccountHelper; on failure the event is
            // still sent, with an empty account_id.
            acc.getUserProfile(null, new IUserProfileCallback() {

                @Override
                public void onSuccess(UserProfile userProfile) {
                    final String id = account_id = userProfile.getId();
                    AccountHelper.updateAccountProfile(userProfile);

                    sendInternal(eventBuilder, sessionFinal, id, country);
                }

                @Override
                public void onFailure(Throwable e) {
                    // Null here and for the id passed below; sendInternal turns that null into "".
                    account_id = null;

                    sendInternal(eventBuilder, sessionFinal, null, country);
                }
            });
        }

    }

    /**
     * Every send passes through here. The builder must hold a "category", because equals is called
     * on it, and a category matching none of the branches sends nothing.
     */
    private static void sendInternal(BiDataBuilders eventBuilder, String sessionID, String id, String country) {

        // The local account_id shadows the static field; it is the id argument with null mapped to
        // "".
        final String category, event, a0, a1, a2, a3, a4, a5, a6, account_id;

        category = eventBuilder.getValue("category");

        event = eventBuilder.getValue("ev");

        a0 = eventBuilder.getValue("a0");
        a1 = eventBuilder.getValue("a1");
        a2 = eventBuilder.getValue("a2");
        a3 = eventBuilder.getValue("a3");
        a4 = eventBuilder.getValue("a4");
        a5 = eventBuilder.getValue("a5");
        a6 = eventBuilder.getValue("a6");

        // For example, a null id from a failed lookup becomes "", so BiLogger always gets a string
        // for account_id.
        account_id = (id != null) ? id : "";

        BiUtils.DebugLog.d(TAG, "BI is sending , id = " + eventBuilder);

        BiUtils.DebugLog.d(TAG, "[sEventTH] -------------------------------------------");
        BiUtils.DebugLog.d(TAG, "[sEventTH] category     = " + category);
        BiUtils.DebugLog.d(TAG, "[sEventTH] account_id   = " + account_id);
        BiUtils.DebugLog.d(TAG, "[sEventTH] event        = " + event);
        BiUtils.DebugLog.d(TAG, "[sEventTH] sessionID    = " + sessionID);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a0           = " + a0);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a1           = " + a1);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a2           = " + a2);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a3           = " + a3);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a4           = " + a4);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a5           = " + a5);
        BiUtils.DebugLog.d(TAG, "[sEventTH] a6           = " + a6);
        BiUtils.DebugLog.d(TAG, "[sEventTH] country      = " + country);
        BiUtils.DebugLog.d(TAG, "[sEventTH] build        = generic");
        BiUtils.DebugLog.d(TAG, "[sEventTH] -------------------------------------------");

        // Each branch puts the country and "generic" at different keys: main_entry sends them as
        // a1 and a2 and drops every builder value except the event, while purchase sends them as
        // a7 and a8.
        if (category.equals("main_entry")) {

            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", country)
                    .addData("a2", "generic")
                    .send();

        } else if (category.equals("purchase")) {

            // The builder's a1 to a4 and a6 keep their keys; its a5 is not sent.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", a1)
                    .addData("a2", a2)
                    .addData("a3", a3)
                    .addData("a4", a4)
                    .addData("a6", a6)
                    .addData("a7", country)
                    .addData("a8", "generic")
                    .send();

        } else if (category.equals("user_action")) {

            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", a1)
                    .addData("a2", a2)
                    .addData("a3", a3)
                    .addData("a4", a4)
                    .addData("a5", a5)
                    .addData("a6", a6)
                    .addData("a7", country)
                    .addData("a8", "generic")
                    .send();

        } else if (category.equals("oobe")) {

            // The builder's a1 and a2 keep their keys, and the country and "generic" move to a3
            // and a4.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", a1)
                    .addData("a2", a2)
                    .addData("a3", country)
                    .addData("a4", "generic")
                    .send();

        } else if (category.equals("subscription_picker")) {

            // a1 and a2 carry the country and "generic", so the builder's own a1 and a2 are not
            // sent.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", country)
                    .addData("a2", "generic")
                    .addData("a3", a3)
                    .addData("a4", a4)
                    .send();

        } else if (category.equals("update")) {

            // Sends no session ID and no country; a0 carries "generic" instead.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", "generic")
                    .addData("a1", a1)
                    .addData("a2", a2)
                    .addData("a3", a3)
                    .send();

        } else if (category.equals("search")) {

            // Like subscription_picker, but the builder's a5 is also sent.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", country)
                    .addData("a2", "generic")
                    .addData("a3", a3)
                    .addData("a4", a4)
                    .addData("a5", a5)
                    .send();

        } else if (category.equals("pincode")) {

            // Same key layout as subscription_picker.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", country)
                    .addData("a2", "generic")
                    .addData("a3", a3)
                    .addData("a4", a4)
                    .send();

        } else if (category.equals("wallet")) {

            // Same as search, plus the builder's a6.
            BiLogger.log(category).addData("account_id", account_id)
                    .addData("ev", event)
                    .addData("a0", sessionID)
                    .addData("a1", country)
                    .addData("a2", "generic")
                    .addData("a3", a3)
                    .addData("a4", a4)
                    .addData("a5", a5)
                    .addData("a6", a6)
                    .send();

        }

    }
}
