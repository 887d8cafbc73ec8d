package in.bravebex.youtube.service.data;

/**
 * A video found by a search: its id, title and picture.
 */
public class YoutubeItemDescription {

    private String mId;
    private String mTitle;
    private String mIcon;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }
}
