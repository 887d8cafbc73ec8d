/*
 * Searches for videos by keyword by scraping HTML result pages. getVideosByKeyword fetches pages
 * one after another through YoutubeUrlHandler.downloadString. For each page, parseVideos appends
 * one YoutubeItemDescription per watch link it finds to a shared result list. Fetching stops once
 * maxCount items exist or a page adds none.
 */
package in.bravebex.youtube.service.data;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YoutubeInteraction {

    /**
     * Scans for up to limit anchors shaped like <a href="/watch?v=ID" ...>TITLE</a>, where ID runs
     * to the next quote and TITLE runs from the tag's closing > to </a>. Returns true only if
     * something was added, so a null or empty page, or a limit of zero or less, gives false.
     */
    private static boolean parseVideos(String page, List<YoutubeItemDescription> result, int limit) {
        int ix = 0;
        int beg = 0;
        int next = 0;
        int close = 0;
        int last = 0;

        final String BEG = "<a href=\"/watch?v=";
        final String END = "</a>";

        if (!TextUtils.isEmpty(page)) {

            while (  ix < limit &&       (beg   = page.indexOf(BEG, beg  )) != -1
                                      && (next  = page.indexOf("\"", beg  + BEG.length()  ) ) != -1
                                      && (close = page.indexOf(">", next + 1             ) ) != -1
                                      && (last  = page.indexOf(END, close + 1            ) ) != -1 ) {

                beg += BEG.length();

                final YoutubeItemDescription description = new YoutubeItemDescription();
                description.setTitle( page.substring(close + 1, last) );
                description.setId(page.substring(beg, next));
                description.setIcon(String.format(Locale.ENGLISH, "https://i2.ytimg.com/vi/%s/mqdefault.jpg", description.getId()));

                result.add( description );

                // Resuming after </a> keeps the same anchor from being matched again.
                beg = last + END.length();
                ix += 1;
            }

        }

        return ix != 0;
    }


    public static List<YoutubeItemDescription> getVideosByKeyword(String keyword, int maxCount, int width) throws IOException {
        String link = "https://www.youtube.com/results?search_query=%s&filters=spherical";
        List<YoutubeItemDescription> result = new ArrayList<>();

        int ix = 0;
        String page;

        do {

            String url = String.format(Locale.ENGLISH, link, URLEncoder.encode(keyword, "UTF-8"));

            // The first request has no page parameter; the second adds &page=1, the third &page=2,
            // and so on.
            if(ix > 0) {
                url += "&page=" + ix;
            }

            page = YoutubeUrlHandler.downloadString(url, "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36");

            ix += 1;

        } while (   parseVideos(page, result, maxCount - result.size())
                                &&  (result.size() < maxCount)
                                );

        // A null page from a failed download makes parseVideos return false, so the loop ends with
        // whatever was collected so far.
        return result;
    }



}
