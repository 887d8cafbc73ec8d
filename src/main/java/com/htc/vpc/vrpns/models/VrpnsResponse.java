package com.htc.vpc.vrpns.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VrpnsResponse {
    private List<Messages> messages;
    private String mRetryAfter;

    /**
     * <p>
     * This is factory method to create a VrpnsResponse instance. {@link VrpnsResponse#getMessages()} and
     * {@link VrpnsResponse#getRetryAfter()} retrieve the parsed data from a VrpnsResponse instance.
     * </p>
     *
     * @param jObject A JSONObject which contains necessary data to construct a VrpnsResponse instance. If it is null,
     * null will be returned.
     *
     * @return a VrpnsResponse instance, or null if jObject is null
     */
    public static VrpnsResponse create(JSONObject jObject) {
      return jObject == null ? null : new VrpnsResponse(jObject);
    }

    private VrpnsResponse(JSONObject jObject) {
        if (jObject != null) {
            // An absent "Retry-After" key gives "", not null.
            mRetryAfter = jObject.optString("Retry-After");
            // parsing each field of a JSONObject within a messages JSONArray,
            // and adding them into a Messages object, and adding the Messages object
            // into the messages list
            JSONArray jMessages = jObject.optJSONArray("messages");
            // Without a "messages" array, the list stays null rather than empty, so callers of
            // getMessages() must handle null.
            if (jMessages != null) {
                messages = new ArrayList<Messages>();
                int len = jMessages.length();
                for (int i = 0; i < len; i++) {
                    try {
                        Messages msgs = new Messages(jMessages.getJSONObject(i));
                        messages.add(msgs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parsing stops at the first entry that is not an object. Entries parsed
                        // before it stay in the list and later ones are dropped.
                        return;
                    }
                }
            }
        }
    }

    public List<Messages> getMessages() {
        return messages;
    }

    /**
     * Get the Retry-After value of the response.
     */
    public String getRetryAfter() {
        return mRetryAfter;
    }
}
