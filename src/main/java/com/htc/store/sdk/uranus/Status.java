/*
 * Defines the SDK's numeric result codes, with every error placed above ERR_BASE, and translates
 * HTTP status codes into them. There are three private tables, one per request kind. The lookup
 * methods fall back to SERVER_UNKNOWN_ERR for any code not listed. Stats and achievement results
 * are packed arithmetically into one code, and CodeMsg carries a code with its message.
 */
package com.htc.store.sdk.uranus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Status {
    private static final Map<Integer, Integer> IRONHIDE_ERRS;
    private static final Map<Integer, Integer> STATS_ERRS;
    private static final Map<Integer, Integer> LEADERBOARD_ERRS;

    public static final int SUCCESS = 0;

    public static final int ERR_BASE = 50000;

    // Error code for request all stats and achievement data.
    public static final int REQUEST_CURRENT_STAT_NOT_READY = ERR_BASE + 10;

    //Error code for get token request.
    public static final int INVALID_ACC_APP_KEY = ERR_BASE + 1;
    public static final int INTERNAL_SERVER_ERR = ERR_BASE + 2;
    public static final int SERVER_UNKNOWN_ERR = ERR_BASE + 3;
    public static final int SERVER_CANNOT_CONNECT = ERR_BASE + 4;
    public static final int UNKNOWN_JSON_FORMAT = ERR_BASE + 9;

    public static final int CLIENT_UNKNOWN_ERR = ERR_BASE + 12;

    // Error code for get leaderboard request
    public static final int LEADERBOARD_NOT_FOUND = ERR_BASE + 5; // 204
    public static final int USER_COUNTRY_SETTING_NOT_FOUND = ERR_BASE + 6;

    public static final int COMMAND_PARAMETER_NOT_CORRECT = ERR_BASE + 11;

      /*
        Two-digit error codes for the stats and achievement requests; in the combined
        code the stats code comes before the achievement code.
     */
    public static final int TWO_DIGITS_STAT_ACHI_DATA_OK = 21;
    public static final int TWO_DIGITS_SERVER_UNKNOWN_ERR = 20;

    public static final int ERROR_UNKNOWN = -1;

    public static int getReqTokenErrCode(int httpCode) {
        // Only 403 and 500 are HTTP codes in this table, so any other status, including 2xx,
        // yields SERVER_UNKNOWN_ERR.
        return IRONHIDE_ERRS.containsKey(httpCode) ? IRONHIDE_ERRS.get(httpCode) : Status.SERVER_UNKNOWN_ERR;
    }

    public static int getStatsErrCode(int httpCode) {
        return STATS_ERRS.containsKey(httpCode) ? STATS_ERRS.get(httpCode) : Status.SERVER_UNKNOWN_ERR;
    }

    public static int getLeaderboardErrCode(int httpCode) {
        return LEADERBOARD_ERRS.containsKey(httpCode) ? LEADERBOARD_ERRS.get(httpCode) : Status.SERVER_UNKNOWN_ERR;
    }

    // Combines the two-digit stats and achievement codes into one error code; 0 when both requests succeeded.
    public static int getReqCurStatErrCode(int stats_HttpErr, int achi_HttpErr) {
        int ret = 0;
        // Zero is returned when both codes are 2xx. Otherwise each side becomes a two-digit value
        // from STATS_ERRS, and the result is ERR_BASE + stats * 100 + achievement.
        if (stats_HttpErr < 200 || stats_HttpErr >= 300 || achi_HttpErr < 200 || achi_HttpErr >= 300) {
            // A non-positive code counts as OK (21) and an unlisted positive code as 20. For
            // example, stats 200 and achievement 404 give 50000 + 2100 + 14 = 52114. Results lie
            // between 51010 and 52424, apart from the single codes 50001 to 50012.
            ret = ERR_BASE +
                    ((stats_HttpErr > 0) ? (STATS_ERRS.containsKey(stats_HttpErr) ? (STATS_ERRS.get(stats_HttpErr)) : TWO_DIGITS_SERVER_UNKNOWN_ERR) : TWO_DIGITS_STAT_ACHI_DATA_OK) * 100 +
                    ((achi_HttpErr > 0) ? (STATS_ERRS.containsKey(achi_HttpErr) ? (STATS_ERRS.get(achi_HttpErr)) : TWO_DIGITS_SERVER_UNKNOWN_ERR) : TWO_DIGITS_STAT_ACHI_DATA_OK);
        }
        return ret;
    }

    static {
        Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
        aMap.put(403, INVALID_ACC_APP_KEY);
        aMap.put(500, INTERNAL_SERVER_ERR);
        // SDK codes map to themselves, so an already translated code such as UNKNOWN_JSON_FORMAT
        // comes back unchanged rather than as SERVER_UNKNOWN_ERR.
        aMap.put(UNKNOWN_JSON_FORMAT, UNKNOWN_JSON_FORMAT);
        aMap.put(SERVER_UNKNOWN_ERR, SERVER_UNKNOWN_ERR);
        aMap.put(SERVER_CANNOT_CONNECT, SERVER_CANNOT_CONNECT);
        aMap.put(CLIENT_UNKNOWN_ERR, CLIENT_UNKNOWN_ERR);

        IRONHIDE_ERRS = Collections.unmodifiableMap(aMap);
    }

    static {
        Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
        // HTTP 400 to 404 and 500 to 504 map in order to 10 through 19, so the two digits still
        // identify the failing status.
        aMap.put(400, TWO_DIGITS_SERVER_UNKNOWN_ERR - 10); // 400 - "Bad Request"
        aMap.put(401, TWO_DIGITS_SERVER_UNKNOWN_ERR - 9); // 401 - "Unauthorized"
        aMap.put(402, TWO_DIGITS_SERVER_UNKNOWN_ERR - 8); // 402 - "Payment Required"
        aMap.put(403, TWO_DIGITS_SERVER_UNKNOWN_ERR - 7); // 403 - "Forbidden"
        aMap.put(404, TWO_DIGITS_SERVER_UNKNOWN_ERR - 6); // 404 - "Not Found"
        aMap.put(500, TWO_DIGITS_SERVER_UNKNOWN_ERR - 5); // 500 - "Internal Server Error"
        aMap.put(501, TWO_DIGITS_SERVER_UNKNOWN_ERR - 4); // 501 - "Not Implemented"
        aMap.put(502, TWO_DIGITS_SERVER_UNKNOWN_ERR - 3); // 502 - "Bad Gateway"
        aMap.put(503, TWO_DIGITS_SERVER_UNKNOWN_ERR - 2); // 503 - "Service Unavailable"
        aMap.put(504, TWO_DIGITS_SERVER_UNKNOWN_ERR - 1); // 504 - "Gateway Timeout"
        // SDK codes map into 20 to 24 so client-side failures also fit the two-digit scheme; 50004
        // equals SERVER_CANNOT_CONNECT.
        aMap.put(SERVER_UNKNOWN_ERR, TWO_DIGITS_SERVER_UNKNOWN_ERR);
        aMap.put(200, Status.TWO_DIGITS_STAT_ACHI_DATA_OK);
        aMap.put(50004, TWO_DIGITS_SERVER_UNKNOWN_ERR + 2); // SERVER_CANNOT_CONNECT
        aMap.put(UNKNOWN_JSON_FORMAT, TWO_DIGITS_SERVER_UNKNOWN_ERR + 3);
        aMap.put(CLIENT_UNKNOWN_ERR, TWO_DIGITS_SERVER_UNKNOWN_ERR + 4);

        STATS_ERRS = Collections.unmodifiableMap(aMap);
    }

    static {
        Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
        // A 204 with no content counts as an error here, giving LEADERBOARD_NOT_FOUND, and 400
        // gives USER_COUNTRY_SETTING_NOT_FOUND.
        aMap.put(204, LEADERBOARD_NOT_FOUND); // No content
        aMap.put(500, INTERNAL_SERVER_ERR); //Server error
        aMap.put(400, USER_COUNTRY_SETTING_NOT_FOUND); //Bad request
        aMap.put(SERVER_UNKNOWN_ERR, SERVER_UNKNOWN_ERR);
        aMap.put(UNKNOWN_JSON_FORMAT, UNKNOWN_JSON_FORMAT);
        aMap.put(SERVER_CANNOT_CONNECT, SERVER_CANNOT_CONNECT);
        aMap.put(CLIENT_UNKNOWN_ERR, CLIENT_UNKNOWN_ERR);

        LEADERBOARD_ERRS = Collections.unmodifiableMap(aMap);
    }

    /**
     * Pairs a result code with a message that, depending on the code, holds a parsed value, a raw
     * response body or error text.
     */
    public static final class CodeMsg {
        int code;
        String msg;

        public CodeMsg(final int code, final String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
