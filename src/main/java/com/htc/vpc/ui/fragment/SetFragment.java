/*
 * Builds the about screen from the set_list preference resource and leaves only the version,
 * license, policy, terms and app-update rows active. onCreatePreferences removes the children of
 * the general, notification and authentication categories and hides each category. It then writes
 * the installed version name into the version summary and attaches click listeners to the
 * remaining rows. The lifecycle callbacks adjust the toolbar, banner, menu and search view of the
 * host, so the fragment must be attached to a MainActivity. Each onResume also reports a page view
 * named "about" through BiWrapper.
 */
package com.htc.vpc.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Window;
import android.view.WindowManager;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.utils.UpdateUtil;

public class SetFragment extends PreferenceFragmentCompat implements IBiPage {



    private static final String TAG = SetFragment.class.getSimpleName();
    private CheckBoxPreference mPrefAvailableUpdate;
    private CheckBoxPreference mPrefContentUpdate;
    private Preference mBuildVersion;
    private ListPreference mPrefAuthRequire;
    private CheckBoxPreference mPrefFingerprint;
    private Preference mLicense;
    private Preference mPolicy;
    private Preference mTerms;
    private Preference mAppUpdate;
    private PreferenceCategory mGeneral;
    private PreferenceCategory mNotification;
    private PreferenceCategory mAuthentication;


    private ListPreference mPrefAutoUpdate;
    private CheckBoxPreference mPrefAddIconToHome;

    @Override
    public void onDetach() {
        // Undoes the up arrow that onResume turns on, so the next screen does not inherit it; the
        // cast throws ClassCastException if the host is not a MainActivity.
        super.onDetach();
        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).hideBannerView();
        ((MainActivity) getActivity()).showHomeAsUp(true);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.about),false);
        // Passing null removes the divider lines between preference rows.
        setDivider(null);

        // Sent on every resume, so returning from the browser opened by the policy or terms rows
        // reports another page view.
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Changes the background of the whole activity window, not just this fragment's view.
        getActivity().getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        ((MainActivity) getActivity()).setMenuFlag(0);
        ((MainActivity) getActivity()).showSearchView(false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Fallback summary for when the package lookup throws; if versionName itself is null, the
        // summary is set to null instead.
        String version = "Unknown";
        PackageManager pm = getContext().getApplicationContext().getPackageManager();
        if (pm != null) {
            try {
                // Flags 0 request only basic package info. This is the app's own package, and a
                // NameNotFoundException leaves "Unknown" in place.
                PackageInfo info = pm.getPackageInfo(getContext().getApplicationContext().getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        // The preferences must be inflated before any findPreference call below, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.set_list);

        mPrefAutoUpdate= (ListPreference)findPreference("prefAutoUpdate");
        mPrefAddIconToHome= (CheckBoxPreference)findPreference("prefAddIconToHome");
        mGeneral= (PreferenceCategory) findPreference("general");
        // Removing the children and hiding the category leaves these settings unreachable from
        // this screen, but it does not touch any values they already stored.
        mGeneral.removePreference(mPrefAutoUpdate);
        mGeneral.removePreference(mPrefAddIconToHome);
        mGeneral.setVisible(false);


        mPrefAvailableUpdate = (CheckBoxPreference) findPreference("prefAvailableUpdate");
        mPrefContentUpdate = (CheckBoxPreference) findPreference("prefContentUpdate");
        mNotification= (PreferenceCategory) findPreference("notification");
        mNotification.removePreference(mPrefAvailableUpdate);
        mNotification.removePreference(mPrefContentUpdate);
        mNotification.setVisible(false);

        mPrefAuthRequire= (ListPreference) findPreference("prefAuthRequire");
        mPrefFingerprint= (CheckBoxPreference) findPreference("prefFingerprint");
        // Unlike the other keys, this key is capitalised, and it must match the XML key exactly.
        mAuthentication= (PreferenceCategory) findPreference("Authentication");
        mAuthentication.removePreference(mPrefAuthRequire);
        mAuthentication.removePreference(mPrefFingerprint);
        mAuthentication.setVisible(false);

        mBuildVersion = (Preference) findPreference("version");
        mBuildVersion.setSummary(version);

        mLicense= (Preference) findPreference("license");
        // Returning true from the listener marks the click as handled.
        mLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLicenseDialog();
                return true;
            }
        });

        mPolicy= (Preference) findPreference("policy");
        mPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // privacy_policy_url is a format string whose placeholder receives the lowercased
                // country code; for example, a code of "DE" is inserted as "de".
                String link = String.format(getString(R.string.privacy_policy_url), VpcConfigs.getCountryCode(getContext()).toLowerCase());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));

                // If no app can handle ACTION_VIEW, the exception is swallowed and the click has
                // no visible effect.
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    ;
                }
                return true;
            }
        });

        mTerms= (Preference) findPreference("terms");
        mTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Follows the same pattern as the policy row, using the terms-of-use format
                // string.
                String link = String.format(getString(R.string.tou_url), VpcConfigs.getCountryCode(getContext()).toLowerCase());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));

                try {
                    startActivity(i);

                } catch (ActivityNotFoundException e) {
                    ;
                }
                return true;
            }
        });

        mAppUpdate=(Preference) findPreference("appUpdate");
        mAppUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The hosting activity is passed both to obtain the UpdateUtil instance and to run
                // the check.
                UpdateUtil.getInstance(getActivity()).checkUpdate(getActivity(), true);
                return true;
            }
        });
    }

    /**
     * show() runs before setContentView, so license_dialog replaces the content the AlertDialog
     * installed for itself.
     */
    public void showLicenseDialog(){
        AlertDialog licenseDialog = new AlertDialog.Builder(getContext()).create();
        licenseDialog.show();
        Window window = licenseDialog.getWindow();
        window.setContentView(R.layout.license_dialog);

        // AlertDialog sets this flag when its own content has no input views; clearing it lets
        // fields in the custom layout raise the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public String getPageName() {
        // Names this page in the analytics events sent from onResume.
        return "about";
    }

    @Override
    public String getID() {
        return null;
    }
}
