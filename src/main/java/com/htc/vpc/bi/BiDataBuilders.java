/*
 * Collects one BI event's fields as string key-value pairs. Chained setters map readable names
 * onto the short keys BiSender reads: "category", "ev" and "a1" to "a6". A welcome flag kept
 * beside the map lets BiSender skip the account ID refresh. Null keys and values are ignored, so a
 * setter never clears a value set earlier.
 */
package com.htc.vpc.bi;

import java.util.HashMap;
import java.util.Map;

public class BiDataBuilders {

    /**
     * One value per key; setting a key again overwrites it, so the last call wins.
     */
    private Map<String, String> mParamsMap = new HashMap<String, String>();

    protected String TAG = "VpcBiDataBuilder";
    protected BiUtils.DebugLog debugLog;

    /**
     * No named setter writes "a0", but BiSender reads it as an override session ID, so only
     * setValue("a0", ...) can set it.
     */
    public void setValue(String key, String value) {

        if (key == null || value == null) {
            return;
        }

        this.mParamsMap.put(key, value);
    }

    public String getValue(String sKey) {

        if (sKey == null) {

            BiUtils.DebugLog.w(TAG, "[getValue] error. Map=" + mParamsMap + ", Key="
                    + sKey);

            return null;
        }

        return mParamsMap.get(sKey);
    }

    /**
     * Stores the Double's toString text; for example 2.5 is stored as "2.5" and 3.0 as "3.0".
     */
    public void setValue(String key, Double value) {

        if (key == null || value == null) {
            return;
        }

        // set the value to map
        this.mParamsMap.put(key, value.toString());
    }

    public BiDataBuilders setCategory(String category) {
        setValue("category", category);
        return this;
    }

    public BiDataBuilders setAction(String action) {
        setValue("ev", action);
        return this;
    }

    /**
     * Same as setAction(String action)
     */
    public BiDataBuilders setEV(String ev) {
        return setAction(ev);
    }

    public BiDataBuilders setLabel(String label) {
        setValue("a3", label);
        return this;
    }

    /**
     * Same as setLabel(String label)
     */
    public BiDataBuilders setA3(String a3) {
        return setLabel(a3);
    }

    public BiDataBuilders setStrValue(String value) {
        setValue("a2", value);
        return this;
    }

    /**
     * Same as setStrValue(String value)
     */
    public BiDataBuilders setA2(String a2) {
        return setStrValue(a2);
    }

    public BiDataBuilders setExtraStrValue1(String value) {
        this.setValue("a4", value);
        return this;
    }

    /**
     * Same as setExtraStrValue1(String value)
     */
    public BiDataBuilders setA4(String a4) {
        return setExtraStrValue1(a4);

    }

    public BiDataBuilders setExtraStrValue2(String value) {
        this.setValue("a5", value);
        return this;
    }

    /**
     * Same as setExtraStrValue2(String value)
     */
    public BiDataBuilders setA5(String a5) {
        return setExtraStrValue2(a5);
    }

    public BiDataBuilders setType(String type) {
        setValue("a1", type);

        return this;
    }

    /**
     * Same as setType(String type)
     */
    public BiDataBuilders setA1(String a1) {
        return setType(a1);
    }

    public BiDataBuilders setDoubleValue(Double value) {
        setValue("a6", value);
        return this;
    }

    /**
     * Same as setDoubleValue(Double value)
     */
    public BiDataBuilders setA6(Double a6) {
        return setDoubleValue(a6);
    }

    /**
     * Sets a6 as a raw string.
     */
    public BiDataBuilders setA6(String a6) {
        // Writes the same "a6" key as the Double overload, so whichever is called last decides
        // what is sent.
        setValue("a6", a6);
        return this;
    }

    /**
     * Read by BiSender: when true, the event is sent at once with the cached account ID, even if a
     * renewal would otherwise be needed.
     */
    private boolean mIsWelcome = false;

    public boolean isWelcome() {
        return mIsWelcome;
    }

    public void setWelcome(boolean isWelcome) {
        mIsWelcome = isWelcome;
    }

}
