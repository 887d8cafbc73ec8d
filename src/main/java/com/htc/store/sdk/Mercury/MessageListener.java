/*
 * Answers numbered JSON messages for in-app purchases and subscriptions, returning each answer as
 * a JSON string with a statusCode and a message. onMessageReceive dispatches by ID; Init must come
 * first, filling the static mApp with app credentials and currency details, and every other
 * handler polls for mApp for about a second before answering 60002. Query, request, balance and
 * subscription calls forward to IAPHttpClient and reshape its response. PurchaseFlow and
 * SubscribeFlow start an overlay activity with the user's login, PIN and balance state, then
 * block, polling static flags. The overlay's scene-prepare, launch-notify, PIN item and
 * purchase-end messages settle the outcome, or a timeout does, and static PurchaseData or
 * SubscriptionData carries it back to the waiting flow.
 */
package com.htc.store.sdk.Mercury;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.htc.store.sdk.IMessageListener;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.ui.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All flow and overlay state below is static, so every instance shares one mApp, one pending
 * purchase or subscription and one set of flags. Only mContext and mProvider belong to each
 * instance.
 */
public class MessageListener implements IMessageListener {


    private final static String TAG = "MessageListener";

    // Incoming message Id
    private static final int MSG_QUICKPAY_INIT = 100000;
    private static final int MSG_QUICKPAY_QUERY = 100001;
    private static final int MSG_QUICKPAY_REQUEST = 100002;
    private static final int MSG_QUICKPAY_PURCHASE = 100003;
    private static final int MSG_QUICKPAY_PURCHASE_FLOW = 100005;
    private static final int MSG_GET_CURRENCY = 100010;
    private static final int MSG_GET_BALANCE = 100011;
    private static final int MSG_LAUNCH_OVERLAY = 100020;

    private static final int MSG_QUICKPAY_QUERY_SUBSCRIPTION = 100031;
    private static final int MSG_QUICKPAY_REQUEST_SUBSCRIPTION = 100032;
    private static final int MSG_QUICKPAY_SUBSCRIBE = 100033;
    private static final int MSG_QUICKPAY_CANCEL_SUBSCRIPTION = 100034;
    private static final int MSG_QUICKPAY_SUBSCRIBE_FLOW = 100035;
    private static final int MSG_QUICKPAY_REQUEST_SUBSCRIPTION_WITH_PLANID = 100036;


    /**
     * These four IDs drive the exchange with the launched overlay while PurchaseFlow or
     * SubscribeFlow sits in its wait loop. Their handlers read and clear the static flags that the
     * loop polls.
     */
    private static final int MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE = 100500;
    private static final int MSG_ID_IAP_PURCHASE_END = 100504;
    private static final int MSG_ID_IAP_PURCHASE_ITEM = 100505;
    private static final int MSG_ID_IAP_LAUNCH_NOTIFY = 100506;

    /**
     * Both limits are whole seconds, compared against elapsed time truncated by integer division.
     * At 60999 ms the wait counts as 60 seconds, which is not over 60. The overlay timeout
     * therefore first fires on the first poll at or after 61000 ms, and the overall timeout on the
     * first poll at or after 181000 ms.
     */
    private static int SECOND_TO_WAIT_OVERLAY_NOTIFY = 60;
    private static int SECOND_TO_WAIT_PURCHASE = 180;

    /**
     * True while a flow waits for the overlay. PurchaseEnd, either timeout, or a failed overlay
     * start in SubscribeFlow set it back to false. OverlayScenePrepare and LaunchNotify answer
     * statusCode 0 only while it is true.
     */
    private static boolean purchaseLock = false;
    /**
     * Set when an overlay launch is attempted. OverlayScenePrepare reports true once and clears
     * it; LaunchNotify and the start of each flow also clear it.
     */
    private static boolean overlayScenePrepare = false;
    /**
     * Set by any non-empty LaunchNotify payload, which turns off the 60-second no-response
     * timeout. Only Init resets it. After one notify, later flows skip that check until Init runs
     * again.
     */
    private static boolean overlayNotified = false;

    /**
     * Stays null until the first Init. Every other handler reads it and waits for it, and Query,
     * Request and the subscription request handlers overwrite its appID and appKey with the values
     * of their own message.
     */
    private static IAPAPP mApp = null;

    /**
     * Filled by Init: credentials from the message, and the currency name, symbol, minimum unit
     * and country parsed from the currency response. Each currency field falls back to a default
     * when that response is empty or not JSON.
     */
    public class IAPAPP {
        public String appID;
        public String appKey;
        public String currencyName;
        public String currencySymbol;
        public String minUnit;

        public String country;
    }

    /**
     * The pending purchase that PurchaseFlow waits on. The flow creates it with status -1,
     * PurchaseItemWithPin or a timeout writes status and message, and the flow reads them once its
     * wait loop ends.
     */
    public class PurchaseData {
        public String appID;
        public String appKey;
        public String order_id;
        public String purchase_id;
        public String price;
        public int status;
        public String message;
        public long paid_timestamp;
    }


    /**
     * The subscription counterpart of PurchaseData. SubscribeFlow creates it, SubscribeItemWithPin
     * or a timeout fills status, message, plan_id and subscribed_timestamp, and SubscribeFlow
     * reports them.
     */
    public class SubscriptionData {
        public String appID;
        public String apikey;
        public String subscription_id;
        public String order_id;
        public String plan_id;
        public String freetrialType;
        public String freeTrialValue;
        public String chargePeriodType;
        public String chargePeriodValue;
        public String numberOfChargePeriod;
        public String price;
        public int status;
        public String message;
        public long subscribed_timestamp;
    }

    /**
     * A copy of the extras sent with the last overlay launch, so LaunchNotify can hand them back
     * to the overlay in its reply. currencySymbol holds the Base64 form, not the raw symbol.
     */
    public class LaunchNotifier {
        public boolean isLogin;
        public boolean isPinSet;
        public boolean isPinLock;
        public int retryCount;
        public String vcCount;
        public String price;

        public String country;
        public String currencySymbol;
        public String minUnit;
    }

    /**
     * Each flow clears both pending objects and then sets at most one. For a PIN item message, the
     * non-null one decides whether a purchase or a subscription is charged.
     */
    private static PurchaseData purchaseData = null;
    private static SubscriptionData subscriptionData = null;
    private static LaunchNotifier launchNotifier = null;
    /**
     * Used to start activities, reach the package manager and build dialogs. It must be set before
     * any overlay launch.
     */
    private Context mContext;

    /**
     * Gives the active user UUID and token. Init calls it without a null check, so setProvider has
     * to run before the first Init message.
     */
    private IAPStore.DataProvider mProvider;

    public void setProvider(IAPStore.DataProvider provider) {
        mProvider = provider;
    }


