/*
 * Plain data holder for one playlist entry, with text and JSON renderings of its six fields.
 */
package com.htc.mobilevr.support;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlaylist {
    public String playlistID;
    public String title;
    public String thumbnailUrl;
    public String description;
    public String author;
    public int itemCount;

    /**
     * Every field starts as an empty string or zero, so the text and JSON forms only see null if
     * the other constructor is given one.
     */
    public YoutubePlaylist()
    {
        this.playlistID = "";
        this.title = "";
        this.thumbnailUrl = "";
        this.description = "";
        this.author = "";
        this.itemCount = 0;
    }
    public YoutubePlaylist(String playlistID, String title,String thumbnailUrl, String description,String author,int itemCount)
    {
        this.playlistID = playlistID;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
        this.author = author;
        this.itemCount = itemCount;
    }

    /**
     * Multi-line dump with one field per line, suited to logging.
     */
    public String toString()
    {
        return "playlistID:" + playlistID + "\ntitle:" + this.title + "\nthumbnailUrl:" + this.thumbnailUrl + "\ndescription:" + this.description + "\nauthor:" + this.author +"\nitemCount:" + itemCount + "\n";
    }

    /**
     * Builds a JSON object keyed by the field names and returns null if org.json throws. A null
     * string field is left out, because JSONObject.put removes the key for a null value.
     */
    public JSONObject toJSON()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("playlistID",this.playlistID);
            json.put("title",this.title);
            json.put("thumbnailUrl",this.thumbnailUrl);
            json.put("description",this.description);
            json.put("author",this.author);
            json.put("itemCount",this.itemCount);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }
        return json;

    }
}
