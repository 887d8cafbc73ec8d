/*
 * Builds the help screen from the help_list preference XML and wires up each entry's click. The
 * refund and customer entries swap the matching fragment into root_container on the back stack.
 * The FAQ entry opens a web address built from the build type and country code, and the QQ entry
 * is active only in China builds and hidden elsewhere. Lifecycle callbacks set MainActivity's
 * toolbar, banner, menu flag and window background, and send a BI page event on resume.
 */
package com.htc.vpc.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.common.VpcConfigs;

public class HelpFragment extends PreferenceFragmentCompat implements IBiPage {

    /**
     * These preference fields hold the entries found by key in onCreatePreferences, and each key
     * must be present in help_list.
     */
    private Preference refund;

    private Preference customer;

    private Preference mFAQ;
    private Preference mQQ;

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    @Override
    public void onResume() {
        // Turns the up arrow on each time the page shows; onDetach turns it off again.
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.help));
        ((MainActivity) getActivity()).showHomeAsUp(true);
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBannerView(null);
        // The window background belongs to the whole activity, not only to this fragment.
        getActivity().getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.help),false);
        ((MainActivity) getActivity()).setMenuFlag(0);
        ((MainActivity) getActivity()).showSearchView(false);
        // Passing null removes the dividers between preference rows.
        setDivider(null);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Entries must be loaded before findPreference can return them.
        addPreferencesFromResource(R.xml.help_list);

        refund = this.findPreference("refund");
        refund.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Fragment fg = new RefundPolicyFragment();
                replaceFragment(fg);
                // Returning true marks the click as handled.
                return true;
            }
        });

        customer = this.findPreference("customer");
        customer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Fragment fg = new CustomerServiceFragment();
                replaceFragment(fg);
                return true;
            }
        });
        mFAQ = this.findPreference("faq");
        mFAQ.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // faq_url is a format string with two slots, filled with the build-type code and
                // the lowercase country code.
                String url = String.format(getString(R.string.faq_url), VpcConfigs.isChinaBuild() ? "pp" : "gp", VpcConfigs.getCountryCode(getContext()).toLowerCase());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app can open the FAQ page; ignore
                }
                return true;
            }
        });
        mQQ = this.findPreference("qq");
        // Only China builds get a click handler; other builds hide the entry.
        if (VpcConfigs.isChinaBuild()) {
            mQQ.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openQQ();
                    return true;
                }
            });
        } else {
            mQQ.setVisible(false);
        }
    }

    /**
     * Reached only from the QQ entry, which is wired only in China builds.
     */
    private void openQQ(){

        // opens a QQ chat; falls back to the QQ web page when QQ isn't installed
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1";
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {

            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {

            // The same intent object is reused with the web address.
            url = "https://im.qq.com/";
            intent.setData(Uri.parse(url));
            startActivity(intent);

        }
    }

    /**
     * Replaces whatever is in root_container and records the change on the back stack, so Back
     * returns to the help list.
     */
    private void replaceFragment(Fragment newFragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.root_container, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public String getPageName() {
        return "help";
    }

    @Override
    public String getID() {
        return null;
    }
}
