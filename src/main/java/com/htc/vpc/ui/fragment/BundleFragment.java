/*
 * Shows one bundle plan in a one-page pager, works out which of its contents the signed-in user
 * already owns, adds up the prices of those contents, and runs the purchase of the whole plan.
 * onCreateView builds the card list and banner, then starts the ownership query and one price
 * request per content. Their asynchronous callbacks fill mIsGotALL, mOwnedAppNames, mPriceGetCount
 * and mTotalPrice, which the buy button and total-price line read. A buy click follows a fixed
 * chain: sign-in check, owned-content and requirement reminders, wallet balance and partial-pay
 * dialog, then the purchase call. onActivityResult picks up purchase and sign-on results and leads
 * on to the content-ready, PIN setup and PIN save steps.
 */
package com.htc.vpc.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.models.DgmUserApp;
import com.htc.vpc.dgm.models.DgmUserApps;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.dgm.DgmFilter;
import com.htc.vpc.facade.dgm.IDgmCallback;
import com.htc.vpc.facade.payment.IOneClickCallBack;
import com.htc.vpc.facade.payment.IPaymentCallback;
import com.htc.vpc.facade.payment.IPaymentHasPinCodeSetCallback;
import com.htc.vpc.facade.payment.IPaymentPricesCallback;
import com.htc.vpc.facade.payment.IUserWalletBalanceCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.payment.PaymentPurchaseParams;
import com.htc.vpc.payment.ICheckPinCodeSetCallback;
import com.htc.vpc.payment.IOnAskPINCodeCallback;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.PaymentPrice;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.promotion.models.AppCollection;
import com.htc.vpc.ui.VolleySingleton;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.widget.BannerView;
import com.htc.vpc.ui.widget.FilterList;
import com.htc.vpc.ui.widget.MultiCardList;
import com.htc.vpc.ui.widget.PINCodeDialog;
import com.htc.vpc.ui.widget.PartialPayDialog;
import com.htc.vpc.utils.EmptyUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the bundle detail page. setTitle, setPlan and setContent must be called before the view is
 * created, because onCreateView reads mCmsResponse and mPhotoUrl without null checks.
 */
public class BundleFragment extends Fragment implements IBiPage {
    private static final String TAG = BundleFragment.class.getSimpleName();

    /**
     * Set in onCreateView when any bundle content has type 0. It picks which reminder dialog is
     * shown and whether the content-ready dialog may follow a purchase.
     */
    private boolean mBundleContainsVIVE = false;

    private CmsResponse mCmsResponse; // CMS
    /**
     * The single card list shown as the pager's only page. Every buy-button and total-price update
     * goes through it, and several callbacks dereference it, so they rely on onCreateView having
     * run first.
     */
    MultiCardList multiCardList = null;

    /**
     * Bundle contents taken from the CMS response. Its size is the target count for both the
     * ownership match and the price callbacks.
     */
    private List<CmsContent> mALLContents = new ArrayList<>();

    private List<DgmUserApp> mDgmUserApps; // User purchase data

    private TabPagerAdapter mTabAdapter;
    private ViewPager mPager;

    private String mTitle;
    private BannerView mBannerView;

    /**
     * False means ownership must be fetched again. Either ownership callback sets it true, and it
     * is cleared when the page is shown again or after a purchase, so updateUserApp queries anew.
     */
    private boolean mIsDgmUserAppChecked = false;
    /**
     * Titles of bundle contents the user already owns, each stored once. They are listed in the
     * owned-content reminder, and a non-empty list routes a buy click to that reminder.
     */
    private List<String> mOwnedAppNames = new ArrayList<>();
    /**
     * True once every bundle content is owned or a purchase has just gone through. While true, the
     * buy click listener is withheld and clicks are ignored.
     */
    private boolean mIsGotALL;
    private View.OnClickListener mPurchaseClickListener;
    /**
     * Running sum of the prices reported so far. It grows inside each successful price callback
     * and is shown once every callback has been counted.
     */
    BigDecimal mTotalPrice = VpcConfigs.getPriceInst(0.0);
    /**
     * Number of price callbacks received, whether successful, empty or failed. When it equals the
     * content count, the total is displayed.
     */
    int mPriceGetCount = 0;
    /**
     * Inverse of the never-show-again checkbox in the requirement reminder, written to preferences
     * on OK. It starts true, so an untouched checkbox keeps the reminder on.
     */
    private Boolean mSavedShowRemind = true;
    /**
     * Which PIN flow the next sign-on result should run, SetUp or Reset. verifyUUID reads it when
     * it calls setPinCode, so it must be set before the sign-on screen is started.
     */
    private PINCodeDialog.PINState mPINState;