    @Override
    public String onMessageReceive(int messageID, String jsonData) {
        Log.d(TAG, "msg id = " + messageID);
        // The purchase item payload carries the user's PIN
        if (messageID != MSG_ID_IAP_PURCHASE_ITEM) {
            Log.d(TAG, "jsonData = " + jsonData);
        }
        String result = "";
        switch (messageID) {
            case MSG_QUICKPAY_INIT: {
                Log.d(TAG, "MSG_QUICKPAY_INIT");
                result = Init(jsonData);
            }
            break;
            case MSG_QUICKPAY_QUERY: {
                Log.d(TAG, "MSG_QUICKPAY_QUERY");
                result = Query(jsonData);
            }
            break;
            case MSG_QUICKPAY_REQUEST: {
                Log.d(TAG, "MSG_QUICKPAY_REQUEST");
                result = Request(jsonData);
            }
            break;
            case MSG_QUICKPAY_PURCHASE_FLOW: {
                Log.d(TAG, "MSG_QUICKPAY_PURCHASE_FLOW");
                result = PurchaseFlow(jsonData);
            }
            break;
            case MSG_GET_BALANCE: {
                Log.d(TAG, "MSG_GET_BALANCE");
                result = GetBalance(jsonData);
            }
            break;
            case MSG_LAUNCH_OVERLAY: {
                Log.d(TAG, "MSG_LAUNCH_OVERLAY");
                LaunchOverlay();
            }
            break;

            case MSG_QUICKPAY_QUERY_SUBSCRIPTION: {
                Log.d(TAG, "MSG_QUICKPAY_QUERY_SUBSCRIPTION");
                result = QuerySubscription(jsonData);
            }
            break;
            case MSG_QUICKPAY_REQUEST_SUBSCRIPTION: {
                Log.d(TAG, "MSG_QUICKPAY_REQUEST_SUBSCRIPTION");
                result = RequestSubscription(jsonData);
            }
            break;

            case MSG_QUICKPAY_SUBSCRIBE: {
                Log.d(TAG, "MSG_QUICKPAY_SUBSCRIBE");
                result = Subscribe(jsonData);
            }
            break;
            case MSG_QUICKPAY_CANCEL_SUBSCRIPTION: {
                Log.d(TAG, "MSG_QUICKPAY_CANCEL_SUBSCRIPTION");
                result = CancelSubscription(jsonData);
            }
            break;

            case MSG_QUICKPAY_SUBSCRIBE_FLOW: {
                Log.d(TAG, "MSG_QUICKPAY_SUBSCRIBE_FLOW");
                result = SubscribeFlow(jsonData);
            }
            break;
            case MSG_QUICKPAY_REQUEST_SUBSCRIPTION_WITH_PLANID: {
                Log.d(TAG, "MSG_QUICKPAY_REQUEST_SUBSCRIPTION_WITH_PLANID");
                result = RequestSubscriptionWithPlanID(jsonData);
            }
            break;
            //========== For overlay event start========


            case MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE: {
                Log.d(TAG, "MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE");
                result = OverlayScenePrepare();
            }

            break;
            case MSG_ID_IAP_PURCHASE_END: {
                Log.d(TAG, "MSG_ID_IAP_PURCHASE_END");
                result = PurchaseEnd(jsonData);
            }
            break;
            case MSG_ID_IAP_PURCHASE_ITEM: {
                Log.d(TAG, "MSG_ID_IAP_PURCHASE_ITEM");
                // Purchase data is checked before subscription data. Because each flow clears both
                // before creating one, at most one is set once a flow has started.
                if (purchaseData != null) {
                    Log.d(TAG, "MSG_ID_IAP_PURCHASE_ITEM-Purchase");
                    result = PurchaseItemWithPin(jsonData);
                }else if (subscriptionData != null) {
                    Log.d(TAG, "MSG_ID_IAP_PURCHASE_ITEM-Subscribe");
                    result = SubscribeItemWithPin(jsonData);
                }else {
                    result = SendLostDataError();
                }
            }

            break;
            // This case has no break of its own and runs into default, which only breaks, so the
            // LaunchNotify result is still returned.
            case MSG_ID_IAP_LAUNCH_NOTIFY: {
                Log.d(TAG, "MSG_ID_IAP_LAUNCH_NOTIFY");
                result = LaunchNotify(jsonData);
            }
            default:
            break;
        }
        return result;
    }

    /**
     * Stores the app credentials, resolves the user ID if the provider has none yet, and loads
     * currency details into a fresh mApp. It answers statusCode 0 with the currency name only when
     * currency name, key and ID are all non-empty.
     */
    public String Init(String jsonData) {

        String app_key = "";
        String app_id = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            // optString yields "" for a missing key. A message that is not JSON leaves both values
            // "", and Init then answers -1.
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        mApp = new IAPAPP();
        mApp.appID = app_id;
        mApp.appKey = app_key;


        // Clears the flags left by an earlier flow, so a new session starts with the overlay
        // timeout enabled again.
        purchaseLock = false;
        overlayNotified = false;

        IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
        // The user ID is looked up only when the provider has no active UUID. findAccountID gives
        // "" for an empty body, and that "" is then stored as the UUID.
        if(TextUtils.isEmpty(mProvider.getActiveUUID())) {
            IAPHttpClient.HttpResponse response = restfulClient.GetUserIDSyncTask(mContext);
            if(response != null) {
                String accountID = findAccountID(response.body);
                mProvider.setActiveUUID(accountID);
            }
        }
        // The same response body feeds all four find helpers below. Any field missing from it
        // takes that helper's default instead.
        IAPHttpClient.HttpResponse getCurrencyResponse = restfulClient.GetCurrencySyncTask();
        String currencyName = findCurrencyNameByUserID(getCurrencyResponse.body);
        mApp.currencyName = currencyName;
        String currencySymbol = findCurrencySymbolByUserID(getCurrencyResponse.body);
        mApp.currencySymbol = currencySymbol;
        String minUnit = findMinUnitByUserID(getCurrencyResponse.body);
        mApp.minUnit = minUnit;
        Log.d(TAG, "findMinUnitByUserID?" + minUnit);
        String country = findCountryByUserID(getCurrencyResponse.body);
        mApp.country = country;

        String jsonString;

        JSONObject jsonObject = new JSONObject();
        try {
            // Example: a currency object with no "name" key makes currencyName "". The else branch
            // then answers statusCode -1 with "USD", even though mApp has been created.
            if (!TextUtils.isEmpty(mApp.currencyName)
                    && !TextUtils.isEmpty(mApp.appKey)
                    && !TextUtils.isEmpty(mApp.appID)) {

                jsonObject.put("statusCode", 0);
                jsonObject.put("currencyName", mApp.currencyName);
                jsonObject.put("message", "success");
            } else {
                jsonObject.put("statusCode", -1);
                jsonObject.put("currencyName", "USD");
                jsonObject.put("message", "error");
            }
        } catch (Exception e) {
        }

        jsonString = jsonObject.toString();

        Log.d(TAG, "InitResult:" + jsonString);

        return jsonString;
    }

    /**
     * Looks up one purchase by purchase_id. On a 2xx response it returns order, status, price,
     * currency and paid time; on any other status it returns 60080.
     */
    public String Query(String jsonData) {
        Log.d(TAG, "Query jsonData:" + jsonData);

        String app_key = "";
        String app_id = "";
        String purchase_id = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            purchase_id = jObject.optString("purchase_id");

        } catch (JSONException e1) {
            Log.e(TAG, "Query error:" + e1, e1);
        }

        int count = 0;
        // Up to 11 passes of 100 ms each, about 1.1 seconds. This gives an Init that is still
        // running time to set mApp before SendNonInitError answers 60002.
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString;

        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            // A provider that is missing or has no active UUID ends the call with the "user no
            // login" answer, before any network request.
            if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {
                return SendNonLoginError();
            }

