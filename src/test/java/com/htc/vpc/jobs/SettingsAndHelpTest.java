/*
 * Walks the settings, help and about screens from the navigation menu. The Wi-Fi-only download
 * switch must write its value to shared preferences and show it again when the screen is rebuilt.
 * Help must hide one entry, open the FAQ as a view intent, and open refund policy and customer
 * service pages with text. About must show a version summary and open the privacy policy link.
 * Each screen change waits for both the fragment type and its view before reading preferences or
 * views.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.CustomerServiceFragment;
import com.htc.vpc.ui.fragment.HelpFragment;
import com.htc.vpc.ui.fragment.RefundPolicyFragment;
import com.htc.vpc.ui.fragment.SetFragment;
import com.htc.vpc.ui.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi-only download setting is kept; help opens refund policy, customer service and the FAQ; About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

    @Test
    public void theDownloadSettingIsKeptAndHelpOpensItsPages() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        StoreStub.await(() -> HomeTest.top(main) instanceof SettingsFragment && HomeTest.top(main).getView() != null);
        SwitchPreference wifiOnly = (SwitchPreference) ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("app_download");
        // The switch starts unchecked.
        assertFalse(wifiOnly.isChecked());
        wifiOnly.performClick();
        // A click stores 1 under download_via_wifi_only in the config preferences; the default of
        // -1 tells a missing key apart.
        assertEquals(1, main.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("download_via_wifi_only", -1));
        // Going home and back rebuilds the settings screen, so the checked state below is read
        // from the stored value.
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        StoreStub.await(() -> HomeTest.top(main) instanceof SettingsFragment && HomeTest.top(main).getView() != null);
        assertTrue(((SwitchPreference) ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("app_download")).isChecked());

        nav.getMenu().performIdentifierAction(R.id.nav_help, 0);
        StoreStub.await(() -> HomeTest.top(main) instanceof HelpFragment && HomeTest.top(main).getView() != null);
        PreferenceFragmentCompat help = (PreferenceFragmentCompat) HomeTest.top(main);
        // The qq entry exists but is hidden.
        assertFalse(help.findPreference("qq").isVisible());
        help.findPreference("faq").performClick();
        // The FAQ leaves the app: it starts a view intent, so no fragment change is awaited.
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        // The expected link is the app's faq_url resource formatted with the same two arguments.
        assertEquals(String.format(main.getString(R.string.faq_url), "gp", "us"), faq.getDataString());

        help.findPreference("refund").performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof RefundPolicyFragment && HomeTest.top(main).getView() != null);
        // Only checks the page shows some text, not its content.
        assertTrue(((TextView) HomeTest.top(main).getView().findViewById(R.id.simple_announce_text)).getText().length() > 0);
        // Back returns to help, which must be on top again before its customer entry is clicked.
        main.onBackPressed();
        StoreStub.await(() -> HomeTest.top(main) instanceof HelpFragment && HomeTest.top(main).getView() != null);
        ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("customer").performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof CustomerServiceFragment && HomeTest.top(main).getView() != null);
        assertTrue(((TextView) HomeTest.top(main).getView().findViewById(R.id.simple_announce_text)).getText().length() > 0);

        // About: the build's version, and the privacy policy for the country.
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        StoreStub.await(() -> HomeTest.top(main) instanceof SetFragment && HomeTest.top(main).getView() != null);
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) HomeTest.top(main);
        // A non-empty summary shows the version is filled in.
        assertTrue(about.findPreference("version").getSummary().length() > 0);
        about.findPreference("policy").performClick();
        // The policy link is privacy_policy_url formatted with the country value.
        assertEquals(String.format(main.getString(R.string.privacy_policy_url), "us"), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
