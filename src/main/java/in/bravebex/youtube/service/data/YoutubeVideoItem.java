/*
 * Describes one downloadable stream of a video: its quality label, numeric itag and fps, frame
 * size, URL, and the three signature values found in the stream entry. The constructor decodes raw
 * query values and fills in the size, either from a WxH type string or from an itag table.
 * compareTo orders items widest first so YoutubeUrlHandler can take the first one that fits. Items
 * also move through Parcelable, and the Parcel constructor reads fields in the same order
 * writeToParcel writes them.
 */
package in.bravebex.youtube.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class YoutubeVideoItem implements Comparable<YoutubeVideoItem>, Parcelable {


    private String quality;
    /**
     * Zero when the fps value is missing or not a number.
     */
    private int    fps;
    /**
     * Zero when the itag is missing or not a number; zero is also a case in the size table.
     */
    private int    itag;
    /**
     * Width and height are -1 until a size is known.
     */
    private int    width;
    private int    height;
    private String uid;
    private String url;
    /**
     * Value of the stream's s parameter. hasSignature and getSignature ignore it and consider only
     * sig and signature.
     */
    private String encripted_signature;
    private String signature;
    private String sig;

    /**
     * Lets the framework rebuild items, and arrays of them, through the private Parcel
     * constructor.
     */
    public static final Creator<YoutubeVideoItem> CREATOR = new Creator<YoutubeVideoItem>() {
        @Override
        public YoutubeVideoItem createFromParcel(Parcel source) {
            return new YoutubeVideoItem(source);
        }

        @Override
        public YoutubeVideoItem[] newArray(int size) {
            return new YoutubeVideoItem[size];
        }
    };

    /**
     * Every string argument except uid goes through YoutubeHelpers.decode, which turns null into
     * an empty string. An empty or non-numeric fps or itag then throws NumberFormatException and
     * falls back to 0.
     */
    public YoutubeVideoItem(String uid, String type, String quality, String fps, String itag, String url) {
        this.uid = uid;
        this.quality = YoutubeHelpers.decode(quality);
        try {
            this.fps = Integer.valueOf(YoutubeHelpers.decode(fps));
        } catch (NumberFormatException numberFormatException) {
            this.fps = 0;
        }
        try {
            this.itag = Integer.valueOf(YoutubeHelpers.decode(itag));
        } catch (NumberFormatException numberFormatException) {
            this.itag = 0;
        }
        this.url = YoutubeHelpers.decode(url);
        this.width = -1;
        this.height = -1;

        // type is read as WxH; for example, "1280x720" gives width 1280 and height 720. A value
        // that does not split into exactly two parts leaves both at -1. If width parses but height
        // does not, the exception goes to the silent catch below, leaving width set and height at
        // -1.
        try {
            if(!TextUtils.isEmpty(type)) {
                String size = YoutubeHelpers.decode(type);
                final String[] parts = size.split("x");
                if (parts.length == 2) {
                    this.width = Integer.valueOf(parts[0]);
                    this.height = Integer.valueOf(parts[1]);
                }
            } else {

                // Known frame sizes by itag
                switch (this.itag) {
                    // A missing or unparsable itag also becomes 0, so such items get 320x180 here.
                    // An itag not listed keeps -1 for both sizes.
                    case 0: width = 320; height = 180; break;
                    case 5: width = 320; height = 180; break;
                    case 6: width = 480; height = 270; break;
                    case 13: width = 176; height = 144; break;
                    case 17: width = 176; height = 144; break;
                    case 18: width = 480; height = 360; break;
                    case 22: width = 1280; height = 720; break;
                    case 34: width = 640; height = 360; break;
                    case 35: width = 854; height = 480; break;
                    case 36: width = 320; height = 240; break;
                    case 37: width = 1920; height = 1080; break;
                    case 38: width = 4096; height = 2304; break;
                    case 43: width = 640; height = 360; break;
                    case 44: width = 854; height = 480; break;
                    case 45: width = 1280; height = 720; break;
                    case 46: width = 1920; height = 1080; break;
                    case 59: width = 854; height = 480; break;
                    case 78: width = 720; height = 406; break;
                    case 82: width = 640; height = 360; break;
                    case 83: width = 854; height = 240; break;
                    case 84: width = 1280; height = 720; break;
                    case 85: width = 1920; height = 520; break;
                    case 92: width = 320; height = 240; break;
                    case 93: width = 640; height = 360; break;
                    case 94: width = 854; height = 480; break;
                    case 95: width = 1280; height = 720; break;
                    case 96: width = 1920; height = 1080; break;
                    case 100: width = 640; height = 360; break;
                    case 101: width = 854; height = 480; break;
                    case 102: width = 1280; height = 720; break;
                    case 120: width = 1280; height = 720; break;
                    case 132: width = 320; height = 240; break;
                    case 133: width = 426; height = 240; break;
                    case 134: width = 640; height = 360; break;
                    case 135: width = 854; height = 480; break;
                    case 136: width = 1280; height = 720; break;
                    case 137: width = 1920; height = 1080; break;
                    case 138: width = 3840; height = 2160; break;
                    case 151: width = 72; height = 32; break;
                    case 160: width = 256; height = 144; break;
                    case 167: width = 640; height = 360; break;
                    case 168: width = 854; height = 480; break;
                    case 169: width = 1280; height = 720; break;
                    case 170: width = 1920; height = 1080; break;
                    case 218: width = 854; height = 480; break;
                    case 219: width = 854; height = 480; break;
                    case 242: width = 426; height = 240; break;
                    case 243: width = 640; height = 360; break;
                    case 244: width = 854; height = 480; break;
                    case 245: width = 854; height = 480; break;
                    case 246: width = 854; height = 480; break;
                    case 247: width = 1280; height = 720; break;
                    case 248: width = 1920; height = 1080; break;
                    case 264: width = 2560; height = 1440; break;
                    case 266: width = 3840; height = 2160; break;
                    case 271: width = 2560; height = 1440; break;
                    case 272: width = 3840; height = 2160; break;
                    case 278: width = 256; height = 144; break;
                    case 298: width = 1280; height = 720; break;
                    case 299: width = 1920; height = 1080; break;
                    case 302: width = 1280; height = 720; break;
                    case 303: width = 1920; height = 1080; break;
                    case 308: width = 2560; height = 1440; break;
                    case 313: width = 3840; height = 2160; break;
                    case 315: width = 3840; height = 2160; break;
                }
            }
        } catch (Exception exception) {
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "itag: %d width: %d height: %d fps: %d quality: %s", itag, width, height, fps, quality);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Orders by descending width, then by descending height. With this at width 1920 and another
     * at 1280, the result is 1280 - 1920 = -640, so the 1920 item sorts first. Items with -1 sizes
     * sort after every real size.
     */
    @Override
    public int compareTo(YoutubeVideoItem another) {
        if (this.width == another.width) {
            return another.height - this.height;
        }
        return another.width - this.width;
    }

    public void setEncriptedSignature(String encripted_signature) {
        this.encripted_signature = encripted_signature;
    }


    public void setSig(String sig) {
        this.sig = sig;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Prefers signature and falls back to sig when signature is null or empty.
     */
    public String getSignature() {
        return TextUtils.isEmpty(signature) ? sig: signature;
    }

    public String getEncriptedSignature() {
        return encripted_signature;
    }

    /**
     * True when either plain signature value is present; the encrypted s value does not count.
     */
    public boolean hasSignature() {
        return  !TextUtils.isEmpty(sig)
                ||
                !TextUtils.isEmpty(signature);
    }

    public boolean hasEncriptedSignature() {
        return !TextUtils.isEmpty(encripted_signature);
    }

    /**
     * Looks for a signature query parameter in the URL itself, the same check fetchStreamUrl makes
     * before appending one. A null or empty URL gives false.
     */
    public boolean hasSignedStream() {
        return  !TextUtils.isEmpty(url) ?
                YoutubeHelpers.getQueryParameters(url)
                        .containsKey("signature")
                :
                false;

    }

    public void setUrl(String video_url) {
        this.url = video_url;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format. The Parcel constructor must read the same types in
     * the same order, or values shift into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.quality);
        dest.writeString(this.uid);
        dest.writeInt(this.fps);
        dest.writeInt(this.itag);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.url);
        dest.writeString(this.encripted_signature);
        dest.writeString(this.sig);
        dest.writeString(this.signature);
    }

    private YoutubeVideoItem(Parcel in) {
        this.quality = in.readString();
        this.uid = in.readString();
        this.fps = in.readInt();
        this.itag = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.url = in.readString();
        this.encripted_signature = in.readString();
        this.sig = in.readString();
        this.signature = in.readString();
    }
}
