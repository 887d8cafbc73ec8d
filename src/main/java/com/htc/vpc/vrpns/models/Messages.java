package com.htc.vpc.vrpns.models;

import org.json.JSONObject;

/**
 * Holds one message entry; fields keep their Java defaults (null strings, zero numbers) when built
 * from a null object.
 */
public class Messages {
    private String type;
    private String id;
    private String picUrl;
    private String msgText;
    private long startTime;
    private long endTime;
    private String action;
    private String level;
    private int displayPeriod;

    /**
     * <p>
     * This constructor will construct a Messages instance by {@link JSONObject}.
     * </p>
     *
     * @param obj A JSONObject which contains necessary data to
     * initialize a Messages instance.
     */
    public Messages(JSONObject obj) {
        // For a non-null object, org.json's opt getters never throw: a missing string key yields
        // "" and a missing or non-numeric number yields 0. So "" means absent here, while null
        // only comes from a null object.
        if (obj != null) {
            type = obj.optString("type");
            id = obj.optString("id");
            picUrl = obj.optString("picUrl");
            msgText = obj.optString("msgText");
            startTime = obj.optLong("startTime");
            endTime = obj.optLong("endTime");
            action = obj.optString("action");
            level = obj.optString("level");
            displayPeriod = obj.optInt("displayPeriod");
        }
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getMsgText() {
        return msgText;
    }

    /**
     * Get the end time of the message. It is 0 if the message has no end time.
     *
     * @return the end time of the message
     */
    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getAction() {
        return action;
    }

    public String getLevel() {
        return level;
    }

    public int getDisplayPeriod() {
        return displayPeriod;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("type = " + type + ",")
           .append("id = " + id + ",")
           .append("picUrl = " + picUrl + ",")
           .append("msgText = " + msgText + ",")
           .append("startTime = " + startTime + ",")
           .append("endTime = " + endTime + ",")
           .append("action = " + action + ",")
           .append("level =" + level + ",")
           .append("displayPeriod =" + displayPeriod);
        return sb.toString();
    }
}
