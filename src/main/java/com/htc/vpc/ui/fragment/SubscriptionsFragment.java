/*
 * Shows one subscription plan as a detail page and drives both its status check and its purchase
 * flow. Status comes from two chained server requests (plan records, then app records) that set
 * mSubscriptionStatus and mIsSubcribedChecked, push the results into the single MultiCardList
 * page, and only then reveal it. A purchase tap detaches the purchase listener and then walks
 * through sign-in, email, reminder dialogs, the wallet balance check, the payment method dialog
 * and doPurchase. Every cancel or failure along the way reattaches the listener. setPlan must be
 * called before onCreateView, and PIN setup finishes through SSO activity results handled in
 * onActivityResult.
 */
package com.htc.vpc.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.BaseActivity;
import com.htc.vpc.HtcWebSSOActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.WelcomeActivity;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiPurchaseData;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.models.DgmUserApp;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vpc.facade.payment.IOneClickCallBack;
import com.htc.vpc.facade.payment.IPaymentCallback;
import com.htc.vpc.facade.payment.IPaymentHasPinCodeSetCallback;
import com.htc.vpc.facade.payment.IPrePaidCardRedeemCallBack;
import com.htc.vpc.facade.payment.IUserWalletBalanceCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.payment.PaymentPurchaseParams;
import com.htc.vpc.facade.subscription.IPlanRecordCallback;
import com.htc.vpc.facade.subscription.ISubscriptionAppsCallback;
import com.htc.vpc.facade.subscription.SubscriptionFacade;
import com.htc.vpc.payment.AbsPaymentFacade;
import com.htc.vpc.payment.ICheckPinCodeSetCallback;
import com.htc.vpc.payment.IOnAskPINCodeCallback;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.promotion.models.AppCollection;
import com.htc.vpc.subscription.models.AutorenewApp;
import com.htc.vpc.subscription.models.CandidateApp;
import com.htc.vpc.subscription.models.CandidateSection;
import com.htc.vpc.subscription.models.ChosenApp;
import com.htc.vpc.subscription.models.SubscriptionAppRecord;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.subscription.models.SubscriptionPrice;
import com.htc.vpc.subscription.models.SubscriptionRecord;
import com.htc.vpc.ui.VolleySingleton;
import com.htc.vpc.ui.viewHolder.SubscriptionViewHolder;
import com.htc.vpc.ui.widget.BannerView;
import com.htc.vpc.ui.widget.FilterList;
import com.htc.vpc.ui.widget.MultiCardList;
import com.htc.vpc.ui.widget.PINCodeDialog;
import com.htc.vpc.ui.widget.PaymentListAdapter;
import com.htc.vpc.ui.widget.PaymentMethodItem;
import com.htc.vpc.ui.widget.RoundImageView;
import com.htc.vpc.utils.EmptyUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements IBiPage so that BiWrapper events built with this fragment can read the page name and
 * plan id from getPageName and getID.
 */
public class SubscriptionsFragment extends Fragment implements IBiPage{
    private static final String TAG = SubscriptionsFragment.class.getSimpleName();
    /**
     * Compared with the plan's game plan type in checkSubsriptionSelectStatus; only this type also
     * counts candidate apps the server flags as subscribed.
     */
    private static final String GAMEPLANTYPE_ACCUMULATE = "accumulate";
    private static final String GAMEPLANTYPE_FIXED = "fixed";

    private String mTitle;

    /**
     * Starts true. It picks the reminder title and text in showRemindDialog, and after a wallet
     * purchase it sends the user straight to the selection screen instead of the PIN check.
     */
    private boolean mBundleContainsVIVE = true;

    private String mPhotoUrl;

    /**
     * The only page of the pager. It is created in onCreateView and receives the status, the
     * subscribed app ids, the chosen count and the purchase listener; it stays hidden until the
     * status check finishes.
     */
    MultiCardList multiCardList = null;

    private ViewPager mPager;
    private BannerView mBannerView;
    private TabPagerAdapter mTabAdapter;
    private CmsResponse mCmsResponse;
    private List<CmsContent> mALLContents = new ArrayList<>();
    /**
     * When non-empty, a purchase tap first lists these names in showUserAppRemindDialog before the
     * usual reminder.
     */
    private List<String> mOwnedAppNames = new ArrayList<>();

    /**
     * Built in initClickAction. It is set to null on the list while a purchase flow is running and
     * handed back on each cancel or failure path, so repeated taps cannot start a second purchase.
     */
    private View.OnClickListener mPurchaseClickListener;
    private View.OnClickListener mReadmoreClickListener;

    private SubscriptionPlan mSubscriptionPlan;

    /**
     * Set in onPause so that the next onResume knows to fetch the subscription status again.
     */
    private boolean mIsPaused;

    /**
     * Gate for the status check. While false, updateUserApp goes to the server, updateBuyButton
     * does nothing and purchase taps are ignored. Once true, updateUserApp only refreshes the
     * button from the cached status.
     */
    private boolean mIsSubcribedChecked = false;
    /**
     * Keeps this fragment so anonymous callbacks can pass it to showSubscriptionSelectFrom.
     */
    private SubscriptionsFragment mFragment;

    /**
     * Record status ACTIVE maps to SUBSCRIBED, NON_RENEWING to NON_RENEWING, and CANCELED to NONE.
     * The app record then refines it: SUBSCRIBED_WITHSELECTED when every allowed game is chosen,
     * SUBSCRIBED_1710 when the status message has that prefix, AUTO_RENEWING when there are
     * autorenew apps. NOTREADY holds only until the first response.
     */
    public enum SUBSCRIPTION_STATUS {
        NOTREADY,
        NONE,
        SUBSCRIBED,
        SUBSCRIBED_WITHSELECTED,
        NON_RENEWING,
        CANCELED,
        SUBSCRIBED_1710,
        AUTO_RENEWING
    }

    /**
     * Written by both status requests, by successful purchases and by onActivityResult, and read
     * by the purchase click listener.
     */
    private SUBSCRIPTION_STATUS mSubscriptionStatus = SUBSCRIPTION_STATUS.NOTREADY;
    /**
     * Price, original price and currency come from the plan's first price entry in setPlan; they
     * stay zero and empty if the plan has no prices.
     */
    BigDecimal mPrice = BigDecimal.ZERO;
    BigDecimal mOriginalPrice = BigDecimal.ZERO;
    String mCurrency = "";
    private long mCheckPurchaseTimeout;
    /**
     * Cached across taps, so once an email is known the email prompt is not shown again.
     */
    private String mEmail;
    /**
     * Selected row of the payment method list. It is reset to 0 each time the dialog is filled,
     * changed by row clicks and read by the Buy Now button.
     */
    private int index=0;
    /**
     * Bound to the looper of the thread that constructs the fragment; updateBuyButton posts the
     * reveal of the list through it.
     */
    private Handler myHandle = new Handler();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Registers a network listener on the host. The host is cast to MainActivity here and
        // throughout the class, so any other host throws ClassCastException. The final local makes
        // the callback use the activity that was current at registration.
        super.onActivityCreated(savedInstanceState);

