/*
 * Holds shared constants: a width bound, labels for 2D, 3D and 360 video types, flat or stacked 3D
 * display modes, and the key strings for extras such as title, volume, playback position, offset
 * and limit.
 */
package in.bravebex.youtube.service.data;

/**
 * Global constants
 */
public class YoutubeConstants {

    /**
     * YoutubeUrlHandler.fetchStreamUrl(int, String) takes its width bound as a parameter, so a
     * caller passing this value limits stream selection to 3000 pixels wide.
     */
    public static final int MAX_WIDTH = 3000;

    public static final String TYPE_VIDEO_2D = "2d";
    public static final String TYPE_VIDEO_3D = "3d";
    public static final String TYPE_VIDEO_360 = "360";

    public static final String MODE_VIDEO_FLAT = "flat";
    public static final String MODE_VIDEO_VERTICAL3D = "vertical3d";
    public static final String MODE_VIDEO_HORIZONTAL3D = "horizontal3d";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_QUALITY = "quality";
    public static final  String EXTRA_DURATION = "duration";
    public static final String EXTRA_METATAGS = "metaTags";
    public static final String EXTRA_VOLUME = "volume";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_ISPLAYING = "isplaying";

    public static final String EXTRA_OFFSET = "offset";
    public static final String EXTRA_LIMIT = "limit";

    public static final String ApiKey = "";

}
