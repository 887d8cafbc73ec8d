/*
 * JSON helpers for the plug-in's answers: an error object carrying a status code and a message,
 * and a test of whether text parses as a JSON object or array.
 */
package com.htc.store.sdk.uranus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Utils {

    /** {"statusCode": code, "message": message} */
    static String createErrorInfo(int code, String message) {
        try {
            // JSONObject.put with a null message removes the key, giving only statusCode.
            return new JSONObject().put("statusCode", code).put("message", message).toString();
        } catch (JSONException e) {
            // Hand-built fallback carrying only the code.
            return "{\"statusCode\":" + code + "}";
        }
    }

    /** Whether the text is a JSON object or array. */
    static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            // Tried only after the object parse fails: "[1]" passes here, and "1" fails both
            // parses.
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }
}
