/*
 * Turns one CMS app object into a model. The constructor reads every key with org.json's opt
 * getters, so a missing key gives a default instead of an exception: "" for strings, 0 for numbers
 * and false for booleans. Nested objects are handed to Author, Thumbnails and SystemRequires, and
 * arrays go through JsonUtils. The parsed fields are final. The market price, product string,
 * rating and rating count stay open, so callers can fill them in after construction.
 */
package com.htc.vpc.cms.models;

import com.htc.vpc.cms.utils.JsonUtils;
import com.htc.vpc.market.models.MarketPrice;

import java.util.List;

import org.json.JSONObject;

/**
 * An app of a content, as the CMS describes it. Rating and rating count are -1 until the social
 * service tells them; the market price and its display string come from the market service.
 */
public class App {

    public static class Author {
        private final String mId;
        private final String mName;
        private final String mIconUri;

        Author(JSONObject json) {
            // A null object, which is what optJSONObject gives for a missing "author" key, leaves
            // all three fields as "" rather than null.
            mId = json == null ? "" : json.optString("id");
            mName = json == null ? "" : json.optString("name");
            mIconUri = json == null ? "" : json.optString("icon_uri");
        }

        public String getID() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getIconUri() {
            return mIconUri;
        }
    }

    private final String mId;
    private final List<String> mTitle;
    private final String mPackageName;
    private final int mVersionCode;
    private final String mVersionName;
    private final String mProdMetaId;
    private final boolean mIsFree;
    private final boolean mIsGame;
    private final boolean mSinglePlayer;
    private final Author mAuthor;
    private final Thumbnails mThumbnails;
    private final SystemRequires mSysReqs;
    private final List<String> mPlayAreas;
    private final int mContentRating;
    private final long mReleaseTime;
    private final long mPublishDate;
    private final List<String> mGenres;
    private final String mCategories;
    private final List<String> mContacts;
    private final List<ExtraDoc> mExtraDocs;
    private final List<String> mTargetDeviceIds;
    private final List<String> mPermissions;
    private final List<String> mRuntime;
    private final List<String> mControlCapabilityIds;
    private final String mReleaseNote;
    private final List<Media> mMedia;

    /**
     * Both stay null until setMarketPrice and setProductString are called, so readers must allow
     * for null before the market answer arrives.
     */
    private MarketPrice mMarketPrice;
    private String mProductString;
    /**
     * These are not final because setRating and setRatingCount fill them after parsing, unlike
     * every field above.
     */
    private double mRating = -1;
    private int mRatingCount = -1;

    public App(JSONObject json) {
        // Swapping null for an empty object lets each opt call below run and fall back to its
        // default, so no field is left unassigned.
        if (json == null) {
            json = new JSONObject();
        }
        // optString gives "" for a missing key, so an absent id reads as "" and not null.
        mId = json.optString("id");
        mTitle = JsonUtils.toStringList(json, "title");
        mPackageName = json.optString("package_name");
        mVersionCode = json.optInt("version_code");
        mVersionName = json.optString("version_name");
        mProdMetaId = json.optString("prod_meta_id");
        mIsFree = json.optBoolean("is_free");
        mIsGame = json.optBoolean("is_game");
        mSinglePlayer = json.optBoolean("single_player");
        // optJSONObject gives null when the key is missing or is not an object, and each nested
        // constructor receives that null as it is.
        mAuthor = new Author(json.optJSONObject("author"));
        mThumbnails = new Thumbnails(json.optJSONObject("thumbnails"));
        mSysReqs = new SystemRequires(json.optJSONObject("system_requires"));
        mPlayAreas = JsonUtils.toStringList(json, "play_area");
        mContentRating = json.optInt("content_rating");
        // The two times come in different units (milliseconds and seconds), and optLong gives 0
        // for a missing key, which reads as the epoch rather than as "no date".
        mReleaseTime = json.optLong("release_time");
        mPublishDate = json.optLong("publish_date");
        mGenres = JsonUtils.toStringList(json, "genres");
        // Read as a single string, not a list; optString turns a JSON number into its text, so 2
        // becomes "2".
        mCategories = json.optString("categories");
        mContacts = JsonUtils.toStringList(json, "contacts");
        mExtraDocs = JsonUtils.toExtraDocList(json, "extra_docs");
        mTargetDeviceIds = JsonUtils.toStringList(json, "target_device");
        mPermissions = JsonUtils.toStringList(json, "permissions");
        mRuntime = JsonUtils.toStringList(json, "runtime");
        mControlCapabilityIds = JsonUtils.toStringList(json, "control_capability");
        mReleaseNote = json.optString("release_note");
        mMedia = JsonUtils.toMediaList(json, "media");
    }

    public String getID() {
        return mId;
    }

    /**
     * This and the other list getters return the stored list itself, so a caller that changes it
     * changes this app.
     */
    public List<String> getTitle() {
        return mTitle;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getProdMetaId() {
        return mProdMetaId;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public boolean isGame() {
        return mIsGame;
    }

    public boolean isSinglePlayer() {
        return mSinglePlayer;
    }

    public MarketPrice getMarketPrice() {
        return mMarketPrice;
    }

    public void setMarketPrice(MarketPrice marketPrice) {
        mMarketPrice = marketPrice;
    }

    public String getProductString() {
        return mProductString;
    }

    public void setProductString(String productString) {
        mProductString = productString;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        mRating = rating;
    }

    public int getRatingCount() {
        return mRatingCount;
    }

    public void setRatingCount(int ratingCount) {
        mRatingCount = ratingCount;
    }

    public Thumbnails getThumbnails() {
        return mThumbnails;
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public SystemRequires getSysReqs() {
        return mSysReqs;
    }

    public List<String> getPlayAreas() {
        return mPlayAreas;
    }

    public int getContentRating() {
        return mContentRating;
    }

    /** Milliseconds. */
    public long getReleaseTime() {
        return mReleaseTime;
    }

    /** Seconds. */
    public long getPublishDate() {
        return mPublishDate;
    }

    public List<String> getGenres() {
        return mGenres;
    }

    /** An index into R.array.media_type. */
    public String getCategories() {
        return mCategories;
    }

    public List<String> getContacts() {
        return mContacts;
    }

    public List<ExtraDoc> getExtraDocs() {
        return mExtraDocs;
    }

    public List<String> getTargetDeviceIds() {
        return mTargetDeviceIds;
    }

    public List<String> getPermissions() {
        return mPermissions;
    }

    public List<String> getRuntime() {
        return mRuntime;
    }

    public List<String> getControlCapabilityIds() {
        return mControlCapabilityIds;
    }

    public String getReleaseNote() {
        return mReleaseNote;
    }

    /** The app's video and screenshots. */
    public List<Media> getMedia() {
        return mMedia;
    }
}