    private CmsPlan mCmsPlan;
    private String mPhotoUrl;
    private long mCheckPurchaseTimeout;

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Keeps the plan for pricing and for the offer and product IDs used in purchases, and copies
     * its URL as the banner image. A null plan throws here.
     */
    public void setPlan(CmsPlan plan) {
        mCmsPlan = plan;
        mPhotoUrl = plan.getUrl();
    }

    public void setContent(CmsResponse cmsResponse) {
        mCmsResponse = cmsResponse;
    }

    /**
     * Returns the buy listener built by initClickAction, so it is null until onCreateView has run.
     */
    public View.OnClickListener getPositiveButtonClickLisnter() {
        return mPurchaseClickListener;
    }

    /**
     * Pager adapter with exactly one page, the card list passed in. instantiateItem adds that view
     * to the container and destroyItem removes it again.
     */
    public class TabPagerAdapter extends PagerAdapter {
        private Context mContext;
        protected MultiCardList multiCardList;

        public TabPagerAdapter(Context context, MultiCardList mltCardList) {
            mContext = context;
            multiCardList = mltCardList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is returned on every call, which fits because getCount allows
            // only position 0.
            container.addView(multiCardList);
            return multiCardList;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This matches because instantiateItem returns the view itself as the page key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Registers a network-status listener on the host. The host must be a MainActivity,
        // otherwise the cast throws ClassCastException.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setMenuFlag(0);
        final MainActivity activity = (MainActivity) getActivity();
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean status) {
                EmptyUtil.checkNetworkStatus(activity, status);
            }
        });
    }

    @Override
    public void onResume() {
        // Each time the page resumes, the shared banner, toolbar title and up-button are restored.
        // A page-view event built from getPageName and getID is then sent.
        super.onResume();
        ((MainActivity) getActivity()).setBannerView(mBannerView);
        ((MainActivity) getActivity()).setToolbarTitle(mTitle, false);
        ((MainActivity) getActivity()).showHomeAsUp(true);
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("TabContainerNeedReload", false);
        // When the page is shown again after being hidden, the toolbar is reset and a fresh
        // ownership query is forced, so ownership changes made while hidden reach the buy button.
        if (!hidden) {
            ((MainActivity) getActivity()).setBannerView(mBannerView);
            ((MainActivity) getActivity()).setToolbarTitle(mTitle, false);
            ((MainActivity) getActivity()).showSearchView(false);
            mIsDgmUserAppChecked = false;
            updateUserApp();
        }
    }

    @Override
    public void onAttach(Context context) {
        // getActivity is already set once super.onAttach returns, so the host toolbar can be
        // adjusted here.
        super.onAttach(context);
        Log.d("dev1", "DetailPageFragment.onAttach: this=" + this);
        ((MainActivity) getActivity()).showHomeAsUp(true);
        ((MainActivity) getActivity()).showSearchView(false);
    }

    @Override
    public void onDetach() {
        // Turns the host's up-button back off as this page leaves.
        super.onDetach();

        ((MainActivity) getActivity()).showHomeAsUp(false);

        Log.d("dev1", "DetailPageFragment.onDetach: this=" + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved filter preferences are cleared before the list is built; the list then gets a null
        // filter.
        FilterList.clearPreferences(getContext());

        View view = inflater.inflate(R.layout.bundle_fragment, container, false);
        view.setBackgroundResource(R.color.colorPrimary);

        // Needs mCmsResponse and mCmsPlan, supplied earlier through setContent and setPlan.
        multiCardList = new MultiCardList(getContext(), MultiCardList.PlanType.BUNDLE, mCmsResponse, mCmsPlan);
        multiCardList.setFragment(this);
        multiCardList.setFilter(null);
        mTabAdapter = new TabPagerAdapter(getContext(), multiCardList);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mTabAdapter);
        // The banner is inflated here but handed to the host in onResume and onHiddenChanged. Its
        // only item is the plan image URL from setPlan.
        mBannerView = (BannerView) inflater.inflate(R.layout.layout_banner, container, false);
        List<AppCollection> appList = new ArrayList<>();
        appList.add(new AppCollection(mPhotoUrl));
        mBannerView.init(appList, null);
        mALLContents = mCmsResponse.getBundleContents();
        // Stops at the first type-0 content, since one is enough to set the flag.
        for (CmsContent content : mALLContents) {
            if (content.getType() == 0) {
                mBundleContainsVIVE = true;
                break;
            }
        }
        // Order matters. The click listener must exist before updateUserApp, because the cached
        // branch calls updateBuyButton synchronously and that passes mPurchaseClickListener to the
        // list. getPrices then starts one request per content.
        initClickAction();
        updateUserApp();
        getPrices();
        return view;
    }

    @Override
    public String getPageName() {
        // Page name reported with every event built from this fragment.
        return "bundledetail";
    }

    @Override
    public String getID() {
        // Null when no plan was set, so events then carry no ID.
        return mCmsPlan != null ? mCmsPlan.getPlanId() : null;
    }

    /**
     * Takes one of two paths. It either reuses the cached ownership result and only refreshes the
     * button, or it queries the user's owned apps and rebuilds mOwnedAppNames and mIsGotALL before
     * refreshing.
     */
    public void updateUserApp() {
        Log.d(TAG, "getUserApp start");
        if (mIsDgmUserAppChecked) {
            Log.d(TAG, "getUserApp skip");
            updateBuyButton();
        } else {
            DgmFacade dgm = (DgmFacade) FacadeManager.get(getActivity(), 3);
            RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
            // A single request with a page limit of 1000 is made; no further pages are requested.
            DgmFilter filter = (DgmFilter) dgm.createFilter().setPageLimit(1000);
            dgm.getUserApps(getActivity(), filter, options, new IDgmCallback() {
                @Override
                public void onSuccess(DgmUserApps userApps) {
                    Log.d(TAG, "getUserApps response");
                    mIsDgmUserAppChecked = true;
                    // Reset before matching, so an earlier all-owned result does not survive a
                    // refresh.
                    mIsGotALL = false;
                    // An empty result still yields an empty list, so the match below runs and
                    // leaves mOwnedAppNames cleared.
                    if (userApps.getAppItems().size() > 0) {
                        Log.d(TAG, " User own content: " + userApps.getAppItems().size());
                        mDgmUserApps = userApps.getAppItems();
                    } else {
                        mDgmUserApps = new ArrayList<>();
                    }

                    if (mDgmUserApps != null) {
                        mOwnedAppNames.clear();
                        // Each content is keyed by the ID of its first app, and a match adds that
                        // app's first title. Example: with contents A, B and C and the user owning
                        // A and C, two names are stored and mIsGotALL stays false.
                        for (CmsContent cmsContent : mALLContents) {
                            String appID = ((App) cmsContent.getApps().get(0)).getID();
                            for (DgmUserApp mDgmUserApp : mDgmUserApps) {
                                if (mDgmUserApp.getAppID().equals(appID)) {
                                    // Titles are deduplicated, so two contents with the same first
                                    // title count only once toward the size check below.
                                    if (!mOwnedAppNames.contains(((App) cmsContent.getApps().get(0)).getTitle().get(0))) {
                                        mOwnedAppNames.add(((App) cmsContent.getApps().get(0)).getTitle().get(0));
                                        break;
                                    }
                                }
                            }
                        }
                        // All-owned needs as many distinct titles as there are contents. An empty
                        // bundle or empty owned list never counts as owned.
                        if (mALLContents != null && !mALLContents.isEmpty() && mOwnedAppNames != null && !mOwnedAppNames.isEmpty() && mOwnedAppNames.size() == mALLContents.size()) {
                            mIsGotALL = true;
                        }
                        Log.d(TAG, "mALLContents size:" + mALLContents.size());
                        Log.d(TAG, "mOwnedAppNames size:" + mOwnedAppNames.size());

                        Log.d(TAG, "setDgmUserApps end");
                    }
                    updateBuyButton();
                }

                @Override
                public void onFailure(Throwable err) {
                    Log.d(TAG, "getUserApps fail ", err);
                    // Failure still marks the check as done. A later updateUserApp call then
                    // reuses the last known mIsGotALL instead of querying again, until something
                    // clears the flag.
                    mIsDgmUserAppChecked = true;
                    updateBuyButton();
                }
            });
        }
    }

    /**
     * Does nothing until the ownership check has finished. After that, an all-owned bundle gets
     * the owned button state and no click listener, and any other bundle gets the purchase
     * listener.
     */
    private void updateBuyButton() {
        if (mIsDgmUserAppChecked) {
            if (multiCardList != null) {
                Log.d(TAG, "isGotALL:" + mIsGotALL);
                multiCardList.updateBundleHolderBuyButton(mIsGotALL);
                if (mIsGotALL) {
                    multiCardList.updateBundleHolderClickListener(null);
                } else {
                    multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
                }
            }
            Log.d(TAG, "updateBuyButton end");
        }
    }

    /**
     * Requests each content's price separately, tagging each request with its first app ID plus
     * "price". Callbacks may arrive in any order. Every one, including empty and failed results,
     * bumps mPriceGetCount, so the last arrival triggers the total.
     */
    private void getPrices() {
        if (mALLContents != null) {
            for (final CmsContent content : mALLContents) {
                Log.d(TAG, "name : type >" + content.getApps().get(0) + " : " + content.getType());
                final RequestOptions options = RequestManager.createOptions(((App) content.getApps().get(0)).getID().concat("price"), null);
                final PaymentFacade pay = (PaymentFacade) FacadeManager.get(getContext(), 2);

                pay.getPrices(content, options, new IPaymentPricesCallback() {
                    @Override
                    public void onSuccess(PaymentPrice paymentPrice) {
                        Log.d(TAG, "getPriceResult");
                        // A missing price or original price still counts as answered but adds
                        // nothing, so the shown total covers only contents whose price came back.
                        if (paymentPrice == null || paymentPrice.getPrice() == null || paymentPrice.getPriceOriginal() == null) {
                            mPriceGetCount++;
                            if (mPriceGetCount == mALLContents.size()) {
                                updateTotalPriceUI();
                            }
                            return;
                        }
                        BigDecimal bdPrice = paymentPrice.getPrice();
                        mPriceGetCount++;
                        // Example: contents priced 4.99 and 5.00 plus one failed request give a
                        // count of 3 and a total of 9.99, shown after the third callback.
                        mTotalPrice = mTotalPrice.add(bdPrice);
                        if (mPriceGetCount == mALLContents.size()) {
                            updateTotalPriceUI();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.d(TAG, "getPriceResult");
                        mPriceGetCount++;
                        if (mPriceGetCount == mALLContents.size()) {
                            updateTotalPriceUI();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the summed content prices when at least one callback was counted, otherwise the plan's
     * own price. Both are formatted for the device locale by CommonUtil.
     */
    private void updateTotalPriceUI() {
        String totalPrice = "";
        if (mPriceGetCount != 0) {
            totalPrice = getContext().getString(R.string.bundle_total_price, CommonUtil.getLocalizedPrice(getContext(), String.valueOf(mTotalPrice)));
        } else {
            totalPrice = getContext().getString(R.string.bundle_total_price, CommonUtil.getLocalizedPrice(getContext(), String.valueOf(mCmsPlan.getPrice())));
        }
        multiCardList.updateBundleHolderTotalPriceUI(totalPrice);
    }

    //Add click action
    private void initClickAction() {
        // Clicks are ignored once everything is owned. Signed-out users get the sign-in dialog.
        // For everyone else, the listener is removed from the card list before any dialog, so
        // repeated taps cannot start a second purchase. Each cancel or failure path later puts
        // mPurchaseClickListener back.
        mPurchaseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsGotALL) {
                    Log.d(TAG, "purchase");
                    Context context = v.getContext().getApplicationContext();
                    // Sign-in state is checked with the application context taken from the clicked
                    // view.
                    AccountFacade facade = (AccountFacade) FacadeManager.get(context, 0);

                    if (!facade.hasSignedIn(context)) {
                        showSignInDialog();
                    } else {
                        multiCardList.updateBundleHolderClickListener(null);
                        // Already-owned contents are listed first, and the requirement reminder
                        // follows only if the user still chooses to buy.
                        if (mOwnedAppNames != null && !mOwnedAppNames.isEmpty()) {
                            showUserAppRemindDialog();
                        } else {
                            showRemindDialog(mBundleContainsVIVE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Offers sign-in through the host's signIn when the host is a BaseActivity, otherwise by
     * opening WelcomeActivity; cancel only closes the dialog. The click listener was not removed
     * on this path, so nothing needs restoring.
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
                Activity activity = BundleFragment.this.getActivity();
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    baseActivity.signIn();
                } else {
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
     * Builds the owned titles into one string, with a newline before each title, and substitutes
     * it into the bundle_already_have format string. Example: owned titles X and Y put X and Y on
     * their own lines below the message text.
     */
    private void showUserAppRemindDialog() {
        final String mPositive = getString(R.string.bundle_buy);
        final String mNegative = getString(android.R.string.cancel);
        final String message = getString(R.string.bundle_already_have);
        String apps = "";
        for (String mUserAppName : mOwnedAppNames) {
            apps = apps.concat("\n" + mUserAppName);
        }

        AlertDialog.Builder mRemindDialog = new AlertDialog.Builder(getContext())
                .setTitle(mTitle)
                .setMessage(String.format(message, apps))
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing to buy moves on to the requirement reminder, keeping the buy
                        // listener detached.
                        dialog.dismiss();
                        Log.d(TAG, "mBundleContainsVIVE:" + mBundleContainsVIVE);
                        showRemindDialog(mBundleContainsVIVE);
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Log.d(TAG, "Cancel RemindDialog do nothing");
                        // cancel rather than dismiss, so the OnCancelListener runs and restores
                        // the buy listener, just as the back key does.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
                    }
                });
        mRemindDialog.create().show();
    }

    /**
     * Picks title and message by whether the bundle has a type-0 content. The dialog with its
     * never-show-again checkbox appears only for such bundles while the saved preference is still
     * true; otherwise the flow goes straight to the wallet balance check.
     */
    private void showRemindDialog(boolean containsVIVE) {
        String mTitle;
        final String mRemindMsg;
        if (containsVIVE) {
            mTitle = getString(R.string.require_vive);
        } else {
            mTitle = getString(R.string.require_controller);
        }
        if (containsVIVE) {
            mRemindMsg = getString(R.string.msg_require_vive_reminding);
        } else {
            mRemindMsg = getString(R.string.msg_purchased_reminding);
        }
        final String mPositive = getString(android.R.string.ok);
        final String mNegative = getString(android.R.string.cancel);
        final String mPrefRemindKey = getString(R.string.preference_saved_purchased_remind);
        final SharedPreferences mSharedPref = getContext().getSharedPreferences(getString(R.string.preference_purchase_remind_key), Context.MODE_PRIVATE);
        // Defaults to true, so the reminder keeps showing until it is confirmed with the checkbox
        // ticked.
        Boolean mShowRemind = mSharedPref.getBoolean(mPrefRemindKey, true);
        CheckBox mCheck = new CheckBox(getContext());
        int marginLeft = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.spacing_3);
        if (containsVIVE && mShowRemind) {
            // Reset for each dialog, so a tick from an earlier, cancelled dialog is not carried
            // over.
            mSavedShowRemind = true;
            mCheck.setText(R.string.msg_never_show_again);
            mCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mSavedShowRemind = !b;
                }
            });
            AlertDialog.Builder mRemindDialog = new AlertDialog.Builder(getContext())
                    .setTitle(mTitle)
                    .setMessage(mRemindMsg)
                    .setView(mCheck, marginLeft, marginTop, 0, 0)
                    .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference is written only on OK. Cancelling leaves it unchanged
                            // and restores the buy listener.
                            mSharedPref.edit().putBoolean(mPrefRemindKey, mSavedShowRemind).apply();
                            dialog.dismiss();
                            checkUserWalletBalance();
                        }
                    })
                    .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Log.d(TAG, "Cancel RemindDialog do nothing");
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
                        }
                    });
            mRemindDialog.create().show();
        } else {
            checkUserWalletBalance();
        }
    }

    /**
     * Fetches the wallet balance at immediate priority, then opens the partial-pay dialog with the
     * plan price and that balance. A failure shows a server-error toast and re-enables the buy
     * button.
     */
    private void checkUserWalletBalance() {
        PaymentFacade payment = (PaymentFacade) FacadeManager.get(getContext(), 2);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        payment.getUserWalletBalance(options, new IUserWalletBalanceCallback() {
            @Override
            public void onSuccess(final WalletBalance walletBalance) {
                BigDecimal decBalance = VpcConfigs.getPriceInst(walletBalance.getBalance());
                BigDecimal decPrice;
                // Without a plan, the dialog shows a price of zero and an empty title.
                if (mCmsPlan != null) {
                    decPrice = mCmsPlan.getPrice();
                } else {
                    decPrice = VpcConfigs.getPriceInst(0.0);
                }

                String s = (mCmsPlan != null) ? mCmsPlan.getTitle() : "";

                PartialPayDialog dialog = new PartialPayDialog(getContext(), null,
                        s, decPrice, decBalance, new PartialPayDialog.OnPurchaseButtonClickListener() {

                    @Override
                    public void onPurchaseButtonClick(AlertDialog dialog, boolean chooseWallet, BigDecimal remainedAmount) {
                        // The dialog may already be closed, so it is dismissed only while it is
                        // still showing.
                        if (dialog.isShowing())
                            dialog.dismiss();

                        // 1: wallet, 0: credit card
                        int method = chooseWallet ? 1 : 0;
                        // remainedAmount becomes the paid amount that buyProduct uses in its
                        // success log.
                        buyProduct(method, remainedAmount);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing the partial-pay dialog without buying re-enables the buy button.
                        multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
                    }
                }, new PartialPayDialog.OnLoadAppIconListener() {
                    @Override
                    public void onLoadAppIcon(AlertDialog dialog, ImageView imageView) {
                        final ImageLoader.ImageListener photoListener = ImageLoader.getImageListener(imageView, R.drawable.round_empty_retangle, R.drawable.round_empty_retangle);
                        // Loads the plan image into the dialog's icon, using the same placeholder
                        // while loading and on error.
                        VolleySingleton.getInstance(getContext()).getImageLoader().get(mCmsPlan.getUrl(), photoListener);
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Toast.makeText(getActivity(), getString(R.string.msg_no_server), Toast.LENGTH_LONG).show();
                multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
            }
        });
    }

    /**
     * Sends a buy click event with the plan price, then starts the purchase with the plan's offer,
     * product and product-meta IDs and the chosen method. Wallet success is finished here; other
     * successes return early. Failures restore the buy button and log a failure event for the
     * method.
     */
    private void buyProduct(int method, BigDecimal actualPaid) {
        Log.d("dev2", "buyProduct method: " + method);
        BiWrapper.send(getContext(), new BiUserActionData("click",
                "button",
                "buy",
                this,
                mCmsPlan.getPlanId(),
                "plan",
                Double.valueOf(mCmsPlan.getPrice().doubleValue())));

        getString(R.string.purchased);

        PaymentFacade pay = (PaymentFacade) FacadeManager.get(getContext(), 2);
        PaymentPurchaseParams params = new PaymentPurchaseParams(getActivity().getApplicationContext());
        params.setOfferID(mCmsPlan.getOfferId());
        params.setProductID(mCmsPlan.getPlanId());
        params.setProdMetaId(mCmsPlan.getProductMetaId());
        params.setPaymentMethod(method);
        params.setTitle(mCmsPlan.getTitle());

        // The second callback answers PIN requests during the purchase. Its own entered and
        // canceled methods are empty, because results go to the cb passed into onAskPINCode.
        pay.doPurchase(this, params, true, new IPaymentCallback() {
            @Override
            public void onSuccess(PaymentOfferResponse resp) {
                // Forces the next updateUserApp to query ownership again.
                mIsDgmUserAppChecked = false;
                if (mCmsPlan == null) {
                    Log.e(TAG, "[doPurchase] Successfully, but mContent=" + mCmsPlan);
                } else {
                    boolean free = false;
                    boolean deductionFree = false;
                    boolean payByWallet = false;
                    // A success counts as a wallet payment only for method 1 with no response.
                    // free and deductionFree stay false in this method, so every other success
                    // returns at the check below.
                    if (method == 1 && resp == null) {
                        payByWallet = true;
                    }
                    double paid = actualPaid.doubleValue();

                    Log.d(TAG, "[doPurchase] Successfully method=[" + method + "], resp=" + resp + ", free=" + free + ", deductionFree=" + deductionFree + ", paid=" + paid);

                    // Example: method 0 always returns here, and so does method 1 with a non-null
                    // response. Only method 1 with a null response goes on to mark the bundle
                    // owned. The card-payment success is handled in onActivityResult under request
                    // code 36.
                    if (!free && !payByWallet) {
                        Log.d(TAG, "onSuccess: continue to purchase activity.");
                        return;
                    }
                    // Marks the bundle owned at once and drops the click listener. 300 ms later it
                    // re-queries ownership on the host's handler, so the button follows the
                    // server's list.
                    mIsGotALL = true;
                    multiCardList.updateBundleHolderClickListener(null);
                    multiCardList.updateBundleHolderBuyButton(mIsGotALL);
                    ((MainActivity) getActivity()).mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateUserApp();
                        }
                    }, 300);

                    BiWrapper.send(getContext(), new BiPurchaseData(
                            "purchase",
                            "plan",
                            "success",
                            "wallet",
                            BundleFragment.this,
                            Double.valueOf(mCmsPlan.getPrice().doubleValue())));

                    // For bundles with a type-0 content, the content-ready dialog runs first and
                    // starts the PIN check from its close button; if that dialog is switched off,
                    // the PIN check runs directly. Since free is false, every wallet success
                    // reaches a PIN check.
                    if (mBundleContainsVIVE) {
                        Log.d(TAG, "this is a free Vive app, show Purchased");
                        Boolean showContentReady = checkNeedShowContentReadyDialog();
                        if (showContentReady) {
                            showContentReadyDialog(!free);
                        } else if (!free) {
                            checkNeedSetupPIN();
                        }
                    } else if (payByWallet && !free) {
                        checkNeedSetupPIN();
                    }
                }
            }

            @Override
            public void onFailure(Throwable err) {
                // Any failure re-enables buying. Methods other than 0 and 1 send no failure event.
                multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
                if (method == 1) {
                    BiWrapper.send(getContext(), new BiPurchaseData(
                            "purchase",
                            "plan",
                            "failure",
                            "wallet",
                            BundleFragment.this,
                            Double.valueOf(mCmsPlan.getPrice().doubleValue())));
                } else if (method == 0) {
                    BiWrapper.send(getContext(), new BiPurchaseData(
                            "purchase",
                            "plan",
                            "failure",
                            "creditCard",
                            BundleFragment.this,
                            Double.valueOf(mCmsPlan.getPrice().doubleValue())));
                }
            }
        }, new IOnAskPINCodeCallback() {
            @Override
            public void onAskPINCode(int retryCounter, boolean isPINLocked, final IOnAskPINCodeCallback cb) {
                // Shows a PIN dialog with the retry count and lock state. The entered PIN or a
                // cancel is passed back to the payment code through cb.
                PINCodeDialog dialog = new PINCodeDialog(getActivity(), PINCodeDialog.PINState.Purchase, isPINLocked, retryCounter, new PINCodeDialog.OnPINVerifiedListener() {
                    @Override
                    public void onVerifiedOk(String pin) {
                        cb.onPINCodeHasEntered(pin);
                    }

                    @Override
                    public void onResetPINFromLocked() {
                        // Reset is recorded before the sign-on screen opens, so the request-code
                        // 55688 result later runs setPinCode in reset mode.
                        mPINState = PINCodeDialog.PINState.Reset;
                        Intent intent = new Intent(getActivity(), HtcWebSSOActivity.class);
                        startActivityForResult(intent, 55688);
                    }

                    @Override
                    public void onCancel() {
                        cb.onPINCodeCanceled();
                    }
                });
                dialog.show();
            }

            @Override
            public void onPINCodeHasEntered(String s) {
            }

            @Override
            public void onPINCodeCanceled() {
            }
        });
    }

    /**
     * First asks whether one-click purchase is supported, and only if it is, whether a PIN exists;
     * a missing PIN leads to the setup prompt. Either failure is only logged, and the purchase
     * result stands.
     */
    private void checkNeedSetupPIN() {
        final PaymentFacade payment = (PaymentFacade) FacadeManager.get(getContext(), 2);
        payment.isSupportOneClick(new IOneClickCallBack() {
            @Override
            public void onSuccess(boolean result) {
                if (result) {
                    payment.checkHasPinCodeSet(getContext(), new ICheckPinCodeSetCallback() {
                        @Override
                        public void onSuccess(boolean result) {
                            Log.d(TAG, "[checkNeedSetupPIN] pin set=" + result);
                            if (!result) {
                                showSetupPINDialog();
                            }
                        }

                        @Override
                        public void onFailure(FailureResponse failureResponse) {
                            Log.d(TAG, "[checkNeedSetupPIN] Check PIN failed: " + failureResponse.toString());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "[checkNeedSetupPIN] Check one click failed: ", throwable);
            }
        });
    }

    /**
     * Prompts PIN setup unless never-show-again was ticked on an earlier Setup. The choice is
     * saved only when Setup is pressed; Skip closes with no change. Setup records SetUp as the PIN
     * state and opens the sign-on screen under request code 55688.
     */
    private void showSetupPINDialog() {
        final String prefKey = getString(R.string.preference_saved_setup_pin);
        final SharedPreferences pref = getContext().getSharedPreferences(getString(R.string.preference_saved_setup_pin_key), Context.MODE_PRIVATE);
        Boolean promptSetupPIN = pref.getBoolean(prefKey, true);
        if (promptSetupPIN) {
            final CheckBox cbx = new CheckBox(getContext());
            cbx.setText(R.string.msg_never_show_again);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.db_title_setup_viveport_pin))
                    .setMessage(getString(R.string.db_desc_setup_viveport_pin))
                    .setView(cbx)
                    .setPositiveButton(R.string.db_btn_pin_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean(prefKey, !cbx.isChecked()).apply();
                            mPINState = PINCodeDialog.PINState.SetUp;
                            Intent intent = new Intent(getContext(), HtcWebSSOActivity.class);
                            startActivityForResult(intent, 55688);
                        }
                    }).setNegativeButton(R.string.skip, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Two request codes are handled. 36 is treated as the end of a card purchase, since its events
     * carry creditCard. 55688 returns from the sign-on screen started for PIN setup or reset.
     * Every result is also passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        if (36 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The user complete the process of our purchase, but it can be
                // succeeded or failed. We should check again before update UI.
                Log.d(TAG, "onActivityResult: user completed the purchase process. check if success.");

                // The bundle is shown as owned right away. 300 ms later the ownership cache is
                // cleared and the query runs again.
                mIsGotALL = true;
                multiCardList.updateBundleHolderBuyButton(mIsGotALL);
                ((MainActivity) getActivity()).mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsDgmUserAppChecked = false;
                        updateUserApp();
                    }
                }, 300);

                BiWrapper.send(getContext(), new BiPurchaseData(
                        "purchase",
                        "plan",
                        "success",
                        "creditCard",
                        this,
                        Double.valueOf(mCmsPlan.getPrice().doubleValue())));

                Boolean showContentReady = checkNeedShowContentReadyDialog();
                // When the content-ready dialog is shown, the PIN check runs from its close
                // button; otherwise it runs directly.
                if (mBundleContainsVIVE && showContentReady) {
                    showContentReadyDialog(true);
                } else {
                    Log.d(TAG, "[onActivityResult] Going to check pin, is vive:" + mBundleContainsVIVE + ", cReady=" + showContentReady);
                    checkNeedSetupPIN();
                }
            } else {
                // Any result other than RESULT_OK counts as a cancel: a cancel event is sent and
                // the buy listener is restored.
                BiWrapper.send(getContext(), new BiPurchaseData(
                        "purchase",
                        "plan",
                        "cancel",
                        "creditCard",
                        this,
                        Double.valueOf(mCmsPlan.getPrice().doubleValue())));
                Log.d(TAG, "onActivityResult: user did NOT complete the purchase. ignore.");
                multiCardList.updateBundleHolderClickListener(mPurchaseClickListener);
            }
        } else if (requestCode == 55688) {
            // Result codes other than OK and CANCELED are ignored.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Both extras stay null when no data comes back. An empty or null UUID ends
                    // the flow with a failure toast and no PIN dialog.
                    String uuid = null, token = null;
                    if (data != null) {
                        uuid = data.getStringExtra("SSO_UUID");
                        token = data.getStringExtra("SSO_TOKEN");
                    }
                    if (TextUtils.isEmpty(uuid)) {
                        Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed),
                                Toast.LENGTH_LONG).show();
                    } else {
                        verifyUUID(token, uuid);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "[onActivityResult] Can not change PIN due to authentication canceled");
                    Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed),
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void verifyUUID(final String token, @NonNull final String uuid) {
        AccountFacade facade = (AccountFacade) FacadeManager.get(getContext(), 0);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        /**
         * Verify that the user who just signed in here is the same one
         * as the user currently signed in to the store before the token
         * is used to set the pin code.
         */
        facade.getUserProfile(options, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                String anotherUUID = userProfile.getId();
                // The sign-on UUID is non-empty here, so a null profile ID simply fails the match
                // and shows the failure toast.
                if (uuid.equals(anotherUUID)) {
                    setPinCode(token, mPINState);
                } else {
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

    /**
     * Opens a PIN dialog in the given mode. A verified PIN is sent together with the sign-on
     * token, while reset-from-locked and cancel end the flow.
     */
    private void setPinCode(final String token, PINCodeDialog.PINState pinState) {
        PINCodeDialog dialog = new PINCodeDialog(getActivity(), pinState, new PINCodeDialog.OnPINVerifiedListener() {
            @Override
            public void onVerifiedOk(String pin) {
                requestSetPINCode(token, pin);
            }

            @Override
            public void onResetPINFromLocked() {
                // do nothing.
            }

            @Override
            public void onCancel() {
                // exit step, do nothing.
            }
        });
        dialog.show();
    }

    /**
     * Saves the PIN with the sign-on token and tells the user the outcome. A reply gives a saved
     * or not-saved toast, and a failure gives a server-error toast.
     */
    private void requestSetPINCode(String token, String pin) {
        PaymentFacade payment = (PaymentFacade) FacadeManager.get(getContext(), 2);
        payment.setPinCode(token, getContext().getApplicationContext(), pin, new IPaymentHasPinCodeSetCallback() {
            @Override
            public void onSuccess(boolean isPINSet) {
                Log.d(TAG, "[onSuccess] Set pin code result = " + isPINSet);
                String toastText;
                if (isPINSet) {
                    toastText = getString(R.string.msg_pin_saved);
                } else {
                    toastText = getString(R.string.msg_pin_not_saved);
                }
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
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
     * Reads the same preference that showContentReadyDialog writes. It is true by default, so the
     * notice shows until it is suppressed.
     */
    private boolean checkNeedShowContentReadyDialog() {
        SharedPreferences pref = getContext().getSharedPreferences(
                getString(R.string.preference_saved_content_key), Context.MODE_PRIVATE);
        return pref.getBoolean(getString(R.string.preference_saved_content), true);
    }

    /**
     * Shows the content-ready notice with a never-show-again checkbox. Only the close button
     * continues the flow, running the PIN check when checkPin is true and saving the checkbox
     * state. If the preference is already false, nothing is shown and no PIN check starts here,
     * which is why callers test checkNeedShowContentReadyDialog first.
     */
    private void showContentReadyDialog(final boolean checkPin) {
        final String mContentMsg = getString(R.string.content_ready_dialog);
        final String mPrefRemindKey = getString(R.string.preference_saved_content);
        final SharedPreferences mSharedPref = getContext().getSharedPreferences(getString(R.string.preference_saved_content_key), Context.MODE_PRIVATE);
        Boolean mShowContent = mSharedPref.getBoolean(mPrefRemindKey, true);
        final CheckBox mCheck = new CheckBox(getContext());
        final String mNegative = getString(R.string.close);
        if (mShowContent) {
            mCheck.setText(R.string.msg_never_show_again);
            mCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mSavedShowRemind = !b;
                }
            });
            AlertDialog.Builder mContentReadyDialog = new AlertDialog.Builder(getContext())
                    .setMessage(mContentMsg)
                    .setView(mCheck)
                    .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Log.d(TAG, "Cancel ContentReadyDialog do nothing");
                            if (checkPin) {
                                checkNeedSetupPIN();
                            }
                            // Saved after the PIN check starts. A ticked box stores false and
                            // suppresses later notices.
                            mSharedPref.edit().putBoolean(mPrefRemindKey, !mCheck.isChecked()).apply();
                            dialog.dismiss();
                        }
                    });
            mContentReadyDialog.create().show();
        }
    }
}
