/*
 * VpcConfigs holds country settings as static state for the application. Each test clears them
 * before and after by passing null, so no settings leak between tests. A system property sets the
 * default server base. The country settings can replace it per service, notify registered
 * monitors, and supply the country code and the currency symbol.
 */
package com.htc.vpc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.htc.vpc.account.models.UserCountrySettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpcConfigsTest {

    @Before
    @After
    public void forgetSettings() {
        // Passing null drops the stored settings.
        VpcConfigs.updateCountrySettings(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void countrySettingsGiveEachServiceItsBaseAndTellTheMonitors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The property replaces the default base, which otherwise comes out as the store server,
        // as the second test shows.
        ShadowSystemProperties.override(VpcConfigs.KEY_SERVER_BASE, "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", VpcConfigs.getViveportServerUrl(app, VpcConfigs.ViveService.CMS));

        final List<UserCountrySettings> told = new ArrayList<>();
        // The monitor records each settings object it is told about.
        VpcConfigs.registerSettingsMonitor(app, told::add);
        UserCountrySettings tw = new UserCountrySettings(new JSONObject()
                .put("c", "tw").put("cms", "http://cms.tw").put("payment", "")
                .put("currency", new JSONObject().put("symbol", "NT$")));
        VpcConfigs.updateCountrySettings(app, tw);

        // The monitor receives the very instance that was passed in, not a copy.
        assertSame(tw, told.get(0));
        // The lowercase "tw" comes back uppercased.
        assertEquals("TW", VpcConfigs.getCountryCode(app));
        assertEquals("http://cms.tw", VpcConfigs.getViveportServerUrl(app, VpcConfigs.ViveService.CMS));
        // a service the settings leave empty, and the country API itself, stay on the default base
        assertEquals("http://127.0.0.1:8080", VpcConfigs.getViveportServerUrl(app, VpcConfigs.ViveService.PAYMENT));
        assertEquals("http://127.0.0.1:8080", VpcConfigs.getViveportServerUrl(app, null));
        // "4.99" goes through getPriceInst and toString, then gets the settings' currency symbol
        // as a prefix.
        assertEquals("NT$4.99", VpcConfigs.getLocalizedPriceString(app, VpcConfigs.getPriceInst("4.99").toString()));
    }

    @Test
    public void withoutTheSettingTheDefaultBaseIsTheStoreServer() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("https://www.store.example", VpcConfigs.getViveportServerUrl(app, VpcConfigs.ViveService.DRM));
        // 2.345 comes out as 2.35: two decimal places, with the half rounded up.
        assertEquals(new java.math.BigDecimal("2.35"), VpcConfigs.getPriceInst(2.345));
    }
}
