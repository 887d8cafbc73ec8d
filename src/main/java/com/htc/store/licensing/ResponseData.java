/*
 * Holds the fields of a signed license text and builds them with parse(). The text must be three
 * newline-separated fields: the app id, the device id and a Base64 JSON license. In that JSON,
 * issueTime and expirationTime are required, while latestVersion and updateRequired are optional.
 * Malformed input of any kind surfaces as IllegalArgumentException, which LicenseValidator turns
 * into a denial.
 */
package com.htc.store.licensing;

import android.text.TextUtils;
import android.util.Log;

import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;
import com.htc.viveport.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {
    private static final String TAG = "LicenseValidator";

    public String appId;
    public String deviceId;

    public String latestVersion;
    public String encodedLicense;

    public long issueTime;
    public long expirationTime;
    public boolean updateRequired;

    /**
     * The defaults are empty strings, zero times and false, so no field reads as null.
     */
    public ResponseData() {
        appId = "";
        deviceId = "";
        latestVersion = "";
        encodedLicense = "";
        issueTime = 0;
        expirationTime = 0;
        updateRequired = false;
    }

    /** Factory method to generate a ResponseData object from a set of values. */
    public static ResponseData parse(String responseData) {
        // appId + "\n" + hmdId + "\n" + encodedLicense
        String[] fieldArray = responseData.split("\n");
        // split drops trailing empty strings, so a text whose third field is empty gives only two
        // fields and is rejected.
        if (fieldArray.length != 3) {
            throw new IllegalArgumentException("Wrong number of fields:" + fieldArray.length);
        }

        if (BuildConfig.DEBUG) Log.d(TAG, "appId=" + fieldArray[0] + " , deviceId=" + fieldArray[1] + " , encodedLicense=" + fieldArray[2]);

        // verify encodedLicence field
        String encodedLicense = null;
        try {
            encodedLicense = new String(Base64.decode(fieldArray[2]));
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException("Wrong encoded licence data");
        }

        ResponseData data = new ResponseData();
        data.appId = fieldArray[0];
        data.deviceId = fieldArray[1];
        // Keeps the Base64 form, which LicenseValidator caches; the decoded JSON is used only for
        // parsing.
        data.encodedLicense = fieldArray[2];

        // Parse each field.
        try {
            JSONObject jObj = new JSONObject(encodedLicense);
            data.issueTime = jObj.getLong("issueTime");
            data.expirationTime = jObj.getLong("expirationTime");
            data.latestVersion = jObj.optString("latestVersion");
            data.updateRequired = jObj.optBoolean("updateRequired");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Wrong licence data");
        }

        return data;
    }

    @Override
    public String toString() {
        // The device id is masked outside debug builds because toString() is written to the log.
        String _deviceId = !BuildConfig.DEBUG ? "xxxxx" : deviceId;
        return TextUtils.join("|", (new Object[]{appId, _deviceId, latestVersion, issueTime, expirationTime, updateRequired}));
    }
}
