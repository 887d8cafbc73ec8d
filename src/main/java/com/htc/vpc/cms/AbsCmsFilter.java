package com.htc.vpc.cms;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the query string for CMS requests. Setters ignore invalid input and keep any earlier
 * value, and a later valid call overwrites it. App ids, product ids and the author id are kept
 * apart and never enter the query string.
 */
public abstract class AbsCmsFilter {
    private Map<String, String> filters;
    private String[] mAppIds;
    private String[] mProductIds;
    private String mAuthorId;
    protected AbsCmsFilter() {
        filters = new HashMap<>();
    }

    /**
     * @param from specify the starting point for list of products
     */
    public AbsCmsFilter from(int from) {
        // 0 is a valid start, and negative values are ignored.
        if (from >= 0) {
            filters.put("from", String.valueOf(from));
        }
        return this;
    }

    /**
     * @param size specify the number products per page
     */
    public AbsCmsFilter size(int size) {
        // Zero and negative sizes are ignored.
        if (size > 0) {
            filters.put("size", String.valueOf(size));
        }
        return this;
    }

    /**
     * @param locale specify the locale.
     */
    public AbsCmsFilter locale(String locale) {
        if (locale != null && !locale.isEmpty()) {
            filters.put("locale", locale);
        }
        return this;
    }

    /**
     * @param cnty specify the country code.
     */
    public AbsCmsFilter country(String cnty) {
        if (cnty != null && !cnty.isEmpty()) {
            filters.put("cnty", cnty);
        }
        return this;
    }

    /**
     * @param keywords specify keywords. Joined with spaces.
     */
    public AbsCmsFilter keyword(List<String> keywords) {
        if (keywords != null && !keywords.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : keywords) {
                sb.append(s);
                sb.append(" ");
            }
            // Drops the trailing space: ["vr", "space"] becomes "vr space".
            sb.deleteCharAt(sb.length() - 1);

            filters.put("keyword", sb.toString());
        }
        return this;
    }

    /**
     * @param catid specify the category ID.
     */
    public AbsCmsFilter category(int catid) {
        if (catid >= 0) {
            filters.put("category", String.valueOf(catid));
        }
        return this;
    }

    public AbsCmsFilter newCategory(int[] newCat) {
        if (newCat != null && newCat.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i : newCat) {
                sb.append(i);
                sb.append(",");
            }
            // Drops the trailing comma: {3, 7} becomes "3,7".
            sb.deleteCharAt(sb.length() - 1);
            filters.put("new_category", sb.toString());
        }
        return this;
    }

    /**
     * @param singlePlayer specify whether the products are single-player or not.
     */
    public AbsCmsFilter singlePlayer(boolean singlePlayer) {
        filters.put("single_player", String.valueOf(singlePlayer));
        return this;
    }

    /**
     * @param isFree specify whether the products are free or paid.
     */
    public AbsCmsFilter isFree(boolean isFree) {
        filters.put("is_free", String.valueOf(isFree));
        return this;
    }

    /**
     * @param genre_ids specify the genre IDs.
     */
    public AbsCmsFilter genres(int[] genre_ids) {
        if (genre_ids != null && genre_ids.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i : genre_ids) {
                sb.append(i);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);

            filters.put("genre", sb.toString());
        }
        return this;
    }

    /**
     * @param areas specify the play area types; only the first three are used
     */
    public AbsCmsFilter playArea(List<String> areas) {
        if (areas != null && !areas.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (String s : areas) {
                // The loop stops after three entries, so the fourth and later ones are never read.
                if (i < 3) {
                    sb.append(s);
                    sb.append(",");
                    ++i;
                } else {
                    break;
                }
            }
            sb.deleteCharAt(sb.length() - 1);

            filters.put("play_area", sb.toString());
        }
        return this;
    }

    /**
     * @param planId specify the plan ID; ignored unless it starts with "PLAN-"
     */
    public AbsCmsFilter setPlanId(String planId) {
        if (planId != null && !planId.isEmpty() && planId.startsWith("PLAN-")) {
            filters.put("planid", planId);
        }
        return this;
    }

    /**
     * @param targets specify the target devices
     */
    public AbsCmsFilter setTargetDevices(int[] targets) {
        if (targets != null && targets.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i : targets) {
                sb.append(i).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            filters.put("target_device", sb.toString());
        }
        return this;
    }

    /**
     * @param targets specify the target runtimes
     */
    public AbsCmsFilter setRuntime(int[] targets) {
        if (targets != null && targets.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i : targets) {
                sb.append(i).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            filters.put("runtime", sb.toString());
        }
        return this;
    }

    /**
     * Null means no runtime was set. The facade fills one in only in that case.
     */
    public String getRuntime() {
        return filters.get("runtime");
    }

    public String getTargetDevices() {
        return filters.get("target_device");
    }


    public AbsCmsFilter setAppIds(String[] ids) {
        // Stores the array reference as given, without copying it.
        mAppIds = ids;
        return this;
    }

    public AbsCmsFilter setProductIds(String[] ids) {
        mProductIds = ids;
        return this;
    }

    public AbsCmsFilter setAuthorId(String authorId) {
        // Null or empty ids are ignored, and any earlier author id is kept.
        if(!TextUtils.isEmpty(authorId)) {
            mAuthorId = authorId;
        }
        return this;
    }

    public AbsCmsFilter setSubscriptionOnly(boolean isSubOnly) {
        if (isSubOnly) {
            this.filters.put("subscription_only", "1");
        } else {
            this.filters.put("subscription_only", "0");
        }
        return this;
    }

    public String[] getAppIds() {
        return mAppIds;
    }

    public String[] getProductIds() {
        return mProductIds;
    }

    public String getAuthorId() {
        return mAuthorId;
    }
    
    @Override
    public String toString() {
        // Gives "" with no values, otherwise "?k=v&k=v" with no trailing "&". Order follows
        // HashMap iteration, not call order. Keys are appended as-is and values are percent-encoded.
        StringBuilder sb = new StringBuilder();

        Set<Map.Entry<String, String>> entries = filters.entrySet();
        if (!entries.isEmpty()) {
            sb.append("?");
            for (Map.Entry<String, String> e : entries) {
                sb.append(e.getKey()).append("=").append(Uri.encode(e.getValue(), ",")).append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        String filter = sb.toString();
        return filter;
    }
}
