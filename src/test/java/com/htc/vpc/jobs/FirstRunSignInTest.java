/*
 * Robolectric test of the first-run sign-in. startWelcome starts MainActivity from the launcher
 * intent and returns the intent it forwards to WelcomeActivity. awaitStarted pops the next started
 * activity intent and checks its class. FirstRunCountryTest uses both helpers as well. After
 * sign-in the test checks the stored country, the welcome-done flag, and that the home fragment
 * appears.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.htc.vpc.BaseActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.WelcomeActivity;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first run's sign-in, from the launcher intent to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSignInTest {

    public static Intent startWelcome(Application app) {
        // The launcher intent must resolve to MainActivity, which is what the platform starts
        // first.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // With the welcome flag unset, MainActivity is expected to forward to the welcome screen.
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        return welcome;
    }

    static Intent awaitStarted(Application app, Class<?> activity) {
        // A one-element array lets the lambda keep the intent it popped, since captured locals
        // must be effectively final; each poll consumes one started intent.
        final Intent[] next = new Intent[1];
        StoreStub.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void signInWithACountryLandsOnHome() {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, startWelcome(app)).setup().get();
        welcome.findViewById(R.id.btn_signin).performClick();
        Intent home = awaitStarted(app, MainActivity.class);

        // US is the country the server holds for this account, so no country screen is shown.
        assertEquals("US", VpcConfigs.getCountryCode(app));
        // The flag must be set after sign-in; it reads false by default until then.
        assertTrue(app.getSharedPreferences(BaseActivity.WELCOME_PREFERENCE, 0).getBoolean(BaseActivity.WELCOME_DONE, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        StoreStub.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof MainFragment);
    }
}
