/*
 * Drives the IAP, user stats and user profile listeners as the Unity launcher would: a numeric
 * message id plus a JSON string, answered with a string. APP is an unclosed JSON prefix, and each
 * call appends its own fields and the closing brace. A purchase is created with message 100002 and
 * then completed through UnityLauncherExample.purchaseFlow with a PIN. Each test opens with
 * message 100000. The purchase test depends on order: the PIN is set on the stub after the unpaid
 * attempt, and wrong tries add up within that test.
 */
package com.htc.store.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.store.sdk.Mercury.MessageListener;
import com.htc.store.sdk.pluto.UserProfileMessageListener;
import com.htc.store.sdk.uranus.UserStatsMessageListener;
import com.htc.vpc.testing.StoreStub;

import examples.UnityLauncherExample;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plug-ins the Unity launcher calls, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    /**
     * Left open so callers can append fields and then "}", or just "}".
     */
    private static final String APP = "{\"app_id\": \"app-space-voyage\", \"app_key\": \"key-1\"";

    /**
     * Each listener gets the application context and the launcher as its provider. Two listeners
     * built from one launcher share that launcher's user.
     */
    private static MessageListener iap(UnityLauncherExample.Launcher launcher) {
        MessageListener iap = new MessageListener();
        iap.setContext(RuntimeEnvironment.getApplication());
        iap.setProvider(launcher);
        return iap;
    }

    private static JSONObject purchase(MessageListener iap, String pin) throws Exception {
        // Creates a purchase at 0.99 and passes its id, with the PIN, through the overlay flow.
        String purchase = new JSONObject(iap.onMessageReceive(100002, APP + ", \"price\": \"0.99\"}")).getString("purchase_id");
        return new JSONObject(UnityLauncherExample.purchaseFlow(iap, APP + ", \"purchase_id\": \"" + purchase + "\"}", pin));
    }

    @Test
    public void aPurchaseGoesThroughTheOverlayAndEndsUnpaidOrOnAWrongPin() throws Exception {
        StoreStub.use("player@store.example");
        UnityLauncherExample.Launcher launcher = new UnityLauncherExample.Launcher("player@store.example");
        MessageListener iap = iap(launcher);
        assertEquals(0, new JSONObject(iap.onMessageReceive(100000, APP + "}")).getInt("statusCode"));
        // The balance is the string "0", which is why the first purchase cannot be paid.
        assertEquals("0", new JSONObject(iap.onMessageReceive(100011, APP + "}")).getString("balance"));

        JSONObject unpaid = purchase(iap, "");
        assertEquals(60060, unpaid.getInt("statusCode"));
        // The status alone does not prove the reason; the message must name the empty wallet.
        assertTrue(unpaid.getString("message").contains("wallet holds 0"));

        // The PIN is set directly on the stub server with the launcher's token, not through a
        // listener.
        StoreStub.call("POST", "/api/payment/v1/pin/set", "{\"pinCode\": \"1234\"}", launcher.getActiveToken());
        JSONObject wrongPin = purchase(iap, "0000");
        // Counts as the first wrong try.
        assertEquals(60120, wrongPin.getInt("statusCode"));
        // The tries used up, the PIN is locked, even for the right one.
        purchase(iap, "0000");
        purchase(iap, "0000");
        // After three wrong tries, even the right PIN gets 60140.
        assertEquals(60140, purchase(iap, "1234").getInt("statusCode"));
    }

    @Test
    public void aPurchaseIsFoundByItsOwnAppOnly() throws Exception {
        StoreStub.use("player@store.example");
        UnityLauncherExample.Launcher launcher = new UnityLauncherExample.Launcher("player@store.example");
        MessageListener iap = iap(launcher);
        iap.onMessageReceive(100000, APP + "}");
        String query = ", \"purchase_id\": \""
                + new JSONObject(iap.onMessageReceive(100002, APP + ", \"price\": \"0.99\"}")).getString("purchase_id") + "\"}";
        // Looking up the purchase id in the app that created it succeeds.
        assertEquals(0, new JSONObject(iap.onMessageReceive(100001, APP + query)).getInt("statusCode"));

        String otherApp = "{\"app_id\": \"app-ocean-dive\", \"app_key\": \"key-2\"";
        // A second listener with the same launcher but a different app id and key. The first app's
        // purchase id gets 60080 there.
        MessageListener other = iap(launcher);
        other.onMessageReceive(100000, otherApp + "}");
        assertEquals(60080, new JSONObject(other.onMessageReceive(100001, otherApp + query)).getInt("statusCode"));
    }

    @Test
    public void withNoUserThePurchaseAnswersNotSignedInAndUnknownIdsNothing() throws Exception {
        StoreStub.use("player@store.example");
        // The launcher's user differs from the stub user chosen just above.
        MessageListener iap = iap(new UnityLauncherExample.Launcher("nobody@store.example"));
        iap.onMessageReceive(100000, APP + "}");
        assertEquals(-1, new JSONObject(iap.onMessageReceive(100005, APP + ", \"purchase_id\": \"iap-1\"}")).getInt("statusCode"));
        // An unknown message id gets an empty string, not JSON, so it is compared as text.
        assertEquals("", iap.onMessageReceive(100099, APP + "}"));
    }

    @Test
    public void aScoreSetIsRankedAndTheProfileIsTheSignedInUsers() throws Exception {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        UnityLauncherExample.Launcher launcher = new UnityLauncherExample.Launcher("player@store.example");
        IMessageListener stats = UserStatsMessageListener.newInstance(app, launcher);
        // Sets a score of 42 on the "laps" board; the answer is not checked.
        stats.onMessageReceive(200002, "{\"app_id\": \"app-space-voyage\", \"leaderboard_name\": \"laps\", \"score\": \"42\"}");
        // The answer's "message" field is itself a JSON string, so it is parsed twice. The range
        // runs from 0 to 10.
        JSONObject ranking = new JSONObject(new JSONObject(stats.onMessageReceive(200001,
                "{\"app_id\": \"app-space-voyage\", \"leaderboard_name\": \"laps\", \"start\": \"0\", \"end\": \"10\"}")).getString("message"));
        assertEquals(42, ranking.getJSONArray("ranking").getJSONObject(0).getInt("value"));

        IMessageListener profile = UserProfileMessageListener.newInstance(app, launcher);
        // The profile message answers with the user's public id, not with the email.
        assertEquals("pub-u-1001", new JSONObject(profile.onMessageReceive(300000, "{}")).getString("message"));
    }
}
