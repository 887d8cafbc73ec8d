/*
 * Fetches panoramic video listings and category lists over HTTP, parses the JSON replies into
 * YoutubeVideo objects, and returns them as JSON strings, either directly or through AsyncTask
 * callbacks that forward the string to a Unity game object; it also starts external activities to
 * play a video. PrepareVideo and prepareVideoByCategory download and parse the replies.
 * GetVideoWithDetail widens the date window until it has found enough videos, and the
 * GetYouku360...WithDetail methods wrap the array as {"Video": [...]}. The fetch methods catch
 * their own failures and turn them into null lists or empty strings, and only getMessageFromUrl
 * lets an IOException out. No mutable state is shared between calls.
 */
package com.htc.mobilevr.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoukuHelper {

    /**
     * Extra keys and the data URI that launchYouku uses to build its implicit intent; renaming a
     * key changes what the started activity receives.
     */
    private static final String INTENT_VIDEO_ID = "videoId";
    private static final String INTENT_VIDEO_TITLE = "title";
    private static final String INTENT_VIDEO_TYPE = "videoType";
    private static final String INTENT_VR_MODE = "vrMode";
    private static final String INTENT_NEED_BACK = "needBack";
    private static final String INTENT_FROM_PACKAGE = "packageName";
    private static final String INTENT_YOUKUVR_URI =  "youkuvr://playMiddle";
    /**
     * Passed as the request code to startActivityForResult, so a result delivered back to the
     * calling activity carries this value.
     */
    private static final int YOUKUVR_RESULT_CODE = 1;
    /**
     * Value sent under the videoType extra; launchYouku always sends the first of these two.
     */
    private static final int THIRD_PARTY_VIDEO_TYPE_PAOMA = 0;
    private static final int THIRD_PARTY_VIDEO_TYPE_MOVIE = 1;
    
    private static final int NUMBER_OF_VIDEOS_RETURNED = 10;


    /**
     * Downloads one batch of up to 100 panoramic videos for the given millisecond timestamp and
     * keeps at most maxCount valid ones, in reply order. It returns null if the download or an
     * unexpected error fails, and an empty list if the reply has no data array. If the JSON turns
     * bad partway through, it returns whatever was parsed before the JSONException.
     */
    public static ArrayList<YoutubeVideo> PrepareVideo(long timestampms, int maxCount) {
        ArrayList<YoutubeVideo> videoList = null;
        try {
            String url = "http://vrext.youku.com/ext/api/findPanoramicVideos?withExtra=true&withUser=true&count=100&date=" + timestampms;

            Log.d("Unity", "url=\n" + url);
            // Throws IOException on a network failure, which the outer catch turns into a null
            // return.
            String result = getMessageFromUrl(url);

            Log.d("Unity", "result:" + result);

            // Created only after the download succeeds, so a non-null result means the server did
            // answer.
            videoList = new ArrayList<YoutubeVideo>();
            //JSON parse
            try {
                JSONObject youtubeJsonObject = new JSONObject(result);
                if (youtubeJsonObject.has("data")) {
                    JSONArray itemJsonArray = youtubeJsonObject.getJSONArray("data");
                    if (itemJsonArray != null && itemJsonArray.length() > 0) {
                        for (int i = 0; i < itemJsonArray.length(); i++) {
                            if (!itemJsonArray.isNull(i)) {
                                String author = "";
                                // The cast throws ClassCastException for an entry that is not an
                                // object; that exception escapes the inner catch and makes the
                                // whole method return null.
                                JSONObject itemJsonObject = (JSONObject) itemJsonArray.get(i);
                                if (itemJsonObject.has("user")) {
                                    JSONObject user = itemJsonObject.getJSONObject("user");

                                    if (user.has("name")) {
                                        author = user.getString("name");
                                    }
                                }
                                // Missing keys fall back to an empty string or zero. A key that is
                                // present with a non-numeric value makes getInt throw, which ends
                                // the loop and keeps the items gathered so far.
                                String videoId = itemJsonObject.has("id") ? itemJsonObject.getString("id") : "";
                                String videoTitle = itemJsonObject.has("title") ? itemJsonObject.getString("title") : "";
                                String videoDescription = itemJsonObject.has("intro") ? itemJsonObject.getString("intro") : "";
                                String thumbnailsUrl = itemJsonObject.has("thumb") ? itemJsonObject.getString("thumb") : "";
                                int likeCount = itemJsonObject.has("favorCount") ? itemJsonObject.getInt("favorCount") : 0;
                                int viewCount = itemJsonObject.has("playCount") ? itemJsonObject.getInt("playCount") : 0;
                                int duration = itemJsonObject.has("duration") ? itemJsonObject.getInt("duration") : 0;
                                String dimension =  itemJsonObject.has("dimensionType") ? itemJsonObject.getString("dimensionType") : "";
                                String published = itemJsonObject.has("published") ? itemJsonObject.getString("published") : "";
                                // When the value is at least 13 characters long, only the first
                                // ten characters (the date part) are kept. A 19-character
                                // date-time becomes its leading 10-character date, and shorter
                                // values pass through unchanged.
                                if (published.length() >= 13) { // 2017-06-20 18:11:17
                                    published = published.substring(0, "yyyy-MM-dd".length());
                                }

                                // Entries without an id, title, intro or thumbnail are dropped;
                                // the category variant does not require the intro.
                                if (!TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(videoTitle) && !TextUtils.isEmpty(videoDescription) && !TextUtils.isEmpty(thumbnailsUrl)) {
                                    YoutubeVideo youtubeVideo = new YoutubeVideo();
                                    youtubeVideo.videoID = videoId;
                                    youtubeVideo.title = videoTitle;
                                    youtubeVideo.thumbnailUrl = thumbnailsUrl;
                                    youtubeVideo.videoDescription = videoDescription;
                                    youtubeVideo.author = author;
                                    youtubeVideo.likeCount = likeCount;
                                    youtubeVideo.viewCount = viewCount;
                                    youtubeVideo.duration = duration;
                                    youtubeVideo.dimension = dimension;
                                    youtubeVideo.publishedAt = published;
                                    videoList.add(youtubeVideo);
                                }
                            }
                            // Checked after every entry, including skipped ones, so the loop stops
                            // as soon as maxCount videos have been collected.
                            if (videoList.size() >= maxCount) {
                                break;
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Unity", "exception:" + e.getMessage());
            }


        } catch (Exception e) {
            e.printStackTrace();
            videoList = null;
        }
        return videoList;
    }

    /**
     * Collects up to maxCount videos, capped at 100 (the count requested per call). It first asks
     * for the last day, then moves the timestamp back two more days on each of up to three retries
     * while too few were found. For maxCount 10 with 4 videos from the first call, the next call
     * asks for 6 from three days back, then five and seven days back if still short. Returns null
     * only on an unexpected exception.
     */
    public static JSONArray GetVideoWithDetail(int maxCount) {
        JSONArray resultJsonArray = null;
        try {
            if (maxCount > 100) {
                maxCount = 100;
            }

            // One day in milliseconds is 86,400,000, and twice that still fits in an int, so
            // neither product overflows before it is widened to long.
            long starttime = System.currentTimeMillis() - 1 * 1000 * 60 * 60 * 24;
            ArrayList<YoutubeVideo> targetlist = new ArrayList<YoutubeVideo>();
            ArrayList<YoutubeVideo> list = PrepareVideo(starttime, maxCount);
            if (list != null && list.size() > 0) {
                targetlist.addAll(list);
            }

            int retryCount = 0;
            while (retryCount < 3 && targetlist.size() < maxCount) {
                retryCount++;
                starttime -= 2 * 1000 * 60 * 60 * 24;
                // Asks only for the shortfall, so each retry adds at most the number of videos
                // still missing.
                int newCount = maxCount - targetlist.size();
                ArrayList<YoutubeVideo> retrylist = PrepareVideo(starttime, newCount);
                if (retrylist != null && retrylist.size() > 0) {
                    targetlist.addAll(retrylist);
                }
            }

            resultJsonArray = new JSONArray();
            for (YoutubeVideo youtubeVideo : targetlist) {
                // Entries whose toJSON returns null are skipped rather than added as nulls.
                JSONObject json = youtubeVideo.toJSON();
                if (json != null) {
                    resultJsonArray.put(json);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            resultJsonArray = null;
        }

        return resultJsonArray;
    }

    /**
     * Returns the videos wrapped as {"Video": [...]}, or an empty string when nothing was found or
     * the fetch failed, so callers cannot tell those two cases apart.
     */
    public static String GetYouku360VideosWithDetail(int maxCount) {
        String result = "";
        JSONArray resultJsonArray = GetVideoWithDetail(maxCount);
        if (resultJsonArray != null && resultJsonArray.length() > 0) {
            JSONObject resultJsonObject = new JSONObject();
            try {
                resultJsonObject.put("Video", resultJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result = resultJsonObject.toString();
        }

        return result;
    }


    /**
     * Builds the same {"Video": [...]} string as GetYouku360VideosWithDetail for one page of a
     * category. A null list from prepareVideoByCategory and an empty page both yield an empty
     * string.
     */
    public static String GetYouku360VideosWithDetailByCategoryID(String categoryID, int pageNumber, int videoPerPage) {
        String result = "";

        ArrayList<YoutubeVideo> videolist = prepareVideoByCategory(categoryID, pageNumber, videoPerPage);
        JSONArray resultJsonArray = new JSONArray();
        if (videolist != null) {
            for (YoutubeVideo youtubeVideo : videolist) {
                JSONObject json = youtubeVideo.toJSON();
                if (json != null) {
                    resultJsonArray.put(json);
                }
            }
        }

        if (resultJsonArray != null && resultJsonArray.length() > 0) {
            JSONObject resultJsonObject = new JSONObject();
            try {
                resultJsonObject.put("Video", resultJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result = resultJsonObject.toString();
        }

        return result;
    }

    /**
     * Returns the raw body of the category list reply, decoded as UTF-8, or an empty string if
     * opening or reading fails. readLine strips line breaks, so a multi-line body is joined
     * without separators.
     */
    public static String GetYoukuCategoryList() {
        String result = "";

        try {
            String url = "http://vrext.youku.com/ext/api/getLockers";
            Log.d("Unity", "url=" + "\n" + url);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(url).openStream(), "UTF-8"));

            String inputLine;
            StringBuffer sb = new StringBuffer();

            try {
                while ((inputLine = in.readLine()) != null)
                    sb.append(inputLine);
            } finally {
                // Closing in finally releases the stream even when a read throws.
                in.close();
            }

            // Assigned only after the whole body has been read, so a failure midway still returns
            // an empty string.
            result = sb.toString();
            Log.d("Unity", "result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Unity", "get list fail:", e);
        }

        return result;
    }

    /**
     * Downloads one page of a category's contents and parses it like PrepareVideo, but reads from
     * data.contents, applies no count limit and does not require an intro. The error contract is
     * the same: null on a network or unexpected failure, and a partial list on a JSONException.
     */
    public static ArrayList<YoutubeVideo> prepareVideoByCategory(String categoryID, int pageNumber, int videoPerPage) {
        ArrayList<YoutubeVideo> videoList = null;
        try {
            String url = "http://vrext.youku.com/ext/api/getLockerContents?lockerID=" + categoryID;
            // Paging parameters are added only when meaningful: a page number of 0 or below sends
            // no pn, and a page size of 20, zero or below sends no pl.
            if (pageNumber >= 1) {
                url = url + "&pn=" + pageNumber;
            }
            if (videoPerPage != 20 && videoPerPage > 0) {
                url = url + "&pl=" + videoPerPage;
            }

            Log.d("Unity", "url=" + "\n" + url);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(url).openStream(), "UTF-8"));

            String inputLine;
            StringBuffer sb = new StringBuffer();

            try {
                while ((inputLine = in.readLine()) != null)
                    sb.append(inputLine);
            } finally {
                in.close();
            }

            String result = sb.toString();
            Log.d("Unity", "result:" + result);

            videoList = new ArrayList<YoutubeVideo>();
            //JSON parse
            try {
                JSONObject youtubeJsonObject = new JSONObject(result);
                if (youtubeJsonObject.has("data")) {
                    JSONObject dataObject = youtubeJsonObject.getJSONObject("data");
                    if (dataObject.has("contents")) {
                        JSONArray itemJsonArray = dataObject.getJSONArray("contents");
                        Log.d("Unity", "size:" + itemJsonArray.length());
                        if (itemJsonArray != null && itemJsonArray.length() > 0) {
                            for (int i = 0; i < itemJsonArray.length(); i++) {
                                if (itemJsonArray.isNull(i)) {
                                    continue;
                                }

                                String author = "";

                                JSONObject itemJsonObject = (JSONObject) itemJsonArray.get(i);
                                if (itemJsonObject.has("user")) {
                                    JSONObject user = itemJsonObject.getJSONObject("user");

                                    if (user.has("name")) {
                                        author = user.getString("name");
                                    }
                                }

                                String videoId = itemJsonObject.has("id") ? itemJsonObject.getString("id") : "";
                                String videoTitle = itemJsonObject.has("title") ? itemJsonObject.getString("title") : "";
                                String videoDescription = itemJsonObject.has("intro") ? itemJsonObject.getString("intro") : "";
                                String thumbnailsUrl = itemJsonObject.has("thumb") ? itemJsonObject.getString("thumb") : "";
                                int likeCount = itemJsonObject.has("favorCount") ? itemJsonObject.getInt("favorCount") : 0;
                                int viewCount = itemJsonObject.has("playCount") ? itemJsonObject.getInt("playCount") : 0;
                                int duration = itemJsonObject.has("duration") ? itemJsonObject.getInt("duration") : 0;
                                String dimension =  itemJsonObject.has("dimensionType") ? itemJsonObject.getString("dimensionType") : "";
                                String published = itemJsonObject.has("published") ? itemJsonObject.getString("published") : "";
                                if (published.length() >= 13) { // 2017-06-20 18:11:17
                                    published = published.substring(0, "yyyy-MM-dd".length());
                                }

                                if (!TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(videoTitle) && !TextUtils.isEmpty(thumbnailsUrl)) {
                                    YoutubeVideo youtubeVideo = new YoutubeVideo();
                                    youtubeVideo.videoID = videoId;
                                    youtubeVideo.title = videoTitle;
                                    youtubeVideo.thumbnailUrl = thumbnailsUrl;
                                    youtubeVideo.videoDescription = videoDescription;
                                    youtubeVideo.author = author;
                                    youtubeVideo.likeCount = likeCount;
                                    youtubeVideo.viewCount = viewCount;
                                    youtubeVideo.duration = duration;
                                    youtubeVideo.dimension = dimension;
                                    youtubeVideo.publishedAt = published;
                                    videoList.add(youtubeVideo);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Unity", "exception:", e);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            videoList = null;
        }

        return videoList;
    }

    /**
     * Reads the whole body of a GET on msgUrl into one string using the platform default charset,
     * with line breaks removed by readLine. Any IOException reaches the caller, and the reader is
     * closed either way.
     */
    public static String getMessageFromUrl(String msgUrl) throws IOException
    {
        URL url = new URL(msgUrl);

        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        String inputLine;
        StringBuffer sb = new StringBuffer();

        try {
            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine);
        } finally {
            in.close();
        }
        return sb.toString();
    }

    /**
     * Runs GetYoukuCategoryList on a background thread and passes its result, possibly an empty
     * string, to the OnGetYoukuCategoryListAsync method of the MobileVRPlugin Unity object on the
     * main thread. AsyncTask expects to be created and executed from the main thread.
     */
    public static void GetYoukuCategoryListAsync() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return GetYoukuCategoryList();
            }

            @Override
            protected void onPostExecute(String results) {
                UnityPlayer.UnitySendMessage("MobileVRPlugin", "OnGetYoukuCategoryListAsync", results);
            }
        }.execute();
    }

    /**
     * Same pattern for the date-based list; the callback receives an empty string when no videos
     * were found or the fetch failed.
     */
    public static void GetYouku360VideosWithDetailAsync(final int maxCount) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return GetYouku360VideosWithDetail(maxCount);
            }

            @Override
            protected void onPostExecute(String results) {
                UnityPlayer.UnitySendMessage("MobileVRPlugin", "OnGetYouku360VideosWithDetailAsync", results);
            }
        }.execute();
    }

    /**
     * Same pattern for one category page; the parameters are final because the anonymous task
     * captures them for use on the background thread.
     */
    public static void GetYouku360VideosWithDetailByCategoryIDAsync(final String categoryID, final int pageNumber, final int videoPerPage) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return GetYouku360VideosWithDetailByCategoryID(categoryID, pageNumber, videoPerPage);
            }

            @Override
            protected void onPostExecute(String results) {
                UnityPlayer.UnitySendMessage("MobileVRPlugin", "OnGetYouku360VideosWithDetailByCategoryIDAsync", results);
            }
        }.execute();
    }


    /**
     * Falls back to the default title.
     */
    public static void launchYouku(Activity activity, String vid)
    {
        launchYouku(activity, vid, "Youku360");
    }

    /**
     * Starts whichever app handles the playMiddle URI, passing the video id, a title (null or
     * empty falls back to the default), the video type, VR mode and return flags, and the caller's
     * package name. If no activity can take the intent, the exception is logged and the call
     * returns normally.
     */
    public static void launchYouku(Activity activity, String vid, String title)
    {
        Intent intent = new Intent();
        intent.putExtra(INTENT_VIDEO_ID, vid);
        intent.putExtra(INTENT_VIDEO_TITLE, TextUtils.isEmpty(title) ? "Youku360" : title);
        intent.putExtra(INTENT_VIDEO_TYPE, THIRD_PARTY_VIDEO_TYPE_PAOMA);
        intent.putExtra(INTENT_VR_MODE, true);
        intent.putExtra(INTENT_NEED_BACK, true);
        intent.putExtra(INTENT_FROM_PACKAGE, activity.getPackageName());
        intent.setData(Uri.parse(INTENT_YOUKUVR_URI));

        try {
            activity.startActivityForResult(intent, YOUKUVR_RESULT_CODE);
        } catch (Exception e) {
            Log.d("Unity", "launchYouku fail", e);
        }

    }

    /**
     * Starts a fixed activity by explicit package and class name; if it cannot be started, the
     * failure is only logged.
     */
    public static void launchYoukuWelcomePage(Activity activity)
    {
        Intent intent = new Intent();
        intent.setClassName("com.htc.vpc", "com.htc.vpc.WelcomeYoukuActivity");

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("Unity", "start activity fail:", e);
        }

    }
}
