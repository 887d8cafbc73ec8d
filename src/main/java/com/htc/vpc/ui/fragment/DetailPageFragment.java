/*
 * Shows the detail page for one store item and runs its buy, download, install, open, bookmark and
 * review actions. setContent must supply the CmsContent before the fragment resumes. onResume then
 * starts getData, whose asynchronous calls each store a result in a field and ask for a debounced
 * RecyclerView refresh. DetailAdapter builds rows from mItemData, and each DetailViewHolder copies
 * its widgets into the fragment's fields, where updateAppState, mIProgressStateCallback and the
 * dialogs use them. The purchase path runs from the positive button through reminder, permission
 * and wallet dialogs to buyProduct; onActivityResult and mCheckPurchaseResult finish card payments
 * and the PIN setup that follows.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.vpc.HtcWebSSOActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.MediaPresentActivity;
import com.htc.vpc.R;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiPurchaseData;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.common.VpcApplication;
import com.htc.vpc.common.VpcCommonUtils;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.models.DgmUserApps;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.dgm.DgmFilter;
import com.htc.vpc.facade.dgm.IDgmCallback;
import com.htc.vpc.facade.market.IMarketPriceCallback;
import com.htc.vpc.facade.market.MarketFacade;
import com.htc.vpc.facade.payment.IOneClickCallBack;
import com.htc.vpc.facade.payment.IPaymentCallback;
import com.htc.vpc.facade.payment.IPaymentHasPinCodeSetCallback;
import com.htc.vpc.facade.payment.IUserWalletBalanceCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.payment.PaymentPurchaseParams;
import com.htc.vpc.facade.social.ISocialCallback;
import com.htc.vpc.facade.social.IVerifyCallback;
import com.htc.vpc.facade.social.SocialFacade;
import com.htc.vpc.facade.social.SocialFilter;
import com.htc.vpc.market.models.MarketPrice;
import com.htc.vpc.market.models.MarketPriceResponse;
import com.htc.vpc.market.models.ProductPrice;
import com.htc.vpc.payment.ICheckPinCodeSetCallback;
import com.htc.vpc.payment.IOnAskPINCodeCallback;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.social.models.FavApp;
import com.htc.vpc.social.models.Review;
import com.htc.vpc.social.models.SocialResponse;
import com.htc.vpc.social.models.VerifyResonse;
import com.htc.vpc.ui.VolleySingleton;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.widget.BannerView;
import com.htc.vpc.ui.widget.CircleImageView;
import com.htc.vpc.ui.widget.PINCodeDialog;
import com.htc.vpc.ui.widget.PartialPayDialog;
import com.htc.vpc.ui.widget.RoundImageView;
import com.htc.vpc.utils.EmptyUtil;
import com.htc.vpc.utils.IProgressStateCallback;
import com.htc.vpc.utils.IQueryStateCallback;
import com.htc.vpc.utils.PackageHelper;
import com.htc.vpc.utils.i18n.FilterListResourceManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetailPageFragment extends Fragment implements IBiPage {
    private static final String TAG = DetailPageFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the sign-in flag; onCreate reads it back with
     * false as the default when the key is absent.
     */
    private static final String ARG_SIGN = "sign_in";

    /**
     * Values compared with the first entry of the app's runtime list in the ITEM_ROOM_SCALE view
     * holder, to pick which capability map and which runtime row are shown.
     */
    private static final String CAPABILITY_CONTROLLER = "0";
    private static final String CAPABILITY_MAGENT = "1";
    private static final String CAPABILITY_TAP = "2";

    /**
     * Target device ids. DEVICE_DAYDREAM and DEVICE_LINK are matched against the app's target
     * device list by showRemindDialog and the two isTargetDevice...Only helpers.
     */
    private static final String DEVICE_MOJING = "1";
    private static final String DEVICE_DEEPOON = "2";
    private static final String DEVICE_HUAWEIVR = "5";
    private static final String DEVICE_DAYDREAM = "6";
    private static final String DEVICE_LINK = "7";

    private static boolean isShowSign;

    private RecyclerView mRecyclerView;
    /**
     * The host activity, captured in onCreate; PackageHelper lookups and VAT label calls take it,
     * while facade calls mostly use getContext().
     */
    private Context mContext;
    private BannerView mBannerView;
    /**
     * Both listeners are built in onActivityCreated. The purchase listener is taken off the
     * positive button while a purchase flow runs and put back by each cancel and failure path, so
     * a second tap cannot start a parallel flow.
     */
    private View.OnClickListener mBannerClickListener;
    private View.OnClickListener mPurchaseClickListener;

    /**
     * Rating text rounded to one decimal; together with mRatingCount it stays null until a source
     * answers, and the rating row leaves its widgets untouched while either is null.
     */
    private String mMoneySymbol, mRating;
    private String mRatingCount;
    private RatingBar mRatingBar, mOwnerReviewRating, mNonOwnerReviewRating;

    /**
     * Widget references filled by DetailViewHolder for the row type that owns them. Each stays
     * null until its row is created, and a newly created holder of the same type replaces the
     * reference.
     */
    private TextView mReleaseNote,mTitle,mPublisher,mReadMoreApp,mRatingText,mReviewCount,mAge,mAgeType,
            mAppDesc,mCapability,mPlayArea,mAppTypeValue,mDaydreamText,mOwnerUserName,
            mOwnerReviewTime,mDoRating,
            mLinkText, mLinkTextBk,
            mDoEdit,mOwnerReviewDesc,mReviewTitle,mNonOwnerUserName,
            mNonOwnerReviewTime,mNonOwnerReviewDesc,readmore,
            mDisCount, mLoad,mLoadPercent,mViveWeb, mVATLabel;
    private TextView mOwnerReviewTitle,mNonOwnerReviewTitle,mCapabilityText;
    private TextView mCommentInfo;
    private CircleImageView mOwnerUserImage;
    private CircleImageView mNonOwnerUserImage;
    private ImageView mBookmark, mDivider, mMultiPeopleIcon, mSinglePeopleIcon, mDivider1,mOwnerSeperator,
            mNonOwnerSeperator,mStanding,mRoomScale,mSeated;
    public RoundImageView mPhoto;
    private ImageView mAppTypeIcon, mDaydreamIcon, mLink, mLinkBk;
    private LinearLayout mDevicesLayout, mDevicesLayoutBk;
    private TextView mDevicesControl, mCapabilityControl;
    /**
     * Copy of mContent.getType(), refreshed by setContent; showRemindDialog picks a different
     * dialog for 0 and for 1.
     */
    private Integer mAppType;
    private CmsContent mContent;
    private SpannableStringBuilder mPrice;
    /**
     * Price used by checkUserWalletBalance and isFreeContent; set from the content itself or from
     * getPrice, and left null for free apps because both price paths return early for them.
     */
    private MarketPrice mMarketPrice;
    private Button mPositiveButton, mNegativeButton;
    private ProgressBar mProgressBar;
    /**
     * Formats review timestamps in updateContent.
     */
    private SimpleDateFormat mDateFormatter;
    /**
     * mHasCheckBookmark stays false until checkBookmark succeeds, and the banner keeps the
     * bookmark icon invisible until then. mSavedShowRemind holds the inverse of the reminder
     * checkbox until the reminder's OK button writes it to preferences.
     */
    private Boolean mIsBookmarked = false, mHasCheckBookmark = false, mSavedShowRemind = true;
    /**
     * Price attached to analytics events for paid items; stays 0 until a price has been read from
     * the content or from getPrice.
     */
    private double mPriceForBi = 0;
    /**
     * Last package state reported by PackageHelper or the progress callback; updateAppState
     * switches on it to set up the action buttons, and 0 hides both of them.
     */
    private int mAppState = 0;

    /**
     * Mode for the PIN dialog opened after SSO returns; set to SetUp or Reset just before the SSO
     * activity is started, and read in verifyUUID.
     */
    private PINCodeDialog.PINState mPINState;

    /**
     * Use the factory method to create a new instance of this fragment.
     *
     * @param bSignin Default value for Sign In.
     * @return A new instance of fragment DetailPageFragment.
     */
    public static DetailPageFragment newInstance(boolean bSignin) {
        // The flag travels in the arguments Bundle, which the framework keeps when it recreates
        // the fragment through the empty constructor.
        DetailPageFragment fragment = new DetailPageFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SIGN, bSignin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework uses to recreate the fragment; any state
     * it needs comes from the arguments set by newInstance.
     */
    public DetailPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("vpcdebug", "DetailPageFragment.onCreate: this=" + this);
        mContext = getActivity();
        // Month/day/year pattern in the device configuration's locale, used for both owner and
        // other-user review dates.
        mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", getResources().getConfiguration().locale);
        // getArguments() must not be null here, so the fragment has to be created through
        // newInstance or otherwise be given arguments.
        isShowSign = getArguments().getBoolean(ARG_SIGN, false);
        // Seeds the default rows before onCreateView attaches the adapter that reads mItemData.
        initItemData();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("vpcdebug", "DetailPageFragment.onViewStateRestored: this=" + this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("vpcdebug", "DetailPageFragment.onStart: this=" + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("vpcdebug", "DetailPageFragment.onStop: this=" + this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the progress callback that updateAppState and the purchase path register for
        // mContent, so PackageHelper stops driving widgets of a destroyed view.
        PackageHelper.getInstance(mContext).removeAppCallback(mContent);
        Log.d("vpcdebug", "DetailPageFragment.onDestroyView: this=" + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("vpcdebug", "DetailPageFragment.onDestroy: this=" + this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("vpcdebug", "DetailPageFragment.onActivityCreated: this=" + this);
        // Banner views carry a Bundle tag; the content id is added to it and the bundle goes to
        // MediaPresentActivity. Views without a tag are ignored.
        mBannerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle bundle = (Bundle) v.getTag();
                if (null != bundle) {
                    bundle.putString("id", getID());
                    Intent it = new Intent(getContext(), MediaPresentActivity.class);
                    it.putExtras(bundle);
                    startActivity(it);
                }
            }
        };
        // Entry point of the purchase flow attached to the positive button by updateAppState.
        mPurchaseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users get the sign-in dialog and the listener stays attached;
                // signed-in users lose it until a cancel or failure path restores it.
                Context context = v.getContext().getApplicationContext();
                AccountFacade facade = (AccountFacade) FacadeManager.get(context, 0);
                if (!facade.hasSignedIn(context)) {
                    showSignInDialog();
                } else {
                    mPositiveButton.setOnClickListener(null);
                    showRemindDialog(mAppType);
                }
            }
        };
        mMoneySymbol = VpcCommonUtils.getString(getThisFragment(), R.string.money_symbol);
        // These options tag getData's requests and are cancelled in onPause, so onActivityCreated
        // must run before onResume first calls getData.
        mRequestOptions = RequestManager.createOptions(DetailPageFragment.class.getSimpleName(), null);
        // Price lookups get their own high-priority options, which onPause cancels separately.
        mRequestOptionsPrice = RequestManager.createOptions("Price", RequestOptions.Priority.High);
        ((MainActivity) getActivity()).expandBanner(true);

        // The network listener only forwards connectivity changes to EmptyUtil. The host must be a
        // MainActivity, as every cast in this class assumes.
        final MainActivity activity = (MainActivity) getActivity();
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean isConnected) {
                EmptyUtil.checkNetworkStatus(activity, isConnected);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // While attached the toolbar switches to up navigation and hides search; onDetach reverses
        // both.
        super.onAttach(context);
        Log.d("vpcdebug", "DetailPageFragment.onAttach: this=" + this);
        ((MainActivity) getActivity()).showHomeAsUp(true);
        ((MainActivity) getActivity()).hideSearchView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("vpcdebug", "DetailPageFragment.onDetach: this=" + this);
        ((MainActivity) getActivity()).showHomeAsUp(false);
        ((MainActivity) getActivity()).showSearchView(true);
    }

    @Override
    public void onResume() {
        // Requires setContent to have been called: the title, the banner and every load below read
        // mContent without a null check.
        super.onResume();
        Log.d("vpcdebug", "DetailPageFragment.onResume: this=" + this);
        ((MainActivity) getActivity()).setBannerView(mBannerView);
        ((MainActivity) getActivity()).setToolbarTitle(mContent.getApps().get(0).getTitle().get(0), false);
        ((MainActivity) getActivity()).setMenuFlag(0);

        // getData starts five independent asynchronous loads on every resume; their callbacks only
        // fill fields and request a refresh.
        getData();

        // Bi usage tracking.
        BiWrapper.send(getContext(), new BiUserActionData(this));
        // The banner is filled after the activity has taken it, with the listener that opens the
        // media viewer.
        mBannerView.init(mContent, mBannerClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("vpcdebug", "DetailPageFragment.onPause: this=" + this);
        // Cancels requests made with either option set, so callbacks from getData and getPrice
        // stop arriving while the page is paused.
        RequestManager.getInstance(getContext()).cancelRequests(mRequestOptions);
        RequestManager.getInstance(getContext()).cancelRequests(mRequestOptionsPrice);
    }

    private void initItemData() {
        // Rows in display order: 0 banner, 1 rating, 2 text info, 3 room scale, 4 own review
        // header, 5 and 6 another user's review, 7 release note. updateAppReviews inserts
        // ITEM_REVIEW_DESC at position 5 and may remove the pair at 5 and 6, so it relies on this
        // order.
        mItemData.add(new ItemData(ITEM_BANNER, R.layout.detail_info_one));
        mItemData.add(new ItemData(ITEM_RATING, R.layout.detail_info_two));
        mItemData.add(new ItemData(ITEM_TEXTINFO, R.layout.detail_info_more_three));
        mItemData.add(new ItemData(ITEM_ROOM_SCALE, R.layout.detail_info_play_four));
        mItemData.add(new ItemData(ITEM_REVIEW, R.layout.detail_info_user_five));
        mItemData.add(new ItemData(ITEM_REVIEW_ONLY_TITLE, R.layout.detail_info_user_five));
        mItemData.add(new ItemData(ITEM_REVIEW_ONLY_DESC, R.layout.detail_info_more_three));
        mItemData.add(new ItemData(ITEM_RELEASE_NOTE, R.layout.detail_info_card));
    }

    private int getIndexByType(int type) {
        // Linear scan returning the position of the first row with that type, or -1 when none
        // exists; the list has at most nine rows.
        if (mItemData != null) {
            int size = mItemData.size();
            for (int i = 0; i < size; i++) {
                if (mItemData.get(i).type == type)
                    return i;
            }
        }
        return -1;
    }

    // Payment related
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // Request code 36 is handled as the end of a card purchase, as its logs say; -1 is
        // Activity.RESULT_OK and any other result is recorded as cancelled.
        if (36 == requestCode) {
            if (-1 == resultCode) {
                Log.d(TAG, "onActivityResult: user completed the purchase process. check if success.");

                BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                        "non-free", "success",
                        "creditCard", this, mPriceForBi));

                // The purchase is confirmed by polling: mCheckPurchaseResult queries the app state
                // until it reports 2 or until ten seconds from now have passed.
                mCheckPurchaseTimeout = System.currentTimeMillis() + 10000;
                ((MainActivity) getActivity()).mHandler.post(mCheckPurchaseResult);
                // Type 0 content with the reminder preference still on shows the content-ready
                // dialog, which runs the PIN check when closed; every other case goes straight to
                // the PIN check.
                Boolean showContentReady = checkNeedShowContentReadyDialog();
                if (mContent != null) {
                    if (mContent.getType() == 0 && showContentReady) {
                        showContentReadyDialog(true);
                    } else {
                        Log.d(TAG, "[onActivityResult] Going to check pin, type=" + mContent.getType() + ", cReady=" + showContentReady);
                        checkNeedSetupPIN();
                    }
                }
            } else {
                BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                        "non-free", "cancel",
                        "creditCard", this, mPriceForBi));

                Log.d(TAG, "onActivityResult: user did NOT complete the purchase. ignore.");
            }
        } else if (REQ_SSO_FOR_PIN == requestCode) {
            switch (resultCode) {
                case -1:
                    String uuid = null, token = null;
                    if (data != null) {
                        uuid = data.getStringExtra("SSO_UUID");
                        token = data.getStringExtra("SSO_TOKEN");
                    }
                    // A missing uuid, which includes a null data intent, is reported as an SSO
                    // failure.
                    if (TextUtils.isEmpty(uuid)) {
                        VpcCommonUtils.showToast(this, R.string.msg_pin_sso_failed);
                    } else {
                        verifyUUID(token, uuid);
                    }
                    break;
                // Activity.RESULT_CANCELED; other result codes fall through with no action.
                case 0:
                    Log.d(TAG, "[onActivityResult] Can not change PIN due to authentication canceled");
                    VpcCommonUtils.showToast(this, R.string.msg_pin_sso_failed);
                    break;
            }
        } else if (requestCode == VERIFY_REAL_NAME) {
            // view is stored by restrictDoRating before the real-name check, so after registration
            // succeeds the review dialog reopens for the same button; -1 is Activity.RESULT_OK.
            if (resultCode == -1 && view != null) {
                mAddOrUpdateUserReviewListener.onClick(view);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the real-name registration activity started by verifyRealNameRegistration.
     */
    private static final int VERIFY_REAL_NAME = 1000;

    // Pin code related
    private void checkNeedSetupPIN() {
        // Two nested checks: the PIN prompt appears only when one-click payment is supported and
        // no PIN is set yet, and failures only log. The isAdded check keeps a late answer from
        // opening a dialog after the fragment left its activity.
        final PaymentFacade payment = (PaymentFacade) FacadeManager.get(getContext(), 2);
        payment.isSupportOneClick(new IOneClickCallBack() {
            @Override
            public void onSuccess(boolean support) {
                if (support) {
                    payment.checkHasPinCodeSet(getContext(), new ICheckPinCodeSetCallback() {
                        @Override
                        public void onSuccess(boolean isSet) {
                            Log.d(TAG, "[checkNeedSetupPIN] pin set=" + isSet);
                            if (!isSet && getThisFragment() != null && getThisFragment().isAdded())
                                showSetupPINDialog();
                        }

                        @Override
                        public void onFailure(FailureResponse failure) {
                            Log.d(TAG, "[checkNeedSetupPIN] Check PIN failed: " + failure.toString());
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
     * The uuid returned by SSO must equal the id of the currently signed-in profile; only then
     * does the PIN dialog open in mPINState, otherwise a failure toast is shown.
     */
    private void verifyUUID(final String token, @NonNull final String uuid) {
        AccountFacade facade = (AccountFacade) FacadeManager.get(getContext(), 0);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        facade.getUserProfile(options, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                String anotherUUID = profile.getId();
                if (uuid.equals(anotherUUID))
                    setPinCode(token, mPINState);
                else {
                    Log.d(TAG, "[verifyUUID] UUID not the same, maybe not the same user");
                    VpcCommonUtils.showToast(getThisFragment(), R.string.msg_pin_sso_failed);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "[verifyUUID] Failed while verifying user: ", throwable);
                VpcCommonUtils.showToast(getThisFragment(), R.string.msg_pin_sso_failed);
            }
        });
    }

    private void setPinCode(final String token, PINCodeDialog.PINState state) {
        // Only a verified PIN entry goes on to the server; reset-from-locked and cancel do nothing
        // in this dialog.
        PINCodeDialog dialog = new PINCodeDialog(getActivity(), state, new PINCodeDialog.OnPINVerifiedListener() {
            @Override
            public void onVerifiedOk(String enteredPIN) {
                requestSetPINCode(token, enteredPIN);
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

    private void requestSetPINCode(String token, String pin) {
        PaymentFacade payment = (PaymentFacade) FacadeManager.get(getContext(), 2);
        // isSet picks the saved or not-saved toast; a request failure logs its throwable and shows
        // the no-server toast instead.
        payment.setPinCode(token, getContext().getApplicationContext(), pin, new IPaymentHasPinCodeSetCallback() {
            @Override
            public void onSuccess(boolean isSet) {
                Log.d(TAG, "[onSuccess] Set pin code result = " + isSet);
                VpcCommonUtils.showToast(getThisFragment(), isSet ? R.string.msg_pin_saved : R.string.msg_pin_not_saved);
            }

            @Override
            public void onFailure(FailureResponse failureResponse) {
                String message = failureResponse.toString();
                Throwable throwable = failureResponse.getThrowable();
                Log.d(TAG, message, throwable);
                VpcCommonUtils.showToast(getThisFragment(), R.string.msg_no_server);
            }
        });
    }

    /**
     * Loads the wallet balance at Immediate priority and offers a split between wallet and card in
     * PartialPayDialog before calling buyProduct.
     */
    private void checkUserWalletBalance() {
        PaymentFacade payment = (PaymentFacade) FacadeManager.get(getContext(), 2);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        payment.getUserWalletBalance(options, new IUserWalletBalanceCallback() {
            @Override
            public void onSuccess(WalletBalance balance) {
                // Without a price the dialog has nothing to split, so this path reuses onFailure,
                // which also restores the purchase listener.
                if (mMarketPrice == null) {
                    onFailure(new Throwable("Can not get price"));
                } else {
                    // The balance is turned into a BigDecimal with VpcConfigs.getPriceInst so
                    // PartialPayDialog can compare it with the market price.
                    BigDecimal decBalance = VpcConfigs.getPriceInst(balance.getBalance());
                    BigDecimal decPrice = mMarketPrice.getPrice();
                    String title = "";
                    if (mContent != null && mContent.getTitle().size() > 0)
                        title = mContent.getTitle().get(0);
                    // The dialog reports whether the wallet was used and how much was paid;
                    // cancelling it only puts the purchase listener back.
                    PartialPayDialog dlg = new PartialPayDialog(getContext(), mPhoto.getDrawable(), title, decPrice, decBalance,
                        new PartialPayDialog.OnPurchaseButtonClickListener() {
                            @Override
                            public void onPurchaseButtonClick(AlertDialog dialog, boolean useWallet, BigDecimal paid) {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                // 1 pays from the wallet, 0 by credit card
                                int method = useWallet ? 1 : 0;
                                buyProduct(method, paid);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPositiveButton.setOnClickListener(mPurchaseClickListener);
                            }
                        }, null);
                    dlg.show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "[checkUserWalletBalance] fail", throwable);
                VpcCommonUtils.showToast(getThisFragment(), R.string.msg_no_server);
                mPositiveButton.setOnClickListener(mPurchaseClickListener);
            }
        });
    }

    private void buyProduct(final int method, final BigDecimal actualPaid) {
        // Sends the buy click with a free or non-free label; paid items carry mPriceForBi.
        if(mContent.getApps().get(0).isFree()){
            BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                    "buy", this, "free", null));
        }else{
            BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                    "buy", this, "non-free", mPriceForBi));
        }
        final String purchased = VpcCommonUtils.getString(getThisFragment(), R.string.purchased);
        final PaymentFacade pay = (PaymentFacade) FacadeManager.get(getContext(), 2);
        // Offer id, product id, product meta id and payment method all come from mContent's first
        // entries, so those lists must not be empty.
        final PaymentPurchaseParams params = new PaymentPurchaseParams(getContext().getApplicationContext());
        params.setOfferID(mContent.getOfferID().get(0));
        params.setProductID(mContent.getID());
        params.setProdMetaId(mContent.getApps().get(0).getProdMetaId());
        params.setPaymentMethod(method);
        // Free type-1 apps get beforePurchase here and afterPurchase in onSuccess and in onFailure
        // alike.
        if (mContent.getApps().get(0).isFree() && mContent.getType() == 1) {
            PackageHelper.getInstance(mContext).beforePurchase(mContent.getApps().get(0).getPackageName(), mIProgressStateCallback);
        }
        // Two callbacks go to doPurchase: the payment result, and a PIN asker that shows the PIN
        // dialog whenever the payment needs one.
        pay.doPurchase(getThisFragment(), params, true,
                new IPaymentCallback() {
                    @Override
                    public void onSuccess(PaymentOfferResponse response) {
                        // A null mContent ends the callback with only a log line.
                        if (mContent == null) {
                            Log.e(TAG, "[doPurchase] Successfully, but mContent=" + mContent);
                            return;
                        }
                        boolean free = mContent.getApps().get(0).isFree();
                        // A paid item whose market price is exactly 0 is handled as free from here
                        // on; a price of 0.00 gives 0.0 as a double and counts.
                        boolean deductionFree = mMarketPrice != null && mMarketPrice.getPrice().doubleValue() == 0;
                        // A wallet purchase that returns no offer response counts as complete
                        // here; any other paid result only logs, and the remaining steps are left
                        // to onActivityResult.
                        boolean fromWallet = 1 == method && response == null;
                        double paid = actualPaid.doubleValue();
                        Log.d(TAG, "[doPurchase] Successfully method=[" + method + "], resp=" + response + ", free=" + free + ", deductionFree=" + deductionFree + ", paid=" + paid + ", mMarketPrice=" + mMarketPrice);

                        if (deductionFree || free) {
                            free = true;
                        }
                        if (free && mContent.getType() == 1) {
                            PackageHelper.getInstance(mContext).afterPurchase(mContent.getApps().get(0).getPackageName());
                        }

                        if (!free && !fromWallet) {
                            Log.d(TAG, "onSuccess: continue to purchase activity.");
                        } else {
                            if (free) {
                                BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                        "free", "success",
                                        "none", DetailPageFragment.this, null));
                            } else if (fromWallet) {
                                BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                        "non-free", "success",
                                        "wallet", DetailPageFragment.this, mPriceForBi));
                            }
                            // Type 0 content is not downloaded: the button reads purchased, the
                            // state is refreshed and the content-ready dialog or the PIN check
                            // follows. Other types start download and install below.
                            if (mContent.getType() == 0) {

                                if (free)
                                    Log.d(TAG, "onSuccess: this is a free Vive app, show Purchased");
                                mPositiveButton.setText(purchased);
                                getAppState();
                                // Example: a free item with the preference still on shows the
                                // dialog with checkPin false; a paid wallet purchase shows it with
                                // checkPin true, so the PIN check runs when it closes.
                                if (checkNeedShowContentReadyDialog()) {
                                    showContentReadyDialog(!free);
                                } else if (!free) {
                                    checkNeedSetupPIN();
                                }
                            } else {
                                // Only paid wallet purchases lead to the PIN check for
                                // downloadable content.
                                if (fromWallet && !free) {
                                    checkNeedSetupPIN();
                                }
                                // purchase/satus success
                                PackageHelper ph = PackageHelper.getInstance(mContext);
                                Log.d(TAG, "onSuccess: start to download !");
                                if (free) {
                                    BiWrapper.send(getContext(), new BiPurchaseData("download",
                                            "free", "start",
                                            "none", DetailPageFragment.this, null));
                                } else if (fromWallet) {
                                    BiWrapper.send(getContext(), new BiPurchaseData("download",
                                            "non-free", "start",
                                            "none", DetailPageFragment.this, null));
                                }
                                // Download progress then flows into mIProgressStateCallback, which
                                // redraws the banner.
                                ph.preDownloadAndInstall(getThisFragment(), mContent, mIProgressStateCallback);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.d(TAG, "[buyProduct] failed on purchasing", throwable);
                        // The analytics event records free or paid and, for paid items, the
                        // payment method; free type-1 apps also get afterPurchase to match the
                        // earlier beforePurchase.
                        if (mContent.getApps().get(0).isFree()) {
                            BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                    "free", "failure",
                                    "none", DetailPageFragment.this, null));
                            if (mContent.getType() == 1) {
                                PackageHelper.getInstance(mContext).afterPurchase(mContent.getApps().get(0).getPackageName());
                            }
                        } else {
                            if (method == 1) {
                                BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                        "non-free", "failure",
                                        "wallet", DetailPageFragment.this, mPriceForBi));
                            } else {
                                BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                        "non-free", "failure",
                                        "creditCard", DetailPageFragment.this, mPriceForBi));
                            }
                        }
                        // Every failure puts the purchase listener back so the user can retry.
                        mPositiveButton.setOnClickListener(mPurchaseClickListener);
                    }
                },
                new IOnAskPINCodeCallback() {
                    @Override
                    public void onAskPINCode(int retry, boolean locked, final IOnAskPINCodeCallback cb) {
                        // Shows the PIN dialog in Purchase mode with the lock state and remaining
                        // retries, and forwards the entered PIN or the cancel to the cb it was
                        // given.
                        final PINCodeDialog dialog = new PINCodeDialog(getActivity(), PINCodeDialog.PINState.Purchase, locked, retry, new PINCodeDialog.OnPINVerifiedListener() {
                            @Override
                            public void onVerifiedOk(String enteredPIN) {
                                cb.onPINCodeHasEntered(enteredPIN);
                            }

                            @Override
                            public void onResetPINFromLocked() {
                                // Reset from a locked PIN leaves the purchase and goes through
                                // SSO; onActivityResult then opens the PIN dialog in Reset mode.
                                mPINState = PINCodeDialog.PINState.Reset;
                                Intent intent = new Intent(getActivity(), HtcWebSSOActivity.class);
                                startActivityForResult(intent, REQ_SSO_FOR_PIN);
                            }

                            @Override
                            public void onCancel() {
                                cb.onPINCodeCanceled();
                            }
                        });
                        dialog.show();
                    }

                    // Both callbacks on this object stay empty; it only acts as the asker, and
                    // entered PINs go to the cb passed into onAskPINCode.
                    @Override
                    public void onPINCodeHasEntered(String pin) {

                    }

                    @Override
                    public void onPINCodeCanceled() {

                    }
                }
        );
    }

    private void notifyDataSetChanged() {
        // Debounces refreshes: each call cancels the pending one and schedules a new one 500 ms
        // later, so loads finishing within half a second cause a single rebind. When the fragment
        // is not visible the pending refresh is cancelled and none is scheduled.
        handler.removeCallbacks(notifyDataRunnable);
        if (this.isVisible())
            handler.postDelayed(notifyDataRunnable, 500);
    }

    private void getRating() {
        // Callbacks can arrive after detach; without a context no request is made.
        if (getContext() == null) {
            return;
        }
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        SocialFilter filter = SocialFilter.create();
        filter.setCountryCode(VpcConfigs.getCountryCode(getContext()));
        filter.setAppId(mContent.getApps().get(0).getID());
        social.getAppOverview(filter, mRequestOptions, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
                if (response != null) {
                    // Rounds to one decimal with Math.rint, which rounds halves to even. Example:
                    // 4.26 becomes 42.6, then 43, then 4.3; 4.25 becomes 42.5, then 42, then 4.2.
                    mRating = String.valueOf(Math.rint(response.getAppOverview().get(0).getRating() * 10) / 10);
                    mRatingCount = String.valueOf(response.getAppOverview().get(0).getReviewCount());
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable err) {
            }
        });
    }

    private void getRatingFromContent() {
        if (getContext() == null) {
            return;
        }
        // -1 in either the rating or the count marks them as missing, and the social service is
        // asked instead.
        if (mContent.getApps().get(0).getRating() != -1 && mContent.getApps().get(0).getRatingCount() != -1) {
            mRating = String.valueOf(Math.rint(mContent.getApps().get(0).getRating() * 10) / 10);
            mRatingCount = String.valueOf(mContent.getApps().get(0).getRatingCount());
            notifyDataSetChanged();
        } else {
            getRating();
        }
    }

    private void getPrice() {
        // Free items need no price lookup.
        if (mContent.getApps().get(0).isFree()) {
            return;
        }
        MarketFacade market = (MarketFacade) FacadeManager.get(getContext(), 7);
        market.getPricesByProductMetdIds(new String[]{mContent.getApps().get(0).getProdMetaId()}, mRequestOptionsPrice, new IMarketPriceCallback() {
            @Override
            public void onSuccess(MarketPriceResponse marketPriceResponse) {
                // Only the product whose meta id matches this app is used; if none matches, price,
                // button and analytics price stay as they were.
                for (ProductPrice productPrice : marketPriceResponse.getProductPrices()) {
                    if (mContent.getApps().get(0).getProdMetaId().equals(productPrice.getProductMetaId())) {
                        MarketPrice price = productPrice.getSmartPrice();
                        mPriceForBi = price.getPrice().doubleValue();
                        mMarketPrice = price;
                        Log.d(TAG, "[getPrice] Content=" + mContent.getID() + ", price=" + price.getPrice().doubleValue() + ", ori=" + price.getOriginPrice().doubleValue());
                        CommonUtil.setPriceWithVAT(getActivity().getApplicationContext(), mContent, mPositiveButton, null, mVATLabel, mDisCount, true);
                        }
                    }
                }

            @Override
            public void onFailure(Throwable throwable, int status, String detail) {
                // Without a price the buy button is hidden.
                mPositiveButton.setVisibility(View.GONE);
            }
            });
        }

    private void getPriceFromContent() {
        // Uses the price embedded in the content when present and otherwise falls back to a
        // network lookup; free items are skipped.
        if (!mContent.getApps().get(0).isFree()) {
            if (mContent.getApps().get(0).getMarketPrice() == null) {
                getPrice();
            } else   {
                mMarketPrice = mContent.getApps().get(0).getMarketPrice();
                mPriceForBi = mContent.getApps().get(0).getMarketPrice().getPrice().doubleValue();
                // The display helper takes float amounts and the preformatted strings for the
                // current and original price.
                float fPrice = mMarketPrice.getPrice().floatValue();
                float fOriPrice = mMarketPrice.getOriginPrice().floatValue();
                String strPrice = mMarketPrice.getPriceForDisplay();
                String strOriPrice = mMarketPrice.getOriginPriceForDisplay();
                String strDisCount = mContent.getApps().get(0).getProductString();
                CommonUtil.showPriceView(getActivity().getApplicationContext(), fPrice,
                        fOriPrice,
                        strPrice,
                        strOriPrice,
                        strDisCount, mPositiveButton, mDisCount, true);
            }
        }
    }

    private void checkBookmark() {
        // Loads the user's bookmarked apps for this country and content type and checks whether
        // this app's id is among them.
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        SocialFilter filter = SocialFilter.create();
        filter.setCountryCode(VpcConfigs.getCountryCode(getContext()));
        filter.setAppType(mContent.getType());
        social.getUserFavApps(getContext(), filter, mRequestOptions, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
                if (response != null) {
                    List<String> idList = new ArrayList<>();
                    for (FavApp app : response.getUserFavApps()) {
                        idList.add(app.getAppId());
                    }
                    // Set only on success, so after a failed request the bookmark icon stays
                    // invisible.
                    mHasCheckBookmark = true;
                    if (idList.contains(mContent.getApps().get(0).getID())) {
                        mIsBookmarked = true;
                    } else {
                        mIsBookmarked = false;
                    }
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable err) {
            }
        });
    }

    private void removeBookmark() {
        // The server result is ignored; the bookmark click handler flips the icon and
        // mIsBookmarked right after starting this call without waiting for an answer.
        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                "removebookmark", this, null, null));
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        SocialFilter filter = SocialFilter.create();
        filter.setCountryCode(VpcConfigs.getCountryCode(getContext()));
        filter.setAppId(mContent.getApps().get(0).getID());
        filter.setAppType(mContent.getType());
        RequestOptions options = RequestManager.createOptions(null, null);
        social.removeUserFavApp(getContext(), filter, options, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
            }

            @Override
            public void onFailure(Throwable err) {
            }
        });
    }

    private void addBookmark() {
        // Mirror of removeBookmark, with the same country, app id and type filter and no handling
        // of the result.
        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                "addbookmark", this, null, null));
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        SocialFilter filter = SocialFilter.create();
        filter.setCountryCode(VpcConfigs.getCountryCode(getContext()));
        filter.setAppId(mContent.getApps().get(0).getID());
        filter.setAppType(mContent.getType());
        RequestOptions options = RequestManager.createOptions(null, null);
        social.addUserFavApp(getContext(), filter, options, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
            }

            @Override
            public void onFailure(Throwable err) {
            }
        });
    }

    /**
     * Tag for getData's requests, which onPause cancels; mRequestOptionsPrice does the same for
     * price lookups.
     */
    private RequestOptions mRequestOptions;
    private RequestOptions mRequestOptionsPrice;

    private void updateAppReviews() {
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        SocialFilter filter = SocialFilter.create();
        // Asks for at most two reviews, enough to find one not written by the owner even when the
        // owner's review is among them.
        filter.setCountryCode(VpcConfigs.getCountryCode(getContext())).setAppId(mContent.getApps().get(0).getID()).setLimit(2);
        social.getAppReviews(getContext(), filter, mRequestOptions, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
                if (response != null) {
                    mOwnerReview = response.getOwnerReview();
                    // The owner's description row exists exactly when an owner review exists.
                    if (mOwnerReview != null && getIndexByType(ITEM_REVIEW_DESC) == -1) {
                        // Position 5 is right after the ITEM_REVIEW header at 4, which the fixed
                        // rows before it keep in place; removal below uses the same position
                        // through List.remove(int).
                        mItemData.add(ITEM_REVIEW_DESC, new ItemData(ITEM_REVIEW_DESC, R.layout.detail_info_more_three));
                        mRecyclerView.getAdapter().notifyItemInserted(ITEM_REVIEW_DESC);
                    } else if (mOwnerReview == null && getIndexByType(ITEM_REVIEW_DESC) != -1) {
                        mItemData.remove(ITEM_REVIEW_DESC);
                        mRecyclerView.getAdapter().notifyItemRemoved(ITEM_REVIEW_DESC);
                    }

                    // Takes the first review whose id differs from the owner's; with no owner
                    // review the comparison is against null, so the first review is taken.
                    mNonOwnerReview = null;
                    List<Review> appReviews = response.getAllReviews();
                    if (appReviews != null && appReviews.size() > 0) {
                        int size = appReviews.size();
                        for (int i = 0; i < size; i++) {
                            Review review = appReviews.get(i);
                            String ownerReviewId = mOwnerReview != null ? mOwnerReview.getReviewId() : null;
                            if (!review.getReviewId().equals(ownerReviewId)) {
                                mNonOwnerReview = review;
                                break;
                            }
                        }
                    }

                    // The other-user title and description rows are added or removed as a pair.
                    // Example: with neither review, title at 5 and description at 6 are removed,
                    // the description having moved to 5 after the first removal, and positions 5
                    // to 6 are reported.
                    if (mNonOwnerReview != null && getIndexByType(ITEM_REVIEW_ONLY_TITLE) == -1 && getIndexByType(ITEM_REVIEW_ONLY_DESC) == -1) {
                        // The pair goes after the owner description when it exists, otherwise at
                        // position 5.
                        int insertPos = getIndexByType(ITEM_REVIEW_DESC) != -1 ? (getIndexByType(ITEM_REVIEW_DESC) + 1) : ITEM_REVIEW_DESC;
                        mItemData.add(insertPos, new ItemData(ITEM_REVIEW_ONLY_TITLE, R.layout.detail_info_user_five));
                        mItemData.add(insertPos + 1, new ItemData(ITEM_REVIEW_ONLY_DESC, R.layout.detail_info_more_three));
                        mRecyclerView.getAdapter().notifyItemRangeInserted(insertPos, 2);
                    } else if (mNonOwnerReview == null && getIndexByType(ITEM_REVIEW_ONLY_TITLE) != -1 && getIndexByType(ITEM_REVIEW_ONLY_DESC) != -1) {
                        int removePos = getIndexByType(ITEM_REVIEW_ONLY_TITLE);
                        mItemData.remove(removePos);
                        mItemData.remove(getIndexByType(ITEM_REVIEW_ONLY_DESC));
                        mRecyclerView.getAdapter().notifyItemRangeRemoved(removePos, 2);
                    }
                    // Reloads the rating from the social service after each successful review
                    // load, even when the content carried its own rating.
                    getRating();
                }
            }

            @Override
            public void onFailure(Throwable err) {
                handleNetworkError(err);
            }
        });
    }

    private void getOwnerProfile() {
        // Signed-out users skip the request, leaving mOwnerProfile null and the owner's name and
        // picture blank.
        AccountFacade acc = (AccountFacade) FacadeManager.get(getContext(), 0);
        if (acc.hasSignedIn(getContext())) {
            acc.getUserProfile(mRequestOptions, new IUserProfileCallback() {
                @Override
                public void onSuccess(UserProfile profile) {
                    if (profile != null) {
                        mOwnerProfile = profile;
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    handleNetworkError(throwable);
                }
            });
        }
    }

    private void addUserReview(int rating, String msg) {
        // The same call serves new reviews and edits; the filter carries country, app id, version
        // name, message and an integer rating, and success reloads the review rows.
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        SocialFilter filter = SocialFilter.create();
        filter.setCountryCode(VpcConfigs.getCountryCode(getContext())).setAppId(mContent.getApps().get(0).getID()).setAppVersion(mContent.getApps().get(0).getVersionName())
                .setMessage(msg).setRating(rating);
        social.addUserReview(getContext(), filter, mRequestOptions, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
                if (response != null) {
                    updateAppReviews();
                }
            }

            @Override
            public void onFailure(Throwable err) {
                handleNetworkError(err);
            }
        });
    }

    private void deleteUserReview() {
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        VpcApplication application = (VpcApplication) getActivity().getApplication();
        SocialFilter filter = SocialFilter.create();
        // Nothing is sent without an owner review to delete, and failures are silent.
        if (mOwnerReview != null) {
            filter.setReviewId(mOwnerReview.getReviewId());
            social.deleteUserReview(getContext(), filter, mRequestOptions, new ISocialCallback() {
                @Override
                public void onSuccess(SocialResponse response) {
                    if (response != null) {
                        updateAppReviews();
                    }
                }

                @Override
                public void onFailure(Throwable err) {
                }
            });
        }
    }

    private void updateTitle(final TextView title) {
        // The title's own text is a format string whose placeholder receives first name, space,
        // last name. The title stays invisible until the name is known; a failed lookup fills the
        // placeholder with an empty string.
        if (title == null) {
            Log.d(TAG, "[updateTitle] No title text view");
            return;
        }
        title.setVisibility(View.INVISIBLE);
        if (mOwnerProfile != null) {
            // A cached profile from getOwnerProfile avoids a second request.
            title.setText(String.format(title.getText().toString(), mOwnerProfile.getFirstName() + " " + mOwnerProfile.getLastName()));
            title.setVisibility(View.VISIBLE);
        } else {
            AccountFacade facade = (AccountFacade) FacadeManager.get(getContext(), 0);
            RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Normal);
            facade.getUserProfile(options, new IUserProfileCallback() {
                @Override
                public void onSuccess(UserProfile profile) {
                    String name = profile.getFirstName() + " " + profile.getLastName();
                    title.setText(String.format(title.getText().toString(), name));
                    title.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.d(TAG, "[updateTitle] Can not get user name", throwable);
                    title.setText(String.format(title.getText().toString(), ""));
                    title.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setContent(CmsContent content) {

        // Replaces mContent only when the new content differs by equals, keeping mAppType in step.
        // Must run before the fragment resumes, since onResume and row binding read mContent
        // without null checks.
        if(mContent == null || !mContent.equals(content)) {
            mContent = content;
            mAppType = getAppType();
        }
    }

    private void getData() {
        // Rating, bookmark state, owner profile, reviews and package state are requested in this
        // order but finish in any order.
        getRatingFromContent();
        checkBookmark();
        getOwnerProfile();
        updateAppReviews();
        getAppState();
    }

    private Integer getAppType() {
        // Reads mContent's type, so mContent must be set; callers compare the boxed value with
        // ints and with an enum ordinal, which unboxes it.
        Integer type = mContent.getType();
        return type;
    }

    public void getAppState() {
        Log.d("vpcdebug", "DetailPageFragment.getAppState: asking for app state");
        final PackageHelper ph = PackageHelper.getInstance(mContext);
        // Asks PackageHelper for the package state of mContent and redraws through the debounced
        // refresh.
        if(ph != null)
            ph.getAppState(mContent, new IQueryStateCallback() {
            @Override public void onSuccess(int result) {
                mAppState = result;
                Log.d("vpcdebug", "DetailPageFragment.getAppState: got app state successfully. result=" + result);
                notifyDataSetChanged();
            }
            @Override public void onFailure(Throwable throwable) {
                // On failure the state falls back to 0, which makes updateAppState hide both
                // buttons.
                mAppState = 0;
                Log.d("vpcdebug", "DetailPageFragment.getAppState: failed to get app state");
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Maps mAppState to the action buttons. It runs while binding the banner row, so every refresh
     * reapplies them; states that can still progress also register mIProgressStateCallback so
     * downloads and installs keep updating the banner.
     */
    private void updateAppState() {
        final PackageHelper ph = PackageHelper.getInstance(mContext);
        final String packageName = mContent.getApps().get(0).getPackageName();
        final String dofree = VpcCommonUtils.getString(getThisFragment(), R.string.free);
        final String paid = VpcCommonUtils.getString(getThisFragment(), R.string.purchased);
        final String subscript = VpcCommonUtils.getString(getThisFragment(), R.string.app_subscribed);
        final String download = VpcCommonUtils.getString(getThisFragment(), R.string.download);
        final String install = VpcCommonUtils.getString(getThisFragment(), R.string.install);
        final String enable = VpcCommonUtils.getString(getThisFragment(), R.string.enable);
        final String update = VpcCommonUtils.getString(getThisFragment(), R.string.update);
        final String open = VpcCommonUtils.getString(getThisFragment(), R.string.open);
        final String installing = VpcCommonUtils.getString(getThisFragment(), R.string.installing);
        Log.d("vpcdebug", "DetailPageFragment.updateAppState: appState=" + mAppState);
        switch (mAppState) {
            // State 0 hides both buttons, clears their listeners and hides the progress bar and
            // VAT label.
            case 0:
                mPositiveButton.setVisibility(View.INVISIBLE);
                mPositiveButton.setOnClickListener(null);
                mNegativeButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setOnClickListener(null);
                mProgressBar.setVisibility(View.GONE);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            // Purchasable state: the button shows free, the embedded price, or a price filled in
            // later by getPrice. The purchase listener is attached in every sub-case, even when
            // the button is hidden.
            case 1:
                // Hides the button for game content of type 0 when CommonUtil.doNotShowViveGames()
                // is true and VpcConfigs.isChinaStore is false.
                if (CommonUtil.doNotShowViveGames() && mContent.getApps().get(0).isGame() && !VpcConfigs.isChinaStore(getContext()) && mContent.getType() == 0) {
                    mPositiveButton.setVisibility(View.INVISIBLE);
                } else {
                    if (mContent.getApps().get(0).isFree()) {
                        mPositiveButton.setText(dofree);
                        mPositiveButton.setVisibility(View.VISIBLE);
                    } else {
                        if (mContent.getApps().get(0).getMarketPrice() != null) {
                            getPriceFromContent();
                            float fPrice = mContent.getApps().get(0).getMarketPrice().getPrice().floatValue();
                            // The VAT label appears only for a non-zero price; at 0.00 it is left
                            // as it was.
                            if (mVATLabel != null && fPrice != 0)
                                CommonUtil.showVATLabel(true, mContext, mVATLabel);

                            mPositiveButton.setVisibility(View.VISIBLE);
                        } else {
                            getPrice();
                        }
                    }
                }
                mPositiveButton.setOnClickListener(mPurchaseClickListener);
                mNegativeButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setOnClickListener(null);
                break;
            // Owned states: for type 0 the button reads subscribed for 11 or purchased for 2 and
            // does nothing; other types offer a download through preDownloadAndInstall.
            case 2:
            case 11:
                if (mContent.getType() == 0) {
                    if (mAppState == 11) {
                        mPositiveButton.setText(subscript);
                    } else {
                        mPositiveButton.setText(paid);
                    }
                    mPositiveButton.setOnClickListener(null);
                } else {
                    mPositiveButton.setText(download);
                    mPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                    "download", DetailPageFragment.this, null, null));
                            ph.preDownloadAndInstall(getThisFragment(), mContent, mIProgressStateCallback);
                        }
                    });
                }
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setOnClickListener(null);
                mProgressBar.setVisibility(View.INVISIBLE);
                mLoad.setVisibility(View.INVISIBLE);
                mDisCount.setVisibility(View.INVISIBLE);
                // Registering the callback lets a download started elsewhere, such as by
                // mCheckPurchaseResult, keep updating this page.
                ph.setAppCallback(mContent, mIProgressStateCallback);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 3:
                // While downloading both buttons stay hidden; the progress callback draws the bar
                // and the size text.
                mPositiveButton.setText("DOWNLOADING(TODO)");
                mPositiveButton.setOnClickListener(null);
                mPositiveButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setOnClickListener(null);
                ph.setAppCallback(mContent, mIProgressStateCallback);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 4:
                // Install state: the tap starts the install with the shared progress callback,
                // which tracks it in the banner.
                mPositiveButton.setText(install);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                "install", DetailPageFragment.this, null, null));
                        ph.install(mContent, mIProgressStateCallback);
                    }
                });
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setOnClickListener(null);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 5:
                // Opens the system app-details settings screen for the package via the standard
                // APPLICATION_DETAILS_SETTINGS action and a package: URI; the negative button asks
                // before uninstalling.
                mPositiveButton.setText(enable);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                    }
                });
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMakeSureUninstallDialog();
                    }
                });
                mNegativeButton.setVisibility(View.VISIBLE);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 6:
                // Update state: starting the update hides the uninstall button at once, and
                // progress comes back through mIProgressStateCallback.
                mPositiveButton.setText(update);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                "update", DetailPageFragment.this, null, null));
                        ph.preDownloadAndInstall(getThisFragment(), mContent, mIProgressStateCallback);
                        mNegativeButton.setVisibility(View.INVISIBLE);
                    }
                });
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMakeSureUninstallDialog();
                    }
                });
                mNegativeButton.setVisibility(View.VISIBLE);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 7:
                // Installs with a local callback instead of mIProgressStateCallback, so the banner
                // does not follow this install; on state 4 with a uri it logs the click and calls
                // promptInstall when PackageHelper.hasInstallPermission returns false.
                mPositiveButton.setText(install);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ph.install(mContent, new IProgressStateCallback() {
                            @Override
                            public void onStateChanged(int newstate, int bytes_downloaded, int byte_total, Uri uri) {
                                if (4 == newstate && null != uri) {
                                    BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                            "installupdate", DetailPageFragment.this, null, null));
                                    boolean hasInstallPermission = PackageHelper.hasInstallPermission(mContext);
                                    if(!hasInstallPermission) {
                                        PackageHelper.promptInstall(mContext, uri);
                                    }
                                }
                            }
                            @Override
                            public void onComplete(int result) {
                                Log.d(TAG, "app installed");
                            }
                            @Override
                            public void onAbort(Throwable throwable) {
                                Log.d(TAG, "failed " + throwable);
                            }
                        });
                    }
                });
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMakeSureUninstallDialog();
                    }
                });
                mNegativeButton.setVisibility(View.VISIBLE);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 8:
                // getLaunchIntentForPackage returns null for packages without a launcher activity,
                // and the tap then does nothing. Here the negative button uninstalls directly,
                // without the confirmation dialog used in states 5 to 7.
                mPositiveButton.setText(open);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = PackageHelper.mPackageManager.getLaunchIntentForPackage(packageName);
                        if (intent != null)
                            startActivity(intent);
                    }
                });
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uninstall();
                    }
                });
                mNegativeButton.setVisibility(View.VISIBLE);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 9:
                // Installing state: the button shows the installing label with no action while
                // progress is tracked.
                mPositiveButton.setOnClickListener(null);
                mPositiveButton.setText(installing);
                mPositiveButton.setBackground(getContext().getDrawable(R.drawable.abc_btn_colored_material));
                mPositiveButton.setVisibility(View.VISIBLE);
                mNegativeButton.setVisibility(View.INVISIBLE);
                ph.setAppCallback(mContent, mIProgressStateCallback);
                CommonUtil.showVATLabel(false, mContext, mVATLabel);
                break;
            case 10:
                // Indeterminate progress with both buttons hidden; unlike the other states, the
                // VAT label is left as it is.
                mPositiveButton.setVisibility(View.INVISIBLE);
                mNegativeButton.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setIndeterminate(true);
                mLoad.setVisibility(View.VISIBLE);
                ph.setAppCallback(mContent, mIProgressStateCallback);
                break;
            default:
                break;
        }
    }

    private void uninstall() {
        // Logs the uninstall click and shows a toast only when PackageHelper reports completion;
        // progress and aborts are ignored.
        final PackageHelper ph = PackageHelper.getInstance(mContext);
        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                "uninstall", DetailPageFragment.this, null, null));
        ph.uninstall(mContext, mContent, new IProgressStateCallback() {
            @Override
            public void onStateChanged(int newstate, int bytes_downloaded, int byte_total, Uri uri) { }

            @Override
            public void onComplete(int result) {
                VpcCommonUtils.showToast(getThisFragment(), R.string.msg_uninstall_fished);
            }

            @Override
            public void onAbort(Throwable throwable) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("vpcdebug", "DetailPageFragment.onCreateView: this=" + this);
        // The whole page is one vertical RecyclerView; setOrientation(1) is
        // LinearLayoutManager.VERTICAL.
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.setBackgroundResource(R.color.colorPrimaryLight);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(1);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        DetailAdapter detailAdapter = new DetailAdapter();
        mRecyclerView.setAdapter(detailAdapter);
        // The banner is inflated without being attached; onResume hands it to the activity and
        // fills it.
        mBannerView = (BannerView) inflater.inflate(R.layout.layout_banner, container, false);
        return mRecyclerView;
    }

    private void verifyRealNameRegistration(final View v) {
        ((MainActivity) getActivity()).ShowLoadingProgress();
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        final HtcAccountManager manager = HtcAccountManagerCreator.get().create(getActivity());
        SocialFacade.getInstance(getActivity()).VerifyRealName(getActivity(), options, new IVerifyCallback() {
            @Override
            public void OnSuccess(VerifyResonse response) {
                ((MainActivity) getActivity()).DismissLoadingProgress();
                if (response != null) {
                    boolean isVerify = response.isVerified();
                    Log.d("realnamecheck", "isverify = " + isVerify);
                    // Verified users get the review dialog at once; others are sent to real-name
                    // registration, whose result comes back under VERIFY_REAL_NAME.
                    if (isVerify) {
                        mAddOrUpdateUserReviewListener.onClick(v);
                    } else {
                        manager.getRealNameRegisterIntent();
                        startActivityForResult(manager.getRealNameRegisterIntent(), VERIFY_REAL_NAME);
                    }
                }
            }

            @Override
            public void onFailure(Throwable err) {
                ((MainActivity) getActivity()).DismissLoadingProgress();
                VpcCommonUtils.showToast(getThisFragment(), R.string.msg_no_server);
            }
        });
    }

    /**
     * Opens the rating dialog. The clicked view's id picks the mode: do_edit pre-fills from the
     * owner's review widgets and offers save and delete, any other view opens an empty dialog with
     * submit.
     */
    View.OnClickListener mAddOrUpdateUserReviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.detail_rate_dialog, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(view).create();
            final EditText editText = (EditText) view.findViewById(R.id.text);
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.likeratingBar);
            final TextView title = (TextView) view.findViewById(R.id.rate_dialog_title);
            // The dialog title is filled asynchronously with the user's name.
            updateTitle(title);

            TextView submit = (TextView) view.findViewById(R.id.submit);
            TextView save = (TextView) view.findViewById(R.id.save);
            TextView delete = (TextView) view.findViewById(R.id.delete);
            alertDialog.show();
            BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                    "showreviewdb", DetailPageFragment.this, null, null));

            // Editing copies text and stars from the owner review widgets, so those rows must
            // already be bound.
            if (v.getId() == R.id.do_edit) {
                editText.setText(mOwnerReviewDesc.getText());
                ratingBar.setRating(mOwnerReviewRating.getRating());
                submit.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                "savereview", DetailPageFragment.this, null, null));
                        // The star value is truncated, so 3.5 stars is sent as 3. updateAppReviews
                        // runs now and again once addUserReview succeeds.
                        addUserReview((int) ratingBar.getRating(), editText.getText().toString());
                        updateAppReviews();
                        alertDialog.dismiss();
                    }
                });
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                "deletereview", DetailPageFragment.this, null, null));
                        deleteUserReview();
                        alertDialog.dismiss();
                    }
                });
            } else {
                submit.setVisibility(View.VISIBLE);
                save.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BiWrapper.send(getContext(), new BiUserActionData("click", "button",
                                "submitreview", DetailPageFragment.this, null, null));
                        // Same request as save; only the analytics action label differs.
                        addUserReview((int) ratingBar.getRating(), editText.getText().toString());
                        updateAppReviews();
                        alertDialog.dismiss();
                    }
                });
            }
        }
    };


    private void showSignInDialog() {
        // Delegates to CommonUtil with the localized message and button labels.
        String mSignInMsg = VpcCommonUtils.getString(getThisFragment(), R.string.msg_remind_signin);
        String mSignIn = VpcCommonUtils.getString(getThisFragment(), R.string.sign_in);
        String mCancel = VpcCommonUtils.getString(getThisFragment(), android.R.string.cancel);
        CommonUtil.showSignInDialog(getActivity(), mSignInMsg, mSignIn, mCancel);
    }

    /**
     * Picks the pre-purchase dialog from the content type and saved preferences. Type 0 shows a
     * reminder until its never-show box is saved; type 1 warns when the target is only
     * DEVICE_DAYDREAM or only DEVICE_LINK and that runtime is missing; other cases go straight to
     * payment. Each dialog's cancel restores the purchase listener.
     */
    private void showRemindDialog(int appType) {
        String mTitle = VpcCommonUtils.getString(getThisFragment(), appType == 0 ?
                R.string.require_vive : R.string.require_controller);
        String mRemindMsg = VpcCommonUtils.getString(getThisFragment(), appType == 0 ?
                R.string.msg_require_vive_reminding : R.string.msg_purchased_reminding);
        String mPositive = VpcCommonUtils.getString(getThisFragment(), android.R.string.ok);
        String mNegative = VpcCommonUtils.getString(getThisFragment(), android.R.string.cancel);
        String mPrefRemindKey = VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_purchased_remind);
        String mPrefRemindDaydreamKey = VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_purchaseddaydream_remind);
        String mPrefRemindLinkKey = VpcCommonUtils.getString(getThisFragment(),R.string.preference_saved_purchasedlink_remind);
        // One preference file holds three never-show flags: the general reminder, the daydream
        // warning and the link warning, each defaulting to true.
        final SharedPreferences mSharedPref = getContext().getSharedPreferences(VpcCommonUtils.getString(getThisFragment(),
                R.string.preference_purchase_remind_key), Context.MODE_PRIVATE);
        final Boolean mShowRemind = mSharedPref.getBoolean(mPrefRemindKey, true);
        final CheckBox mCheck = new CheckBox(getContext());

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.spacing_3);

        // Content type 0 needs a Vive, type 1 is a mobile app
        if (appType == 0 && mShowRemind) {
            // Resets the shared flag to keep showing before the checkbox can change it.
            mSavedShowRemind = true;
            mCheck.setText(R.string.msg_never_show_again);
            mCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // mSavedShowRemind is also written by showContentReadyDialog's checkbox, so it
                    // is reset to true each time this dialog shows.
                    mSavedShowRemind = !isChecked;
                }
            });

            final AlertDialog.Builder mRemindDialog = new AlertDialog.Builder(getContext())
                    .setTitle(mTitle)
                    .setMessage(mRemindMsg)
                    .setView(mCheck, marginLeft, marginTop, 0, 0)
                    .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saves the checkbox choice and then pays: free content goes to
                            // buyProduct with method 0 and a zero amount, paid content loads the
                            // wallet balance first.
                            mSharedPref.edit().putBoolean(mPrefRemindKey, mSavedShowRemind).apply();
                            Log.d(TAG, "Finish RemindDialog and byProduct()");
                            dialog.dismiss();
                            if (isFreeContent()) {
                                buyProduct(0, VpcConfigs.getPriceInst(0.0));
                            } else {
                                checkUserWalletBalance();
                            }
                        }
                    })
                    .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "Cancel RemindDialog do nothing");
                            // cancel() rather than dismiss(), so the OnCancelListener runs and
                            // restores the purchase listener.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mPositiveButton.setOnClickListener(mPurchaseClickListener);
                        }
                    });
            mRemindDialog.create().show();
        } else if (appType == 1 && mContent !=null) {
            final List<String> targetDevice = mContent.getApps().get(0).getTargetDeviceIds();
            Boolean showhowDaydreamRemind = mSharedPref.getBoolean(mPrefRemindDaydreamKey, true);
            Boolean showLinkRemind = mSharedPref.getBoolean(mPrefRemindLinkKey, true);
            // Example: target ids ["6"] where CommonUtil.isDaydreamPhone is false and the daydream
            // flag is still true show the warning; ids ["6","7"] match neither only-check and go
            // straight to the permission step.
            if ((!CommonUtil.isDaydreamPhone(getContext()) && isTargetDeviceDaydreamOnly(targetDevice)&& showhowDaydreamRemind) || (
                    !CommonUtil.linkRuntimeExists(getContext())&& isTargetDeviceLinkOnly(targetDevice)&& showLinkRemind)) {
                String needSupportVRMsg = "";
                String  needSupportDeviceTitle = "";
                if (isTargetDeviceDaydreamOnly(targetDevice)) {
                    needSupportVRMsg = getResources().getString(R.string.daydream_message);
                    needSupportDeviceTitle = getResources().getString(R.string.daydream_title);
                } else if (isTargetDeviceLinkOnly(targetDevice)) {
                    needSupportVRMsg = getResources().getString(R.string.link_message);
                    needSupportDeviceTitle = getResources().getString(R.string.link_title);
                }

                mCheck.setText(R.string.msg_never_show_again);
                final AlertDialog.Builder mvrRemindDialog = new AlertDialog.Builder(getContext())
                        .setTitle(needSupportDeviceTitle)
                        .setMessage(needSupportVRMsg)
                        .setView(mCheck, marginLeft, marginTop, 0, 0)
                        .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only one flag is turned off: any target list containing
                                // DEVICE_DAYDREAM writes the daydream key, otherwise the link key.
                                if (mCheck.isChecked()) {
                                    if (targetDevice.contains(DEVICE_DAYDREAM)) {
                                        mSharedPref.edit().putBoolean(mPrefRemindDaydreamKey, false).apply();
                                    } else {
                                        mSharedPref.edit().putBoolean(mPrefRemindLinkKey, false).apply();
                                    }
                                }
                                dialog.dismiss();
                                // After the warning the flow continues with the permission step.
                                showMobileAppPermissions(isFreeContent());
                            }
                        })
                        .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mPositiveButton.setOnClickListener(mPurchaseClickListener);
                            }
                        });
                mvrRemindDialog.create().show();
            }else{
                // No warning applies, so the flow goes straight to the permission step.
                showMobileAppPermissions(isFreeContent());
            }
        } else {
            // Type 0 with the reminder turned off, or type 1 without content, pays directly.
            if (isFreeContent()) {
                buyProduct(0, VpcConfigs.getPriceInst(0.0));
            } else {
                checkUserWalletBalance();
            }
        }
    }

    private boolean isTargetDeviceDaydreamOnly(List<String> targetDevice){
        // True only for a list holding exactly one id equal to DEVICE_DAYDREAM; a null or longer
        // list gives false.
        return targetDevice != null && targetDevice.size() == 1 && targetDevice.contains(DEVICE_DAYDREAM);
    }
    private boolean isTargetDeviceLinkOnly(List<String> targetDevice){
        // Same rule for DEVICE_LINK: exactly one entry, and it must be the link id.
        return targetDevice != null && targetDevice.size() == 1 && targetDevice.contains(DEVICE_LINK);
    }
    private void showTargetDeviceDialog(String title,String message, String mPositive, String mNegative){
        final AlertDialog.Builder mvrRemindDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showMobileAppPermissions(isFreeContent());
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mPositiveButton.setOnClickListener(mPurchaseClickListener);
                    }
                });
        mvrRemindDialog.create().show();
    }

    private boolean isFreeContent() {
        // Free when the app is marked free or its market price is exactly 0; with neither content
        // nor price loaded the result is false.
        boolean free = (mContent != null && mContent.getApps().get(0).isFree());
        boolean deductionFree = (mMarketPrice != null && mMarketPrice.getPrice().doubleValue() == 0);
        return free || deductionFree;
    }

    private void showMobileAppPermissions(final boolean isFreeContent) {
        // Shows the app's requested permissions before paying when
        // PackageHelper.hasInstallPermission returns true; when it returns false, payment starts
        // at once. An empty list after PermissionAdapter drops unknown names also skips the
        // dialog.
        boolean hasUnknownAppInstallPermission = PackageHelper.hasInstallPermission(getActivity());
        if (! hasUnknownAppInstallPermission) {
            if (isFreeContent()) {
                buyProduct(0, VpcConfigs.getPriceInst(0.0));
            } else {
                checkUserWalletBalance();
            }
        } else {
            List<String> perms = (mContent == null) ? new ArrayList<String>() :
                    mContent.getApps().get(0).getPermissions();
            int dimen = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
            ListView lv = new ListView(getActivity());
            lv.setAdapter(new PermissionAdapter(getActivity(), perms));
            // Transparent dividers, so the divider height only adds spacing between items.
            lv.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            lv.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.spacing_2));
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.db_title_app_permission)
                    .setView(lv, dimen, dimen, dimen, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        if (isFreeContent)
                            buyProduct(0, VpcConfigs.getPriceInst(0.0));
                        else checkUserWalletBalance();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                        mPositiveButton.setOnClickListener(mPurchaseClickListener);
                        }
                });
            // The adapter count is read after prepareMaps has run in the constructor, so unknown
            // permissions are already excluded.
            if (lv.getAdapter() != null && lv.getAdapter().getCount() > 0)
                builder.create().show();
            else {
                if (isFreeContent)
                    buyProduct(0, VpcConfigs.getPriceInst(0.0));
                else checkUserWalletBalance();
            }
        }
    }

    /**
     * Adapter for the permission dialog. Names the package manager cannot resolve are dropped
     * first, so count, labels and descriptions cover the same permissions; expansion is kept per
     * permission name so recycled rows show the right state.
     */
    private class PermissionAdapter extends BaseAdapter {

        // All permissions in the list has associated title and description
        List<String> mPermList = new ArrayList<String>();
        LayoutInflater mInflater;
        PackageManager mPackageManager;
        Map<String,String> mPermDescMap = new HashMap<String,String>();
        Map<String,String> mPermLabelMap = new HashMap<String,String>();
        // A map to store expand status (expanded or collapsed) of every permission item.
        // Default value is false which means item is collapsed
        Map<String,Boolean> mExpanded = new HashMap<String, Boolean>();

        public PermissionAdapter(Context context, List<String> perms) {
            mInflater = LayoutInflater.from(context);
            mPackageManager = context.getPackageManager();
            // A null list leaves the empty default, and showMobileAppPermissions then skips the
            // dialog.
            if (perms != null) {
                mPermList = perms;
                prepareMaps();
            }
        }

        // Remove invalid permissions from the list
        private void prepareMaps() {
            for (Iterator<String> pIter = mPermList.iterator(); pIter.hasNext(); ) {
                String permission = pIter.next();
                try {
                    PermissionInfo pInfo = mPackageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    // A permission without a description falls back to its label for the expanded
                    // text.
                    String permissionDesc = pInfo.loadDescription(mPackageManager) == null ?
                            pInfo.loadLabel(mPackageManager).toString() : pInfo.loadDescription(mPackageManager).toString();
                    String permissionLabel = pInfo.loadLabel(mPackageManager).toString();
                    mPermDescMap.put(permission, permissionDesc);
                    mPermLabelMap.put(permission, permissionLabel);
                    mExpanded.put(permission, false);
                } catch(PackageManager.NameNotFoundException ex) {
                    Log.d(TAG, "[PermissionAdapter.prepareMaps]", ex);
                    // Removing through the iterator lets the list shrink during the loop without a
                    // ConcurrentModificationException.
                    pIter.remove();
                }
            }
        }

        @Override
        public int getCount() {
            return mPermList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPermList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            final ViewHolder holder;
            // Standard holder reuse: a new row is inflated and tagged with its holder, a recycled
            // row supplies the holder from its tag.
            if (retView == null) {
                retView = mInflater.inflate(R.layout.db_permission_item, null, false);
                holder = new ViewHolder();
                holder.mTitle = (TextView) retView.findViewById(R.id.db_perm_item_title);
                holder.mSubTitle = (TextView) retView.findViewById(R.id.db_perm_item_sub_title);
                holder.mShowDown = (ImageView) retView.findViewById(R.id.db_perm_item_showDown);
                holder.mShowUp = (ImageView) retView.findViewById(R.id.db_perm_item_showUp);
                retView.setTag(holder);
            } else
                holder = (ViewHolder) retView.getTag();
            // Subtitle visibility comes from the saved expansion state, which prepareMaps set to
            // collapsed for every permission.
            holder.mSubTitle.setVisibility(mExpanded.get(mPermList.get(position)) ? View.VISIBLE : View.GONE);
            holder.mTitle.setText(mPermLabelMap.get(mPermList.get(position)));
            holder.mSubTitle.setText(mPermDescMap.get(mPermList.get(position)));
            final ViewHolder holder1 = holder;
            // Listeners are set again on each bind and capture the current position, so a recycled
            // row toggles the permission it now shows.
            holder.mShowDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder1.mShowDown.setVisibility(View.GONE);
                    holder1.mShowUp.setVisibility(View.VISIBLE);
                    holder1.mSubTitle.setVisibility(View.VISIBLE);
                    mExpanded.put(mPermList.get(position), true);
                }
            });
            holder.mShowUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder1.mShowDown.setVisibility(View.VISIBLE);
                    holder1.mShowUp.setVisibility(View.GONE);
                    holder1.mSubTitle.setVisibility(View.GONE);
                    mExpanded.put(mPermList.get(position), false);
                }
            });
            return retView;
        }

        private class ViewHolder {
            private TextView mTitle;
            private TextView mSubTitle;
            private ImageView mShowDown;
            private ImageView mShowUp;
        }
    }

    private boolean checkNeedShowContentReadyDialog() {
        // Reads the content-ready flag; true, the default, means the dialog should still be shown.
        SharedPreferences pref = getContext().getSharedPreferences(
                VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_content_key), Context.MODE_PRIVATE);
        return pref.getBoolean(VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_content), true);
    }

    /**
     * Only the Close button saves the never-show choice and, when checkPin is true, starts the PIN
     * check; closing the dialog any other way does neither. Nothing is shown once the flag is
     * false.
     */
    private void showContentReadyDialog(final boolean checkPin) {
        String mContentMsg = VpcCommonUtils.getString(getThisFragment(), R.string.content_ready_dialog);
        String mPrefRemindKey = VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_content);
        final SharedPreferences mSharedPref = getContext().getSharedPreferences(VpcCommonUtils.getString(getThisFragment(),
                R.string.preference_saved_content_key), Context.MODE_PRIVATE);
        final Boolean mShowContent = mSharedPref.getBoolean(mPrefRemindKey, true);
        final CheckBox mCheck = new CheckBox(getContext());
        String mNegative = VpcCommonUtils.getString(getThisFragment(), R.string.close);

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.spacing_3);

        if (mShowContent) {
            mCheck.setText(R.string.msg_never_show_again);
            mCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The Close button reads the checkbox directly, so this value is not what gets
                    // saved here.
                    mSavedShowRemind = !isChecked;
                }
            });

            final AlertDialog.Builder mContentReadyDialog = new AlertDialog.Builder(getContext())
                    .setMessage(mContentMsg)
                    .setView(mCheck, marginLeft, marginTop, 0, 0)
                    .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "Cancel ContentReadyDialog do nothing");
                            if (checkPin)
                                checkNeedSetupPIN();
                            mSharedPref.edit().putBoolean(mPrefRemindKey, !mCheck.isChecked()).apply();
                            dialog.dismiss();
                        }
                    });
            mContentReadyDialog.create().show();
        }
    }

    /**
     * Confirmation before uninstall; OK dismisses and calls uninstall, cancel only dismisses.
     */
    private void showMakeSureUninstallDialog() {
        String mTitle = VpcCommonUtils.getString(getThisFragment(), R.string.uninstall);
        String mContentMsg = VpcCommonUtils.getString(getThisFragment(), R.string.sure_uninstall_dialog);
        String mNegative = VpcCommonUtils.getString(getThisFragment(), android.R.string.cancel);
        String mPositive = VpcCommonUtils.getString(getThisFragment(), android.R.string.ok);

        final AlertDialog.Builder mUninstallDialog = new AlertDialog.Builder(getContext())
                .setTitle(mTitle)
                .setMessage(mContentMsg)
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "UninstallDialog");
                        dialog.dismiss();
                        uninstall();
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "Cancel UninstallDialog do nothing");
                        dialog.dismiss();
                    }
                });
        mUninstallDialog.create().show();
    }

    /**
     * Opens only while the saved flag allows it. Set up stores the checkbox choice, sets mPINState
     * to SetUp and launches SSO, whose result onActivityResult handles under REQ_SSO_FOR_PIN. Skip
     * closes without saving the checkbox.
     */
    private void showSetupPINDialog() {
        final String prefKey = VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_setup_pin);
        final SharedPreferences pref = getActivity().getSharedPreferences(
                VpcCommonUtils.getString(getThisFragment(), R.string.preference_saved_setup_pin_key), Context.MODE_PRIVATE);
        Boolean promptSetupPIN = pref.getBoolean(prefKey, true);
        if (promptSetupPIN) {
            final CheckBox cbx = new CheckBox(getContext());
            cbx.setText(R.string.msg_never_show_again);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(VpcCommonUtils.getString(getThisFragment(), R.string.db_title_setup_viveport_pin))
                    .setMessage(VpcCommonUtils.getString(getThisFragment(), R.string.db_desc_setup_viveport_pin))
                    .setView(cbx)
                    .setPositiveButton(R.string.db_btn_pin_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pref.edit().putBoolean(prefKey, !cbx.isChecked()).apply();
                            mPINState = PINCodeDialog.PINState.SetUp;
                            Intent intent = new Intent(getActivity(), HtcWebSSOActivity.class);
                            startActivityForResult(intent, REQ_SSO_FOR_PIN);
                        }
                    })
                    .setNegativeButton(R.string.skip, null)
                    .create();
            dialog.show();
        }
    }

    private void handleNetworkError(Throwable err) {
        // A VolleyError with a network response means the server answered, so only its status and
        // body are logged. Otherwise the toast names a likely cause: power-save mode with battery
        // below 15 percent, power-save mode alone, or no network.
        if (err instanceof VolleyError && ((VolleyError) err).networkResponse != null) {
            NetworkResponse response = ((VolleyError) err).networkResponse;
            // The body bytes are decoded with the platform default charset.
            Log.e(TAG, "error { statusCode : " + response.statusCode + ", msg = " + new String(response.data) + "}");
        } else {
            if (CommonUtil.isPowerSaveMode(getContext())) {
                if (CommonUtil.getCurrentBarreryPercent(getContext()) < 15) {
                    VpcCommonUtils.showToast(getThisFragment(), R.string.battery_lower);
                } else {
                    VpcCommonUtils.showToast(getThisFragment(), R.string.power_mode_on);
                }
            } else {
                VpcCommonUtils.showToast(getThisFragment(), R.string.msg_client_no_network);
            }
        }
    }

    @Override
    public String getPageName() {
        return "detail";
    }

    @Override
    public String getID() {
        return mContent != null ? mContent.getID() : null;
    }

    /**
     * Each row's view type is its ITEM_ constant, so onCreateViewHolder can find the row's layout
     * by type; rows that share a layout still get separate holders.
     */
    public class DetailAdapter extends RecyclerView.Adapter<DetailViewHolder> {

        @Override
        public int getItemCount() {
            return mItemData.size();
        }

        @Override
        public void onBindViewHolder(DetailViewHolder vh, int position) {
            vh.updateContent(position);
        }

        @Override
        public DetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = null;
            // The holder is null when no row of this type is in mItemData.
            int index = getIndexByType(type);
            DetailViewHolder holder = null;
            if (index != -1) {
                view = inflater.inflate(mItemData.get(index).layoutRes, viewGroup, false);
                holder = new DetailViewHolder(view, mItemData.get(index).type);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return mItemData.get(position).type;
        }
    }

    /**
     * Binds a row's widgets to the fragment's fields rather than keeping them in the holder, so
     * fragment methods such as updateAppState reach the banner buttons directly. Each row type is
     * therefore expected to have one live holder; a newer holder of the same type replaces the
     * fields.
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder {

        public DetailViewHolder(View view, int type) {
            super(view);
            if (type == ITEM_BANNER) {  //banner domain

                mPhoto = (RoundImageView) view.findViewById(R.id.item_photo);
                mTitle = (TextView) view.findViewById(R.id.item_title);
                mPublisher = (TextView) view.findViewById(R.id.item_publisher);
                mBookmark = (ImageView) view.findViewById(R.id.item_bookmark);
                // Posted so the bookmark has been laid out and getHitRect returns real bounds.
                // Example: a 48 by 48 px icon at (10,10) gets a touch area from (-90,-90) to
                // (158,158).
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        final Rect r = new Rect();
                        mBookmark.getHitRect(r);

                        // Add the buffer to each edge
                        int buffer = 100;
                        r.left -= buffer;
                        r.top -= buffer;
                        r.right += buffer;
                        r.bottom += buffer;

                        // Use TouchDelegate.
                        final TouchDelegate touchDelegate = new TouchDelegate(r, mBookmark);
                        // A parent holds one TouchDelegate, so if the bookmark and another view
                        // share a parent, the last delegate set wins.
                        if (View.class.isInstance(mBookmark.getParent())) {
                            ((View) mBookmark.getParent()).setTouchDelegate(touchDelegate);
                        }
                        // Icon, toast and flag change at once, without waiting for the server.
                        mBookmark.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mIsBookmarked) {
                                    removeBookmark();
                                    mBookmark.setImageResource(R.drawable.ic_bookmark);
                                    VpcCommonUtils.showToast(getThisFragment(), R.string.msg_bookmark_remove);
                                    mIsBookmarked = false;
                                } else {
                                    addBookmark();
                                    mBookmark.setImageResource(R.drawable.ic_bookmark_added);
                                    VpcCommonUtils.showToast(getThisFragment(), R.string.msg_bookmark_save);
                                    mIsBookmarked = true;
                                }
                            }
                        });
                    }
                });

                // The action buttons, price, progress and VAT views live in the banner row, which
                // is why updateAppState runs while binding it.
                mPositiveButton = (Button) view.findViewById(R.id.positive_btn);
                mDisCount = (TextView) view.findViewById(R.id.detail_dicount);
                Log.d("vpcdebug", "DetailPageFragment..DetailViewHolder: mPositiveButton=" + mPositiveButton);

                mNegativeButton = (Button) view.findViewById(R.id.negative_btn);
                mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                mLoad = (TextView) view.findViewById(R.id.loading);
                mLoadPercent = (TextView) view.findViewById(R.id.load_percent);
                mVATLabel = (TextView) view.findViewById(R.id.vat_label);
                // The VAT label takes the publisher text's colour.
                mVATLabel.setTextColor(mPublisher.getCurrentTextColor());
            } else if (type == ITEM_RATING) {  //rating statistics

                mRatingText = (TextView) view.findViewById(R.id.item_ratingtext);
                mRatingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
                // Tints layer 2 of the rating bar's drawable with the accent colour; SRC_ATOP
                // keeps the star shapes and replaces their colour.
                stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                mReviewCount = (TextView) view.findViewById(R.id.rat_number);
                mAgeType = (TextView) view.findViewById(R.id.age_type);
                mAge = (TextView) view.findViewById(R.id.age);
                // This layout is shared, so the age and divider views are switched on here for the
                // rating row.
                mAge.setVisibility(View.VISIBLE);
                mDivider = (ImageView) view.findViewById(R.id.divider);
                mDivider.setVisibility(View.VISIBLE);
            } else if (type == ITEM_TEXTINFO) { //text info

                mAppDesc = (TextView) view.findViewById(R.id.comment_desc);
                mAppDesc.setVisibility(View.VISIBLE);
                mReadMoreApp = (TextView) view.findViewById(R.id.read_more_app);
                mReadMoreApp.setVisibility(View.VISIBLE);
                // Same 100 px enlargement of the touch area as the bookmark, measured after
                // layout.
                mReadMoreApp.post(new Runnable() {
                    @Override
                    public void run() {
                        final Rect r = new Rect();
                        mReadMoreApp.getHitRect(r);

                        // Add the buffer to each edge
                        int buffer = 100;
                        r.left -= buffer;
                        r.top -= buffer;
                        r.right += buffer;
                        r.bottom += buffer;
                        // Use TouchDelegate.
                        final TouchDelegate touchDelegate = new TouchDelegate(r, mReadMoreApp);
                        if (View.class.isInstance(mReadMoreApp.getParent())) {
                            ((View) mReadMoreApp.getParent()).setTouchDelegate(touchDelegate);
                        }
                        mReadMoreApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens ReadInfoFragment on top of this page in root_container and
                                // adds it to the back stack, so Back returns here.
                                ReadInfoFragment f = new ReadInfoFragment();
                                f.setContent(mContent);
                                getFragmentManager()
                                        .beginTransaction()
                                        .addToBackStack(null)
                                        .add(R.id.root_container, f)
                                        .commit();
                            }
                        });
                    }
                });

            } else if (type == ITEM_ROOM_SCALE) { //room scale
                mMultiPeopleIcon = (ImageView) view.findViewById(R.id.icon_multi_people);
                mSinglePeopleIcon = (ImageView) view.findViewById(R.id.icon_single_people);
                mStanding = (ImageView) view.findViewById(R.id.standing);
                mSeated = (ImageView) view.findViewById(R.id.seated);
                mRoomScale = (ImageView) view.findViewById(R.id.room_scale);
                mPlayArea = (TextView) view.findViewById(R.id.item_playarea);
                mCapability = (TextView) view.findViewById(R.id.item_category);
                mAppTypeIcon = (ImageView) view.findViewById(R.id.app_type);
                mAppTypeValue = (TextView) view.findViewById(R.id.app_type_value);
                mDaydreamIcon = (ImageView) view.findViewById(R.id.app_type_daydream);
                mDaydreamText = (TextView) view.findViewById(R.id.app_type_daydream_value);
                mLink = (ImageView) view.findViewById(R.id.app_type_link);
                mLinkText = (TextView) view.findViewById(R.id.app_type_link_value);
                mLinkBk = (ImageView) view.findViewById(R.id.app_type_link_bk);
                mLinkTextBk = (TextView) view.findViewById(R.id.app_type_link_value_bk);
                mDevicesLayoutBk = (LinearLayout) view.findViewById(R.id.app_type_container_bk);
                mCapabilityControl = (TextView) view.findViewById(R.id.capability);
                mDevicesLayout = (LinearLayout) view.findViewById(R.id.app_type_container);
                mDevicesControl = (TextView) view.findViewById(R.id.item_device);
                mCapabilityText = (TextView) view.findViewById(R.id.capability_value);

                // Only content whose type equals the MOBILEVR ordinal gets the runtime and
                // capability rows; the first runtime entry picks the map.
                if (CommonUtil.AppType.valueOf("MOBILEVR").ordinal() == getAppType()) {
                    mDevicesControl.setVisibility(View.GONE);
                    mAppTypeIcon.setVisibility(View.GONE);
                    mAppTypeValue.setVisibility(View.GONE);
                    mDevicesLayout.setVisibility(View.GONE);

                    List<String> runtimeList = mContent.getApps().get(0).getRuntime();
                    if(runtimeList != null && runtimeList.size() >0){
                        HashMap<String, Integer> capabilitieMap;
                        HashMap<String, String> capabilitieWaveLinkMap;
                        // Example: a runtime list starting with "2" matches CAPABILITY_TAP and
                        // shows the ITEM_RUNTIME_WAVELINK labels; other first values add nothing.
                        switch (runtimeList.get(0)) {
                            case CAPABILITY_MAGENT:
                                capabilitieMap = FilterListResourceManager.getInstance(view.getContext()).getDayDreamControlCapabilitiesList();
                                displayCapability(ITEM_RUNTIME_DAYDREAM, transHashMap(ITEM_RUNTIME_DAYDREAM, capabilitieMap,null));
                                break;

                            case CAPABILITY_CONTROLLER:
                                capabilitieMap = FilterListResourceManager.getInstance(view.getContext()).getControlCapabilitiesList();
                                displayCapability(ITEM_RUNTIME_VIVE, transHashMap(ITEM_RUNTIME_VIVE, capabilitieMap,null));
                                break;

                            case CAPABILITY_TAP:
                                capabilitieWaveLinkMap = FilterListResourceManager.getInstance(view.getContext()).getWaveLinkControlCapabilitiesList();
                                displayCapability(ITEM_RUNTIME_WAVELINK, transHashMap(ITEM_RUNTIME_WAVELINK, null, capabilitieWaveLinkMap));
                                break;

                            default:
                                break;
                        }
                    }
                }

            } else if (type == ITEM_REVIEW) {  //use review user part

                mDivider1 = (ImageView) view.findViewById(R.id.divider_five);
                mDivider1.setVisibility(View.VISIBLE);
                mOwnerUserName = (TextView) view.findViewById(R.id.comment_username);
                mOwnerUserImage = (CircleImageView) view.findViewById(R.id.comment_userimage);

                mOwnerReviewRating = (RatingBar) view.findViewById(R.id.comment_ratingBar);
                mOwnerReviewTime = (TextView) view.findViewById(R.id.comment_time);

                mDoRating = (TextView) view.findViewById(R.id.do_rate);

                mDoEdit = (TextView) view.findViewById(R.id.do_edit);
                mCommentInfo = (TextView) view.findViewById(R.id.comment_info);
                mOwnerSeperator = (ImageView) view.findViewById(R.id.image);
                // Sets the rate button's listener; restrictDoRating returns early without content.
                restrictDoRating();
                // The edit button opens the same dialog; its do_edit id selects edit mode.
                mDoEdit.setOnClickListener(mAddOrUpdateUserReviewListener);

            } else if (type == ITEM_REVIEW_DESC) {   //review user desc part

                mOwnerReviewDesc = (TextView) view.findViewById(R.id.comment_desc_more);
                // Descriptions in this row are capped at four lines.
                mOwnerReviewDesc.setMaxLines(4);
                mOwnerReviewDesc.setVisibility(View.VISIBLE);
                mOwnerReviewTitle = (TextView) view.findViewById(R.id.comment_title);

            } else if (type == ITEM_REVIEW_ONLY_TITLE) {  //only have review title

                // This layout is shared with the owner header; here the review title, divider,
                // rating, time and separator are made visible for another user's review.
                mReviewTitle = (TextView) view.findViewById(R.id.user_review);
                mReviewTitle.setVisibility(View.VISIBLE);
                mDivider1 = (ImageView) view.findViewById(R.id.divider_five);
                mDivider1.setVisibility(View.VISIBLE);
                mNonOwnerUserImage = (CircleImageView) view.findViewById(R.id.comment_userimage);
                mNonOwnerUserName = (TextView) view.findViewById(R.id.comment_username);
                mNonOwnerReviewRating = (RatingBar) view.findViewById(R.id.comment_ratingBar);
                mNonOwnerReviewRating.setVisibility(View.VISIBLE);
                mNonOwnerReviewTime = (TextView) view.findViewById(R.id.comment_time);
                mNonOwnerReviewTime.setVisibility(View.VISIBLE);
                mNonOwnerSeperator = (ImageView) view.findViewById(R.id.image);
                mNonOwnerSeperator.setVisibility(View.VISIBLE);

            } else if (type == ITEM_REVIEW_ONLY_DESC) {   //only have review desc

                mNonOwnerReviewDesc = (TextView) view.findViewById(R.id.comment_desc_more);
                mNonOwnerReviewDesc.setMaxLines(4);
                mNonOwnerReviewDesc.setVisibility(View.VISIBLE);
                mNonOwnerReviewTitle = (TextView) view.findViewById(R.id.comment_title);
                readmore = (TextView) view.findViewById(R.id.readmore);
                readmore.setVisibility(View.VISIBLE);

                // Opens ExperienceFragment on top of this page and adds it to the back stack, like
                // the read-more link of the text row.
                readmore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExperienceFragment f = new ExperienceFragment();
                        f.setContent(mContent);
                        getFragmentManager()
                                .beginTransaction()
                                .addToBackStack(null)
                                .add(R.id.root_container, f)
                                .commit();
                    }
                });

            } else if (type == ITEM_RELEASE_NOTE) {
                // The release note widget is filled in updateContent when it exists.
                mReleaseNote = (TextView) view.findViewById(R.id.release_note);
            }
        }

        /**
         * Turns a capability map into localized label-to-value entries for one runtime. Only
         * listed values get a label, and with CommonUtil.showControllerInfo false the result is
         * empty, so displayCapability finds no matches. Example: for ITEM_RUNTIME_VIVE a value of
         * 3 becomes control_3dof's label mapped to 3.
         */
        private HashMap transHashMap(int runtime, HashMap<String, Integer> capabilitieMap, HashMap<String, String> waveLinkCapabilitieMap) {
            HashMap tempCapabilitieMap = new HashMap<>();
            if (CommonUtil.showControllerInfo) {
                if (runtime == ITEM_RUNTIME_VIVE) {
                    for (String key : capabilitieMap.keySet()) {
                        switch (capabilitieMap.get(key)) {
                            case 2:
                                tempCapabilitieMap.put(getString(R.string.control_touch), capabilitieMap.get(key));
                                break;
                            case 3:
                                tempCapabilitieMap.put(getString(R.string.control_3dof), capabilitieMap.get(key));
                                break;
                            default:
                                break;
                        }
                    }
                } else if (runtime == ITEM_RUNTIME_DAYDREAM) {
                    for (String key : capabilitieMap.keySet()) {
                        switch (capabilitieMap.get(key)) {
                            case 4:
                                tempCapabilitieMap.put(getString(R.string.daydream_3dof), capabilitieMap.get(key));
                                break;
                            default:
                                break;
                        }
                    }
                } else if (runtime == ITEM_RUNTIME_WAVELINK) {
                    for (String key : waveLinkCapabilitieMap.keySet()) {
                        switch (waveLinkCapabilitieMap.get(key)) {
                            // The wavelink map holds string values; "nocontroller" and unknown
                            // values get no label.
                            case "0":
                                tempCapabilitieMap.put(getString(R.string.wavelink_x2), waveLinkCapabilitieMap.get(key));
                                break;
                            case "onecontroller":
                                tempCapabilitieMap.put(getString(R.string.wavelink_one), waveLinkCapabilitieMap.get(key));
                                break;
                            case "all":
                                tempCapabilitieMap.put(getString(R.string.wavelink_all), waveLinkCapabilitieMap.get(key));
                                break;
                            case "nocontroller":
                            default:
                                break;
                        }
                    }
                }
            }
            return tempCapabilitieMap;
        }

        private void displayCapability(int runtime, HashMap capabilitieMap) {
            // Joins the labels of the app's control capability ids with capability_separate, shows
            // them only when at least one matched, then shows the devices row for the runtime.
            List<String> capabilityList = mContent.getApps().get(0).getControlCapabilityIds();
            if (capabilityList != null && capabilityList.size() > 0) {
                // Sorting is by string, so ids "10" and "2" come out as "10", "2".
                Collections.sort(capabilityList);
                StringBuilder stringBuilder = new StringBuilder();
                for (String capatility : capabilityList) {
                    for (Object key : capabilitieMap.keySet()) {
                        // Map values are compared as strings, so an Integer 2 matches the id "2".
                        if (capatility.equals(String.valueOf(capabilitieMap.get(key)))) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(getResources().getString(R.string.capability_separate));
                            }
                            stringBuilder.append(key);
                        }
                    }
                }
                if (stringBuilder.length() > 0) {
                    mCapabilityControl.setVisibility(View.VISIBLE);
                    mCapabilityText.setText(stringBuilder);
                    mCapabilityText.setVisibility(View.VISIBLE);
                }
            }
            mDevicesControl.setVisibility(View.VISIBLE);
            mDevicesLayout.setVisibility(View.VISIBLE);
            switch (runtime) {
                case ITEM_RUNTIME_VIVE:
                    mAppTypeIcon.setImageResource(R.drawable.ic_cardboard);
                    mAppTypeValue.setText(getString(R.string.hmd_cardboard));
                    mAppTypeIcon.setVisibility(View.VISIBLE);
                    mAppTypeValue.setVisibility(View.VISIBLE);
                    break;
                case ITEM_RUNTIME_DAYDREAM:
                    mDaydreamIcon.setImageResource(R.drawable.ic_daydream);
                    mDaydreamText.setText(getString(R.string.hmd_daydream));
                    mDaydreamIcon.setVisibility(View.VISIBLE);
                    mDaydreamText.setVisibility(View.VISIBLE);
                    break;
                case ITEM_RUNTIME_WAVELINK:
                    // When mAppTypeValue and mDaydreamText are both visible, the link entry goes
                    // to the _bk row; otherwise it takes the first row.
                    if (mAppTypeValue.getVisibility() == View.VISIBLE && mDaydreamText.getVisibility() == View.VISIBLE) {
                        mLinkBk.setImageResource(R.drawable.viveport_link_icon);
                        mLinkTextBk.setText(getString(R.string.hmd_link));
                        mDevicesLayoutBk.setVisibility(View.VISIBLE);
                        mLinkBk.setVisibility(View.VISIBLE);
                        mLinkTextBk.setVisibility(View.VISIBLE);
                    } else {
                        mLink.setImageResource(R.drawable.viveport_link_icon);
                        mLinkText.setText(getString(R.string.hmd_link));
                        mLink.setVisibility(View.VISIBLE);
                        mLinkText.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Rating needs a signed-in user who owns the app: DgmFacade's user apps, filtered by this
         * app id, must hold at least one item. When VpcConfigs.isChinaStore is true the real-name
         * check runs first; otherwise the review dialog opens directly.
         */
        private void restrictDoRating() {
            if (mContent == null) {
                Log.w(TAG, "[restrictDoRating] mContent is null");
                return;
            }
            final String appId = mContent.getApps().get(0).getID();
            if (mDoRating != null) {
                // Falls back to getContext() when mContext is not set yet.
                final Context appContext = mContext == null ? getContext().getApplicationContext() : mContext.getApplicationContext();
                mDoRating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AccountFacade facade = (AccountFacade) FacadeManager.get(appContext, 0);
                        if (!facade.hasSignedIn(appContext)) {
                            Log.d(TAG, "<init> User has not signed in, can not rate content");
                            VpcCommonUtils.showToast(getThisFragment(), R.string.msg_can_not_rate);
                        } else {
                            DgmFacade dgm = (DgmFacade) FacadeManager.get(appContext, 3);
                            RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
                            DgmFilter filter = dgm.createFilter();
                            filter.setAppID(appId);
                            dgm.getUserApps(appContext, filter, options, new IDgmCallback() {
                                @Override
                                public void onSuccess(DgmUserApps userApps) {
                                    if (userApps.getAppItems().size() > 0) {
                                        // The answer can arrive after the fragment was removed;
                                        // isAdded stops the dialog from opening then.
                                        if(isAdded()) {
                                            AccountFacade account = (AccountFacade) FacadeManager.get(getActivity(), 0);
                                            if (account.hasSignedIn(getActivity()) && VpcConfigs.isChinaStore(getActivity())) {
                                                // Kept so onActivityResult can reopen the dialog for
                                                // this button after registration.
                                                view = v;
                                                verifyRealNameRegistration(v);
                                            } else {
                                                mAddOrUpdateUserReviewListener.onClick(v);
                                            }
                                        }
                                    } else {
                                        Log.d(TAG, "<init> User does not own this content, can not rate content, " + appId);
                                        VpcCommonUtils.showToast(getThisFragment(), R.string.msg_can_not_rate);
                                    }
                                }
                                @Override
                                public void onFailure(Throwable err) {
                                    Log.d(TAG, "<init> Can not check user apps therefore user can not rate content, " + appId, err);
                                    // Same power-save and battery-below-15-percent toasts as
                                    // handleNetworkError, with the no-server toast otherwise.
                                    if (CommonUtil.isPowerSaveMode(getContext())) {
                                        if (CommonUtil.getCurrentBarreryPercent(getContext()) < 15) {
                                            VpcCommonUtils.showToast(getThisFragment(), R.string.battery_lower);
                                        } else {
                                            VpcCommonUtils.showToast(getThisFragment(), R.string.power_mode_on);
                                        }
                                    } else {
                                        VpcCommonUtils.showToast(getThisFragment(), R.string.msg_no_server);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        private void reSizeTextView(TextView textView, String text, int textSizeInDp, float maxWidth) {

            //get the length of text
            Paint paint = textView.getPaint();
            // The first measurement uses the view's current text size, not textSizeInDp.
            float textWidth = paint.measureText(text);

            // Steps the size down one unit at a time from textSizeInDp, set in DIP, until the
            // measured width fits maxWidth; if even size 1 is too wide the loop ends at 1. Text
            // that already fits keeps its current size.
            if (textWidth > maxWidth) { // text is more than view

                // decrease text one by one to resize for view
                for (; textSizeInDp > 0; textSizeInDp--) {

                    // set next text size
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeInDp);
                    // get next text size in Pixel
                    if (textView.getPaint().measureText(text) <= maxWidth) {
                        // stop. got perfect text size suiting on our view
                        break;
                    }
                }
            }
            textView.invalidate();
        }

        /**
         * Fills the row at pos from mContent and the loaded fields; the banner branch also
         * reapplies the action buttons through updateAppState. Every row reads the first square
         * thumbnail before the type check, so that list must not be empty.
         */
        private void updateContent(int pos) {

            String url = mContent.getApps().get(0).getThumbnails().getSquare().get(0).getUrl();
            mContent.getApps().get(0).getAuthor().getIconUri();
            int type = mItemData.get(pos).type;

            if (type == ITEM_BANNER) {
                // Volley's ImageListener shows the placeholder until the image arrives and also on
                // error.
                ImageLoader.ImageListener photoListener = ImageLoader.getImageListener(mPhoto, R.drawable.round_empty_retangle, R.drawable.round_empty_retangle);
                VolleySingleton.getInstance(getContext()).getImageLoader().get(url, photoListener);
                mTitle.setText(mContent.getTitle().get(0));
                mPublisher.setText(mContent.getApps().get(0).getAuthor().getName());
                // The bookmark icon appears only after checkBookmark has succeeded once.
                if (mHasCheckBookmark) {
                    mBookmark.setVisibility(View.VISIBLE);
                    if (mIsBookmarked) {
                        mBookmark.setImageResource(R.drawable.ic_bookmark_added);
                    } else {
                        mBookmark.setImageResource(R.drawable.ic_bookmark);
                    }
                } else {
                    mBookmark.setVisibility(View.INVISIBLE);
                }
                updateAppState();
            } else if (type == ITEM_RATING) {
                if (null != mRating) {
                    mRatingText.setText(mRating);
                    // mRating holds text such as "4.3", parsed back to a float for the bar.
                    mRatingBar.setRating(Float.valueOf(mRating));
                }
                if (null != mRatingCount) {
                    mReviewCount.setText(mRatingCount);
                }

                // dip2px converts both limits for this screen; the first is passed as the starting
                // size and applied in DIP units by reSizeTextView.
                reSizeTextView(mAgeType
                        , CommonUtil.getAgeTypeList(getContext(), mContent.getApps().get(0).getContentRating())
                        , dip2px(getActivity(), 32)
                        , dip2px(getActivity(), 80));
                mAgeType.setText(CommonUtil.getAgeTypeList(getContext(), mContent.getApps().get(0).getContentRating()));
            } else if (type == ITEM_TEXTINFO) {
                // The description is HTML; LinkMovementMethod makes its links tappable.
                mAppDesc.setText(Html.fromHtml(mContent.getDesc().get(0)));
                mAppDesc.setMovementMethod(LinkMovementMethod.getInstance());

            } else if (type == ITEM_ROOM_SCALE) {
                // The App cast gives access to isSinglePlayer; one of the two people icons is
                // shown.
                if (((App) mContent.getApps().get(0)).isSinglePlayer()) {
                    mSinglePeopleIcon.setVisibility(View.VISIBLE);
                } else {
                    mMultiPeopleIcon.setVisibility(View.VISIBLE);
                }

                if (CommonUtil.AppType.valueOf("MOBILEVR").ordinal() == getAppType()) {
                    // do nothing
                } else {
                    mPlayArea.setVisibility(View.VISIBLE);
                    // Each known play area string turns on its icon; this code only ever shows
                    // these icons and never hides them.
                    for (String str : mContent.getApps().get(0).getPlayAreas()) {
                        if (str.equals("standing")) {
                            mStanding.setVisibility(View.VISIBLE);
                        } else if (str.equals("seated")) {
                            mSeated.setVisibility(View.VISIBLE);
                        } else if (str.equals("room_scale")) {
                            mRoomScale.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else if (type == ITEM_REVIEW) {
                // The owner's name and picture need a loaded profile; without a picture URL the
                // default account icon is used.
                if (mOwnerProfile != null) {
                    mOwnerUserName.setText(mOwnerProfile.getFirstName() + " " + mOwnerProfile.getLastName());
                    String userThumbUrl = mOwnerProfile.getProfilePicture().getImageHref();
                    if (userThumbUrl != null && !userThumbUrl.equals("")) {
                        ImageLoader.ImageListener userListener = ImageLoader.getImageListener(mOwnerUserImage, R.drawable.ic_account_circle, R.drawable.ic_account_circle);
                        VolleySingleton.getInstance(getContext()).getImageLoader().get(userThumbUrl, userListener);
                    } else {
                        mOwnerUserImage.setImageResource(R.drawable.ic_account_circle);
                    }
                    mOwnerUserImage.setVisibility(View.VISIBLE);
                }

                // With an owner review, the rate button gives way to edit plus the review's date,
                // rating and separator; without one those are hidden.
                if (mOwnerReview != null) {
                    mDoRating.setVisibility(View.GONE);
                    mDoEdit.setVisibility(View.VISIBLE);
                    // The timestamp is a string of epoch milliseconds, formatted by
                    // mDateFormatter.
                    Date date = new Date(Long.valueOf(mOwnerReview.getTimeStamp()));
                    mOwnerReviewTime.setText(mDateFormatter.format(date));
                    mOwnerReviewTime.setVisibility(View.VISIBLE);
                    mOwnerReviewRating.setRating(mOwnerReview.getRating());
                    mOwnerReviewRating.setVisibility(View.VISIBLE);
                    mOwnerSeperator.setVisibility(View.VISIBLE);
                } else {
                    mDoRating.setVisibility(View.VISIBLE);
                    mDoEdit.setVisibility(View.GONE);
                    mOwnerReviewTime.setVisibility(View.GONE);
                    mOwnerSeperator.setVisibility(View.GONE);
                    mOwnerReviewRating.setVisibility(View.GONE);
                }

            } else if (type == ITEM_REVIEW_DESC) {
                if (mOwnerReview != null) {
                    mOwnerReviewDesc.setText(mOwnerReview.getMessage());
                }
            } else if (type == ITEM_REVIEW_ONLY_TITLE) {
                // Other-user review header: name, picture or default icon, date and rating, shown
                // only when such a review was found.
                if (mNonOwnerReview != null) {
                    mNonOwnerUserName.setVisibility(View.VISIBLE);
                    mNonOwnerUserName.setText(mNonOwnerReview.getProfile().getFirstName() + " " + mNonOwnerReview.getProfile().getLastName());
                    String userThumbUrl = mNonOwnerReview.getProfile().getThumbnail();

                    if (userThumbUrl != null && !userThumbUrl.equals("")) {
                        ImageLoader.ImageListener userListener = ImageLoader.getImageListener(mNonOwnerUserImage, R.drawable.ic_account_circle, R.drawable.ic_account_circle);
                        VolleySingleton.getInstance(getContext()).getImageLoader().get(userThumbUrl, userListener);
                    } else {
                        mNonOwnerUserImage.setImageResource(R.drawable.ic_account_circle);
                    }
                    mNonOwnerUserImage.setVisibility(View.VISIBLE);
                    Date date = new Date(Long.valueOf(mNonOwnerReview.getTimeStamp()));
                    mNonOwnerReviewTime.setText(mDateFormatter.format(date));
                    mNonOwnerReviewTime.setVisibility(View.VISIBLE);
                    mNonOwnerReviewRating.setRating(mNonOwnerReview.getRating());
                    mNonOwnerReviewRating.setVisibility(View.VISIBLE);
                }
            } else if (type == ITEM_REVIEW_ONLY_DESC) {
                if (mNonOwnerReview != null) {
                    mNonOwnerReviewDesc.setText(mNonOwnerReview.getMessage());
                }
            } else if (type == ITEM_RELEASE_NOTE) {
                // The release note view may be missing, so it is checked before use.
                if (mReleaseNote != null)
                    mReleaseNote.setText(mContent.getApps().get(0).getReleaseNote());
            }
        }
    }

    /**
     * Lets anonymous classes pass the fragment where VpcCommonUtils and PackageHelper expect a
     * Fragment.
     */
    private Fragment getThisFragment() {
        return this;
    }

    /**
     * Converts dp to pixels with rounding. Example: 32 dp at density 2.0 gives 64 + 0.5, truncated
     * to 64; 80 dp at 2.625 gives 210.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Button that asked for the review dialog, kept across the real-name registration activity so
     * onActivityResult can reopen the dialog for it.
     */
    private View view = null;

    /**
     * Shared progress listener for purchases, downloads and installs started from this page. It
     * records each state in mAppState at once and applies the UI change on the main thread by
     * posting to mProgressBar.
     */
    IProgressStateCallback mIProgressStateCallback = new IProgressStateCallback() {

            @Override
        public void onStateChanged(final int newstate, final int bytes_downloaded, final int byte_total, final Uri uri) {
            // Stored before posting, so updateAppState called from the posted code already sees
            // the new state.
            mAppState = newstate;
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    // 3: downloading
                    if (3 == newstate) {
                        mPositiveButton.setVisibility(View.INVISIBLE);
                        mDisCount.setVisibility(View.INVISIBLE);
                        mNegativeButton.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);

                        mLoadPercent.setVisibility(View.VISIBLE);
                        mLoad.setVisibility(View.VISIBLE);
                        // Only a known total gives a determinate bar. Example: 5,242,880 of
                        // 20,971,520 bytes gives 25%, and with 0x100000 bytes per MB the label
                        // reads 5.0MB/20.0MB.
                        if (0 < byte_total) {
                            float percent = (float) bytes_downloaded / (float) byte_total * 100.0f;
                            float mb_downloaded = (float) bytes_downloaded / (float) 0x100000;
                            float mb_total = (float) byte_total / (float) 0x100000;

                            mProgressBar.setMax(100); // real max
                            mProgressBar.setIndeterminate(false);
                            mProgressBar.setProgress((int) percent);
                            StringBuilder mProgressPercent = new StringBuilder();
                            mProgressPercent.append((int) percent);
                            mProgressPercent.append("%");
                            mLoadPercent.setText(mProgressPercent);
                            // One decimal with grouping, so 1234.56 MB prints as 1,234.6 in an
                            // English locale.
                            DecimalFormat df = new DecimalFormat("#,##0.0");
                            String mSizePercent = String.format("%sMB/%sMB", df.format(mb_downloaded), df.format(mb_total));
                            mLoad.setText(mSizePercent);
                            }
                    } else if (10 == newstate) {
                        // State 10 matches updateAppState's case 10: buttons hidden and an
                        // indeterminate bar.
                        mPositiveButton.setVisibility(View.INVISIBLE);
                        mNegativeButton.setVisibility(View.INVISIBLE);
                        mDisCount.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setIndeterminate(true);
                        mLoad.setVisibility(View.VISIBLE);
                        } else {
                        // Any state other than 3 or 10 ends visible progress and shows the
                        // positive button again.
                        mPositiveButton.setVisibility(View.VISIBLE);
                        mNegativeButton.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mLoadPercent.setVisibility(View.GONE);
                        mLoad.setVisibility(View.GONE);
                        // State 4 redraws the install button through updateAppState, records
                        // download success and install start, and calls promptInstall when
                        // PackageHelper.hasInstallPermission returns false.
                        if (4 == newstate) {
                            updateAppState();
                                // Bi usage tracking.
                                try {
                                    // The catch covers only analytics; a null mContent or context
                                    // is logged instead of ending the callback.
                                    if (mContent.getApps().get(0).isFree()) {
                                        BiWrapper.send(getContext(), new BiPurchaseData("download",
                                                "free", "success",
                                                "none", DetailPageFragment.this, null));
                                    } else {
                                        BiWrapper.send(getContext(), new BiPurchaseData("download",
                                                "non-free", "success",
                                                "none", DetailPageFragment.this, mPriceForBi));
                                    }
                                    if (null != uri) {
                                        if (mContent.getApps().get(0).isFree()) {
                                            BiWrapper.send(getContext(), new BiPurchaseData("install",
                                                    "free", "start",
                                                    "none", DetailPageFragment.this, null));
                                        } else {
                                            BiWrapper.send(getContext(), new BiPurchaseData("install",
                                                    "non-free", "start",
                                                    "none", DetailPageFragment.this, mPriceForBi));
                                        }
                                        boolean hasInstallPermission = PackageHelper.hasInstallPermission(mContext);
                                        if(!hasInstallPermission) {
                                            PackageHelper.promptInstall(mContext, uri);
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                    Log.w(TAG, "[onStateChanged] Crashes while sending BI data", ex);
                                }
                            // End Bi usage tracking.
                        } else if (9 == newstate) {
                                    // State 9 shows the installing label while the install runs.
                                    mPositiveButton.setVisibility(View.VISIBLE);
                            mNegativeButton.setVisibility(View.INVISIBLE);
                            mPositiveButton.setText(R.string.installing);
                                } else if (8 == newstate || 2 == newstate) {
                                    // States 8 and 2 rebuild the buttons through updateAppState.
                                    updateAppState();
                        }
                    }
                    // The VAT label is hidden after every progress update.
                    CommonUtil.showVATLabel(false, mContext, mVATLabel);
                }
            });
        }

        @Override
        public void onComplete(int result) {
            Log.d(TAG, "app installed.");
            if (mContent.getApps().get(0).isFree()) {
                BiWrapper.send(getContext(), new BiPurchaseData("install",
                        "free", "success",
                        "none", DetailPageFragment.this, null));
            } else {
                BiWrapper.send(getContext(), new BiPurchaseData("install",
                        "non-free", "success",
                        "none", DetailPageFragment.this, mPriceForBi));
            }
        }

        @Override
        public void onAbort(Throwable throwable) {

        }
    };

    /**
     * Row types, also used as RecyclerView view types; updateAppReviews also uses
     * ITEM_REVIEW_DESC's value 5 as a list position.
     */
    private final static int ITEM_BANNER = 0;
    private final static int ITEM_RATING = 1;
    private final static int ITEM_TEXTINFO = 2;
    private final static int ITEM_ROOM_SCALE = 3;
    private final static int ITEM_REVIEW = 4;
    private final static int ITEM_REVIEW_DESC = 5;
    private final static int ITEM_REVIEW_ONLY_TITLE = 6;
    private final static int ITEM_REVIEW_ONLY_DESC = 7;
    private final static int ITEM_RELEASE_NOTE = 8;
    /**
     * Runtime selectors for transHashMap and displayCapability; they share values with the row
     * types but are used only in those two methods.
     */
    private final static int ITEM_RUNTIME_VIVE = 0;
    private final static int ITEM_RUNTIME_DAYDREAM = 1;
    private final static int ITEM_RUNTIME_WAVELINK = 2;

    /**
     * Request code for the SSO activity started before setting or resetting the PIN.
     */
    private static final int REQ_SSO_FOR_PIN = 55688;

    /**
     * Signed-in user's profile from getOwnerProfile, used for the owner header and the review
     * dialog title.
     */
    private UserProfile mOwnerProfile;

    /**
     * Owner's own review and the first review by someone else, both replaced on each
     * updateAppReviews success.
     */
    private Review mOwnerReview;
    private Review mNonOwnerReview;

    /**
     * Ordered rows shown by DetailAdapter; initItemData fills it, and updateAppReviews inserts and
     * removes review rows, notifying the adapter each time.
     */
    private ArrayList<ItemData> mItemData = new ArrayList<>();

    /**
     * One row: its type and the layout inflated for it.
     */
    private class ItemData {

        int type;

        int layoutRes;

        public ItemData(int type, int layoutRes) {

            this.layoutRes = layoutRes;
            this.type = type;
        }
    }

    /**
     * Bound to the Looper of the thread that creates the fragment; notifyDataSetChanged schedules
     * refreshes on it.
     */
    private Handler handler = new Handler();

    /**
     * Full rebind, which reruns updateContent and with it updateAppState for the banner row.
     */
    private Runnable notifyDataRunnable = new Runnable() {
        @Override
        public void run() {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Deadline in epoch milliseconds for purchase polling, set in onActivityResult to ten seconds
     * ahead.
     */
    private long mCheckPurchaseTimeout;

    /**
     * One polling step after a card payment. State 1 counts as not yet purchased and is retried; 2
     * records the purchase, then marks type 0 content purchased or starts download for other
     * types; any other state stops polling.
     */
    private final Runnable mCheckPurchaseResult = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "run: checking purchase state");

            final String purchased = VpcCommonUtils.getString(getThisFragment(), R.string.purchased);
            final PackageHelper ph = PackageHelper.getInstance(mContext);
            ph.getAppState(mContent, new IQueryStateCallback() {
                @Override
                public void onSuccess(int result) {
                    if (1 == result) {
                        Log.d(TAG, "onSuccess: app is not purchased. check again later");
                        // Reuses onFailure so the not-yet case shares the retry and timeout
                        // handling.
                        onFailure(null);
                    } else if (2 == result) {

                        // set app state to purchased.
                        mAppState = 2;
                            // Bi usage tracking.
                            BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                    "non-free", "success",
                                    "creditCard", DetailPageFragment.this, mPriceForBi));
                            // End Bi usage tracking.

                        Log.d(TAG, "onSuccess: this is a paid product, show purchased or continue to download/install.");
                        // Type 0 content only changes the label; other types start the download
                        // with the shared progress callback.
                        if (mContent.getType() == 0) {
                            Log.d(TAG, "onSuccess: this is a paid Vive app. show purchased.");
                            mPositiveButton.setText(purchased);
                        } else {
                                // Bi usage tracking.
                                BiWrapper.send(getContext(), new BiPurchaseData("download",
                                        "non-free", "start",
                                        "none", DetailPageFragment.this, mPriceForBi));
                                // End Bi usage tracking.

                            // purchase/satus success
                            Log.d(TAG, "onSuccess: start to download & install!");
                            ph.preDownloadAndInstall(getThisFragment(), mContent, mIProgressStateCallback);
                        }

                    } else {
                        Log.d(TAG, "onSuccess: ignore all other state=" + result);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Retries every 300 ms until the deadline; if each query answered at once,
                    // about 33 retries would fit in the ten seconds. Past the deadline the
                    // purchase listener is restored; without an activity polling stops.
                    if (System.currentTimeMillis() > mCheckPurchaseTimeout) {
                            // Bi usage tracking.
                            BiWrapper.send(getContext(), new BiPurchaseData("purchase",
                                    "non-free", "failure",
                                    "creditCard", DetailPageFragment.this, mPriceForBi));
                            // End Bi usage tracking.

                        Log.d(TAG, "onFailure: timeout. giving up. throwable=" + throwable);
                        // Puts the purchase listener back so the user can try again.
                        mPositiveButton.setOnClickListener(mPurchaseClickListener);
                    } else if (getActivity() != null) {
                        Log.d(TAG, "onFailure: try again 300ms later.");
                        ((MainActivity) getActivity()).mHandler.postDelayed(mCheckPurchaseResult, 300);
                    }
                }
            });
        }
    };
}
