/*
 * Parses the file-transfer reply's "paths" array, in order, into Path objects that each hold one
 * HTTP download URL.
 */
package com.htc.vpc.filetransfer.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download addresses of an app's files ("paths").
 */
public class FileTransferResponse {

    public static class Path {
        private final String mHttpDownloadURL;

        Path(JSONObject json) {
            // A null entry, or one without httpDownloadURL, gives "" rather than null.
            mHttpDownloadURL = json == null ? "" : json.optString("httpDownloadURL");
        }

        public String getHttpDownloadURL() {
            return mHttpDownloadURL;
        }
    }

    private final List<Path> mPaths = new ArrayList<>();

    public FileTransferResponse(JSONObject json) {
        JSONArray paths = json == null ? null : json.optJSONArray("paths");
        // A null reply or a missing array leaves the list empty. An entry that is not an object
        // becomes a Path with an empty URL.
        for (int i = 0; paths != null && i < paths.length(); i++) {
            mPaths.add(new Path(paths.optJSONObject(i)));
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes show in this response.
     */
    public List<Path> getPaths() {
        return mPaths;
    }
}
