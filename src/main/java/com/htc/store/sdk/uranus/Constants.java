/*
 * Holds request key names and three lookup tables that share the same small integer option.
 */
package com.htc.store.sdk.uranus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants {
    public static final String DB_TYPE_ACHIEVEMENT = "DB_TYPE_ACHIEVEMENT";
    public static final String DB_TYPE_STATS = "DB_TYPE_STATS";

    public static final String ACHIEVEMENTS = "achievements";
    public static final String STATS = "stats";

    public static final String DATA_REQUEST_TYPE = "data_request_type";
    public static final String APP_ID = "app_id";

    public static final String LEADERBOARD_NAME = "leaderboard_name";
    public static final String TIME_RANGE = "time_range";
    public static final String START = "start";
    public static final String END = "end";
    public static final String SCORE = "score";

    /**
     * All three maps use keys 0 to 3, so one option picks a row across them: 0 gives alltime,
     * global, false; 1 gives daily, global, true; 2 gives weekly, local, false; 3 gives monthly,
     * local, true.
     */
    public static final Map<Integer, String> TIME_RANGE_MAP;    // mapping for time range.
    public static final Map<Integer, String> REGION_MAP;        // mapping for region.
    public static final Map<Integer, Boolean> AROUND_USER_MAP;  // around_user param.

    static {
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(0, "alltime");
        aMap.put(1, "daily");
        aMap.put(2, "weekly");
        aMap.put(3, "monthly");
        // Because the map is wrapped unmodifiable, put throws UnsupportedOperationException, and
        // get with a key outside 0 to 3 returns null.
        TIME_RANGE_MAP = Collections.unmodifiableMap(aMap);
    }

    static {
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(0, "global");
        aMap.put(1, "global");
        // Region depends only on whether the option is below 2.
        aMap.put(2, "local");
        aMap.put(3, "local");
        REGION_MAP = Collections.unmodifiableMap(aMap);
    }

    static {
        Map<Integer, Boolean> aMap = new HashMap<Integer, Boolean>();
        // The around-user flag is true exactly for odd options.
        aMap.put(0, Boolean.FALSE);
        aMap.put(1, Boolean.TRUE);
        aMap.put(2, Boolean.FALSE);
        aMap.put(3, Boolean.TRUE);
        AROUND_USER_MAP = Collections.unmodifiableMap(aMap);
    }
}
