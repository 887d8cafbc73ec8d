/*
 * Fetches the signed-in account's user id from a remote service in one blocking GET. The URL and
 * the AuthKey header both come from the provider, so the provider must be non-null before any
 * call. Every outcome, including failures, comes back as a Status.CodeMsg instead of an exception.
 */
package com.htc.store.sdk.pluto;

import android.text.TextUtils;
import android.util.Log;

import com.htc.store.sdk.uranus.Status;
import com.htc.store.sdk.utils.http.Http;
import com.htc.store.sdk.utils.http.HttpGet;
import com.htc.store.sdk.utils.security.RSACryptoServiceProvider;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHttpClient {
    private static final String ACCOUNT_ID_PATH = "/SS/api/user-identity/v1/user-id";
    private static final String HTTP_HEADER_AUTHKEY = "AuthKey";
    private static final String TAG = UserProfileHttpClient.class.getSimpleName();
    /**
     * Holds the last id parsed from a successful response; it is left unchanged on any failure.
     */
    private String userId;
    private UserProfileStore.DataProvider mProvider;
    private RSACryptoServiceProvider rsa;

    public UserProfileHttpClient(UserProfileStore.DataProvider dataProvider) {
        mProvider = dataProvider;
        rsa = RSACryptoServiceProvider.getInstance();
    }

    private Status.CodeMsg getAccPublicIdSyncTask() {
        Status.CodeMsg codeMsg = null;
        // The path is appended directly, so a base URL ending in a slash yields a doubled slash.
        String accountIdURL = String.format("%s%s", mProvider.getPublicIdBaseUrl(), ACCOUNT_ID_PATH);
        Log.d(TAG, "getAccPublicIdSyncTask url=" + accountIdURL);
        try {
            Http http = new HttpGet(accountIdURL);
            int responseCode = http.setHeader(HTTP_HEADER_AUTHKEY, mProvider.getActiveToken())
                    .setConnectionTimeout(3000).setReadTimeout(3000).execute();

            String response = http.getResponseBody();
            // Success needs both a 2xx code and a non-empty body, so a 200 with an empty body or a
            // bodiless 204 falls to SERVER_UNKNOWN_ERR.
            if (!TextUtils.isEmpty(response) && (responseCode >= 200 && responseCode < 300)) {
                try {
                    JSONObject data = new JSONObject(response);
                    userId = data.getString("userId");
                    codeMsg = new Status.CodeMsg(Status.SUCCESS, userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A 2xx body that is not JSON, or that lacks userId, is returned raw under
                    // UNKNOWN_JSON_FORMAT.
                    codeMsg = new Status.CodeMsg(Status.UNKNOWN_JSON_FORMAT, response);
                }
            } else {
                Log.e(TAG, "Download public id fail.");
                codeMsg = new Status.CodeMsg(Status.SERVER_UNKNOWN_ERR, response);
            }
        } catch (IOException e) {
            Log.e(TAG, "Download public id error:" + e, e);

            // Network failures and timeouts (3000 ms each) become CLIENT_UNKNOWN_ERR, with the
            // exception text as the message.
            codeMsg = new Status.CodeMsg(Status.CLIENT_UNKNOWN_ERR, "Download public id error:" + e);
        }
        return codeMsg;
    }

    public Status.CodeMsg getAccPublicId() {
        return getAccPublicIdSyncTask();
    }
}
