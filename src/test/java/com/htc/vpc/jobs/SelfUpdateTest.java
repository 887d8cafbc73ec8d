/*
 * Checks the app's own update check in three places against a release offered through StoreStub.
 * The welcome screen's check must record its time and show nothing when the versions match. The
 * about page's check must show a dialog for a newer release, with its notes or with only a
 * version. A later home start must check by itself once the stored last-check time is one interval
 * old. checkFromAbout() clears earlier dialogs before each check so the dialog it returns is new.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.WelcomeActivity;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.utils.UpdateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The welcome screen's silent check, the about page's and a later home start's check against the offered release. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    @Test
    public void theSameVersionShowsNothingAndANewerOneOffersTheStorePage() {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        // Setting up the welcome activity runs the silent check; the test waits until it stores
        // its last-check time.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StoreStub.await(() -> app.getSharedPreferences("KEY_UPDATE_UTIL", 0).contains(UpdateUtil.KEY_UPDATE_UTIL_LAST_CHECK));
        // No dialog at all, since the offered release is the same version.
        assertNull(ShadowDialog.getLatestDialog());

        // The offered release is raised to a newer version with a link and notes, so the next
        // check finds an update.
        StoreStub.call("POST", "/__stub/client", "{\"versionName\": \"2.0.0.4000\", \"versionCode\": 4000,"
                + " \"url\": \"https://www.store.example/apk/new.apk\", \"whatsnew\": {\"en\": \"Faster downloads.\"}}");
        MainActivity main = HomeTest.startHome();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        AlertDialog offer = checkFromAbout(main);
        assertEquals("Faster downloads.", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens PLAY_STORE_URL, not the link given with the release.
        assertEquals(UpdateUtil.PLAY_STORE_URL, shadowOf(app).getNextStartedActivity().getDataString());

        // A release with only its version still gets its dialog.
        StoreStub.call("POST", "/__stub/client", "{\"versionName\": \"2.0.0.4001\", \"versionCode\": 4001}");
        AlertDialog bare = checkFromAbout(main);
        // With no notes, the dialog still appears, and its title ends with the version name.
        assertTrue(((TextView) bare.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().endsWith("2.0.0.4001"));

        // A later start with no welcome checks from the home screen once the last check is a day old.
        UpdateUtil.getInstance(app).destroy();
        // Backdating by exactly CHECK_INTERVAL makes the interval count as elapsed on the next
        // start.
        app.getSharedPreferences("KEY_UPDATE_UTIL", 0).edit().putLong(UpdateUtil.KEY_UPDATE_UTIL_LAST_CHECK,
                System.currentTimeMillis() - UpdateUtil.CHECK_INTERVAL).commit();
        // Cleared so the dialog awaited below can only come from the new start.
        ShadowDialog.reset();
        HomeTest.startHome();
        StoreStub.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().endsWith("2.0.0.4001"));
    }

    private static AlertDialog checkFromAbout(MainActivity main) {
        // Reset first so the dialog awaited below comes from this check and not an earlier one.
        ShadowDialog.reset();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        StoreStub.await(() -> HomeTest.top(main) instanceof PreferenceFragmentCompat);
        ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("appUpdate").performClick();
        StoreStub.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
