/*
 * Lets the user set up or change a payment PIN. A preference flag, true when absent, decides
 * whether this is the first-time case. In that case a custom layout is shown, and its button opens
 * the PIN dialog in SetUp state. When the server accepts the PIN, the flag is cleared and the
 * fragment replaces itself, so the preference list with a ChangePIN item appears. ChangePIN opens
 * the web SSO activity, and its result supplies a UUID and a token. The UUID is checked against
 * the current user's profile before the dialog opens in Change state, and the entered PIN goes to
 * PaymentFacade.setPinCode with that token.
 */
package com.htc.vpc.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vpc.HtcWebSSOActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vpc.facade.payment.IPaymentHasPinCodeSetCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.ui.widget.PINCodeDialog;

/**
 * The PIN Code setup screen to request set/change PIN Code from the user.
 */
public class PINSetupFragment extends PreferenceFragmentCompat implements IBiPage {

    private static final String TAG = PINSetupFragment.class.getSimpleName();
    /**
     * Name of the preference file and the key of its flag; a missing key counts as first-time
     * setup.
     */
    public static final String PREFS_PIN_CODE = "PinCodePref";
    public static final String PREFS_FIELD_FIRST_TIME = "isFirstTimeSetPinCode";
    /**
     * Tag under which reloadPINFragment registers the replacing fragment.
     */
    public static final String FRAG_TAG_SHOW_PIN_PREFS = "ShowChangePINPrefs";
    /**
     * Holds the SSO token passed along with the PIN. First-time setup sends whatever it holds,
     * which is empty unless an SSO result arrived in this instance.
     */
    private String mToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is read each time the view is made; first-time setup uses its own layout
        // instead of the preference list.
        return isFirstTimeSetup() ? inflater.inflate(R.layout.pin_setup_pref, container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstTimeSetup()) {
            // The button is looked up through the activity's view tree, so this waits until
            // onResume, when this fragment's view is attached.
            setUpFirstTimeView();
        }
        ((MainActivity) getActivity()).setBannerView(null);
        ((MainActivity) getActivity()).showHomeAsUp(true);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.setup_pin), false);
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Preferences are loaded only outside first-time setup; the first-time layout does not
        // show them.
        if (!isFirstTimeSetup()) {
            addPreferencesFromResource(R.xml.pin_setup);
            // The key must exist in R.xml.pin_setup for the click listener to be attached.
            Preference changePINPref = findPreference("ChangePIN");
            changePINPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startWebSSOPage();
                    return true;
                }
            });
        }
    }

    private void startWebSSOPage() {
        Intent intent = new Intent(getActivity(), HtcWebSSOActivity.class);
        // Clears any earlier token, so an OK result without data leaves the token empty.
        mToken = "";
        // This request code is the only one onActivityResult acts on.
        startActivityForResult(intent, 55688);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        ((MainActivity) getActivity()).showSearchView(false);
        switch (requestCode) {
            case 55688:
                // Result codes other than canceled and OK are ignored.
                switch (result) {
                    case Activity.RESULT_CANCELED: {
                        Log.d(TAG, "[onActivityResult] Can not change PIN due to authentication canceled");
                        Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case Activity.RESULT_OK: {
                        String uuid = null;
                        if (data != null) {
                            uuid = data.getStringExtra("SSO_UUID");
                            mToken = data.getStringExtra("SSO_TOKEN");
                        }
                        // An OK result with no data or an empty UUID is still treated as an SSO
                        // failure.
                        if (TextUtils.isEmpty(uuid)) {
                            Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                        } else {
                            verifyUUID(mToken, uuid);
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * After SSO authentication, cancel the PIN change request if the UUID is not the current user's
     * @param uuid the UUID returned by SSO
     */
    private void verifyUUID(final String token, @NonNull final String uuid){
        AccountFacade facade = (AccountFacade) FacadeManager.get(getContext(), 0);
        // Tagged with this class's TAG and sent at high priority.
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        facade.getUserProfile(options, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                String anotherUUID = userProfile.getId();
                // Only a UUID equal to the signed-in profile id leads to the Change dialog; any
                // mismatch or failure ends with the SSO-failed toast.
                if(uuid.equals(anotherUUID)){
                    setPinCode(token, PINCodeDialog.PINState.Change);
                }else{
                    Log.d(TAG, "[verifyUUID] UUID not the same, maybe not the same user");
                    Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "[verifyUUID] Failed while verifying user: ", throwable);
                Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setUpFirstTimeView() {
        TextView gotIt = (TextView) getActivity().findViewById(R.id.txt_pin_set_up_go);
        // The button exists only in the first-time layout; in the preference view the lookup
        // returns null and nothing is wired.
        if (gotIt != null) {
            gotIt.setClickable(true);
            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPinCode(mToken, PINCodeDialog.PINState.SetUp);
                }
            });
        }
    }

    private void reloadPINFragment() {
        // A fresh instance re-reads the flag, now false, in onCreateView, so the preference screen
        // replaces the first-time layout.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        PINSetupFragment fragment = new PINSetupFragment();
        ft.replace(R.id.root_container, fragment, FRAG_TAG_SHOW_PIN_PREFS);
        ft.commit();
    }

    private void setPINHasSetup() {
        SharedPreferences pref = getActivity().getSharedPreferences(PREFS_PIN_CODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFS_FIELD_FIRST_TIME, false);
        editor.apply();
    }

    private boolean isFirstTimeSetup() {
        SharedPreferences pref = getActivity().getSharedPreferences(PREFS_PIN_CODE, Context.MODE_PRIVATE);
        // Defaults to true, so a first install with no stored value shows the first-time layout.
        return pref.getBoolean(PREFS_FIELD_FIRST_TIME, true);
    }

    private void setPinCode(final String token, PINCodeDialog.PINState state) {
        // Only onVerifiedOk sends the PIN to the server; the reset and cancel callbacks do
        // nothing.
        PINCodeDialog dialog = new PINCodeDialog(getActivity(), state, new PINCodeDialog.OnPINVerifiedListener() {
            @Override
            public void onResetPINFromLocked() {
                // Not yet handled here
            }

            @Override
            public void onVerifiedOk(String userEnteredPIN) {
                requestSetPINCode(token, userEnteredPIN);
            }

            @Override
            public void onCancel() {
                // Not yet handled here
            }
        });
        dialog.show();
    }

    /**
     * Request set the PIN Code
     *
     * @param pin string value, PINCode
     */
    private void requestSetPINCode(String token, final String pin) {
        PaymentFacade facade = (PaymentFacade) FacadeManager.get(getContext(), 2);
        // The application context is captured so a successful result can still be saved after this
        // fragment has lost its activity.
        final Context appContext = getContext().getApplicationContext();
        facade.setPinCode(token, appContext, pin, new IPaymentHasPinCodeSetCallback() {
            @Override
            public void onSuccess(boolean resp) {
                Log.d(TAG, "[onSuccess] Set pin code result = " + resp);
                // When the activity is gone, a success still clears the first-time flag, but the
                // UI is skipped because there is no fragment UI to update.
                if (getActivity() == null) {
                    if (resp) {
                        appContext.getSharedPreferences(PREFS_PIN_CODE, Context.MODE_PRIVATE).edit().putBoolean(PREFS_FIELD_FIRST_TIME, false).apply();
                    }
                    return;
                }
                // Only a successful first-time setup clears the flag and reloads; a successful
                // change just shows the saved toast.
                if (resp && isFirstTimeSetup()) {
                    setPINHasSetup();
                    reloadPINFragment();
                }
                String toastMsg = resp ? getString(R.string.msg_pin_saved) : getString(R.string.msg_pin_not_saved);
                Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(FailureResponse errorResponse) {
                String errMsg = errorResponse.toString();
                Throwable throwable = errorResponse.getThrowable();
                Log.d(TAG, errMsg, throwable);
                // The failure is logged, and the toast is skipped when the fragment has no
                // activity.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getContext(), getString(R.string.msg_no_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public String getPageName() {
        // Page name this fragment reports for the event sent in onResume.
        return "pinsetup";
    }

    @Override
    public String getID() {
        return null;
    }
}
