/*
 * Parses an update-service reply into its checked time and an ordered list of UpdateInfo entries.
 */
package com.htc.vpc.updateservice.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServiceResponse {

    private int mCheckedTime = 0;
    private List<UpdateInfo> mUpdateInfo = new ArrayList<UpdateInfo>();

    /**
     * A null object or a missing updateInfos array leaves checkedTime at 0 and the list empty, so
     * callers never receive a null list.
     */
    public UpdateServiceResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            mCheckedTime = jsonObject.optInt("checkedTime");
            JSONArray updateInfoArray = jsonObject.optJSONArray("updateInfos");
            if (updateInfoArray != null) {
                for (int i = 0; i < updateInfoArray.length(); i++) {
                    // Entries keep the order they have in the JSON array.
                    mUpdateInfo.add(new UpdateInfo (updateInfoArray.optJSONObject(i)));
                }
            } else {
                Log.d("UpdateServiceResponse", "updateInfo is empty");
            }
        }
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes this response.
     */
    public List<UpdateInfo> getUpdateInfo() {
        return mUpdateInfo;
    }

    public int getCheckedTime() {
        return mCheckedTime;
    }

}
