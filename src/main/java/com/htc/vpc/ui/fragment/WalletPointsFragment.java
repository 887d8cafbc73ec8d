/*
 * Shows a screen for buying wallet points as one RecyclerView whose WalletAdapter lists an
 * optional balance row, then deposit plans filtered by a wallet policy, or a single message row
 * when no plan can be offered. onAttach reads the policy and balance from the arguments.
 * onActivityCreated installs the adapter and starts loading: the balance is fetched only if none
 * was passed, and the plans are always fetched. Each result is posted to the UI thread and pushed
 * into the adapter. Tapping a plan's price button starts a purchase guarded by mDepositing, which
 * may ask for a PIN. A PIN reset goes through a web sign-in activity whose UUID is checked against
 * the user profile before a new PIN is set, and activity results clear the guard and send BI
 * deposit events.
 */
package com.htc.vpc.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.htc.vpc.bi.wrapper.BiWalletData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;
import com.htc.vpc.facade.payment.IGetWalletDepositPlanCallback;
import com.htc.vpc.facade.payment.IPaymentCallback;
import com.htc.vpc.facade.payment.IPaymentHasPinCodeSetCallback;
import com.htc.vpc.facade.payment.IUserWalletBalanceCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.payment.PaymentPurchaseParams;
import com.htc.vpc.payment.IOnAskPINCodeCallback;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.payment.models.WalletDepositPlan;
import com.htc.vpc.payment.models.WalletPolicy;
import com.htc.vpc.ui.widget.LoadingProgressDialog;
import com.htc.vpc.ui.widget.PINCodeDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WalletPointsFragment extends Fragment implements IBiPage {
    private final static String TAG = WalletPointsFragment.class.getSimpleName();

    /**
     * Built in onCreateView and returned as the fragment's whole view. Background callbacks check
     * it and its adapter for null before touching rows.
     */
    private RecyclerView mRecyclerView;
    private LoadingProgressDialog mLoading;
    /**
     * Comes from the "wallet_balance" argument or, when that is missing, from loadBalance.
     * setDepositPlans reads this field, not the adapter's copy, to work out the balance after a
     * deposit.
     */
    private WalletBalance mWalletBalance;
    /**
     * Read from the "wallet_policy" argument only. When it is null, setDepositPlans shows the
     * message row instead of any plan.
     */
    private WalletPolicy mPolicy;

    /**
     * Allows one purchase at a time across all plan rows. A click sets it. A purchase failure, a
     * PIN dialog cancel and every onActivityResult clear it. A successful purchase callback leaves
     * it set.
     */
    private boolean mDepositing;
    /**
     * Set to Reset when the user picks reset in a locked PIN dialog. After sign-in succeeds,
     * verifyUUID hands it to setPinCode as the dialog state.
     */
    private PINCodeDialog.PINState mPINState;
    /**
     * The plan of the purchase in progress, used for the BI event values. Only a result for
     * request code 36 clears it; a purchase failure leaves it set.
     */
    private WalletDepositPlan mCurrentPlan;

    @Nullable
    @Override
    public String getID() {
        return null;
    }

    /**
     * Page name reported through the IBiPage interface.
     */
    @Override
    public String getPageName() {
        return "wallet_deposit_page";
    }

    /**
     * onCreateView has already run, so mRecyclerView exists here. The adapter has to be installed
     * before loadWalletDepositPlanInfo, because the posted updates are logged and dropped when no
     * adapter is found.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        ((MainActivity)getActivity()).setMenuFlag(16);
        ((MainActivity)getActivity()).showSearchView(false);
        if(mRecyclerView != null){
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(new WalletAdapter(getContext()));
        }
        loadWalletDepositPlanInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated from a layout: a RecyclerView that fills
        // its parent.
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.setBackgroundResource(R.color.colorPrimaryLight);
        return mRecyclerView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The arguments are read here, which is before onActivityCreated starts loading. With no
     * arguments, both fields stay null: the balance is then fetched, and the null policy makes the
     * adapter show the message row.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLoading = new LoadingProgressDialog(getActivity());

        Bundle bundle = getArguments();
        if (null != bundle) {
            mPolicy = bundle.getParcelable("wallet_policy");
            mWalletBalance = bundle.getParcelable("wallet_balance");
        }
    }

    /**
     * Puts the host toolbar back to the redeem title, hides the up arrow and sets menu flag 16,
     * undoing what onResume applied.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.redeem), false);
        ((MainActivity)getActivity()).showHomeAsUp(false);
        ((MainActivity)getActivity()).setMenuFlag(16);
    }

    /**
     * This runs on every resume, so the purchase-points title, the up arrow and menu flag 0 are
     * applied again after returning from another activity, such as the sign-in screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setBannerView(null);
        ((MainActivity)getActivity()).setToolbarTitle(getString(R.string.wallet_purchase_points), false);
        ((MainActivity)getActivity()).setMenuFlag(0);
        ((MainActivity)getActivity()).showHomeAsUp(true);
    }

    /**
     * Facade index 2 is cast to PaymentFacade, as in the other payment calls here. A balance
     * passed in is posted directly with no request. The balance and plan requests are independent,
     * and each callback updates the adapter separately.
     */
    private void loadWalletDepositPlanInfo() {
        PaymentFacade paymentFacade = (PaymentFacade) FacadeManager.get(getContext(), 2);
        if(mWalletBalance != null){
            postToSetBalance(mWalletBalance);
        }else {
            loadBalance(paymentFacade);
        }
        loadDepositPlans(paymentFacade);
    }

    /**
     * On success the balance is stored in the field, because setDepositPlans reads it, and then it
     * is posted to the adapter. On failure only a toast is shown, so the list has no info row.
     */
    private void loadBalance(PaymentFacade paymentFacade){
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        paymentFacade.getUserWalletBalance(options, new IUserWalletBalanceCallback() {
            @Override
            public void onSuccess(final WalletBalance balance) {
                mWalletBalance = balance;
                postToSetBalance(balance);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.w(TAG, "[onFailure] Get wallet balance failed: ", error);
                Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adapter changes are made on the UI thread through runOnUiThread. If the fragment has no
     * activity any more, the update is dropped with a log line.
     */
    private void postToSetBalance(final WalletBalance balance){
        Activity activity = getActivity();
        if (null == activity) {
            Log.d(TAG, "[Run] Stop notifying balance, no activity");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == mRecyclerView || null == mRecyclerView.getAdapter()) {
                        String view;
                        if(null == mRecyclerView){
                            view = "null";
                        }else {
                            view = mRecyclerView.toString();
                        }
                        String adapter = null == mRecyclerView || null == mRecyclerView.getAdapter() ? "null" : mRecyclerView.getAdapter().toString();
                        Log.d(TAG, "[Run] Cannot set balance, view=" + view + ", adapter=" + adapter);
                    } else {
                        // The only adapter ever set is the WalletAdapter from onActivityCreated,
                        // which is why this cast matches.
                        WalletAdapter adapter = (WalletAdapter) mRecyclerView.getAdapter();
                        adapter.setBalance(balance);
                        // A full refresh is used because adding the info row at position 0 shifts
                        // every plan row down by one.
                        adapter.notifyDataSetChanged();
                        Log.d(TAG, "[Run] Notify for balance");
                    }
                }
            });
        }
    }

    /**
     * The list from the callback is handed to the adapter as the same reference. setDepositPlans
     * then removes plans from it in place.
     */
    private void loadDepositPlans(PaymentFacade paymentFacade) {
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        paymentFacade.getWalletDepositPlan(options, new IGetWalletDepositPlanCallback() {
            @Override
            public void onSuccess(final List<WalletDepositPlan> depositPlans) {

                Activity activity = getActivity();
                if (null == activity) {
                    Log.d(TAG, "[Run] Stop notifying deposit plans, no activity");
                } else {
                    // Moves to the UI thread, because the adapter's list and counts must only
                    // change there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null == mRecyclerView || null == mRecyclerView.getAdapter()) {
                                String view;
                                if(null == mRecyclerView){
                                    view = "null";
                                }else {
                                    view = mRecyclerView.toString();
                                }
                                String adapter = null == mRecyclerView || null == mRecyclerView.getAdapter() ? "null" : mRecyclerView.getAdapter().toString();
                                Log.d(TAG, "[Run] Cannot set deposit plans, view=" + view + ", adapter=" + adapter);
                            } else {
                                WalletAdapter adapter = (WalletAdapter) mRecyclerView.getAdapter();
                                adapter.setDepositPlans(depositPlans);
                                adapter.notifyDataSetChanged();
                                Log.d(TAG, "[Run] Notify for deposit plans");
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error, int status, String msg) {
                Log.w(TAG, "[onFailure] Get wallet deposit plans failed: ", error);
                Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The plan is kept for the BI events sent later. Its oid is used as both the offer ID and the
     * product ID. The fragment itself is passed to doPurchase together with a result callback and
     * a PIN callback.
     */
    private void depositWallet(WalletDepositPlan plan){
        mCurrentPlan = plan;
        PaymentFacade paymentFacade = (PaymentFacade) FacadeManager.get(getContext(), 2);
        PaymentPurchaseParams params = new PaymentPurchaseParams(getContext().getApplicationContext());
        params.setOfferID(plan.getOid());
        params.setProdMetaId(plan.getProductMetaId());
        params.setProductID(plan.getOid());
        paymentFacade.doPurchase(this, params, new IPaymentCallback() {
            @Override
            public void onSuccess(PaymentOfferResponse paymentOfferResponse) {
                Log.d(TAG, "[depositWallet.success]");
            }

            @Override
            public void onFailure(Throwable throwable) {
                if(null == mCurrentPlan) {
                    Log.d(TAG, "[depositWallet.failure] No current plan !?");
                }else {
                    Log.d(TAG, "[depositWallet.failure] Sending BI");
                    BiWrapper.send(getContext(), new BiWalletData("deposit",
                            mCurrentPlan.getDepositAmount().doubleValue(), "failure", mCurrentPlan.getOid(),
                            mCurrentPlan.getSellings().get(0).getPrice().doubleValue()));
                }
                mDepositing = false;
            }
        }, new IOnAskPINCodeCallback() {
            @Override
            public void onAskPINCode(int freeRetryCount, boolean mayReset, final IOnAskPINCodeCallback cb) {
                final PINCodeDialog dialog = new PINCodeDialog(getActivity(), PINCodeDialog.PINState.Purchase, mayReset, freeRetryCount, new PINCodeDialog.OnPINVerifiedListener() {
                    @Override
                    public void onVerifiedOk(String pinCode) {
                        cb.onPINCodeHasEntered(pinCode);
                    }

                    @Override
                    public void onResetPINFromLocked() {
                        mPINState = PINCodeDialog.PINState.Reset;
                        Intent intent = new Intent(getActivity(), HtcWebSSOActivity.class);
                        startActivityForResult(intent, 55688);
                    }

                    @Override
                    public void onCancel() {
                        mDepositing = false;
                        cb.onPINCodeCanceled();
                    }
                });
                dialog.show();
            }

            // Left empty, because the dialog in onAskPINCode reports to its cb argument instead of
            // to this object.
            @Override
            public void onPINCodeHasEntered(String pinCode) {
            }

            @Override
            public void onPINCodeCanceled() {
            }
        });
    }

    /**
     * mDepositing is cleared first, for any request code. For 36, RESULT_OK pops the back stack
     * and reports "success", and any other result reports "cancel". mCurrentPlan is cleared after
     * either outcome. For 55688, a cancel shows a sign-in failure toast, RESULT_OK goes on to UUID
     * checking, and other result codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mDepositing = false;
        if(36 == requestCode){
            if (Activity.RESULT_OK == resultCode) {
                Log.d(TAG, "[onActivityResult] successfully, pop back stack");
                getActivity().getSupportFragmentManager().popBackStack();
                if (null != mCurrentPlan) {
                    BiWrapper.send(getContext(), new BiWalletData("deposit", mCurrentPlan.getDepositAmount().doubleValue(), "success", mCurrentPlan.getOid(),
                            mCurrentPlan.getSellings().get(0).getPrice().doubleValue()));
                } else {
                    Log.d(TAG, "[onActivityResult] Success but can not send BI data due to no current plan !?");
                }
            } else {
                if (null != mCurrentPlan) {
                    BiWrapper.send(getContext(), new BiWalletData("deposit", mCurrentPlan.getDepositAmount().doubleValue(), "cancel", mCurrentPlan.getOid(),
                            mCurrentPlan.getSellings().get(0).getPrice().doubleValue()));
                } else {
                    Log.d(TAG, "[onActivityResult] Cancel and can not send BI data due to no current plan !?");
                }
            }
            mCurrentPlan = null;
        }else {
            if (55688 == requestCode) {
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG, "[onActivityResult] Can not change PIN due to authentication canceled");
                        Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                        break;
                    case Activity.RESULT_OK:
                        // Both stay null when no Intent came back, so a null data falls into the
                        // isEmpty branch below.
                        String uuid = null;
                        String token = null;
                        if(null != data) {
                            uuid = data.getStringExtra("SSO_UUID");
                            token = data.getStringExtra("SSO_TOKEN");
                        }
                        // isEmpty covers both null and "". The token is not checked here and is
                        // passed on as it is.
                        if(TextUtils.isEmpty(uuid)) {
                            Toast.makeText(getContext(), getString(R.string.msg_pin_sso_failed), Toast.LENGTH_LONG).show();
                        }else {
                            verifyUUID(token, uuid);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirms that the signed-in account is the current user before a new PIN can be set. Facade
     * index 0 is cast to AccountFacade, and the profile request uses High priority. equals is
     * called on the non-null uuid, so a null profile id is treated as a mismatch and shows the
     * failure toast.
     */
    private void verifyUUID(final String token, @NonNull final String uuid) {
        AccountFacade facade = (AccountFacade) FacadeManager.get(getContext(), 0);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        facade.getUserProfile(options, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                String anotherUUID = userProfile.getId();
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
     * Shows a PIN dialog in the given state, normally Reset. A verified PIN is sent with the
     * sign-in token. Both the reset and the cancel callbacks do nothing.
     */
    private void setPinCode(final String token, PINCodeDialog.PINState state) {
        PINCodeDialog pinCodeDialog = new PINCodeDialog(getActivity(), state, new PINCodeDialog.OnPINVerifiedListener() {
            @Override
            public void onVerifiedOk(String pinCode ) {
                requestSetPINCode(token, pinCode);
            }

            @Override
            public void onResetPINFromLocked() {

            }

            @Override
            public void onCancel() {

            }
        });
        pinCodeDialog.show();
    }

    /**
     * The boolean result chooses between the saved and not-saved messages. A failure logs the
     * response and its throwable, and shows the no-server message.
     */
    private void requestSetPINCode(String token, String pinCode) {
        PaymentFacade paymentFacade = (PaymentFacade) FacadeManager.get(getContext(), 2);
        paymentFacade.setPinCode(token, getContext().getApplicationContext(), pinCode, new IPaymentHasPinCodeSetCallback() {
            @Override
            public void onSuccess(boolean success) {
                Log.d(TAG, "[onSuccess] Set pin code result = " + success);
                String message = success ? getString(R.string.msg_pin_saved) :
                        getString(R.string.msg_pin_not_saved);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onFailure(FailureResponse failureResponse) {
                String info = failureResponse.toString();
                Throwable throwable = failureResponse.getThrowable();
                Log.d(TAG, info, throwable);
                String message = getString(R.string.msg_no_server);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The rows are ordered as an info row (only when mBalance is set), then the plans, then a
     * message row (only when mShowMessage is set). For example, a balance with three plans gives
     * four rows, and positions 1 to 3 map to plans 0 to 2.
     */
    private class WalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type codes that onCreateViewHolder and onBindViewHolder switch on.
         */
        public static final int VIEW_TYPE_INFO = 0;
        public static final int VIEW_TYPE_DEPOSIT = 1;
        public static final int VIEW_TYPE_MESSAGE = 2;

        private WalletBalance mBalance;
        /**
         * Starts empty so that getItemCount works before the plans arrive. setDepositPlans
         * replaces it with the caller's list.
         */
        private List<WalletDepositPlan> mDepositPlans = new ArrayList<>();
        private Context mContext;

        /**
         * Text for the message row, chosen in setDepositPlans.
         */
        private String mMessage;
        /**
         * When true, every row after the optional info row is the message row, and getItemCount
         * adds one row for it.
         */
        private boolean mShowMessage;

        /**
         * Only the application context is kept, and it is used for inflating and string
         * formatting.
         */
        public WalletAdapter(Context context) {
            mContext = context.getApplicationContext();
        }

        /**
         * Each view type gets its own holder. The message row is a bare TextView created with the
         * activity, and its layout parameters are applied at bind time. An unknown type returns
         * null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View convertView;
            LayoutInflater inflater = LayoutInflater.from(mContext);

            switch (viewType) {
                case VIEW_TYPE_INFO:
                    convertView = inflater.inflate(R.layout.wallet_detail_balance, parent, false);
                    holder = new WalletViewHolder(convertView);
                    break;
                case VIEW_TYPE_DEPOSIT:
                    convertView = inflater.inflate(R.layout.wallet_vive_point, parent, false);
                    holder = new WalletPointListViewHolder(convertView);
                    break;
                case VIEW_TYPE_MESSAGE:
                    holder = new WalletExceedViewHolder(new TextView(getActivity()));
                    break;
            }

            return holder;
        }

        /**
         * For a plan row, the index skips the info row when a balance is set. The title and
         * subtitle come from the first description, and the price from the first selling. For
         * example, a currency of "USD" and a price of 4.99 format as "USD 4.99".
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int type = getItemViewType(position);
            switch (type) {
                case VIEW_TYPE_INFO:
                    final WalletViewHolder viewHolder = (WalletViewHolder) holder;
                    // With no balance, the row keeps whatever text it already had.
                    if (null != mBalance) {
                        BigDecimal balNumber = VpcConfigs.getPriceInst(mBalance.getBalance());
                        String balance = VpcConfigs.getLocalizedWalletBalance(mContext, balNumber.toString());
                        viewHolder.getBalanceInfo().setText(balance);
                    }
                    break;
                case VIEW_TYPE_DEPOSIT:
                    WalletPointListViewHolder pointListViewHolder = (WalletPointListViewHolder) holder;
                    int idx = position - (null == mBalance ? 0 : 1);
                    final WalletDepositPlan plan = mDepositPlans.get(idx);

                    String points = plan.getDepositAmount().toString();
                    String title = plan.getDescriptions().get(0).getName();
                    String desc = plan.getDescriptions().get(0).getDescription();
                    String price = String.format("%s %s", plan.getDepositCurrency(), plan.getSellings().get(0).getPrice().toString());

                    pointListViewHolder.getTextPointValue().setText(String.valueOf(points));
                    pointListViewHolder.getTextPointTitle().setText(title);

                    // Visibility is set in both branches because holders are recycled. A row with
                    // an empty description would otherwise keep an earlier row's subtitle, or stay
                    // hidden after an earlier empty one.
                    if (!TextUtils.isEmpty(desc)) {
                        pointListViewHolder.getTextPointSubTitle().setVisibility(View.VISIBLE);
                        pointListViewHolder.getTextPointSubTitle().setText(desc);
                    } else {
                        pointListViewHolder.getTextPointSubTitle().setVisibility(View.GONE);
                    }
                    pointListViewHolder.getPoint().setText(price);
                    // A new listener is attached on every bind, so each listener holds the plan
                    // for the current position. The shared mDepositing flag ensures a second tap
                    // on any row does nothing while a purchase is running.
                    pointListViewHolder.getPoint().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "[Point.onClick] mDepositing=" + mDepositing);
                            if(!mDepositing) {
                                mDepositing = true;
                                depositWallet(plan);
                            }
                        }
                    });
                    break;

                case VIEW_TYPE_MESSAGE:
                    WalletExceedViewHolder exceedViewHolder = (WalletExceedViewHolder) holder;
                    TextView textView = exceedViewHolder.getExceedMessageView();
                    textView.setText(mMessage);
                    // The margins come from the margin_m_2 dimension and are applied on all four
                    // sides, with full width and content height.
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    int margin = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
                    params.setMargins(margin, margin, margin, margin);
                    textView.setLayoutParams(params);
                    break;
            }
        }

        /**
         * The sum of the optional info row, the number of plans and the optional message row. For
         * example, no balance, no plans and the message shown give one row.
         */
        @Override
        public int getItemCount() {
            int bal = null == mBalance ? 0 : 1;
            int list = null == mDepositPlans ? 0 : mDepositPlans.size();
            int msg = mShowMessage ? 1 : 0;
            return bal + list + msg;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the info row when a balance is set. Once mShowMessage is set, every
            // other position is the message row; otherwise it is a plan row.
            if (position == 0 && null != mBalance) {
                return VIEW_TYPE_INFO;
            } else if (mShowMessage) {
                return VIEW_TYPE_MESSAGE;
            } else {
                return VIEW_TYPE_DEPOSIT;
            }
        }

        /**
         * Only stores the balance. The caller must call notifyDataSetChanged.
         */
        public void setBalance(WalletBalance balance) {
            mBalance = balance;
        }

        /**
         * With no policy, the plans are not stored, mMessage keeps its previous value, and the
         * message row is shown. Otherwise the list is filtered in place. empty is taken before
         * filtering, so it separates "no plans at all" (not supported) from "every plan removed"
         * (exceeds amount).
         */
        public void setDepositPlans(List<WalletDepositPlan> depositPlans) {
            if(null == mPolicy) {
                Log.w(TAG, "[setDepositPlans] Can not load policy, stop showing plans");
                mShowMessage = true;
            }else {
                mDepositPlans = depositPlans;
                boolean empty = mDepositPlans.size() <= 0;
                // This reads the fragment's balance, from the arguments or the fetch, not the one
                // set on this adapter.
                final BigDecimal balance = VpcConfigs.getPriceInst(mWalletBalance.getBalance());
                final BigDecimal rest = mPolicy.getRestToday();
                final BigDecimal max = mPolicy.getMaxPointsBalance();
                // Drop plans beyond today's remaining amount or the maximum balance
                for (Iterator<WalletDepositPlan> it = mDepositPlans.iterator(); it.hasNext(); ) {
                    WalletDepositPlan plan = it.next();
                    BigDecimal amount = plan.getDepositAmount();
                    BigDecimal total = balance.add(amount);
                    boolean exceeded = (amount.compareTo(rest) > 0 || total.compareTo(max) > 0);
                    if (exceeded) {
                        Log.d(TAG, "[setDepositPlans] plan removed => " + amount + "/" + total + "/" + rest + "/" + max);
                        it.remove();
                    }
                }
                // mMessage is set even when plans remain, but the row shows only when the filtered
                // list is empty.
                mShowMessage = mDepositPlans.size() <= 0;
                mMessage = empty ? getString(R.string.wallet_deposit_not_support) : getString(R.string.wallet_deposit_exceed_amount);
            }
        }

        /**
         * Looks up the four text views once from the wallet_vive_point layout. mPoint is the
         * purchase button that shows the price and receives the click listener.
         */
        class WalletPointListViewHolder extends RecyclerView.ViewHolder {

            private TextView mTextPointValue;
            private TextView mTextPointTitle;
            private TextView mTextPointSubTitle;
            private TextView mPoint;

            public WalletPointListViewHolder(View itemView) {
                super(itemView);
                mTextPointValue = (TextView) itemView.findViewById(R.id.point_value);
                mTextPointTitle = (TextView) itemView.findViewById(R.id.point_title);
                mTextPointSubTitle = (TextView) itemView.findViewById(R.id.point_subtitle);
                mPoint = (TextView) itemView.findViewById(R.id.purchase_button);
            }

            public TextView getTextPointValue() {
                return mTextPointValue;
            }

            public TextView getTextPointTitle() {
                return mTextPointTitle;
            }

            public TextView getTextPointSubTitle() {
                return mTextPointSubTitle;
            }

            public TextView getPoint() {
                return mPoint;
            }

        }

        /**
         * The redeem points view is made visible each time a holder is created from
         * wallet_detail_balance.
         */
        class WalletViewHolder extends RecyclerView.ViewHolder {

            private TextView mTxtBalanceInfo;
            private TextView mTxtBalanceRedeemPoints;

            public WalletViewHolder(View itemView) {
                super(itemView);
                mTxtBalanceInfo = (TextView) itemView.findViewById(R.id.txt_wallet_balance_detail_info);
                mTxtBalanceRedeemPoints = (TextView) itemView.findViewById(R.id.txt_wallet_points);
                mTxtBalanceRedeemPoints.setVisibility(View.VISIBLE);
            }

            public TextView getBalanceInfo() {
                return mTxtBalanceInfo;
            }

            public TextView getBalanceRedeemPoints() {
                return mTxtBalanceRedeemPoints;
            }
        }

        /**
         * The item view is the TextView itself, so the cast matches only the TextView created in
         * onCreateViewHolder.
         */
        class WalletExceedViewHolder extends RecyclerView.ViewHolder {
            private TextView mTextView;

            public WalletExceedViewHolder(View itemView) {
                super(itemView);
                mTextView = (TextView) itemView;
            }

            public TextView getExceedMessageView() {
                return mTextView;
            }
        }
    }
}
