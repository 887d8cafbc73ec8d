/*
 * Talks to the session-token, leaderboard, stats and achievement HTTP endpoints for one app ID and
 * returns results as status codes or JSON strings. Each upload first calls
 * getSessionTokenSyncTask, which loads a cached token and wrapped key from GameTokenStore or
 * fetches new ones, storing them in the token and key fields. The upload tasks then unwrap that
 * key with the RSA provider, AES-encrypt the payload, Base64 it into a JSON body and POST it with
 * the session token as a header. Downloads send only the provider's account token. Network
 * timeouts and unknown hosts map to code 50004, other caught exceptions to 50012.
 */
package com.htc.store.sdk.uranus;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.htc.store.sdk.uranus.data.GameToken;
import com.htc.store.sdk.uranus.data.GameTokenStore;
import com.htc.store.sdk.utils.http.Http;
import com.htc.store.sdk.utils.http.HttpGet;
import com.htc.store.sdk.utils.http.HttpPost;
import com.htc.store.sdk.utils.security.AesCryptoServiceProvider;
import com.htc.store.sdk.utils.security.RSACryptoServiceProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Not thread-safe; callers must synchronize access.
public class UserStateHttpClient {
    private static final String SESSION_SERVICE_BASE_URL = "http://10.23.116.36:8903";
    private final static String TOKEN_PATH = "/api/ironhide/v1/token";

    private static final String LEADERBOARD_BASE_URL = "http://10.23.126.161:9000";

    private final static String LEADERBOARD_PATH = "/api/vrleaderboard/v1/apps/";
    public final static String STAT_PATH = "/api/optimusprime/v1/stat/";
    public final static String ACHIEVE_PATH = "/api/optimusprime/v1/achievement/";

    private final static String HTTP_HEADER_HTC_ID = "x-htc-account-id";
    private final static String HTTP_HEADER_PUBLIC_KEY = "x-htc-public-key";
    private final static String HTTP_HEADER_AUTHKEY = "AuthKey";
    private final static String HTTP_HEADER_TOKEN = "x-htc-op-token";
    private final static String HTTP_HEADER_LEADERBOARD_TOKEN = "Token";
    private final static String HTTP_QUERY_APP_ID = "app_id";
    private final static String HTTP_QUERY_STATS = "stats";
    private final static String HTTP_QUERY_ACHIEVES = "achieves";

    /**
     * Milliseconds, applied to both the connect and the read timeout of every request made here.
     */
    private static final int HTTP_CONNECTION_TIME_OUT = 5000;

    /**
     * Keys of the JSON result objects built by getLeaderboard, setLeaderboard and genStatsMsg.
     */
    private final static String STATUS_CODE = "statusCode";
    private final static String MESSAGE = "message";

    private final static String TAG = UserStateHttpClient.class.getSimpleName();
    private UserStateStore.DataProvider mProvider;
    /**
     * Its public key is sent when a session token is fetched, and its decrypt unwraps the returned
     * key before each upload.
     */
    private RSACryptoServiceProvider rsa;
    /**
     * Session token, set by getSessionTokenSyncTask and read by both upload tasks; set to null
     * when the server rejects a fetch.
     */
    private String token;
    /**
     * Last downloaded leaderboard body, which is also returned as the message of the result.
     */
    private String leaderboard;
    /**
     * Base64 of RSA ciphertext; set alongside token, and unwrapped into an AES key and IV before
     * each upload.
     */
    private String key;
    private String mAppID;

    public UserStateHttpClient(String appID, UserStateStore.DataProvider provider) {
        mAppID = appID;
        mProvider = provider;
        rsa = RSACryptoServiceProvider.getInstance();
    }

