/*
 * Walks through the first run: FirstRunSignInTest supplies the welcome intent, and clicking skip
 * starts MainActivity. The recorded intent is used to build MainActivity, whose root container
 * must then hold MainFragment. The main looper is idled after each setup so that posted work runs
 * before views are inspected.
 */
package com.htc.vpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.htc.vpc.jobs.FirstRunSignInTest;
import com.htc.vpc.ui.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunShowsWelcomeAndSkipLandsOnHome() {
        Application app = RuntimeEnvironment.getApplication();
        Intent welcome = FirstRunSignInTest.startWelcome(app);

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Runs the work the welcome screen posted, so the skip button is ready before the click.
        shadowOf(Looper.getMainLooper()).idle();
        welcomeActivity.findViewById(R.id.skip_welcome).performClick();
        // Robolectric records the started intent instead of launching it. The test then builds
        // MainActivity from it itself.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        // Fragment transactions are posted, so the looper must be idled before the fragment can be
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof MainFragment);
    }
}
