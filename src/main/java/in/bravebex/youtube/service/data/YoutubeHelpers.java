package in.bravebex.youtube.service.data;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class YoutubeHelpers {

    /**
     * Shared across threads; AtomicInteger lets concurrent callers take distinct values without
     * locking.
     */
    public static final AtomicInteger mNextId = new AtomicInteger(1);


    /**
     * Returns specified query parameters from specified url link
     */
    public static Map<String, String> getQueryParameters(String url) {
        // A '?' at index 0 is not stripped, so the first key then keeps it. A string with no '?'
        // is parsed whole.
        int start = url.indexOf('?');
        if(start > 0) {
            url = url.substring(start + 1);
        }
        String[] parameters = url.split("&");
        Map<String, String> queryParameters = new HashMap<>();
        for (String param : parameters) {
            // A pair like "a=b=c" splits into three parts and gets a null value, as does a bare
            // "a". Duplicate keys keep the last value. Values are not URL-decoded here.
            String[] pair = param.split("=");
            String key = pair[0];
            String value = pair.length == 2 ? pair[1] : null;
            queryParameters.put(key, value);
        }
        return queryParameters;
    }



    /**
     * URL-decodes. Null or empty input gives "". UTF-8 is a required charset, so the catch is not
     * expected to run and the result is non-null.
     */
    public static String decode(String url) {
        String decodedURL = null;
        try {
            if (TextUtils.isEmpty(url)) {
                decodedURL = "";
            } else {
                decodedURL = URLDecoder.decode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedURL;
    }

}