        ((MainActivity)getActivity()).setMenuFlag(0);

        // Set network listener
        final Activity activity = getActivity();
        ((MainActivity)activity).setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean isConnected) {
                EmptyUtil.checkNetworkStatus((MainActivity) activity, isConnected);
            }
        });
    }

    /**
     * Used as the toolbar title on resume and unhide, and as the title of the owned-app dialog.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Must run before onCreateView, which dereferences mSubscriptionPlan. Only the first price is
     * kept; for example, a plan whose prices list starts with 9.99 USD sets mPrice to 9.99 and
     * mCurrency to USD, and any later prices are ignored.
     */
    public void setPlan(SubscriptionPlan pg){
        Log.d(TAG , "getID:" + pg.getPlanId());
        mSubscriptionPlan = pg;
        mPhotoUrl = pg.getPhotoURL();
        if (mSubscriptionPlan != null && mSubscriptionPlan.getPrices() != null && mSubscriptionPlan.getPrices().size()> 0){
            SubscriptionPrice p = mSubscriptionPlan.getPrices().get(0);
            mPrice = p.getPrice();
            mOriginalPrice = p.getPriceOriginal();
            mCurrency = p.getCurrency();
        }
    }

    private List<DgmUserApp> mDgmUserApps;

    /**
     * Handed to the MultiCardList constructor in onCreateView, so it only takes effect if set
     * before the view is created.
     */
    public void setUserApp(List<DgmUserApp> apps){
        mDgmUserApps = apps;
    }

    public void setContent(CmsResponse response) {
        mCmsResponse = response;
    }

    @Override
    public void onResume() {
        // The banner, toolbar title and up arrow belong to MainActivity and are shared with other
        // fragments, so they are reapplied each time this page resumes. A BI user action event for
        // this page is sent at the same time.
        super.onResume();

        // Change display styling
        ((MainActivity)getActivity()).setBannerView(mBannerView);
        ((MainActivity)getActivity()).setToolbarTitle(mTitle, false);
        ((MainActivity)getActivity()).showHomeAsUp(true);
        ((MainActivity)getActivity()).setMenuFlag(0);

        BiWrapper.send(getContext(), new BiUserActionData(this));

        // After a real pause, for example returning from another activity, the cached check is
        // cleared so the status is fetched again.
        if (mIsPaused) {
            mIsSubcribedChecked = false;
            updateUserApp();
        }

        // Cleared after the check, so the first resume after onCreateView does not start a second
        // fetch on top of the one onCreateView already started.
        mIsPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        mIsPaused = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the page becomes visible again after a fragment transaction hid it, it restyles the
        // host and fetches the status again, since a purchase or selection made elsewhere may have
        // changed it.
        if (hidden == false) {
            // Change display styling
            ((MainActivity)getActivity()).setBannerView(mBannerView);
            ((MainActivity)getActivity()).setToolbarTitle(mTitle, false);
            ((MainActivity)getActivity()).showSearchView(false);

            // Re-check subscription status when shown again
            mIsSubcribedChecked = false;
            updateUserApp();
        }
    }

    @Override
    public void onAttach(Context context) {
        // After super.onAttach the host is available, so the up arrow can be shown and the search
        // view hidden while this page is attached.
        super.onAttach(context);

        Log.d("pat", "DetailPageFragment.onAttach: this="+this);
        ((MainActivity)getActivity()).showHomeAsUp(true);
        ((MainActivity)getActivity()).showSearchView(false);
    }

    @Override
    public void onDetach() {
        // Hides the up arrow again when the page leaves its host.
        super.onDetach();
        ((MainActivity)getActivity()).showHomeAsUp(false);
        Log.d("pat", "DetailPageFragment.onDetach: this="+this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragment = this;
        FilterList.clearPreferences(getContext());
        View view = inflater.inflate(R.layout.bundle_fragment, container, false);
        view.setBackgroundResource(R.color.colorPrimary);

        multiCardList = new MultiCardList(getContext(), MultiCardList.PlanType.SUBSCRIPTION, mSubscriptionPlan, mDgmUserApps);
        multiCardList.setFragment(this);
        multiCardList.setFilter(null);
        // Kept hidden until updateBuyButton, or the prefix branch of checkSubsriptionSelectStatus,
        // makes it visible, so the buy button is never shown with an unknown status.
        multiCardList.setVisibility(View.GONE);

        SubscriptionViewHolder.setDate(mSubscriptionPlan.getEndDate());
        // Init TabPagerAdapter
        mTabAdapter = new TabPagerAdapter(getContext(), multiCardList);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mTabAdapter);

        mBannerView = (BannerView)inflater.inflate(R.layout.layout_banner, container, false);
        List<AppCollection> appList = new ArrayList<>();
        appList.add(new AppCollection(mPhotoUrl));
        mBannerView.init(appList, null);

        // Creates the listeners before the status fetch starts, so mPurchaseClickListener exists
        // when updateBuyButton hands it to the list.
        initClickAction();

        updateUserApp();

        return view;
    }

    /**
     * With the check cached it only refreshes the button. Otherwise it shows the loading progress
     * and requests the plan records. It then either finishes the check or chains to
     * checkSubsriptionSelectStatus for subscribed and non-renewing plans.
     */
    public void updateUserApp(){
        Log.d(TAG, "getUserApp start");
        if (mIsSubcribedChecked) {
            Log.d(TAG, "getUserApp skip");
            updateBuyButton();
        }else{
            mIsPaused = false;
            ((MainActivity) getActivity()).ShowLoadingProgress();
            // Facade slot 6 is cast to SubscriptionFacade; the same lookup is repeated in
            // checkSubsriptionSelectStatus.
            SubscriptionFacade facade = (SubscriptionFacade) FacadeManager.get(getActivity(), 6);
            RequestOptions option = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
            facade.getSubscriptionPlanRecord(mSubscriptionPlan.getPlanId() , option, new IPlanRecordCallback() {
                @Override
                public void onFailure(Throwable err, int httpCode, String detailMsg) {
                    // A failed lookup is treated as not subscribed. The check is still marked
                    // done, so the user sees a working buy button instead of a hidden list.
                    Log.d(TAG, "getSubscriptionPlanRecord fail " , err);
                    mIsSubcribedChecked = true;
                    mSubscriptionStatus = SUBSCRIPTION_STATUS.NONE;
                    multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                    multiCardList.prepareUserAppForSubscription();
                    updateBuyButton();
                }

                @Override
                public void onSuccess(List<SubscriptionRecord> response) {
                    Log.d(TAG, "getSubscriptionPlanRecord response");
                    // Status restarts from NONE on each response. Every record for this plan then
                    // overrides it, so the last matching record wins; an unrecognised status
                    // string keeps whatever an earlier record set.
                    mSubscriptionStatus = SUBSCRIPTION_STATUS.NONE;
                    multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                    if (response.size() > 0){

                        for (SubscriptionRecord record:response){
                            if (record.getPlanId().equals(mSubscriptionPlan.getPlanId())){
                                Log.d(TAG, "record.getStatus():"+record.getStatus());
                                if (record.getStatus().equals("ACTIVE")) {
                                    mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED;
                                }
                                if (record.getStatus().equals("NON_RENEWING")){
                                    mSubscriptionStatus = SUBSCRIPTION_STATUS.NON_RENEWING;
                                }
                                if (record.getStatus().equals("CANCELED")) {
                                    mSubscriptionStatus = SUBSCRIPTION_STATUS.NONE;
                                    // A cancelled plan resets the list to the not-yet-subscribed
                                    // selection state.
                                    multiCardList.prepareUserAppForSubscription();
                                }
                                long orderdate = record.getDateNextCharge();
                                // The next charge time is read as epoch milliseconds and formatted
                                // with an English locale. For example, a record that is ACTIVE
                                // with a next charge time t gives SUBSCRIBED and mEndDate set to t
                                // in the configured date format, and that date is later shown with
                                // the subscribed apps.
                                mEndDate = new SimpleDateFormat(VpcConfigs.getDateFormat(), Locale.ENGLISH).format(new Date(orderdate));
                            }
                        }
                        multiCardList.updateSubsriptionStatus(mSubscriptionStatus);

                    }

                    // Only subscribed and non-renewing plans need the second request, which loads
                    // the chosen apps; every other status ends the check here.
                    if (mSubscriptionStatus == SUBSCRIPTION_STATUS.SUBSCRIBED || mSubscriptionStatus == SUBSCRIPTION_STATUS.NON_RENEWING) {
                        checkSubsriptionSelectStatus();
                    }else{
                        mIsSubcribedChecked = true;
                        updateBuyButton();
                    }
                }
            });
        }
    }

    /**
     * Formatted next charge date of the last matching plan record, or empty if none matched; it is
     * passed to the list together with the subscribed app ids.
     */
    private String mEndDate = "";

    /**
     * Refines the status from the first app record. Most branches end by marking the check done
     * and calling updateBuyButton. The status-message-prefix branch instead updates the list
     * directly, makes it visible and dismisses the loading progress.
     */
    private void checkSubsriptionSelectStatus(){
        SubscriptionFacade facade = (SubscriptionFacade) FacadeManager.get(getActivity(), 6);
        RequestOptions option = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        facade.getSubscriptionAppsRecord(mSubscriptionPlan.getPlanId() , option, new ISubscriptionAppsCallback() {
            @Override
            public void onFailure(Throwable throwable, int errorCode, String errorMessage) {
                Log.d(TAG, "getSubscriptionAppsRecord fail");
                mIsSubcribedChecked = true;
                updateBuyButton();
            }

            @Override
            public void onSuccess(List<SubscriptionAppRecord> response) {
                Log.d(TAG, "checkSubsriptionSelectStatus onSuccess");
                // With no app record, the status from the plan record stands unchanged.
                if (response == null || response.size()==0){
                    Log.d(TAG, "no avariable Subscription App Record");
                    mIsSubcribedChecked = true;
                    updateBuyButton();
                }else {
                    SubscriptionAppRecord r = response.get(0);

                    // Only the first record is examined, and its status message prefix alone
                    // selects the SUBSCRIBED_1710 display.
                    if (r.getStatusMessage().startsWith("1710")) {
                        mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED_1710;
                        multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                        multiCardList.updateSubscriptionHolderBuyButton(mSubscriptionStatus);
                        multiCardList.setVisibility(View.VISIBLE);
                        multiCardList.prepareUserAppForSubscription();
                        hideProgress();

                    }else {
                        List<ChosenApp> chosenApps = r.getChosenApps();
                        List<AutorenewApp> autorenewSections = r.getAutorenewApps();
                        List<String> updateSubscribeAutorenewApps = new ArrayList<>();
                        // The chosen count is reset before recounting, so a count from an earlier
                        // fetch does not stay on the list.
                        multiCardList.setmSubscriptoinChosenCount(0);
                        multiCardList.setDeselectEndDay(r.getDeSelectEndDate());
                        // Example with 3 allowed games. ACTIVE with 3 chosen becomes
                        // SUBSCRIBED_WITHSELECTED, while ACTIVE with 2 chosen stays SUBSCRIBED.
                        // NON_RENEWING with 2 chosen becomes SUBSCRIBED, so more games can still
                        // be picked, and NON_RENEWING with 3 chosen stays NON_RENEWING.
                        if (chosenApps != null && chosenApps.size()>0) {
                            Log.d(TAG, "checkSubsriptionSelectStatus chosen > 0");
                            if (mSubscriptionStatus != SUBSCRIPTION_STATUS.NON_RENEWING) {
                                if (chosenApps.size()==r.getNumberOfGames())
                                    mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED_WITHSELECTED;
                            }else{
                                if (chosenApps.size()<r.getNumberOfGames())
                                    mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED;
                            }
                            multiCardList.setmSubscriptoinChosenCount(chosenApps.size());
                            multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                            List<CandidateSection> sectionList = r.getCandidateSections();
                            List<String> subscribedAppIDs = new ArrayList<>();
                            for (ChosenApp app : chosenApps) {
                                subscribedAppIDs.add(app.getAppId());
                                Log.d(TAG, "chosenAPP:" + app.getAppId());
                            }
                            // For accumulate plans, apps the server marks as subscribed in any
                            // candidate section are added to the chosen ids. The contains check
                            // skips duplicates, so an app that is both chosen and flagged appears
                            // once.
                            if (mSubscriptionPlan.getGamePlanType().equals(GAMEPLANTYPE_ACCUMULATE) && sectionList != null) {
                                for (CandidateSection section : sectionList) {
                                    if (section != null && section.getCandidateApps() != null) {
                                        List<CandidateApp> list = section.getCandidateApps();
                                        for (CandidateApp app : list) {
                                            if (app != null && app.isSubscribed() && !subscribedAppIDs.contains(app.getAppId())) {
                                                subscribedAppIDs.add(app.getAppId());
                                            }
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "multiCardList.updateSubscribedApps(subscribedAppIDs, mEndDate);");
                            multiCardList.updateSubscribedApps(subscribedAppIDs, mEndDate);
                        }else if (autorenewSections != null && autorenewSections.size()>0){
                            Log.d("robin", "autorenew sections: " + autorenewSections.size());
                            mSubscriptionStatus = SUBSCRIPTION_STATUS.AUTO_RENEWING;
                            for (AutorenewApp app : autorenewSections){
                                updateSubscribeAutorenewApps.add(app.getAppId());
                            }
                            multiCardList.setmSubscriptoinChosenCount(autorenewSections.size());
                            multiCardList.updateSubscribedApps(updateSubscribeAutorenewApps, mEndDate);
                        }else{
                                // With neither chosen nor autorenew apps, a non-renewing plan is
                                // treated as SUBSCRIBED so the user can still select games, and
                                // the list is put into selection mode.
                                if (mSubscriptionStatus == SUBSCRIPTION_STATUS.NON_RENEWING)
                                    mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED;
                                multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                                multiCardList.prepareUserAppForSubscription();
                        }

                        mIsSubcribedChecked = true;
                        updateBuyButton();
                    }
                }
            }

        });
    }

    /**
     * Does nothing until the check is done and the list exists. It then pushes the status, the
     * button state and the purchase listener. Revealing the list is posted to the handler, so it
     * runs as a later message on that looper instead of inside the current callback.
     */
    private void updateBuyButton(){

        if (mIsSubcribedChecked && multiCardList != null) {
            Log.d(TAG, "mIsSubcribed:"+mSubscriptionStatus);
            multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
            multiCardList.updateSubscriptionHolderBuyButton(mSubscriptionStatus);
            multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
            if (myHandle !=null ) {
                myHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        multiCardList.setVisibility(View.VISIBLE);
                    }
                });
            }

        }
        Log.d(TAG , "updateBuyButton end");
    }

    /**
     * Casts the host to MainActivity, so it must only be called while the fragment is attached.
     */
    public void hideProgress() {
        ((MainActivity) getActivity()).DismissLoadingProgress();
    }

    /**
     * Builds both listeners once per view creation; the getters below return these instances.
     */
    private void initClickAction() {
        mPurchaseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the status check is done. Fully selected and non-renewing
                // plans also ignore taps. Subscribed and auto-renewing plans open the selection
                // screen instead of buying. Every other status falls through to the purchase path.
                if (!mIsSubcribedChecked)
                    return;

                if (mSubscriptionStatus == SUBSCRIPTION_STATUS.SUBSCRIBED_WITHSELECTED || mSubscriptionStatus == SUBSCRIPTION_STATUS.NON_RENEWING)
                    return;

                if (mSubscriptionStatus == SUBSCRIPTION_STATUS.SUBSCRIBED || mSubscriptionStatus == SUBSCRIPTION_STATUS.AUTO_RENEWING){
                    ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(), mFragment, false);
                    return;
                }
                Log.d(TAG, "purchase");

                Context context = v.getContext().getApplicationContext();

                // Facade slot 0 is cast to AccountFacade to check sign-in with the application
                // context. A signed-out user only gets the sign-in dialog, and the listener stays
                // attached because it has not been detached yet.
                AccountFacade account = (AccountFacade) FacadeManager.get(context, 0);
                if (!account.hasSignedIn(context)) {
                    showSignInDialog();
                }else {
                    // The email comes from the cached field first, then from MainActivity. If both
                    // are empty the user is prompted, and the tap ends without purchasing, so the
                    // user must tap again after confirming an email.
                    if(TextUtils.isEmpty(mEmail)) {
                        mEmail = ((MainActivity) getActivity()).getEmail();
                        if (TextUtils.isEmpty(mEmail)) {
                            final EditText input = new EditText(getActivity());
                            input.setHint("abc@xyz.com");

                            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.subscription_enter_email_title)
                                    .setMessage(R.string.subscription_enter_email_message)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String email = input.getText().toString();
                                            // A valid address is kept in this fragment and also in
                                            // the static AbsPaymentFacade.CacheEmailInMemory.
                                            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                                mEmail = email;
                                                AbsPaymentFacade.CacheEmailInMemory = email;
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setView(input, 20, 0, 20, 0)
                                    .create();
                            dialog.show();
                            // AlertDialog only returns its buttons after show(), which is why the
                            // button is fetched after the dialog is shown.
                            final Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            input.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Confirm is enabled only while the text matches the platform
                                    // email pattern. It starts disabled because the empty field
                                    // does not match.
                                    if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                                        confirmButton.setEnabled(true);
                                    } else {
                                        confirmButton.setEnabled(false);
                                    }
                                }
                            });
                            confirmButton.setEnabled(false);
                            return;
                        }
                    }
                    // Detaches the purchase listener for the rest of the flow; each dialog cancel,
                    // request failure and abandoned purchase puts it back.
                    multiCardList.updateSubscriptionClickListener(null);
                    if (mOwnedAppNames !=null && !mOwnedAppNames.isEmpty()) {
                        // The owned-app dialog runs first and moves on to showRemindDialog only
                        // through its positive button.
                        showUserAppRemindDialog();
                    }else{
                        showRemindDialog(mBundleContainsVIVE);
                    }
                }

            }
        };

        // Adds ReadInfoFragment over the root container on the back stack, so back returns to this
        // page; the flag passed is false, while getReadmore2ClickLisnter passes true.
        mReadmoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadInfoFragment f = new ReadInfoFragment();
                f.setSubscriptionPlan(mSubscriptionPlan,false);
                getFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.root_container,f)
                        .commit();
            }
        };
    }

    /**
     * Signs in through BaseActivity when the host is one; otherwise it starts WelcomeActivity.
     */
    private void showSignInDialog() {
        String mSignInMsg = getString(R.string.msg_remind_signin);
        String mSignIn = getString(R.string.sign_in);
        String mCancel = getString(android.R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mSignInMsg);
        builder.setTitle(mSignIn);
        builder.setPositiveButton(mSignIn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity)activity).signIn();
                }else {
                    Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(mCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Joins the owned app names, each after a newline, and inserts them into the message format.
     * For example, names A and B give the text "\nA\nB".
     */
    private void showUserAppRemindDialog() {
        String mPositive = getString(R.string.bundle_buy);
        String mNegative = getString(android.R.string.cancel);
        String message = getString(R.string.bundle_already_have);
        String apps ="";
        for (String name: mOwnedAppNames){
            apps = apps.concat("\n" + name);
        }

        AlertDialog.Builder mRemindDialog = new AlertDialog.Builder(getContext())
                .setTitle(mTitle)
                .setMessage(String.format(message, apps))
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.d(TAG, "mBundleContainsVIVE:"+mBundleContainsVIVE);
                        showRemindDialog(mBundleContainsVIVE);
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finish this dialog
                        Log.d(TAG, "Cancel RemindDialog do nothing");
                        // cancel() fires the OnCancelListener below, which reattaches the purchase
                        // listener; the positive button only dismisses, so the flow continues
                        // without reattaching.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
                    }
                });
        mRemindDialog.create().show();
    }

    /**
     * The local mTitle shadows the field. Title and message both depend on containsVive. The
     * dialog only appears when containsVive is true and the stored preference (default true) still
     * allows it; otherwise the wallet check starts immediately.
     */
    private void showRemindDialog(boolean containsVive){
        String mTitle;
        if (containsVive) {
            mTitle = getString(R.string.require_vive);
        }else {
            mTitle = getString(R.string.require_controller);
        }
        String mRemindMsg;
        if(containsVive) {
            mRemindMsg = getString(R.string.msg_require_vive_reminding);
        }else{
            mRemindMsg = getString(R.string.msg_purchased_reminding);
        }
        String mPositive = getString(android.R.string.ok);
        String mNegative = getString(android.R.string.cancel);
        String mPrefRemindKey = getString(R.string.preference_saved_purchased_remind);

        final SharedPreferences mSharedPref = getContext().getSharedPreferences(
                getString(R.string.preference_purchase_remind_key), Context.MODE_PRIVATE);
        Boolean mShowRemind = mSharedPref.getBoolean(mPrefRemindKey, true);
        CheckBox mCheck = new CheckBox(getContext());

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.spacing_3);

        if (containsVive && mShowRemind) {
            // Reset before each showing so that a tick left from an earlier dialog is not saved by
            // mistake.
            mSavedShowRemind = true;
            mCheck.setText(R.string.msg_never_show_again);
            mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking "never show again" stores false into mSavedShowRemind, so the next
                    // purchase skips this dialog; the value is saved only when the user confirms.
                    mSavedShowRemind = !isChecked;
                }
            });

            AlertDialog.Builder mRemindDialog = new AlertDialog.Builder(getContext())
                    .setTitle(mTitle).setMessage(mRemindMsg).setView(mCheck, marginLeft, marginTop, 0, 0)
                    .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSharedPref.edit().putBoolean(mPrefRemindKey, mSavedShowRemind).apply();
                            dialog.dismiss();

                            checkUserWalletBalance();
                        }
                    }).setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finish this dialog
                            Log.d(TAG, "Cancel RemindDialog do nothing");
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
                        }
                    });
            mRemindDialog.create().show();
        }else{
            checkUserWalletBalance();
        }
    }

    /**
     * Facade slot 2 is cast to PaymentFacade. The wallet request runs at Immediate priority, and
     * the result decides the amounts shown in the payment method dialog.
     */
    private void checkUserWalletBalance() {

        final PaymentFacade pf = (PaymentFacade) FacadeManager.get(getContext(), 2);
        RequestOptions options = RequestManager.createOptions("Bundle", RequestOptions.Priority.Immediate);
        pf.getUserWalletBalance(options, new IUserWalletBalanceCallback(){
            @Override
            public void onSuccess(WalletBalance response) {
                BigDecimal wB = VpcConfigs.getPriceInst(response.getBalance());
                BigDecimal cP = mPrice;
                BigDecimal rMB = VpcConfigs.getPriceInst(10.0);
                BigDecimal diff = null;
                BigDecimal mValue = null;

                String wC = response.getCurrency();
                String cC = mCurrency;
                // The difference is computed only when both amounts and both currencies are
                // present and the currencies are equal; any other case leaves diff null.
                if (wB != null && cP != null && !TextUtils.isEmpty(wC) && !TextUtils.isEmpty(cC)) {
                    if (TextUtils.equals(wC, cC)) {
                        // For example, outside the China store a balance of 25 against a price of
                        // 19.99 gives a diff of 5.01. In the China store a balance of 250 is first
                        // divided by the 10.0 factor, with HALF_UP rounding at the balance's
                        // scale, to give 25. The diff passed on below is then multiplied by the
                        // same factor.
                        mValue = VpcConfigs.isChinaStore(getContext()) ? VpcConfigs.getPriceInst(wB.divide(rMB, RoundingMode.HALF_UP)) : VpcConfigs.getPriceInst(wB);
                        diff = VpcConfigs.getPriceInst(mValue.subtract(cP));
                    }
                }

                // Mismatched or missing amounts end the flow with a toast and give the purchase
                // listener back.
                if (diff == null) {
                    Log.w("Bundle", "[checkUserWalletBalance] Cannot count diff, wC="+wC+", cC="+cC+", wB="+(wB==null?"null":(wB.toString()+", cP="+(cP==null?"null":cP.toString()))));
                    Toast.makeText(getActivity(), getString(R.string.msg_no_server), Toast.LENGTH_LONG).show();
                    multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
                } else {
                    if (diff.doubleValue() >= 0) {
                    }
                    boolean enough = false;
                    choosePaymentMethod(wB, cP, VpcConfigs.isChinaStore(getActivity()) ? diff.multiply(rMB) : diff, mValue, enough);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Network failure likewise shows a toast and reattaches the purchase listener.
                Toast.makeText(getActivity(), getString(R.string.msg_no_server), Toast.LENGTH_LONG).show();
                multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
            }
        });
    }

    /**
     * Kept as a field because the Buy Now listener reads the selected row from it.
     */
    private ListView mListViewRadio;
    /**
     * Kept so the prepaid redeem callbacks can close the dialog later.
     */
    private AlertDialog mPaymentMethodDialog;

    /**
     * The dialog is shown first because its layout views can only be found after show(). The
     * fill-in runs through runOnUiThread, which runs immediately when the caller is already on the
     * UI thread. Cancelling the dialog reattaches the purchase listener.
     */
    private void choosePaymentMethod(final BigDecimal balance, final BigDecimal price, final BigDecimal diff, final BigDecimal walletValue, final boolean enough) {

        mPaymentMethodDialog = new AlertDialog.Builder(getContext())
                .setView(R.layout.dialog_payment_method)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
                    }
                })
                .create();
        mPaymentMethodDialog.show();

        final AlertDialog dialog = mPaymentMethodDialog;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextView txtTitle = (TextView) dialog.findViewById(R.id.payment_method_content_title);
                if (txtTitle != null) {
                    txtTitle.setText(mSubscriptionPlan.getPlanTitle());
                }

                TextView txtPrice = (TextView) dialog.findViewById(R.id.payment_method_content_price);
                if (txtPrice != null) {
                    txtPrice.setTextColor(getResources().getColor(R.color.colorAccent));
                    txtPrice.setText(VpcConfigs.getLocalizedPriceString(getContext(), price.toString()));
                }

                RoundImageView photo = (RoundImageView) dialog.findViewById(R.id.payment_method_content_photo);
                if (photo != null) {
                    ImageLoader.ImageListener photoListener = ImageLoader.getImageListener(photo, R.drawable.round_empty_retangle, R.drawable.round_empty_retangle);
                    VolleySingleton.getInstance(getContext()).getImageLoader().get(mSubscriptionPlan.getPhotoURL(), photoListener);
                }

                mListViewRadio = (ListView) dialog.findViewById(R.id.radiolist);
                if (mListViewRadio != null) {
                    // Each new dialog starts with the first row selected, so the choice from an
                    // earlier dialog does not carry over.
                    mListViewRadio.setSelection(0);
                    index = 0;
                    setPaymentMethodSpinner(mListViewRadio, balance, diff, walletValue, enough);
                }
                // With the list hidden no row can be clicked, so index stays 0 and Buy Now uses
                // the first row.
                mListViewRadio.setVisibility(View.GONE);

                Button btnBuyNow = (Button) dialog.findViewById(R.id.payment_method_buy_now);
                if (btnBuyNow != null) {
                    btnBuyNow.setText(getContext().getString(R.string.subscription_subscribe_now).toUpperCase());
                    btnBuyNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A row with a non-negative method closes the dialog and starts the
                            // purchase. The redeem row uses -1, so it never reaches buyProduct
                            // from here.
                            PaymentMethodItem item = (PaymentMethodItem) mListViewRadio.getItemAtPosition(index);
                            int method = item.getMethod();

                            if (item != null && method >= 0) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                buyProduct(0);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Wallet rows use method 1, other payment methods 0 and prepaid redeem -1. The wallet row is
     * added only when enough is true, and in the China store it gets the converted wallet value as
     * an extra line. When not enough, the redeem row shows the shortfall as the absolute diff; for
     * example, a diff of -3.5 is shown as 3.5.
     */
    private void setPaymentMethodSpinner(ListView listView, BigDecimal balance, BigDecimal diff, BigDecimal walletValue, boolean enough) {

        List<PaymentMethodItem> lstItems = new ArrayList<>();

        if (enough) {
            String title = getString(R.string.pref_header_wallet);
            String summary = String.format(getString(R.string.payment_db_wallet_balance), VpcConfigs.getLocalizedWalletBalance(getContext(), balance.toString()));
            if (VpcConfigs.isChinaStore(getContext())) {
                summary += "\n(" + VpcConfigs.getLocalizedPriceString(getContext(), walletValue.toString()) + ")";
            }
            PaymentMethodItem mpi = new PaymentMethodItem(title, summary, 1);
            lstItems.add(mpi);
        }

        String titleOther = getString(R.string.payment_db_other_method);
        PaymentMethodItem mpiOther = new PaymentMethodItem(titleOther, null, 0);
        lstItems.add(mpiOther);

        String titleRedeem = getString(R.string.pref_wallet_redeem_prepaid_btn_desc);
        String summaryRedeem = enough ? null :
                String.format(getString(R.string.redeem_db_prepaid_redeem_summary), VpcConfigs.getLocalizedWalletBalance(getContext(), diff.abs().toString()));
        PaymentMethodItem mpiRedeem = new PaymentMethodItem(titleRedeem, summaryRedeem, -1);
        lstItems.add(mpiRedeem);

        PaymentListAdapter dataAdapter = new PaymentListAdapter(getContext(), R.layout.payment_radiobutton_list, lstItems);
        listView.setAdapter(dataAdapter);

        final PaymentListAdapter finalDataAdapter = dataAdapter;
        // Moves the highlighted row and index. Picking the redeem row starts a prepaid redeem. On
        // success the dialog is closed and the wallet check runs again, so a new dialog is built
        // with the new balance.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (finalDataAdapter != null) {
                    finalDataAdapter.setSelectedIndex(position);
                    finalDataAdapter.notifyDataSetChanged();
                    index = position;
                }
                PaymentMethodItem item = (PaymentMethodItem)parent.getItemAtPosition(index);
                if (item != null && item.getMethod() < 0) {
                    PaymentFacade pf = (PaymentFacade) FacadeManager.get(getContext(), 2);
                    pf.doPrepaidRedeem(getActivity(), new IPrePaidCardRedeemCallBack() {
                        @Override
                        public void onSuccess(String country, String originCurrency, String originPrice) {
                            AlertDialog dialog = mPaymentMethodDialog;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            checkUserWalletBalance();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            AlertDialog dialog = mPaymentMethodDialog;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.d(TAG, "[doPrepaidRedeem] failed", throwable);
                            // Dismiss does not fire the dialog's cancel listener, so a failed
                            // redeem gives the purchase listener back explicitly.
                            multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a BI click event with the plan price. It then purchases with the plan id used as both
     * offer and product id and the given payment method.
     */
    private void buyProduct(final int method) {
        BiWrapper.send(getContext(), new BiUserActionData("click", "button", "buy", this, mSubscriptionPlan.getPlanId(), "subscription", mPrice.doubleValue()));
        getString(R.string.purchased);

        PaymentFacade pay = (PaymentFacade) FacadeManager.get(getContext(), 2);

        PaymentPurchaseParams params = new PaymentPurchaseParams(getActivity().getApplicationContext());
        params.setOfferID(mSubscriptionPlan.getPlanId());
        params.setProductID(mSubscriptionPlan.getPlanId());
        params.setPaymentMethod(method);

        pay.doPurchase( SubscriptionsFragment.this, params, new IPaymentCallback() {
            @Override
            public void onSuccess(PaymentOfferResponse response) {
                // Clear so the subscription status is requested again
                mIsSubcribedChecked = false;

                if (mSubscriptionPlan == null) {
                    Log.e(TAG, "[doPurchase] Successfully, but mContent="+mSubscriptionPlan);
                } else {
                    boolean freeContent = false;
                    boolean deductionFree = false;
                    // Only a wallet purchase (method 1) that returns no offer response counts as
                    // finished here. Any other success only logs, and its result is expected in
                    // onActivityResult.
                    boolean payByWallet = (method == 1 && response == null);
                    double paid = mPrice.doubleValue();
                    Log.d(TAG, "[doPurchase] Successfully method=["+method+"], resp="+response+", free="+freeContent+", deductionFree="+deductionFree+", paid="+paid);

                    if (freeContent || payByWallet) {
                        mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED;
                        multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                        multiCardList.updateSubscriptionHolderBuyButton(mSubscriptionStatus);

                        ((MainActivity)getActivity()).mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateUserApp();
                            }
                        },300);

                        BiWrapper.send(getContext(), new BiPurchaseData("purchase", "subscription", "success", "wallet", SubscriptionsFragment.this, mPrice.doubleValue()));
                        // With mBundleContainsVIVE set, the user goes straight to the selection
                        // screen; otherwise a wallet payment leads to the PIN setup check.
                        if (mBundleContainsVIVE) {
                            Log.d(TAG, "this is a free Vive app, show Purchased");
                            ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(),mFragment, true);
                        }else if(payByWallet && !freeContent){
                            checkNeedSetupPIN();
                        }
                    } else {
                        Log.d(TAG, "onSuccess: continue to purchase activity.");
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Reattaches the purchase listener and records a BI failure for method 1 (wallet)
                // or 0 (card); other method values send no event.
                multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
                if (method==1){
                    BiWrapper.send(getContext(), new BiPurchaseData("purchase", "subscription", "failure", "wallet", SubscriptionsFragment.this, mPrice.doubleValue()));
                }else if (method==0){
                    BiWrapper.send(getContext(), new BiPurchaseData("purchase", "subscription", "failure", "creditCard", SubscriptionsFragment.this, mPrice.doubleValue()));
                }
            }
        }, new IOnAskPINCodeCallback() {
            @Override
            public void onAskPINCode(int retryCount, boolean isLock, final IOnAskPINCodeCallback callback) {
                final PINCodeDialog dialog = new PINCodeDialog(getActivity(), PINCodeDialog.PINState.Purchase, isLock, retryCount, new PINCodeDialog.OnPINVerifiedListener() {
                    @Override
                    public void onVerifiedOk(String pinCode) {
                        callback.onPINCodeHasEntered(pinCode);
                    }

                    @Override
                    public void onResetPINFromLocked() {
                        mPINState = PINCodeDialog.PINState.Reset;

                        Intent intent = new Intent(getActivity(), HtcWebSSOActivity.class);
                        startActivityForResult(intent, ACTIVITY_RC_PIN_CODE_SSO_ID);
                    }

                    @Override
                    public void onCancel() {
                        callback.onPINCodeCanceled();
                    }
                });
                dialog.show();
            }

            @Override
            public void onPINCodeHasEntered(String pinCode) {
            }

            @Override
            public void onPINCodeCanceled() {
            }
        });
    }

    /**
     * Offers PIN setup only when one-click payment is supported and no PIN is set yet. An existing
     * PIN ends here without opening the selection screen. A failed check or unsupported one-click
     * goes to the selection screen.
     */
    private void checkNeedSetupPIN() {
        final PaymentFacade payment = (PaymentFacade)FacadeManager.get(getContext(), 2);
        payment.isSupportOneClick(new IOneClickCallBack() {
            @Override
            public void onSuccess(boolean oneClickSupported) {
                if (oneClickSupported) {
                    payment.checkHasPinCodeSet(getContext(), new ICheckPinCodeSetCallback() {
                        @Override
                        public void onSuccess(boolean hasPinCodeSet) {
                            Log.d(TAG, "[checkNeedSetupPIN] pin set="+hasPinCodeSet);
                            if (!hasPinCodeSet) {
                                showSetupPINDialog();
                            }
                        }

                        @Override
                        public void onFailure(FailureResponse failureResponse) {
                            Log.d(TAG, "[checkNeedSetupPIN] Check PIN failed: "+failureResponse.toString());
                            ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(),mFragment, true);
                        }
                    });
                } else {
                    ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(),mFragment, true);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "[checkNeedSetupPIN] Check one click failed: ", throwable);
                ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(),mFragment, true);
            }
        });
    }

    /**
     * The stored preference, default true, decides whether to prompt. Confirming saves the inverse
     * of the checkbox, marks the state as SetUp and starts the SSO activity. Skip only closes the
     * dialog.
     */
    private void showSetupPINDialog() {

        final String prefKey = getString(R.string.preference_saved_setup_pin);
        final SharedPreferences pref = getContext().getSharedPreferences(
                getString(R.string.preference_saved_setup_pin_key), Context.MODE_PRIVATE);
        Boolean promptSetupPIN = pref.getBoolean(prefKey, true);

        if (!promptSetupPIN) {
            ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(),mFragment, true);
        }else {
            final CheckBox cbx = new CheckBox(getContext());
            cbx.setText(R.string.msg_never_show_again);

            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.db_title_setup_viveport_pin))
                    .setMessage(getString(R.string.db_desc_setup_viveport_pin))
                    .setView(cbx)
                    .setPositiveButton(R.string.db_btn_pin_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean(prefKey, !cbx.isChecked()).apply();

                            mPINState = PINCodeDialog.PINState.SetUp;
                            Intent intent = new Intent(getContext(), HtcWebSSOActivity.class);
                            startActivityForResult(intent, ACTIVITY_RC_PIN_CODE_SSO_ID);
                        }
                    })
                    .setNegativeButton(R.string.skip, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Request code for the SSO activity started for PIN setup or reset; it is distinct from the 36
     * used in onActivityResult.
     */
    private static final int ACTIVITY_RC_PIN_CODE_SSO_ID = 55688;
    /**
     * Records whether the pending SSO round trip is for setting up or resetting the PIN;
     * verifyUUID reads it to open the matching PIN dialog.
     */
    private PINCodeDialog.PINState mPINState;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode="+requestCode +" resultCode="+resultCode+" data="+data);
        // Request code 36 is the purchase result. On success the status is set optimistically and
        // refreshed 300 ms later with the cache flag cleared inside the runnable, then the PIN
        // check starts. Any other result code counts as cancelled and reattaches the purchase
        // listener.
        if (36 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                Log.d(TAG, "onActivityResult: user completed the purchase process. check if success.");
                mSubscriptionStatus = SUBSCRIPTION_STATUS.SUBSCRIBED;
                multiCardList.updateSubsriptionStatus(mSubscriptionStatus);
                multiCardList.updateSubscriptionHolderBuyButton(mSubscriptionStatus);
                ((MainActivity)getActivity()).mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsSubcribedChecked = false;
                        updateUserApp();
                    }
                },300);

                BiWrapper.send(getContext(), new BiPurchaseData("purchase", "subscription", "success", "creditCard", this, mPrice.doubleValue()));
                checkNeedSetupPIN();
            } else {
                BiWrapper.send(getContext(), new BiPurchaseData("purchase", "subscription", "cancel", "creditCard", this, mPrice.doubleValue()));
                Log.d(TAG, "onActivityResult: user did NOT complete the purchase. ignore.");
                multiCardList.updateSubscriptionClickListener(mPurchaseClickListener);
            }
        }else if (requestCode == ACTIVITY_RC_PIN_CODE_SSO_ID) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "[onActivityResult] Can not change PIN due to authentication canceled");
                    Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                    break;
                case Activity.RESULT_OK:
                    String uuid = null, token = null;
                    if (data != null) {
                        uuid = data.getStringExtra("SSO_UUID");
                        token = data.getStringExtra("SSO_TOKEN");
                    }
                    if (TextUtils.isEmpty(uuid)) {
                        Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                    } else {
                        verifyUUID(token, uuid);
                    }
                    ((MainActivity) getActivity()).showSubscriptionSelectFrom(mSubscriptionPlan.getPlanId(),mFragment, true);
                    break;
            }
        }
        // The superclass is called last, after this fragment has handled its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The caller guarantees a non-empty uuid; the token may be null. It loads the signed-in
     * profile, and only an identical user id opens the PIN dialog in the remembered state; a
     * mismatch or failure shows the SSO failure toast.
     */
    private void verifyUUID(final String token, @NonNull final String uuid) {
        AccountFacade account = (AccountFacade)FacadeManager.get(getContext(), 0);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        account.getUserProfile(options, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile response) {
                String anotherUUID = response.getId();
                if (uuid.equals(anotherUUID)) {
                    setPinCode(token, mPINState);
                } else {
                    Log.d(TAG, "[verifyUUID] UUID not the same, maybe not the same user");
                    Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable th) {
                Log.d(TAG, "[verifyUUID] Failed while verifying user: ", th);
                Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only a verified PIN continues, to requestSetPINCode; reset and cancel do nothing from this
     * dialog.
     */
    private void setPinCode(final String token, PINCodeDialog.PINState state) {
        PINCodeDialog dialog = new PINCodeDialog(getActivity(), state, new PINCodeDialog.OnPINVerifiedListener() {
            @Override
            public void onVerifiedOk(String pinCode) {
                requestSetPINCode(token, pinCode);
            }

            @Override
            public void onResetPINFromLocked() {

            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    /**
     * Reports the server's answer in a toast: saved or not saved on success, a no-server message
     * on failure.
     */
    private void requestSetPINCode(String token, String pinCode) {
        final PaymentFacade payment = (PaymentFacade)FacadeManager.get(getContext(), 2);
        payment.setPinCode(token, getContext().getApplicationContext(), pinCode, new IPaymentHasPinCodeSetCallback() {
            @Override
            public void onSuccess(boolean pinCodeHasSet) {
                Log.d(TAG, "[onSuccess] Set pin code result = " + pinCodeHasSet);
                String str = pinCodeHasSet? getString(R.string.msg_pin_saved) : getString(R.string.msg_pin_not_saved);
                Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(FailureResponse failureResponse) {
                String msg = failureResponse.toString();
                Throwable throwable = failureResponse.getThrowable();
                Log.d(TAG, msg, throwable);
                Toast.makeText(getContext(), getString(R.string.msg_no_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared by the checkboxes in showRemindDialog and showContentReadyDialog; it holds the value
     * each one saves to its preference.
     */
    private Boolean mSavedShowRemind = true;

    /**
     * Reads the content-ready preference, which defaults to true when nothing has been stored yet.
     */
    private boolean checkNeedShowContentReadyDialog() {
        final SharedPreferences pref = getContext().getSharedPreferences(
                getString(R.string.preference_saved_content_key), Context.MODE_PRIVATE);
        return pref.getBoolean(getString(R.string.preference_saved_content), true);
    }

    /**
     * Shown only while its preference is still true. Closing it optionally runs the PIN setup
     * check and then saves the checkbox choice, so a tick suppresses the dialog from then on.
     */
    private void showContentReadyDialog(final boolean checkPin){

        String mContentMsg = getString(R.string.content_ready_dialog);
        String mPrefRemindKey = getString(R.string.preference_saved_content);

        final SharedPreferences mSharedPref = getContext().getSharedPreferences(
                getString(R.string.preference_saved_content_key), Context.MODE_PRIVATE);
        Boolean mShowContent = mSharedPref.getBoolean(mPrefRemindKey, true);
        CheckBox mCheck = new CheckBox(getContext());
        String mNegative = getString(R.string.close);

        if (mShowContent) {
            mCheck.setText(R.string.msg_never_show_again);
            mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSavedShowRemind = !isChecked;
                }
            });
            AlertDialog.Builder mContentReadyDialog = new AlertDialog.Builder(getContext())
                    .setMessage(mContentMsg).setView(mCheck)
                    .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finish this dialog
                            Log.d(TAG, "Cancel ContentReadyDialog do nothing");
                            if (checkPin)
                                checkNeedSetupPIN();
                            mSharedPref.edit().putBoolean(mPrefRemindKey, mSavedShowRemind).apply();
                            dialog.dismiss();
                        }
                    });
            mContentReadyDialog.create().show();
        }
    }

    /**
     * Returns the listener built in initClickAction; it is null until onCreateView has run.
     */
    public View.OnClickListener getPositiveButtonClickLisnter(){
        return mPurchaseClickListener;
    }

    public View.OnClickListener getReadmoreClickLisnter(){
        return mReadmoreClickListener;
    }

    /**
     * Unlike getReadmoreClickLisnter, this creates a new listener on each call, and it opens
     * ReadInfoFragment with the flag set to true.
     */
    public View.OnClickListener getReadmore2ClickLisnter(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadInfoFragment f = new ReadInfoFragment();
                f.setSubscriptionPlan(mSubscriptionPlan,true);
                getFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.root_container,f)
                        .commit();
            }
        };
    }

    /**
     * Pager adapter with exactly one page, which is always the same MultiCardList instance.
     */
    public class TabPagerAdapter extends PagerAdapter {
        private Context mContext;
        protected MultiCardList multiCardList;

        public TabPagerAdapter(Context context, MultiCardList mltCardList) {
            mContext = context;
            multiCardList = mltCardList;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Every call returns the same view, so destroyItem must remove it before it is added
            // again; addView throws if the view still has a parent.
            collection.addView(multiCardList);
            return multiCardList;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, because the object returned by instantiateItem is the
            // page view itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object o) {
            collection.removeView((View) o);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "bundleTitle";
        }
    }

    @Override
    public String getPageName() {
        // Fixed page name attached to every BI event sent from this fragment.
        return "subscriptiondetail";
    }

    @Override
    public String getID() {
        // Before setPlan runs there is no plan, so BI events sent then carry a null id.
        return mSubscriptionPlan != null ? mSubscriptionPlan.getPlanId() : null;
    }
}
