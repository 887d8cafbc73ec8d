/*
 * Builds the account settings screen from a preference XML and fills its summaries from
 * asynchronous facade calls: user profile name and provider, store country, wallet balance,
 * one-click PIN support and subscription records. The profile, country and wallet requests run
 * only when the user is signed in and the activity reports a connection. The PIN and subscription
 * checks run whatever the sign-in state, the subscription check only when the activity's
 * subscription flag is on. Click listeners either open other fragments in R.id.root_container with
 * a back-stack entry, or show a sign-in reminder toast. Callback results are stored in fields such
 * as mSubscriptionRecord, which later clicks and the subscription settings screen read. Requests
 * tagged with TAG are cancelled when the fragment detaches.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.account.ICountrySettingsCallback;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vpc.facade.payment.IOneClickCallBack;
import com.htc.vpc.facade.payment.IUserWalletBalanceCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.subscription.IPlanRecordCallback;
import com.htc.vpc.facade.subscription.SubscriptionFacade;
import com.htc.vpc.payment.ICheckPinCodeSetCallback;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.subscription.models.SubscriptionRecord;

import java.math.BigDecimal;
import java.util.List;

public class AccountFragment extends PreferenceFragmentCompat implements IBiPage {
    private static final String TAG = AccountFragment.class.getSimpleName();
    /**
     * Holds this instance from onActivityCreated on, so the subscription click handler can hide
     * this fragment while showing the settings screen.
     */
    private AccountFragment mAccountFragment;
    private Preference mAccount;
    private Preference mPin;
    private Preference mStoreC;
    private Preference mWallet;
    private Preference mSubscriptionH;
    private Preference mOrderH;
    /**
     * The record chosen by checkSubscribed; it stays null until a non-empty result arrives and is
     * reset by unsubscribed.
     */
    private SubscriptionRecord mSubscriptionRecord = null;
    /**
     * Created on each click of the subscription entry and kept, so that a later subscription
     * result can be pushed into the screen already open.
     */
    private SubscriptionSettingFragment mSubscriptionSettingFragment;
    /**
     * Bound to the thread that constructs the fragment, normally the main thread, so posted
     * runnables touch preferences there.
     */
    Handler myHandle = new Handler();
    /**
     * Set when the wallet detail page is opened, so the balance is fetched again when this screen
     * resumes, then cleared so it refreshes once per visit.
     */
    private boolean bShouldRefreshWallet;
    /**
     * Copied from the activity in onCreatePreferences; later changes in the activity are not seen
     * here.
     */
    private boolean bConnected;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setBannerView(null);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.account), false);
        ((MainActivity) getActivity()).showHomeAsUp(true);
        // The first resume after creation skips this because the flag starts false and
        // onCreatePreferences already requested the balance.
        if (bShouldRefreshWallet) {
            showUserWalletBalance();
            bShouldRefreshWallet = false;
        }
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Options built with the same TAG match the ones used for the country and wallet requests,
        // so their pending work is cancelled when the fragment leaves.
        RequestOptions options = RequestManager.createOptions(TAG, null);
        RequestManager.getInstance(getContext()).cancelRequests(options);
        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        ((MainActivity) getActivity()).setMenuFlag(0);
        ((MainActivity) getActivity()).showSearchView(false);
        mAccountFragment = this;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The keys looked up below must exist in this XML; several listeners are attached without
        // null checks.
        addPreferencesFromResource(R.xml.account_list);
        final Context context = getContext().getApplicationContext();
        RequestOptions options = RequestManager.createOptions(TAG, null);
        mPin = findPreference("pin");
        mAccount = findPreference("account");
        mStoreC = findPreference("country");
        mWallet = findPreference("wallet");
        mSubscriptionH = findPreference("subscription");
        mOrderH = findPreference("order");
        // Captured as final so the click listeners see the sign-in state from creation time, not
        // the current one.
        final boolean bSignin = AccountFacade.getInstance(context).hasSignedIn(context);
        bConnected = ((MainActivity) getActivity()).bConnected;

        if (bSignin && bConnected) {
            AccountFacade.getInstance(context).getUserProfile(null, new IUserProfileCallback() {
                @Override
                public void onSuccess(UserProfile userProfile) {
                    StringBuilder accountBuilder = new StringBuilder();
                    // The last name is appended only if a first name was already added. For
                    // example, first "Ann" and last "Lee" give "Ann Lee", while an empty first
                    // name drops the last name entirely.
                    if (!TextUtils.isEmpty(userProfile.getFirstName())) {
                        accountBuilder.append(userProfile.getFirstName());
                    }
                    if (!TextUtils.isEmpty(userProfile.getLastName()) && accountBuilder.length()>0) {
                        accountBuilder.append(" ");
                        accountBuilder.append(userProfile.getLastName());
                    }
                    String provider = userProfile.getAccountProvider();
                    // isAdded guards getResources, which needs an attached fragment because the
                    // callback may arrive late.
                    if(isAdded() && !TextUtils.isEmpty(provider)) {
                        Resources res = getResources();
                        // The provider value is tried as a string resource name. If none exists
                        // the id is 0 and the raw value is shown, so provider "xyz" with no
                        // resource gives "Ann Lee    ( xyz )".
                        int id = res.getIdentifier(provider, "string", context.getPackageName());
                        if (id != 0) {
                            provider = res.getString(id);
                        }
                        if(accountBuilder.length()>0) {
                            accountBuilder.append("    ");
                        }
                        accountBuilder.append("( "+provider+" )");
                    }
                    if(mAccount != null) {
                        mAccount.setSummary(accountBuilder);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.d(TAG, "[onCreatePreferences] Can not get user profile", throwable);
                }
            });

            AccountFacade.getInstance(context).checkUserCountry(options, new ICountrySettingsCallback() {
                public void onSuccess(UserCountrySettings result) {
                    if (mStoreC != null)
                        mStoreC.setSummary(result.getCountry().getDisplayCountry());
                }

                public void onFailure(UserCountrySettings result, boolean bFirst) {
                    Log.d(TAG, "checkUserCountry fail!");
                    // The unknown label is shown only when no settings came back and the failure
                    // is marked as the first one; otherwise the summary is left as it is.
                    if (null==result&&bFirst) {
                        mStoreC.setSummary(AccountFragment.this.getResources().getString(android.R.string.unknownName));
                    }
                }
            });

            showUserWalletBalance();
        }

        // A signed-out click only shows a toast. A signed-in click sets the refresh flag before
        // leaving, so onResume fetches the balance again.
        mWallet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (bSignin) {
                    bShouldRefreshWallet = true;
                    WalletDetailFragment walletDetailFragment = new WalletDetailFragment();
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.root_container, walletDetailFragment).commit();
                } else {
                    Toast toast = Toast.makeText(getContext(),
                            getString(R.string.msg_remind_signin),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            }
        });

        // The entry stays disabled until setPinEnabled hears back about one-click support.
        mPin.setEnabled(false);
        mPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(bSignin){
                    checkHasSetPINAndMoveToPINSetupPage();
                }else{
                    Toast toast = Toast.makeText(getContext(),
                            getString(R.string.msg_remind_signin),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            }
        });
        setPinEnabled();

        mOrderH.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Created once with the listener, so every click reuses the same fragment instance.
            OrderHistoryFragment orderHistoryFragment = new OrderHistoryFragment();
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.root_container, orderHistoryFragment).commit();
                return true;
            }
        });

        mStoreC.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Informational only: the dialog has one OK button, and setCancelable(false) means
                // it can only be closed with that button.
                final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(R.string.account_country_dialog_title);
                b.setMessage(R.string.account_country_dialog_content);
                b.setCancelable(false);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog dialog=b.create();
                dialog.show();
                return true;
            }
        });

        //set false at default, and set true only when we get a record
        mSubscriptionH.setVisible(false);

        // if subscription enabled, show it
        if (MainActivity.showSubscrition) {
            checkSubscribed();
        }
    }

    private void checkSubscribed() {
        // The facade is looked up by numeric id and cast, so the id must map to a
        // SubscriptionFacade.
        SubscriptionFacade subscriptionFacade = (SubscriptionFacade) FacadeManager.get(getContext(), 6);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        subscriptionFacade.getSubscriptionPlanRecord("", options, new IPlanRecordCallback() {
            @Override
            public void onSuccess(List<SubscriptionRecord> result) {
                // An empty list changes nothing, so an earlier mSubscriptionRecord and the hidden
                // entry remain as they were.
                if (result.size() > 0) {
                    mSubscriptionRecord = null;
                    // The first record whose status is not "CANCELED" is chosen; if every record
                    // is canceled, the first one is kept. For example, [CANCELED, ACTIVE] picks
                    // ACTIVE, and [CANCELED, CANCELED] picks the first record.
                    for (SubscriptionRecord item:result) {
                        if(!"CANCELED".equals(item.getStatus())) {
                            mSubscriptionRecord = item;
                            break;
                        }
                    }
                    if(mSubscriptionRecord == null) {
                        mSubscriptionRecord = result.get(0);
                    }
                    if (mSubscriptionSettingFragment != null) {
                        mSubscriptionSettingFragment.setSubscriptionRecord(mSubscriptionRecord);
                    }
                    // A canceled choice leaves the entry hidden and without a click listener, so
                    // only a live subscription makes it reachable.
                    if(!"CANCELED".equals(mSubscriptionRecord.getStatus())) {
                        mSubscriptionH.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                mSubscriptionSettingFragment = new SubscriptionSettingFragment();
                                mSubscriptionSettingFragment.setSubscriptionRecord(mSubscriptionRecord);
                                mSubscriptionSettingFragment.setAccountFragment(mAccountFragment);
                                // The settings screen is added over this one, which is hidden
                                // rather than replaced, so Back reveals this fragment with its
                                // state intact.
                                getFragmentManager().beginTransaction()
                                        .add(R.id.root_container, mSubscriptionSettingFragment, "SubscriptionSetting")
                                        .addToBackStack("SubscriptionSetting")
                                        .hide(mAccountFragment)
                                        .commit();
                                return true;
                            }
                        });
                        mSubscriptionH.setVisible(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, int errorCode, String errorMsg) {
                Log.d(TAG, "getSubscriptionPlanRecord fail ", e);
            }
        });

    }

    private void setPinEnabled() {
        PaymentFacade paymentFacade = (PaymentFacade)FacadeManager.get(getContext(), 2);
        paymentFacade.isSupportOneClick(new IOneClickCallBack() {
            @Override
            public void onSuccess(boolean isSupported) {
                // A supported result enables the entry and clears its summary. An unsupported
                // result keeps it disabled and shows the setup hint.
                if(isAdded() && mPin != null) {
                    mPin.setEnabled(isSupported);
                    mPin.setSummary(isSupported ? null : getString(R.string.setup_pin_summary));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d(TAG, "[setPinEnabled] Check one click failed", e);
                // On failure the entry stays disabled. The hint is posted through the handler so
                // the preference is changed on the handler's thread, not the callback's.
                if(isAdded() && mPin != null) {
                    myHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            mPin.setSummary(R.string.setup_pin_summary);
                        }
                    });
                }
            }
        });
    }

    private void showUserWalletBalance() {
        PaymentFacade paymentFacade = (PaymentFacade)FacadeManager.get(getContext(), 2);
        RequestOptions options = RequestManager.createOptions(TAG, null);
        paymentFacade.getUserWalletBalance(options, new IUserWalletBalanceCallback() {
            @Override
            public void onSuccess(WalletBalance result) {
                try {
                    // The raw balance is turned into a BigDecimal price and then into localized
                    // text. Any exception along the way, including a missing context, is logged
                    // and leaves the previous summary.
                    BigDecimal realPrice = VpcConfigs.getPriceInst(result.getBalance());
                    mWallet.setSummary(VpcConfigs.getLocalizedWalletBalance(getContext(), realPrice.toString()));
                }catch(Exception e){
                    Log.d(TAG, "", e);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d(TAG, "[showUserWalletBalance] Get wallet balance failed", e);
            }
        });

    }

    private void checkHasSetPINAndMoveToPINSetupPage(){
        final PaymentFacade paymentFacade = (PaymentFacade)FacadeManager.get(getActivity(), 2);
        paymentFacade.checkHasPinCodeSet(getActivity(), new ICheckPinCodeSetCallback() {
            @Override
            public void onSuccess(boolean isPinCodeSet) {
                try {
                    SharedPreferences prefs = getActivity().getSharedPreferences("PinCodePref", Context.MODE_PRIVATE);
                    // The stored flag is the inverse of the answer: with no PIN set yet,
                    // isFirstTimeSetPinCode becomes true. It is written before navigating to the
                    // setup page.
                    prefs.edit().putBoolean("isFirstTimeSetPinCode", !isPinCodeSet).apply();
                    moveToPINSetupPage();
                }catch(Exception e){
                    Log.d(TAG, "", e);
                }
            }

            @Override
            public void onFailure(FailureResponse result) {
                Log.d(TAG, "", result.getThrowable());
            }
        });

    }

    private void moveToPINSetupPage() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The transaction replaces the container content and adds a back-stack entry, so Back
        // reverses it and returns to this screen.
        transaction.replace(R.id.root_container, new PINSetupFragment());
        transaction.addToBackStack(null);
        transaction.hide(this);
        transaction.commit();
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time this screen becomes visible again, any fragment left under the tag
        // "ShowChangePINPrefs" is removed.
        if (!hidden) {
            Fragment fragment = getFragmentManager().findFragmentByTag("ShowChangePINPrefs");
            if (fragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    }

    /**
     * Public so another screen holding this fragment can clear the chosen record and hide the
     * subscription entry.
     */
    public void unsubscribed() {
        if(mSubscriptionRecord != null) {
            mSubscriptionRecord = null;
        }
        mSubscriptionH.setVisible(false);
    }

    @Override
    public String getPageName() {
        return "account";
    }

    @Override
    public String getID() {
        // No item id applies to this page, so null is returned.
        return null;
    }
}
