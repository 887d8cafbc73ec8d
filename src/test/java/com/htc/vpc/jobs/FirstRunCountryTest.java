/*
 * Robolectric test of the first run for a user who has no country. Signing in on the welcome
 * screen leads to the country screen, whose spinner must fill with the server's four countries.
 * The test selects the entry whose label matches the TW region, confirms, and checks the stored
 * country code. It also checks that updating country settings with a null answer keeps that stored
 * code.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.WelcomeActivity;
import com.htc.vpc.WelcomeCountryActivity;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.testing.StoreStub;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user with no country picks one from the server's list at the first run. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunCountryTest {

    @Test
    public void aUserWithoutACountryPicksOneFromTheServersList() {
        StoreStub.use("newcomer@store.example");
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so that sign-in can read the device accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, FirstRunSignInTest.startWelcome(app)).setup().get();
        welcome.findViewById(R.id.btn_signin).performClick();
        Intent pickCountry = FirstRunSignInTest.awaitStarted(app, WelcomeCountryActivity.class);

        WelcomeCountryActivity country = Robolectric.buildActivity(WelcomeCountryActivity.class, pickCountry).setup().get();
        Spinner spinner = (Spinner) country.findViewById(R.id.spinner);
        StoreStub.await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
        // tw stays -1 if no label matches; labels are compared with the Locale display name, so
        // the match follows the JVM's default language.
        int tw = -1;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (String.valueOf(spinner.getAdapter().getItem(i)).equals(new Locale("", "TW").getDisplayCountry())) tw = i;
        }
        // The selection is made before confirm, which stores the chosen country.
        spinner.setSelection(tw);
        country.findViewById(R.id.btn_confirm).performClick();
        FirstRunSignInTest.awaitStarted(app, MainActivity.class);
        assertEquals("TW", VpcConfigs.getCountryCode(app));
        // A later start, before the server has answered, asks for the registered country's settings.
        VpcConfigs.updateCountrySettings(app, null);
        // Passing null stands for the server not having answered yet; the registered TW code must
        // survive it.
        assertEquals("TW", VpcConfigs.getCountryCode(app));
    }
}