            // This overwrites the shared mApp credentials, so later calls that read mApp.appID use
            // the IDs from this message.
            mApp.appID = app_id;
            mApp.appKey = app_key;

            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey,mProvider);
            IAPHttpClient.HttpResponse result = restfulClient.PostQueryAsyncTask("", purchase_id);
            Log.d(TAG, "result:" + result);

            JSONObject jsonObject = new JSONObject();

            String responseAsString = result.body;
            // Only the HTTP status decides success. The body is read field by field afterward.
            if (result.statusCode < 300 && result.statusCode >= 200) {
                String order_id = "";
                String status = "";
                String purchase_id2 = "";
                long paid_timestamp = 0;
                String price = "";
                String currency = "";

                // Each field is parsed in its own try, so a missing or bad field keeps its default
                // ("" or 0) without losing the others. A body that is not JSON still yields
                // statusCode 0 with all defaults.
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("order_id")) {
                        order_id = jsonAttributes.optString("order_id");
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("purchase_id")) {
                        purchase_id2 = jsonAttributes.optString("purchase_id");
                    }
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("status")) {
                        status = jsonAttributes.optString("status");
                    }
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("price")) {
                        price = jsonAttributes.optString("price");
                    }
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("currency")) {
                        currency = jsonAttributes.optString("currency");
                    }
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("paid_timestamp")) {
                        paid_timestamp = jsonAttributes.optLong("paid_timestamp");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject.put("statusCode", 0);
                    jsonObject.put("order_id", order_id);
                    jsonObject.put("purchase_id", purchase_id2);
                    jsonObject.put("status", status);
                    jsonObject.put("paid_timestamp", paid_timestamp);
                    jsonObject.put("price", price);
                    jsonObject.put("currency", currency);
                    jsonObject.put("message", "success");

                } catch (Exception e) {
                }
            } else {
                // The server's "message" field is passed through when the body has one; otherwise
                // the fixed text is used.
                String queryFailMSG = "query fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        queryFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject.put("statusCode", 60080);
                    jsonObject.put("message", queryFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();

            Log.d(TAG, "QueryResult:" + jsonString);
        }

        return jsonString;
    }

    /**
     * Creates a purchase for the given price in the currency loaded by Init. It returns the new
     * purchase_id, or 60040 with the server message.
     */
    private String Request(String jsonData) {
        String app_key = "";
        String app_id = "";
        String price = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            price = jObject.optString("price");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString = "";

        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {
                return SendNonLoginError();
            }

            mApp.appID = app_id;
            mApp.appKey = app_key;
            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            // A null order ID, mApp.currencyName and empty strings with 0 for the trailing
            // arguments. A price of "" is passed through unchanged.
            IAPHttpClient.HttpResponse result = restfulClient.PostRequestAsyncTask(null, price, mApp.currencyName, "", "", 0);
            Log.d(TAG, "result:" + result);
            String responseAsString = result.body;
            String purchase_id = "";

            try {
                JSONObject jsonAttributes = new JSONObject(responseAsString);
                if (jsonAttributes.has("purchase_id")) {
                    purchase_id = jsonAttributes.optString("purchase_id");
                }
            } catch (Exception e) {
            }

            JSONObject jsonObject = new JSONObject();

            // Success is judged by a purchase_id in the body, not by the HTTP status. A 2xx body
            // without purchase_id is still reported as 60040.
            if (!TextUtils.isEmpty(purchase_id)) {
                try {
                    jsonObject.put("statusCode", 0);
                    jsonObject.put("purchase_id", purchase_id);
                    jsonObject.put("message", "success");


                } catch (Exception e) {
                }
            } else {
                String requestFailMSG = "request fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        requestFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject.put("statusCode", 60040);
                    jsonObject.put("message", requestFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();
            Log.d(TAG, "jsonString = " + jsonString);
        }

        return jsonString;
    }

    private String Purchase(String jsonData) {
        String purchase_id = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            purchase_id = jObject.optString("purchase_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String result = "";

        if (mApp == null) {

            result = SendNonInitError();

        } else {

            if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {
                return SendNonLoginError();
            }

            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            IAPHttpClient.HttpResponse responseInfo = restfulClient.PostPurchaseAsyncTask(null, purchase_id, "");
            Log.d(TAG, "StatusCode..." + responseInfo.statusCode);
            result = responseInfo.body;
            Log.d(TAG, "result = " + result + " send=" + result);
        }

        return result;
    }

    /**
     * Runs a purchase through the overlay. It queries the purchase for its price, stores a
     * PurchaseData, launches the overlay with the user's state, then blocks until PurchaseEnd
     * clears purchaseLock or a timeout passes. It returns the status that PurchaseItemWithPin or
     * the timeout left in purchaseData.
     */
    private String PurchaseFlow(String jsonData) {
        String result = "";
        String app_id = "";
        String app_key = "";
        String purchase_id = "";
        // Clears what a previous flow left behind, so a PIN item message that arrives now cannot
        // charge an old purchase or subscription.
        purchaseData = null;
        purchaseLock = false;
        subscriptionData = null;
        overlayScenePrepare = false;

        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            purchase_id = jObject.optString("purchase_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String price = "";

        if (mApp == null) {
            result = SendNonInitError();
        } else if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {

            return SendNonLoginError();

        }else {

            result = "";
            JSONObject jsonObject = new JSONObject();
            IAPHttpClient statRestfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            Log.d(TAG, "GetTokenAsyncTask...");

            // The query gives the price shown in the overlay and confirms that the purchase_id
            // exists. A non-2xx answer goes to the 60080 branch at the end.
            IAPHttpClient.HttpResponse response = statRestfulClient.PostQueryAsyncTask(null, purchase_id);
            if (response.statusCode < 300 && response.statusCode >= 200) {
                String responseAsString = response.body;
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("price")) {
                        price = jsonAttributes.optString("price");
                    }
                } catch (Exception e) {
                }
                // A 2xx answer without a price ends the flow with 60080 "lost data". No overlay is
                // started and purchaseData stays null.
                if (TextUtils.isEmpty(price)) {
                    try {
                        jsonObject.put("statusCode", 60080);
                        jsonObject.put("message", "lost data");
                        result = jsonObject.toString();
                    } catch (Exception e) {
                    }
                    Log.d(TAG, "result = " + result);
                } else {
                    // Status -1 marks "no outcome yet". It is what the flow reports if PurchaseEnd
                    // arrives before any PIN purchase result.
                    purchaseData = new PurchaseData();
                    purchaseData.status = -1;
                    purchaseData.appID = app_id;
                    purchaseData.appKey = app_key;
                    purchaseData.purchase_id = purchase_id;
                    purchaseData.price = price;


                    IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
                    // Needs both an active UUID and a token. The UUID was already checked above,
                    // so here the token alone decides.
                    boolean isLogin = (!TextUtils.isEmpty(mProvider.getActiveUUID()) && !TextUtils.isEmpty(mProvider.getActiveToken())) ? true : false;
                    boolean isSet = restfulClient.GetIsPinSetSyncTask();
                    String vcCount = restfulClient.GetWalletBalanceSyncTask();
                    int retryCount = restfulClient.GetPinRetryLeftSyncTask();
                    if (mApp != null) {
                        String currencySymbol = mApp.currencySymbol;
                    }
                    // Zero PIN retries left is what marks the purchase as locked for the overlay.
                    boolean isPurchaseLocked = retryCount == 0 ? true : false;

                    // Returns false only when startActivity throws. A true result means the start
                    // was requested, not that the overlay has responded.
                    boolean isExist = LaunchOverlayWithData(isLogin, isSet, isPurchaseLocked, retryCount,
                            vcCount, price, mApp.currencySymbol, mApp.minUnit);

                    Log.d(TAG, "overlay exist?" + isExist);

                    if (isExist) {
                        // Set only after a successful start. The overlay's prepare and notify
                        // messages answer statusCode 0 only once this is true.
                        purchaseLock = true;
                        long preTS = System.currentTimeMillis();
                        int sencondWaited = 0;

                        // Wait until the overlay ends the purchase or one of the timeouts passes
                        while (purchaseLock) {
                            // Elapsed whole seconds since the overlay start. For example, 61500 ms
                            // gives 61.
                            sencondWaited = (int) ((System.currentTimeMillis() - preTS) / 1000);
                            // Example: with no LaunchNotify by 61 seconds, the loop stops and
                            // reports 60022 "overlay no response". After a notify, only the
                            // 180-second limit applies.
                            if (sencondWaited > SECOND_TO_WAIT_OVERLAY_NOTIFY && !overlayNotified) {
                                purchaseLock = false;
                                if(purchaseData!=null){
                                    purchaseData.status = 60022;
                                    purchaseData.message = "overlay no response";
                                }

                                break;
                            }
                            // Caps the whole wait. A purchase still pending past 180 seconds
                            // reports 60003, even if the overlay did notify.
                            if (sencondWaited > SECOND_TO_WAIT_PURCHASE) {
                                purchaseLock = false;
                                if(purchaseData!=null){
                                    purchaseData.status = 60003;
                                    purchaseData.message = "purchaseflow time out";
                                }
                                break;
                            }
                            try {
                                Thread.sleep(200);
                                Log.d(TAG, "wait for purchase from overlay");
                            } catch (Exception e) {
                            }
                        }

                        JSONObject jsonObject1 = new JSONObject();
                        try {
                            // The unbraced outer if takes the second else below. The first else
                            // belongs to the inner if, so "no data" is reported only when
                            // purchaseData is null.
                            if(purchaseData!=null)
                            if (TextUtils.isEmpty(purchaseData.message) && TextUtils.isEmpty(purchaseData.purchase_id)) {

                                jsonObject1.put("statusCode", -1);
                                jsonObject1.put("purchase_id", purchaseData.purchase_id);
                                jsonObject1.put("message", "purchase data not ready");

                            } else {
                                // Reports whatever the last writer left: 0 or a failure code from
                                // PurchaseItemWithPin, a timeout code, or -1 when PurchaseEnd came
                                // without a PIN purchase.
                                jsonObject1.put("statusCode", purchaseData.status);
                                jsonObject1.put("purchase_id", purchaseData.purchase_id);
                                jsonObject1.put("message", purchaseData.message);
                                jsonObject1.put("paid_timestamp", purchaseData.paid_timestamp);

                            }
                            else{
                                jsonObject1.put("statusCode", -1);
                                jsonObject1.put("purchase_id", "");
                                jsonObject1.put("message", "no data");

                            }

                        } catch (Exception e) {
                        }

                        result = jsonObject1.toString();
                        Log.d(TAG, "jsonString = " + result);

                    } else {

                        try {
                            // The overlay activity could not be started. purchaseLock was never
                            // set, so nothing waits.
                            jsonObject.put("statusCode", 60020);
                            jsonObject.put("purchase_id", "");
                            jsonObject.put("message", "no overlay");
                        } catch (Exception e) {
                        }
                        result = jsonObject.toString();
                        Log.d(TAG, "jsonString = " + result);
                    }
                }

            } else {
                String responseAsString = response.body;
                String queryFailMSG = "query fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        queryFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    // A failed query takes the server's message, or "query fail", under statusCode
                    // 60080.
                    jsonObject.put("statusCode", 60080);
                    jsonObject.put("message", queryFailMSG);
                } catch (Exception e) {
                }
                result = jsonObject.toString();

                Log.d(TAG, "jsonString = " + result);

            }
        }
        return result;

    }

    /**
     * Returns the wallet balance string together with the currency name from Init. Once mApp is
     * set and a user is active, statusCode is 0 whatever the balance call returned.
     */
    private String GetBalance(String jsonData) {
        String app_key = "";
        String app_id = "";
        Log.d(TAG, "GetBalance:" + jsonData);
        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString;

        if (mApp == null) {
            jsonString = SendNonInitError();
        } else {

            if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {
                return SendNonLoginError();
            }

            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            String balance = restfulClient.GetWalletBalanceSyncTask();
            try {
                jsonObject.put("statusCode", 0);
                jsonObject.put("currencyName", mApp.currencyName);
                jsonObject.put("balance", balance);
                jsonObject.put("message", "success");
            } catch (Exception e) {
            }
            jsonString = jsonObject.toString();
            Log.d(TAG, "result = " + jsonString);
        }

        return jsonString;
    }

    /**
     * Returns the top-level "id" of a user info body. It returns "" when mApp is null, the body is
     * empty, or the body is not JSON.
     */
    private String findAccountID(String userInfoResponse) {
        String account = "";

        if (mApp == null || TextUtils.isEmpty(userInfoResponse)) {
            return account;
        }

        try {
            JSONObject jsonObj = new JSONObject(userInfoResponse);
            account = jsonObj.optString("id");
        } catch (Exception e) {
            Log.e(TAG, "findAccountID error:" + e);
        }

        return account;
    }

    /**
     * Example: a body without a "currency" object makes optJSONObject return null. The following
     * optString then throws, the catch keeps "USD", and that default is returned. A currency
     * object without "name" gives "" instead.
     */
    private String findCurrencyNameByUserID(String getCurrencyResponse) {
        String currencyName = "USD";

        if (mApp == null || TextUtils.isEmpty(getCurrencyResponse)) {
            return currencyName;
        }

        try {

            JSONObject jsonObj = new JSONObject(getCurrencyResponse);
            jsonObj = jsonObj.optJSONObject("currency");
            currencyName = jsonObj.optString("name");
        } catch (Exception e) {
            Log.e(TAG, "findCurrencyNameByUserID error:" + e);
        }

        return currencyName;
    }

    /**
     * Same lookup as the currency name, under "symbol", with "${}" as the default when the body is
     * empty or has no currency object.
     */
    private String findCurrencySymbolByUserID(String getCurrencyResponse) {
        String currencySymbol = "${}";

        if (mApp == null || TextUtils.isEmpty(getCurrencyResponse)) {
            return currencySymbol;
        }

        try {

            JSONObject jsonObj = new JSONObject(getCurrencyResponse);
            jsonObj = jsonObj.optJSONObject("currency");
            currencySymbol = jsonObj.optString("symbol");
        } catch (Exception e) {
            Log.e(TAG, "findCurrencySymbolByUserID error:" + e);
        }

        return currencySymbol;
    }

    /**
     * Same lookup under "minUnit", with "1" as the default. A currency object that lacks the key
     * yields "".
     */
    private String findMinUnitByUserID(String getCurrencyResponse) {
        String minUnit = "1";

        if (mApp == null || TextUtils.isEmpty(getCurrencyResponse)) {
            return minUnit;
        }

        try {

            JSONObject jsonObj = new JSONObject(getCurrencyResponse);
            jsonObj = jsonObj.optJSONObject("currency");
            minUnit = jsonObj.optString("minUnit");
        } catch (Exception e) {
            Log.e(TAG, "findMinUnitByUserID error:" + e);
        }

        return minUnit;
    }

    /**
     * Reads "c" from the top level of the body, not from the currency object, and keeps "US" when
     * the body is empty or not JSON.
     */
    private String findCountryByUserID(String getCurrencyResponse) {
        String country = "US";

        if (mApp == null || TextUtils.isEmpty(getCurrencyResponse)) {
            return country;
        }

        try {

            JSONObject jsonObj = new JSONObject(getCurrencyResponse);

            country = jsonObj.optString("c");
        } catch (Exception e) {
            Log.e(TAG, "findCountryByUserID error:" + e);
        }

        return country;
    }

    /**
     * Ends the current flow's wait. statusCode 3 is only logged; every payload gets the same
     * success answer.
     */
    private String PurchaseEnd(String jsonData) {
        int statuscode = 0;
        try {
            JSONObject jObject = new JSONObject(jsonData);
            statuscode = jObject.optInt("statusCode");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "statusCode:" + statuscode);

        if (statuscode == 3) {
            Log.d(TAG, "overlay user canceled");
        }
        // Clearing the lock lets PurchaseFlow or SubscribeFlow leave its loop on the next 200 ms
        // poll and report the pending object's status.
        purchaseLock = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statusCode", 0);
            jsonObject.put("message", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        Log.d(TAG, "PurchaseEnd:" + jsonString);
        return jsonString;
    }

    /**
     * Charges the pending purchase with the PIN from the overlay. It answers the overlay with the
     * new balance, or with a failure code and the PIN retries left. It also records status and
     * message in purchaseData for the waiting PurchaseFlow.
     */
    private String PurchaseItemWithPin(String jsonData) {
        Log.d(TAG, "PurchaseItemWithPin");

        String result = "";
        String key = "";
        String pinCode = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            key = jObject.optString("key");
            pinCode = jObject.optString("pinCode");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Without a pending purchase or an initialised mApp, it answers "purchase data lost" and
        // makes no network call.
        if (purchaseData != null && mApp!=null) {
            Log.d(TAG, "Do request api...");
            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            JSONObject jsonObject = new JSONObject();
            // When the pending purchase has no ID yet, one is requested first. If that request
            // gives none, the answer is 60040 and purchaseData keeps the empty ID.
            if (TextUtils.isEmpty(purchaseData.purchase_id)) {
                IAPHttpClient.HttpResponse taskA = restfulClient.PostRequestAsyncTask(purchaseData.order_id, purchaseData.price,
                        mApp.currencyName, "", "", 0);
                Log.d(TAG, "StatusCode..." + taskA.statusCode);
                String responseAsString = taskA.body;

                String purchaseID = "";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("purchase_id")) {
                        purchaseID = jsonAttributes.optString("purchase_id");
                    }
                } catch (Exception e) {
                }

                purchaseData.purchase_id = purchaseID;

                if (TextUtils.isEmpty(purchaseData.purchase_id)) {
                    String requestFailMSG = "request fail";
                    try {
                        JSONObject jsonAttributes = new JSONObject(responseAsString);
                        if (jsonAttributes.has("message")) {
                            requestFailMSG = jsonAttributes.optString("message");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        jsonObject.put("statusCode", 60040);
                        jsonObject.put("message", requestFailMSG);
                    } catch (Exception e) {
                    }

                    return jsonObject.toString();
                }

            }

            // The PIN goes only to this call. Its response decides the outcome both for the
            // overlay and for the waiting flow.
            IAPHttpClient.HttpResponse taskPurchase = restfulClient.PostPurchaseAsyncTask(purchaseData.order_id,
                    purchaseData.purchase_id, pinCode);

            Log.d(TAG, "StatusCode..." + taskPurchase.statusCode);
            String responseAsString = taskPurchase.body;
            // Holds the raw body until one of the branches below replaces it with "success" or the
            // failure text.
            purchaseData.message = responseAsString;

            // A 2xx status sets status 0 and stores paid_timestamp, or 0 when the body lacks it.
            if (taskPurchase.statusCode < 300 && taskPurchase.statusCode >= 200) {
                purchaseData.status = 0;
                purchaseData.message = "success";
                long paid_timestamp = 0;

                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("paid_timestamp")) {
                        paid_timestamp = jsonAttributes.optLong("paid_timestamp");
                    }
                } catch (Exception e) {
                }
                purchaseData.paid_timestamp = paid_timestamp;
                // The overlay receives the balance after the charge, read back from the wallet.
                String vcCount = restfulClient.GetWalletBalanceSyncTask();
                JSONObject jsonObject1 = new JSONObject();
                try {
                    jsonObject1.put("statusCode", 0);
                    jsonObject1.put("balance", vcCount);
                    jsonObject1.put("message", "success");
                } catch (Exception e) {
                }

                result = jsonObject1.toString();
                Log.d(TAG, "result = " + result);

            } else {
                // The default failure code. It is replaced below only for the "400.404" error
                // code.
                purchaseData.status = 60060;
                String purchaseFailMSG = "purchase fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        purchaseFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }

                String quickpayErrorCode = "";

                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("code")) {
                        quickpayErrorCode = jsonAttributes.optString("code");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "e:" + e.toString());
                }
                // Example: code "400.404" with a message containing "40022" gives 60120. A message
                // containing both "40022" and "40023" ends at 60140, because that check runs last.
                if ("400.404".equals(quickpayErrorCode)) {
                    if (purchaseFailMSG.contains("40022")) {
                        purchaseData.status = 60120;
                    }
                    if (purchaseFailMSG.contains("40023")) {
                        purchaseData.status = 60140;
                    }
                }

                purchaseData.message = purchaseFailMSG;

                // The retries left are fetched after the failed attempt, so "retryLeft" already
                // counts it, and "Locked" is true once it reaches 0.
                int retryCount = restfulClient.GetPinRetryLeftSyncTask();

                JSONObject jsonObject1 = new JSONObject();
                try {
                    jsonObject1.put("statusCode", purchaseData.status);
                    jsonObject1.put("message", purchaseFailMSG);
                    jsonObject1.put("Locked", retryCount == 0 ? true : false);
                    jsonObject1.put("retryLeft", retryCount);
                } catch (Exception e) {
                }

                result = jsonObject1.toString();
                Log.d(TAG, "result = " + result);
            }
        } else {
            result = SendLostDataError();
        }
        return result;
    }


    private boolean LaunchOverlay() {


        boolean ret = true;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.viveport.iapoverlay", "com.google.unity.GoogleUnityActivity"));
        intent.putExtra("isLogin", true);
        intent.putExtra("isPinSet", true);
        intent.putExtra("isPinLocked", false);
        intent.putExtra("pinRetryLeft", 99);
        intent.putExtra("vcCount", "1000");
        intent.putExtra("price", "100");
        intent.putExtra("currencySymbol", "TlQke30=");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "launch overlay fail", e);

            ret = false;
        }

        return ret;

    }

    /**
     * Starts the overlay activity with the given state as extras. The target depends on the build
     * type and the phone's setup. It records the same values in launchNotifier and marks a scene
     * prepare as pending. It reads mApp.country, so mApp must be set.
     */
    public boolean LaunchOverlayWithData(boolean isLogin, boolean isPinSet, boolean isPinLock, int retryCount,
                                         String vcCount, String price, String currencySymbol, String minUnit) {


        try {
            Double.parseDouble(price);
        } catch (Exception e) {
            Log.e(TAG, "price parse error", e);
        }
        String checkPrice = price;

        Intent intent = new Intent();
        PackageManager pm = mContext.getPackageManager();
        Log.d("Unity", "---------------------start check---------------------");
        Log.d("Unity", "android.software.vr.mode:" + pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE));
        Log.d("Unity", "android.hardware.vr.high_performance:" + pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE));
        Log.d("Unity", "API level:" + Build.VERSION.SDK_INT);

        // This action stays on every intent except the one that reaches the SETUP_LINK branch
        // below.
        intent.setAction("com.viveport.SDK.IAP");
        // On link builds the target comes from the phone type. When a phone is both kinds, the
        // stored launch device preference picks the component, and any value other than "Link" or
        // "Cardboard" falls back to UnityPlayerActivity.
        if (VpcConfigs.isLinkBuild()) {
            boolean isLinkPhone = CommonUtil.isLinkPhone(mContext);
            boolean isCardboard = CommonUtil.isCardboardPhone(mContext);
            if (isLinkPhone && isCardboard) {
                if (CommonUtil.getDefaultDeviceOfLaunchDeviceSP(mContext).equals("Link")) {
                    Log.d("MICK", "1");
                    intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.vr.unity.WVRUnityVRActivity"));
                } else if (CommonUtil.getDefaultDeviceOfLaunchDeviceSP(mContext).equals("Cardboard")) {
                    Log.d("MICK", "2");
                    intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.mobilevr.launcher.UnityPlayerActivity"));
                } else {
                    Log.d("MICK", "3");
                    intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.mobilevr.launcher.UnityPlayerActivity"));
                }
            } else if (isCardboard) {
                Log.d("MICK", "4");
                intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.mobilevr.launcher.UnityPlayerActivity"));
            } else if (isLinkPhone) {
                if (CommonUtil.linkRuntimeExists(mContext)) {
                    if (CommonUtil.isLinkRuntimeEnabled(mContext)) {
                        Log.d("MICK", "5");
                        intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.vr.unity.WVRUnityVRActivity"));
                    } else {
                        Log.d("MICK", "6");
                        // No component is set on this path, so the intent still carries only the
                        // action from above when it is started below.
                        showMissComponentsDialog("com.htc.vr.core.server");
                    }
                } else if (CommonUtil.isOOBEEnabled(mContext)) {
                    Log.d("MICK", "7");
                    // This replaces the IAP action, so the intent starts the setup flow instead of
                    // the overlay. The extras below are still attached.
                    intent.setAction("com.htc.intent.action.SETUP_LINK");
                } else {
                    Log.d("MICK", "8");
                    showMissComponentsDialog("com.htc.link.setupwizard");
                }
            }
        } else {
            // Outside link builds, a device with both VR mode features on API 24 or later gets the
            // DAYDREAM category and the VR launch extra. Any other device gets the CARDBOARD
            // category. Both cases target UnityPlayerActivity.
            if (pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE) && pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE) && Build.VERSION.SDK_INT >= 24) {
                Log.d("Unity", "go daydream");
                intent.addCategory("com.google.intent.category.DAYDREAM");
                intent.putExtra("android.intent.extra.VR_LAUNCH", true);
                intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.mobilevr.launcher.UnityPlayerActivity"));
            } else {
                Log.d("Unity", "go cardboard");
                intent.addCategory("com.google.intent.category.CARDBOARD");
                intent.setComponent(new ComponentName(mContext.getPackageName(), "com.htc.mobilevr.launcher.UnityPlayerActivity"));
            }
        }
        Log.d("Unity", "----------------------end check----------------------");
        // These extras match the fields that LaunchNotify returns later, so the overlay gets the
        // same data by both routes.
        intent.putExtra("isLogin", isLogin);
        intent.putExtra("isPinSet", isPinSet);
        intent.putExtra("isPinLocked", isPinLock);
        intent.putExtra("pinRetryLeft", retryCount);
        intent.putExtra("vcCount", vcCount);
        intent.putExtra("price", checkPrice);
        intent.putExtra("country", mApp.country);
        // The symbol is sent Base64-encoded, and Base64.DEFAULT appends a line break. A null
        // symbol makes getBytes throw, and the fixed fallback string is sent instead.
        String cSymbol = "TlQke30=";
        try {
            cSymbol = Base64.encodeToString(currencySymbol.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "to base64 fail");
        }
        intent.putExtra("currencySymbol", cSymbol);

        intent.putExtra("minUnit",minUnit);


        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an activity.
        // FLAG_ACTIVITY_CLEAR_TASK starts the target on a cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Kept so the overlay can fetch the launch data once it has started
        launchNotifier = new LaunchNotifier();
        launchNotifier.isLogin = isLogin;
        launchNotifier.isPinSet = isPinSet;
        launchNotifier.isPinLock = isPinLock;
        launchNotifier.retryCount = retryCount;
        launchNotifier.vcCount = vcCount;
        launchNotifier.price = checkPrice;
        launchNotifier.country = mApp.country;
        launchNotifier.currencySymbol = cSymbol;
        launchNotifier.minUnit = minUnit;

        boolean ret = true;

        // Set before startActivity, so a scene prepare message that arrives during the start still
        // sees it.
        overlayScenePrepare = true;

        try {
            this.mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "launch overlay fail", e);

            ret = false;
        }

        // false only when startActivity threw. The flows treat that as "no overlay".
        return ret;

    }


    /**
     * Tells the overlay whether to load its scene. It answers statusCode -1 unless a flow is
     * waiting. "loadoverlay" is true only for the first call after a launch, because the flag is
     * cleared here, and the key is present only while launchNotifier still holds data.
     */
    private String OverlayScenePrepare() {
        boolean res = false;
        if (overlayScenePrepare) {
            res = true;
            overlayScenePrepare = false;
        }

        JSONObject result = new JSONObject();

        try {
            if (purchaseLock) {
                result.put("statusCode", 0);

                if (launchNotifier != null) {
                    result.put("loadoverlay", res);

                }

            } else {
                result.put("statusCode", -1);
            }

        } catch (Exception e) {
        }

        return result.toString();
    }


    private String LaunchNotify(String jsonData) {
        Log.d(TAG, "LaunchNotify");

        // Any non-empty payload counts as the notify; its content is not read. It switches off the
        // 60-second timeout and stops later scene prepares from reporting true.
        if (!TextUtils.isEmpty(jsonData)) {

            overlayNotified = true;
            overlayScenePrepare = false;
            Log.d(TAG, "overlayNotified");
        }

        JSONObject result = new JSONObject();

        try {
            // Returns the stored launch data while a flow waits. "country" is read from mApp at
            // reply time, not from the stored copy.
            if (purchaseLock) {
                result.put("statusCode", 0);
                if (launchNotifier != null) {
                    result.put("isLogin", launchNotifier.isLogin);
                    result.put("isPinSet", launchNotifier.isPinSet);
                    result.put("isPinLocked", launchNotifier.isPinLock);
                    result.put("pinRetryLeft", launchNotifier.retryCount);
                    result.put("vcCount", launchNotifier.vcCount);
                    result.put("price", launchNotifier.price);
                    result.put("country", mApp.country);
                    result.put("currencySymbol", launchNotifier.currencySymbol);
                    result.put("minUnit",launchNotifier.minUnit);

                }

            } else {
                result.put("statusCode", -1);
            }

        } catch (Exception e) {
        }
        // Cleared after every call, so only the first notify after a launch carries the data.
        // Later calls get statusCode 0 with no fields.
        launchNotifier = null;
        return result.toString();
    }

    /**
     * Creates a subscription from price, plan, free-trial and charge-period terms. It returns the
     * new subscription_id, or 60200 with the server message.
     */
    private String RequestSubscription(String jsonData) {

        String app_key = "";
        String app_id = "";
        String price = "";
        String freetrialType = "";
        String freetrialValue = "";
        String chargeType = "";
        String chargeValue = "";
        String numberOfChargePeriod = "";
        String planID = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            price = jObject.optString("price");
            // Each period is an optional nested object. When one is missing, its type and value
            // stay "".
            JSONObject freeTrialData = jObject.optJSONObject("free_trial_period");
            if (freeTrialData != null) {
                freetrialType = freeTrialData.optString("time_type");
                freetrialValue = freeTrialData.optString("value");
            }
            JSONObject chargePeriodData = jObject.optJSONObject("charge_period");
            if (chargePeriodData != null) {
                chargeType = chargePeriodData.optString("time_type");
                chargeValue = chargePeriodData.optString("value");
            }

            numberOfChargePeriod = jObject.optString("number_of_charge_period");

            planID = jObject.optString("plan_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString = "";

        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {
                return SendNonLoginError();
            }

            mApp.appID = app_id;
            mApp.appKey = app_key;
            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            // The currency comes from Init. The order ID and the last two string arguments are
            // null, and the final number is 0.
            IAPHttpClient.HttpResponse result = restfulClient.PostRequestSubscriptionAsyncTask(null, price,
                    mApp.currencyName, planID, freetrialType, freetrialValue, chargeType, chargeValue,
                    numberOfChargePeriod, null, null, 0);

            Log.d(TAG, "result:" + result);
            String responseAsString = result.body;
            String subscription_id = "";

            try {
                JSONObject jsonAttributes = new JSONObject(responseAsString);
                if (jsonAttributes.has("subscription_id")) {
                    subscription_id = jsonAttributes.optString("subscription_id");
                }
            } catch (Exception e) {
            }

            JSONObject jsonObject = new JSONObject();

            // As in Request, success means a subscription_id in the body, whatever the HTTP
            // status.
            if (!TextUtils.isEmpty(subscription_id)) {
                try {
                    jsonObject.put("statusCode", 0);
                    jsonObject.put("subscription_id", subscription_id);
                    jsonObject.put("message", "success");

                } catch (Exception e) {
                }
            } else {
                String requestFailMSG = "request fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        requestFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject.put("statusCode", 60200);
                    jsonObject.put("message", requestFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();
            Log.d(TAG, "jsonString = " + jsonString);
        }

        return jsonString;
    }

    /**
     * Like RequestSubscription, but only the plan ID and currency are sent; price and period terms
     * go as null.
     */
    private String RequestSubscriptionWithPlanID(String jsonData) {

        String app_key = "";
        String app_id = "";
        String planID = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");

            planID = jObject.optString("plan_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString = "";

        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            if (mProvider == null || TextUtils.isEmpty(mProvider.getActiveUUID())) {
                return SendNonLoginError();
            }


            mApp.appID = app_id;
            mApp.appKey = app_key;
            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            IAPHttpClient.HttpResponse result = restfulClient.PostRequestSubscriptionAsyncTask(null, null,
                    mApp.currencyName, planID, null, null, null, null,
                    null, null, null, 0);

            Log.d(TAG, "result:" + result);
            String responseAsString = result.body;
            String subscription_id = "";

            try {
                JSONObject jsonAttributes = new JSONObject(responseAsString);
                if (jsonAttributes.has("subscription_id")) {
                    subscription_id = jsonAttributes.optString("subscription_id");
                }
            } catch (Exception e) {
            }

            JSONObject jsonObject = new JSONObject();

            if (!TextUtils.isEmpty(subscription_id)) {
                try {
                    jsonObject.put("statusCode", 0);
                    jsonObject.put("subscription_id", subscription_id);
                    jsonObject.put("message", "success");

                } catch (Exception e) {
                }
            } else {
                String requestFailMSG = "request fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        requestFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject.put("statusCode", 60200);
                    jsonObject.put("message", requestFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();
            Log.d(TAG, "jsonString = " + jsonString);
        }

        return jsonString;
    }

    /**
     * Confirms a subscription by ID without a PIN. On a 2xx answer it returns the subscription and
     * plan IDs from the response; otherwise it returns 60200.
     */
    private String Subscribe(String jsonData) {

        String app_key = "";
        String app_id = "";
        String subscription_id = "";

        try {

            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            subscription_id = jObject.optString("subscription_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString;

        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            IAPHttpClient statRestfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            IAPHttpClient.HttpResponse response = statRestfulClient.PostSubscribeAsyncTask(null, subscription_id, null);
            String responseAsString = response.body;
            JSONObject jsonObject = new JSONObject();

            if (response.statusCode < 300 && response.statusCode >= 200) {

                // Cleared so the reply carries the ID from the response, and "" when the response
                // has none, rather than the ID that was sent.
                subscription_id = "";
                String plan_id = "";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("subscription_id")) {
                        subscription_id = jsonAttributes.optString("subscription_id");
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("plan_id")) {
                        plan_id = jsonAttributes.optString("plan_id");
                    }
                } catch (Exception e) {
                }

                try {
                    jsonObject.put("statusCode", 0);
                    jsonObject.put("subscription_id", subscription_id);
                    jsonObject.put("plan_id", plan_id);
                    jsonObject.put("message", "success");

                } catch (Exception e) {
                }

            } else {
                String requestFailMSG = "request fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        requestFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject.put("statusCode", 60200);
                    jsonObject.put("message", requestFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();
            Log.d(TAG, "jsonString = " + jsonString);

        }

        return jsonString;
    }

    /**
     * Runs a subscription through the overlay the same way PurchaseFlow runs a purchase. The price
     * comes from the first record of a subscription query, and the result comes from
     * subscriptionData once PurchaseEnd or a timeout ends the wait.
     */
    private String SubscribeFlow(String jsonData) {

        String price = "";
        String result = "";
        String app_id = "";
        String app_key = "";
        String subscription_id = "";
        purchaseData = null;
        subscriptionData = null;
        purchaseLock = false;
        overlayScenePrepare = false;

        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            subscription_id = jObject.optString("subscription_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        if (mApp == null) {
            result = SendNonInitError();
        } else {

            IAPHttpClient statRestfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            IAPHttpClient.HttpResponse httpResp = statRestfulClient.PostQuerySubcriptionAsyncTask(null, subscription_id, null);

            String responseAsString = httpResp.body;
            JSONObject jsonObject = new JSONObject();
            if (httpResp.statusCode < 300 && httpResp.statusCode >= 200) {

                try {
                    // The subscription query answers with a JSON array. Only the first record's
                    // price is used, and an empty array leaves the price "".
                    JSONArray jsonAttributes = new JSONArray(responseAsString);
                    if (jsonAttributes.length() > 0) {
                        price = jsonAttributes.getJSONObject(0).optString("price");
                    }
                } catch (Exception e) {
                }

                // A 2xx answer without a price returns 60240 "lost data" at once, before any
                // subscription data is stored.
                if (TextUtils.isEmpty(price)) {
                    try {
                        jsonObject.put("statusCode", 60240);
                        jsonObject.put("message", "lost data");
                    } catch (Exception e) {
                    }
                    result = jsonObject.toString();
                    Log.d(TAG, "result:" + result);
                    return result;
                }

            } else {
                String queryFailMSG = "query fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        queryFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("statusCode", 60240);
                    jsonObject.put("message", queryFailMSG);
                } catch (Exception e) {
                }
            }

            // Status -1 means no result yet, as in PurchaseFlow. It is reported if the wait ends
            // without a PIN subscribe result.
            subscriptionData = new SubscriptionData();
            subscriptionData.status = -1;
            subscriptionData.appID = app_id;
            subscriptionData.apikey = app_key;
            subscriptionData.price = price;
            subscriptionData.subscription_id = subscription_id;

            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            boolean isLogin = (!TextUtils.isEmpty(mProvider.getActiveUUID()) && !TextUtils.isEmpty(mProvider.getActiveToken())) ? true : false;
            boolean isSet = restfulClient.GetIsPinSetSyncTask();
            String vcCount = restfulClient.GetWalletBalanceSyncTask();
            int retryCount = restfulClient.GetPinRetryLeftSyncTask();
            if (mApp != null) {
                String currencySymbol = mApp.currencySymbol;
            }

            // The lock is set before the launch, so scene prepare and notify messages that arrive
            // while the activity starts already get statusCode 0.
            purchaseLock = true;
            boolean isExist = LaunchOverlayWithData(isLogin, isSet, retryCount == 0 ? true : false, retryCount, vcCount,
                    price, mApp.currencySymbol, mApp.minUnit);

            Log.d(TAG, "overlay exist?" + isExist);

            if (isExist) {
                long preTS = System.currentTimeMillis();
                int sencondWaited = 0;

                // Wait until the overlay ends the subscription or one of the timeouts passes
                while (purchaseLock) {
                    sencondWaited = (int) ((System.currentTimeMillis() - preTS) / 1000);
                    Log.d(TAG, "secondWaited:" + sencondWaited);
                    Log.d(TAG, "overlayNotified:" + overlayNotified);
                    // The same two limits as in PurchaseFlow: 60022 when no notify came within 60
                    // seconds, and 60003 after 180 seconds in any case.
                    if (sencondWaited > SECOND_TO_WAIT_OVERLAY_NOTIFY && !overlayNotified) {
                        purchaseLock = false;
                        if (subscriptionData != null) {
                            subscriptionData.status = 60022;
                            subscriptionData.message = "overlay no response";
                        }

                        break;
                    }
                    if (sencondWaited > SECOND_TO_WAIT_PURCHASE) {
                        purchaseLock = false;
                        if (subscriptionData != null) {
                            subscriptionData.status = 60003;
                            subscriptionData.message = "subscribeflow time out";
                        }
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                }

                JSONObject jsonObject1 = new JSONObject();
                if (subscriptionData != null) {
                    // An empty message together with an empty subscription_id means neither a
                    // subscribe result nor a timeout was recorded.
                    if (TextUtils.isEmpty(subscriptionData.message) && TextUtils.isEmpty(subscriptionData.subscription_id)) {
                        try {
                            jsonObject1.put("statusCode", -1);
                            jsonObject1.put("subscription_id", subscriptionData.subscription_id);
                            jsonObject1.put("message", "purchase data not ready");
                            Log.d(TAG, "wait for purchase from overlay");
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            jsonObject1.put("statusCode", subscriptionData.status);
                            jsonObject1.put("subscription_id", subscriptionData.subscription_id);
                            jsonObject1.put("plan_id", subscriptionData.plan_id);
                            jsonObject1.put("message", subscriptionData.message);
                            jsonObject1.put("subscribed_timestamp", subscriptionData.subscribed_timestamp);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        jsonObject1.put("statusCode", -1);
                        jsonObject1.put("subscription_id", "");
                        jsonObject1.put("message", "no data");
                    } catch (Exception e) {
                    }
                }

                result = jsonObject1.toString();
                Log.d(TAG, "result = " + result);
            } else {
                // When the overlay could not start, the lock set above is cleared again, so later
                // overlay messages answer -1.
                try {
                    jsonObject.put("statusCode", 60020);
                    jsonObject.put("message", "no overlay");
                } catch (Exception e) {
                }
                result = jsonObject.toString();
                Log.d(TAG, "result = " + result);

                purchaseLock = false;
            }
        }
        return result;
    }

    /**
     * Lists the subscriptions matching subscription_id. A non-empty array comes back unchanged
     * under "subscriptions" with statusCode 0.
     */
    private String QuerySubscription(String jsonData) {
        String app_key = "";
        String app_id = "";
        String subscription_id = "";

        try {

            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            subscription_id = jObject.optString("subscription_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString;

        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            IAPHttpClient statRestfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);
            IAPHttpClient.HttpResponse httpResp = statRestfulClient.PostQuerySubcriptionAsyncTask(null, subscription_id, null);

            String responseAsString = httpResp.body;
            JSONObject jsonObject = new JSONObject();
            if (httpResp.statusCode < 300 && httpResp.statusCode >= 200) {

                boolean res_is_empty = true;
                JSONArray jsonAttributes = null;

                // An empty array and a body that is not an array are treated alike: both answer
                // 60241 with an empty "subscriptions" array.
                try {
                    jsonAttributes = new JSONArray(responseAsString);
                    if (jsonAttributes.length() > 0) {
                        res_is_empty = false;
                    } else {
                        res_is_empty = true;
                    }
                } catch (Exception e) {
                    res_is_empty = true;
                }

                if (res_is_empty) {
                    try {

                        jsonObject.put("statusCode", 60241);
                        jsonObject.put("subscriptions", new JSONArray());
                        jsonObject.put("message", "query subscription result is empty");
                    } catch (Exception e) {
                    }
                } else {
                    try {

                        jsonObject.put("statusCode", 0);
                        jsonObject.put("subscriptions", jsonAttributes);
                        jsonObject.put("message", "success");
                    } catch (Exception e) {
                    }
                }

            } else {
                // A non-2xx status answers 60240 with the server's message or "query fail".
                String queryFailMSG = "query fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        queryFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("statusCode", 60240);
                    jsonObject.put("message", queryFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();
            Log.d(TAG, "result = " + jsonString);

        }

        return jsonString;
    }

    /**
     * Cancels a subscription by ID. Any 2xx status is success; other statuses answer 60240 with
     * the server message or "cancel fail".
     */
    private String CancelSubscription(String jsonData) {
        String app_key = "";
        String app_id = "";

        String subscription_id = "";
        try {
            JSONObject jObject = new JSONObject(jsonData);
            app_id = jObject.optString("app_id");
            app_key = jObject.optString("app_key");
            subscription_id = jObject.optString("subscription_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        int count = 0;
        while (mApp == null && count <= 10) {
            count++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Log.d(TAG, "wait for init");
        }

        String jsonString = "";
        if (mApp == null) {

            jsonString = SendNonInitError();

        } else {

            JSONObject jsonObject = new JSONObject();

            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);

            IAPHttpClient.HttpResponse httpResp = restfulClient.PostCancelSubcriptionAsyncTask(null, subscription_id);

            String responseAsString = httpResp.body;

            if (httpResp.statusCode < 300 && httpResp.statusCode >= 200) {
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("statusCode", 0);
                    jsonObject.put("message", "success");
                } catch (Exception e) {
                }

            } else {
                String cancelFailMSG = "cancel fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        cancelFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }

                try {
                    jsonObject.put("statusCode", 60240);
                    jsonObject.put("message", cancelFailMSG);
                } catch (Exception e) {
                }
            }

            jsonString = jsonObject.toString();
            Log.d(TAG, "result = " + jsonString);

        }

        return jsonString;
    }

    /**
     * Subscribes with the PIN from the overlay, mirroring PurchaseItemWithPin. It answers the
     * overlay with the balance or with failure details, and records status, plan and timestamp in
     * subscriptionData for the waiting SubscribeFlow.
     */
    private String SubscribeItemWithPin(String jsonData) {
        Log.d(TAG, "SubscribeItemWithPin");

        String result = "";
        String key = "";
        String pinCode = "";

        try {
            JSONObject jObject = new JSONObject(jsonData);
            key = jObject.optString("key");
            pinCode = jObject.optString("pinCode");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (subscriptionData != null && mApp!=null) {
            Log.d(TAG, "Do request api...");

            IAPHttpClient restfulClient = new IAPHttpClient(mApp.appID, mApp.appKey, mProvider);

            JSONObject jsonObject = new JSONObject();

            // A pending subscription without an ID is requested first with the stored terms. If no
            // subscription_id comes back, the answer is 60240 and the subscribe call is skipped.
            if (TextUtils.isEmpty(subscriptionData.subscription_id)) {

                IAPHttpClient.HttpResponse taskA = restfulClient.PostRequestSubscriptionAsyncTask(null, subscriptionData.price,
                        mApp.currencyName, subscriptionData.plan_id, subscriptionData.freetrialType, subscriptionData.freeTrialValue,
                        subscriptionData.chargePeriodType, subscriptionData.chargePeriodValue, subscriptionData.numberOfChargePeriod,
                        "", "", 0);

                Log.d(TAG, "StatusCode..." + taskA.statusCode);
                String responseAsString = taskA.body;

                String purchaseID = "";
                String plan_id = "";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    // Both IDs are read from one parse, so a body that is not JSON leaves both "".
                    if (jsonAttributes.has("subscription_id")) {
                        purchaseID = jsonAttributes.optString("subscription_id");
                    }

                    if (jsonAttributes.has("plan_id")) {
                        plan_id = jsonAttributes.optString("plan_id");
                    }
                } catch (Exception e) {
                }
                Log.d(TAG, "sub planID:" + plan_id);
                subscriptionData.plan_id = plan_id;
                subscriptionData.subscription_id = purchaseID;

                if (TextUtils.isEmpty(subscriptionData.subscription_id)) {
                    String requestFailMSG = "request fail";
                    try {
                        JSONObject jsonAttributes = new JSONObject(responseAsString);
                        if (jsonAttributes.has("message")) {
                            requestFailMSG = jsonAttributes.optString("message");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        jsonObject.put("statusCode", 60240);
                        jsonObject.put("message", requestFailMSG);
                    } catch (Exception e) {
                    }

                    return jsonObject.toString();
                }

            }

            // The PIN goes only to this call, and its HTTP status decides the outcome.
            IAPHttpClient.HttpResponse taskPurchase = restfulClient.PostSubscribeAsyncTask(subscriptionData.order_id,
                    subscriptionData.subscription_id, pinCode);

            Log.d(TAG, "StatusCode..." + taskPurchase.statusCode);
            String responseAsString = taskPurchase.body;
            subscriptionData.message = responseAsString;

            if (taskPurchase.statusCode < 300 && taskPurchase.statusCode >= 200) {
                subscriptionData.status = 0;
                subscriptionData.message = "success";
                long paid_timestamp = 0;
                String plan_id = "";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("subscribed_timestamp")) {
                        paid_timestamp = jsonAttributes.optLong("subscribed_timestamp");
                    }
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("plan_id")) {
                        plan_id = jsonAttributes.optString("plan_id");
                    }
                } catch (Exception e) {
                }

                // The plan ID from this response replaces the one stored at request time. A
                // response without "plan_id" leaves it "".
                subscriptionData.subscribed_timestamp = paid_timestamp;
                subscriptionData.plan_id = plan_id;

                String vcCount = restfulClient.GetWalletBalanceSyncTask();
                JSONObject jsonObject1 = new JSONObject();
                try {
                    jsonObject1.put("statusCode", 0);
                    jsonObject1.put("balance", vcCount);
                    jsonObject1.put("message", "success");
                } catch (Exception e) {
                }

                result = jsonObject1.toString();
                Log.d(TAG, "result = " + result);

            } else {
                // The default subscribe failure code. The "400.404" check below swaps it for 60120
                // or 60140, the same mapping the purchase path uses.
                subscriptionData.status = 60220;
                String subscribeFailMSG = "subscribe fail";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("message")) {
                        subscribeFailMSG = jsonAttributes.optString("message");
                    }
                } catch (Exception e) {
                }
                String quickpayErrorCode = "";
                try {
                    JSONObject jsonAttributes = new JSONObject(responseAsString);
                    if (jsonAttributes.has("code")) {
                        quickpayErrorCode = jsonAttributes.optString("code");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "e:" + e.toString());
                }
                if ("400.404".equals(quickpayErrorCode)) {
                    if (subscribeFailMSG.contains("40022")) {
                        subscriptionData.status = 60120;
                    }
                    if (subscribeFailMSG.contains("40023")) {
                        subscriptionData.status = 60140;
                    }
                }
                subscriptionData.message = subscribeFailMSG;

                int retryCount = restfulClient.GetPinRetryLeftSyncTask();

                JSONObject jsonObject1 = new JSONObject();
                try {
                    jsonObject1.put("statusCode", subscriptionData.status);
                    jsonObject1.put("message", subscribeFailMSG);
                    jsonObject1.put("Locked", retryCount == 0 ? true : false);
                    jsonObject1.put("retryLeft", retryCount);
                } catch (Exception e) {
                }

                result = jsonObject1.toString();
                Log.d(TAG, "result = " + result);
            }

        } else {
            result = SendLostDataError();
        }
        return result;
    }

    /**
     * Has to be called before any overlay launch or dialog, because those use mContext without a
     * null check.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The answer for calls that arrive before Init has set mApp: statusCode 60002 "init not
     * called".
     */
    private String SendNonInitError() {

        String jsonString = "";

        Log.d(TAG, "init not ready");

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("statusCode", 60002);
            jsonObject.put("message", "init not called");
        } catch (Exception e) {
        }
        jsonString = jsonObject.toString();
        Log.d(TAG, "result = " + jsonString);

        return jsonString;

    }

    /**
     * statusCode -1 with "purchase data lost". The text is what tells it apart from the no-login
     * answer, which also uses -1.
     */
    private String SendLostDataError() {

        String jsonString = "";

        Log.d(TAG, "init not ready");

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("statusCode", -1);
            jsonObject.put("message", "purchase data lost");
        } catch (Exception e) {
        }
        jsonString = jsonObject.toString();
        Log.d(TAG, "result = " + jsonString);

        return jsonString;

    }



    /**
     * statusCode -1 with "user no login", returned when the provider is missing or has no active
     * UUID.
     */
    private String SendNonLoginError() {

        String jsonString = "";

        Log.d(TAG, "init not ready");

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("statusCode", -1);
            jsonObject.put("message", "user no login");
        } catch (Exception e) {
        }
        jsonString = jsonObject.toString();
        Log.d(TAG, "result = " + jsonString);

        return jsonString;

    }

    /**
     * Shows a dialog naming a missing or disabled component by its app label. Its positive button
     * opens that package's app details settings, and its negative button only dismisses.
     */
    public void showMissComponentsDialog(final String packageName) {

        String application_nameStr = "";

        PackageManager packageManager;
        try {
            packageManager = mContext.getPackageManager();
            // If the package is not installed, the lookup throws, and the name stays "" in the
            // formatted message.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            application_nameStr = packageManager.getApplicationLabel(info).toString();


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The app label fills the placeholder in the enable_oobe_app format string.
        String enable_oobe_appStr = String.format(mContext.getResources().getString(R.string.enable_oobe_app), application_nameStr);

        AlertDialog.Builder builder = new
                AlertDialog.Builder(mContext);
        builder.setMessage(enable_oobe_appStr);
        builder.setTitle(mContext.getResources().getString(R.string.missing_components));
        builder.setNegativeButton(mContext.getResources()
                .getString(R.string.cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(mContext.getResources()
                .getString(R.string.setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system app details screen for the package. The flags let it
                        // start from mContext even when that is not an activity.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setData(Uri.parse("package:" + packageName));
                        mContext.startActivity(intent);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();


    }
}