    /**
     * Makes token and key ready for an upload, returning code 0 on success. A stored GameToken for
     * the active UUID wins without any network call; otherwise the server is asked and the result
     * is saved with its expire value. A non-2xx or empty response clears both fields and maps the
     * HTTP code through Status.getReqTokenErrCode, and an empty account token gives 50012 without
     * any request.
     */
    private Status.CodeMsg getSessionTokenSyncTask() {
        // Reuse the cached session token when one is stored
        Status.CodeMsg codeMsg;
        GameToken gameToken = GameTokenStore.getInstance().get(mProvider.getActiveUUID());

        if (gameToken != null) {
            token = gameToken.getToken();
            key = gameToken.getKey();
            codeMsg = new Status.CodeMsg(0, "");
        } else {
            Http http;
            String api = mProvider.getTokenBaseUri();
            int responseCode;

            try {
                // The app ID is appended unencoded as the app_id query value.
                api += TOKEN_PATH + "?" + HTTP_QUERY_APP_ID +"=" + mAppID;
                Log.d(TAG, "Get session token, api=" + api);

                String accountToken = mProvider.getActiveToken();
                if (TextUtils.isEmpty(accountToken)){
                    codeMsg = new Status.CodeMsg(50012, "Account token is empty.");
                }
                else {
                    // Call sessions API for token
                    http = new HttpGet(api);

                    // The account token authenticates the caller, and the RSA public key, sent as
                    // XML, lets the server wrap the returned key so that rsa.decrypt can unwrap it
                    // later.
                    responseCode = http.setHeader(HTTP_HEADER_AUTHKEY, accountToken)
                            .setHeader(HTTP_HEADER_PUBLIC_KEY, rsa.getPublicKeyAsXml())
                            .setConnectionTimeout(HTTP_CONNECTION_TIME_OUT)
                            .setReadTimeout(HTTP_CONNECTION_TIME_OUT)
                            .execute();
                    Log.d(TAG, "Get session token, response code:" + responseCode);

                    // Parser response body
                    final String responseBody = http.getResponseBody();
                    // Both a 2xx code and a non-empty body are required; a missing token, key or
                    // expire field throws JSONException, which reaches the generic catch as 50012
                    // without clearing the fields.
                    if (!TextUtils.isEmpty(responseBody) && responseCode >= 200 && responseCode < 300) {
                        JSONObject response = new JSONObject(responseBody);
                        token = response.getString("token");
                        key = response.getString("key");
                        long expire = response.getLong("expire");

                        GameTokenStore.getInstance().save(mProvider.getActiveUUID(), token, key, expire);
                        codeMsg = new Status.CodeMsg(0, "");
                    } else {
                        Log.e(TAG, "Get session token fail.");
                        token = null;
                        key = null;
                        codeMsg = new Status.CodeMsg(Status.getReqTokenErrCode(responseCode), "Get session token error");
                    }
                }
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "Get session token error:" + e, e);
                codeMsg = new Status.CodeMsg(50004, "Get session token error:" + e);
            } catch (UnknownHostException e) {
                Log.e(TAG, "Get session token error:" + e, e);
                codeMsg = new Status.CodeMsg(50004, "Get session token error:" + e);
            } catch (Exception e) {
                Log.e(TAG, "Get session token error:" + e, e);
                codeMsg = new Status.CodeMsg(50012, "Get session token error:" + e);
            }
        }
        return codeMsg;
    }

    /**
     * Downloads a ranking for the named leaderboard; on success the code is 0 and the message is
     * the raw response body. All string arguments are URL-encoded, and aroundUser is unboxed, so
     * it must not be null.
     */
    private Status.CodeMsg getLeaderboardSyncTask(String leaderBoardName, String start, String end, String timeRange, String region, Boolean aroundUser) {
        Http http;
        int responseCode;
        Status.CodeMsg codeMsg;
        // Example: name "Top Scores", start "1" and end "10" yield
        // name=Top+Scores&range_start=1&range_end=10 in the query; a null string argument becomes
        // the literal text null.
        String api = String.format("%s%s%s/metas/ranking?name=%s&range_start=%s&range_end=%s&region=%s&time_range=%s&around_user=%s",
        mProvider.getLeaderboardBaseUri(), LEADERBOARD_PATH, mAppID, encodeQuery(leaderBoardName), encodeQuery(start), encodeQuery(end), encodeQuery(region), encodeQuery(timeRange), (aroundUser ? "true" : "false"));

        Log.d(TAG, "Download leaderboard, api=" + api);

        try {
            // Call API to download leaderboard.
            http = new HttpGet(api);

            responseCode = http.setHeader(HTTP_HEADER_AUTHKEY, mProvider.getActiveToken())
                    .setConnectionTimeout(HTTP_CONNECTION_TIME_OUT)
                    .setReadTimeout(HTTP_CONNECTION_TIME_OUT)
                    .execute();
            Log.d(TAG, "Download leaderboard, response code:" + responseCode);

            // Parser response body
            final String responseBody = http.getResponseBody();
            // An empty body or a non-2xx code maps through Status.getLeaderboardErrCode.
            if (!TextUtils.isEmpty(responseBody) && responseCode >= 200 && responseCode < 300) {
                Log.d(TAG, "Download leaderboard, response body:" + responseBody);
                leaderboard = responseBody;
                codeMsg = new Status.CodeMsg(0, leaderboard);
            } else {
                Log.e(TAG, "Download leaderboard fail.");
                codeMsg = new Status.CodeMsg(Status.getLeaderboardErrCode(responseCode), "Download leaderboard fail.");
            }

        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Download leaderboard error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Download leaderboard error:" + e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Download leaderboard error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Download leaderboard error:" + e);
        } catch (Exception e) {
            Log.e(TAG, "Download leaderboard error:" + e, e);
            codeMsg = new Status.CodeMsg(50012, "Download leaderboard error:" + e);
        }
        return codeMsg;
     }

    /**
     * Java requires UTF-8 support, so the unencoded fallback is not expected to run; a null value
     * is turned into the text "null" before encoding.
     */
    private static String encodeQuery(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Wraps the download as {"statusCode":code,"message":msg} and returns an empty string only if
     * building that JSON throws. No session token is fetched first.
     */
    public String getLeaderboard(String leaderboardName, String start, String end, String timeRange, String region, Boolean aroundUser) {
        Status.CodeMsg codeMsg;
        String result = "";

        codeMsg = getLeaderboardSyncTask(leaderboardName, start, end, timeRange, region, aroundUser);

        try {
            JSONObject json = new JSONObject();
            json.put(STATUS_CODE, codeMsg.getCode());
            json.put(MESSAGE, codeMsg.getMsg());
            result = json.toString();
        } catch(Exception e) {
            Log.e(TAG, "Exception e=" + e, e);
        }
        return result;
    }

    /**
     * Ensures a session token, uploads the score and reports {"statusCode":code,"message":""},
     * dropping the upload's own message. If the token step fails, the result comes from
     * Utils.createErrorInfo instead and nothing is uploaded.
     */
    public String setLeaderboard(String leaderboardName, String score) {
        Status.CodeMsg codeMsg;
        String result = "";

        codeMsg = getSessionTokenSyncTask();

        if (codeMsg.getCode() == 0) {
            codeMsg = uploadLeaderboardScoreSyncTask(leaderboardName, score);

            try {
            JSONObject json = new JSONObject();
            json.put(STATUS_CODE, codeMsg.getCode());
            json.put(MESSAGE, "");
            result = json.toString();
            } catch(Exception e) {
                Log.e(TAG, "Exception e=" + e, e);
            }
        } else {
            result = Utils.createErrorInfo(codeMsg.getCode(), codeMsg.getMsg());
        }
        return result;
    }

    /**
     * Requires key and token from a successful getSessionTokenSyncTask. Builds the plaintext score
     * list, encrypts it, and POSTs {"scores":"<Base64 ciphertext>"} with the session token in the
     * Token header.
     */
    private Status.CodeMsg uploadLeaderboardScoreSyncTask(String leaderBoardName, String score) {
        HttpPost http;
        int responseCode;
        Status.CodeMsg codeMsg;
        String api = mProvider.getLeaderboardBaseUri() + LEADERBOARD_PATH + mAppID;

        // Build {"scores":[{"name":...,"value":...}]} with proper escaping
        String content;
        try {
            JSONObject entry = new JSONObject();
            entry.put("name", String.valueOf(leaderBoardName));
            entry.put("value", String.valueOf(score));
            content = new JSONObject().put("scores", new JSONArray().put(entry)).toString();
        } catch (JSONException e) {
            content = "";
        }
        Log.d(TAG, "Upload leaderboard, api=" + api + ", Content=" + content);

        // Decrypting the Base64-decoded key gives UTF-8 text that is itself Base64 of the AES key.
        // These two calls sit outside the try, so their exceptions reach the caller.
        byte[] base64key = Base64.decode(key, Base64.DEFAULT);
        byte[] decryptedKey = rsa.decrypt(base64key);
        try {
            byte[] key = Base64.decode(new String(decryptedKey, "UTF-8"), Base64.DEFAULT);
            // The IV is the first 16 bytes of the decrypted text, not of the decoded AES key;
            // copyOf pads with zero bytes if that text is shorter.
            byte[] iv = Arrays.copyOf(decryptedKey, 16);

            byte[] data = AesCryptoServiceProvider.encrypt(key, iv, content.getBytes("UTF-8"));
            JSONObject json = new JSONObject();
            json.put("scores" , Base64.encodeToString(data, Base64.NO_WRAP));
            content = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return new Status.CodeMsg(50012, "Upload leaderboard score error:" + e);
        }

        try {
            // Call API to upload leaderboard score
            http = new HttpPost(api);

            responseCode = http.setHeader(HTTP_HEADER_AUTHKEY, mProvider.getActiveToken())
                    .setHeader(HTTP_HEADER_LEADERBOARD_TOKEN, token)
                    .setHeader("Content-type", "application/json")
                    .setBody(content)
                    .setConnectionTimeout(HTTP_CONNECTION_TIME_OUT)
                    .setReadTimeout(HTTP_CONNECTION_TIME_OUT)
                    .execute();
            Log.d(TAG, "responseCode:" + responseCode);

            // Parser response body
            final String responseBody = http.getResponseBody();
            // Any 2xx code counts as success even with an empty body, unlike the downloads.
            if (responseCode >= 200 && responseCode < 300) {
                Log.d(TAG, "responseBody:" + responseBody);
                codeMsg = new Status.CodeMsg(0, "");
            } else {
                Log.e(TAG, "Upload leaderboard score fail.");
                codeMsg = new Status.CodeMsg(Status.getLeaderboardErrCode(responseCode), "Upload leaderboard score fail.");
             }

        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Upload leaderboard score error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Upload leaderboard score error:" + e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Upload leaderboard score error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Upload leaderboard score error:" + e);
        } catch (Exception e) {
            Log.e(TAG, "Upload leaderboard score error:" + e, e);
            codeMsg = new Status.CodeMsg(50012, "Upload leaderboard score error:" + e);
        }
        return codeMsg;
    }

    /**
     * Combines both download results: statusCode comes from Status.getReqCurStatErrCode over the
     * two codes, and message holds a stats and an achievement object only for parts whose message
     * parses as JSON, so a failed part simply omits its key. A JSONException yields
     * Utils.createErrorInfo with 50009.
     */
    private String genStatsMsg(Status.CodeMsg stats, Status.CodeMsg achievement) {
        String result ;

        try {
            JSONObject json = new JSONObject();
            json.put(STATUS_CODE, Status.getReqCurStatErrCode(stats.getCode(), achievement.getCode()));

            JSONObject message = new JSONObject();
            if (Utils.isJSONValid(stats.getMsg()))
                message.put(HTTP_QUERY_STATS, new JSONObject(stats.getMsg()));
            if (Utils.isJSONValid(achievement.getMsg()))
                message.put("achievement", new JSONObject(achievement.getMsg()));

            json.put(MESSAGE, message);
            result = json.toString();
        } catch(JSONException e) {
             result = Utils.createErrorInfo(50009, e.getMessage());
        }
        return result;
    }

    /**
     * Fetches stats and then achievements one after the other, without a session token, and
     * returns the combined JSON from genStatsMsg.
     */
    public String downloadStats() {
        String result;
        Status.CodeMsg stats = getStatsSyncTask();
        Status.CodeMsg achievement = getAchievementSyncTask();
        result = genStatsMsg(stats, achievement);

        Log.d(TAG, "downloadStats result:" + result);
        return result;
    }

    /**
     * Returns 0 on success, else the code of whichever step failed first; path is a prefix such as
     * STAT_PATH, followed by the app ID in the URL.
     */
    public int uploadStats3(String path, String data) {
        Status.CodeMsg codeMsg = getSessionTokenSyncTask();

        if (codeMsg.getCode() == 0) {
            codeMsg = uploadStatsSyncTask(path, data);
        }
        return codeMsg.getCode();
    }

    private Status.CodeMsg getStatsSyncTask() {
        return httpGetSyncTask(STAT_PATH);
    }

    private Status.CodeMsg getAchievementSyncTask() {
        return httpGetSyncTask(ACHIEVE_PATH);
    }

    /**
     * Unlike the other tasks, success keeps the HTTP status, such as 200, as the code and the body
     * as the message, and failure keeps the raw HTTP code; only exceptions map to 50004 or 50012.
     * genStatsMsg passes these codes to Status.getReqCurStatErrCode.
     */
    private Status.CodeMsg httpGetSyncTask(String path) {
        Http http;
        int responseCode;
        Status.CodeMsg codeMsg;
        // Stats and achievements are requested from the leaderboard base URI.
        String api = mProvider.getLeaderboardBaseUri() + path + mAppID;

        Log.d(TAG, "Download stats, api=" + api);

        try {
            // Call API to download stats.
            http = new HttpGet(api);

            responseCode = http.setHeader(HTTP_HEADER_AUTHKEY, mProvider.getActiveToken())
                    .setConnectionTimeout(HTTP_CONNECTION_TIME_OUT)
                    .setReadTimeout(HTTP_CONNECTION_TIME_OUT)
                    .execute();
            final String responseBody = http.getResponseBody();
            Log.d(TAG, "Download stat, responseCode:" + responseCode);
            if (!TextUtils.isEmpty(responseBody)) {
                Log.d(TAG, "Download stat, responseBody:" + responseBody);
            }

            if (!TextUtils.isEmpty(responseBody) && responseCode >= 200 && responseCode < 300) {
                codeMsg = new Status.CodeMsg(responseCode, responseBody);
            } else {
                Log.e(TAG, "Download stat fail.");
                codeMsg = new Status.CodeMsg(responseCode, "Download stat fail.");
            }

        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Download stat error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Download stat error:" + e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Download stat error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Download stat error:" + e);
        } catch (Exception e) {
            Log.e(TAG, "Download stat error:" + e, e);
            codeMsg = new Status.CodeMsg(50012, "Download stat error:" + e);
        }
        return codeMsg;
    }

    /**
     * Same key unwrapping and AES step as the score upload, but the ciphertext goes under "data"
     * and the session token in the op-token header. A non-2xx code maps through
     * Status.getStatsErrCode.
     */
    private Status.CodeMsg uploadStatsSyncTask(String path, String content) {
        int responseCode;
        HttpPost http;
        Status.CodeMsg codeMsg;
        String api = mProvider.getLeaderboardBaseUri() + path + mAppID;

        Log.d(TAG, "Upload stat, api=" + api + ", content=" + content);

        byte[] base64key = Base64.decode(key, Base64.DEFAULT);
        byte[] decryptedKey = rsa.decrypt(base64key);

        try {
            byte[] key = Base64.decode(new String(decryptedKey, "UTF-8"), Base64.DEFAULT);
            byte[] iv = Arrays.copyOf(decryptedKey, 16);

            byte[] data = AesCryptoServiceProvider.encrypt(key, iv, content.getBytes("UTF-8"));
            JSONObject json = new JSONObject();
            json.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            content = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return new Status.CodeMsg(50012, "Upload stat error:" + e);
        }

        // Only SocketTimeoutException and other IOExceptions are caught here, so a runtime
        // exception from the HTTP call propagates to the caller.
        try {
            http = new HttpPost(api);

            responseCode = http.setHeader(HTTP_HEADER_AUTHKEY, mProvider.getActiveToken())
                    .setHeader(HTTP_HEADER_TOKEN, token)
                    .setHeader("Content-type", "application/json")
                    .setBody(content)
                    .setConnectionTimeout(HTTP_CONNECTION_TIME_OUT)
                    .setReadTimeout(HTTP_CONNECTION_TIME_OUT)
                    .execute();
            Log.d(TAG, "Upload stat, responseCode:" + responseCode);
            final String responseBody = http.getResponseBody();
            if (!TextUtils.isEmpty(responseBody)) {
                Log.d(TAG, "Upload stat, responseBody:" + responseBody);
            }

            if (responseCode >= 200 && responseCode < 300) {
                codeMsg = new Status.CodeMsg(0, "");
            } else {
                Log.e(TAG, "Upload stat fail.");
                codeMsg = new Status.CodeMsg(Status.getStatsErrCode(responseCode), "Upload stat fail.");
            }

        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Upload stats error:" + e, e);
            codeMsg = new Status.CodeMsg(50004, "Upload stat error:" + e);
        } catch (IOException e) {
            Log.e(TAG, "Upload stats score error:" + e, e);
            codeMsg = new Status.CodeMsg(50012, "Upload stat score error:" + e);
        }
        return codeMsg;
    }
}
