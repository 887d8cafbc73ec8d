/*
 * Acts as the Unity launcher's scripts with no Unity present. It builds the IAP, user-stats and
 * user-profile plug-ins around one Launcher provider, sends each message id with a JSON body and
 * prints the returned string. It then calls the launcher's installed-apps, Youku and YouTube
 * helpers and prints their results. The IAP messages depend on order: the reply to 100002 supplies
 * the purchase_id that later messages reuse. The purchase flow runs on its own thread while the
 * test builds the overlay activity.
 */
package examples;

import android.app.Application;
import android.content.Intent;

import com.htc.mobilevr.launcher.UnityPlayerActivity;
import com.htc.mobilevr.support.LauncherUtil;
import com.htc.mobilevr.support.YoukuHelper;
import com.htc.store.sdk.IMessageListener;
import com.htc.store.sdk.Mercury.IAPStore;
import com.htc.store.sdk.Mercury.MessageListener;
import com.htc.store.sdk.pluto.UserProfileMessageListener;
import com.htc.store.sdk.pluto.UserProfileStore;
import com.htc.store.sdk.uranus.UserStateStore;
import com.htc.store.sdk.uranus.UserStatsMessageListener;
import com.htc.vpc.testing.StoreStub;

import in.bravebex.youtube.service.data.YoutubeInteraction;
import in.bravebex.youtube.service.data.YoutubeItemDescription;
import in.bravebex.youtube.service.data.YoutubeUrlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The Unity launcher's scripts (Unity is not here): they create the plug-ins with providers whose
 * bases point at the server stand-in, send each message id and print the reply, then call the
 * launcher's helpers (installed apps, Youku, YouTube). The purchase overlay is the launcher
 * activity's stand-in; the stand-in's billing answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityLauncherExample {

    /** What the launcher knows of its signed-in user, as its scripts hand it to the plug-ins. */
    public static final class Launcher implements IAPStore.DataProvider, UserStateStore.DataProvider, UserProfileStore.DataProvider {
        /**
         * Fetched once in the constructor from the sign-in endpoint, so creating a Launcher
         * already calls the server.
         */
        private final String mToken;
        /**
         * Starts empty and holds whatever setActiveUUID stored last.
         */
        private String mUuid = "";

        public Launcher(String email) {
            mToken = StoreStub.token(email);
        }

        @Override public String getActiveUUID() { return mUuid; }
        @Override public void setActiveUUID(String uuid) { mUuid = uuid; }
        @Override public String getActiveToken() { return mToken; }
        /**
         * All four base addresses return StoreStub.base(), so every plug-in request goes to the
         * same server.
         */
        @Override public String getIapBaseUri() { return StoreStub.base(); }
        @Override public String getTokenBaseUri() { return StoreStub.base(); }
        @Override public String getLeaderboardBaseUri() { return StoreStub.base(); }
        @Override public String getPublicIdBaseUrl() { return StoreStub.base(); }
        @Override public String getUserAvatar() { return "https://assets.store.example/avatar-u-1001.png"; }
        @Override public String getUserName() { return "Alex Player"; }
    }

    /**
     * Prints the id, the request and the reply on one line; a null reply prints as "null".
     */
    static void send(IMessageListener plugin, int id, String json) {
        System.out.println(id + " " + json + " -> " + plugin.onMessageReceive(id, json));
    }

    /** The purchase flow blocks until the overlay ends it, so it runs off the main thread, as Unity calls it. */
    public static String purchaseFlow(MessageListener iap, String json, String pin) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] result = new String[1];
        // The 100005 message blocks, so it runs on its own thread and hands its reply back through
        // the one-slot array.
        Thread flow = new Thread(() -> result[0] = iap.onMessageReceive(100005, json));
        flow.start();
        UnityPlayerActivity.plugin = iap;
        UnityPlayerActivity.pin = pin;
        // Waits until either the flow starts an activity (the overlay) or its thread ends without
        // starting one.
        StoreStub.await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null || !flow.isAlive());
        Intent overlay = Shadows.shadowOf(app).getNextStartedActivity();
        // A null overlay means the flow ended without one, and only the join below remains.
        if (overlay != null) {
            // Only create() is run on the overlay activity.
            Robolectric.buildActivity(UnityPlayerActivity.class, overlay).create();
        }
        // The join is bounded at 30 seconds; if the flow is still running then, the result slot
        // may still be null.
        flow.join(30000);
        return result[0];
    }

    @Test
    public void playTheLaunchersScripts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher launcher = new Launcher("player@store.example");
        // The object is left open so each call appends its own fields and the closing brace;
        // appKeys + "}" gives {"app_id": "app-space-voyage", "app_key": "key-1"}.
        String appKeys = "{\"app_id\": \"app-space-voyage\", \"app_key\": \"key-1\"";

        MessageListener iap = new MessageListener();
        iap.setContext(app);
        iap.setProvider(launcher);
        send(iap, 100000, appKeys + "}");
        send(iap, 100011, appKeys + "}");
        String request = iap.onMessageReceive(100002, appKeys + ", \"price\": \"0.99\"}");
        System.out.println("100002 -> " + request);
        // optString gives "" when the reply has no purchase_id, and the later messages then send
        // that empty id.
        String purchase = new org.json.JSONObject(request).optString("purchase_id");
        send(iap, 100001, appKeys + ", \"purchase_id\": \"" + purchase + "\"}");
        System.out.println("100005 -> " + purchaseFlow(iap, appKeys + ", \"purchase_id\": \"" + purchase + "\"}", "1234"));
        send(iap, 100031, appKeys + ", \"subscription_id\": \"none\"}");

        // The stats and profile plug-ins come from newInstance factories built on the same
        // provider as the IAP plug-in.
        IMessageListener stats = UserStatsMessageListener.newInstance(app, launcher);
        send(stats, 200000, "{\"app_id\": \"app-space-voyage\"}");
        send(stats, 200002, "{\"app_id\": \"app-space-voyage\", \"leaderboard_name\": \"laps\", \"score\": \"42\"}");
        send(stats, 200001, "{\"app_id\": \"app-space-voyage\", \"leaderboard_name\": \"laps\", \"start\": \"0\", \"end\": \"10\"}");
        send(stats, 200004, "{\"app_id\": \"app-space-voyage\", \"stats\": [{\"name\": \"laps\", \"value\": 3}]}");
        send(stats, 200003, "{\"app_id\": \"app-space-voyage\"}");

        IMessageListener profile = UserProfileMessageListener.newInstance(app, launcher);
        send(profile, 300000, "{}");
        send(profile, 300001, "{}");
        send(profile, 300002, "{}");

        // The launcher's own helpers: installed VR apps, Youku's lockers and videos, a YouTube search.
        System.out.println("getInstalledApps -> " + LauncherUtil.getInstalledApps(app));
        System.out.println("GetYoukuCategoryList -> " + YoukuHelper.GetYoukuCategoryList());
        System.out.println("GetYouku360VideosWithDetail -> " + YoukuHelper.GetYouku360VideosWithDetail(3));
        // Each returned video's id is passed to fetchStreamUrl, and the stream URL is printed with
        // the id and title.
        for (YoutubeItemDescription video : YoutubeInteraction.getVideosByKeyword("reef", 3, 320)) {
            System.out.println("YouTube " + video.getId() + " " + video.getTitle() + " -> "
                    + YoutubeUrlHandler.fetchStreamUrl(1920, video.getId()));
        }
    }
}
