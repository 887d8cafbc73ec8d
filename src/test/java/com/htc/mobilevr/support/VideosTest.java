/*
 * Runs the Youku and YouTube helpers against the StoreStub server. Youku's category list arrives
 * asynchronously as a UnityPlayer message to MobileVRPlugin. The per-category and latest-video
 * lookups return JSON strings directly. launchYouku starts an activity for result, and the test
 * reads that intent from the launcher's shadow. For YouTube, the id of the first keyword search
 * hit is passed to the stream URL lookup.
 */
package com.htc.mobilevr.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.htc.mobilevr.launcher.UnityPlayerActivity;
import com.htc.vpc.testing.StoreStub;
import com.unity3d.player.UnityPlayer;

import in.bravebex.youtube.service.data.YoutubeInteraction;
import in.bravebex.youtube.service.data.YoutubeItemDescription;
import in.bravebex.youtube.service.data.YoutubeUrlHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Youku's lockers, videos by locker and the latest, played in Youku's player; YouTube's search and stream. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Test
    public void youkuListsLockersAndVideosAndLaunchesItsPlayer() throws Exception {
        // Called before any helper makes a request; its return value is not needed here.
        StoreStub.base();
        YoukuHelper.GetYoukuCategoryListAsync();
        StoreStub.await(() -> !UnityPlayer.getMessages().isEmpty());
        UnityPlayer.Message lockers = UnityPlayer.getMessages().get(0);
        assertEquals("MobileVRPlugin", lockers.gameObject);
        assertEquals("OnGetYoukuCategoryListAsync", lockers.method);
        // The argument doubles as the failure message, so a failing run shows the whole list.
        assertTrue(lockers.argument, lockers.argument.contains("nature") && lockers.argument.contains("city"));

        // The result holds only the category's own videos: the nature video appears and the city
        // video does not.
        String nature = YoukuHelper.GetYouku360VideosWithDetailByCategoryID("nature", 1, 10);
        assertTrue(nature.contains("Glacier flight"));
        assertFalse(nature.contains("City at night"));
        // The walk back over earlier days finds each day's own video once.
        assertEquals(3, new JSONObject(YoukuHelper.GetYouku360VideosWithDetail(6)).getJSONArray("Video").length());

        Activity launcher = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        YoukuHelper.launchYouku(launcher, "yk-1", "");
        // The player is started for a result. Robolectric records the intent instead of launching
        // it, so the test reads its extras here.
        Intent play = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("yk-1", play.getStringExtra("videoId"));
        // The title extra is the fixed text "Youku360", whatever the video id is.
        assertEquals("Youku360", play.getStringExtra("title"));
    }

    @Test
    public void youtubeFindsSphericalVideosAndTheirStream() throws Exception {
        StoreStub.base();
        List<YoutubeItemDescription> found = YoutubeInteraction.getVideosByKeyword("reef", 5, 320);
        assertFalse(found.isEmpty());
        // The stream is looked up by the id of the first search hit, so the search must return at
        // least one item.
        String stream = YoutubeUrlHandler.fetchStreamUrl(1920, found.get(0).getId());
        // The URL doubles as the failure message.
        assertTrue(stream, stream.startsWith("http"));
        // An unavailable video has no stream.
        assertNull(YoutubeUrlHandler.fetchStreamUrl(1920, "no-such-video"));
    }
}
