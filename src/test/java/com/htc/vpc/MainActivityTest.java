package com.htc.vpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.htc.vpc.ui.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent launcherIntent(Application app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstRunShowsWelcomeAndSkipLandsOnHome() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcherIntent(app)).setup().get();
        assertTrue(first.isFinishing());
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        welcomeActivity.findViewById(R.id.skip_welcome).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof MainFragment);
    }
}
