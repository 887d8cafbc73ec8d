/*
 * Builds the settings screen from setting_list, with a switch that stores a Wi-Fi-only download
 * flag and a launch-device row that is hidden. The switch reads and writes the int
 * download_via_wifi_only in the private "config" SharedPreferences, as 1 for on and 0 for off.
 * showDefaultDeviceDialog lets the user pick a launch device from the support_device array with a
 * spinner. It saves the choice through CommonUtil and rewrites the summary of the launch-device
 * row, while getDefaultDeviceDescription formats the dialog message from the stored device. The
 * lifecycle callbacks drive the MainActivity host the same way as the about screen and report each
 * resume to BiWrapper.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.ui.util.CommonUtil;

public class SettingsFragment extends PreferenceFragmentCompat implements IBiPage {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    //Support Device
    public static final String SETSUPPORTDEVICE = "support_deivce";
    public static final String SETSUPPORTDEVICEPREFERENCE = "support_deivce_preference";

    private SwitchPreference mAppDownload;
    private Preference mSupportDevice;

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).hideBannerView();
        ((MainActivity) getActivity()).showHomeAsUp(true);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.settings), false);
        // Passing null removes the dividers between rows.
        setDivider(null);

        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        ((MainActivity) getActivity()).setMenuFlag(0);
        ((MainActivity) getActivity()).showSearchView(false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The preferences must be inflated before the findPreference lookups below.
        addPreferencesFromResource(R.xml.setting_list);

        mAppDownload = (SwitchPreference) findPreference("app_download");
        mSupportDevice = (Preference) findPreference("supportDevice");


        SharedPreferences mConfig = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // -1 means the value was never saved. Only 1 shows the switch on, so a missing value
        // displays as off.
        int val = mConfig.getInt("download_via_wifi_only", -1);
        mAppDownload.setChecked(val == 1);
        mAppDownload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // The change listener runs before the switch updates itself, so negating the
                // current state gives the new state; for example, an off switch yields true and
                // stores 1. The proposed value o is not read.
                boolean checkd = !((SwitchPreference) preference).isChecked();
                SharedPreferences config = (SharedPreferences) getActivity().getSharedPreferences(
                        "config",
                        Context.MODE_PRIVATE);
                if (checkd) {
                    // commit writes synchronously on the calling thread, and its success result is
                    // ignored.
                    config.edit().putInt("download_via_wifi_only", 1).commit();
                } else {
                    config.edit().putInt("download_via_wifi_only", 0).commit();
                }

                // Returning true lets the switch apply the change; returning false would keep the
                // old state even though the int was already written.
                return true;
            }
        });
        // The row stays referenced in mSupportDevice even though it is hidden.
        mSupportDevice.setVisible(false);
    }


    /**
     * @param mContext
     * This function is about show launch device dialog
     */
    private void showDefaultDeviceDialog(Context mContext) {
        // Pixel sizes used as the spinner's side margins and as the title's top padding.
        int margin_start_end = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        int mPadding = getResources().getDimensionPixelSize(R.dimen.spacing_3);

        TextView mCustomTextView = new TextView(mContext);
        mCustomTextView.setGravity(Gravity.CENTER);
        mCustomTextView.setText(R.string.choose_launch_device);
        mCustomTextView.setTextColor(getResources().getColor(R.color.dark_font_black));
        // The single-argument setTextSize interprets 18 in sp units.
        mCustomTextView.setTextSize(18);
        mCustomTextView.setPadding(0, mPadding, 0, 0);

        final Spinner spinner = new Spinner(mContext);

        //Creating the ArrayAdapter instance having the support device list
        final String[] mItems = getResources().getStringArray(R.array.support_device);
        ArrayAdapter aa = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, mItems);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinner.setAdapter(aa);

        // Preselects position 0 only when the stored value equals this literal; any other stored
        // value, including an empty one, preselects position 1.
        if (CommonUtil.getDefaultDeviceOfLaunchDeviceSP(mContext).equals("Cardboard")) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }

        // The message comes from getDefaultDeviceDescription, and the spinner is inset by the side
        // margins and the top padding.
        AlertDialog.Builder mContentReadyDialog = new AlertDialog.Builder(mContext).setCustomTitle(mCustomTextView).setMessage(getDefaultDeviceDescription(getResources().getString(R.string.current_selected_device))).setView(spinner, margin_start_end, mPadding, margin_start_end, 0).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Spinner position 1 stores the second device string; every other position stores
                // this default.
                String mDefaultDevice = "Cardboard";
                if (spinner.getSelectedItemPosition() == 1) {
                    mDefaultDevice = "Link";
                }

                //Save Launch Device value in the SharedPreference
                CommonUtil.saveLaunchDeviceSP(mContext, mDefaultDevice, null);
                String mobileData = getResources().getString(R.string.current_device_summary);

                //Set Summary text based upon the selected item position from Launch Device dialog
                String devicesValue = String.format(mobileData, mItems[spinner.getSelectedItemPosition()]);
                mSupportDevice.setSummary(devicesValue);
            }
        });
        mContentReadyDialog.create().show();
    }


    /**
     * Set Summary text for the Launch Device dialog
     *
     * @param summaryText this parameter will contain the dialog description data
     */
    private String getDefaultDeviceDescription(String summaryText) {

        String mSharedData = CommonUtil.getDefaultDeviceOfLaunchDeviceSP(getContext());

        // An empty stored value is treated like the value saved for spinner position 1, so before
        // any choice the message names the hmd_link label. This matches the spinner preselecting
        // position 1 in that case.
        if (mSharedData.equals("") || mSharedData.equals("Link")) {
            mSharedData = getResources().getString(R.string.hmd_link);

        } else {
            mSharedData = getResources().getString(R.string.hmd_cardboard);
        }
        // summaryText must contain exactly one placeholder for the device label.
        summaryText = String.format(summaryText, mSharedData);
        return summaryText;

    }

    @Override
    public String getPageName() {
        // This page reports an empty name in analytics events.
        return "";
    }

    @Override
    public String getID() {
        return null;
    }
}
