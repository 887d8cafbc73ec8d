/*
 * Plain data holder for one video listing, filled by YoukuHelper from parsed replies and turned
 * into JSON for the Unity side. YoukuHelper sets every field except dislikeCount and projection,
 * which keep the defaults from the no-argument constructor, so they always reach the JSON as 0 and
 * an empty string.
 */
package com.htc.mobilevr.support;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideo {
    public String videoID;
    public String title;
    public String thumbnailUrl;
    public String videoDescription;
    public String author;
    public int likeCount;
    public int dislikeCount;
    public int viewCount;
    public int duration;
    public String dimension;
    public String projection;
    public String publishedAt;

    public YoutubeVideo()
    {
        this.videoID = "";
        this.title = "";
        this.thumbnailUrl = "";
        this.videoDescription = "";
        this.author = "";
        this.likeCount = 0;
        this.dislikeCount = 0;
        this.viewCount = 0;
        this.duration = 0;
        this.dimension = "";
        this.projection = "";
        this.publishedAt = "";
    }
    /**
     * Chains to the no-argument constructor first, so the fields not passed here keep their empty
     * or zero defaults.
     */
    public YoutubeVideo(String videoID, String title,String thumbnailUrl, String videoDescription)
    {
        this();
        this.videoID = videoID;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.videoDescription = videoDescription;
    }

    public String toString()
    {
        return "videoID:" + videoID + "\ntitle:" + this.title + "\nthumbnailUrl:" + this.thumbnailUrl + "\nvideoDescription:" + this.videoDescription + "\nauthor:" + this.author +"\nlikeCount:" + this.likeCount  + "\ndislikeCount:" + this.dislikeCount + "\nviewCount:" + this.viewCount + "\nduration:" + this.duration + "\ndimension:" + this.dimension + "\nprojection:" + this.projection + "\npublishedAt:" + this.publishedAt + "\n";
    }

    /**
     * The id is written under the key videoId rather than videoID, while the other fields use
     * their own names as keys. Returns null if org.json throws, and YoukuHelper's loops skip such
     * entries. A null string field, which the four-argument constructor allows, is left out of the
     * object.
     */
    public JSONObject toJSON()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("videoId",this.videoID);
            json.put("title",this.title);
            json.put("thumbnailUrl",this.thumbnailUrl);
            json.put("videoDescription",this.videoDescription);
            json.put("author",this.author);
            json.put("likeCount",this.likeCount);
            json.put("dislikeCount",this.dislikeCount);
            json.put("viewCount",this.viewCount);
            json.put("duration",this.duration);
            json.put("dimension",this.dimension);
            json.put("projection",this.projection);
            json.put("publishedAt",this.publishedAt);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }
        return json;

    }
}
