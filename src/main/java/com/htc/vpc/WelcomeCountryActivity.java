/*
 * Shows a country picker on the shared sign layout, fills it from the account facade's country
 * list, and saves the chosen country for a signed-in user. onCreate hides the sign-in controls,
 * calls getCountryList and wires the confirm button. The list callback builds two parallel lists,
 * display names for the spinner and country codes for saving, and prepareSpinner preselects the
 * code read from VpcConfigs. Confirm shows a loading dialog, takes the selected code and calls
 * registerUserCountry, whose success runs updateUserCountryAndGoNextPage to read back the
 * settings, store them in VpcConfigs and open the next activity. Each failure path dismisses the
 * dialog, sends a BiOOBEData "fail" event and shows a toast.
 */
package com.htc.vpc;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vpc.account.ICountryListCallback;
import com.htc.vpc.account.ICountrySettingsCallback;
import com.htc.vpc.account.IRegisterCountryCallback;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.wrapper.BiOOBEData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.ui.widget.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WelcomeCountryActivity extends BaseActivity {

    private static final String TAG = WelcomeCountryActivity.class.getSimpleName();

    /**
     * Country display names in list order, shown by the spinner; built in setCountryList and null
     * until the country list callback has run.
     */
    private List<String> mDisplayCountryList;
    /**
     * Country codes from the same locales, indexed by spinner position to pick the code to
     * register, and searched for mSpinnerDefault to preselect a row.
     */
    private List<String> mCountryList;

    private TextView mWelcomeDesc;
    private TextView mWelcomeCountryDesc;
    private TextView mFrom;
    private LoadingProgressDialog mLoadingProgressDialog;
    private Button mConfirm;
    private Spinner mSpinner;
    /**
     * Country code sent by registerUserCountry; starts as "TW" and is overwritten from the spinner
     * on confirm and each time SpinnerAdapter.getView draws a row.
     */
    private String mCountryName = "TW";
    /**
     * Country code read from VpcConfigs in onCreate, used only to choose the spinner row selected
     * at start.
     */
    private String mSpinnerDefault;

    private TextView mCustomerService;

    private Button mSignIn;
    private Button mSignUp;
    private TextView mSkip;
    private View.OnClickListener mOKClickListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign);

        // Set before getCountryList is called, because prepareSpinner reads it when the list
        // callback runs.
        mSpinnerDefault = VpcConfigs.getCountryCode(getApplicationContext());

        mLoadingProgressDialog = new LoadingProgressDialog(this);

        mWelcomeDesc = (TextView) findViewById(R.id.welcom_desc);
        mWelcomeDesc.setText(R.string.country_dialog_title);

        // get country description
        mWelcomeCountryDesc = (TextView)findViewById(R.id.welcome_country_desc);
        mWelcomeCountryDesc.setVisibility(View.VISIBLE);
        mWelcomeCountryDesc.setText(R.string.country_dialog_content);

        mFrom = (TextView)findViewById(R.id.welcome_country_desc_from);
        mFrom.setVisibility(View.VISIBLE);

        mSpinner = (Spinner)findViewById(R.id.spinner);
        mSpinner.setVisibility(View.VISIBLE);

        mCustomerService = (TextView)findViewById(R.id.welcome_country_customer_service);
        mCustomerService.setVisibility(View.VISIBLE);

        // confirm button
        mConfirm = (Button)findViewById(R.id.btn_confirm);
        mConfirm.setVisibility(View.VISIBLE);

        // The shared sign layout also holds sign-in, sign-up and skip controls; this screen hides
        // them so confirm is the only action.
        mSignIn = (Button) findViewById(R.id.btn_signin);
        mSignIn.setVisibility(View.GONE);

        mSignUp = (Button) findViewById(R.id.btn_signup);
        mSignUp.setVisibility(View.GONE);

        mSkip = (TextView) findViewById(R.id.skip_welcome);
        mSkip.setVisibility(View.GONE);

        // The confirm listener below reads mCountryList, which exists only after this request's
        // callback has run setCountryList.
        getCountryList();

        mOKClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up through both requests; it is dismissed on every failure path
                // and when checkUserCountry succeeds.
                if(mLoadingProgressDialog != null){
                    mLoadingProgressDialog.show(getResources().getString(R.string.loading));
                }

                // Only a signed-in user can store a country; otherwise the dialog is closed again
                // and a reminder toast is shown, with no request sent.
                if (getAccountFacade().hasSignedIn(getApplicationContext())) {
                    // The chosen country is the spinner's selection; getView also runs for other
                    // rows while the spinner measures.
                    if (mSpinner.getSelectedItemPosition() >= 0) {
                        // Example: if the spinner shows the third name, position 2 picks
                        // mCountryList.get(2) as the code to register; a negative position keeps
                        // whatever mCountryName held.
                        mCountryName = mCountryList.get(mSpinner.getSelectedItemPosition()).toString();
                    }
                    // update country settings
                    registerUserCountry();
                } else {
                    Log.w(TAG, "[mOKClickListener] User has not signed in, why?");

                    if(mLoadingProgressDialog != null){
                        mLoadingProgressDialog.dismiss();
                    }
                    String msg = getString(R.string.msg_remind_signin);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        };

        mConfirm.setOnClickListener(mOKClickListener);
        // Logs the creation of this screen as a BiOOBEData event with no value.
        BiWrapper.send(getApplicationContext(), new BiOOBEData("countryCreate", null));
    }

    private void getCountryList() {
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        // Both callbacks receive a country list and handle it the same way, so the spinner is
        // built whether or not the request succeeded, from whatever list the facade supplies.
        getAccountFacade().getCountrySettingList(options, new ICountryListCallback() {
            @Override
            public void onSuccess(List<Locale> countryList) {
                setCountryList(countryList);
                prepareSpinner();
            }

            @Override
            public void onFailure(List<Locale> countryList) {
                setCountryList(countryList);
                prepareSpinner();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes queued BiWrapper events when the screen leaves the foreground, including the
        // create and updateCountry events sent here.
        BiWrapper.flush(getApplicationContext());
    }

    /*
    * Set the countryList from API
    * */
    private void setCountryList(List<Locale> countryList) {
        mDisplayCountryList = new ArrayList<String>();
        mCountryList = new ArrayList<String>();
        for (Locale locale : countryList) {
            if (!TextUtils.isEmpty(locale.getDisplayCountry())) {
                mDisplayCountryList.add(locale.getDisplayCountry());
            }
            if (!TextUtils.isEmpty(locale.getCountry())) {
                mCountryList.add(locale.getCountry());
            }
        }
    }

    private void prepareSpinner() {
        // A fresh adapter is made on each call and holds only the display names; the codes stay in
        // the outer field.
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter();
        spinnerAdapter.addItems(mDisplayCountryList);
        mSpinner.setPrompt(getResources().getString(R.string.country_spinner_title));
        mSpinner.setAdapter(spinnerAdapter);
        // default
        mSpinner.setSelection(mCountryList.indexOf(mSpinnerDefault));
    }

    /**
     * Keeps the first occurrence of each string in its original order via LinkedHashSet and writes
     * the result back into the same list, which is also returned; e.g. ["A","B","A"] becomes
     * ["A","B"]. The list passed in must support clear and addAll.
     */
    public static List<String> removeDuplicate(List<String> list) {
        Set set  =  new LinkedHashSet<String>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * Sends mCountryName to the account facade. Success hands off to
     * updateUserCountryAndGoNextPage with the loading dialog still open; failure closes it, sends
     * an updateCountry fail event and shows the no-server toast.
     */
    private void registerUserCountry() {
        final Context application = getApplicationContext();
        final RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        getAccountFacade().registerUserCountry(mCountryName, options, new IRegisterCountryCallback() {
            @Override
            public void onSuccess() {
                //Move to next page
                updateUserCountryAndGoNextPage();
            }

            @Override
            public void onFailure(Throwable t) {
                if(mLoadingProgressDialog != null){
                    mLoadingProgressDialog.dismiss();
                }
                //Send BI fail
                BiWrapper.send(getApplicationContext(), new BiOOBEData("updateCountry", "fail"));

                String msg = application.getString(R.string.msg_no_server);
                Toast toast = Toast.makeText(application, msg, Toast.LENGTH_LONG);
                toast.show();
                Log.e(TAG, "[registerUserCountry] Register country settings failed");
            }
        });
    }

    /**
     * Runs only after registerUserCountry succeeds. It reads back the user's country settings,
     * stores them with VpcConfigs.updateCountrySettings, and opens WelcomeYoukuActivity when
     * VpcConfigs.isChinaBuild() is true, else MainActivity.
     */
    private void updateUserCountryAndGoNextPage() {
        final Context application = getApplicationContext();
        final RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        // The start event is sent after registration has already succeeded and is paired with the
        // okay or fail event sent by the callbacks below.
        BiWrapper.send(getApplicationContext(), new BiOOBEData("updateCountry", "start"));
        //  check country
        getAccountFacade().checkUserCountry(options, new ICountrySettingsCallback() {
            @Override
            public void onSuccess(UserCountrySettings countrySettings) {
                if (mLoadingProgressDialog != null) {
                    mLoadingProgressDialog.dismiss();
                }
                //Update user country settings
                VpcConfigs.updateCountrySettings(application, countrySettings);
                BiWrapper.send(getApplicationContext(), new BiOOBEData("updateCountry", "okay"));
                if (VpcConfigs.isChinaBuild()) {
                    moveToTargetActivity(WelcomeYoukuActivity.class);
                } else {
                    moveToTargetActivity(MainActivity.class);
                }
            }

            @Override
            public void onFailure(UserCountrySettings countrySettings, boolean isNotCreatedError) {
                if (mLoadingProgressDialog != null) {
                    mLoadingProgressDialog.dismiss();
                }
                //Send BI fail
                BiWrapper.send(getApplicationContext(), new BiOOBEData("updateCountry", "fail"));
                String msg = application.getString(R.string.msg_no_server);
                Toast toast = Toast.makeText(application, msg, Toast.LENGTH_LONG);
                toast.show();

                Log.e(TAG, "[updateUserCountryAndGoNextPage] Check user country failed, "
                        + "not created=" + isNotCreatedError);
            }
        });
    }

    /**
     * Adapter over display names only. It uses two row layouts, tagged "DROPDOWN" for the open
     * list and "NON_DROPDOWN" for the closed spinner, so a recycled view of the other kind is
     * inflated anew rather than reused.
     */
    private class SpinnerAdapter extends BaseAdapter {

        private List<String> mItems = new ArrayList<String>();

        public void addItems(List<String> countryList) {
            mItems.addAll(countryList);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its tag shows this method created it.
            if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
                convertView = getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
                convertView.setTag("DROPDOWN");
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text_item);
            textView.setText(getTitle(position));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                convertView = getLayoutInflater().inflate(R.layout.spinner_choose_country, parent, false);
                convertView.setTag("NON_DROPDOWN");
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(getTitle(position));

            // Also kept when the selected row is drawn; confirm reads the selection itself
            mCountryName = mCountryList.get(position).toString();
            Log.e(TAG, "mCountryName = " + mCountryName);

            return convertView;
        }

        /**
         * Returns an empty string for any position outside the item list, e.g. -1 or getCount(),
         * instead of throwing.
         */
        private String getTitle(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).toString() : "";
        }
    }

}
