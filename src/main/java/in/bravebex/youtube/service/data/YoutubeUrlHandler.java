/*
 * Turns a video id into a playable stream URL over plain HTTP. fetchStreams downloads the video
 * info response, parses it as a query string and builds one YoutubeVideoItem per MP4 stream,
 * sorted widest first. selectVideo then picks the widest stream that fits a width bound, and
 * fetchStreamUrl(YoutubeVideoItem) makes sure the chosen URL carries a signature parameter.
 * downloadString is the shared fetch and returns the UTF-8 body, or null on any failure.
 */
package in.bravebex.youtube.service.data;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class YoutubeUrlHandler {

    private static final String TAG = YoutubeUrlHandler.class.getSimpleName();


    /**
     * Retrieves the stream url from specified YoutubeVideoItem
     */
    public static String fetchStreamUrl(YoutubeVideoItem videoItem) throws IOException {
        // A null item or empty URL gives null. A URL that lacks a signature parameter gets one
        // appended, taken from the item's signature or sig fields, or else from a sig parameter
        // already in the URL. A URL that already has a signature parameter is returned unchanged.
        if (videoItem != null) {
            String streamUrl = videoItem.getUrl();
            if (!TextUtils.isEmpty(streamUrl)) {
                Map<String, String> parambyname = YoutubeHelpers.getQueryParameters(streamUrl);
                try {
                    if (!parambyname.containsKey("signature")) {
                        String signature = null;
                        if (videoItem.hasSignature()) {
                            signature = videoItem.getSignature();
                        }
                        if (TextUtils.isEmpty(signature) && parambyname.containsKey("sig")) {
                            signature = parambyname.get("sig");
                        }
                        streamUrl = String.format(Locale.ENGLISH, "%s&signature=%s", streamUrl, signature);
                    }
                    return streamUrl;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Fetches the stream list, chooses a stream no wider than maxw, then signs its URL. A null or
     * empty list gives null; this happens with an empty id, a failed download, or a response
     * without a stream map.
     */
    public static String fetchStreamUrl(int maxw, String videoId) throws IOException {
        String ret = null;
        ArrayList<YoutubeVideoItem> items = fetchStreams(videoId);
        if (items != null && !items.isEmpty()) {
            YoutubeVideoItem video = selectVideo(items, maxw);
            ret = fetchStreamUrl(video);
            Log.d("MICK", "videoItem:"+video.getQuality());
        }
        return ret;
    }

    /**
     * Retrieves streams for specified video id
     */
    public static ArrayList<YoutubeVideoItem> fetchStreams(String videoId) throws IOException {
        if (!TextUtils.isEmpty(videoId)) {
            // The response is a query string, so it is parsed with getQueryParameters and its
            // values stay percent-encoded until parseItems decodes them.
            String requestString = String.format("https://www.youtube.com/get_video_info?video_id=%s&asv=3&el=detailpage&hl=en_US", videoId);
            String data = downloadString(requestString);
            if (data == null) {
                return null;
            }
            Map<String, String> parambyname = YoutubeHelpers.getQueryParameters(data);
            return parseItems(parambyname, videoId);
        }
        return null;
    }

    /**
     * Walks the widest-first list and stops at the first item whose width is at most maxWidth; if
     * none fit, the loop ends on the last, narrowest item. For example, widths 3840, 1920 and 1280
     * with maxWidth 3000 give the 1920 item. A single item is returned whatever its width, and an
     * item with width -1 always fits.
     */
    private static YoutubeVideoItem selectVideo(ArrayList<YoutubeVideoItem> items, int maxWidth) {
        YoutubeVideoItem videoItem = null;
        if (!items.isEmpty()) {
            videoItem = items.get(0);
        }
        if (items.size() > 1) {
            for (YoutubeVideoItem item : items) {
                videoItem = item;
                if (item.getWidth() <= maxWidth) {
                    break;
                }
            }
        }
        return videoItem;
    }
    /**
     * Parse items from specified parameters
     */
    private static ArrayList<YoutubeVideoItem> parseItems(Map<String, String> parametes, String videoId) {
        ArrayList<YoutubeVideoItem> items = new ArrayList<>();
        String stream_map = parametes.get("url_encoded_fmt_stream_map");
        if (stream_map != null) {
            // The map value is still encoded, so streams are split on %2C, an encoded comma. Each
            // piece is decoded once into its own query string, whose values are decoded again
            // below.
            String[] streams = stream_map.split("%2C");
            for (String stream : streams) {
                String param = YoutubeHelpers.decode(stream);
                Map<String, String> paramsByName = YoutubeHelpers.getQueryParameters(param);
                String type = YoutubeHelpers.decode(paramsByName.get("type"));
                if (!TextUtils.isEmpty(type)) {
                    Log.d("MICK", "params.get(quality):"+paramsByName.get("quality"));
                    // Only MP4 streams are kept. The type and fps passed to the constructor are
                    // null, so each item's size comes from its itag.
                    if (type.startsWith("video/mp4")) {
                        String encripted_signature = YoutubeHelpers.decode(paramsByName.get("s"));
                        String sig = YoutubeHelpers.decode(paramsByName.get("sig"));
                        String signature = YoutubeHelpers.decode(paramsByName.get("signature"));
                        YoutubeVideoItem item =
                                new YoutubeVideoItem(videoId, null, paramsByName.get("quality"),
                                        null, paramsByName.get("itag"), paramsByName.get("url"));
                        item.setEncriptedSignature(encripted_signature);
                        item.setSig(sig);
                        item.setSignature(signature);
                        items.add(item);
                    }
                }
            }
        }
        // Sorting with YoutubeVideoItem.compareTo puts the widest stream first, which selectVideo
        // depends on.
        Collections.sort(items);
        for (YoutubeVideoItem item : items) {
        }
        return items;
    }

    public static String downloadString(String urlString) {
        return downloadString(urlString, null);
    }


    /**
     * Performs a GET and returns the body decoded as UTF-8. Any status from 200 to 299 counts as
     * success. Other statuses give null, and so does any exception, which is printed rather than
     * thrown.
     */
    public static String downloadString(String urlString, String userAgent) {
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String ret = null;
        try {

            Bundle headers = null;
            if (!TextUtils.isEmpty(userAgent)) {
                headers = new Bundle(1);
                headers.putString("User-Agent", userAgent);
            }

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", userAgent);
            final int responseCode = urlConnection.getResponseCode();
            if (responseCode / 100 == 2) {
                in = new BufferedInputStream(urlConnection.getInputStream());
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[10000];
                // Copies in 10000-byte chunks until read returns -1 at end of stream, so the whole
                // body is in memory before it is decoded.
                for (int read = 0; (read = in.read(buffer)) != -1; ) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                ret = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed and the connection is released whether or not the read succeeded.
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return ret;
    }

}
