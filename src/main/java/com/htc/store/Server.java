/*
 * Sends blocking HTTP GET and POST requests with HttpURLConnection to endpoints built from the
 * static base address sServerUri, which must be set before any URL helper is used. Each request
 * clears the caller's StringBuilder, adds an AuthKey header when one is given, and reads the
 * status code. It then passes the response body to appendString, or the error body when the normal
 * stream throws. Failures are logged rather than thrown, and the caller gets the status code read
 * so far, or 0 if none was read.
 */
package com.htc.store;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class Server {
    private static final String TAG = "ViveportServier";
    /**
     * While this is null, the helpers build URLs that start with "null", which new URL rejects, so
     * requests log MalformedURLException and return 0.
     */
    public static String sServerUri;
    public static String _getTagServer(){
        // The base is used as given, so a trailing slash on it produces a double slash before
        // "api".
        return sServerUri+"/api/dmvr/v1/profile-tag";
    }
    public static String _getDrmServer(){
        return sServerUri;
    }
    private static String _getCMS(){
        return sServerUri;
    }
    private static String _getCMSContent(){
        return sServerUri+"/api/cms/v2/apps";
    }

    public static int _httpPost(String strUrl, String content,
                              StringBuilder outText,
                              String authKey) {
        int rCode = 0;
        HttpURLConnection hc = null;
        DataOutputStream wr;

        // The builder is cleared first so it holds only this response, and it stays empty if the
        // request fails before any body is read.
        outText.setLength(0);
        try {
            URL url = new URL(strUrl);
            hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("POST");

            hc.setDoInput(true);
            hc.setDoOutput(true);
            hc.setUseCaches(false);

            // A null key sends the request without the AuthKey header.
            if (authKey != null)
                hc.setRequestProperty("AuthKey", authKey);

            hc.setRequestProperty("Content-Type",
                    "application/json;  charset=UTF-8");
            hc.setRequestProperty("Accept",
                    "application/vnd.htc.dmvr.app-tag+json");
            // The body is encoded as UTF-8, so this byte count equals the number of bytes
            // sent.
            byte[] body = content.getBytes("UTF-8");
            hc.setRequestProperty("Content-Length",
                    String.valueOf(body.length));
            wr = new DataOutputStream(hc.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            // Reading the response code sends the request. For error statuses getInputStream
            // throws IOException, which is why the error stream is read instead.
            rCode = hc.getResponseCode();
            Log.d(TAG, "_httpPost : Response = " + rCode + " " +
                    hc.getResponseMessage());
            InputStream is;
            try {
                    is = hc.getInputStream();
            } catch (IOException e) {
                    Log.i(TAG, "_httpPost : getErrorStream");
                    is = hc.getErrorStream();
            }
            // getErrorStream can return null, in which case appendString only logs and the builder
            // stays empty.
            appendString(outText, is);

        } catch (UnknownHostException e) {
            Log.e(TAG, "_httpPost :" + e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "_httpPost :" + e);
        } catch (Exception e) {
            Log.e(TAG, "_httpPost :" + e);
            e.printStackTrace();
        }
        finally
        {
            if (hc != null)
                hc.disconnect();
            // any failure still yields the response code read so far
            return rCode;
        }
    }


    /**
     * Follows the same flow as _httpPost but sends no request body; only getContent and
     * getUserApps call it.
     */
    private static int _httpGet(String strUrl, StringBuilder outText,
                             String authKey) {
        int rCode = 0;
        HttpURLConnection hc = null;

        outText.setLength(0);
        InputStream is;
        try {
            URL url = new URL(strUrl);
            hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("GET");
            hc.setUseCaches(false);

            if (authKey != null)
                hc.setRequestProperty("AuthKey", authKey);

            rCode = hc.getResponseCode();
            Log.d(TAG, "_httpGet : Response = " + rCode + " " + hc.getResponseMessage());

            try {
                is = hc.getInputStream();
            } catch (IOException e) {
                Log.i(TAG, "_httpGet : getErrorStream");
                is = hc.getErrorStream();
            }

            appendString(outText, is);
        } catch (UnknownHostException e) {
            Log.e(TAG, "_httpPost :" + e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "httpGet :" + e);
        } catch (Exception e) {
            Log.e(TAG, "httpGet :" + e);
            e.printStackTrace();
        }finally{
            if (hc != null)
                hc.disconnect();
            // any failure still yields the response code read so far
            return rCode;
        }
    }

    @NonNull
    private static void appendString(StringBuilder outText, InputStream is) throws IOException {
        BufferedReader in;
        if (is!=null) {
            in = new BufferedReader(
                    new InputStreamReader(is));
            String s;
            while ((s = in.readLine()) != null) {
                // A line starting with GIF89, the GIF image header, replaces the rest of the body
                // with a small fixed JSON object and stops reading, so image bytes are not
                // appended as text.
                if(s.startsWith("GIF89")){
                    outText.append("{\"GIF\":\"89\"}");
                    break;
                }
                // Lines are joined without their line breaks, which keeps JSON intact but merges
                // the lines of plain text.
                outText.append(s);
            }
        }else{
            Log.e(TAG,"appendString InputStream ==null! ignore...");
        }
    }

    private static void getContent(String appid){
        Log.d(TAG, "getContent:");
        // Builds the CMS apps path followed by a slash and the app id; the request carries no
        // AuthKey.
        String strUrl = String.format("%s/%s",_getCMSContent(),appid);
        StringBuilder retText = new StringBuilder();
        _httpGet(strUrl, retText, null);
    }

    public static void getUserApps(String authKey){
        // authKey must be non-null, because its hash code is logged here.
        Log.d(TAG, "getUserApps:"+authKey.hashCode());
        String strUrl = String.format("%s/api/userapps/v1/u/userapps",_getCMS());
        StringBuilder retText = new StringBuilder();
        _httpGet(strUrl, retText, authKey);
    }
}
