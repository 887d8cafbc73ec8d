/*
 * Covers sign-in, the profile screen and sign-out through the home screen's navigation menu, whose
 * nav_sign item both signs in and signs out. The profile summaries fill in asynchronously, so each
 * is awaited. The SSO activity loads the stub's SSO page and exposes a JavaScript bridge named
 * VPCSSO. The test calls that bridge by reflection and checks that the activity finishes with the
 * uuid and token as result extras.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.webkit.WebView;

import com.htc.vpc.HtcWebSSOActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.AccountFragment;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign in from the menu, the account screen's profile, sign out; the SSO page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void theAccountScreenShowsTheSignedInProfileAndSignOutEndsIt() {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        // GET_ACCOUNTS is granted before home starts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity main = HomeTest.startHome();
        NavigationView nav = main.findViewById(R.id.nav_view);
        AccountFacade account = AccountFacade.getInstance(app);

        nav.getMenu().performIdentifierAction(R.id.nav_sign, 0);
        // Both the facade's state and the activity's email are awaited, because they update
        // separately.
        StoreStub.await(() -> account.hasSignedIn(app) && main.getEmail() != null);
        assertEquals("player@store.example", main.getEmail());

        nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
        // Waits for the account fragment to be on top and for its summary to be set, because the
        // profile arrives after the screen opens.
        StoreStub.await(() -> HomeTest.top(main) instanceof AccountFragment
                && ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("account").getSummary() != null);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) HomeTest.top(main);
        assertTrue(screen.findPreference("account").getSummary().toString().startsWith("Alex Player"));
        // The country summary fills in separately from the account summary.
        StoreStub.await(() -> screen.findPreference("country").getSummary() != null);
        assertEquals("United States", screen.findPreference("country").getSummary().toString());

        // The same menu item now signs out.
        nav.getMenu().performIdentifierAction(R.id.nav_sign, 0);
        StoreStub.await(() -> !account.hasSignedIn(app) && main.getEmail() == null);
    }

    @Test
    public void theSsoPageReportsItsSessionThroughTheBridge() throws Exception {
        StoreStub.use("player@store.example");
        ActivityController<HtcWebSSOActivity> controller = Robolectric.buildActivity(HtcWebSSOActivity.class).setup();
        HtcWebSSOActivity sso = controller.get();
        WebView web = (WebView) HomeTest.findFirst(sso.getWindow().getDecorView(), WebView.class);
        // The SSO page is loaded from the stub's base plus "/sso/mobile".
        assertEquals(StoreStub.base() + "/sso/mobile", shadowOf(web).getLastLoadedUrl());

        // Fetches the object the page's script would see under the name VPCSSO.
        Object bridge = shadowOf(web).getJavascriptInterface("VPCSSO");
        Method init = bridge.getClass().getMethod("getInitInfo");
        // setAccessible lets invoke work even if the bridge's class is not public.
        init.setAccessible(true);
        JSONObject info = new JSONObject((String) init.invoke(bridge));
        assertEquals("com.htc.vpc", info.getString("appid"));
        Method inform = bridge.getClass().getMethod("informUUIDandTOKEN", String.class, String.class);
        inform.setAccessible(true);
        // Reporting a session makes the activity finish; the test waits until it is finishing
        // before reading the result.
        inform.invoke(bridge, "uuid-1", "token-1");
        StoreStub.await(sso::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());
        Intent result = shadowOf(sso).getResultIntent();
        assertEquals("uuid-1", result.getStringExtra(HtcWebSSOActivity.FIELD_NAME_UUID));
        assertEquals("token-1", result.getStringExtra(HtcWebSSOActivity.FIELD_NAME_TOKEN));
    }
}
